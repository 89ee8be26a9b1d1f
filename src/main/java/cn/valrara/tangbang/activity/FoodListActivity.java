/*
 * Hosts the food list fragment behind a back button; going back sets result 1, and a result of 100
 * arriving here is passed up with the same code before closing, so a completed add closes the
 * whole chain.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.FoodListFragment;

import com.support.libs.activity.BaseActivity;

public class FoodListActivity extends BaseActivity {

	private Fragment mFragment;

	@Override
	protected void clickLeftButton() {
		onBackPressed();
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	public void onBackPressed() {
		setResult(1);
		finish();
	}

	@Override
	public int getLayoutResource() {
		return R.layout.base_activity_fragment_layout;
	}

	@Override
	protected Fragment createFragment() {
		String category = getIntent().getStringExtra("FoodCategory");
		boolean search = getIntent().getBooleanExtra("search", false);
		// The fragment gets the fixed 22 and its text form, the list layout, and the
		// "FoodCategory" and "search" extras.
		mFragment = FoodListFragment.newInstance(22, String.valueOf(22), R.layout.fragment_food_list_layout, new FoodListFragment(), category, search);
		return mFragment;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 100 means a diet record was added, so this screen closes too and forwards the
		// code.
		if( resultCode == 100 ){
			setResult(100);
			finish();
		}
	}
}
