// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.EMChatManager), a small working replacement that talks
// to stubs/server at the System property api.server: login checks the chat account there, a sent message is
// posted there and stored for its receiver, and the logged-in client polls for its own messages. Sends run one after
// another on one worker thread, as the SDK's do; a picture's or voice message's file is first uploaded as the app's
// other uploads go (TangApi's others/file_upload), and the URL that the server serves it at travels. Each message it
// receives joins the conversation with its sender and is announced by the new-message broadcast (sent plain, as
// Robolectric cannot finish an ordered one whose receiver sends a broadcast itself;
// extras "msgid" and "from"). Conversations live in memory, one set per logged-in user.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;

import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.update.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EMChatManager {
    private static final EMChatManager instance = new EMChatManager();
    private static final long POLL_MS = 500;

    private final EMChatOptions options = new EMChatOptions();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
    private final Map<String, EMMessage> messages = new ConcurrentHashMap<String, EMMessage>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "easemob-send");
        thread.setDaemon(true);
        return thread;
    });
    volatile String currentUser;
    private volatile String password;
    private volatile Thread poller;

    public static EMChatManager getInstance() {
        return instance;
    }

    public EMChatOptions getChatOptions() {
        return options;
    }

    public String getNewMessageBroadcastAction() {
        return "easemob.newmsg";
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public EMConversation getConversation(String username) {
        return conversation(currentUser, username);
    }

    public EMMessage getMessage(String msgId) {
        return msgId == null ? null : messages.get(msgId);
    }

    public void login(final String username, final String password, final EMCallBack callback) {
        new Thread(() -> {
            try {
                post("chat/login", "username", username, "password", password);
                synchronized (this) {
                    poller = null;
                    currentUser = username;
                    this.password = password;
                }
                callback.onSuccess();
                startPolling();
            } catch (Exception e) {
                callback.onError(e instanceof ChatError ? ((ChatError) e).code : -1, e.getMessage());
            }
        }).start();
    }

    public synchronized void logout() {
        poller = null;
        currentUser = null;
        password = null;
    }

    public void sendMessage(final EMMessage msg, final EMCallBack callback) {
        messages.put(msg.getMsgId(), msg);
        msg.status = EMMessage.Status.INPROGRESS;
        sender.execute(() -> {
            try {
                if (msg.body instanceof ImageMessageBody && ((ImageMessageBody) msg.body).remoteUrl == null)
                    ((ImageMessageBody) msg.body).remoteUrl = upload(((ImageMessageBody) msg.body).localUrl, "2");
                if (msg.body instanceof VoiceMessageBody && ((VoiceMessageBody) msg.body).remoteUrl == null)
                    ((VoiceMessageBody) msg.body).remoteUrl = upload(((VoiceMessageBody) msg.body).localUrl, "21");
                post("chat/send", "username", currentUser, "password", password, "message", msg.toJson().toString());
                msg.status = EMMessage.Status.SUCCESS;
                callback.onSuccess();
            } catch (Exception e) {
                msg.status = EMMessage.Status.FAIL;
                callback.onError(e instanceof ChatError ? ((ChatError) e).code : -1, e.getMessage());
            }
        });
    }

    /** Uploads the file with TangApi's upload (file_category 2 picture, 21 voice); returns the URL it is served at. */
    private static String upload(final String path, final String category) throws Exception {
        String reply = new TangApi.ImageUploadTask(null, "http://api.prod.example/im/api/v1/others/file_upload.json",
                UserManager.getUserToken(), null) {
            String upload() {
                return uploadFile(new String[] {path, category});
            }
        }.upload();
        if (reply == null) throw new ChatError(-1, "upload failed: " + path);
        return checked(reply).getJSONObject("data").getJSONObject("urls").getString("origin");
    }

    private synchronized EMConversation conversation(String user, String other) {
        String key = user + "/" + other;
        EMConversation conversation = conversations.get(key);
        if (conversation == null) conversations.put(key, conversation = new EMConversation());
        return conversation;
    }

    /** Starts fetching once a user is logged in and the app has called EMChat.setAppInited(). */
    synchronized void startPolling() {
        if (poller != null || currentUser == null || !EMChat.getInstance().appInited) return;
        final String user = currentUser, pwd = password;
        Thread thread = new Thread(() -> poll(user, pwd), "easemob-poll");
        thread.setDaemon(true);
        poller = thread;
        thread.start();
    }

    private void poll(String user, String pwd) {
        boolean connected = false;
        while (poller == Thread.currentThread()) {
            try {
                JSONArray list = post("chat/fetch", "username", user, "password", pwd).getJSONArray("data");
                if (!connected) {
                    connected = true;
                    for (EMConnectionListener listener : connectionListeners) listener.onConnected();
                }
                for (int i = 0; i < list.length(); i++) receive(user, EMMessage.fromJson(list.getJSONObject(i)));
            } catch (Exception e) {
                if (connected) {
                    connected = false;
                    for (EMConnectionListener listener : connectionListeners)
                        listener.onDisconnected(e instanceof ChatError ? ((ChatError) e).code : -1);
                }
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void receive(String user, EMMessage msg) {
        messages.put(msg.getMsgId(), msg);
        conversation(user, msg.getFrom()).addMessage(msg);
        final Context context = EMChat.getInstance().context;
        if (context == null) return;
        final Intent intent = new Intent(getNewMessageBroadcastAction()).setPackage(context.getPackageName())
                .putExtra("msgid", msg.getMsgId()).putExtra("from", msg.getFrom()).putExtra("type", msg.getType().ordinal());
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent));
    }

    /** POSTs the name/value pairs as a form to stubs/server; returns its reply or throws its error result. */
    private static JSONObject post(String path, String... params) throws Exception {
        String base = System.getProperty("api.server");
        if (base == null) throw new ChatError(-1, "api.server is not set");
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + "/" + path).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        }
        return checked(bytes.toString("UTF-8"));
    }

    /** The reply, or its error result thrown. */
    private static JSONObject checked(String text) throws Exception {
        JSONObject reply = new JSONObject(text);
        JSONObject result = reply.getJSONObject("result");
        if (!"OK".equalsIgnoreCase(result.optString("status"))) {
            throw new ChatError(result.optInt("code", -1), result.optString("message"));
        }
        return reply;
    }

    private static class ChatError extends Exception {
        final int code;

        ChatError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
