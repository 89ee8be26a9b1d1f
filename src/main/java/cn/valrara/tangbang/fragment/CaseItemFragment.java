/*
 * Fragment listing recommended topics for one tag, backed by the topic content provider.
 * requestData sends the current page to the API, and resolveJson turns the response into rows,
 * bulk-inserts them into TopicIds and records the request time and page in preferences.
 * createLoader reads back rows marked with list type 1000 and this fragment's tag. A tap on a row
 * opens the topic detail screen by its topic_id.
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
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.adapter.CursorListAdapter;
import cn.valrara.tangbang.adapter.TopicAdapter;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract.TopicIds;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaseItemFragment extends BaseItemFragment{
    public static final String CASE_TAG_ID = "21";
    public CaseItemFragment(){}
    public static BaseItemFragment newInstance(){
        return newInstance(10000, "211000", R.layout.tab_main_case_fragment, new CaseItemFragment());
    }
    @Override
    protected void requestData() {
        Map<String, String> params = new HashMap<String, String>();
        // Requests 20 topics per page at place 3; the page number is the shared mPageNo counter.
        params.put("page", String.valueOf(mPageNo));
        params.put("size", String.valueOf(20));
        params.put("place", "3");

        TangApi.sendRequest(mContext,  "https://api.app.example/im/api/v1/topics/list_recommended_topic.json", params,
                mApiResponseListener, false);
    }

    @Override
    protected void createView(LayoutInflater inflater, View view) {

    }

    @Override
    protected CursorAdapter createAdapter(int id) {
        return new CursorListAdapter(mContext, new TopicAdapter(mContext, null));
    }

    @Override
    protected boolean resolveJson(JSONObject response) {
        // With no context the NullPointerException is swallowed and resolver stays null, so
        // nothing is inserted and a non-empty page reports failure.
        ContentResolver resolver = null;
        try {
            resolver = mContext.getContentResolver();
        } catch (NullPointerException e) {
        }
        JSONObject dataJson = response.optJSONObject("data");
        if (dataJson != null) {
            boolean isOk = false;
            JSONArray jsonArray = dataJson.optJSONArray("topics");
            if (jsonArray != null) {
                int length = jsonArray.length();

                // An empty topic array counts as success, so the request time is still stored.
                if (length == 0) {
                    isOk = true;
                } else {
                    ContentValues[] contentValues = new ContentValues[length];
                    for (int i = 0; i < length; i++) {
                        // Each array element wraps a topic object plus a separately encoded JSON
                        // string under data that holds the summary and picture.
                        JSONObject jsonObject_ = jsonArray.optJSONObject(i);
                        JSONObject jsonObject = jsonObject_.optJSONObject("topic");
                        ContentValues value = new ContentValues();
                        value.put("category",
                                jsonObject.optString("tag_id"));
                        value.put("category_id",
                                jsonObject.optString("category_id"));
                        value.put("channel",
                                jsonObject.optString("channel"));
                        value.put("create_time",
                                jsonObject.optString("created_at"));
                        value.put("topic_id", jsonObject.optString("id"));
                        value.put("reply_size",
                                jsonObject.optString("reply_size"));
                        value.put("title", jsonObject.optString("title"));
                        value.put("type", jsonObject.optString("type"));
                        value.put("praise_size",
                                jsonObject.optString("like_num"));
                        value.put("update_time",
                                jsonObject.optString("updated_at"));
                        value.put("view_size",
                                jsonObject.optString("view_size"));
                        // Each row is stamped with the local time it was parsed.
                        value.put("request_time",
                                System.currentTimeMillis());
                        // If the nested data string or its pic object is missing or malformed, the
                        // exception is caught and the row keeps whatever was put before the
                        // failure; with no pic object, for example, it gets the summary but no
                        // image columns.
                        try {
                            JSONObject inJson = new JSONObject(
                                    jsonObject_.optString("data"));
                            JSONObject pic = inJson.optJSONObject("pic");
                            value.put("summary", inJson.optString("desc"));
                            value.put("topic_image",
                                    pic.optString("url"));
                            value.put("image_width",
                                    pic.optInt("w"));
                            value.put("image_height",
                                    pic.optInt("h"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // 用户信息
                        JSONObject user = jsonObject.optJSONObject("user");
                        // User columns are added only when the topic carries a user object.
                        if (user != null) {
                            value.put(
                                    "areas_of_expertise",
                                    user.optString("areas_of_expertise"));
                            value.put("head_icon",
                                    user.optString("head_icon"));
                            value.put("user_id", user.optString("id"));
                            value.put("location",
                                    user.optString("location"));
                            value.put("nick_name",
                                    user.optString("nick_name"));
                            value.put("user_title",
                                    user.optString("title"));
                        }
                        // list_ids holds the row's own topic id.
                        value.put("list_ids",
                                value.getAsString("topic_id"));
                        // Only the first row of the batch carries list_type, category_type and, on
                        // page 1, first_page.
                        if (i == 0) {
                            // 列表类型
                            if(mPageNo == 1){
                                value.put("first_page",true);
                            }
                            value.put("list_type", 1000);
                            value.put("category_type", mTag);
                        }
                        contentValues[i] = value;
                    }
                    // Success requires the provider to report at least one inserted row.
                    if (resolver != null) {
                        int bulkInsert = resolver.bulkInsert(
                                TopicIds.contentUri, contentValues);
                        if (bulkInsert > 0) {
                            isOk = true;
                        }
                    }
                }
            }
            // On success the time and page are saved under keys built from mTag; commit writes
            // them synchronously before returning.
            if (isOk && mContext != null) {
                SharedPreferences.Editor editor = PrefHelper.getRequestPrefs(mContext).edit();
                editor.putLong(
                        "prefs_topic_list_last_request_" + mTag,
                        System.currentTimeMillis());
                editor.putInt("prefs_topic_list_current_page_" + mTag, mPageNo);
                editor.commit();
            }
            return isOk;
        }
        // A response without a data object is a failure.
        return false;
    }

    @Override
    protected void itemClicked(int position, Cursor cursor) {
        // Reads the id as a string from the cursor, which is already moved to the clicked row.
        String topicId = cursor.getString(cursor.getColumnIndex("topic_id"));
        startActivity(new Intent(mContext, ForumDetailActivity.class).putExtra("topic_id",topicId));
    }

    @Override
    protected Loader createLoader(int id, Bundle args) {
        // Selects rows with list_type 1000 and this fragment's tag; a null sort order leaves
        // ordering to the provider.
        return new CursorLoader(mContext, TopicIds.contentUri, null, "list_type"
                + "=? AND " + "category_type" + "=? ", new String[]{String.valueOf(1000),
                mTag}, null);
    }

    @Override
    protected void setEmptyDataView() {
        // Uses the text variant, so the empty view shows this message and no longer retries on
        // tap.
        setEmptyView("暂无数据");
    }
}
