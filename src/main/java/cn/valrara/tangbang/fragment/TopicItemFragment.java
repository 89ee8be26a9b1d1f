/*
 * Lists forum topics for one tag. Each page of server results is written into the TopicIds content
 * provider, and the list shows them through a cursor loader filtered by list_type 1000 and the
 * current tag. requestData sends the page number and page size, and resolveJson turns the response
 * into provider rows and bulk-inserts them. The rank tag gets its own handling throughout: a
 * separate endpoint, a header that opens the rules screen, a white background, ten items per page,
 * a top-style adapter and a reload on every resume. Tapping a row opens the detail screen for that
 * row's topic_id.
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

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.TopicRuleActivity;
import cn.valrara.tangbang.adapter.ForumAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.widgets.MyRecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicItemFragment extends BaseCursorListFragment {

    /**
     * Argument key for whether a banner should be requested.
     */
    public static final String ARG_REQUEST_BANNER = "request_banner";

    /**
     * Tag ids as strings, compared with mTag; RANK_TAG_ID switches on the ranked-list behaviour
     * below.
     */
    public static final String DRAG_TAG_ID = "22";
    public static final String ESSENCE_TAG_ID = "26";
    public static final String NEW_TAG_ID = "0";
    public static final String HOT_TAG_ID = "27";
    public static final String FOLK_TAG_ID = "20";
    public static final String RANK_TAG_ID = "3";
    public static final String PRODUCT_TAG_ID = "24";
    public static final String TWO_TAG_ID = "1";

    /**
     * Writes the tag id, load id, layout id and banner flag into the arguments of the fragment
     * passed in and returns it. A null target is returned as null with nothing set.
     */
    public static BaseCursorListFragment newInstance(int loadId, String category_id, int layoutResId, boolean requestBanner, BaseCursorListFragment target) {
        if (target != null) {
            Bundle args = new Bundle(3);
            args.putString("tagId", category_id);
            args.putInt("load_id", loadId);
            args.putInt("layoutResId", layoutResId);
            args.putBoolean(ARG_REQUEST_BANNER, requestBanner);
            target.setArguments(args);
        }
        return target;
    }

    /**
     * Uses load id 10000, the default item layout and a banner request.
     */
    public static BaseCursorListFragment newInstance(String category_id) {
        BaseCursorListFragment target = new TopicItemFragment();
        return newInstance(10000, category_id, R.layout.base_fragment_item_layout1, true, target);
    }

    /**
     * Same defaults as the single-argument factory, but the caller chooses whether a banner is
     * requested.
     */
    public static BaseCursorListFragment newInstance(String category_id, boolean requestBanner) {
        BaseCursorListFragment target = new TopicItemFragment();
        return newInstance(10000, category_id, R.layout.base_fragment_item_layout1, requestBanner, target);
    }

    /**
     * The adapter starts with a null cursor, which the loader supplies later. The rank tag
     * switches it into top mode.
     */
    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        final ForumAdapter cursorAdapter = new ForumAdapter(mContext, null);
        if(TextUtils.equals(RANK_TAG_ID, mTag)){
            cursorAdapter.setTop(true);
        }
        return cursorAdapter;
    }

    /**
     * Matches the same list_type 1000 and category_type values that resolveJson writes on each
     * page's first row; no sort order is given.
     */
    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        return new CursorLoader(mContext, ProviderContract.TopicIds.contentUri, null,
                "list_type=? AND category_type=? ", new String[]{String.valueOf(1000), mTag}, null);
    }

    @Override
    protected void createView(final LayoutInflater inflater, View view) {
        // For the rank tag a full-width header is added whose text opens the rules screen through
        // onClick.
        if(TextUtils.equals(RANK_TAG_ID, mTag)){
            final View headView = inflater.inflate(R.layout.fragment_topic_rule_head_layout, null);
            headView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            headView.findViewById(R.id.header_text).setOnClickListener(this);
            mListView.addHeaderView(headView);
            mListView.setBackgroundColor(getResources().getColor(R.color.white));
            // Reduces the page size for the rank list; requestData sends this value as "size".
            ITEMS_NUM_PER_PAGE = 10;
        }else{
            mListView.setBackgroundColor(getResources().getColor(R.color.cash_item_bg));
        }
        setTopEnable(false);
    }

    public MyRecyclerView getRecycleView() {
        return mListView;
    }

    /**
     * Opens the topic detail with the row's topic_id and request code 100.
     */
    @Override
    protected void itemClicked(Cursor cursor) {
        String topicId = cursor.getString(cursor.getColumnIndex("topic_id"));
        startActivityForResult(new Intent(mContext, ForumDetailActivity.class).putExtra("topic_id", topicId), 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_text:
                startActivity(new Intent(mContext, TopicRuleActivity.class));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the rank list reloads each time the fragment resumes.
        if(TextUtils.equals(RANK_TAG_ID, mTag)){
            loadData(true, false);
        }
    }

    @Override
    protected void refresh() {
        super.refresh();
    }

    /**
     * The rank endpoint gets only page and size. Other tags also send tag_id and platform "2", and
     * the session key is added only when a token exists.
     */
    @Override
    protected void requestData() {
        final Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(mPageNo));
        params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
        if(TextUtils.equals(RANK_TAG_ID, mTag)){
            TangApi.sendRequest(mContext, "https://api.prod.app.example/im/api/v1/topics/list_topic_rank.json", params, mApiResponseListener, false);
        }else{
            params.put("tag_id", mTag);
            params.put("platform", "2");
            if(!TextUtils.isEmpty(UserManager.getUserToken())){
                params.put("user_session_key", UserManager.getUserToken());
            }
            TangApi.sendRequest(mContext, "https://api.prod.app.example/im/api/v1/topics/topic_list_tag.json", params, mApiResponseListener, false);
        }
    }

    /**
     * Returns true when the bulk insert added at least one row, or when a later page comes back
     * empty. It returns false for an empty first page, a missing "topics" array, a missing data
     * object or a failed insert.
     */
    @Override
    protected boolean resolveJson(JSONObject jsonObject) {
        // The resolver is fetched under a NullPointerException guard; if it stays null, the parsed
        // rows are not inserted and false is returned.
        ContentResolver resolver = null;
        try {
            resolver = mContext.getContentResolver();
        } catch (NullPointerException e) {
        }
        final JSONObject dataObj = jsonObject.optJSONObject("data");
        if (dataObj != null) {
            final JSONArray dataArr = dataObj.optJSONArray("topics");
            if (dataArr != null) {
                final int count = dataArr.length();
                // An empty first page deletes this tag's cached rows and shows the empty view. An
                // empty later page returns true and leaves the stored rows untouched.
                if(count == 0){
                    if(mPageNo == 1){
                        mContext.getContentResolver().delete(ProviderContract.TopicIds.contentUri, "list_type=? AND category_type=?",
                                new String[]{String.valueOf(1000), mTag});
                        setEmptyDataView();
                    }else{
                        return true;
                    }
                }else{
                    final ContentValues[] contentValuesArray = new ContentValues[count];
                    for (int i = 0; i < count; i++) {
                        final JSONObject object = dataArr.optJSONObject(i);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("category", object.optString("tag_id"));
                        contentValues.put("category_id", object.optString("category_id"));
                        contentValues.put("channel", object.optString("channel"));
                        contentValues.put("create_time", object.optString("created_at"));
                        contentValues.put("topic_id", object.optString("id"));
                        contentValues.put("reply_size", object.optString("reply_size"));
                        contentValues.put("title", object.optString("title"));
                        contentValues.put("type", object.optString("type"));
                        contentValues.put("update_time", object.optString("updated_at"));
                        contentValues.put("view_size", object.optString("view_size"));
                        contentValues.put("share_size", object.optString("share_num"));
                        // Each row is stamped with the current time in milliseconds when it is
                        // parsed.
                        contentValues.put("request_time", System.currentTimeMillis());
                        contentValues.put("order_num", object.optInt("order_num"));
                        contentValues.put("high_light", object.optInt("highlighted"));

                        contentValues.put("praised", object.optInt("liked"));
                        contentValues.put("collected", object.optInt("is_favorite"));


                        // "summary" is itself a JSON string. A parse error inside it is swallowed,
                        // which leaves that topic's image and summary columns unset, but the row
                        // is still inserted.
                        try{
                            if(TextUtils.isEmpty(object.optString("summary"))){
                                contentValues.put("image_url_1", "");
                                contentValues.put("image_url_2", "");
                                contentValues.put("image_url_3", "");
                            }else{
                                final JSONObject topicSummary = new JSONObject(object.optString("summary"));
                                if (topicSummary != null) {
                                    final String images = topicSummary.optString("images");
                                    if (!TextUtils.isEmpty(images)) {
                                        final JSONArray imagesArr = new JSONArray(images);
                                        if (imagesArr != null) {
                                            String[] image_uris = new String[3];
                                            // At most three image URLs are kept. Example: 5 images
                                            // fill all three slots from the first three, while 1
                                            // image leaves slots 2 and 3 as null.
                                            int length = imagesArr.length() > 3 ? 3 : imagesArr.length();
                                            for (int j = 0; j < length; j++) {
                                                final String imageStr = imagesArr.optString(j);
                                                final JSONObject imageJson = new JSONObject(imageStr);
                                                image_uris[j] = imageJson.optString("url");
                                            }
                                            contentValues.put("image_url_1", image_uris[0]);
                                            contentValues.put("image_url_2", image_uris[1]);
                                            contentValues.put("image_url_3", image_uris[2]);
                                        }
                                    }
                                    final String text = topicSummary.optString("text");
                                    if (!TextUtils.isEmpty(text)) {
                                        // Line breaks are removed from the summary text before it
                                        // is stored.
                                        contentValues.put("summary", text.replaceAll("\n", ""));
                                    }
                                }
                            }

                        }catch (Exception e){}

                        final JSONObject user = object.optJSONObject("user");
                        if (user != null) {
                            contentValues.put("areas_of_expertise", user.optString("areas_of_expertise"));
                            contentValues.put("head_icon", user.optString("head_icon"));
                            contentValues.put("user_id", user.optString("id"));
                            contentValues.put("numId", user.optString("no"));
                            contentValues.put("location", user.optString("location"));
                            contentValues.put("nick_name", user.optString("nick_name"));
                            contentValues.put("medal_image", user.optString("badge_icon"));
                            contentValues.put("voice_length", user.optString("gender"));
                            contentValues.put("user_title", user.optString("title"));
                            contentValues.put("user_medal_image", user.optString("badge_icon"));
                        }

                        // list_ids is set to the same value as topic_id.
                        contentValues.put("list_ids", contentValues.getAsString("topic_id"));
                        // Only the first row of each page carries list_type 1000 and the tag, and
                        // only page 1 also marks it first_page. Example: on page 2 with 20 topics,
                        // row 0 gets list_type and category_type without first_page, and rows 1 to
                        // 19 get neither.
                        if (i == 0) {
                            if (mPageNo == 1) {
                                contentValues.put("first_page", true);
                            }
                            contentValues.put("list_type", 1000);
                            contentValues.put("category_type", mTag);
                        }
                        contentValuesArray[i] = contentValues;
                    }
                    if (resolver != null && resolver.bulkInsert(ProviderContract.TopicIds.contentUri, contentValuesArray) > 0) {
                        return true;
                    }
                }
            }
        } else {
            // A response with no data object shows the empty view and falls through to return
            // false.
            setEmptyDataView();
        }
        return false;
    }

    @Override
    protected void setEmptyDataView(){
        setEmptyView("暂无数据");
    }

}
