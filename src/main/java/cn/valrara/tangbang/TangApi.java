/*
 * Wraps the app's HTTP calls. Each endpoint method builds a string parameter map, most adding
 * platform "2" and the user session key, and hands it to sendRequest. sendRequest logs the full
 * query in debug builds, checks connectivity, wraps the listener in a PointsRequest with an error
 * listener, and queues it through VolleyHelper. Image upload runs apart from Volley: an AsyncTask
 * posts a multipart body with a plain HttpClient and turns the JSON reply into UploadListener
 * callbacks. checkResult, isResultOk and isSuccess read the "result" object of a reply, and
 * checkResult also reacts to failures by sending the user to login on code 4014 or toasting the
 * message. The loading dialog is shown before a request when asked, and closed by the error
 * listener, the upload task or afterLogin.
 */
package cn.valrara.tangbang;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.valrara.tangbang.activity.LoginNewActivity;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import com.support.libs.utils.NetworkUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.support.libs.config.LibConfig;
import com.support.libs.utils.LogUtils;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.volley.listener.UploadListener;
import com.support.libs.volley.request.VolleyHelper;
import com.support.libs.volley.mime.HttpMultipartMode;
import com.support.libs.volley.mime.MultipartUploadEntity;
import com.support.libs.volley.mime.content.ImageFileBody;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TangApi extends com.support.libs.volley.BaseApi {
	
	/**
	 * 上传图片给服务器
	 * @param filePath 图片路径
	 * @param category 图片分类，为空时默认为1
	 * @param listener 上传结果回调
	 */
	public static void uploadImage(Context context, String url, String userToken, String category, String filePath, final UploadListener listener) {
		// The file path and category become the task's two params in that order; uploadFile reads
		// params[0] as the path and params[1] as the category.
		new ImageUploadTask(context, url, userToken, listener).execute(new String[] { filePath, category});
	}

	/**
	 * 上传图片
	 * 
	 */
	public static class ImageUploadTask extends AsyncTask<String, Void, String> {

		/**
		 * Held weakly so a running upload does not keep a finished screen or its listener alive;
		 * either may be gone when the result arrives, which handleUploadResult checks for the
		 * listener.
		 */
		private WeakReference<UploadListener> listenerRef;
		private WeakReference<Context> contextRef;
		private String uploadUrl;
		private String sessionKey;
		/**
		 * Set in uploadFile on the background thread and read in handleUploadResult on the main
		 * thread, so each callback reports which file it concerns; stays null if params had fewer
		 * than two entries.
		 */
		private String filePath;

		public ImageUploadTask(Context context, String url, String userToken, UploadListener listener) {
			listenerRef = new WeakReference<UploadListener>(listener);
			contextRef = new WeakReference<Context>(context);
			uploadUrl = url;
			sessionKey = userToken;
		}

		@Override
		protected String doInBackground(String... params) {
			return uploadFile(params);
		}

		/**
		 * 上传文件至Server的方法
		 */
		protected String uploadFile(String[] params) {

			String result = null;
			// Fewer than two params skips the whole upload and returns null, which
			// handleUploadResult turns into the generic failure callback.
			if (params != null && params.length > 1) {
				HttpClient httpClient = new DefaultHttpClient();
				StringBuilder paramsBuilder = new StringBuilder(uploadUrl);
				paramsBuilder.append("?file_category=");
				// An empty or null category becomes "1", so the query always carries
				// file_category.
				if(TextUtils.isEmpty(params[1])){
					params[1] = "1";// 默认分类
				}
				paramsBuilder.append(params[1]);
				// Example: url ".../upload" with category "3" and key "k" gives
				// ".../upload?file_category=3&user_session_key=k&platform=2" before
				// LibConfig.rewriteUrl runs.
				paramsBuilder.append("&user_session_key=").append(sessionKey);
				paramsBuilder.append("&platform=").append("2");
				final HttpPost request = new HttpPost(LibConfig.rewriteUrl(paramsBuilder.toString()));

				filePath = params[0];
				File path = new File(params[0]);
				// A missing file logs and returns null before any network work, so the listener
				// gets the generic failure message.
				if (!path.exists()) {
					LogUtils.error("http", "上传图片失败：" + params[0] + "图片不存在");
					return null;
				}
				

				// The image travels in a single multipart part named "img".
				MultipartUploadEntity multipartEntity = new MultipartUploadEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				multipartEntity.addPart("img", new ImageFileBody(path));

				request.setEntity(multipartEntity);
				try {
					HttpResponse response = httpClient.execute(request);
					int statusCode = response.getStatusLine().getStatusCode();// 返回码
					// The body is returned whatever the status code, so a non-success reply is
					// still parsed as JSON in handleUploadResult; a thrown exception leaves result
					// null.
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (httpClient != null) {
						// Runs in finally so the connection is released on both success and
						// failure; a fresh client is built for each upload.
						httpClient.getConnectionManager().shutdown();// 关闭连接
					}
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before doInBackground; if the context has already been
			// collected, null is passed to showLoading.
			com.support.libs.volley.BaseApi.showLoading(contextRef.get());// 显示等待框
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// onPostExecute is not called for a cancelled task, so the dialog has to be closed
			// here as well.
			com.support.libs.volley.BaseApi.dismissLoading();// 取消等待框
		}

		@Override
		protected void onPostExecute(String result) {
			// Reached on the main thread only when the task finished without being cancelled.
			handleUploadResult(result);
		}

		/**
		 * 处理结果
		 * 
		 */
		protected void handleUploadResult(String result) {
			// The dialog is closed first so it disappears even when no callback fires because the
			// listener is gone or the task was cancelled.
			com.support.libs.volley.BaseApi.dismissLoading();// 关闭等待框
			if (!TextUtils.isEmpty(result) && listenerRef != null && listenerRef.get() != null && !this.isCancelled()) {
				try {
					JSONObject resultObj = new JSONObject(result);
					JSONObject header = resultObj.optJSONObject("result");
					// Success is code 2000 in the "result" object. Example:
					// {"result":{"code":2000},"data":{"urls":{"origin":"u"}}} yields
					// onSuccess("u", filePath), while any other code yields onFail with
					// result.message.
					if (header.optInt("code") == 2000) {
						JSONObject body = resultObj.optJSONObject("data");
						String url = body.optJSONObject("urls").optString("origin", null);
						listenerRef.get().onSuccess(url, filePath);
					} else {
						listenerRef.get().onFail(header.optString("message"), filePath);
					}
				} catch (JSONException e) {
					// A body that is not valid JSON lands here and is reported through onFail with
					// the parser's message.
					e.printStackTrace();
					// 如果处理数据异常，走回调的failedCallback
					listenerRef.get().onFail(e.getMessage(), filePath);
				}
			} else if (TextUtils.isEmpty(result) && listenerRef != null && listenerRef.get() != null && !this.isCancelled()) {
				// An empty or null result from a missing file, short params or a network exception
				// gets this fixed failure text.
				listenerRef.get().onFail("上传图片失败", filePath);
			}
		}
	}

	/**
	 * Queues the request when a network is available; otherwise the listener gets onFail("网络未开启")
	 * and a toast shows. needParseLocation only decides whether the loading dialog opens before
	 * queuing.
	 */
	public static void sendRequest(Context context, String url, Map<String, String> params, ApiResponseListener listener, boolean needParseLocation) {
		if (LibConfig.DEBUG) {
			StringBuilder buffer = null;
			if(params != null){
				// Debug logging only: builds "?k1=v1&k2=v2" in the map's iteration order, which a
				// HashMap does not fix; a null or empty map logs the bare url.
				for (String key : params.keySet()) {
					if (buffer == null) {
						buffer = new StringBuilder();
						buffer.append("?");
						buffer.append(key + "=" + params.get(key));
					} else {
						buffer.append("&");
						buffer.append(key + "=" + params.get(key));
					}
				}
			}
			LogUtils.debug("http", "url:" + url + (buffer == null ? "" : buffer.toString()));
		}
		if (NetworkUtils.isNetworkAvailable(context)) {
			// The same listener gets successes through PointsRequest and failures through
			// createErrorListener.
			PointsRequest request = new PointsRequest(url, listener, createErrorListener(context, listener), params);
			if (LibConfig.DEBUG) {
				// Debug builds use a 15 s timeout with one retry and backoff multiplier 1.0
				// instead of the library default.
				request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
			}
			// executeRequest checks connectivity again with isConnected; if that fails it only
			// toasts and does not call the listener.
			executeRequest(request, context, url, needParseLocation);
		} else {
			if (listener != null) {
				listener.onFail("网络未开启");
			}
			ToastUtils.show(context, R.string.error_no_network);
		}
	}

	/** 只读应答体的请求（Volley的Response.Listener）：与sendRequest相同，只是出错时不回调 */
	public static void sendJsonRequest(Context context, String url, Map<String, String> params, com.android.volley.Response.Listener<JSONObject> listener, boolean needParseLocation) {
		// Failures are dropped because asApiListener's onFail is empty, and the response headers
		// are dropped too.
		sendRequest(context, url, params, asApiListener(listener), needParseLocation);
	}

	public static void sendJsonRequest(Context context, String url, Map<String, String> params, com.android.volley.Response.Listener<JSONObject> listener) {
		// needParseLocation defaults to false, so no loading dialog is shown.
		sendJsonRequest(context, url, params, listener, false);
	}

	/**
	 * Adapts a Volley listener to ApiResponseListener: onResponse forwards only the body and
	 * onFail does nothing. The listener is called without a check, so it must be non-null.
	 */
	public static ApiResponseListener asApiListener(final com.android.volley.Response.Listener<JSONObject> listener) {
		return new ApiResponseListener() {
			@Override
			public void onResponse(JSONObject body, Map<String, String> headers) {
				listener.onResponse(body);
			}

			@Override
			public void onFail(String errorMsg) {
			}
		};
	}

	private static <T> void executeRequest(Request<T> request, Context context, String url, boolean needParseLocation) {
		if (NetworkUtils.isConnected(context)) {
			if (needParseLocation) {
				// The dialog opened here is closed by createErrorListener when the request fails.
				showLoading(context);
			}
			VolleyHelper.addToQueue(request, url);
		} else {
			ToastUtils.show(context, R.string.error_no_network);
		}
	}

	/**
	 * Returns whether result.status equals "OK", ignoring case. On failure, code "4014" clears the
	 * two shared lists in CommonUtils and opens LoginNewActivity with show_dialog=true, and any
	 * other code toasts result.message. Example: {"result":{"status":"ok"}} returns true with no
	 * side effect.
	 */
	public static boolean checkResult(JSONObject body) {
		JSONObject result = body.optJSONObject("result");
		boolean isOk = "OK".equalsIgnoreCase(result.optString("status"));
		if (!isOk) {
			String msg = result.optString("message");
			String code = result.optString("code");
			if (code.equals("4014")) {
				CommonUtils.stringList.clear();
				CommonUtils.mapList.clear();
				Intent intent = new Intent(TangApp.instance, LoginNewActivity.class);
				intent.putExtra("show_dialog", true);
				// NEW_TASK is needed because the activity is started from the application object,
				// not from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				TangApp.instance.startActivity(intent);
			} else {
				ToastUtils.showText(TangApp.instance, msg);
			}
		}
		return isOk;
	}

	public static boolean isResultOk(JSONObject body) {
		// Same status test as checkResult, but with no toast or redirect; returns false whenever
		// TangApp.instance is null, before the body is read.
		if (TangApp.instance != null) {
			JSONObject result = body.optJSONObject("result");
			boolean isOk = "OK".equalsIgnoreCase(result.optString("status"));
			return isOk;
		} else
			return false;
	}

	public static boolean isSuccess(JSONObject body) {
		// A null body returns false with no side effects; otherwise checkResult's toast or login
		// redirect may run.
		return body != null && checkResult(body);
	}

	/** 请求出错时关闭等待框，并把错误交给listener */
	static com.android.volley.Response.ErrorListener createErrorListener(final Context context, final ApiResponseListener listener) {
		return new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(com.android.volley.VolleyError error) {
				dismissLoading();
				if (listener != null) {
					// An error without a message is reported with the no-network string, so any
					// such failure reads as a network problem.
					listener.onFail(TextUtils.isEmpty(error.getMessage()) ? context.getString(R.string.error_no_network) : error.getMessage());
				}
			}
		};
	}

	/** 登录后的同步都已发出：关闭登录时打开的等待框 */
	public static void afterLogin() {
		dismissLoading();
	}

	public static void logError() {
		// A fresh Throwable makes the log show the caller's stack trace at this point.
		Log.e("TangApi", "error", new Throwable());
	}

	/**
	 * 1. 用户模块 - 检测用户是否存在
	 * 
	 */
	public static void checkRegistered(Context context, String phone, ApiResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("platform", "2");
		sendRequest(context, "https://api.prod.server.example/im/api/v1/users/is_registered.json", params, listener, false);
	}

	/**
	 * 1. 用户模块 - 用户登录
	 * 
	 */
	public static void login(Context context, String phone, String password, String cid, ApiResponseListener listener) {
		// The password is hashed twice: md5 of the plain text, then md5 of that hash followed by
		// cid. cid is also sent as is under "token".
		String secretPwd = CommonUtils.md5(password);
		secretPwd = CommonUtils.md5(secretPwd + cid);

		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("password", secretPwd);
		params.put("token", cid);
		params.put("platform", "2");
		sendRequest(context, "https://api.prod.server.example/im/api/v1/users/login.json", params, listener, false);
	}

	/**
	 * 1. 用户模块 - 忘记密码
	 * 
	 */
	public static void forgetPassword(Context context, String phone, String code, String newPassword, ApiResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("code", code);
		// Unlike login and modifyPassword, the new password is passed as given, without md5.
		params.put("new_password", newPassword);
		sendRequest(context, "https://api.prod.server.example/im/api/v1/users/forget_password.json", params, listener, false);
	}

	/**
	 * 1. 用户模块 - 获取验证码
	 * 
	 */
	public static void requestVerificationCode(Context context, String phone, String type, ApiResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("type", type);
		// Type 3 also sends the current user's session key; type must be a numeric string, or
		// parseInt throws NumberFormatException before any request is made.
		if(Integer.parseInt(type) == 3) {
			params.put("user_session_key", UserManager.getCurrentUser().userToken);
		}
		params.put("platform", "2");
		sendRequest(context, "https://api.prod.server.example/im/api/v1/others/verification_code.json", params, listener, false);
	}

	/**
	 * 1. 用户模块 - 修改密码
	 * 
	 */
	public static void modifyPassword(Context context, String old_password, String new_password, ApiResponseListener listener) {
		// Each password is hashed once with md5, with no cid step as in login.
		String old_pwd = CommonUtils.md5(old_password);
		String new_pwd = CommonUtils.md5(new_password);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		params.put("platform", "2");
		params.put("old_password", old_pwd);
		params.put("new_password", new_pwd);
		sendRequest(context, "https://api.prod.server.example/im/api/v1/users/modify_password.json", params, listener, false);
	}

	/**
	 * 1. 用户模块 - 获取资料文本
	 * 
	 */
	public static void getProfileText(Context context, String userId, ApiResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		// The argument named userId is sent as the session key; syncEvaluateData passes the user
		// token here.
		params.put("user_session_key", userId);
		sendRequest(context, "https://api.prod.server.example/im/api/v1/evaluate/get_profile_text.json", params, listener, false);
	}

	/** 同步测评数据：取回测评后服务器存下的建议，存为当前用户的，再把应答交给listener */
	public static void syncEvaluateData(Context context, final com.android.volley.Response.Listener<JSONObject> listener) {
		// Wraps the caller's listener so the tips are saved before it runs; failures reach
		// neither, since asApiListener ignores onFail.
		getProfileText(context, UserManager.getUserToken(), asApiListener(new com.android.volley.Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject body) {
				JSONObject data = body.optJSONObject("data");
				if (isResultOk(body) && data != null) {
					try {
						// profile_text is itself a JSON string inside data; if it does not parse,
						// the exception is swallowed and no tips are saved, but the listener below
						// is still called.
						UserManager.saveUserTips(new JSONObject(data.optString("profile_text")));
					} catch (JSONException e) {
					}
				}
				listener.onResponse(body);
			}
		}));
	}

	/**
	 * 1. 用户模块 - 设置，修改用户信息
	 * 
	 */
	public static void setUserInfo(Context context, NewUser user, ApiResponseListener listener) {
		Map<String, String> params = buildUserInfoParams(user);
		sendRequest(context, "https://api.prod.server.example/im/api/v1/users/set_user_info.json", params, listener, false);
	}

	/**
	 * Optional fields are left out when null or empty. nick_name, title, professional and
	 * areas_of_expertise are always sent, with null mapped to "", so an empty value can be set.
	 */
	public static Map<String, String> buildUserInfoParams(NewUser user) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", user.userToken);

		if (!TextUtils.isEmpty(user.head)) {
			params.put("head_Image", user.head);
		}
		String nickName = user.nick_name == null ? "" : user.nick_name;// nick_name有可能为空串，所以要允许设为空串
		params.put("nick_name", nickName);
		if (!TextUtils.isEmpty(user.gender)) {
			params.put("gender", user.gender);
		}
		if (!TextUtils.isEmpty(user.birthday)) {
			params.put("birthday", user.birthday);
		}
		if (!TextUtils.isEmpty(user.description)) {
			params.put("description", user.description);
		}
		String title = user.title == null ? "" : user.title;
		params.put("title", title);
		String professional = user.professional == null ? "" : user.professional;
		params.put("professional", professional);
		String aoe = user.areas_of_expertise == null ? "" : user.areas_of_expertise;
		params.put("areas_of_expertise", aoe);

		if (!TextUtils.isEmpty(user.disease_type)) {
			params.put("disease_type", user.disease_type);
		}
		if (!TextUtils.isEmpty(user.confirmed_at)) {
			params.put("confirmed_at", user.confirmed_at);
		}

		if (!TextUtils.isEmpty(user.symptoms_of_onset)) {
			params.put("symptoms_of_onset", user.symptoms_of_onset);
		}
		if (!TextUtils.isEmpty(user.complications)) {
			params.put("complications", user.complications);
		}
		if (!TextUtils.isEmpty(user.mode_of_onset)) {
			params.put("mode_of_onset", user.mode_of_onset);
		}
		params.put("platform", "2");
		// Logs only the key names, at error level, under "appdebug".
		Log.e("appdebug", "map=" + params.keySet().toString());
		return params;
	}

	/**
	 * 1. 用户模块 - 意见反馈
	 * 
	 */
	public static void createFeedback(Context context, String content, String user_id, ApiResponseListener listener, boolean needParseLocation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("content", content);
		params.put("user_session_key", user_id);
		params.put("msg_type", "normal");
		params.put("platform", "2");
		// createFeedback is the only endpoint here whose caller chooses needParseLocation.
		sendRequest(context, "https://api.prod.server.example/im/api/v1/others/create_feedback.json", params, listener, needParseLocation);
	}

	/**
	 * 1. 用户模块 - 检测新版本
	 * 
	 */
	public static void checkVersion(Context context, ApiResponseListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("platform", "2");
		params.put("channel", String.valueOf(4));
		// channel and version are fixed values here, not read from the installed package.
		params.put("version", "5.3.5");
		sendRequest(context, "https://api.prod.server.example/im/api/v1/others/release_version.json", params, listener, false);
	}

	/** server_time只能用于一次登录，所以不缓存：每次登录前都重新请求server_info */
	public static boolean isServerInfoLoaded() {
		return false;
	}

	public static void clearServerInfo() {
	}

	public static void getServerInfo(Context context, ApiResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("platform", "2");
		// The only endpoint here that passes needParseLocation=true, so the loading dialog opens
		// before the request; afterLogin is the call that closes it.
		sendRequest(context, "https://api.prod.server.example/im/api/v1/others/server_info.json", params, listener, true);
	}

	/*
	 * 查询任务列表
	 */
	public static void listTasks(Context context, ApiResponseListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The timestamp saved under prefs_mission_timestamp is sent back, or "" when none is
		// saved; the session key is added only when a user token exists, so the list can be
		// fetched without one.
		String timeStamp = PrefHelper.getString(context, "prefs_mission_timestamp", "");
		params.put("timestamp", timeStamp);
		if (!TextUtils.isEmpty(UserManager.getUserToken()))
			params.put("user_session_key", UserManager.getUserToken());
		sendRequest(context, "https://api.prod.server.example/im/api/v1/tasks/list_task.json", params, listener, false);
	}

	/*
	 * 获取所有徽章
	 */
	public static void listBadges(Context context, ApiResponseListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Same timestamp scheme as listTasks, using prefs_medal_timestamp and no session key.
		String timeStamp = PrefHelper.getString(context, "prefs_medal_timestamp", "");
		params.put("timestamp", timeStamp);
		sendRequest(context, "https://api.prod.server.example/im/api/v1/badge/list_all_badges.json", params, listener, false);
	}

	/**
	 * 获取提醒列表接口
	 * 
	 * @param user_session_key 用户会话标识
	 */
	public static void listAlarms(Context context, String user_session_key, ApiResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", user_session_key);
		params.put("platform", "2");
		sendRequest(context, "https://api.prod.server.example/im/api/v1/tang/alarm/list_alarm.json", params, listener, false);
	}

	/**
	 * 获取推送提醒列表接口
	 * 
	 */
	public static void getPushAlarmList(Context context, int page, int size, ApiResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		// Page and size are sent as given; nothing here checks their range.
		params.put("page", String.valueOf(page));
		params.put("size", String.valueOf(size));
		params.put("platform", "2");
		sendRequest(context, "https://api.prod.server.example/im/api/v1/tang/alarm/push_alarm_list.json", params, listener, false);
	}

	/**
	 * 获取提醒电话列表接口
	 * 
	 * @param user_session_key 用户会话标识
	 */
	public static void listAlarmPhones(Context context, String user_session_key, ApiResponseListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", user_session_key);
		params.put("platform", "2");
		sendRequest(context, "https://api.prod.server.example/im/api/v1/tang/alarm/list_alarm_phone.json", params, listener, false);
	}

	/**
	 * 获取提醒详情接口
	 * 
	 */
	public static void getAlarmInfo(Context context, String id, ApiResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		params.put("platform", "2");
		params.put("id", id);
		sendRequest(context, "https://api.prod.server.example/im/api/v1/tang/alarm/alarm_info.json", params, listener, false);
	}

	/**
	 * 获取推送提醒详情接口
	 * 
	 */
	public static void getPushAlarmInfo(Context context, String id, ApiResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		params.put("platform", "2");
		params.put("id", id);
		Log.e("appdebug", "map=" + params.keySet().toString());
		sendRequest(context, "https://api.prod.server.example/im/api/v1/tang/alarm/push_alarm_info.json", params, listener, false);
	}

	/**
	 * 切换提醒开关接口
	 * 
	 */
	public static void switchAlarm(Context context, String status, String id, ApiResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		params.put("platform", "2");
		params.put("id", id);
		params.put("status", status);
		sendRequest(context, "https://api.prod.server.example/im/api/v1/tang/alarm/switch_alarm.json", params, listener, false);
	}

	/**
	 * 删除提醒接口
	 * 
	 */
	public static void deleteAlarm(Context context, String id, ApiResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		params.put("platform", "2");
		params.put("id", id);
		sendRequest(context, "https://api.prod.server.example/im/api/v1/tang/alarm/delete_alarm.json", params, listener, false);
	}

	/**
	 * 设置提醒接口
	 * 
	 */
	public static void setAlarm(Context context, Map<String, String> params, ApiResponseListener listener) {
		// Writes session key and platform into the caller's map, so the map must be mutable and
		// the caller sees the added keys.
		params.put("user_session_key", UserManager.getUserToken());
		params.put("platform", "2");
		sendRequest(context, "https://api.prod.server.example/im/api/v1/tang/alarm/set_alarm.json", params, listener, false);
	}

	/**
	 * 评价接口
	 * 
	 */
	public static void submitEvaluate(Context context, Map<String, String> params, ApiResponseListener listener) {
		// Sends the caller's map unchanged; no session key or platform is added here.
		sendRequest(context, "https://api.prod.server.example/im/api/v1/evaluate/do_evaluate.json", params, listener, false);
	}

	/**
	 * 获取话题笔记列表
	 * 
	 */
	public static void listTopicNotes(Context context, String id, ApiResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", id);
		// Always asks for page 1 with 20 items; the argument named id is sent as the session key.
		params.put("size", String.valueOf(20));
		params.put("page", String.valueOf(1));
		sendRequest(context, "https://api.prod.server.example/im/api/v1/note/list_topic_notes.json", params, listener, false);
	}

	/**
	 * 获取黑名单
	 * 
	 */
	public static void getBlackList(Context context, String user_session_key, ApiResponseListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", user_session_key);
		params.put("platform", "2");
		sendRequest(context, "https://api.prod.server.example/im/api/v1/users/black_list.json", params, listener, false);
	}

	/**
	 * 加入或移出黑名单：operation为"add"或"remove"
	 */
	public static void operateBlackList(Context context, String friendId, String operation, String user_session_key, com.android.volley.Response.Listener<JSONObject> listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", user_session_key);
		params.put("user_id", friendId);
		params.put("operation", operation);
		params.put("platform", "2");
		// Goes through sendJsonRequest, so only success bodies reach the listener and failures are
		// not reported.
		sendJsonRequest(context, "https://api.prod.server.example/im/api/v1/users/operate_black_list.json", params, listener);
	}
}
