/*
 * Reads the tagId extra set by start, passes it to TopicItemFragment for the list, and picks the
 * title from it: "21" gives 活动, and any other value, a missing extra included, gives 文章.
 */
package cn.valrara.tangbang.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.TopicItemFragment;

/**
 * Topics of one tag ("21" events, "23" articles) in a list under the tag's title.
 */
public class EventsActivity extends BaseFragmentActivity {

	public static void start(Context context, String tagId) {
		context.startActivity(new Intent(context, EventsActivity.class).putExtra("tagId", tagId));
	}

	@Override
	protected Fragment createFragment() {
		setLeftButton(R.drawable.friend_back_btn_selector);
		return TopicItemFragment.newInstance(getIntent().getStringExtra("tagId"));
	}

	@Override
	public String getTitleText() {
		return "21".equals(getIntent().getStringExtra("tagId")) ? "活动" : "文章";
	}
}
