/*
 * Shows RecomBigImgFragment for one tag, using the "tagId" extra for the fragment and the "name"
 * extra as the title.
 */
package cn.valrara.tangbang.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.RecomBigImgFragment;

import com.support.libs.activity.BaseActivity;

public class RecomBigImgActivity extends BaseActivity {

    private String mTagId;
    private String mTitle;

    @Override
    protected Fragment createFragment() {
        return RecomBigImgFragment.newInstance(mTagId);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, so mTagId and mTitle are already set when the
        // base class calls createFragment or setupView during creation.
        Bundle bundle = getIntent().getExtras();
        mTagId = bundle.getString("tagId");
        mTitle = bundle.getString("name");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupView() {
        setTitleText(mTitle);
    }
}
