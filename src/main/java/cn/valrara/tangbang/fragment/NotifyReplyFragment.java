/*
 * Shows one category of message notifications from the MessageNotify provider, with behaviour
 * switched on the type argument (1, 2, 3 or any other value). Only type 2 refreshes from the
 * network. requestData sends the last seen message id, and resolveJson turns the returned messages
 * into provider rows and advances that id in preferences. The CursorLoader from createLoader then
 * shows this user's rows, newest first. Clicks open a topic, chat, medal, feedback or follow
 * screen depending on type and row data, and long-pressing a type 1 row can delete it.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.ChatActivity;
import cn.valrara.tangbang.activity.FeedBackActivity;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.MedalDetailActivity;
import cn.valrara.tangbang.activity.MessageFollowActivity;
import cn.valrara.tangbang.adapter.NotifyAdapter;
import cn.valrara.tangbang.adapter.NotifyAdapter2;
import cn.valrara.tangbang.adapter.SystemMessageAdapter;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息中心(对应消息）
 * 
 */
public class NotifyReplyFragment extends BaseCursorListFragment {

	private static final String ARG_TYPE = "type";
	private int mType;

	/**
	 * Stores the user id under "tagId" with a fixed load id of 6. mTag is later used as the userId
	 * column filter.
	 */
	public static NotifyReplyFragment newInstance(String userId, int type) {
		NotifyReplyFragment fragment = new NotifyReplyFragment();
		Bundle args = new Bundle(4);
		args.putString("tagId", userId);
		args.putInt(ARG_TYPE, type);
		args.putInt("load_id", 6);
		args.putInt("layoutResId", R.layout.fragment_base_title_layout);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mType = getArguments().getInt(ARG_TYPE);
	}

	/**
	 * Only type 2 goes to the network; other types show stored rows alone.
	 */
	@Override
	protected boolean canRequest(boolean refresh, boolean control,
			long refreshInterval) {
		return mType == 2;
	}

	@Override
	protected void createView(LayoutInflater inflater, View view) {
		// Pull-to-refresh is enabled only for type 2, matching canRequest.
		setRefreshEnable(mType == 2);
		mListView.setBackgroundColor(getResources().getColor(
				R.color.cash_item_bg));
	}

	/**
	 * Types 3 and 2 get their own adapters. Type 1 and any other value both use
	 * SystemMessageAdapter.
	 */
	@Override
	protected CursorRecyclerAdapter createCursorAdapter() {
		CursorRecyclerAdapter adapter = null;
		if (mType == 3) {
			adapter = new NotifyAdapter(mContext, null);
		} else if (mType == 2) {
			adapter = new NotifyAdapter2(mContext, null);
		} else if (mType == 1) {
			adapter = new SystemMessageAdapter(mContext, null);
		} else {
			adapter = new SystemMessageAdapter(mContext, null);
		}
		return adapter;
	}

	@Override
	protected void itemClicked(Cursor cursor) {
		String id = cursor.getString(cursor
				.getColumnIndex("id"));
		// For type 2, an empty id or "0" means the row carries no topic, so the click is ignored.
		if (mType == 2) {
			if (TextUtils.isEmpty(id) || TextUtils.equals("0", id)) {
				return;
			} else {
				startActivity(new Intent(mContext, ForumDetailActivity.class)
						.putExtra("topic_id", id));
			}
		} else if (mType == 1) {
			// For type 1, an id equal to the stored own user id switches the main screen instead
			// of opening a chat with oneself.
			String mMyUserId = PrefHelper.getString2(mContext,
					"prefs_helper_id", null);
			if (TextUtils.equals(mMyUserId, id)) {
				if (MainActivity.sInstance != null) {
					MainActivity.sInstance.switchToAsk();
				}
				return;
			}
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.putExtra("chat_friend_id", id);
			String name = cursor.getString(cursor
					.getColumnIndex("user_name"));
			intent.putExtra("chat_room_name", name);
			startActivity(intent);
		} else {
			String title = cursor.getString(cursor
					.getColumnIndex("title"));
			if (TextUtils.isEmpty(id)) {
				return;
			} else {
				// In the remaining types, the id column holds a numeric code. With a title, 11
				// opens medal detail using the group id stored in user_name, and 10 opens
				// feedback. Code 12 opens the follow list even without a title. A title containing
				// "删除" (deleted) is ignored, and anything else is treated as a topic id.
				int id_type = CommonUtils.toInt(id);
				if (!TextUtils.isEmpty(title) && 11 == id_type) {
					String Groupid = cursor.getString(cursor
							.getColumnIndex("user_name"));
					startActivity(new Intent(mContext,
							MedalDetailActivity.class).putExtra("groupID",
							Groupid).putExtra("refresh", true));
					return;
				}

				if (!TextUtils.isEmpty(title) && 10 == id_type) {
					startActivity(new Intent(mContext,
							FeedBackActivity.class));
					return;
				}
				if (12 == id_type) {
					startActivity(new Intent(mContext,
							MessageFollowActivity.class));
					return;
				}

				if (!TextUtils.isEmpty(title) &&title.contains("删除")){
					return;
				}
				startActivity(new Intent(mContext, ForumDetailActivity.class)
				.putExtra("topic_id", id));
			}
		}
	}

