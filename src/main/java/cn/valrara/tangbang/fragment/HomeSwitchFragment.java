/*
 * Shows the home recommended feed as a cursor-backed list. requestData fetches a page of
 * recommended items, and resolveJson turns each item into a row that is bulk-inserted into the
 * TopicIds provider table. The CursorLoader from createLoader reads back the rows tagged with list
 * type 1000 and category "10", and TopicAdapter displays them. When the view is built, the
 * fragment also refreshes the forum tag list at most once a day, storing the tags plus one fixed
 * extra label in the Label table. Clicking a row opens an article page or a forum topic page
 * depending on its category, and an article click also raises its stored view count.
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
import cn.valrara.tangbang.adapter.TopicAdapter;
import cn.valrara.tangbang.activity.ArticleDetailActivity;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.TangApi;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeSwitchFragment extends BaseCursorListFragment {

    /**
     * Width-to-height ratio for buttons: the height is the width divided by 0.9, so buttons come
     * out slightly taller than wide.
     */
    private static final float SCALE = 0.9f; 
    private int mButtonWidth;  
    private int mButtonHeight;
    /**
     * Serves both as the category_type value the loader filters on and, parsed as the number 10,
     * as the loader id set in onCreate.
     */
    public static final String HOME_RECOMMEND_TAG = "10";
    public static final String[] HOME_PLATE_TAG_IDS = {"11","10","4","3","7"};
    /**
     * Handles the tag-list response. On failure nothing is stored, so the 24-hour timestamp stays
     * unchanged and the next createView sends the request again.
     */
    protected ApiResponseListener mTagResponseListener = new ApiResponseListener() {

        @Override
        public void onFail(String errorMsg) {
        }

        @Override
        public void onResponse(JSONObject response, Map<String, String> params) {
            if (response != null) {
                JSONObject result = response.optJSONObject("result");
                if ("OK".equalsIgnoreCase(result.optString("status"))) {
                    JSONObject data = response.optJSONObject("data");
                    JSONArray jsonArray = data.optJSONArray("tags");
                    if (jsonArray != null) {
                        // The timestamp is saved only when a tags array is present; requestLabel
                        // compares against it to decide whether to ask again.
                        PrefHelper.putRequestLong(mContext, "prefs_request_lable",System.currentTimeMillis());
                        //预留位，用来放"涨知识"
                        int length = jsonArray.length();
                        // Three or more tags get one extra slot for the fixed label. For example,
                        // 5 tags give an array of 6, while 2 tags give an array of 2 and no fixed
                        // label.
                        length = length < 3 ? length : length + 1;
                        
                        ContentValues[] cvArr = new ContentValues[length];
                        JSONObject jsonObject = null;
                        ContentResolver resolver = mContext.getContentResolver();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // The fixed label always lands in slot 3. It is added when index 3 is
                            // reached, or at index 2 when there are exactly 3 tags, so 3 tags fill
                            // slots 0, 1 and 2 with the label last.
                            if (i == 3 || (jsonArray.length() == 3 && i == 2)) {
                                ContentValues labelIndexValues = new ContentValues();
                                labelIndexValues.put("label_id", "10000");
                                labelIndexValues.put("label_name", "涨知识");
                                labelIndexValues.put("type", "3000");
                                cvArr[3] = labelIndexValues;
                            }
                            ContentValues values = new ContentValues();
                            jsonObject = jsonArray.optJSONObject(i);
                            values.put("label_id", jsonObject.optString("id"));
                            values.put("label_name", jsonObject.optString("name"));
                            values.put("label_pic", jsonObject.optString("icon"));
                            values.put("type", "3000");

                            // With at least 5 tags they are reordered rather than copied in place. With 5 tags the
                            // slots hold tag0, tag1, tag4, the reserved entry, tag2 and tag3; from
                            // tag 5 on, each tag moves up one slot (tag5 goes to 6).
                            if (i == 2 && jsonArray.length() > 4) {
                                cvArr[4] = values;
                            } else if(i == 3 && jsonArray.length() > 4){
                                cvArr[5] = values;
                            }else if (i == 4) {
                                cvArr[2] = values;
                            }else {
                                // With 3 or 4 tags the order is kept, and any tag after index 2
                                // shifts up one slot past the fixed label. For example, 4 tags
                                // fill slots 0, 1, 2 and 4, with the label in slot 3.
                                cvArr[i < 3 ? i : i + 1] = values;
                            }
                        }
                        if (resolver != null) {
                            if (resolver.bulkInsert(ProviderContract.Label.contentUri, cvArr) > 0) {
                            }
                        }
                    }
                }
            }
        }
    };
    
    public static HomeSwitchFragment newInstance() {
        return newInstance(R.layout.fragment_home_layout, new HomeSwitchFragment());
    }
    
    /**
     * Stores the layout id in the arguments under "layoutResId". A null fragment is returned
     * unchanged, without arguments.
     */
    public static HomeSwitchFragment newInstance(int layoutResId, HomeSwitchFragment fragment) {
        if (null != fragment) {
            Bundle bundle = new Bundle();
            bundle.putInt("layoutResId", layoutResId);
            fragment.setArguments(bundle);
        }
        
        return fragment;
    }
    
    /**
     * 请求标签
     */
    private void requestLabel() {
        long nowMillis = System.currentTimeMillis();
        long lastRequestTime = PrefHelper.getRequestLong(mContext,
                "prefs_request_lable", 0L);
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, so tags are requested at most once a day. When no
        // time is stored, the default of 0 makes the first call always send.
        if (nowMillis - lastRequestTime > 24 * 60 * 60 * 1000) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "-1");
            TangApi.sendRequest(mContext,
                    "https://api.example/im/api/v1/topics/list_topic_tag.json", params,
                    mTagResponseListener, false);
        }
    }

    @Override
    protected void createView(LayoutInflater layoutInflater,
            View view) {
        requestLabel();

        // For example, a 1080-pixel-wide screen gives buttons 270 pixels wide and 300 pixels high.
        mButtonWidth =(int)(AppConfig.screenWidth / 4);
        mButtonHeight = (int) (mButtonWidth / SCALE);
    }
    
    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        return new TopicAdapter(mContext, null, true);
    }

    @Override
    protected Loader<Cursor> createLoader(int loaderId, Bundle args) {
        // Reads only rows with list_type 1000 and category_type "10", the same values resolveJson
        // writes on the first row of each batch.
        return new CursorLoader(mContext, ProviderContract.TopicIds.contentUri, null,
                "list_type=? AND category_type=? ", new String[] { String.valueOf(1000), HOME_RECOMMEND_TAG }, null);
    }

    @Override
    protected void itemClicked(Cursor cursor) {
        String category = cursor.getString(cursor.getColumnIndex("category"));
        String topic_id = cursor.getString(cursor.getColumnIndex("topic_id"));
        // Category "0" marks articles, which resolveJson assigns to items without a topic object;
        // for those rows the content column holds the article URL.
        if (TextUtils.equals("0", category)) {
            String content = cursor.getString(cursor.getColumnIndex("content"));
            startActivity(new Intent(mContext, ArticleDetailActivity.class).putExtra("url", content)
                    .putExtra("article_id", topic_id).putExtra("image", cursor.getString(cursor.getColumnIndex("images")))
                    .putExtra("article_title", cursor.getString(cursor.getColumnIndex("title"))));
            // Raises the view count in the Topic table by one from the value in the cursor, so 41
            // becomes 42; the update matches rows by topic_id.
            int size = cursor.getInt(cursor.getColumnIndex("view_size"));
            ContentValues values = new ContentValues(1);
            values.put("view_size", size + 1);
            mContext.getContentResolver().update(ProviderContract.Topic.contentUri,
                    values, "topic_id=?", new String[] { topic_id });
        } else {
            startActivity(new Intent(mContext, ForumDetailActivity.class).putExtra("topic_id", topic_id));
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses 10, parsed from HOME_RECOMMEND_TAG, as this list's loader id.
        mLoaderId = Integer.parseInt(HOME_RECOMMEND_TAG);
    }
    
    @Override
    protected void requestData() {
        Map<String,String> params = new HashMap<String,String>();
        // mPageNo and ITEMS_NUM_PER_PAGE are inherited, and the response goes to the inherited
        // mApiResponseListener rather than the tag listener.
        params.put("page", String.valueOf(mPageNo));
        params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
        TangApi.sendRequest(mContext, "https://api.example/im/api/v1/topics/list_index_recommended.json", params, mApiResponseListener,false);
    }
    
    @Override
    protected boolean resolveJson(JSONObject jsonObject) {
        JSONArray data = jsonObject.optJSONArray("data");
        int dataLen = data != null ? data.length() : 0;
        boolean flag = false;
        if (null != data) {
            // Only loading the first page clears the adapter's index map; later pages keep it.
            if (mPageNo == 1) {
                if (mAdapter != null) {
                    ((TopicAdapter)mAdapter).clearIndexMap();
                }
            }
            ContentValues[] cvArr = new ContentValues[dataLen];
            ContentResolver resolver = mContext.getContentResolver();
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject jsonObject2 = data.optJSONObject(i);
                    JSONObject topicObject = jsonObject2.optJSONObject("topic");
                    ContentValues values = new ContentValues();
                    // Items with a topic object are forum topics and copy the topic and author
                    // fields. Other items are articles: they get category "0" and carry their URL
                    // in content.
                    if (null != topicObject) {
                        values.put("category", topicObject.optString("tag_id"));
                        values.put("category_id", topicObject.optString("category_id"));
                        values.put("channel", topicObject.optString("channel"));
                        values.put("create_time", topicObject.optString("created_at"));
                        values.put("topic_id", topicObject.optString("id"));
                        values.put("reply_size", topicObject.optString("reply_size"));
                        values.put("title", topicObject.optString("title"));
                        values.put("type", topicObject.optString("type"));
                        values.put("praise_size", topicObject.optString("like_num"));
                        values.put("update_time", topicObject.optString("updated_at"));
                        values.put("view_size", topicObject.optString("view_size"));
                        values.put("share_size", topicObject.optString("share_num"));
                        values.put("request_time", System.currentTimeMillis());
                        
                        JSONObject object = topicObject.optJSONObject("user");
                        if (null != object) {
                            values.put("areas_of_expertise",
                                    object.optString("areas_of_expertise"));
                            values.put("head_icon", object.optString("head_icon"));
                            values.put("user_id", object.optString("id"));
                            values.put("location", object.optString("location"));
                            values.put("nick_name", object.optString("nick_name"));
                            values.put("voice_length", object.optString("gender"));
                            values.put("user_title", object.optString("title"));
                        }
                        
                    } else {
                        values.put("topic_id", jsonObject2.optString("article_id"));
                        values.put("title", jsonObject2.optString("title"));
                        values.put("view_size", jsonObject2.optString("view_size"));
                        values.put("category", "0");
                        values.put("content", jsonObject2.optString("url"));
                    }

                    // 解析图片
                    try {
                        // The "data" field holds a JSON string that is parsed again for the
                        // picture and summary. If it is not valid JSON or lacks "pic", the
                        // exception is caught below and the row is kept without image fields.
                        String regularPic = jsonObject2.optString("data");
                        if (!TextUtils.isEmpty(regularPic)) {
                            jsonObject2 = new JSONObject(regularPic);
                            JSONObject picObject = jsonObject2.optJSONObject("pic");
                            values.put("topic_image", picObject.optString("url"));
                            values.put("summary", jsonObject2.optString("desc"));
                            // Only articles copy the picture URL into images, which itemClicked
                            // passes on to the article page.
                            if (topicObject == null) {
                                values.put("images", picObject.optString("url"));
                            }
                            values.put("image_width",
                                    picObject.optInt("w"));
                            values.put("image_height",
                                    picObject.optInt("h"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // list_ids repeats the item's own id, the topic id or the article id.
                    values.put("list_ids",
                            values.getAsString("topic_id"));
                    // Only the first row of each batch carries list_type 1000 and category_type
                    // "10", and on page 1 it also carries first_page.
                    if (i == 0) {
                        if (mPageNo == 1) {
                            values.put("first_page", true);
                        }
                        values.put("list_type",
                                1000);
                        values.put("category_type",
                                HOME_RECOMMEND_TAG);
                    }
                    cvArr[i] = values;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (resolver != null) {
                // Returns true only if the provider reports at least one inserted row; a missing
                // data array leaves the result false.
                if (resolver.bulkInsert(ProviderContract.TopicIds.contentUri, cvArr) > 0) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    @Override
    protected void setEmptyDataView() {
        // Shows a fixed text message when the list has no rows.
        setEmptyView("暂无数据");
    }

}
