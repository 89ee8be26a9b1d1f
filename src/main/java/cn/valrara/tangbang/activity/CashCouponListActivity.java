/*
 * Shows the voucher list in a CashItemFragment and opens CashGetActivity from the right button
 * labelled 兑换. Results from that screen are forwarded to the fragment so it can react to a
 * redemption.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.CashItemFragment;

import com.support.libs.activity.BaseActivity;

/**
 * 代金券
 */
public class CashCouponListActivity extends BaseActivity {

    private Fragment mFragment;
    /**
     * Used both to launch CashGetActivity and to filter which results reach the fragment.
     */
    private static final int REQUEST_CODE = 101;

    @Override
    protected void clickRightButton() {
        Intent intent = new Intent(this, CashGetActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected Fragment createFragment() {
        // Kept so onActivityResult can forward results to the fragment.
        mFragment = CashItemFragment.newInstance("");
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
    protected CharSequence getRightButtonText() {
        return "兑换";
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded for any result code, including a cancelled redemption.
        if (requestCode == REQUEST_CODE && mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
