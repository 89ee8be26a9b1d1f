/*
 * Shows a comment detail screen from a fixed layout, titled from a string resource, and only adds
 * a back arrow on top of the BaseMyActivity setup.
 */
package cn.valrara.tangbang.activity;

import android.os.Bundle;

import cn.valrara.tangbang.R;

public class ForumCommentDetailActivity extends BaseMyActivity {
	
	@Override
	public int getLayoutRes() {
		return R.layout.fragment_forum_comment_detail;
	}
	
	@Override
	public String getTitleText() {
		return getResources().getString(R.string.comment_detail);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLeftButton(R.drawable.arrow_white);
	}
}
