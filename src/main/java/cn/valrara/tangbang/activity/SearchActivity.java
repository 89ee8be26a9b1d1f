/*
 * Hosts SearchFragment for the search type and keyword taken from the launching intent, with a
 * title chosen by type.
 */
package cn.valrara.tangbang.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.SearchFragment;

import com.support.libs.activity.BaseActivity;

public class SearchActivity extends BaseActivity {

    private Fragment mFragment;

    private int mType;
    private String mKeyword;

    @Override
    protected Fragment createFragment() {
        if(mType == 0){
            return null;
        }
        mFragment = SearchFragment.newInstance(mType,mKeyword);
        return mFragment;
    }

    @Override
    public int getLayoutResource() {
        // The extras are read here, so createFragment sees mType and mKeyword only if the base
        // class calls getLayoutResource first. A type of 0, including a missing extra, produces no
        // fragment.
        mType = getIntent().getIntExtra("type", 0);
        mKeyword = getIntent().getStringExtra("keyWord");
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
    protected void setupView() {
        setTitleText(getTitleText());
    }

    public String getTitleText(){
        // Types 3 and 1 each get their own title. Every other type, including 0, falls back to the
        // generic one.
        return (mType == 3) ? "问专家" : (mType == 1) ? "搜帖子" : "搜索";
    }
}
