// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.ImageMessageBody): an image message's body. The remote URL is
// set when EMChatManager has uploaded the file.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends MessageBody {
    String localUrl, remoteUrl;

    public ImageMessageBody(File file) {
        localUrl = file.getAbsolutePath();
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
