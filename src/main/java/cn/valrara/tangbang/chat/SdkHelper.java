/*
 * Runs a one-time, ordered start-up of the EaseMob chat SDK, with subclasses supplying the
 * configuration and the notification listeners. initialize first checks that the current process
 * name matches the configuration's. It then starts the SDK, applies the sandbox and debug flags,
 * sets the chat options and finally calls initListeners. The SDK's own sound and vibration notices
 * are switched off, so notifying the user is left to the app.
 */
package cn.valrara.tangbang.chat;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatConfig;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;

import java.util.List;

public abstract class SdkHelper {
	
	private static SdkHelper instance = null ;

	protected Context context = null;
	protected SdkConfig config = null;

	protected EMConnectionListener connectionListener = null;

	protected String appKey = null;
	protected String appSecret = null;

	private boolean initialized = false;

	/**
	 * The static field holds the most recently constructed helper.
	 */
	public SdkHelper() {
		instance = this ;
	}

	/**
	 * Finds the process with this pid among the running app processes. Returns null if the list is
	 * unavailable, no entry matches or the lookup throws.
	 */
	private String findProcessName(Context context, int pid) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
			if (runningApps == null) {
				return null;
			}
			for (RunningAppProcessInfo procInfo : runningApps) {
				if (procInfo.pid == pid) {
					return procInfo.processName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	};

	protected abstract SdkConfig createConfig();

	/**
	 * Synchronized so two callers cannot both run the start-up. After success, later calls return
	 * true without doing anything. A process-name mismatch returns false and leaves initialized
	 * unset, so a later call tries again.
	 */
	public synchronized boolean initialize(Context context) {
		if (!initialized) {
			this.context = context;
			this.config = createConfig();
			// A subclass may return null, in which case the default configuration is used.
			if(config==null)
				config = new DefaultSdkHelper(this.context) ;

			int pid = Process.myPid();
			String processAppName = findProcessName(context, pid);

			Log.d("HXSDKHelper", "process app name : " + processAppName);

			if (processAppName == null || !processAppName.equalsIgnoreCase(config.getProcessName())) {
				Log.e("HXSDKHelper", "enter the service process!");
				return false;
			}

			// first, init easemob sdk
			EMChat.getInstance().init(context);

			if (config.isSandboxMode()) {
				EMChat.getInstance().setEnv(EMChatConfig.EMEnvMode.EMSandboxMode);
			}

			if (config.isDebugMode()) {
				EMChat.getInstance().setDebugMode(true);
			}
			Log.d("HXSDKHelper", "initialize EMChat SDK");

			// second, init chat options
			initOptions();

			// third, init listeners
			initListeners();

			initialized = true;
			
			
		}
		return true;
	}

	protected void initOptions() {
		Log.d("HXSDKHelper", "init HuanXin Options");
		EMChatOptions options = EMChatManager.getInstance().getChatOptions() ;
		options.setAcceptInvitationAlways(config.isAcceptInvitationAlways());
		options.setUseRoster(config.isUseRoster());
		options.setNotifyBySoundAndVibrate(false);
		options.setNoticeBySound(false);
		options.setNoticedByVibrate(false);
		options.setUseSpeaker(config.isUseSpeaker());
		options.setRequireAck(config.isRequireAck());
		options.setRequireDeliveryAck(config.isRequireDeliveryAck());
		options.setOnNotificationClickListener(createClickListener());
		options.setNotifyText(createNotifyListener());
	}

	protected OnMessageNotifyListener createNotifyListener() {
		return null;
	}

	protected OnNotificationClickListener createClickListener() {
		return null;
	}

	protected void initListeners() {
		Log.d("HXSDKHelper", "init listener");
		
	}

}
