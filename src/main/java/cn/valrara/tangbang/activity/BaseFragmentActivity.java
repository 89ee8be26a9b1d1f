/*
 * Supplies a template for activities that host one support-library fragment under a shared title
 * bar. onCreate may tint the status bar on API 19 and above, then calls the create() hook and
 * inflates getLayoutRes(). If getTitleText() is empty it hides the bar; otherwise it fills the
 * title and looks up the bar's buttons. It then adds createFragment()'s fragment to
 * fragment_container. Clicks reach onClick and are routed by view id to overridable hooks,
 * activity results are forwarded to one registered IFragmentResultListener, isSuccess checks
 * server JSON replies, and onResume/onPause report to Baidu's StatService.
 */
package cn.valrara.tangbang.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.SystemBarTintManager;

import com.baidu.mobstat.StatService;

import org.json.JSONObject;

public abstract class BaseFragmentActivity extends FragmentActivity
		implements
			OnClickListener {
	private TextView mTitleView;
	/**
	 * Fragment placed in fragment_container, assigned from createFragment() during onCreate.
	 */
	protected Fragment mFragment;
	/**
	 * With true, a null result from createFragment() finishes the activity, so a subclass that
	 * hosts no fragment must set it false before onCreate reaches that check.
	 */
	protected boolean mHasFragment = true;
	private TextView mLeftTextView;
	private TextView mRightTextView;
	private ImageView mLeftImageView;
	private ImageView mRightImageView;
	/**
	 * Single slot: a later setResultListener call replaces the earlier listener, and setting null
	 * stops forwarding.
	 */
	private IFragmentResultListener mResultListener;



	@Override
	public void onClick(View v) {
		// Both right-side views share clickRightButton; any other view that uses this activity as
		// its listener falls through to clickAction.
		switch (v.getId()) {
			case R.id.iv_left :
				clickLeftButton(v);
				break;
			case R.id.iv_right :
			case R.id.tv_right :
				clickRightButton(v);
				break;
			default :
				clickAction(v);
				break;
		}
	}
	public interface IFragmentResultListener{
		void onFragmentResult(int requestCode,int resultCode,Intent data);
	}
	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// Only the translucent-status bit changes; OR sets it and AND with its complement clears
		// it, leaving every other window flag as it was.
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
    public void setResultListener(IFragmentResultListener listener){
        this.mResultListener=listener;
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The super call comes first so FragmentActivity does its own result handling before the
		// listener sees the same result.
		super.onActivityResult(requestCode, resultCode, data);
		if(mResultListener != null){
		    mResultListener.onFragmentResult(requestCode,resultCode,data);
        }
	}

	protected void clickAction(View v) {

	}

	protected void clickRightButton(View v) {

	}

	/**
	 * Default left-icon action closes the screen; override to keep it open.
	 */
	protected void clickLeftButton(View v) {
		finish();
	}

	/**
	 * Returning false skips the translucent status bar and the tint in onCreate.
	 */
	protected boolean changeTitleColor() {
		return true;
	}

	/**
	 * Runs before setContentView, so no views from getLayoutRes() exist yet when it is called.
	 */
	protected void create() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (changeTitleColor()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 4.4及以上状态栏颜色统一
				// enable status bar tint
				setTranslucentStatus(true);
				SystemBarTintManager tintManager = new SystemBarTintManager(this);
				tintManager.setStatusBarTintEnabled(true);
				tintManager.setStatusBarTintResource(R.color.title);
			}
		}
		create();
		// The layout must contain title_frame when the title is empty, and fragment_container
		// whenever a fragment is returned, because both ids are used without a null check.
		setContentView(getLayoutRes());

		String title = getTitleText();
		// A null or empty title hides the whole bar, and the button fields then stay null, so
		// setRightButton and setLeftButton do nothing.
		if (!TextUtils.isEmpty(title)) {
			mTitleView = (TextView) findViewById(R.id.tv_title);
			if (mTitleView != null) {
				mTitleView.setText(title);
			}
			mLeftImageView = (ImageView) findViewById(R.id.iv_left);
			mLeftTextView = (TextView) findViewById(R.id.tv_right);
			mRightTextView = (TextView) findViewById(R.id.tv_right);
			mRightImageView = (ImageView) findViewById(R.id.iv_right);
		} else {
			View title_frame = findViewById(R.id.title_frame);
			title_frame.setVisibility(View.GONE);
		}

		mFragment = createFragment();
		// Three cases: a null fragment with mHasFragment true ends the activity, a null fragment
		// with it false leaves a screen without a fragment, and a non-null fragment is added.
		if (mFragment == null && mHasFragment) {
			finish();
		} else if (mFragment != null){
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment)
					.commit();
		}
	}

	protected int getLayoutRes() {
		return R.layout.activity_base;
	}

	/**
	 * Returns null when the title bar was hidden.
	 */
	public TextView getRightTextView() {
		return mRightTextView;
	}

	protected void setTitleButton() {

	}

	/**
	 * Passing 0 hides the icon but keeps its space (INVISIBLE). Any other drawable id shows the
	 * icon and routes taps through onClick to clickRightButton.
	 */
	protected void setRightButton(int img) {
		if (mRightImageView != null) {
			if (img == 0) {
				mRightImageView.setVisibility(View.INVISIBLE);
			} else {
				mRightImageView.setVisibility(View.VISIBLE);
				mRightImageView.setImageResource(img);
				mRightImageView.setOnClickListener(this);
			}
		}
	}

	/**
	 * Same rule for text: null or "" hides the label, and any other text is shown and made
	 * clickable.
	 */
	protected void setRightButton(String txt) {
		if (mRightTextView != null) {
			if (TextUtils.isEmpty(txt)) {
				mRightTextView.setVisibility(View.INVISIBLE);
			} else {
				mRightTextView.setVisibility(View.VISIBLE);
				mRightTextView.setText(txt);
				mRightTextView.setOnClickListener(this);
			}
		}
	}

	/**
	 * Unlike the right side, there is no hide case, so the image is made visible for whatever id
	 * is passed.
	 */
	protected void setLeftButton(int img) {
		if (mLeftImageView != null) {
			mLeftImageView.setVisibility(View.VISIBLE);
			mLeftImageView.setImageResource(img);
			mLeftImageView.setOnClickListener(this);
		}
	}

	public abstract String getTitleText();

	protected abstract Fragment createFragment();

	/**
	 * Returns true only when result.status equals "OK", ignoring case. On failure, code "4014"
	 * clears CommonUtils.stringList and mapList and opens LoginMethodChooseActivity with show_dialog set. Any other code
	 * passes message to ToastUtils.show.
	 */
	public boolean isSuccess(JSONObject jsonObject) {
		// Status, message and code are all read from the nested result object, not from the
		// top-level reply.
		jsonObject = jsonObject.optJSONObject("result");
		if (!"OK".equalsIgnoreCase(jsonObject.optString("status"))) {
			String message = jsonObject.optString("message");
			//登录过期
			if(jsonObject.optString("code").equals("4014")){
				CommonUtils.stringList.clear();
				CommonUtils.mapList.clear();
				Intent intent = new Intent(BaseFragmentActivity.this, LoginMethodChooseActivity.class);
				intent.putExtra("show_dialog", true);
				startActivity(intent);
			}else{
				ToastUtils.show(BaseFragmentActivity.this, message);
			}
			// Both failure branches return false, so callers stop handling the reply even after
			// the login screen has been started.
			return false;
		}
		return true;
	}

	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause below so that each visible period of this activity is
		// reported to Baidu statistics.
		StatService.onResume(this);

	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);

	}
}
