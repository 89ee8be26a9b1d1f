/*
 * Hosts a PersonalFragment for one user: the id from the friend_id extra, or the signed-in user's
 * id when that extra is missing or empty.
 */
package cn.valrara.tangbang.activity;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.PersonalFragment;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.activity.BaseActivity;

public class UserDetailActivity extends BaseActivity {

    private String mFriendId;

    @Override
    protected Fragment createFragment() {
        mFriendId = getIntent().getStringExtra("friend_id");
        // TextUtils.isEmpty treats both a missing extra (null) and an empty string as absent, so
        // either case falls back to the signed-in user's profile.
        return PersonalFragment.newInstance(TextUtils.isEmpty(mFriendId) ? UserManager.getUserId() : mFriendId);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_no_toolbar_layout;
    }

    @Override
    public void onClick(View v) {

    }

}
