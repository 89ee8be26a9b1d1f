// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.VoiceMessageBody): a voice message's body. The remote URL is
// set when EMChatManager has uploaded the file.
package com.easemob.chat;

import java.io.File;

public class VoiceMessageBody extends MessageBody {
    String localUrl, remoteUrl;
    final long length;

    public VoiceMessageBody(File file, int length) {
        localUrl = file.getAbsolutePath();
        this.length = length;
    }

    VoiceMessageBody(String remoteUrl, long length) {
        this.remoteUrl = remoteUrl;
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }
}
