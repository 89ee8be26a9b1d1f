/*
 * Lists forum topics for one user, chosen by the numeric tag that requestData switches on (3000,
 * 3002 or 3003). requestData sends one page to the server, and resolveJson writes that page into
 * the TopicIds provider with list_type 1000 and category_type set to the tag. The CursorLoader
 * reads back on that same pair, and tapping a row opens its topic. The user whose lists are shown
 * is kept in a static field that the factories set, so it is shared by every instance and the most
 * recent factory call decides it for all of them.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.adapter.ForumReplyAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonDetailListFragment extends BaseCursorListFragment {

    private int point;

    //我的关注 tag == 3000
    //我发起的 tag == 3002
    //我参与的 tag == 3003
    private static String mUserID = null;

    /**
     * Clears the shared user id, so requests fall back to the logged-in user and the empty view
     * shows plain text instead of a tag image.
     */
    public static BaseCursorListFragment newInstance(int point) {
        mUserID = null;
        return newInstance(17, String.valueOf(point), R.layout.base_fragment_item_layout1, new PersonDetailListFragment());
    }

    /**
     * Stores the id in the static field, so this also changes the user for any instance already
     * created.
     */
    public static BaseCursorListFragment newInstance(int point, String userID) {
        mUserID = userID;
        return newInstance(17, String.valueOf(point), R.layout.base_fragment_item_layout1, new PersonDetailListFragment());
    }

    @Override
    protected void createView(LayoutInflater inflater, View view) {
        mListView.setBackgroundColor(getResources().getColor(R.color.cash_item_bg));
        setTopEnable(true);
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Selects the rows resolveJson writes and the empty-page delete removes, matched on list
        // type 1000 plus this fragment's tag.
        return new CursorLoader(
                mContext,
                ProviderContract.TopicIds.contentUri,
                null,
                "list_type=? AND category_type=? ",
                new String[]{String.valueOf(1000), mTag},
                null);
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        return new ForumReplyAdapter(mContext, null, mTag);
    }

    @Override
    protected void itemClicked(Cursor c) {
        // A topic_id containing "praise" has its first six characters cut before opening, so
        // "praise42" opens topic "42"; any other id opens unchanged in the same activity.
        String list_id = c.getString(c.getColumnIndex("topic_id"));
        if (list_id.contains("praise")) {
            list_id = list_id.substring(6, list_id.length());
            Intent intent = new Intent(mContext, ForumDetailActivity.class);
            intent.putExtra("topic_id", list_id);
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(mContext, ForumDetailActivity.class);
        intent.putExtra("topic_id", list_id);
        startActivity(intent);
    }

    @Override
    protected void requestData() {
        // Nothing is sent unless the user is logged in, and a tag outside the three cases also
        // sends nothing.
        Map<String, String> params = new HashMap<String, String>();
        String url = null;

        // The session key is added only when a token exists, while the rest of the request still
        // goes out without it.
        if (!TextUtils.isEmpty(UserManager.getUserToken())) {
            params.put("user_session_key", UserManager.getUserToken());
        }
        if (UserManager.getCurrentUser().isLogin()) {
            //personal
            if (!TextUtils.equals(UserManager.getUserId(), mUserID) && !TextUtils.isEmpty(mUserID)) {
                params.put("user_id", mUserID);
            } else {
                params.put("user_id", UserManager.getUserId());
            }
            params.put("page", String.valueOf(mPageNo));
            params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
            params.put("platform", "2");
            // The tag picks the endpoint, while page, size and user parameters are the same for
            // all three.
            switch (Integer.parseInt(mTag)) {
                case 3000:
                    url = "https://api.prod.example/im/api/v1/topics/list_my_focus_topic.json";
                    TangApi.sendRequest(mContext, url, params, mApiResponseListener, false);
                    break;
                case 3002:
                    url = "https://api.prod.example/im/api/v1/topics/list_my_create_topic.json";
                    TangApi.sendRequest(mContext, url, params, mApiResponseListener, false);
                    break;
                case 3003:
                    url = "https://api.prod.example/im/api/v1/topics/list_my_join_topic.json";
                    TangApi.sendRequest(mContext, url, params, mApiResponseListener, false);
                    break;
            }
        }
    }

    @Override
    protected boolean canRequest(boolean hasMoreData, boolean hasError, long lastRequestTime2) {
        // Every request is allowed, whatever the more-data, error or last-request-time arguments
        // say.
        return true;
    }

    @Override
    protected boolean resolveJson(JSONObject json) {
        // Stays false unless the provider reports that at least one row was inserted.
        boolean ret = false;
        ContentResolver resolver = null;
        try {
            // If the context is null the resolver stays null and the page is parsed but never
            // stored.
            resolver = mContext.getContentResolver();
        } catch (NullPointerException e) {
        }

        JSONObject data = json.optJSONObject("data");

        // A response lacking the data object or its topics array counts as a failed request.
        if (null == data) {
            return false;
        }
        JSONArray list = data.optJSONArray("topics");
        if (null == list) {
            return false;
        }
        int len = list.length();
        // On page 1 an empty list wipes this list's cached rows so stale topics disappear, while
        // on a later page an empty list just marks the end.
        if (0 == len) {
            if (mPageNo == 1) {
                try {
                    mContext.getContentResolver().delete(
                            ProviderContract.TopicIds.contentUri,
                            "list_type=? AND category_type=?",
                            new String[]{String.valueOf(1000),
                                    mTag});
                } catch (Exception e) {
                }
                setEmptyDataView();//数据为空
            } else {
                return true;//请求有效
            }
            return false;//请求失败
        }

        // Builds one row per topic; optString yields "" and optInt yields 0 for missing keys, so
        // absent fields become empty text or zero, not nulls.
        ContentValues[] values = new ContentValues[len];

        for (int i = 0; i < len; i++) {
            JSONObject topic = list.optJSONObject(i);

            ContentValues value = new ContentValues();

            value.put("category", topic.optString("category"));
            value.put("category_id", topic.optString("category_id"));
            value.put("channel", topic.optString("channel"));
            value.put("create_time", topic.optString("created_at"));
            value.put("topic_id", topic.optString("id"));
            value.put("reply_size", topic.optString("reply_size"));
            value.put("title", topic.optString("title"));
            value.put("type", topic.optString("type"));
            value.put("update_time", topic.optString("updated_at"));
            value.put("view_size", topic.optString("view_size"));
            // Each row is stamped with the time it was parsed.
            value.put("request_time", System.currentTimeMillis());
            value.put("order_num", topic.optInt("order_num"));
            //summary 内容
            try {

                // summary is itself a JSON string; when empty, all three image columns are set to
                // "".
                String summary = topic.optString("summary");
                if (TextUtils.isEmpty(summary)) {
                    value.put("image_url_1", "");
                    value.put("image_url_2", "");
                    value.put("image_url_3", "");
                } else {
                    JSONObject summaryObject = new JSONObject(topic.optString("summary"));
                    JSONArray imagesArray = null;
                    try {
                        // If images is not valid JSON the array stays null, the length read below
                        // throws, and the outer catch leaves this row without image columns.
                        imagesArray = new JSONArray(summaryObject.optString("images"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.equals("summary", "summary")) {
                        value.put("title", summaryObject.optString("text"));
                    }
                    String[] imagesURL = new String[3];
                    // At most three images are kept; with 5 images only the first 3 are read, and
                    // with 2 the third slot stays null.
                    int length = imagesArray.length() > 3 ? 3 : imagesArray.length();
                    for (int j = 0; j < length; j++) {
                        // Each image entry is parsed from its string form before its url is taken.
                        JSONObject imgObject = new JSONObject(imagesArray.optString(j));
                        imagesURL[j] = imgObject.optString("url");
                    }

                    value.put("image_url_1", imagesURL[0]);
                    value.put("image_url_2", imagesURL[1]);
                    value.put("image_url_3", imagesURL[2]);
                }
            } catch (Exception e) {
            }

            // Author columns are filled only when the topic has a user object.
            JSONObject user = topic.optJSONObject("user");
            if (null != user) {
                value.put("areas_of_expertise", user.optString("areas_of_expertise"));
                value.put("head_icon", user.optString("head_icon"));
                value.put("user_id", user.optString("id"));
                value.put("location", user.optString("location"));
                value.put("nick_name", user.optString("nick_name"));
                value.put("user_title", user.optString("title"));
            }

            // list_ids copies the topic id parsed above.
            value.put("list_ids", value.getAsString("topic_id"));
            // Only the batch's first row carries list_type and category_type, and on page 1 it
            // also gets first_page set to true.
            if (i == 0) {
                if (mPageNo == 1) {
                    value.put("first_page", true);
                }
                value.put("list_type", 1000);
                value.put("category_type", mTag);
            }
            values[i] = value;
        }
        if (null != resolver) {
            // bulkInsert returns the number of rows written, so ret turns true only when at least
            // one was stored.
            int num = resolver.bulkInsert(ProviderContract.TopicIds.contentUri, values);
            if (num > 0) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    protected void setEmptyDataView() {
        // Only shows the empty view: the list calls this for an empty cursor, which may have been read just
        // before a fresh page was written, so the cached rows are deleted where an empty page arrives instead.
        if (mUserID != null) {
            // Tag images are used only when a user id was passed, even an empty one; 3003 and any
            // other tag get the comments image.
            if (Integer.parseInt(mTag) == 3000) {
                setEmptyImageRes(R.drawable.empty_collection_view);
            } else if (Integer.parseInt(mTag) == 3002) {
                setEmptyImageRes(R.drawable.empty_forum_view);
            } else {
                setEmptyImageRes(R.drawable.empty_comments_view);
            }
            setEmptyTextView();
        } else {
            setEmptyView("暂无数据");
        }
    }
}
