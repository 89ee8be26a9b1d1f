/*
 * Hosts a message-follow list for the current user inside the shared single-fragment layout, with
 * a back button and no click handling of its own.
 */
package cn.valrara.tangbang.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.MessageFollowFragment;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.activity.BaseActivity;

public class MessageFollowActivity extends BaseActivity {

    @Override
    protected Fragment createFragment() {
        // The user id is read when the fragment is created, so it reflects whoever is logged in at
        // that moment.
        return MessageFollowFragment.newInstance(11,
        		UserManager.getUserId(), R.layout.base_fragment_item_layout1,new MessageFollowFragment());
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    public void onClick(View v) {

    }

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}
    
}
