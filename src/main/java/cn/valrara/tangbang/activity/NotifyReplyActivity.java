/*
 * Hosts a NotifyReplyFragment for the "userId" and "type" extras and titles the screen by type.
 * createFragment stores type in a field that setupView reads; if that field was never set it stays
 * 0 and the generic title is used.
 */
package cn.valrara.tangbang.activity;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.NotifyReplyFragment;

import com.support.libs.activity.BaseActivity;

public class NotifyReplyActivity extends BaseActivity {

	private int type = 0;
	@Override
	public void onClick(View v) {

	}

	@Override
	protected Fragment createFragment() {
		// 获取userId
		String userId = getIntent().getStringExtra("userId");
		// 获取type
		type = getIntent().getIntExtra("type", 0);
		// Without a user id, no fragment is created.
		if (TextUtils.isEmpty(userId)) {
			return null;
		}
		return NotifyReplyFragment.newInstance(userId, type);
	}

	@Override
	protected void setupView() {
		// Types 3, 2 and 1 map to post, system-notice and private-message titles; any other value
		// gets the generic title.
		if (type == 3) {
			setTitleText("帖子消息");
		} else if (type == 2) {
			setTitleText("系统通知");
		} else if (type == 1){
			setTitleText("私信消息");
		} else {
			setTitleText("系统消息");
		}
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.base_activity_fragment_layout;
	}
}
