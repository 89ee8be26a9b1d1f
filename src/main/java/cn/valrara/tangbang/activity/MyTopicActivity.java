/*
 * Hosts MyTopicFragment for one user and picks both the list and the toolbar title from the "type"
 * extra: 3002 for posts (the default), 3003 for comments and 3004 for drafts.
 */
package cn.valrara.tangbang.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.MyTopicFragment;

import com.support.libs.activity.BaseActivity;

/**
 * 这个activity包装了我的发帖，我的评论，草稿箱
 */
public class MyTopicActivity extends BaseActivity {

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onClick(View v) {

    }

    private String mUserId;
    private int mType;

    @Override
    public int getLayoutResource() {
        mType = getIntent().getIntExtra("type", 3002);
        // The user id stays null when the extra is absent and is passed to the fragment unchanged.
        mUserId = getIntent().getStringExtra("userId");
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected void setupView() {
        setTitleText(getTitleText());
    }

    @Override
    protected Fragment createFragment() {
        return MyTopicFragment.newInstance(mUserId,mType);
    }

    public String getTitleText() {
        String text = null;
        // Any type other than 3002, 3003 or 3004 leaves the text null, and that null goes straight
        // to setTitleText.
        switch (mType) {
            case 3002:
                text = "我的发帖";
                break;
            case 3003:
                text = "我的评论";
                break;
            case 3004:
                text = "草稿箱";
                break;
        }

        return text;
    }
}
