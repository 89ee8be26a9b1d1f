/*
 * Hosts MissionProcessFragment in the shared fragment layout and passes it the "isShow" intent
 * flag, which is false when the extra is absent. The toolbar's right item becomes a points-rules
 * link that opens WebViewActivity.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.MissionProcessFragment;

import com.support.libs.activity.BaseActivity;

public class MissionProcessActivity extends BaseActivity {
	@Override
	public int getLayoutResource() {
		return R.layout.base_activity_fragment_layout;
	}

	/**
	 * 正常返回
	 */
	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected Fragment createFragment() {
		return MissionProcessFragment.newInstance(getIntent().getBooleanExtra("isShow", false));
	}

	@Override
	protected void setupToolBarRight() {
		// Reads menu item index 1, so the toolbar menu must already hold at least two items when
		// this runs.
		MenuItem mi = mToolbar.getMenu().getItem(1);
		mi.setVisible(true);
		mi.setTitle("积分规则  ");
	}

	@Override
	protected void clickRightButton() {
		// The "name" extra carries the page title, and the fixed content_id 1005 goes with it.
		Intent intent = new Intent();
		intent.putExtra("name", "积分规则");
		intent.setClass(MissionProcessActivity.this, WebViewActivity.class);
		intent.putExtra("content_id", 1005);
		startActivity(intent);
	}

}
