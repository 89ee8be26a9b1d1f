// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.EMMessage): a chat message with its body and string or int
// attributes. Between clients it travels through stubs/server as the JSON of toJson().
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class EMMessage {
    public enum Type { TXT, IMAGE, VOICE }

    public enum ChatType { Chat, GroupChat }

    public enum Direct { SEND, RECEIVE }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    public Direct direct = Direct.SEND;
    public Status status = Status.CREATE;
    public boolean isAcked, isDelivered;
    String msgId = UUID.randomUUID().toString(), from, to;
    long msgTime = System.currentTimeMillis();
    Type type;
    ChatType chatType = ChatType.Chat;
    MessageBody body;
    JSONObject attributes = new JSONObject();

    public static EMMessage createSendMessage(Type type) {
        EMMessage msg = new EMMessage();
        msg.type = type;
        msg.from = EMChatManager.getInstance().currentUser;
        return msg;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    public void setReceipt(String to) {
        this.to = to;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public Type getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    /**
     * This stub has only a String setter, unlike the SDK's EMMessage, which also offers int and
     * boolean ones. So here getIntAttribute finds a number only in attributes that fromJson took
     * from a received message.
     */
    public void setAttribute(String key, String value) {
        try {
            attributes.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getStringAttribute(String key) throws EaseMobException {
        Object value = attributes.opt(key);
        if (value instanceof String) return (String) value;
        throw new EaseMobException("no string attribute " + key);
    }

    public int getIntAttribute(String key) throws EaseMobException {
        Object value = attributes.opt(key);
        if (value instanceof Number) return ((Number) value).intValue();
        throw new EaseMobException("no int attribute " + key);
    }

    JSONObject toJson() throws JSONException {
        JSONObject b = new JSONObject();
        if (body instanceof TextMessageBody) b.put("text", ((TextMessageBody) body).message);
        if (body instanceof ImageMessageBody) b.put("url", ((ImageMessageBody) body).remoteUrl);
        if (body instanceof VoiceMessageBody) b.put("url", ((VoiceMessageBody) body).remoteUrl).put("length", ((VoiceMessageBody) body).length);
        return new JSONObject().put("id", msgId).put("from", from).put("to", to).put("time", msgTime).put("type", type.name())
                .put("chat_type", chatType.name()).put("attrs", attributes).put("body", b);
    }

    /** A message received from stubs/server. */
    static EMMessage fromJson(JSONObject o) {
        EMMessage msg = new EMMessage();
        msg.msgId = o.optString("id", msg.msgId);
        msg.from = o.optString("from");
        msg.to = o.optString("to");
        msg.msgTime = o.optLong("time", msg.msgTime);
        msg.type = Type.valueOf(o.optString("type", "TXT"));
        msg.chatType = ChatType.valueOf(o.optString("chat_type", "Chat"));
        msg.direct = Direct.RECEIVE;
        msg.status = Status.SUCCESS;
        JSONObject attrs = o.optJSONObject("attrs");
        if (attrs != null) msg.attributes = attrs;
        JSONObject b = o.optJSONObject("body");
        if (b == null) b = new JSONObject();
        msg.body = msg.type == Type.IMAGE ? new ImageMessageBody(b.optString("url"))
                : msg.type == Type.VOICE ? new VoiceMessageBody(b.optString("url"), b.optLong("length"))
                : new TextMessageBody(b.optString("text"));
        return msg;
    }
}
