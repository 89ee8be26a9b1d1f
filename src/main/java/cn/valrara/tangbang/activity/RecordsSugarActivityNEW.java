/*
 * Hosts a MyRecordFragment created with argument 0 and keeps that instance in mFragment, so
 * loadFragment can add the same object later. onCreate keeps the soft keyboard hidden when the
 * screen opens and resizes the layout when the keyboard does appear.
 */
package cn.valrara.tangbang.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import cn.valrara.tangbang.fragment.MyRecordFragment;

public class RecordsSugarActivityNEW extends BaseFragmentActivity {

	private MyRecordFragment mFragment;
	private MyRecordFragment mMyFansFragment;

	@Override
    protected Fragment createFragment() {
        return mFragment = MyRecordFragment.newInstance(0);
    }
	
	 @Override    
    public void onCreate(Bundle savedInstanceState)  
    {  
        super.onCreate(savedInstanceState);  
        // Any failure from setSoftInputMode is swallowed, so the activity still opens with the
        // default keyboard behaviour.
        try {
        	// 默认键盘为不是自动弹起
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} catch (Exception e) {
		}

    } 

	public Fragment changeFragment(int save) {
		return null;

	}

	public void loadFragment(int show, boolean hide) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		// The fragment is added only when hide is true, and under the tag "bloodsugar" with no
		// container view; otherwise an empty transaction is committed.
		if (hide) {
			ft.add(mFragment, "bloodsugar");
		}
		ft.commit();

	}

	@Override
	public String getTitleText() {
		return null;
	}
}
