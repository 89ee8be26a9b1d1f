/*
 * Lists question topics for tag "25" from the TopicIds content provider rows with list_type 1000.
 * A header above the list holds a search box and an ask button. requestData fetches a page of
 * tagged topics, and resolveJson maps each topic, with its user and its latest reply, into a row
 * that it bulk-inserts into the provider, which the CursorLoader then shows. Opening a topic or
 * destroying the fragment stops the QuestionAdapter's audio playback. A child activity that
 * returns result code 100 triggers a reload.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.PublishForumActivity;
import cn.valrara.tangbang.activity.SearchCommonActivity;
import cn.valrara.tangbang.adapter.QuestionAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpertQuestionFragment extends BaseCursorListFragment {

	public static final String QUESTION_TAG_ID = "25";
	private static final String PLACE = "9";

	/**
	 * Holds the QuestionAdapter so that playback can be stopped. Declaring it here hides the
	 * inherited field of the same name inside this class.
	 */
	private CursorRecyclerAdapter mAdapter;

	public static BaseCursorListFragment newInstance(){
		return newInstance(10, QUESTION_TAG_ID, R.layout.base_fragment_item_layout1, new ExpertQuestionFragment());
	}

	@Override
	protected void createBannerView(View view) {
		mSwitcher.setShowIndicator(true);
	}

	@Override
	protected CursorRecyclerAdapter createCursorAdapter() {
		mAdapter = new QuestionAdapter(mContext, null);
		return mAdapter;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		return new CursorLoader(mContext, ProviderContract.TopicIds.contentUri, null,
				"list_type=? AND category_type=? ",
				new String[] { String.valueOf(1000), QUESTION_TAG_ID }, null);
	}

	@Override
	protected void createView(LayoutInflater inflater, View view) {
		// Inflating with a null parent drops the root's layout params, so full-width, wrap-height
		// params are set before the header is added.
		View header = inflater.inflate(R.layout.header_expert_question_layout, null);
		final TextView btnQuestion = (TextView)header.findViewById(R.id.btn_question);

		View layoutInputBox = header.findViewById(R.id.InputBox);

		layoutInputBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SearchCommonActivity.class));

			}
		});

		// The fragment itself is the listener, so taps reach onClick below.
		btnQuestion.setOnClickListener(this);

		RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
		header.setLayoutParams(params);

		mListView.addHeaderView(header);

		mListView.setPadding(0, 0, 0, 0);
		mEmptyView.setVisibility(View.GONE);
		mListView.setClickable(true);
		mListView.setBackgroundColor(getResources().getColor(R.color.white));
		refresh();
	}

	@Override
	protected void itemClicked(Cursor cursor) {
		String topicId = cursor.getString(cursor
				.getColumnIndex("topic_id"));
		// Audio is stopped before the detail screen opens. The "ask" extra marks the topic as a
		// question.
		if(mAdapter != null){
			((QuestionAdapter)mAdapter).stopPlayback();
		}
		startActivity(new Intent(mContext, ForumDetailActivity.class).putExtra("topic_id", topicId).putExtra("ask", true));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 100 reloads the list. Other results leave it as it is.
		if(resultCode == 100){
			loadData(true, false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_question:
			// The tag id is passed both as an int via CommonUtils.toInt and as a string.
			PublishForumActivity.start(mContext, 1, CommonUtils.toInt(QUESTION_TAG_ID), null, String.valueOf(QUESTION_TAG_ID), null, null, null);
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Playback is stopped before the base teardown runs.
		if(mAdapter != null){
			((QuestionAdapter)mAdapter).stopPlayback();
		}
		super.onDestroy();
	}

	@Override
	protected void requestData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", String.valueOf(mPageNo));
		params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
		params.put("tag_id", QUESTION_TAG_ID);
		params.put("version", "1");
		params.put("platform", "2");
		// The session key is sent only when the user token is non-empty.
		if (!TextUtils.isEmpty(UserManager.getUserToken()))
			params.put("user_session_key", UserManager.getUserToken());
		TangApi.sendRequest(mContext, "https://api.prod.example/im/api/v1/topics/topic_list_tag.json", params, mApiResponseListener, false);
	}

	@Override
	protected boolean resolveJson(JSONObject json) {
		ContentResolver resolver = null;

		try {
			// If mContext is null, the resolver stays null and the method returns false without
			// inserting.
			resolver = mContext.getContentResolver();
		} catch (NullPointerException e) {
		}

		// Topics live under data.topics. The return rules match the expert list: true for an empty
		// later page or a bulk insert that stored rows, false otherwise.
		JSONObject once = json.optJSONObject("data");
		if (once != null) {
			JSONArray jArray = once.optJSONArray("topics");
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
						JSONObject forumInfo = jArray.optJSONObject(i);
						values = new ContentValues();
						values.put("category", forumInfo.optString("tag_id"));
						values.put("category_id",
								forumInfo.optString("category_id"));
						values.put("channel",
								forumInfo.optString("channel"));
						values.put("create_time",
								forumInfo.optString("created_at"));
						values.put("topic_id", forumInfo.optString("id"));
						values.put("reply_size", forumInfo.optString("reply_size"));
						values.put("title", forumInfo.optString("title"));
						values.put("type", forumInfo.optString("type"));
						values.put("summary", forumInfo.optString("has_audio"));
						values.put("voice_url", forumInfo.optString("summary"));
						values.put("update_time", forumInfo.optString("updated_at"));

						values.put("view_size", forumInfo.optString("view_size"));
						// Records the local insert time in milliseconds, not a server value.
						values.put("request_time", System.currentTimeMillis());
						values.put("order_num", forumInfo.optInt("order_num"));

						JSONObject reply = forumInfo.optJSONObject("reply");
						if (reply != null) {
							try {

								// The reply's "content" is itself a JSON string that must be
								// parsed a second time.
								JSONObject replyContent = new JSONObject(reply.optString("content"));
								String text = replyContent.optString("text");

								JSONArray imageArray = replyContent.optJSONArray("images");

								String[] urls = new String[2];

								if (imageArray != null) {
									// At most two image URLs are kept. With three images, only the
									// first two are stored. With one image, reply_image_2 gets
									// null because urls[1] is never set.
									int arrayLength = imageArray.length() > 2 ? 2 : imageArray.length();

									for(int x = 0; x < arrayLength; x++){
										String array = imageArray.optString(x);
										// Each image entry is also a JSON string, parsed to read
										// its "url".
										JSONObject imageObject = new JSONObject(array);
										urls[x] = imageObject.optString("url");
									}
									values.put("reply_image_1", urls[0]);
									values.put("reply_image_2", urls[1]);
								}else{
									values.put("reply_image_1", "");
									values.put("reply_image_2", "");
								}

								values.put("reply_content", text);
								values.put("reply_time", reply.optString("created_at"));

								JSONObject replyUser = reply.optJSONObject("user");

								if(replyUser != null){
									values.put("reply_head", replyUser.optString("head_icon"));
								}
							} catch (Exception e) {
							}
						}else{
							values.put("reply_time", "");
						}
						JSONObject users = forumInfo.optJSONObject("user");
						if (users != null) {
							values.put("areas_of_expertise", users.optString("areas_of_expertise"));
							values.put("head_icon", users.optString("head_icon"));
							values.put("user_id", users.optString("id"));
							values.put("location", users.optString("location"));
							values.put("nick_name", users.optString("nick_name"));
							values.put("voice_length", users.optString("gender"));
							values.put("user_title", users.optString("title"));
						}
						// list_ids repeats topic_id. Only row 0 gets first_page (on page 1),
						// list_type and category_type, which match the loader's selection.
						values.put("list_ids", values.getAsString("topic_id"));
						if (i == 0) {
							if (mPageNo == 1) {
								values.put("first_page", true);
							}
							values.put("list_type", 1000);
							values.put("category_type", QUESTION_TAG_ID);
						}
						valuesArray[i] = values;
					}

					if (resolver != null) {
						int result = resolver.bulkInsert(
								ProviderContract.TopicIds.contentUri, valuesArray);
						if (result > 0) {
							return true;
						}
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
