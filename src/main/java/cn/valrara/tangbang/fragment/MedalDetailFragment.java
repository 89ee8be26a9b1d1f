/*
 * Shows one medal group for the current user as a three-column grid, loading rows from the content
 * provider, with a header that shows the group description from the first row. Tapping an earned
 * medal saves its id and level to preferences right away. It also records whether the choice
 * differs from the values stored when the view was created. On destroy, a changed choice is sent
 * to the server, and an OK reply saves the preferences again and writes the medal image to the
 * user row and the in-memory user.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.adapter.MedalDetailAdapter;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.adapter.GridRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MedalDetailFragment extends MedalWallFragment {

	/**
	 * When true, createView calls refresh() right away.
	 */
	public static final String ARG_NEED_REFRESH = "arg_need_refresh";
	private MedalDetailAdapter mMedalDetailAdapter;

	private TextView mTvDescription;

	private String mCurrentID;
	private String mCurrentLevel;
	private String mSelectedID;
	private String mSelectedLevel;
	private String mSelectedImage;
	private boolean mIsChanged;

	/**
	 * A null fragment is returned as null with no arguments set; otherwise the tag, load id,
	 * layout and refresh flag go into its arguments.
	 */
	public static BaseCursorListFragment newInstance(int loadId, String tag, int layoutResId,
			BaseCursorListFragment fragment, boolean isNeedRefresh) {
		if (fragment != null) {
			Bundle args = new Bundle(3);
			args.putString("tagId", tag);
			args.putInt("load_id", loadId);
			args.putInt("layoutResId", layoutResId);
			args.putBoolean(ARG_NEED_REFRESH, isNeedRefresh);
			fragment.setArguments(args);
		}
		Log.d("Lib.Fragment", "DataItemFragment created " + loadId + " ,tagId " + tag);
		return fragment;
	}

	public static BaseCursorListFragment newInstance(String tag) {
		return newInstance(22, tag, R.layout.base_fragment_item_layout1,
				new MedalDetailFragment());
	}

	public static BaseCursorListFragment newInstance(String tag, boolean isNeedRefresh) {
		return newInstance(22, tag, R.layout.base_fragment_item_layout1,
				new MedalDetailFragment(), isNeedRefresh);
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		// Example: width 1080, mid margin 20 and horizontal margin 30 give (1080 - 60 - 30) / 3 =
		// 330 per column; the screen width is held in the variable named padding.
		int columnCount = 3;
		mCursorAdapter = createCursorAdapter();
		GridRecyclerAdapter adapter = new GridRecyclerAdapter(mContext, 3,
				mCursorAdapter);
		Resources res = mContext.getResources();
		int padding = res.getDisplayMetrics().widthPixels;
		int midMargin = res.getDimensionPixelOffset(R.dimen.medal_detail_mid_margin);
		int horizontalMargin = res
				.getDimensionPixelOffset(R.dimen.water_horizontal_margin);
		int columnWidth = (padding - midMargin * (columnCount) - horizontalMargin) / 3;
		adapter.setItemSize(columnWidth, -2);
		adapter.setItemPadding(midMargin, 0, horizontalMargin, 0, horizontalMargin);
		return adapter;
	}

	@Override
	protected CursorRecyclerAdapter createCursorAdapter() {
		// Kept as its own field and also stored in mCursorAdapter by createAdapter.
		mMedalDetailAdapter = new MedalDetailAdapter(mContext, null);
		return mMedalDetailAdapter;
	}

	@Override
	protected Loader<Cursor> createLoader(int arg0, Bundle arg1) {
		// Rows are filtered by the logged-in user's id and by mTag as the medal group id.
		return new CursorLoader(mContext,
				ProviderContract.Medal.contentUri,
				null,
				"user_id=? AND medal_group_id =? ",
				new String[] { UserManager.getUserId(), mTag }, null);
	}

	@Override
	protected void createView(LayoutInflater inflater, View view) {

		boolean isNeedRefresh = getArguments().getBoolean(ARG_NEED_REFRESH);
		mListView.setPadding(0, 0, 0, 0);
		mEmptyView.setVisibility(View.GONE);
		mListView.setClickable(true);

		View headerView = inflater.inflate(R.layout.header_medal_detail, null);
		mTvDescription = (TextView) headerView.findViewById(R.id.tv_description);

		mListView.addHeaderView(headerView);
		mListView.setBackgroundColor(getResources().getColor(R.color.white));
		

		// These stored values, defaulting to "0", are the baseline that itemClicked compares
		// against to set mIsChanged.
		mCurrentID =  PrefHelper.getString2(mContext, "prefs_medal_id", "0");
		mCurrentLevel =  PrefHelper.getString2(mContext, "prefs_medal_level", "0");
		
		if (isNeedRefresh) {
			refresh();
		}
	}

	@Override
	protected void itemClicked(Cursor cursor) {

		// A medal is selectable only when user_current_level is at least its medal_level; level 2
		// against medal level 3 shows the not-earned toast.
		String level = cursor.getString(cursor.getColumnIndex("medal_level"));
		String id = cursor.getString(cursor.getColumnIndex("medal_group_id"));
		int currentLevel = cursor.getInt(cursor.getColumnIndex("user_current_level"));

		if (currentLevel >= CommonUtils.toInt(level)) {
			mSelectedLevel = level;
			mSelectedID = id;
			mSelectedImage = cursor.getString(cursor.getColumnIndex("medal_image_get"));

			// Preferences are written at tap time, before the server confirms.
			PrefHelper.putString2(mContext, "prefs_medal_level",
					mSelectedLevel);
			PrefHelper.putString2(mContext, "prefs_medal_id",
					mSelectedID);

			mListView.getAdapter().notifyDataSetChanged();
			ToastUtils.show2(mContext, "设置徽章成功");
			// Once set, mIsChanged stays true even if the user later taps the original medal
			// again.
			if (!TextUtils.equals(mCurrentID, mSelectedID)
					|| !TextUtils.equals(mCurrentLevel, mSelectedLevel)) {
				mIsChanged = true;
			}

		} else {
			ToastUtils.show2(mContext, "尚未获得这枚徽章！");
		}

	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The request carries the last selected id and level; the response listener reads them
		// back from the request params.
		if (mIsChanged) {

			Map<String, String> body = new HashMap<String, String>();
			body.put("user_session_key", UserManager.getUserToken());
			body.put("badge_id", mSelectedID);
			body.put("level", mSelectedLevel);

			// 发送请求到服务器
			TangApi.sendRequest(mContext,
					"https://api.prod.example/im/api/v1/badge/set_user_badge.json", body, mSettingResponseListener,
					false);
			
		}
	}

	protected ApiResponseListener mSettingResponseListener = new ApiResponseListener() {

		@Override
		public void onResponse(JSONObject response, Map<String, String> params) {
			// Acts only when result.status equals "OK" ignoring case; any other reply or a missing
			// result leaves everything as it is.
			if (response != null && response.optJSONObject("result") != null) {

				JSONObject result = response.optJSONObject("result");
				String status = result.optString("status");
				if (!"OK".equalsIgnoreCase(status))
					return;

				PrefHelper.putString2(mContext,
						"prefs_medal_level", params.get("level"));

				PrefHelper.putString2(mContext, "prefs_medal_id",
						params.get("badge_id"));
				
				mAdapter.notifyDataSetChanged();

				// 更新数据库
				ContentResolver resolver = TangApp.instance.getContentResolver();
				ContentValues values = new ContentValues(1);
				values.put("medal_image", mSelectedImage);
				
				UserManager.getCurrentUser().medalImage = mSelectedImage;
				resolver.update(ProviderContract.User2.contentUri, values,
						"user_id=?",
						new String[] { UserManager.getUserId() });
			}

		}

		@Override
		public void onFail(String error) {
		}

	};

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);

		// Only the first row's description is used; empty values and the literal string "null"
		// leave the header text unchanged.
		if (cursor != null && cursor.moveToFirst()) {
			String description = cursor.getString(cursor.getColumnIndex("description"));
			if (!TextUtils.isEmpty(description) && !TextUtils.equals("null", description)
					&& mTvDescription != null) {
				mTvDescription.setText(description);
			}
		}
	}

}
