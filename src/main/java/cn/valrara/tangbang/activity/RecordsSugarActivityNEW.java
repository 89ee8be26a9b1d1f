package cn.valrara.tangbang.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.z;
import android.view.WindowManager;

import cn.valrara.tangbang.fragment.MyRecordFragment;

public class RecordsSugarActivityNEW extends BaseFragmentActivity {

	private MyRecordFragment mFragment;
	private MyRecordFragment mMyFansFragment;

	@Override
    protected Fragment createFragment() {
        // Keeps the created instance in mFragment so loadFragment can pass it later; mFragment
        // stays null until the base class calls this.
        return mFragment = MyRecordFragment.newInstance();
    }
	
	 @Override    
    public void onCreate(Bundle savedInstanceState)  
    {  
        super.onCreate(savedInstanceState);  
        // Keyboard stays hidden on entry, and the window resizes when it opens; any failure here
        // is swallowed so onCreate still completes.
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
		z ft = getSupportFragmentManager().a();
		
		if (hide) {
			ft.a(mFragment, "bloodsugar");
		}
		ft.a();

	}

	@Override
	public String getTitleText() {
		return null;
	}
}
