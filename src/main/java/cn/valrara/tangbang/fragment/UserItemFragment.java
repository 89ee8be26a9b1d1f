/*
 * Shows a paged list of users that is fetched from the web API, cached in the UserIds content
 * provider and read back through a CursorLoader. requestData posts the request for load type 3 or
 * for the list_follows (1000) and list_fans (5000) endpoints. resolveJson bulk-inserts each
 * returned page, and createLoader selects rows with list_type 2000 and category_type equal to
 * mLoaderId. When the tag is "-2" the list works as a multi-select picker: clicks toggle users in
 * mFriendList and in the ShareUserAdapter's checked state instead of opening a detail screen.
 * Outside picker mode, follow and fan lists get a header that shows the row count after each load.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.adapter.ExpertAdapter;
import cn.valrara.tangbang.adapter.ShareUserAdapter;
import cn.valrara.tangbang.adapter.UserAdapter;
import cn.valrara.tangbang.activity.UserDetailActivity;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.User;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.widgets.EmptyView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserItemFragment extends BaseCursorListFragment {

	private HashMap<String, User> mFriendList;

	private View mHeadLayout;

	private TextView mHeadTextView;

	/**
	 * Builds a User from the cursor's current row. The id is passed in rather than read here, and
	 * the "sex" column fills the gender field.
	 */
	private User getUser(Cursor cursor, String userId) {
		String headIcon = cursor.getString(cursor
				.getColumnIndex("head_icon"));
		String nickName = cursor.getString(cursor
				.getColumnIndex("nick_name"));
		String location = cursor.getString(cursor
				.getColumnIndex("location"));
		String sex = cursor.getString(cursor.getColumnIndex("sex"));
		String fansSize = cursor.getString(cursor
				.getColumnIndex("fans_size"));
		User userInfo = new User();
		userInfo.setHead_icon(headIcon);
		userInfo.setNick_name(nickName);
		userInfo.setOther_id(userId);
		userInfo.setLocation(location);
		userInfo.setGender(sex);
		userInfo.setFans_size(fansSize);
		return userInfo;
	}

	/**
	 * The type becomes the load type. The optional id is stored as the string tag, so passing -2
	 * to the two-argument form turns on picker mode.
	 */
	public static BaseCursorListFragment newInstance(int type) {
		return newInstance(type, null, R.layout.base_fragment_item_layout1,
				new UserItemFragment());
	}

	public static BaseCursorListFragment newInstance(int type, int id) {
		return newInstance(type, String.valueOf(id),
				R.layout.base_fragment_item_layout1, new UserItemFragment());
	}

	/**
	 * Allows a request whether or not the cache has expired, the device is connected or items are
	 * already cached.
	 */
	@Override
	protected boolean canRequest(boolean cacheExpired, boolean connected,
			long items) {
		return true;
	}

	/**
	 * Load type 3 always gets ExpertAdapter. Every other type picks by tag, which must parse as an
	 * int whenever it is non-null.
	 */
	@Override
	protected CursorRecyclerAdapter createCursorAdapter() {
		CursorRecyclerAdapter adapter = null;
		switch (mLoadType) {
		case 3:
			adapter = new ExpertAdapter(mContext, null);
			break;
		default:
			adapter = (mTag != null && Integer.parseInt(mTag) == -2) ? new ShareUserAdapter(
					mContext, null) : new UserAdapter(mContext, null);
			break;
		}
		return adapter;
	}

	/**
	 * The literal 2000 must match the list_type that resolveJson writes on each page's first row,
	 * or the loader finds none of the inserted rows.
	 */
	@Override
	protected Loader<Cursor> createLoader(int paramInt, Bundle paramBundle) {
		String selection = "list_type=? AND category_type=? ";
		String[] SELECTION_ARGS = new String[] {
				String.valueOf(2000),
				String.valueOf(mLoaderId) };
		return new CursorLoader(mContext, ProviderContract.UserIds.contentUri,
				null, selection, SELECTION_ARGS, null);
	}

	/**
	 * Adds the count header only for the follow and fan lists, and never in picker mode, so
	 * mHeadTextView stays null otherwise and loadFinish skips it. RecyclerView.LayoutParams with
	 * MATCH_PARENT makes the header span the full list width.
	 */
	@Override
	protected void createView(LayoutInflater inflater, View v) {
		if ((mLoadType == 5000 || mLoadType == 1000)
				&& (mTag == null || Integer.parseInt(mTag) != -2)) {
			mHeadLayout = inflater
					.inflate(R.layout.fragment_text_head_layout, null);
			mHeadTextView = ((TextView) mHeadLayout
					.findViewById(R.id.friend_header_text));
			mHeadLayout.setLayoutParams(new RecyclerView.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			mListView.addHeaderView(mHeadLayout);
		}
	}

	public HashMap<String, User> getFriendList() {
		return mFriendList;
	}

	/**
	 * Outside picker mode, a click on the signed-in user's own row opens UserDetailActivity with
	 * no extras. Any other user is opened with friend_id and nick_name.
	 */
	@Override
	protected void itemClicked(Cursor paramCursor) {
		String userId = paramCursor.getString(paramCursor
				.getColumnIndex("user_id"));
		if ((mTag == null) || (Integer.parseInt(mTag) != -2)) {
			if (userId.equals(UserManager.getUserId())) {
				startActivity(new Intent(mContext, UserDetailActivity.class));
			} else {
				startActivity(new Intent(mContext, UserDetailActivity.class)
						.putExtra("friend_id", paramCursor.getString(paramCursor
								.getColumnIndex("user_id")))
						.putExtra("nick_name", paramCursor.getString(paramCursor
								.getColumnIndex("nick_name"))));
			}
		} else {
			// In picker mode, a second click on the same user removes them, so mFriendList holds
			// each id at most once. mFriendList is created in onCreate, so clicks must come after
			// that.
			if (mFriendList.containsKey(userId)) {
				mFriendList.remove(userId);
			} else {
				User user = getUser(paramCursor, userId);
				mFriendList.put(userId, user);
			}
			Log.d("UserItemFragment", "itemClicked size: " + mFriendList.size());

			// Both the checked flag in the adapter and mFriendList are toggled, so the two stay in
			// step as long as every change goes through this method.
			if (mAdapter instanceof ShareUserAdapter) {
				ShareUserAdapter adapter = ((ShareUserAdapter) mAdapter);
				adapter.toggleChecked(userId);
				mListView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * The header is only rewritten when the cursor has rows. For example, 12 rows on the fan list
	 * format 12 into fragment_label_title_fan, while an empty result leaves the previous text in
	 * place.
	 */
	@Override
	protected void loadFinish(Cursor cursor) {
		super.loadFinish(cursor);

		if (mHeadTextView != null && cursor != null && cursor.getCount() > 0) {
			int count = cursor == null ? 0 : cursor.getCount();
			int labelId = 0;
			switch (mLoadType) {
			case 1000:
				labelId = R.string.fragment_label_title_follow;
				break;
			case 5000:
				labelId = R.string.fragment_label_title_fan;
				break;
			}
			if (labelId != 0) {
				mHeadTextView.setText(getString(labelId, count));
			}
		}
	}

	/**
	 * A fresh selection map is created on each fragment creation, so selections do not survive
	 * recreation.
	 */
	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		mFriendList = new HashMap<String, User>();
	}

	/**
	 * Only the follow and fan branch sets mLoading. Both branches send mPageNo and
	 * ITEMS_NUM_PER_PAGE for paging, and results come back through mApiResponseListener into
	 * resolveJson.
	 */
	@Override
	protected void requestData() {
		switch (mLoadType) {
		case 3:
			Map<String, String> map = new HashMap<String, String>();
			map.put("user_session_key", UserManager.getUserToken());
			map.put("page", String.valueOf(mPageNo));
			map.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
			TangApi.sendRequest(mContext,
					"https://api.service.example/im/api/v1/professional/list_professional2.json", map,
					mApiResponseListener, false);
			break;
		case 1000:
		case 5000:
			mLoading = true;
			map = new HashMap<String, String>();
			map.put("user_session_key", UserManager.getUserToken());
			map.put("platform", "2");
			map.put("page", String.valueOf(mPageNo));
			map.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
			// A numeric tag other than -2 is sent as friend_id. With no tag, or in picker mode, no
			// friend_id is sent.
			if (!TextUtils.isEmpty(mTag) && Integer.parseInt(mTag) != -2) {
				map.put("friend_id", mTag);
			}
			TangApi.sendRequest(
					mContext,
					mLoadType == 1000 ? "https://api.service.example/im/api/v1/friends/list_follows.json"
							: "https://api.service.example/im/api/v1/friends/list_fans.json", map,
					mApiResponseListener, false);
			break;
		}
	}

	@Override
	protected boolean resolveJson(JSONObject data) {
		// The resolver stays null if mContext is null, and each bulkInsert below is then skipped.
		ContentResolver resolver = null;
		try {
			resolver = mContext.getContentResolver();
		} catch (NullPointerException e) {
		}
		switch (mLoadType) {
		case 3: {
			JSONObject json = data.optJSONObject("data");
			if (json != null) {
				JSONArray array = json.optJSONArray("users");
				if (array != null) {
					int length = array.length();
					// An empty first page switches to the empty view and returns false. An empty
					// later page returns true.
					if (length == 0) {
						if (mPageNo == 1) {
							setEmptyDataView();
							return false;
						}
						return true;
					}
					// list_ids repeats the row's user id. Only the first row of each page carries
					// list_type, category_type and the first_page flag, and first_page is set only
					// on page 1.
					ContentValues[] valueses = new ContentValues[length];
					for (int index = 0; index < length; ++index) {
						ContentValues values = new ContentValues();
						JSONObject item = array.optJSONObject(index);
						values.put("areas_of_expertise",
								item.optString("areas_of_expertise"));
						values.put("head_icon", item.optString("head_icon"));
						values.put("user_id", item.optString("id"));
						values.put("title", item.optString("title"));
						values.put("nick_name", item.optString("nick_name"));
						values.put("fans_size", item.optString("fans_size"));
						values.put("list_ids", values.getAsString("user_id"));
						if (index == 0) {
							if (mPageNo == 1) {
								values.put("first_page", true);
							}
							values.put("list_type", 2000);
							// This branch writes mLoadType as category_type, while the follow and
							// fan branch writes mLoaderId.
							values.put("category_type", mLoadType);
						}
						valueses[index] = values;
					}
					if (resolver != null
							&& resolver.bulkInsert(
									ProviderContract.UserIds.contentUri,
									valueses) > 0) {
						return true;
					}
				}
			}
			return false;
		}
		case 1000:
		case 5000: {
			JSONObject json = data.optJSONObject("data");
			if (json != null) {
				JSONArray array = json.optJSONArray("users");
				if (array != null) {
					DecimalFormat df = new DecimalFormat("0.00");
					int length = array.length();
					// An empty first page deletes the cached rows for this list type before
					// showing the empty view, so entries from an earlier load are no longer shown.
					if (length == 0) {
						if (mPageNo == 1) {
							mContext.getContentResolver().delete(
									ProviderContract.UserIds.contentUri,
									"list_type=? AND category_type=?",
									new String[] {
											String.valueOf(2000),
											String.valueOf(mLoadType) });
							setEmptyDataView();
						}
						return false;
					}
					ContentValues[] valueses = new ContentValues[length];
					for (int index = 0; index < length; ++index) {
						ContentValues values = new ContentValues();
						JSONObject item = array.optJSONObject(index);
						values.put("numId", item.optString("no"));
						values.put("head_icon", item.optString("head_icon"));
						values.put("location", item.optString("location"));
						values.put("user_id", item.optString("id"));
						values.put("sex", item.optString("gender"));
						values.put("role", item.optString("role"));
						values.put("title", item.optString("title"));
						values.put("nick_name", item.optString("nick_name"));
						values.put("fans_size", item.optString("fans_size"));
						// The distance is reformatted to two decimals with a km suffix, for
						// example "1.5" becomes "1.50km". An empty distance leaves the column
						// unset.
						String distance = item.optString("distance");
						if (!TextUtils.isEmpty(distance)) {
							values.put(
									"distance",
									df.format(Double
											.parseDouble(distance))
											+ "km");
						}
						values.put("last_login_at",
								item.optString("last_login_at"));
						values.put("list_ids", values.getAsString("user_id"));
						if (index == 0) {
							if (mPageNo == 1) {
								values.put("first_page", true);
							}
							values.put("list_type", 2000);
							values.put("category_type", mLoaderId);
						}
						valueses[index] = values;
					}
					// Every path in the follow and fan branch returns false, including a
					// successful insert.
					if (resolver != null
							&& resolver.bulkInsert(
									ProviderContract.UserIds.contentUri,
									valueses) > 0) {
						return false;
					}
				}
			}
			break;
		}
		}
		return false;
	}

	/**
	 * Hides the list first. Type 3 shows a text message, while the follow and fan lists show the
	 * same empty-friend drawable, and any other type shows only the hidden list.
	 */
	@Override
	protected void setEmptyDataView() {
		if (mListView != null) {
			mListView.setVisibility(View.GONE);
		}
		switch (mLoadType) {
		case 3:
			setEmptyView("暂无数据");
			break;
		case 1000:
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyView.setState(EmptyView.State.NO_DATA, "",
						R.drawable.empty_friend_view);
			}
			break;
		case 5000:
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyView.setState(EmptyView.State.NO_DATA, "",
						R.drawable.empty_friend_view);
			}
			break;
		default:
			break;
		}
	}
}