	@Override
	protected void setEmptyDataView() {
		setEmptyView("暂无数据");
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		// Types 1–3 select exactly that type for this user. Any other type selects all of this
		// user's rows except types 1, 2 and 3. Both sort newest first by update_time.
		if (mType == 3
				|| mType == 2
				|| mType == 1) {
			return new CursorLoader(mContext,
					ProviderContract.MessageNotify.contentUri, null,
					"userId=? AND type =? ", new String[] { mTag,
							String.valueOf(mType) },
					"update_time DESC ");
		} else {
			return new CursorLoader(
					mContext,
					ProviderContract.MessageNotify.contentUri,
					null,
					"userId=? AND type<>? AND type<>? AND type<>? ",
					new String[] { mTag, String.valueOf(3),
							String.valueOf(2), String.valueOf(1) },
					"update_time DESC ");
		}
	}

	@Override
	protected void requestData() {
		String url;
		// last_id defaults to "" before any message has been stored. A logged-out user sees a text
		// notice instead of a request.
		if (mType == 2) {
			NewUser user = UserManager.getCurrentUser();
			if (user.isLogin()) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_session_key",
						UserManager.getUserToken());
				String id = PrefHelper.getString2(mContext,
						"prefs_last_system_msg_id", "");
				params.put("last_id", id);
				url = "https://api.prod.service.example/im/api/v1/others/receive_messages.json";
				TangApi.sendRequest(mContext, url, params, mApiResponseListener,
						false);
			} else {
				setEmptyView("您还未登录");
			}
		}
	}

	@Override
	protected boolean resolveJson(JSONObject response) {
		if (response == null) {
			return false;
		}
		JSONObject message = response.optJSONObject("result");
		// Requires result.status to be "OK", compared case-insensitively. Every path returns
		// false.
		if ("OK".equalsIgnoreCase(message.optString("status"))) {
			ContentResolver resovler = null;
			try {
				resovler = mContext.getContentResolver();
			} catch (NullPointerException e) {
			}
			JSONArray ary = response.optJSONArray("data");
			int length = ary.length();
			ContentValues[] values = new ContentValues[length];
			for (int i = 0; i < length; ++i) {
				JSONObject obj = ary.optJSONObject(i);
				String id = obj.optString("id");
				String timestamp = obj.optString("timestamp");
				// Keeps the highest id seen so far. With "40" stored, an incoming 42 stores "42",
				// while 38 leaves it unchanged.
				String last_id = PrefHelper.getString2(mContext,
						"prefs_last_system_msg_id", "-1");
				if (CommonUtils.toInt(id) > CommonUtils.toInt(last_id))
					PrefHelper.putString2(mContext,
							"prefs_last_system_msg_id", id);
				// Each message becomes a type 2 row for this user. Its content comes from
				// content.body.msg, and id is set only when ext.topic_id is non-empty, which is
				// what itemClicked uses to open the topic.
				ContentValues value = new ContentValues();
				value.put("update_time", timestamp);
				value.put("type", 2);
				value.put("title", "系统消息");
				value.put("userId", mTag);
				JSONObject content = obj.optJSONObject("content");
				JSONObject body = content.optJSONObject("body");
				value.put("content", body.optString("msg"));
				JSONObject ext = content.optJSONObject("ext");
				String topic_id = ext == null ? "" : ext.optString("topic_id");
				if (!TextUtils.isEmpty(topic_id))
					value.put("id", topic_id);
				value.put("content", body.optString("msg"));
				values[i] = value;
			}
			if (resovler != null) {
				int n = resovler.bulkInsert(
						ProviderContract.MessageNotify.contentUri, values);
				// Once at least one row is inserted, the new-system-message flag is cleared.
				if (n > 0) {
					boolean flag = false;
					PrefHelper.putBoolean2(mContext,
							"prefs_is_any_new_system_message", flag);
				}
			}
		}
		return false;
	}

	@Override
	public void onItemLongClick(View view, final int position) {
		super.onItemLongClick(view, position);
		if (mType == 1) {
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (which == DialogInterface.BUTTON_POSITIVE) {
						if (position >= 0 && mCursor != null
								&& mCursor.moveToPosition(position)) {
							String id = mCursor.getString(mCursor
									.getColumnIndex("id"));
							getActivity()
									.getContentResolver()
									.delete(ProviderContract.MessageNotify.contentUri,
											"id =? ",
											new String[] { id });
						}
					}
				}

			};
			DialogHelper.createAlertDialog(mContext, "提示",
					getString(R.string.notify_delete), "确定", l);
		}
	}

	/**
	 * The user id put in params is read back from params by mFollowListener on success.
	 */
	private void requestFollow(String userId) {// 通过关注请求
		String url = "https://api.prod.service.example/im/api/v1/friends/pass_user_follow.json";
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		params.put("user_id", userId);
		TangApi.sendRequest(mContext, url, params, mFollowListener, true);
	}

	private ApiResponseListener mFollowListener = new ApiResponseListener() {

		// On success, marks the current user's rows with id 12 whose title equals the followed
		// user's id by setting content to "1". Failures are ignored.
		@Override
		public void onResponse(JSONObject response, Map<String, String> params) {
			if (TangApi.checkResult(response)) {
				String userId = params.get("user_id");
				ContentValues values = new ContentValues();
				values.put("content","1");
				int count = 0;
				if (mContext != null) {
					count = mContext.getContentResolver().update(
							ProviderContract.MessageNotify.contentUri,
							values,
							"userId=? AND title=? AND id=? ",
							new String[] { UserManager.getUserId(), userId,
									String.valueOf(12) });
				}
			}
		}

		@Override
		public void onFail(String error) {
		}

	};

}
