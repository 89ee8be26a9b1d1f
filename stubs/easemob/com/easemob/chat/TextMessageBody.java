// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.TextMessageBody): a text message's body.
package com.easemob.chat;

public class TextMessageBody extends MessageBody {
    final String message;

    public TextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
