/*
 * Hosts the sport group fragment. It sets result 4 and finishes when a child returns 4 or 1, and
 * when back is pressed. Only the back path attaches an intent, carrying isRefresh=false.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.SportGroupFragment;

import com.support.libs.activity.BaseActivity;

/**
 * 运动类型
 */
public class SportGroupActivity extends BaseActivity {

	private Fragment mFragment;

	@Override
	protected void clickLeftButton() {
		onBackPressed();
	}

	@Override
	protected Fragment createFragment() {
		mFragment = SportGroupFragment.newInstance();
		return mFragment;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.base_activity_fragment_layout;
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 4 || resultCode == 1){
			setResult(4);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("isRefresh", false);
		setResult(4, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		
	}
	
}
