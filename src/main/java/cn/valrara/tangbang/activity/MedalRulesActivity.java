/*
 * Hosts MedalRulesFragment in the shared single-fragment layout with a back button; onCreate and
 * setupView only defer to the base class.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.MedalRulesFragment;

import com.support.libs.activity.BaseActivity;

public class MedalRulesActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        return MedalRulesFragment.newInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected void setupView() {
        super.setupView();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the fragment the base class holds in mFragment, and is dropped when
        // there is none.
        if(mFragment != null){
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

}
