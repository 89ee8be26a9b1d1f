/*
 * Lists recommended topics for the tag in mTag and opens a topic's detail on click. requestData
 * asks for one page, and resolveJson walks data, then the tag key, then data and topics,
 * flattening each topic, its user and its embedded image data into rows that it bulk-inserts into
 * TopicIds. The loader shows rows whose list_type is 1000 and whose category_type is "20" plus the
 * tag. Within a page only the first row carries those markers, plus first_page on page 1. After a
 * successful save the request time and page number are stored in prefs under keys ending with the
 * tag.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.adapter.TopicAdapter;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract.TopicIds;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecomBigImgFragment extends BaseCursorListFragment {

	private static final String RECOMMEND_DETAIL_TAG = "20";

	public static BaseCursorListFragment newInstance(String tag) {
		return newInstance(10000, tag,
				R.layout.base_fragment_item_layout1, new RecomBigImgFragment());
	}

	@Override
	protected CursorRecyclerAdapter createCursorAdapter() {
		return new TopicAdapter(mContext, null);
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		// For tag "5" the selection matches list_type "1000" and category_type "205", the same
		// values resolveJson writes on the first row of each page.
		String category = String.valueOf(mTag);
		return new CursorLoader(mContext, TopicIds.contentUri, null,
				"list_type" + "=? AND "
						+ "category_type" + "=? ", new String[] {
						String.valueOf(1000),
						RECOMMEND_DETAIL_TAG + category }, null);
	}

	/**
	 * Nothing is added to the layout, so this list has no header.
	 */
	@Override
	protected void createView(LayoutInflater inflater, View v) {
	
	}
	
	@Override
	protected void itemClicked(Cursor cursor) {
		// Opens ForumDetailActivity with the clicked row's topic_id.
		String topicId = cursor.getString(cursor
				.getColumnIndex("topic_id"));
		startActivity(new Intent(mContext, ForumDetailActivity.class).putExtra(
				"topic_id", topicId));
	}

	@Override
	protected void requestData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", String.valueOf(mPageNo));
		params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
		// place is always "0", while tagId carries the tag used to pick this fragment's part of
		// the reply.
		params.put("place", "0");
		params.put("tagId", mTag);

		TangApi.sendRequest(mContext,
				"https://api.example/im/api/v1/topics/list_recommended_topic.json", params,
				mApiResponseListener, false);
	}

	@Override
	protected boolean resolveJson(JSONObject response) {
		// cr stays null when there is no context; then the insert is skipped and the page counts
		// as failed.
		ContentResolver cr = null;
		try {
			cr = mContext.getContentResolver();
		} catch (NullPointerException e) {
			// context 为空
		}

		JSONObject dataObject = response.optJSONObject("data");
		if (dataObject != null) {
			dataObject = dataObject.optJSONObject(mTag);
			if (dataObject != null) {
				dataObject = dataObject.optJSONObject("data");
				if (dataObject != null) {
					JSONArray dataArray = dataObject.optJSONArray("topics");
					if (dataArray != null) {
						int dataLength = dataArray.length();
						boolean isSucess;
						// An empty topics array counts as success, so the prefs still record the
						// time and page.
						if (dataLength == 0) {
							isSucess = true;
						} else {
							ContentValues[] cvValues = new ContentValues[dataLength];
							int i = 0;
							for (; i < dataLength; i++) {
								JSONObject objectItem = dataArray
										.optJSONObject(i);
								ContentValues topicCv = new ContentValues();
								JSONObject jsObj = objectItem
										.optJSONObject("topic");
								if (jsObj != null) {
									topicCv.put("category",
											jsObj.optString("tag_id"));
									topicCv.put(
											"category_id",
											jsObj.optString("category_id"));
									topicCv.put("channel",
											jsObj.optString("channel"));
									topicCv.put(
											"create_time",
											jsObj.optString("created_at"));
									topicCv.put("topic_id",
											jsObj.optString("id"));
									topicCv.put("reply_size",
											jsObj.optString("reply_size"));
									topicCv.put("title",
											jsObj.optString("title"));
									topicCv.put("type",
											jsObj.optString("type"));
									topicCv.put("praise_size",
											jsObj.optString("like_num"));
									topicCv.put(
											"update_time",
											jsObj.optString("updated_at"));
									topicCv.put("view_size",
											jsObj.optString("view_size"));
									topicCv.put("request_time",
											System.currentTimeMillis());

									JSONObject userObj = jsObj
											.optJSONObject("user");
									if (userObj != null) {
										topicCv.put("areas_of_expertise", userObj.optString("areas_of_expertise"));
										topicCv.put("head_icon", userObj.optString("head_icon"));
										topicCv.put("user_id",userObj.optString("id"));
										topicCv.put("location",userObj.optString("location"));
										topicCv.put("nick_name",userObj.optString("nick_name"));
										topicCv.put("user_title",
												userObj.optString("title"));
									}
								}
								// The item's "data" field is a JSON string parsed on its own; a
								// parse error or a missing pic ends this block there, keeping any
								// columns already put, and the row is still inserted.
								try {
									// 获取图片和摘要
									JSONObject dataOnLineObject = new JSONObject(
											objectItem.optString("data"));
									JSONObject picObject = dataOnLineObject
											.optJSONObject("pic");
									topicCv.put("summary",
											dataOnLineObject.optString("desc"));
									topicCv.put("topic_image",
											picObject.optString("url"));

									topicCv.put("image_width",
											picObject.optInt("w"));
									topicCv.put("image_height",
											picObject.optInt("h"));
								} catch (Exception e) {
									e.printStackTrace();
								}

								// list_ids copies topic_id from the topic block, so it is only set
								// when that block was present.
								topicCv.put("list_ids",
										topicCv.getAsString("topic_id"));
								// Only index 0 gets the list_type and category_type markers;
								// first_page is added only when mPageNo is 1.
								if (i == 0) {
									if (mPageNo == 1) {
										topicCv.put("first_page", true);
									}
									topicCv.put("list_type", 1000);
									topicCv.put("category_type",
											RECOMMEND_DETAIL_TAG + mTag);
								}
								cvValues[i] = topicCv;
							}

							isSucess = cr != null ? cr.bulkInsert(
									TopicIds.contentUri, cvValues) > 0 : false;
						}
						// Stores the time and page under keys with the tag appended, e.g.
						// "prefs_topic_list_current_page_5" for tag "5".
						if (isSucess && mContext != null) {
							SharedPreferences.Editor editor = PrefHelper
									.getRequestPrefs(mContext).edit();
							editor.putLong("prefs_topic_list_last_request_"
									+ mTag, System.currentTimeMillis());
							editor.putInt(
									"prefs_topic_list_current_page_" + mTag,
									mPageNo);
							editor.commit();
						}
						return isSucess;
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
