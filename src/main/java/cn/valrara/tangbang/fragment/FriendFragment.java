/*
 * setupViews reads user_id, wires the two tabs and back, and picks the first list from
 * FollowOrFans; showList hides the current child fragment and adds or shows the chosen one in one
 * transaction, creating each UserItemFragment on first use. getFriendList collects the chosen
 * users from the follows list only. mIndex holds the list shown, -1 before the first.
 */
package cn.valrara.tangbang.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.model.User;

import com.support.libs.fragment.BaseFragment;

import java.util.HashSet;
import java.util.Set;

/**
 * Friend circle: follows and fans in two tabs, each a UserItemFragment (load type 1000 follows,
 * 5000 fans). userId -1 lists the current user's own, a positive id that user's, and -2 is the
 * share picker: only the follows, without the tab bar, in the choosable list.
 */
public class FriendFragment extends BaseFragment {
    /**
     * Load type passed to UserItemFragment for the follows list.
     */
    private static final int TYPE_FOLLOWS = 1000;
    /**
     * Load type passed to UserItemFragment for the fans list.
     */
    private static final int TYPE_FANS = 5000;
    /**
     * Index 0 is follows and index 1 is fans; entries stay null until first shown.
     */
    private final Fragment[] mFragments = new Fragment[2];
    private View mFollowTab;
    private View mFansTab;
    private int mUserId;
    private int mIndex = -1;

    public static Fragment newInstance(String followOrFans, int userId) {
        FriendFragment fragment = new FriendFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutResId", R.layout.fragment_friend);
        bundle.putString("FollowOrFans", followOrFans);
        bundle.putInt("user_id", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        // A missing argument defaults to -1, the current user's own lists.
        mUserId = getArguments().getInt("user_id", -1);
        mFollowTab = rootView.findViewById(R.id.friend_follow);
        mFansTab = rootView.findViewById(R.id.friend_fans);
        mFollowTab.setOnClickListener(this);
        mFansTab.setOnClickListener(this);
        rootView.findViewById(R.id.friend_back).setOnClickListener(this);
        // In the share picker the title bar, with its tabs and back button, is hidden, so the fans
        // list can never be opened.
        if (mUserId == -2) {
            rootView.findViewById(R.id.friend_title_layout).setVisibility(View.GONE);
        }
        // userId -2 always starts on follows; otherwise "follow" selects follows, and "fans" or a
        // missing value selects fans, because TextUtils.equals("follow", null) is false.
        showList(mUserId == -2 || TextUtils.equals("follow", getArguments().getString("FollowOrFans")) ? 0 : 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.friend_back:
                mContext.onBackPressed();
                break;
            case R.id.friend_follow:
                showList(0);
                break;
            case R.id.friend_fans:
                showList(1);
                break;
        }
    }

    private void showList(int index) {
        // Reselecting the list already shown does nothing.
        if (index == mIndex) {
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (mIndex >= 0) {
            transaction.hide(mFragments[mIndex]);
        }
        if (mFragments[index] == null) {
            int type = index == 0 ? TYPE_FOLLOWS : TYPE_FANS;
            // Only -1 uses the own-user factory; every other id, -2 included, is passed on as the
            // user id.
            mFragments[index] = mUserId == -1 ? UserItemFragment.newInstance(type) : UserItemFragment.newInstance(type, mUserId);
            transaction.add(R.id.friend_container, mFragments[index]);
        } else {
            transaction.show(mFragments[index]);
        }
        // commitAllowingStateLoss commits even after the state has been saved, so the switch may
        // be lost on a restore.
        transaction.commitAllowingStateLoss();
        mFollowTab.setSelected(index == 0);
        mFansTab.setSelected(index == 1);
        // Updated last, because the hide above must use the previous index.
        mIndex = index;
    }

    /**
     * The users ticked in the share picker.
     */
    public Set<User> getFriendList() {
        // A new set is built on every call, so changes to it do not reach the lists.
        Set<User> users = new HashSet<>();
        // instanceof is also false while the follows fragment has not been created, and the set is
        // then empty.
        if (mFragments[0] instanceof UserItemFragment) {
            users.addAll(((UserItemFragment) mFragments[0]).getFriendList().values());
        }
        return users;
    }
}
