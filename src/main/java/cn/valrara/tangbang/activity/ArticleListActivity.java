/*
 * Shows an ArticleItemFragment for the user id passed in the intent's "userId" extra, and titles
 * the screen as either the viewer's own list or another user's list.
 */
package cn.valrara.tangbang.activity;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.ArticleItemFragment;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.activity.BaseActivity;

public class ArticleListActivity extends BaseActivity{

	private String mUserId;

	@Override
	public int getLayoutResource() {
		return R.layout.base_activity_fragment_layout;
	}

	@Override
	protected void setupView() {
		// mUserId is assigned only in createFragment, so this title depends on that having run
		// first; TextUtils.equals also matches two nulls, so a missing extra picks the own-list
		// title only when UserManager.getUserId() is null too.
		setTitleText(TextUtils.equals(mUserId,UserManager.getUserId())?"我的涨知识":"Ta收藏的涨知识");
	}

	@Override
	protected Fragment createFragment() {
       mUserId = getIntent().getStringExtra("userId");
       return ArticleItemFragment.newInstance("99",mUserId);
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	public void onClick(View v) {
	
	}

}
