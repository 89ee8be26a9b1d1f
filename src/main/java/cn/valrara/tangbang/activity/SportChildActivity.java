/*
 * Hosts the child sport list for one group: it passes the sport_group_id extra to the fragment and
 * titles the screen with the sport_group_name extra, or "运动选择" when that extra is empty. When a
 * child screen returns result 1, this screen sets result 4 and finishes.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.SportChildFragment;

import com.support.libs.activity.BaseActivity;

public class SportChildActivity extends BaseActivity {

	private Fragment mFragment;

	@Override
	protected Fragment createFragment() {
		mFragment = SportChildFragment.newInstance(getIntent().getStringExtra("sport_group_id"));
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
		// Only result 1 is handled; any other result leaves this screen open.
		if(resultCode == 1){
			setResult(4);
			finish();
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void setupView() {
		super.setupView();
		String groupName = getIntent().getStringExtra("sport_group_name");
		if(TextUtils.isEmpty(groupName)){
			setTitleText("运动选择");
		} else {
			setTitleText(groupName);
		}
	}
}
