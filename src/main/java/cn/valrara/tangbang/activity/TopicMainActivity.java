/*
 * Shows either an article list or a topic list, chosen from the "name" and "tagId" intent extras.
 * create reads both extras into fields, and createFragment and clickRightButton then branch on
 * them: the name "涨知识" gives the article list with a search button, and a non-empty tag id gives
 * the topic list with a publish button.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.ArticleItemFragment;
import cn.valrara.tangbang.fragment.TopicItemFragment;
import cn.valrara.tangbang.update.UserManager;

public class TopicMainActivity extends BaseFragmentActivity {
	private String mTitleName;
	private String mTagId;
	private Fragment mFragment;

	@Override
	protected void clickRightButton(View v) {
		if (TextUtils.equals(mTitleName, "涨知识")) {
			startActivity(new Intent(TopicMainActivity.this, SearchActivity.class)
					.putExtra("type", 2));
		} else {
			if (mTagId != null && UserManager.getCurrentUser().isLogin()) {
					if (mTagId != null) {
						// Integer.parseInt throws NumberFormatException when tagId is not a
						// decimal integer.
						PublishForumActivity.start(TopicMainActivity.this, 1, Integer.parseInt(mTagId), null, mTagId, null, null, null);									
					}									
			}
		}
	}

	@Override
	protected void create() {
		try {
			Bundle bundle = getIntent().getExtras();
			mTagId = bundle.getString("tagId");
			mTitleName = bundle.getString("name");
		} catch (Exception e) {
			// Missing extras make getString throw on a null bundle; the screen is closed and both
			// fields stay null.
			finish();
		}
	}

	@Override
	protected Fragment createFragment() {
			if (TextUtils.equals(mTitleName, "涨知识")) {
				mFragment = ArticleItemFragment.newInstance("0");
				setRightButton(R.drawable.search_title_bar);
			} else if (!TextUtils.isEmpty(mTagId)) {
				mFragment = TopicItemFragment.newInstance(mTagId);
				setRightButton(R.drawable.ic_launcher);				
			}	
		setLeftButton(R.drawable.friend_back_btn_selector);

		// Null when the name is not "涨知识" and the tag id is empty.
		return mFragment;
	}
	
	@Override
	public String getTitleText() {
		return mTitleName;
	}
}
