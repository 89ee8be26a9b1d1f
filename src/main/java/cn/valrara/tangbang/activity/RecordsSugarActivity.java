/*
 * Shows MyRecordFragment for the record ID in the "recordId" extra (0 when absent). The fragment
 * handles the toolbar's right button and supplies the title for that ID. createFragment must run
 * before setupView, because setupView dereferences mFragment.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.MyRecordFragment;

import com.support.libs.activity.BaseActivity;

public class RecordsSugarActivity extends BaseActivity {

    private MyRecordFragment mFragment;
    private MyRecordFragment mMyFansFragment;
    private int recordId;

    @Override
    protected Fragment createFragment() {
        Intent intent = this.getIntent();
        recordId = intent.getIntExtra("recordId", 0);
        mFragment = MyRecordFragment.newInstance(recordId);
        return mFragment;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected int getRightButtonResId() {
        return R.drawable.icon_right_more;
    }

    /**
     * The fragment receives mToolbar and decides what the button does. The base implementation is
     * not called.
     */
    @Override
    protected void clickRightButton() {
        if(mFragment != null){
            mFragment.clickRightButton(mToolbar);
        }
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Keeps the soft keyboard hidden on entry and resizes the window when the keyboard
            // opens. Any exception from setting the mode is swallowed, so creation still
            // completes.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }catch (Exception e){
        }
    }

    public Fragment changeFragment(int page) {
        return null;
    }

    public void loadFragment(int page, boolean removeThis) {
        // mFragment is added under the tag "bloodsugar" only when removeThis is true. Otherwise an
        // empty transaction is committed.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (removeThis) {
                ft.add(mFragment,"bloodsugar");
            }
        ft.commit();
    }

    @Override
    protected void setupView() {
        setTitleText(mFragment.getTitle(recordId));
    }
}
