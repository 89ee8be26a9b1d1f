/*
 * Hosts FeedBackFragment in the shared fragment layout and passes activity results on to it.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.FeedBackFragment;

import com.support.libs.activity.BaseActivity;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.ActivityHelper;

/**
 * 意见反馈
 * 
 */
public class FeedBackActivity extends BaseActivity {
	private BaseCursorListFragment mFragment;

	@Override
	public void onClick(View v) {

	}

	@Override
	protected Fragment createFragment() {
		// Keeps its own reference to the fragment so that onActivityResult can reach it.
		mFragment = FeedBackFragment.newInstance();
		ActivityHelper.attach(this);
		return mFragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the fragment, and super.onActivityResult is not called here.
		if (mFragment != null) {
			mFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.base_activity_fragment_layout;
	}
	
	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}
	
}
