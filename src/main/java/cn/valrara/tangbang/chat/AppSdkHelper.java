/*
 * Configures the EaseMob chat SDK by plugging a debug configuration and two listeners into the
 * SdkHelper start-up sequence. When the SDK raises a new-message notification, the message is
 * stored through ChatMessageHandler as new (not intercepted), and an empty notification text is
 * returned. Tapping a notification opens SplashActivity with a flag asking it to show the message
 * tab.
 */
package cn.valrara.tangbang.chat;

import android.content.Intent;

import cn.valrara.tangbang.activity.SplashActivity;

import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;

public class AppSdkHelper extends SdkHelper {
	@Override
	protected SdkConfig createConfig() {
		// The debug configuration names the package as the process name, so initialize proceeds
		// only in the app's main process.
		return new DebugSdkHelper(context) ;
	}

	@Override
	protected void initOptions() {
		super.initOptions() ;
	}

	@Override
	protected OnMessageNotifyListener createNotifyListener() {
		return new OnMessageNotifyListener() {

			@Override
			public String onNewMessageNotify(EMMessage message) {
				if (message != null) {
					String from = message.getFrom() ;
					ChatMessageHandler.saveMessage(message, from, false);
				}
				return "" ;
			}

			@Override
			public String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum) {
				return null;
			}

			@Override
			public int onSetSmallIcon(EMMessage message) {
				return 0;
			}

			@Override
			public String onSetNotificationTitle(EMMessage message) {
				return null;
			}
		};
	}

	@Override
	protected OnNotificationClickListener createClickListener() {
		return new OnNotificationClickListener() {

			@Override
			public Intent onNotificationClick(EMMessage message) {
				Intent intent = new Intent(context,SplashActivity.class) ;
				intent.putExtra("show_msg_tab",true) ;
				return intent ;
			}
		};
	}

	@Override
	protected void initListeners() {
		super.initListeners();
	}

}
