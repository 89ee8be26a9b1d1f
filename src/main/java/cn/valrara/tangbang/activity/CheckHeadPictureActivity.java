/*
 * Shows a user's head picture full screen from the headId and headSex extras. headId is loaded
 * with Glide, with a gender-based default image as fallback. Any touch closes the screen.
 */
package cn.valrara.tangbang.activity;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;

/**
 *  查看大图
 * */
public class CheckHeadPictureActivity extends BaseActivity{

	private ImageView mPictureImag;

	@Override
	protected void setupView() {
		String headId = getIntent().getStringExtra("headId");
		String headSex = getIntent().getStringExtra("headSex");
		mPictureImag = (ImageView)findViewById(R.id.big_picture_imag);
		int defaultres = R.drawable.user_default_head_woman;
		// Sex value 1 selects the male default image; any other value selects the female one.
		if(CommonUtils.toInt(headSex) == 1) {
			defaultres = R.drawable.user_default_head_man;
		}

		// An empty headId or the literal string "null" shows the default without loading; a failed
		// load also ends on the default through error().
		if(TextUtils.isEmpty(headId) || headId.equals("null")) {
			mPictureImag.setImageResource(defaultres);
		}else {
			Glide.with(this).load(headId).centerCrop().error(defaultres).into(mPictureImag);
		}

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_check_head_layout;
	}

	/**
	 * Every touch event closes the viewer and is reported as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return  true;
	}


}
