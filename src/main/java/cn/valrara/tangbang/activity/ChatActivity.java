/*
 * Hosts one conversation in a ChatFragment built from the CHAT_FRIEND_ID and CHAT_ROOM_NAME
 * extras. The right toolbar button and the back key are delegated to the fragment first.
 * onActivityResult reacts to request codes 100, 200 and 300. setupView titles the page with
 * mRoomName, which is only assigned in createFragment, so the title relies on createFragment
 * having run first.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.fragment.ChatFragment;

import com.support.libs.activity.BaseActivity;

/**
 * 对话页面
 */
public class ChatActivity extends BaseActivity {

    public static final String CHAT_FRIEND_ID = "chat_friend_id";// 对方id
    public static final String CHAT_ROOM_NAME = "chat_room_name";// 标题
    private String mRoomName;// 标题
    private String mFriendId;// 对方id

    private Fragment mChatFragment;

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void setupView() {
        setTitleText(mRoomName);
    }

    @Override
    protected void clickRightButton() {
        // The cast holds because createFragment and the 300 branch only ever assign ChatFragment
        // instances.
        if (mChatFragment != null) {
            ((ChatFragment) mChatFragment).clickRightButton(mToolbar);
        }
    }

    @Override
    protected Fragment createFragment() {
        mRoomName = getIntent().getStringExtra(CHAT_ROOM_NAME);
        mFriendId = getIntent().getStringExtra(CHAT_FRIEND_ID);
        mChatFragment = ChatFragment.newInstance(mFriendId, mRoomName);
        return mChatFragment;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected int getRightButtonResId() {
        return R.drawable.more;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 with result 1 closes the chat and passes result 1 on to this screen's caller.
        if (requestCode == 100 && resultCode == 1) {
            setResult(1);
            finish();
        }
        if (requestCode == 200 && mChatFragment != null) {
            mChatFragment.onActivityResult(requestCode, resultCode, data);
        }
        // Code 300 replaces the fragment with a new one for the same friend and room, but only if
        // the current one is added and the user is logged in; otherwise nothing changes.
        if (requestCode == 300) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (mChatFragment != null) {
                if (mChatFragment.isAdded() && UserManager.getCurrentUser().isLogin()) {
                    transaction.remove(mChatFragment);
                    mChatFragment = ChatFragment.newInstance(mFriendId, mRoomName);
                    transaction
                            .add(R.id.fragment_container, mChatFragment)
                            .commit();
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        // A true return from the fragment consumes the back press; otherwise the default back
        // behaviour runs.
        if (mChatFragment != null && mChatFragment instanceof ChatFragment) {
            ChatFragment chatFragment = (ChatFragment) mChatFragment;
            if (chatFragment.onBackPressed())return;
        }
        super.onBackPressed();
    }
}
