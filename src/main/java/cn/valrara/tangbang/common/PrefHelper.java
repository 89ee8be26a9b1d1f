/*
 * Static wrappers over two private SharedPreferences files. "user_data" holds login details,
 * account history, guide flags and image info, and "request_time" holds long values stored by key.
 * Both handles are created on first use and then cached for the life of the process. When a
 * different non-empty uid is written, through saveLoginInfo or through putString2 with
 * "prefs_uid", the whole request_time file is cleared first, so its values never carry over from
 * one user to the next. Writes use commit, which blocks until the change reaches disk.
 */
package cn.valrara.tangbang.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrefHelper {
	/**
	 * Cached after the first call, so the Context passed on later calls is ignored.
	 */
	private static SharedPreferences userPrefs;
	private static SharedPreferences requestTimePrefs;

	public static int getInt2(Context ctx, String key, int defValue) {
		return getUserPrefs(ctx).getInt(key, defValue);
	}
	public static long getLong2(Context ctx, String key, long defValue) {
		return getUserPrefs(ctx).getLong(key, defValue);
	}
	
	public static SharedPreferences getUserPrefs(Context ctx) {
		if (userPrefs == null) {
			userPrefs = ctx.getSharedPreferences("user_data", Context.MODE_PRIVATE);
		}
		return userPrefs;
	}
	public static String getString2(Context ctx, String key, String defValue) {
		return getUserPrefs(ctx).getString(key, defValue);
	}
	/**
	 * Delegates to getString2, so it reads the same user_data file.
	 */
	public static String getString(Context ctx, String key, String defValue) {
		return getString2(ctx, key, defValue);
	}
	/**
	 * Goes through putString2, so writing "prefs_uid" here also clears request_time when the user
	 * changes.
	 */
	public static void putString(Context ctx, String key, String value) {
		putString2(ctx, key, value);
	}
	
	/**
	 * The clearing runs before the new uid is committed, because the check needs the old stored
	 * uid. A null or empty uid never clears anything. Besides the credentials, this sets the
	 * auto-started flag, records the current time as the last login, and then adds the account and
	 * password to the history list.
	 */
	public static void saveLoginInfo(Context context, String account, String pwd, String token, String uid) {
		String oldUid = getUserPrefs(context).getString("prefs_uid", null);
		if (!TextUtils.isEmpty(uid) && !uid.equals(oldUid)) {
			clearRequestPrefsSafely(context);
		}
		getUserPrefs(context).edit()
		.putString("prefs_account",account)
		.putString("prefs_password",pwd)
		.putString("prefs_user_token",token)
		.putString("prefs_uid",uid)
		.putBoolean("prefs_auto_started", true)
		.putLong("prefs_user_last_login_time", System.currentTimeMillis())
		.commit();
		saveHistoryAccount(context, account, pwd);
	}

	public static boolean getBoolean2(Context ctx, String key, boolean defValue) {
		return getUserPrefs(ctx).getBoolean(key, defValue);
	}
	public static long getRequestLong(Context ctx, String key, long defValue) {
		return getRequestPrefs(ctx).getLong(key, defValue);
	}
	public static SharedPreferences getRequestPrefs(Context ctx) {
		if (requestTimePrefs == null) {
			requestTimePrefs = ctx.getSharedPreferences("request_time", Context.MODE_PRIVATE);
		}
		return requestTimePrefs;
	}
	public static void putInt2(Context ctx, String key, int value) {
		getUserPrefs(ctx).edit().putInt(key, value).commit();
	}
	
	public static void putString2(Context ctx, String key, String value) {
		if ("prefs_uid".equals(key)) {
			String oldUid = getUserPrefs(ctx).getString(key, null);
			// Example: if the stored uid is "42", a new value of "43" clears request_time, while
			// "42" or "" leaves it untouched.
			if (!TextUtils.isEmpty(value) && !value.equals(oldUid)) {
				clearRequestPrefsSafely(ctx);
			}
		}
		getUserPrefs(ctx).edit().putString(key, value).commit();
	}
	
	public static void saveImageInfo(Context context,String screenType,String updateTime,String expireTime,String url){
		
		// Only the exact type "splash.bg.image" writes the splash keys. Any other value, including
		// null, overwrites the login image keys.
		if(TextUtils.equals(screenType, "splash.bg.image")){
			getUserPrefs(context).edit().putString("prefs_splash_image", url)
			.putString("prefs_splash_image_update_time", updateTime)
			.putString("prefs_splash_image_expire_time", expireTime)
			.commit();
		}else{
			getUserPrefs(context).edit().putString("prefs_login_image", url)
			.putString("prefs_login_image_update_time", updateTime)
			.putString("prefs_login_image_expire_time", expireTime)
			.commit();
		}
		
	}
	
	public static void putBoolean2(Context ctx, String key, boolean value) {
		getUserPrefs(ctx).edit().putBoolean(key, value).commit();
	}
	/** Whether step index of the home screen's guide has been shown. */
	public static boolean isGuideShown(Context ctx, int index) {
		// Each step has its own key; for example, index 3 reads "prefs_guide_3". A step that was
		// never marked reads false.
		return getBoolean2(ctx, "prefs_guide_" + index, false);
	}
	public static void setGuideShown(Context ctx, int index) {
		putBoolean2(ctx, "prefs_guide_" + index, true);
	}
	public static void clearRequestPrefs(Context ctx) {
		getRequestPrefs(ctx).edit().clear().commit();
	}
	public static void putRequestLong(Context ctx, String key, long value) {
		getRequestPrefs(ctx).edit().putLong(key, value).commit();
	}
	/**
	 * 保存登录过的账号
	 */
	public static void saveHistoryAccount(Context context,String account,String password){

		// The map is keyed by account, so logging in again with the same account replaces its
		// stored password instead of adding a second entry.
		HashMap<String,String > accounts = getHistoryAccounts(context);

		accounts.put(account, password);
		try {
			// Rebuilds the whole list as a JSON array of {account, password} objects. HashMap
			// iteration does not keep insertion order, so the saved order is arbitrary. If
			// serializing throws, nothing is written.
			JSONArray jaList = new JSONArray();
			Iterator<Map.Entry<String, String>> it = accounts.entrySet().iterator();

			while (it.hasNext()) {
				JSONObject jo = new JSONObject();
				Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
				jo.put("account", entry.getKey());
				jo.put("password", entry.getValue());
				jaList.put(jo);
			}

			getUserPrefs(context)
			.edit()
			.putString("prefs_history_account", jaList.toString())
			.commit();
		} catch (Exception e) {

		}
	}
	/**
	 * 获取登录过的账号列表
	 */
	public static HashMap<String,String> getHistoryAccounts(Context context){
		String str = getUserPrefs(context)
		.getString("prefs_history_account", null);
		HashMap<String, String> result = new HashMap<String, String>();
		// When no history is saved, the result is an empty map, not null.
		if (str==null) {
			return result;
		}
		// A malformed string or entry stops parsing at that point, and the entries read before the
		// failure are still returned.
		try {
			JSONArray jaList = new JSONArray(str);
			for(int i=0,len=jaList.length();i<len;i++){
				JSONObject jo = jaList.getJSONObject(i);
				result.put(jo.getString("account"), jo.getString("password"));
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * A null context does nothing, and any exception from clearing is only printed, so the login
	 * path that calls this keeps going.
	 */
	public static void clearRequestPrefsSafely(Context ctx) {
		if (ctx != null) {
			try {
				clearRequestPrefs(ctx);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
