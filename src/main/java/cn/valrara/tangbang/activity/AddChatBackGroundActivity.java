/*
 * Supplies the base activity with a ChatBackgroundFragment, the shared single-fragment layout and
 * a back icon for the left toolbar button; clicks that reach this activity are ignored.
 */
package cn.valrara.tangbang.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.ChatBackgroundFragment;

import com.support.libs.activity.BaseActivity;

public class AddChatBackGroundActivity extends BaseActivity{
    private Fragment mFragment;

    @Override
    protected Fragment createFragment() {
        mFragment = ChatBackgroundFragment.newInstance();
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
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

}
