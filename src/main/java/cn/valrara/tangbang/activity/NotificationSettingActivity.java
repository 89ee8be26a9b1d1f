/*
 * Shows switches for message sound and vibration, both starting from stored preferences that
 * default to true. Toggling a switch only updates an in-memory flag. Both flags are committed
 * together when the user leaves, through either the toolbar back button or system back. Each
 * commit goes through setCheck, which sets a TangApp flag, stores the preference and sends it to
 * the server.
 */
package cn.valrara.tangbang.activity;

import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.widget.SwitchView;

import com.support.libs.activity.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class NotificationSettingActivity extends BaseActivity {
	private SwitchView mSoundWiperSwitch;
	private SwitchView mShakeWiperSwitch;
	
	/**
	 * These flags hold unsaved switch positions until the screen is left; they are seeded from
	 * "prefs_sound" and "prefs_vibrate".
	 */
	private boolean soundChecked = false;
	private boolean shakeChecked = false;


	

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void clickLeftButton() {
		// Both settings are saved and sent on every exit, even when unchanged, before the base
		// handler runs; that means two requests.
		setCheck(soundChecked, true);
		setCheck(shakeChecked, false);
		super.clickLeftButton();
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_notification_setting;
	}

	@Override
	protected void setupView() {
		mSoundWiperSwitch = (SwitchView) findViewById(R.id.sound_switch);
		soundChecked = PrefHelper.getBoolean2(this, "prefs_sound", true);
		mSoundWiperSwitch.setState(soundChecked);
		mSoundWiperSwitch
				.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

					@Override
					public void toggleToOn() {
						// The switch is set to match the toggle before the flag is recorded.
						mSoundWiperSwitch.setState(true);
						soundChecked = true;
					}

					@Override
					public void toggleToOff() {
						mSoundWiperSwitch.setState(false);
						soundChecked = false;
					}
				});

		mShakeWiperSwitch = (SwitchView) findViewById(R.id.shake_switch);
		shakeChecked = PrefHelper.getBoolean2(this, "prefs_vibrate", true);
		mShakeWiperSwitch.setState(shakeChecked);
		mShakeWiperSwitch
				.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

					@Override
					public void toggleToOn() {
						mShakeWiperSwitch.setState(true);
						shakeChecked = true;
					}

					@Override
					public void toggleToOff() {
						mShakeWiperSwitch.setState(false);
						shakeChecked = false;
					}
				});
	}
	
	/**
	 * Stores one setting locally and sends it as "1" or "0" with no response listener. Chat reads
	 * sound from TangApp.isForeground and vibration from TangApp.isFirstRun, as SplashActivity sets them.
	 */
	private void setCheck(boolean clicked, boolean sound) {
		if (sound) TangApp.isForeground = clicked; else TangApp.isFirstRun = clicked;
		Map<String, String> map = new HashMap<String, String>();
		// 设置token
		map.put("user_session_key", UserManager.getUserToken());
		if (sound) {
			map.put("voice", clicked?"1":"0");
			PrefHelper.putBoolean2(NotificationSettingActivity.this, "prefs_sound", clicked);
		} else {
			map.put("vibrate", clicked?"1":"0");
			PrefHelper.putBoolean2(NotificationSettingActivity.this, "prefs_vibrate", clicked);
		}
		// 开始请求
		TangApi.sendRequest(NotificationSettingActivity.this,
				"https://api.prod.service.example/im/api/v1/users/set_user_info.json", map, null, false);
		
	}
	
	@Override
	public void onBackPressed() {
		// System back commits the same way as the toolbar back button, so neither exit path loses
		// changes.
		setCheck(soundChecked, true);
		setCheck(shakeChecked, false);
		super.onBackPressed();
	}
}
