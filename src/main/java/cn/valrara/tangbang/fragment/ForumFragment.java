/*
 * setupViews wires the tab and publish clicks and shows section 0; showSection hides the current
 * child fragment and adds or shows the target in one transaction, then marks the matching tab as
 * selected. TAB_IDS, TAG_IDS and mFragments correspond by index, and mIndex is the section shown,
 * or -1 before the first.
 */
package cn.valrara.tangbang.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.PublishForumActivity;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.fragment.BaseFragment;

/**
 * Second bottom tab: the forum sections, one TopicItemFragment per tag. A section's list is
 * created on its first show and kept, hidden, while another section shows. "发帖" opens PublishForumActivity; its
 * result comes back through MainActivity, and a published topic (result 100) reloads the section shown.
 */
public class ForumFragment extends BaseFragment {
    /**
     * The order must match TAG_IDS: the tab at index i shows tag TAG_IDS[i].
     */
    private static final int[] TAB_IDS = {R.id.forum_tab_new, R.id.forum_tab_hot, R.id.forum_tab_essence, R.id.forum_tab_rank};
    private static final String[] TAG_IDS = {TopicItemFragment.NEW_TAG_ID, TopicItemFragment.HOT_TAG_ID,
            TopicItemFragment.ESSENCE_TAG_ID, TopicItemFragment.RANK_TAG_ID};
    /**
     * Filled lazily by showSection; an entry stays null until its section is first shown.
     */
    private final Fragment[] mFragments = new Fragment[TAG_IDS.length];
    private View mRootView;
    /**
     * The -1 start value makes the first showSection skip the hide step.
     */
    private int mIndex = -1;

    public static ForumFragment newInstance() {
        ForumFragment fragment = new ForumFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutResId", R.layout.fragment_forum);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        mRootView = rootView;
        for (int id : TAB_IDS) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        rootView.findViewById(R.id.forum_publish).setOnClickListener(this);
        showSection(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any result of 100 refreshes the section currently
        // shown; mIndex is valid here once setupViews has run.
        if (resultCode == 100 && mFragments[mIndex] instanceof TopicItemFragment) {
            ((TopicItemFragment) mFragments[mIndex]).refresh();
        }
    }

    @Override
    public void onClick(View v) {
        // When the login check fails nothing opens; the publish id never matches a tab in the loop
        // below.
        if (v.getId() == R.id.forum_publish && CommonUtils.checkLogin(mContext)) {
            PublishForumActivity.start(mContext, 1, 0, null, null, null, null, null);
        }
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == v.getId()) {
                showSection(i);
            }
        }
    }

    private void showSection(int index) {
        // Tapping the current tab again neither reloads nor changes anything.
        if (index == mIndex) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (mIndex >= 0) {
            transaction.hide(mFragments[mIndex]);
        }
        if (mFragments[index] == null) {
            mFragments[index] = TopicItemFragment.newInstance(TAG_IDS[index], false);
            transaction.add(R.id.forum_container, mFragments[index]);
        } else {
            transaction.show(mFragments[index]);
        }
        // commitAllowingStateLoss commits even after the state has been saved, in which case the
        // switch may not survive a restore.
        transaction.commitAllowingStateLoss();
        for (int i = 0; i < TAB_IDS.length; i++) {
            mRootView.findViewById(TAB_IDS[i]).setSelected(i == index);
        }
        // mIndex changes only after the transaction, because the hide above must use the previous
        // section.
        mIndex = index;
    }
}
