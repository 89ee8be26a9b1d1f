// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.EMGroupManager). The replacement has no group chat, so there are no groups to load.
package com.easemob.chat;

public class EMGroupManager {
    private static final EMGroupManager instance = new EMGroupManager();

    public static EMGroupManager getInstance() {
        return instance;
    }

    public void loadAllGroups() {
    }
}
