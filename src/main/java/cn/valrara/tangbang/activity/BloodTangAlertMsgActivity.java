/*
 * Hosts BloodTangAlertMsgFragment inside the shared single-fragment layout, with a back icon on
 * the left button.
 */
package cn.valrara.tangbang.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.BloodTangAlertMsgFragment;

import com.support.libs.activity.BaseActivity;

public class BloodTangAlertMsgActivity extends BaseActivity{

	/**
	 * Keeps the fragment created by createFragment.
	 */
	private Fragment mFragment;
	
	@Override
	public int getLayoutResource() {
		return R.layout.base_activity_fragment_layout;
	}

	@Override
	protected Fragment createFragment() {
		mFragment = BloodTangAlertMsgFragment.newInstance();
		return mFragment;
	}
	
	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	protected void clickLeftButton() {
		// The left button goes through the normal back handling, so it behaves like the system
		// back key.
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		
	}
}
