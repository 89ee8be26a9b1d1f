/*
 * Shows a four-column grid of experts above a header with the selected expert's nickname and up to
 * three description lines. The data comes from the UserIds content provider rows with list_type
 * 2000 and category_type 3. requestData asks the server for a page, and resolveJson turns the
 * reply's "data" array into rows that it bulk-inserts into that provider. The CursorLoader then
 * delivers the cursor, and onLoadFinished fills the header from the row at mPosition. A grid click
 * moves mPosition and the highlighted cell, and the switcher opens the details screen for that
 * same row.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.ExpertInfoDetailsActivity;
import cn.valrara.tangbang.adapter.ExpertGroupAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.adapter.GridRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpertGroupFragment extends BaseCursorListFragment {

	private ExpertGroupAdapter expertGroupItemAdapter;

	private TextView mNickName;
	private TextView mTitle;
	private TextView mContent;
	private TextView mContent0;
	private TextView mContent1;
	private TextView mSwitcher;

	private int mTextState = 0;

	/**
	 * Index into mCursor of the expert shown in the header. It starts at 0 and is kept across
	 * reloads, so if a new cursor is shorter, moveToPosition fails and the header keeps its old
	 * text.
	 */
	private int mPosition;

	/**
	 * 设置此字体前三个字为黑体
	 */
	private void intExpertTextView(String content){

		// Each line gets a black style on its first three characters and a normal style after
		// them. A line of three characters or fewer leaves its view unchanged. An empty
		// description splits into one empty line, so mContent0 keeps its text and the other two
		// views are cleared.
		String[] text = content.split("\n");

		for(int i=0; i < 3 && i < text.length; i++){
			SpannableString ss = new SpannableString(text[i]);

			if(ss.length() > 3){
				ss.setSpan(new TextAppearanceSpan(mContext, R.style.ExpertStyleBlack), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new TextAppearanceSpan(mContext, R.style.ExpertStyleNormal), 3, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if(i == 0)
					mContent0.setText(ss, TextView.BufferType.SPANNABLE);
				else if(i == 1)
					mContent1.setText(ss, TextView.BufferType.SPANNABLE);
				else if(i == 2)
					mContent.setText(ss, TextView.BufferType.SPANNABLE);
			}
		}

		// Clears the views that have no line. For example, a one-line description runs i = 1 and
		// 2, which blanks mContent1 and mContent.
		for(int i = text.length; i < 3; i++){
			if(i == 0)
				mContent0.setText("");
			else if(i == 1)
				mContent1.setText("");
			else
				mContent.setText("");
		}
	}

	public static BaseCursorListFragment newInstance(){
		return newInstance(3, null, R.layout.header_expert_group_layout, new ExpertGroupFragment());
	}

	private Handler mHandler;

	private void setContent(boolean doublehandler){
		// These views are null until createView has run.
		if (mContent0 == null || mContent1 == null || mContent == null) {
			return;
		}

		if (mCursor.getCount() > 0 && mCursor.moveToPosition(mPosition)) {
			String content = mCursor.getString(mCursor
					.getColumnIndex("description"));
			intExpertTextView(content);

			// The posted pass calls setContent(false), so the view is only re-posted once and the
			// calls do not loop. mHandler is used only as a flag that createView has finished.
			if(doublehandler && mHandler != null){
				// apply the text once more after the view has been laid out
				mContent.post(new Runnable() {
					@Override
					public void run() {
						try {
							setContent(false);
						} catch (Exception e) {
						}
					}
				});
			}
		}
	}

	private void setUserInfo(boolean isDouble) {

		if (mCursor.getCount() > 0 && mCursor.moveToPosition(mPosition)) {
			if (mNickName != null) {
				mNickName.setText(mCursor.getString(mCursor.getColumnIndex("nick_name")));
			}
			setContent(isDouble);
		}
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		mCursorAdapter = createCursorAdapter();
		GridRecyclerAdapter gridAdapter = new GridRecyclerAdapter(mContext, 4, mCursorAdapter);
		Resources resources = mContext.getResources();
		int screenWidth = resources.getDisplayMetrics().widthPixels;
		int leftMargin = resources.getDimensionPixelOffset(R.dimen.expert_group_grid_margin);
		int rightMargin = resources.getDimensionPixelOffset(R.dimen.expert_group_grid_margin);
		// The width is split across four cells and five margins. For example, with a 1080 px
		// screen and 20 px margins, (1080 - 80 - 20) / 4 = 245 px per cell. The height argument -2
		// equals the WRAP_CONTENT constant.
		int itemSize = (screenWidth - leftMargin * 4 - rightMargin) / 4;
		gridAdapter.setItemSize(itemSize, -2);
		gridAdapter.setItemPadding(leftMargin, 0, rightMargin, 0, rightMargin);
		return gridAdapter;
	}

	@Override
	protected CursorRecyclerAdapter createCursorAdapter() {
		expertGroupItemAdapter = new ExpertGroupAdapter(mContext, null);
		return expertGroupItemAdapter;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		// These selection values are the ones resolveJson writes into the first row of each batch.
		return new CursorLoader(mContext, ProviderContract.UserIds.contentUri, null,
				"list_type=? AND category_type=? ",
				new String[] { String.valueOf(2000),  String.valueOf(3) }, null);
	}

	@Override
	protected void createView(LayoutInflater inflater, View view) {
		mNickName = (TextView) view.findViewById(R.id.tv_nick_name);
		mTitle = (TextView) view.findViewById(R.id.tv_title);
		mContent0 = (TextView) view.findViewById(R.id.expert_content_0);
		mContent1 = (TextView) view.findViewById(R.id.expert_content_1);
		mContent = (TextView) view.findViewById(R.id.expert_content_2);

		mSwitcher = (TextView) view.findViewById(R.id.tv_switcher);
		mSwitcher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCursor.getCount() > 0
						&& mCursor.moveToPosition(mPosition)) {
					startActivity(new Intent(mContext, ExpertInfoDetailsActivity.class)
					.putExtra("content", mCursor.getString(mCursor.getColumnIndex("description"))).putExtra("name", mNickName.getText()));
				}
			}
		});

		mListView.setPadding(0, 0, 0, 0);
		mEmptyView.setVisibility(View.GONE);
		mListView.setClickable(true);

		mListView.setBackgroundColor(getResources().getColor(R.color.white));

		// Created before refresh() so that loads finishing from now on get the second header pass
		// in setContent.
		mHandler = new Handler();
		refresh();
	}

	@Override
	protected void itemClicked(Cursor cursor) {
		// The header is updated without the posted second pass. Any failure while casting to the
		// grid and inner adapters is swallowed, so the highlight may not change.
		mPosition = cursor.getPosition();
		setUserInfo(false);

		try {
			if(mAdapter instanceof GridRecyclerAdapter){
				((ExpertGroupAdapter)((GridRecyclerAdapter)mAdapter).getInnerAdapter()).setSelectedPosition(mPosition);
				mListView.getAdapter().notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		// Runs after the base class has handled the new cursor, so the header reads fresh data.
		setUserInfo(true);
	}

	@Override
	protected void requestData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", String.valueOf(mPageNo));
		// Asks for twice the base page size per request.
		params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE * 2));
		TangApi.sendRequest(mContext, "https://api.prod.example/im/api/v1/professional/list_professional2.json", params, mApiResponseListener, false);
	}

	@Override
	protected boolean resolveJson(JSONObject json) {
		ContentResolver resolver = null;
		// If mContext is null, the resolver stays null, nothing is inserted and the method returns
		// false.
		try {
			resolver = mContext.getContentResolver();
		} catch (NullPointerException e) {
		}

		// Returns true only for an empty later page or a bulk insert that stored at least one row.
		// It returns false for a missing array, an empty first page (after showing the empty view)
		// or a null resolver.
		JSONArray jArray = json.optJSONArray("data");
		if (jArray != null) {
			final int length = jArray.length();
			if (length == 0) {
				if (mPageNo == 1) {
					setEmptyDataView();
				} else {
					return true;
				}
			} else {
				ContentValues values = null;
				ContentValues[] valuesArray = new ContentValues[length];
				for (int i = 0; i < length; i++) {
					values = new ContentValues();
					JSONObject jObject = jArray.optJSONObject(i);
					values.put("user_id", jObject.optString("id"));
					values.put("nick_name", jObject.optString("name"));
					values.put("description", jObject.optString("description"));
					// list_ids repeats user_id for each row.
					values.put("list_ids", values.getAsString("user_id"));
					// Only row 0 carries the list and category values, plus first_page on page 1.
					// For example, page 1 with three experts flags row 0 only.
					if (i == 0) {
						if (mPageNo == 1) {
							values.put("first_page", true);
						}
						values.put("list_type", 2000);
						values.put("category_type", 3);
					}
					valuesArray[i] = values;
				}

				if (resolver != null) {
					if (resolver.bulkInsert(ProviderContract.UserIds.contentUri, valuesArray) > 0) {
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	protected void setEmptyDataView() {
		setEmptyView("暂无数据");
	}
}
