// Stand-in for the Easemob chat SDK 2.x (com.easemob.EMConnectionListener): told when the link to the chat server comes and goes.
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
