/*
 * Hosts AlertFriendListFragment under a fixed title. It reports result code 4 to its own caller
 * when back is pressed, or when an activity that returns to it reports code 1.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.AlertFriendListFragment;

import com.support.libs.activity.BaseActivity;

public class AlertFriendListActivity extends BaseActivity{
    
    private Fragment mFragment;
    
    @Override
    protected Fragment createFragment() {
        mFragment = AlertFriendListFragment.newInstance();
        return mFragment;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	protected void setupView() {
		super.setupView();
		setTitleText("已互相关注好友");
	}
	
    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 1 closes this screen, passing it on to this screen's caller as 4; any
        // other code leaves the list open.
        if (resultCode == 1) {
            setResult(4);
            finish();
        }
    }
    
    @Override
    public void onBackPressed() {
        // Skips the default back handling so that code 4 is set before finishing.
        setResult(4);
        finish();
    }
}
