/*
 * Handles sign-in and session state for the app's current user, then starts the per-user data sync
 * that follows. loginWithSavedAccount fetches the server time and passes it to loginWithPassword,
 * which stores the session and calls completeLogin(true). autoLogin either posts the user-info
 * request directly with a recent saved session key or falls back to loginWithSavedAccount.
 * completeLogin(true) requests the profile, and the shared userInfoListener stores it with
 * saveUserInfo and calls completeLogin(false), which signs into the IM SDK and starts the alarm,
 * user list, tips, draft, task, medal and enter-app requests. All state is static: a cached
 * currentUser backed by the User2 provider row and PrefHelper keys, plus one LoginCallback that
 * receives outcomes.
 */
package cn.valrara.tangbang.update;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.chat.ChatMessageHandler;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.alarm.AlarmDao;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.DeviceUtils;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the cached user, the callback and the global sound and vibrate flags
 * in TangApp are shared by all callers in the process.
 */
public final class UserManager {
	/** 各界面风格（AppConfig.currentTang）的滚轮项布局 */
	public static final java.util.Map<Integer, Integer> b_resId = java.util.Collections.singletonMap(0, cn.valrara.tangbang.R.layout.item_wheel_text);
	/**
	 * Holds a single receiver, and setListener replaces any earlier one. Every result path checks
	 * it for null, so with no listener the outcome is dropped, but the side effects such as saving
	 * prefs and starting syncs still happen.
	 */
	public static LoginCallback listener;

	/**
	 * isAutoLogin is true for failures reported by the server-info and user-info requests, and
	 * false for failures in password login, including empty credentials. code is null unless the
	 * server returned one. onUserTimeout covers a missing saved session and a user-info reply
	 * whose status is not OK.
	 */
	public interface LoginCallback {
		void onFail(String message, String code, boolean isAutoLogin);
		void onSuccess(JSONObject result);
		void onUserTimeout();
	}

	public static void setListener(LoginCallback callback) {
		listener = callback;
	}

	/**
	 * Set lazily by getCurrentUser and replaced by reloadCurrentUser, saveUserInfo (current user
	 * only) and logout2. completeLogin patches its id and token in place.
	 */
	private static NewUser currentUser;

    /**
     * Shared by autoLogin and completeLogin(true). On an OK reply the listener gets onSuccess
     * before saveUserInfo runs, so code in onSuccess still sees the old cached user.
     * completeLogin(false) then runs the second phase from the freshly stored profile. A null
     * reply produces no callback at all.
     */
    private static com.support.libs.volley.listener.ApiResponseListener userInfoListener = new com.support.libs.volley.listener.ApiResponseListener() {
        @Override
        public void onFail(String error) {
            if (listener != null) {
                listener.onFail(error, null, true);
            }
        }

        @Override
        public void onResponse(JSONObject result, Map<String, String> responseHeaders) {
            if (result != null) {
				Log.d("jsm", "login json:" + result);
                JSONObject resultObject = result.optJSONObject("result");
                if ("OK".equalsIgnoreCase(resultObject.optString("status"))) {
                    if(listener != null){
                        listener.onSuccess(result);
                    }
                    saveUserInfo(result);
                    completeLogin(false);
                } else {
					if(listener != null){
						listener.onUserTimeout();
					}
                }
            }
        }
    };

	/**
	 * The server time is fetched first because loginWithPassword takes it as its serverTime
	 * argument. Account and password come from prefs saved by an earlier successful password
	 * login. A reply whose status is not OK produces no callback.
	 */
	public static void loginWithSavedAccount() {
		TangApi.getServerInfo(TangApp.context, new com.support.libs.volley.listener.ApiResponseListener() {
			@Override
			public void onFail(String error) {
				if (listener != null) {
					listener.onFail(error, null, true);
				}
			}

			@Override
			public void onResponse(JSONObject result, Map<String, String> responseHeaders) {
				// A network failure here is reported with isAutoLogin true, since this path is
				// reached from autoLogin when the saved session is stale.
				if(isResponseOk(result)) {
					JSONObject data = result.optJSONObject("data");
					String rand = data.optString("server_time");
					String account = PrefHelper.getString2(TangApp.context, "prefs_account", null);
					String password = PrefHelper.getString2(TangApp.context, "prefs_password", null);
					loginWithPassword(TangApp.context, account, password, rand);
				}
			}
		});
	}

