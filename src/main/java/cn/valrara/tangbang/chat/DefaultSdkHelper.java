/*
 * Base configuration: speaker use comes from ChatConfig, which the constructor initializes, and
 * the roster is off. Its null process name makes SdkHelper.initialize stop early.
 */
package cn.valrara.tangbang.chat;

import android.content.Context;

public class DefaultSdkHelper extends SdkConfig {

	protected Context context = null;

	public DefaultSdkHelper(Context context) {
		this.context = context;
		ChatConfig.init(this.context);
	}
	
	@Override
	public boolean isUseSpeaker() {
		return ChatConfig.getInstance().isSpeakerEnabled() ;
	}

	@Override
	public boolean isUseRoster() {

		return false;
	}

	@Override
	public String getProcessName() {
		return null;
	}

}
