/*
 * Mutable bean for an outgoing message; all three fields are strings that start null, and nothing
 * checks that msg_type holds one of the listed kinds or that length is numeric.
 */
package cn.valrara.tangbang.model;

/**
 * 发出的一条聊天消息：类型(text/image/audio)、文字和语音时长
 */
public class TangMessage {
    private String msg_type;
    private String text;
    private String length;

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }
}
