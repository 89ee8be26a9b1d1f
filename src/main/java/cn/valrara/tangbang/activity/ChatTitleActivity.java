/*
 * Hosts a HundredAskFragment for a friend or room whose id and name arrive as intent extras, with
 * no title bar because getTitleText() returns null. Results for request 200 are passed to the
 * fragment, while a result of 1 for request 100 is passed to this activity's caller and closes
 * this screen. Back presses go to the fragment first.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.fragment.HundredAskFragment;

public class ChatTitleActivity extends BaseFragmentActivity {
    private Fragment mAskFragment;
    private String mRoomName,mFriendOrRoomId;
    public static final String CHAT_ROOM_NAME = "chat_room_name";
    public static String CHAT_P2P = "chat_p2p";

    @Override
    protected Fragment createFragment() {
        // Reads the chat_room_name and friend_id extras, and either is null when the intent lacks
        // it.
        mRoomName = getIntent().getStringExtra(CHAT_ROOM_NAME);
        mFriendOrRoomId = getIntent().getStringExtra("friend_id");
        mAskFragment = HundredAskFragment.newInstance(mFriendOrRoomId,mRoomName);
        return mAskFragment;
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    protected void clickRightButton(View v) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: a child that returns resultCode 1 for request 100 makes this activity return 1
        // to its own caller and close.
        if (requestCode == 100 && resultCode == 1) {
            setResult(1);
            finish();
        }
        if (requestCode == 200  && mAskFragment != null){
            mAskFragment.onActivityResult(requestCode,resultCode,data);
        }
    }
    @Override
    public void onBackPressed() {
        if(mAskFragment != null && mAskFragment instanceof HundredAskFragment){
            // The system back action runs only when onBackPressedAndCheck() returns false; true
            // means the fragment handled the press.
            if(!((HundredAskFragment)mAskFragment).onBackPressedAndCheck()){
                super.onBackPressed();
            }
        }
    }
}
