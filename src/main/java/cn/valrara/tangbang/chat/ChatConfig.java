/*
 * One process-wide instance: init must run before getInstance, which returns null until then, and
 * later init calls keep the first instance. The application context is stored, so no Activity is
 * held.
 */
package cn.valrara.tangbang.chat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's chat settings, kept in their own preferences file.
 */
public class ChatConfig {

	private static ChatConfig instance;

	private final SharedPreferences prefs;

	private ChatConfig(Context context) {
		prefs = context.getSharedPreferences("chat_config", Context.MODE_PRIVATE);
	}

	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new ChatConfig(context.getApplicationContext());
		}
	}

	public static ChatConfig getInstance() {
		return instance;
	}

	public boolean isSpeakerEnabled() {
		// True when the key has never been written.
		return prefs.getBoolean("speaker_enabled", true);
	}
}
