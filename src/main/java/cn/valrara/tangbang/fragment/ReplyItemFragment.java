/*
 * Shows a paged list of the current user's replies, caching them in a content provider and reading
 * them back through a cursor loader. requestData posts the page request only when a user is logged
 * in, and resolveJson handles the response. resolveJson flattens each reply's JSON into
 * ContentValues: the content text, up to two image URLs and author fields. It bulk-inserts these
 * into ReplyIds, tagging the page's first row with list_type 5000 and the fragment tag, which is
 * what createLoader's selection matches. Tapping a row opens the detail screen for that row's
 * topic_id.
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
import cn.valrara.tangbang.adapter.ForumReplyAdapter3;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyItemFragment extends BaseCursorListFragment {

    /**
     * Tag value that setEmptyDataView checks to choose an image-based empty view instead of the
     * plain text one.
     */
    public static final int TAG_ID_MY_REPLY = 3006;

    /**
     * The tag id is stored as a string because it is later compared as mTag and used as a
     * selection argument; the loader id and layout go to the base fragment through the same
     * arguments.
     */
    public static BaseCursorListFragment newInstance(int tagId) {
        ReplyItemFragment fragment = new ReplyItemFragment();
        if (fragment != null) {
            Bundle b = new Bundle(3);
            b.putString("tagId", String.valueOf(tagId));
            b.putInt("load_id", 30000);
            b.putInt("layoutResId", R.layout.base_fragment_item_layout1);
            fragment.setArguments(b);
        }
        return fragment;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Rows are matched on list_type 5000 and the fragment tag, so resolveJson must write
        // exactly these two values for inserted rows to show up; no sort order is given.
        CursorLoader loader = new CursorLoader(mContext, ProviderContract.ReplyIds.contentUri,
                null,
                "list_type=? AND category_type=? ",
                new String[]{
                        String.valueOf(5000),
                        mTag
                },
                null);
        return loader;
    }

    @Override
    protected void createView(LayoutInflater inflater, View container) {
        mListView.setBackgroundColor(getResources().getColor(R.color.cash_item_bg));
        setTopEnable(true);
    }

    @Override
    protected void itemClicked(Cursor cursor) {
        // Relies on the cursor having a topic_id column, which resolveJson fills from each reply's
        // topic_id field.
        String forum_id = cursor.getString(cursor.getColumnIndex("topic_id"));
        startActivity(new Intent(mContext, ForumDetailActivity.class).putExtra("topic_id", forum_id));
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        // Starts with no cursor; rows come from the loader built in createLoader.
        return new ForumReplyAdapter3(mContext, null);
    }

    @Override
    protected void requestData() {
        Map<String, String> params = new HashMap<>();
        // The session key is added whenever a token exists, but the request is only sent for a
        // logged-in user; otherwise nothing is sent and resolveJson is never reached for this
        // page.
        if (!TextUtils.isEmpty(UserManager.getUserToken())) {
            params.put("user_session_key", UserManager.getUserToken());
        }
        if (UserManager.getCurrentUser().isLogin()) {
            params.put("page", String.valueOf(mPageNo));
            params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
            params.put("platform", String.valueOf(2));
            TangApi.sendRequest(mContext, "https://api.service.example/im/api/v1/topics/list_my_supported_reply.json", params, mApiResponseListener, false);
        }
    }

    @Override
    protected boolean resolveJson(JSONObject jsonObject) {
        // If getContentResolver throws, resolver stays null and the bulk insert further down is
        // skipped.
        ContentResolver resolver = null;
        try {
            resolver = mContext.getContentResolver();
        } catch (NullPointerException ex){

        }
        JSONObject dataObj = jsonObject.optJSONObject("data");
        if (dataObj != null) {
            JSONArray array = dataObj.optJSONArray("replies");
            if (array != null) {
                final int length = array.length();

                // An empty page 1 deletes this tag's cached rows and shows the empty view; an
                // empty later page changes nothing, so earlier pages stay listed.
                if (length == 0) {
                    if (mPageNo == 1) {
                        mContext.getContentResolver().delete(ProviderContract.ReplyIds.contentUri, "list_type=? AND category_type=?", new String[]{
                                String.valueOf(5000),
                                mTag
                        });
                        setEmptyDataView();
                    }
                    if (mPageNo == 1) {
                        setEmptyDataView();
                    }
                } else {
                    // One ContentValues per reply, filled at the same index as the JSON array.
                    ContentValues[] valuesArray = new ContentValues[length];

                    for (int index = 0; index < length; index++) {

                        JSONObject item = array.optJSONObject(index);
                        ContentValues values = new ContentValues();

                        values.put("comment_size", item.optString("comment_size"));
                        values.put("create_time", item.optString("created_at"));
                        values.put("reply_id", item.optString("id"));
                        values.put("support_size", item.optString("support_size"));
                        values.put("topic_id", item.optString("topic_id"));
                        values.put("floor", item.optString("floor"));

                        // The content field is itself a JSON string; if it fails to parse, the
                        // content and image columns are left unset for this row. Only the first
                        // two images are kept: with three images len is 2 and both columns get
                        // URLs; with one image image_url_2 stays null. A missing images array
                        // throws inside the inner try, so no image columns are set but the text is
                        // still stored.
                        try{
                            JSONObject obj = new JSONObject(item.optString("content"));
                            String text = obj.optString("text");
                            JSONArray imgaryy = null;
                            String[] imgstring = new String[2];
                            try {
                                imgaryy = obj.optJSONArray("images");
                                int len = imgaryy.length() > 2 ? 2 : imgaryy.length();
                                for (int i = 0; i < len; i++) {
                                    String strs = imgaryy.optString(i);
                                    JSONObject jsonObject1 = new JSONObject(strs);
                                    String urls = jsonObject1.optString("url");
                                    imgstring[i] = urls;
                                }
                                values.put("image_url_1", imgstring[0]);
                                values.put("image_url_2", imgstring[1]);
                            }catch (Exception e){

                            }
                            values.put("content", text);
                        }catch (Exception e){

                        }

                        JSONObject userObj = item.optJSONObject("user");
                        if (userObj != null)
                        {
                            values.put("areas_of_expertise", userObj.optString("areas_of_expertise"));
                            values.put("head_icon", userObj.optString("head_icon"));
                            values.put("user_id", userObj.optString("id"));
                            values.put("location", userObj.optString("location"));
                            values.put("medal_image", userObj.optString("badge_icon"));
                            values.put("nick_name", userObj.optString("nick_name"));
                            values.put("user_title", userObj.optString("title"));
                            values.put("user_role", userObj.optString("role_id"));
                            values.put("quote_reply_id", userObj.optString("gender"));
                            values.put("user_medal", userObj.optString("badge_icon"));
                        }

                        // list_ids repeats the reply id taken from the JSON id field.
                        values.put("list_ids", values.getAsString("reply_id"));

                        valuesArray[index] = values;

                        // the first row also carries the list type and category the loader selects on
                        if (index == 0) {
                            if (mPageNo == 1) {
                                values.put("first_page", true);
                            }
                            values.put("list_type", 5000);
                            values.put("category_type", mTag);
                        }
                    }

                    // All rows of the page are written in a single bulkInsert call.
                    if (resolver != null) {
                        int count = resolver.bulkInsert(ProviderContract.ReplyIds.contentUri, valuesArray);
                        if (count > 0) {
                        }
                    }
                }
            }
        }
        // Returns false on every path, whether the page was empty, parsed or missing its data
        // object.
        return false;
    }

    @Override
    protected void setEmptyDataView() {
        // mTag holds the tag as a string, so the constant is converted before comparing.
        if (TextUtils.equals(mTag, String.valueOf(TAG_ID_MY_REPLY))) {
            setEmptyImageRes(R.drawable.empty_like_view);
            setEmptyTextView();
        } else {
            setEmptyView("暂无数据");
        }
    }
}
