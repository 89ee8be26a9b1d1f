// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.EMChat): holds the app context; setAppInited() lets
// EMChatManager start delivering incoming messages.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat instance = new EMChat();
    Context context;
    boolean appInited;

    public static EMChat getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setEnv(EMChatConfig.EMEnvMode mode) {
    }

    public void setDebugMode(boolean debug) {
    }

    public void setAppInited() {
        appInited = true;
        EMChatManager.getInstance().startPolling();
    }
}
