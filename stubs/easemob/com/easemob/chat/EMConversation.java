// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.EMConversation): the messages exchanged with one user,
// kept in memory in arrival order. Nothing older is stored, so the loadMore calls find no more.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EMConversation {
    private final List<EMMessage> messages = new ArrayList<EMMessage>();

    public synchronized void addMessage(EMMessage msg) {
        if (getMessage(msg.getMsgId()) == null) messages.add(msg);
    }

    public synchronized EMMessage getMessage(int position) {
        return messages.get(position);
    }

    public synchronized EMMessage getMessage(String msgId) {
        for (EMMessage msg : messages) {
            if (msg.getMsgId().equals(msgId)) return msg;
        }
        return null;
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized int getMsgCount() {
        return messages.size();
    }

    public synchronized void removeMessage(String msgId) {
        messages.remove(getMessage(msgId));
    }

    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        return Collections.emptyList();
    }

    public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int pageSize) {
        return Collections.emptyList();
    }
}
