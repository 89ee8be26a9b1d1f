/*
 * Listens for the EaseMob SDK's new-message broadcast and stores each one-to-one message as a row
 * in the Message2 content provider, after an optional interceptor has seen it. saveMessage takes
 * the message kind from the msg_type attribute, or from the body type, and fills type, id,
 * nickname, avatar and notification fields differently for system, notify and ordinary chat
 * messages. A connection listener keeps the connected flag and, on one disconnect state, logs out
 * and opens the login screen.
 */
package cn.valrara.tangbang.chat;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.text.TextUtils;

import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.activity.LoginNewActivity;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;

import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.EMMessage.Type;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns incoming one-to-one chat messages into rows of ProviderContract.Message2. Group chat messages
 * are never stored.
 */
public class ChatMessageHandler {

	/**
	 * Created and registered by init and kept for the life of the app.
	 */
	private static NewMessageReceiver messageReceiver ;

	private static final BroadcastReceiver ackReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");
			EMConversation conversation = EMChatManager.getInstance().getConversation(from);
			if (conversation != null) {
				// 把message设为已读
				EMMessage msg = conversation.getMessage(msgid);
				if (msg != null) {
					msg.isAcked = true;
				}
			}
		}
	};

	private static final BroadcastReceiver deliveryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");
			EMConversation conversation = EMChatManager.getInstance().getConversation(from);
			if (conversation != null) {
				// 把message设为已送达
				EMMessage msg = conversation.getMessage(msgid);
				if (msg != null) {
					msg.isDelivered = true;
				}
			}
		}
	};

	/**
	 * Set by ConnectionStateListener. The forced logout happens only while it is true, so a run of
	 * disconnects opens the login screen at most once until the next connect.
	 */
	public static boolean connected = false ;
	/**
	 * Optional hook consulted before saving; while it is null, no message counts as intercepted.
	 */
	private static MessageInterceptor interceptor ;

	/**
	 * Needs TangApp.context to be set. Priority 3 ranks this receiver within the SDK's ordered
	 * new-message broadcast, and setAppInited comes last, after the receiver and the connection
	 * listener are registered.
	 */
	public static final void init() {
		messageReceiver = new NewMessageReceiver() ;
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		intentFilter.setPriority(3);
		EMChatManager.getInstance().addConnectionListener(new ConnectionStateListener()) ;
		TangApp.context.registerReceiver(messageReceiver, intentFilter);
		EMChat.getInstance().setAppInited();
	}
	
	public static void setInterceptor(MessageInterceptor interceptor) {
		ChatMessageHandler.interceptor = interceptor ;
	}
	
	/**
	 * Builds ContentValues for one message and inserts them into Message2. With intercept true,
	 * the row is stored with new = 0 and no unread-dot broadcast is sent. An exception inside the
	 * try block is only logged, and the row is still inserted with the fields set before it.
	 */
	public static void saveMessage(EMMessage msg,String from,boolean intercept) {
		if (msg == null || msg.getChatType() == ChatType.GroupChat) {
			return;
		}
		String msgType = getAttribute(msg, "msg_type", "") ;
		ContentValues values = new ContentValues() ;
		// When msg_type is missing, image and voice messages are classed by body type. For
		// example, a VOICE body with no attribute becomes audio and is stored with a placeholder
		// text.
		if(TextUtils.isEmpty(msgType) && msg.getType().equals(Type.IMAGE))
			msgType = "image" ;
		else if(TextUtils.isEmpty(msgType) && msg.getType().equals(Type.VOICE))
			msgType = "audio" ;
		String content;
		if("image".equals(msgType)) {
			content = "[图片]" ;
		} else if("audio".equals(msgType)) {
			content = "[语音]" ;
		} else {
			TextMessageBody txtBody = (TextMessageBody) msg.getBody() ;
			content = txtBody.getMessage();
		}
		values.put("update_time", msg.getMsgTime());
		values.put("content", content);
		values.put("new", intercept?0:1);
		values.put("userId", UserManager.getUserId());
		values.put("id", -1);
		try {
			if(TextUtils.equals("system", msgType)){
				values.put("type", 4);
				values.put("id", -1);
				values.put("nickname", "系统消息");
				// 通知消息
			} else if (TextUtils.equals("notify", msgType)) {
				String notifyType = getAttribute(msg, "notify_type", null);
				String notify_id = getAttribute(msg, "id", null);
				String notifyName = getAttribute(msg, "title", null);
				if ("topic_reply".equals(notifyType)) {
					values.put("type", 3);
					String senderJson = getAttribute(msg, "user", null);
					if(!TextUtils.isEmpty(senderJson)) {
						JSONObject obj = new JSONObject(senderJson) ;
						values.put("head_icon", obj.optString("head_icon", ""));
						values.put("sex", obj.optString("gender", ""));
						String nick = obj.optString("nick_name","") ;
						values.put("nickname",TextUtils.isEmpty(nick)?from:nick);
					}
					// A missing or malformed reply or topic attribute ends this inner block early
					// and is only logged; the fields set so far are kept.
					try {
						String notifyText = null;
						String text = getAttribute(msg, "title", null);
						values.put("notify_title", text);
						String reply = getAttribute(msg, "reply", null);
						JSONObject replyJSON = new JSONObject(reply);
						notifyText = replyJSON.optString("content");
						if (notifyText != null) {
							// Content that holds images but no text key gets an image placeholder.
							// Any other content is parsed as JSON and its text field is taken.
							if (notifyText.contains("images") && !notifyText.contains("text")) {
								values.put("notify_text", "[图片]");
							} else {
								values.put("notify_text",new JSONObject(notifyText).optString("text"));
							}
						}

						String topic = getAttribute(msg, "topic", null);
						JSONObject topic_json = new JSONObject(topic);
						String topic_notify_image = new JSONObject(topic_json.optString("summary")).optString("images");
						JSONArray topic_images = new JSONArray(topic_notify_image);
						if (topic_images != null && topic_images.length() != 0) {
							values.put("notify_image",new JSONObject(topic_images.optString(0)).optString("url"));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("comment_reply".equals(notifyType)) {
					values.put("type", 3);
					String senderJson = getAttribute(msg, "user", null);
					if(!TextUtils.isEmpty(senderJson)) {
						JSONObject obj = new JSONObject(senderJson) ;
						values.put("head_icon", obj.optString("head_icon", ""));
						values.put("sex", obj.optString("gender", ""));
						String nick = obj.optString("nick_name","") ;
						values.put("nickname",TextUtils.isEmpty(nick)?from:nick);
					}
					try {
						String notifyText = null;
						String reply = getAttribute(msg, "reply", null);
						JSONObject replyJSON = new JSONObject(reply);
						notifyText = replyJSON.optString("content");
						if (notifyText != null) {
							if (notifyText.contains("images") && !notifyText.contains("text")) {
								values.put("notify_text", "[图片]");
							} else {
								values.put("notify_text",new JSONObject(notifyText).optString("text"));
							}
						}
						// For comment replies the quoted content supplies the preview. An
						// image-only quote gives notify_image from its first image url, and a
						// quote containing text gives notify_title.
						String notify_title = null;
						String reply_title = getAttribute(msg, "reply", null);
						JSONObject reply_titleJSON = new JSONObject(reply_title);
						notify_title = reply_titleJSON.optString("quote_content");
						if (notify_title != null) {
							if (notify_title.contains("images") && !notify_title.contains("text")) {
								String topic_notify_image = new JSONObject(notify_title).optString("images");
								JSONArray topic_images = new JSONArray(topic_notify_image);
								if (topic_images != null && topic_images.length() != 0) {
									values.put("notify_image", new JSONObject(topic_images.optString(0)).optString("url"));
								}
							}
							if (notify_title.contains("text")) {
								values.put("notify_title",new JSONObject(notify_title).optString("text"));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					values.put("id", -1);
					values.put("type", 4);
					if ("get_badge".equals(notifyType)) {
						String badgeId = getAttribute(msg, "badge_id", null);
						values.put("data", 11);
						values.put("nickname", badgeId);
					} else if ("get_follow".equals(notifyType)) {
						values.put("data", 12);
						String senderJson = getAttribute(msg, "userVO", null);
						if (!TextUtils.isEmpty(senderJson)) {
							JSONObject obj = new JSONObject(senderJson);
							values.put("head_icon",
									obj.optString("headImage", ""));
							values.put("id",
									obj.optString("id", ""));
							values.put("sex",
									obj.optString("gender", ""));
							String nick = obj.optString("nickname", "");
							values.put("nickname",
									TextUtils.isEmpty(nick) ? from : nick);
						}
						// For get_follow, content becomes "0" before the simple_notify step below
						// uses it.
						content = "0";
					} else if ("feedback_replied".equals(notifyType)) {
						values.put("data", 10);
					}
					// When simple_notify is present, it becomes the content and the message text
					// moves to notify_text. Otherwise content keeps the message text, or "0" for
					// get_follow.
					String simple_tip_msg = getAttribute(msg, "simple_notify", null);
					if (!TextUtils.isEmpty(simple_tip_msg)) {
						values.put("notify_text", content);
					} else {
						simple_tip_msg = content;
					}
					values.put("content", simple_tip_msg);
					values.put("notify_title", getAttribute(msg, "notify_name", null));
				}
				// The three events above already set data, so only the other notify kinds store
				// the id attribute there, and that value may be null.
				if (!"get_badge".equals(notifyType)
						&& !"feedback_replied".equals(notifyType)
						&& !"get_follow".equals(notifyType)) {
					values.put("data", notify_id);
				}
				// 系统消息
			} else if (from.equals("0")) {
				values.put("id", -1);
				values.put("type", 4);
			} else {
				// Ordinary chat: sender details come from the sender JSON attribute, and the
				// nickname falls back to the sender id when name is empty.
				String senderJson = getAttribute(msg, "sender", null);
				if (!TextUtils.isEmpty(senderJson)) {
					JSONObject obj = new JSONObject(senderJson) ;
					values.put("head_icon", obj.optString("head", ""));
					String nick = obj.optString("name","") ;
					values.put("nickname",TextUtils.isEmpty(nick)?from:nick);
					values.put("sex", obj.optString("sex", ""));
				}
				values.put("type", 1);
				values.put("id", from);
			}
			// Reached only when no exception was thrown while filling the values, so a parse
			// failure saves the row without sound or vibration.
			notifyUser();
		}catch (Exception e){
			e.printStackTrace();
		}
		if(!intercept)
			TangApp.context.sendBroadcast(new Intent("cn.tb.show.message.dot"));
		TangApp.context.getContentResolver().insert(ProviderContract.Message2.contentUri, values);
	}

	/**
	 * Plays the default notification sound only while the app is in the foreground; the player
	 * releases itself on completion or on failure. Vibration depends on TangApp.isFirstRun, not on
	 * the foreground flag.
	 */
	private static void notifyUser() {
		if (TangApp.isForeground) {
			MediaPlayer mp = new MediaPlayer();
			try {
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.reset();
				mp.setDataSource(TangApp.context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				mp.prepare();
				mp.start();
			} catch (Exception e) {
				mp.release();
				e.printStackTrace();
			}
		}
		if ((TangApp.isFirstRun)) {
			Vibrator vibrator = (Vibrator) TangApp.context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(new long[] { 100, 150, 150, 150 }, -1);
		}
	}
	
	/**
	 * Looks up the broadcast's message by id, asks the interceptor, then saves the message.
	 * abortBroadcast keeps lower-priority receivers from getting it.
	 */
	private final static class NewMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			String msgId = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");
			// May be null if the SDK has no message for that id; saveMessage then returns without
			// storing anything.
			EMMessage msg = EMChatManager.getInstance().getMessage(msgId);
			boolean handledIntercept = interceptor!=null?interceptor.onReceive(msgId, from, msg):false ;
			saveMessage(msg, from, handledIntercept) ;
		}
		
	}

	/**
	 * Reads an extension attribute as a string, then falls back to its int value as text, then to
	 * defattr when neither exists. For example, an int attribute 5 gives "5".
	 */
	public static String getAttribute(EMMessage msg, String key, String defattr) {
		String attr ;
		try {
			attr = msg.getStringAttribute(key);
		} catch (EaseMobException e) {
			try {
				attr = String.valueOf(msg.getIntAttribute(key));
			} catch (EaseMobException e2) {
				attr = defattr ;
			}
		}
		return attr;
	}

	private static class ConnectionStateListener implements EMConnectionListener {

		@Override
		public void onConnected() {
			connected = true ;
		}

		@Override
		public void onDisconnected(int state) {
			// Only state -1014 while connected forces a logout. The flags start a fresh task, so
			// the login screen opens alone and is asked to show a dialog.
			if (state != -1023 && state == -1014 && connected) {
				// 退出登录并回到登录页显示提示
				connected = false ;
				EMChatManager.getInstance().logout() ;
				Intent intent = new Intent(TangApp.context,LoginNewActivity.class) ;
				intent.putExtra("show_dialog", true) ;
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				TangApp.context.startActivity(intent);
			}
			connected = false ;
		}

	}

	/**
	 * Returning true stores the message as not new and suppresses the unread-dot broadcast.
	 */
	public static interface MessageInterceptor {
		public boolean onReceive(String msgId, String fromId, EMMessage msg) ;
	}
}
