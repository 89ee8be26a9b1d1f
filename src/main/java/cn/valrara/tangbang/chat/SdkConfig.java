package cn.valrara.tangbang.chat;

/**
 * The chat SDK's settings, read once by SdkHelper.initialize; subclasses change what differs.
 */
public abstract class SdkConfig {

	public abstract String getProcessName();

	public boolean isDebugMode() {
		return false;
	}

	public boolean isSandboxMode() {
		return false;
	}

	public boolean isAcceptInvitationAlways() {
		return false;
	}

	public boolean isUseRoster() {
		return true;
	}

	public boolean isUseSpeaker() {
		return true;
	}

	public boolean isRequireAck() {
		return true;
	}

	public boolean isRequireDeliveryAck() {
		return true;
	}
}
