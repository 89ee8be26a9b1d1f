/*
 * Base for plain, non-fragment activities that share the title bar and status-bar tint of the
 * fragment bases. onCreate tints the status bar on API 19 and above when changeTitleColor() allows
 * it, then inflates the layout from the abstract getLayoutRes(). Only if tv_title exists and is a
 * TextView does it set the title, look up the bar buttons and call setTitleButton(). Button clicks
 * reach onClick and go to overridable hooks. It also opens a user's detail page for a tapped user,
 * checks server JSON replies, and reports resume and pause to Baidu statistics.
 */
package cn.valrara.tangbang.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.model.User;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.SystemBarTintManager;

import com.baidu.mobstat.StatService;

import org.json.JSONObject;

public abstract class BaseMyActivity extends Activity implements
		OnClickListener {
	/**
	 * Title-bar views stay null when the layout has no TextView with id tv_title, and the setters
	 * then do nothing.
	 */
	private TextView mTitleView;
	private TextView mLeftTextView;
	private TextView mRightTextView;
	private ImageView mLeftImageView;
	private ImageView mRightImageView;

	/**
	 * 公共事件
	 */
	@Override
	public void onClick(View v) {
		// iv_left goes to clickLeftButton, iv_right and tv_right go to clickRightButton, and any
		// other id goes to clickAction.
		switch (v.getId()) {
		case R.id.iv_left:
			clickLeftButton(v);
			break;
		case R.id.iv_right:
		case R.id.tv_right:
			clickRightButton(v);
			break;
		default:
			clickAction(v);
			break;
		}
	}
	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// Only the translucent-status bit changes, and all other window flags are preserved.
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
	/**
	 * 自定义事件
	 */
	protected void clickAction(View v) {

	}

	/**
	 * 左边事件
	 */
	protected void clickLeftButton(View v) {
		// Default closes the activity; override to give the left icon another action.
		finish();
	}

	/**
	 * 右边事件
	 */
	protected void clickRightButton(View v) {

	}

	/**
	 * 标题上的按钮
	 */
	protected void setTitleButton() {

	}
	/**
	 * Returning false skips status-bar translucency and the tint in onCreate.
	 */
	protected boolean changeTitleColor() {
		return true;
	}
	/**
	 * 设置右边的事件
	 */
	protected void setRightButton(int img) {
		// There is no hide case here, unlike the fragment bases, so the icon is shown for whatever
		// id is passed, including 0.
		if (mRightImageView != null) {
			mRightImageView.setVisibility(View.VISIBLE);
			mRightImageView.setImageResource(img);
			mRightImageView.setOnClickListener(this);
		}
	}

	protected void setRightButton(String txt) {
		if (mRightTextView != null) {
			// Text is always shown, even when empty, and taps route through onClick to
			// clickRightButton.
			mRightTextView.setVisibility(View.VISIBLE);
			mRightTextView.setText(txt);
			mRightTextView.setOnClickListener(this);
		}
	}

	/**
	 * 设置左边的按钮
	 */
	protected void setLeftButton(int img) {
		if (mLeftImageView != null) {
			mLeftImageView.setVisibility(View.VISIBLE);
			mLeftImageView.setImageResource(img);
			mLeftImageView.setOnClickListener(this);
		}
	}

	/**
	 * 设置TitleText
	 */
	public abstract String getTitleText();

	/**
	 * Layout Resource
	 */
	public abstract int getLayoutRes();

	/**
	 * 目标页面跳转
	 * 
	 * @param customer1
	 */
	public void doChangeToIfClickFace(User customer1) {
		// A null user shows a message through ToastUtils.show and opens nothing.
		if (customer1 == null) {
			ToastUtils.show(this, "查无此人");
			return;
		}
		// On a match with UserManager.getUserId(), the detail screen opens with no extras and no result is expected.
		// Otherwise nick_name and friend_id are passed, and the result comes back under request
		// code 505.
		if (customer1.getOther_id().equals(UserManager.getUserId())) {
			// 自己
			Intent intent = new Intent(this,
					UserDetailActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this,
					UserDetailActivity.class);
			intent.putExtra("nick_name", customer1.getNick_name());
			intent.putExtra("friend_id", customer1.getOther_id());
			startActivityForResult(intent, 505);
		}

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
		// The layout comes only from getLayoutRes(), and there is no create() hook before it as in
		// the fragment bases.
		setContentView(getLayoutRes());

		View view = findViewById(R.id.tv_title);
		// The instanceof test also rejects null, so the title bar is optional: a layout without
		// tv_title gets no title or button wiring.
		if (view != null && view instanceof TextView) {
			mTitleView = (TextView) view;
			mTitleView.setText(getTitleText());

			mLeftImageView = (ImageView) findViewById(R.id.iv_left);
			mLeftTextView = (TextView) findViewById(R.id.tv_right);
			mRightTextView = (TextView) findViewById(R.id.tv_right);
			mRightImageView = (ImageView) findViewById(R.id.iv_right);
			// Runs after the button lookups, so overrides can call the setters here and reach real
			// views.
			setTitleButton();
		}
	}

	/**
	 * Returns true only for result.status "OK", ignoring case. Code "4014" clears CommonUtils.stringList and mapList and
	 * opens LoginMethodChooseActivity with show_dialog. Other failures pass message to ToastUtils.show.
	 */
	public boolean isSuccess(JSONObject jsonObject) {
		// Status, message and code are all read from the nested result object.
		jsonObject = jsonObject.optJSONObject("result");
		if (!"OK".equalsIgnoreCase(jsonObject.optString("status"))) {
			String message = jsonObject.optString("message");
			//登录过期
			if(jsonObject.optString("code").equals("4014")){
				CommonUtils.stringList.clear();
				CommonUtils.mapList.clear();
				Intent intent = new Intent(BaseMyActivity.this, LoginMethodChooseActivity.class);
				intent.putExtra("show_dialog", true);
				startActivity(intent);
			}else{
				ToastUtils.show(BaseMyActivity.this, message);
			}
			// Returns false for every non-OK status, after either the login redirect or the toast.
			return false;
		}
		return true;
	}

	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause in onPause for Baidu page statistics.
		StatService.onResume(this);

	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);

	}

}
