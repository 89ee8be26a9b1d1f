// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.EMChatOptions). The replacement posts no notifications
// and plays no sound of its own, so it keeps none of these settings.
package com.easemob.chat;

public class EMChatOptions {
    public void setAcceptInvitationAlways(boolean value) {
    }

    public void setUseRoster(boolean value) {
    }

    public void setNotifyBySoundAndVibrate(boolean value) {
    }

    public void setNoticeBySound(boolean value) {
    }

    public void setNoticedByVibrate(boolean value) {
    }

    public void setUseSpeaker(boolean value) {
    }

    public void setRequireAck(boolean value) {
    }

    public void setRequireDeliveryAck(boolean value) {
    }

    public void setNotifyText(OnMessageNotifyListener listener) {
    }

    public void setOnNotificationClickListener(OnNotificationClickListener listener) {
    }
}
