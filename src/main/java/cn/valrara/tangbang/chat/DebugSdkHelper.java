/*
 * Configuration that turns on the roster and SDK debug mode and names the app's package as the
 * process allowed to start the SDK.
 */
package cn.valrara.tangbang.chat;

import android.content.Context;

public class DebugSdkHelper extends DefaultSdkHelper {

	public DebugSdkHelper(Context context) {
		super(context);
	}

	@Override
	public boolean isUseRoster() {
		return true;
	}

	@Override
	public String getProcessName() {
		return context.getPackageName();
	}

	@Override
	public boolean isDebugMode() {
		return true;
	}
}