	/**
	 * Empty account or password fails at once without a request, using the message meaning
	 * "username or password is empty" and a null code.
	 */
	public static void loginWithPassword(final Context context, final String account, final String password, String serverTime) {
		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
			TangApi.login(context, account, password, serverTime, new com.support.libs.volley.listener.ApiResponseListener() {
				@Override
				public void onFail(String error) {
					if (listener != null) {
						listener.onFail(error, null, false);
					}
				}

				@Override
				public void onResponse(JSONObject result, Map<String, String> responseHeaders) {
					if (isResponseOk(result)) {
						JSONObject data = result.optJSONObject("data");
						String userId = data.optString("user_id");
						String sessionKey = data.optString("user_session_key");
						// Credentials and the new session are written to prefs before
						// completeLogin reads prefs_uid and prefs_user_token back. Moving this
						// line after completeLogin would send the user-info request with the
						// previous token.
						PrefHelper.saveLoginInfo(TangApp.context, account, password, sessionKey, userId);
						// This posts the user-info request and returns. onSuccess fires now with
						// the login reply, and it fires a second time with the user-info reply
						// when userInfoListener handles it.
						completeLogin(true);
						if (listener != null) {
							listener.onSuccess(result);
						}
					} else {
						if (listener != null) {
							// On a non-OK status the server's own message and code are passed on,
							// so the UI can show them as they stand.
							JSONObject resultObject = result.optJSONObject("result");
							String message = resultObject.optString("message");
							String code = resultObject.optString("code");
							listener.onFail(message, code, false);
						}
					}
				}
			});
		} else {
			if (listener != null) {
				listener.onFail("用户名或密码为空", null, false);
			}
		}
	}

	/**
	 * Both a saved uid and a saved token are needed, and either being empty counts as a timed-out
	 * session. logout2 sets the token to an empty string, so the next autoLogin after a logout
	 * takes the onUserTimeout branch.
	 */
	public static void autoLogin(Context context) {
		String userId = PrefHelper.getString2(context, "prefs_uid", null);
		String token = PrefHelper.getString2(context, "prefs_user_token", null);
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(userId)) {
			if (listener != null) {
				listener.onUserTimeout();
			}
		} else {
			// A missing timestamp (0) or a gap over 604800000 ms, which is 7 × 24 × 3600 × 1000,
			// forces a full password login. Math.abs means a saved time more than 7 days in the
			// future also forces it, for example after a clock change.
			long lastLoginTime = PrefHelper.getLong2(context, "prefs_user_last_login_time", 0L);
			// a saved session is reused for at most 7 days
			if (lastLoginTime == 0L || Math.abs(System.currentTimeMillis() - lastLoginTime) > 604800000L) {
				loginWithSavedAccount();
			} else {
				String account = PrefHelper.getString2(TangApp.context, "prefs_account", null);

				// A recent session skips password login and asks for the profile directly with the
				// saved key, and userInfoListener then runs completeLogin(false).
				final Map<String, String> param = new HashMap<String, String>();
				param.put("user_session_key", token);
				param.put("platform", "2");
				TangApi.sendRequest(TangApp.context, "https://api.prod.example/im/api/v1/users/user_info.json", param, userInfoListener, true);
			}
		}
	}

	/**
	 * Passes a null listener, so the reply is ignored. It is a one-way log of the ENTER_APP event
	 * with the device id, sent as the last step of completeLogin(false).
	 */
	public static void reportEnterApp(String sessionKey) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("user_session_key", sessionKey);
		param.put("device_id", DeviceUtils.getDeviceId2(TangApp.context));
		param.put("platform", "2");
		param.put("type", "ENTER_APP");
		TangApi.sendRequest(TangApp.context, "https://api.prod.example/im/api/v1/statistics/user_op_log.json", param, null, false);
	}

	/**
	 * 登录环信
	 */
	private static void loginIm(final String userName, String userPassword) {
		try {
			if(!TextUtils.isEmpty(getUserToken())){
			}
		}catch (Exception e){}
		// The IM user name is the app user id, and the IM password is the MD5 of the saved app
		// password. Exceptions thrown while starting the login are swallowed, and onError only
		// logs, so an IM failure never reaches LoginCallback.
		try{
			EMChatManager.getInstance().login(userName, CommonUtils.md5(userPassword) , new EMCallBack() {

				@Override
				public void onError(int code, String message) { // 数字表示错误代码，message表示错误信息
					Log.e("jsm", "login error code:" + code + ",message:" + message);
				}

				@Override
				public void onProgress(int arg0, String arg1) {

				}

				@Override
				public void onSuccess() {
					// Groups are loaded before ChatMessageHandler.init so the handler starts with
					// the group list already in memory. Any exception here is only printed.
					try {
						EMGroupManager.getInstance().loadAllGroups();
						ChatMessageHandler.init();
						Log.d("jsm", "em chat login success");
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e){}
	}

    /**
     * Runs in two phases. With true it only refreshes ids and requests the profile, and that reply
     * re-enters with false. With false it starts every post-login request in turn, each with its
     * own callback, and ends with TangApi.afterLogin.
     */
    public static void completeLogin(boolean needUserInfo) {
        String userId = PrefHelper.getString2(TangApp.context, "prefs_uid", null);
        String token = PrefHelper.getString2(TangApp.context, "prefs_user_token", null);
		
		// With no cached user yet this is skipped. A later getCurrentUser loads id and token from
		// prefs anyway.
		if (currentUser != null) {
			currentUser.userId = userId;
			currentUser.userToken = token;
		}
		
		if (needUserInfo) {
			final Map<String, String> param = new HashMap<String, String>();

			param.put("user_session_key", token);
			param.put("platform", "2");
			TangApi.sendRequest(TangApp.context, "https://api.prod.example/im/api/v1/users/user_info.json", param, userInfoListener, true);
		} else {

			// The raw saved password is read here because loginIm hashes it itself before passing
			// it to the IM SDK.
			String password = PrefHelper.getString2(TangApp.context, "prefs_password", null);

			loginIm(userId, password);

			scheduleAlarms(token);

			loadUserList(token);

			loadProfileTips(token);

			syncDraftCount(token);

			syncTasks();

			syncMedals();

			reportEnterApp(token);

			TangApi.afterLogin();
		}
     }

	/**
	 * A null reply counts as not OK. Otherwise the check reads result.status and ignores case, so
	 * "ok" and "OK" both pass.
	 */
	public static boolean isResponseOk(JSONObject result) {
		if(result != null) {
			JSONObject resultObject = result.optJSONObject("result");
			return "OK".equalsIgnoreCase(resultObject.optString("status"));
		}
		return false;
	}

	/**
	 * Reads prefs_uid and replaces the cache with loadUser's result. With no saved uid this gives
	 * a blank user whose role is "22", and with a null context it gives null, leaving the cache
	 * null.
	 */
	public static NewUser reloadCurrentUser(Context context) {
		String userId = PrefHelper.getString2(context, "prefs_uid", null);
		currentUser = loadUser(context, userId);
		return currentUser;
	}

	/**
	 * userSelection holds 1-based indexes into allItems, separated by commas. For example, items
	 * {"A","B","C"} with "1,3" give "A，C", joined with a full-width comma. A non-numeric part
	 * throws NumberFormatException, and an index of 0 or past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String joinSelectedItems(String[] allItems, String userSelection) {
		String[] strs = userSelection.split(",");
        StringBuilder builder = new StringBuilder();
		for (int i = 0; i < strs.length; i++) {
			int position = Integer.parseInt(strs[i]);
			builder.append(allItems[position - 1]);
            if (i != (strs.length - 1)) {
                builder.append("，");
            }
		}
		return builder.toString();
	}

	/**
	 * Failures are ignored. Tasks are stored only when status is OK and result.code is 2000, and
	 * each task becomes one Mission row whose fields are all written as strings.
	 */
	public static void syncTasks() {

        TangApi.listTasks(TangApp.context, new com.support.libs.volley.listener.ApiResponseListener() {
            @Override
            public void onFail(String error) {

            }

            @Override
            public void onResponse(JSONObject result, Map<String, String> responseHeaders) {
                if(!isResponseOk(result)) return;
                JSONObject resultObject = result.optJSONObject("result");
                int code = resultObject.optInt("code", -1);
                if(code == 2000) {
                    JSONObject data = result.optJSONObject("data");
                    if (data != null) {
                        JSONArray array = data.optJSONArray("tasks");
                        final int len = array.length();
                        ContentResolver cr = TangApp.context.getContentResolver();
                        ContentValues[] cvArray = new ContentValues[len];
                        for (int i = 0; i < len; i++) {
                            JSONObject taskObj = array.optJSONObject(i);
                            ContentValues cv = new ContentValues();
                            try {
                                cv.put("id", taskObj.optString("id"));
                                cv.put("max_times", taskObj.optString("max_times"));
                                cv.put("name", taskObj.optString("name"));
                                cv.put("points", taskObj.optString("points"));
                                cv.put("type", taskObj.optString("type"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cvArray[i] = cv;
                        }
                        if (cr != null) {
                            // All rows go in a single bulkInsert call, and the returned count is
                            // not acted on.
                            if (cr.bulkInsert(ProviderContract.Mission.contentUri, cvArray) > 0) {

                            }
                        }
                    }
                }
            }
        });
	}
	
	/**
	 * Flattens every badge group into one Medal row per level, so a group with three levels yields
	 * three rows. Each of those rows has max_level 3 and repeats the group id, name and image.
	 */
	public static void syncMedals() {

        TangApi.listBadges(TangApp.context, new com.support.libs.volley.listener.ApiResponseListener() {
            @Override
            public void onFail(String error) {

            }

            @Override
            public void onResponse(JSONObject result, Map<String, String> responseHeaders) {
                if(!isResponseOk(result)) return;
                JSONObject resultObject = result.optJSONObject("result");
                int code = resultObject.optInt("code", -1);
                if(code == 2000) {
                    JSONObject data = result.optJSONObject("data");
					if(data != null) {
                        // The timestamp is stored under a key suffixed with the current user id,
                        // so each account on the device keeps its own medal timestamp.
                        String timestamp = data.optString("timestamp");
						PrefHelper.putString2(TangApp.context, "prefs_medal_timestamp" + getCurrentUser().userId, timestamp);
						JSONArray array = data.optJSONArray("badges");
						final int len = array.length();
						ContentResolver cr = TangApp.context.getContentResolver();
						List<ContentValues> cvs = new ArrayList<ContentValues>();
						for(int i = 0; i < len; i ++) {
							JSONObject medalObj = array.optJSONObject(i);
							String medalGroupId = "", groupImage = "", medalGroupName = "";
							try{
								medalGroupId = medalObj.optString("id");
								medalGroupName = medalObj.optString("name");
								groupImage = medalObj.optString("image");
							} catch(Exception e) {
								e.printStackTrace();
							}
							JSONArray levelsArray = medalObj.optJSONArray("levels");
							final int mlen = levelsArray.length();
							for (int j = 0; j < mlen; j++) {
								ContentValues cv = new ContentValues();
								JSONObject mobj = levelsArray.optJSONObject(j);
								try {
									cv.put("medal_level", mobj.optString("level"));
									// max_level is the number of level entries in the group, not
									// the highest level value the server sent.
									cv.put("max_level", mlen);
									cv.put("medal_name", mobj.optString("name"));
									cv.put("medal_image_get", mobj.optString("light_image"));
									cv.put("medal_image", mobj.optString("grey_image"));
									cv.put("target_value", mobj.optString("target_value"));
									cv.put("medal_group_id", medalGroupId);
									cv.put("medal_group_name", medalGroupName);
									cv.put("group_image", groupImage);
									// Every row is tagged with the current user id, so rows of
									// different accounts can coexist in the table.
									cv.put("user_id", UserManager.getUserId());
								} catch (Exception e) {
									e.printStackTrace();
								}
								cvs.add(cv);
							}
						}
						ContentValues[] cvArray = cvs.toArray(new ContentValues[cvs.size()]);
						if(cr != null){
							if(cr.bulkInsert(ProviderContract.Medal.contentUri, cvArray) > 0){

							}
						}
					}
                }
            }
        });
	}

	/**
	 * Does nothing unless status is OK and data is present. Sound and vibrate are on only for the
	 * exact string "1", and they are copied both to TangApp and to prefs.
	 */
	public static void saveUserInfo(JSONObject result) {
		if(!isResponseOk(result)) return;
		JSONObject data = result.optJSONObject("data");
		if (data != null) {
			String voice = data.optString("voice");
			TangApp.soundEnabled = "1".equals(voice);
			PrefHelper.putBoolean2(TangApp.context, "prefs_sound", TangApp.soundEnabled);
			voice = data.optString("vibrate");
			TangApp.vibrateEnabled = "1".equals(voice);
			PrefHelper.putBoolean2(TangApp.context, "prefs_vibrate", TangApp.vibrateEnabled);
			String userId = data.optString("id");
			
			// A reply without an id updates the sound flags but stores no profile row.
			if (!TextUtils.isEmpty(userId)) {
				ContentValues cv = new ContentValues();
				
				cv.put("user_id", userId);
				cv.put("numId", data.optString("no", ""));
				cv.put("nick_name", data.optString("nick_name", ""));
				cv.put("phone", data.optString("phone", ""));
				cv.put("description", data.optString("description", ""));
				cv.put("sex", data.optString("gender", ""));
				// points defaults to "0" while the other columns default to an empty string, so a
				// missing score still reads as a number.
				cv.put("points", data.optString("points", "0"));
				cv.put("head_icon", data.optString("head_icon", ""));
				cv.put("title", data.optString("title", ""));
				cv.put("location", data.optString("location", ""));
				cv.put("professional", data.optString("professional", ""));
				cv.put("areas_of_expertise", data.optString("areas_of_expertise", ""));
				cv.put("disease_type", data.optString("disease_type", ""));
				cv.put("birthday", data.optString("birthday", ""));
				cv.put("confirm_time", data.optString("confirmed_at", ""));
				cv.put("symptoms_of_onset", data.optString("symptoms_of_onset", ""));
				cv.put("complications", data.optString("complications", ""));
				cv.put("mode_of_onset", data.optString("mode_of_onset", ""));
				cv.put("fans_size", data.optString("fans_size", ""));

                cv.put("medal_image", data.optString("badge_image", ""));
				cv.put("follow_size", data.optString("follow_size", ""));
				cv.put("role", data.optString("role", ""));
				cv.put("role_name", data.optString("role_name", ""));
				
				cv.put("voice", data.optString("voice", ""));
				cv.put("vibrate", data.optString("vibrate", ""));
				
				JSONObject chat_setting = data.optJSONObject("chat_setting");
				// When chat_setting is absent, bg_image is left out of the values and the stored
				// column is not touched.
				if (chat_setting != null) {
					cv.put("bg_image", chat_setting.optString("bg_image", ""));
				}
				// The two update_on_insert_failure entries travel to the provider with the
				// columns, naming user_id as the key. saveUserTips sends the same pair.
				cv.put("update_on_insert_failure", true);
				cv.put("update_on_insert_failure_key", "user_id");
				if (TangApp.context != null && TangApp.context.getContentResolver().insert(ProviderContract.User2.contentUri, cv) != null) {
					String currentUserId = PrefHelper.getString2(TangApp.context, "prefs_uid", null);
					// The cache is replaced only when the stored row belongs to the logged-in
					// user, so saving another user's profile leaves currentUser alone.
					if (TextUtils.equals(userId, currentUserId)) {
						currentUser = loadUser(TangApp.context, userId);
					}
				}
			}
		}
	}

	/**
	 *
	 * @param dateSrc
	 * @param hasCycle
	 *            为true时dateSrc是完整的日期时间
	 * @param cycleResult
	 *            以逗号分隔的星期序号
	 * @return 0是日期或周期，1是时间
	 */
	private static String[] splitDateTime(String dateSrc, boolean hasCycle, String cycleResult) {
		Log.e("alice2", "getDateValue date=" + dateSrc);
		// Only indexes 0 and 1 are filled, and index 2 stays null.
		String[] dateResult = new String[3];
		if (hasCycle) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Calendar c = Calendar.getInstance();
			// If parsing fails, c keeps the current time, so today's date and the current minute
			// are returned instead.
			try {
				c.setTime(dateFormat.parse(dateSrc));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			String date = dayFormat.format(c.getTime());
			String time = timeFormat.format(c.getTime());

			dateResult[0] = date;
			dateResult[1] = time;
		} else {
			// On this path the cycle string is passed through as the date part and dateSrc is
			// returned unchanged as the time.
			dateResult[0] = cycleResult;
			dateResult[1] = dateSrc;
		}
		return dateResult;
	}

	/**
	 * Sets TangApp.hasProfile from whether data is present. profile_text is itself a JSON string
	 * that is parsed again before saving. If that parse fails the error is ignored, and hasProfile
	 * stays true.
	 */
	private static void loadProfileTips(String sessionKey) {
        TangApi.getProfileText(TangApp.context, sessionKey, new com.support.libs.volley.listener.ApiResponseListener() {
            @Override
            public void onFail(String error) {

            }

            @Override
            public void onResponse(JSONObject result, Map<String, String> responseHeaders) {
                if(!isResponseOk(result)) return;
                JSONObject data = result.optJSONObject("data");
                if (data == null) {
                    TangApp.hasProfile = false;
                } else {
                    TangApp.hasProfile = true;
                    String profileText = data.optString("profile_text");
                    try {
                        saveUserTips(new JSONObject(profileText));
                    } catch (Exception e) {
                    }
                }
            }
        });
	}

	/**
	 * Updates the cached user's five tip fields first, then writes them as an upsert keyed on
	 * user_id. The 5 passed to ContentValues is only a starting capacity, and more entries are
	 * added without issue.
	 */
	public static void saveUserTips(JSONObject json) {
		try {
			NewUser user = getCurrentUser();
			user.sugar_tips = json.optString("sugar_tips");
			user.pressure_tips = json.optString("pressure_tips");
			user.weight_tips = json.optString("weight_tips");
			user.food_tips = json.optString("food_tips");
			user.sport_tips = json.optString("sport_tips");
			ContentValues cv = new ContentValues(5);
			cv.put("user_id", user.userId);
			cv.put("sugar_tip", user.sugar_tips);
			cv.put("pressure_tip", user.pressure_tips);
			cv.put("weight_tip", user.weight_tips);
			cv.put("food_tip", user.food_tips);
			cv.put("sport_tip", user.sport_tips);
			cv.put("update_on_insert_failure", true);
			cv.put("update_on_insert_failure_key", "user_id");
			if (TangApp.context != null) {
				TangApp.context.getContentResolver().insert(ProviderContract.User2.contentUri, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds CommonUtils.stringList from the ids under data.users. The list is cleared before
	 * the data check, so an OK reply without data leaves it empty.
	 */
	private static void loadUserList(String sessionKey) {
        TangApi.getBlackList(TangApp.context, sessionKey, new com.support.libs.volley.listener.ApiResponseListener() {
            @Override
            public void onFail(String error) {

            }

            @Override
            public void onResponse(JSONObject result, Map<String, String> responseHeaders) {
                if(!isResponseOk(result)) return;
                JSONObject data = result.optJSONObject("data");
                CommonUtils.stringList.clear();
                if (data != null) {
                    JSONArray array = data.optJSONArray("users");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.optJSONObject(i);
                        String userId = jsonObject.optString("id");
                        if (userId != null) {
                            CommonUtils.stringList.add(userId);
                        }
                    }
                }
            }
        });
	}

	/**
	 * Returns null only when context is null. An empty id gives a blank user with role "22". The
	 * token is attached only when userId is the saved prefs_uid, so other users never carry a
	 * session key.
	 */
	public static NewUser loadUser( Context context, String userId) {
		NewUser user = null;
		if (context != null) {
			if (TextUtils.isEmpty(userId)) {
				user = new NewUser();
				user.role = "22";
			} else {
				String currentUserId = PrefHelper.getString2(context, "prefs_uid", null);
				String token = null;
				if (TextUtils.equals(userId, currentUserId)) {
					token = PrefHelper.getString2(context, "prefs_user_token", null);
				}
				Cursor cur = null;
				try {
					cur = context.getContentResolver().query(ProviderContract.User2.contentUri, null, "user_id=?", new String[] { userId }, null);

					// Each column is copied by name. An empty nick_name falls back to the numeric
					// id column numId. Loading any user's row also sets the global sound and
					// vibrate flags, and their prefs, from that row.
					if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
						user = new NewUser();
						user.userId = cur.getString(cur.getColumnIndex("user_id"));
						if (TextUtils.isEmpty(user.userId)) {
							user.userId = userId;
						}
						user.userToken = token;
						user.no = cur.getString(cur.getColumnIndex("numId"));
						user.nick_name = cur.getString(cur.getColumnIndex("nick_name"));
						if (TextUtils.isEmpty(user.nick_name)){
							user.nick_name = user.no;
						}
						user.phone = cur.getString(cur.getColumnIndex("phone"));
						user.description = cur.getString(cur.getColumnIndex("description"));
						user.gender = cur.getString(cur.getColumnIndex("sex"));
						user.userPoints = cur.getString(cur.getColumnIndex("points"));
						user.head = cur.getString(cur.getColumnIndex("head_icon"));
						user.title = cur.getString(cur.getColumnIndex("title"));
						user.location = cur.getString(cur.getColumnIndex("location"));
						user.professional = cur.getString(cur.getColumnIndex("professional"));
						user.areas_of_expertise = cur.getString(cur.getColumnIndex("areas_of_expertise"));
						user.disease_type = cur.getString(cur.getColumnIndex("disease_type"));
						user.birthday = cur.getString(cur.getColumnIndex("birthday"));
						user.confirmed_at = cur.getString(cur.getColumnIndex("confirm_time"));
						user.symptoms_of_onset = cur.getString(cur.getColumnIndex("symptoms_of_onset"));
						user.complications = cur.getString(cur.getColumnIndex("complications"));
						user.mode_of_onset = cur.getString(cur.getColumnIndex("mode_of_onset"));
						user.fans_size = cur.getString(cur.getColumnIndex("fans_size"));
						user.follow_size = cur.getString(cur.getColumnIndex("follow_size"));
						user.role = cur.getString(cur.getColumnIndex("role"));
						user.roleName = cur.getString(cur.getColumnIndex("role_name"));

						user.bgImage = cur.getString(cur.getColumnIndex("bg_image"));
						// 胸章
						user.medalImage = cur.getString(cur.getColumnIndex("medal_image"));
						user.medalLevel = cur.getString(cur.getColumnIndex("medal_level"));
						user.medalID = cur.getString(cur.getColumnIndex("medal_id"));

						TangApp.soundEnabled = (cur.getInt(cur.getColumnIndex("voice")) == 1);
						TangApp.vibrateEnabled = (cur.getInt(cur.getColumnIndex("vibrate")) == 1);
						PrefHelper.putBoolean2(TangApp.context, "prefs_sound", TangApp.soundEnabled);
						PrefHelper.putBoolean2(TangApp.context, "prefs_vibrate", TangApp.vibrateEnabled);
					} else {
						user = new NewUser();
						user.userId = userId;
						user.userToken = token;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
			}
		}
		return user;
	}

	/**
	 * Clears the saved token and swaps in a blank role "22" user. It deletes the mission history
	 * and the topic and article id lists, and resets praised and collected on every topic row.
	 * Provider errors are caught so that the prefs clear and the IM logout still run.
	 */
	public static void logout2(Context context) {
		PrefHelper.putString2(context, "prefs_user_token", "");
		currentUser = new NewUser();
		currentUser.role = "22";
		try {
			ContentResolver cr = context.getContentResolver();
			cr.delete(ProviderContract.MissionHistory.contentUri, null, null);
			cr.delete(ProviderContract.TopicIds.contentUri, null, null);
			cr.delete(ProviderContract.ArticleIds.contentUri, null, null);
			ContentValues cv = new ContentValues();
			cv.put("praised", 0);
			cv.put("collected", 0);
			cr.update(ProviderContract.Topic.contentUri, cv, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PrefHelper.clearRequestPrefsSafely(context);
		EMChatManager.getInstance().logout();
	}
	
	/**
	 * Despite the checkRegistered call, the part of the reply used here is data.count, stored as
	 * draft_count. optInt gives 0 when count is missing.
	 */
	private static void syncDraftCount(String sessionKey) {
		TangApi.checkRegistered(TangApp.context, sessionKey, new com.support.libs.volley.listener.ApiResponseListener() {
            @Override
            public void onFail(String error) {}

            @Override
            public void onResponse(JSONObject result, Map<String, String> responseHeaders) {
				if (!isResponseOk(result)) return;
                JSONObject data = result.optJSONObject("data");
                if (data != null) {
                    int draftCount = data.optInt("count");
                    PrefHelper.putInt2(TangApp.context, "draft_count", draftCount);
                }
            }
		});
	}

	/**
	 * Never returns null. Once a non-null user is cached it is not reloaded here, so a blank user
	 * cached while TangApp.context was null stays until reloadCurrentUser, saveUserInfo or logout2
	 * replaces it.
	 */
	public static NewUser getCurrentUser() {
    	if(currentUser == null && TangApp.context != null) {
    		currentUser = reloadCurrentUser(TangApp.context);
    	}
    	if(currentUser == null) {
    		currentUser = new NewUser();
    	}
        return currentUser;
    }

    public static String getUserId() {
        return getCurrentUser().userId;
    }

    public static String getUserToken() {
        return getCurrentUser().userToken;
    }

    /**
     * getSessionKey and getToken are both aliases for getUserToken.
     */
    public static String getSessionKey() {
        return getUserToken();
    }

    public static String getToken() {
        return getUserToken();
    }

    public static String getUserPoints() {
        return getCurrentUser().userPoints;
    }

    public static String getBgImage() {
        return getCurrentUser().bgImage;
    }

    /**
     * Replaces every local alarm with the server's list. The local alarms are cleared only after
     * an OK reply, so a failed request leaves the existing alarms in place.
     */
    private static void scheduleAlarms(String sessionKey) {

        TangApi.listAlarms(TangApp.context, sessionKey, new com.support.libs.volley.listener.ApiResponseListener() {
            @Override
            public void onFail(String error) {}

            @Override
            public void onResponse(JSONObject result, Map<String, String> responseHeaders) {
                if(!isResponseOk(result)) return;
				AlarmDao.clearAll(TangApp.context);
                JSONObject data = result.optJSONObject("data");
				final JSONArray array = data.optJSONArray("alarms");
				// Request codes start at the current epoch seconds and grow by one for each time
				// entry, which keeps codes distinct within one sync. For example, a base of 1000
				// with three entries gives 1000, 1001 and 1002.
				final int baseCode = (int) (System.currentTimeMillis()/1000);
				int codeOffset = 0;
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.optJSONObject(i);
					final int type = object.optInt("type");
					// Only entries of type 1 become alarms, and all other types are skipped.
					if (type == 1) {
						String category = object.optString("category");
						boolean hasCycle = true;
						String frequency = object.optString("frequency");
						final StringBuilder stringBuilderTemp = new StringBuilder();
						final char[] charArray = frequency.toCharArray();
						String cycleResult = "";

						final StringBuilder stringBuilder = new StringBuilder();
						// In frequency, a '1' at index 0 means a single alarm, and here hasCycle
						// true means a full date and time. A '1' at index 1 means every day.
						// Otherwise index f maps to weekday f-1, so "0010100" gives "1,3".
						if (charArray[0] == '1') {
							// 单次
							hasCycle = true;
							cycleResult = "";
						} else if (charArray[1] == '1') {
							// 每天
							hasCycle = false;
							cycleResult = "1,2,3,4,5,6,7";
						} else {
							// 每周几的模式
							hasCycle = false;
							for (int f = 2; f < charArray.length; f++) {
								if (Integer.parseInt("" + charArray[f]) == 1) {
									stringBuilderTemp.append(f - 1);
									stringBuilderTemp.append(",");
								}
							}
							cycleResult = stringBuilderTemp.substring(0, stringBuilderTemp.length() - 1);
						}

						String time = object.optString("time");
						String text = object.optString("description");
						String event_id = object.optString("id");
						int expiredStatus = object.optInt("expired_status",2);
						int open = object.optInt("open");
						// time may list several entries separated by commas, and each one becomes
						// its own stored alarm and request code.
						String[] time_group = time.split(",");
						int len = time_group.length;
						String[] alarms = TangApp.context.getResources().getStringArray(R.array.alert_category);
						for (int k = 0; k < len; k++) {
							String[] cycle_date_parts = splitDateTime(time_group[k], hasCycle, cycleResult);
							String cycle_date = cycle_date_parts[0];
							String cycle_time = cycle_date_parts[1];
							// The mode passed is 2 for repeating alarms and 1 for a single alarm,
							// the inverse of hasCycle.
							long computeAlarmTime = CommonUtils.computeAlarmTime(!hasCycle ? 2 : 1, cycle_date, cycle_time);
							
							int requestCode = baseCode + codeOffset++;
							// The row is stored even when the alarm is not scheduled, so disabled
							// or expired alarms stay visible. category holds 1-based indexes into
							// R.array.alert_category.
							AlarmDao.insert2(TangApp.context, event_id, requestCode, hasCycle, joinSelectedItems(alarms, category), cycle_date, cycle_time, text, open, getUserId());
							
							// An alarm is scheduled only when it is open, expired_status is 2 (the
							// default when absent) and the computed trigger time is positive.
							if (open == 1 && expiredStatus == 2 && computeAlarmTime > 0) {
								CommonUtils.scheduleAlarm(TangApp.context, requestCode, computeAlarmTime);
							}
						}
					}
				}
            }
        });
    }
}
