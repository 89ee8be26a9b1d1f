// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.ImageMessageBody): an image message's body. The replacement
// uploads nothing: the sender's file URI travels as the remote URL.
package com.easemob.chat;

import android.net.Uri;

import java.io.File;

public class ImageMessageBody extends MessageBody {
    String localUrl, remoteUrl;

    public ImageMessageBody(File file) {
        localUrl = file.getAbsolutePath();
        remoteUrl = Uri.fromFile(file).toString();
    }

    ImageMessageBody(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getThumbnailUrl() {
        return remoteUrl;
    }
}
