/*
 * Lists the articles for one tag, or, for tag "99", the favorite articles of a user, and caches
 * them in the ArticleIds provider table. Each list is keyed by list_type 4000 and a category_type
 * made by appending the user id to the tag. For example, tag "99" with user "15" uses "9915", and
 * a plain tag such as "3" with no user id uses "3". requestData picks the endpoint by tag,
 * resolveJson writes the page of results under that key, and createLoader reads the same key back.
 * Tapping an article opens ArticleDetailActivity and raises its local read count.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.adapter.ArticleAdapter;
import cn.valrara.tangbang.adapter.TopicAdapter2;
import cn.valrara.tangbang.activity.ArticleDetailActivity;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.TangApi;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleItemFragment extends BaseCursorListFragment {
    /**
     * This tag value switches the requests, the request check and the empty view over to the
     * favorites list.
     */
    public static final String MY_TAG = "99";
    /**
     * Holds an empty string when no user id was given, so it then adds nothing to category_type.
     */
    private String mUserId;
    private static final String ARG_USER_ID = "userId";
    /**
     * Builds the fragment through the base factory with load id 20000 and no user id.
     */
    public static BaseCursorListFragment newInstance(String tagId) {
        return newInstance(20000, tagId,
                R.layout.base_fragment_item_layout1, new ArticleItemFragment());
    }

    public static BaseCursorListFragment newInstance(String tagId, String userId) {
        ArticleItemFragment fragment = new ArticleItemFragment();
        if (fragment != null) {
            // Stores the tag, load id 20000, user id and layout under their argument keys;
            // createView reads the user id back.
            Bundle args = new Bundle(3);
            args.putString("tagId", tagId);
            args.putInt("load_id", 20000);
            args.putString(ARG_USER_ID, userId);
            args.putInt("layoutResId",
                    R.layout.base_fragment_item_layout1);
            fragment.setArguments(args);
        }
        Log.d("Lib.Fragment", "DataItemFragment created "
                + 20000 + " ,tagId " + tagId);
        return fragment;
    }

    @Override
    protected boolean canRequest(boolean force, boolean isLoading, long interval) {
        // Favorites are always allowed to request; other tags defer to the base decision.
        if (TextUtils.equals(MY_TAG, mTag)){
            return true;
        }
        return super.canRequest(force, isLoading, interval);
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        // Tag "0" uses TopicAdapter2 for its rows; every other tag, including "99", uses
        // ArticleAdapter.
        if (TextUtils.equals("0", mTag))
            return new TopicAdapter2(mContext, null);
        return new ArticleAdapter(mContext, null);

    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // category_type is mTag + mUserId, the same value resolveJson writes and deletes, so each
        // tag and user pair reads only its own cached rows.
        return new CursorLoader(mContext, ProviderContract.ArticleIds.contentUri,
                null, "list_type=? AND category_type=? ", new String[]{String.valueOf(4000), mTag + mUserId}, null);
    }

    @Override
    protected void createView(LayoutInflater inflater, View contentView) {
      // createLoader, requestData and resolveJson read mUserId, so they need this to have run
      // first; a missing or empty argument becomes "", which leaves the key as just the tag.
      mUserId = getArguments().getString(ARG_USER_ID);
      if (TextUtils.isEmpty(mUserId))
          mUserId = "";
    }

    @Override
    protected void itemClicked(Cursor cursor) {
        String articleId = cursor.getString(cursor.getColumnIndex("article_id"));
        // These column names must match what resolveJson stores; icon is sent as the image extra
        // and title as article_title.
        startActivity(new Intent(mContext, ArticleDetailActivity.class)
                .putExtra("url", cursor.getString(cursor.getColumnIndex("url")))
                .putExtra("article_id", articleId)
                .putExtra("image", cursor.getString(cursor.getColumnIndex("icon")))
                .putExtra("article_title", cursor.getString(cursor.getColumnIndex("title"))));

        // Adds one to the stored read count in the Article table, not ArticleIds, matched by
        // article_id; a view_size of 7 is written back as 8. No request is sent here.
        int readNum = cursor.getInt(cursor.getColumnIndex("view_size"));
        ContentValues values = new ContentValues(1);
        values.put("view_size", readNum + 1);
        mContext.getContentResolver().update(ProviderContract.Article
                .contentUri, values, "article_id=?", new String[]{articleId});
    }

    @Override
    protected void requestData() {
        if (TextUtils.equals(MY_TAG, mTag)){
            HashMap<String, String> params = new HashMap<>();
            params.put("user_session_key", UserManager.getUserToken());
            // With no user id, the favorites of the signed-in user are requested.
            params.put("user_id", TextUtils.isEmpty(mUserId)? UserManager.getUserId(): mUserId);
            params.put("platform","2");
            // page follows mPageNo and size is ITEMS_NUM_PER_PAGE, so each call asks for the
            // current page.
            params.put("page", String.valueOf(mPageNo));
            params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
            TangApi.sendRequest(mContext, "https://api.prod.example/im/api/v1/article/favorite_article_list.json", params,
                    mApiResponseListener, false);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(mPageNo));
        params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
        // Non-favorite tags are fetched by tag_id, without a session key.
        params.put("tag_id", mTag);
        params.put("platform","2");
        TangApi.sendRequest(mContext, "https://api.prod.example/im/api/v1/article/article_list_by_tag.json", params,
                mApiResponseListener, false);
    }

    @Override
    protected boolean resolveJson(JSONObject response) {
        ContentResolver contentResolver = null;
        // A null mContext leaves the resolver null, which skips every provider write below.
        try{
            contentResolver = mContext.getContentResolver();
        }catch (NullPointerException e){
        }
        JSONObject jResult = response.optJSONObject("data");
        // A missing data object or list array returns false without touching the cache.
        if (jResult == null){
            return false;
        }
        JSONArray jArray = jResult.optJSONArray("list");
        if (jArray == null){
            return false;
        }
        int length = jArray.length();
        if (length == 0) {
            // An empty first page shows the empty view and deletes this list's cached rows; both
            // delete outcomes return false. An empty later page returns true and deletes nothing,
            // so earlier rows stay.
            if (mPageNo == 1) {
                setEmptyDataView();
                if (contentResolver != null
                        && contentResolver.delete(ProviderContract.ArticleIds
                        .contentUri, "list_type=? AND category_type=? ", new String[]{String.valueOf(4000), mTag + mUserId}) > 0) {
                    return false;
                }else{
                    return false;
                }
            } else {
                return true;
            }
        }
        ContentValues[] cvs = new ContentValues[length];
        JSONObject jsonArticle;
        ContentValues cv;
        for (int i = 0; i < length; i++) {
            cv = new ContentValues();
            jsonArticle = jArray.optJSONObject(i);
            cv.put("category_id", jsonArticle.optString("category_id"));
            cv.put("create_time", jsonArticle.optString("created_at"));
            cv.put("article_id", jsonArticle.optString("id"));
            cv.put("order_num", jsonArticle.optString("order_num"));
            cv.put("title", jsonArticle.optString("title"));
            cv.put("url", jsonArticle.optString("url"));
            cv.put("icon", jsonArticle.optString("icon_url"));
            // view_size is stored as the string from the response; itemClicked reads it back with
            // getInt.
            cv.put("view_size", jsonArticle.optString("view_size"));
            // request_time records when this row was written, in milliseconds since the epoch.
            cv.put("request_time", System.currentTimeMillis());
            cv.put("list_ids", cv.getAsString("article_id"));
            // Only the first row carries list_type 4000 and category_type, plus first_page on page
            // 1; the rest hold only the article fields and list_ids.
            if (i == 0) {
                if (mPageNo == 1) {
                    cv.put("first_page", true);
                }
                cv.put("list_type", 4000);
                cv.put("category_type", mTag + mUserId);
            }

            cvs[i] = cv;
        }
        // Returns true only when a resolver exists and bulkInsert reports at least one inserted
        // row.
        if (contentResolver != null
                && contentResolver.bulkInsert(ProviderContract.ArticleIds
                .contentUri, cvs) > 0) {
            return true;
        }

        return false;
    }

    @Override
    protected void setEmptyDataView() {
        // Favorites get an image plus the text view; other tags get the plain "暂无数据" (no data yet)
        // message.
        if (TextUtils.equals("99", mTag)){
            setEmptyImageRes(R.drawable.empty_collection_view);
            setEmptyTextView();
        }else
            setEmptyView("暂无数据");
    }

}
