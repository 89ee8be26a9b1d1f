/*
 * Hosts an ExpertGroupFragment in the shared fragment layout with a back button, and does no click
 * handling of its own.
 */
package cn.valrara.tangbang.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.ExpertGroupFragment;

import com.support.libs.activity.BaseActivity;

/**
 * 专家组
 */
public class ExpertGroupActivity extends BaseActivity {

    private Fragment mFragment;

    @Override
    protected Fragment createFragment() {
        // The reference is kept, but nothing else in this class reads it.
        mFragment = ExpertGroupFragment.newInstance();
        return mFragment;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onClick(View v) {

    }
}
