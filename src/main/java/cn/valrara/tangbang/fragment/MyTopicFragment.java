/*
 * Lists the current user's own topic collections and saved drafts, choosing the endpoint, adapter
 * and click behaviour by mLoaderId. newInstance packs the tag, load id, layout and user id into
 * the arguments, and onCreate reads the user id back. requestData then sends a paged request
 * through TangApi to mApiResponseListener. For the draft loader (13004), resolveJson parses the
 * response here and bulk-inserts it into the TopicIds provider; every other loader defers to
 * TopicItemFragment. After each draft load, loadFinish recounts the stored drafts into
 * preferences.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.PublishForumActivity;
import cn.valrara.tangbang.adapter.DraftAdapter;
import cn.valrara.tangbang.adapter.ForumReplyAdapter2;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract.TopicIds;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTopicFragment extends TopicItemFragment {

	public static final int TAG_ID_MY_FAVORITE = 3000;
	public static final int TAG_ID_MY_LIKE_TOPIC = 3001;
	public static final int TAG_ID_MY_FORUM = 3002;
	public static final int TAG_ID_MY_REPLY = 3003;
	public static final int TAG_ID_MY_DRAFT = 3004;
	private static final String ARG_USER_ID = "userId";
	private String mUserId;

	/**
	 * Fills the supplied fragment's arguments under the keys the base list fragment reads, with
	 * request_banner forced to false. A null fragment gets no arguments, and null is returned.
	 */
	public static BaseCursorListFragment newInstance(int loadId, String tag,
			int layout, String userId, BaseCursorListFragment fragment) {
		if (fragment != null) {
			Bundle args = new Bundle(5);
			args.putString("tagId", tag);
			args.putInt("load_id", loadId);
			args.putInt("layoutResId", layout);
			args.putBoolean("request_banner", false);
			args.putString(ARG_USER_ID, userId);
			fragment.setArguments(args);
		}
		return fragment;
	}

	/**
	 * The type becomes the tag string, so type 3004 gives tag "3004", which setEmptyDataView
	 * compares against the TAG_ID constants. Load id 10000 and the default item layout are fixed.
	 */
	public static BaseCursorListFragment newInstance(String userId, int type) {
		return newInstance(10000, String.valueOf(type),
				R.layout.base_fragment_item_layout1, userId,
				new MyTopicFragment());
	}

	/**
	 * Allows a request whatever the refresh flags or interval are, so no load is throttled here.
	 */
	@Override
	protected boolean canRequest(boolean refresh, boolean control,
			long refreshInterval) {
		return true;
	}

	/**
	 * Loader 13001 gets reply-style rows and 13004 gets draft rows; every other loader uses the
	 * parent's topic adapter.
	 */
	@Override
	protected CursorRecyclerAdapter createCursorAdapter() {
		CursorRecyclerAdapter adapter;
		switch (mLoaderId) {
		case 13001:
			adapter = new ForumReplyAdapter2(mContext, null);
			break;
		case 13004:
			adapter = new DraftAdapter(mContext, null);
			break;
		default:
			adapter = super.createCursorAdapter();
			break;
		}
		return adapter;
	}

	@Override
	protected void itemClicked(Cursor cursor) {
		// Drafts reopen in the publish screen with their stored fields. Draft content is stored as
		// JSON holding a "text" field; if parsing fails, the raw content string is passed on
		// unchanged.
		if (13004 == mLoaderId) {
			String topicId = cursor.getString(cursor
					.getColumnIndex("topic_id"));
			String categoryId = cursor.getString(cursor
					.getColumnIndex("category_id"));
			String title = cursor
					.getString(cursor.getColumnIndex("title"));
			String content = cursor.getString(cursor
					.getColumnIndex("content"));
			try {
				JSONObject obj = new JSONObject(content);
				content = obj.optString("text");
			} catch (Throwable e) {
				e.printStackTrace();
			}
			PublishForumActivity.start(mContext,
					1, 0, topicId, categoryId,
					title, content, null, true);
		} else {
			super.itemClicked(cursor);
		}
	}

	/**
	 * After the base handling, counts provider rows with list_type 1000 and category_type 3004 and
	 * stores the count as draft_count. Any failure, such as a null cursor, is caught and logged,
	 * which leaves the previous count in place.
	 */
	@Override
	protected void loadFinish(final Cursor cursor) {
		super.loadFinish(cursor);
		if (mLoaderId == 13004) {
			try {
				ContentResolver resolver = mContext.getContentResolver();
				Uri url = TopicIds.contentUri;
				String selection = "list_type=? AND category_type=? ";
				String[] selectionArgs = new String[] {
						String.valueOf(1000),
						String.valueOf(3004) };
				String sortOrder = "create_time DESC";
				Cursor c = resolver.query(url, null, selection, selectionArgs,
						sortOrder);
				PrefHelper.putInt2(mContext, "draft_count", c.getCount());
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here, so the fragment has to be built through
		// newInstance.
		mUserId = getArguments().getString(ARG_USER_ID);
	}

	@Override
	protected void requestData() {
		String url;
		NewUser user = UserManager.getCurrentUser();
		// Nothing is sent unless the user is logged in. The token and user_id are added only when
		// non-empty, and page and size come from the base paging state. Loader ids outside
		// 13000–13004 send no request.
		if (user.isLogin()) {
			Map<String, String> params = new HashMap<String, String>();
			if (!TextUtils.isEmpty(UserManager.getUserToken())) {
				params.put("user_session_key",
						UserManager.getUserToken());
			}
			if (!TextUtils.isEmpty(mUserId))
				params.put("user_id", mUserId);
			params.put("page", String.valueOf(mPageNo));
			params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
			params.put("platform", "2");
			switch (mLoaderId) {
			case 13000:
				url = "https://api.prod.service.example/im/api/v1/topics/list_my_focus_topic.json";
				TangApi.sendRequest(mContext, url, params, mApiResponseListener,
						false);
				break;
			case 13002:
				url = "https://api.prod.service.example/im/api/v1/topics/list_my_create_topic.json";
				TangApi.sendRequest(mContext, url, params, mApiResponseListener,
						false);
				break;
			case 13001:
				url = "https://api.prod.service.example/im/api/v1/topics/list_my_liked_topics.json";
				TangApi.sendRequest(mContext, url, params, mApiResponseListener,
						false);
				break;
			case 13003:
				url = "https://api.prod.service.example/im/api/v1/topics/list_my_join_topic.json";
				TangApi.sendRequest(mContext, url, params, mApiResponseListener,
						false);
				break;
			case 13004:
				url = "https://api.prod.service.example/im/api/v1/note/list_topic_notes.json";
				TangApi.sendRequest(mContext, url, params, mApiResponseListener,
						false);
				break;
			}
		}
	}

	@Override
	protected boolean resolveJson(JSONObject response) {
		// Drafts are read from data.topicNotes, and a missing array returns false. An empty first
		// page deletes the stored drafts for this tag and shows the empty view. Every draft path
		// returns false.
		if (mLoaderId != 13004) {
			return super.resolveJson(response);
		}

		// A null mContext leaves resovler null, so the bulk insert below is skipped.
		ContentResolver resovler = null;
		try {
			resovler = mContext.getContentResolver();
		} catch (NullPointerException e) {
		}

		JSONObject obj = response.optJSONObject("data");
		JSONArray ary = null;
		if (obj != null) {
			ary = obj.optJSONArray("topicNotes");
		}
		if (ary == null) {
			return false;
		}
		int length = ary.length();

		if (length == 0) {
			if (mPageNo == 1) {
				ContentResolver resolver = mContext.getContentResolver();
				Uri url = TopicIds.contentUri;
				String selection = "list_type=? AND category_type=?";
				String[] selectionArgs = new String[] {
						String.valueOf(1000), mTag };
				resolver.delete(url, selection, selectionArgs);
				setEmptyDataView();
			}
			return false;
		}

		// Each draft becomes one row. Its id is prefixed with "D" for topic_id and kept bare in
		// draft_id, so id 57 gives "D57" and "57". Author fields come from the current user, and
		// list_ids mirrors topic_id.
		ContentValues[] values = new ContentValues[length];
		for (int i = 0; i < length; ++i) {
			JSONObject itemObj = ary.optJSONObject(i);
			ContentValues value = new ContentValues();

			String id = itemObj.optString("id");
			id = "D" + id;// 草稿箱id加上前缀D
			value.put("topic_id", id);
			value.put("draft_id", itemObj.optString("id"));
			value.put("title", itemObj.optString("title"));
			value.put("create_time", itemObj.optString("updated_at"));
			value.put("content", itemObj.optString("content"));
			value.put("user_medal_image", itemObj.optString("badge_icon"));

			NewUser u = UserManager.getCurrentUser();
			value.put("areas_of_expertise", u.areas_of_expertise);// 擅长领域
			value.put("head_icon", u.head);
			value.put("user_id", u.userId);
			value.put("location", u.location);
			value.put("nick_name", u.nick_name);
			value.put("medal_image", itemObj.optString("badge_icon"));
			value.put("user_title", u.title);// 称号
			value.put("list_ids", value.getAsString("topic_id"));
			// Only the first row of the batch carries list_type and category_type. On page 1 it
			// also carries first_page.
			if (i == 0) {
				if (mPageNo == 1) {
					/** 首页更新 **/
					value.put("first_page", true);
				}
				value.put("list_type", 1000);
				value.put("category_type", mTag);
			}
			
			values[i] = value;
		}
		if (resovler != null) {
			int n = resovler.bulkInsert(TopicIds.contentUri, values);
			if (n > 0) {
			}
		}
		return false;
	}

	/**
	 * Picks the empty-state image by comparing mTag with the TAG_ID constants. A tag matching none
	 * of them keeps the current image, and the empty text is set in every case.
	 */
	@Override
	protected void setEmptyDataView() {
		if (TextUtils.equals(mTag, String.valueOf(TAG_ID_MY_DRAFT))) {
			setEmptyImageRes(R.drawable.empty_draft_view);
		} else if (TextUtils.equals(mTag,
				String.valueOf(TAG_ID_MY_LIKE_TOPIC))) {
			setEmptyImageRes(R.drawable.empty_like_view);
		} else if (TextUtils.equals(mTag,
				String.valueOf(TAG_ID_MY_FAVORITE))) {
			setEmptyImageRes(R.drawable.empty_collection_view);
		} else if (TextUtils.equals(mTag,
				String.valueOf(TAG_ID_MY_FORUM))) {
			setEmptyImageRes(R.drawable.empty_forum_view);
		} else if (TextUtils.equals(mTag,
				String.valueOf(TAG_ID_MY_REPLY))) {
			setEmptyImageRes(R.drawable.empty_comments_view);
		}
		setEmptyTextView();
	}
}
