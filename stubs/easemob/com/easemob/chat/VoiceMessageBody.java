// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.VoiceMessageBody): a voice message's body. The replacement
// uploads nothing: the sender's file URI travels as the remote URL.
package com.easemob.chat;

import android.net.Uri;

import java.io.File;

public class VoiceMessageBody extends MessageBody {
    String localUrl, remoteUrl;
    final long length;

    public VoiceMessageBody(File file, int length) {
        localUrl = file.getAbsolutePath();
        remoteUrl = Uri.fromFile(file).toString();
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
