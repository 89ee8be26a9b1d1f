/*
 * Shows the user's friend list, cached in the UserIds provider table, and returns the tapped
 * friend to the calling activity. requestData sends the session key to the friends endpoint.
 * resolveJson turns the response's data.users array into rows and bulk-inserts them. The
 * CursorLoader from createLoader reads back the rows matching list_type 2000 and category_type 28,
 * the same pair that resolveJson writes on the first row and uses when clearing. A tap packs the
 * row's nickname, id, icon and sex into a result intent with code 202 and finishes the activity.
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
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.adapter.FriendChooseAdapter;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.TangApi;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertFriendListFragment extends BaseCursorListFragment {
    public static BaseCursorListFragment newInstance() {
        // Load id 28 is the same number used as category_type in the loader and cache selections;
        // the tag is passed as null.
        return newInstance(28, null,
                R.layout.base_fragment_item_layout1, new AlertFriendListFragment());
    }

    private FriendChooseAdapter expertGroupItemAdapter;

    @Override
    protected boolean canRequest(boolean force, boolean isLoading, long interval) {
        // Overrides the base check so that a request is allowed every time, whatever the force
        // flag, loading state or interval.
        return true;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Stores the cursor adapter in mCursorAdapter as well as returning it, so one instance
        // serves as both the list adapter and the cursor adapter.
        mCursorAdapter = createCursorAdapter();
        return mCursorAdapter;
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        expertGroupItemAdapter = new FriendChooseAdapter(mContext, null);
        return expertGroupItemAdapter;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        return new CursorLoader(mContext, ProviderContract.UserIds.contentUri,
                null, "list_type=? AND category_type=? ", new String[]{String.valueOf(2000), String.valueOf(28)}, null);
    }

    @Override
    protected void createView(LayoutInflater inflater, View contentView) {
        mListView.setPadding(0, 0, 0, 0);
        // The empty view starts hidden here; setEmptyDataView supplies the message used when the
        // first page comes back empty.
        mEmptyView.setVisibility(View.GONE);
        mListView.setClickable(true);
        mListView.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void itemClicked(Cursor cursor) {
        Intent intent = new Intent();
        // These column names must match the keys resolveJson writes into each row.
        String userId = cursor.getString(cursor.getColumnIndex("user_id"));
        String nickName = cursor.getString(cursor.getColumnIndex("nick_name"));
        String headIcon = cursor.getString(cursor.getColumnIndex("head_icon"));
        String sex = cursor.getString(cursor.getColumnIndex("sex"));
        intent.putExtra("friend", nickName);
        intent.putExtra("id", userId);
        intent.putExtra("url", headIcon);
        intent.putExtra("sex", sex);
        // mContext is used as the host activity here; the caller reads result code 202 and the
        // extras friend, id, url and sex.
        mContext.setResult(202, intent);
        getActivity().finish();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
    }

    @Override
    protected void requestData() {

        HashMap<String, String> params = new HashMap<>();
        params.put("user_session_key", UserManager.getUserToken());
        params.put("platform","2");
        TangApi.sendRequest(mContext, "https://api.prod.example/im/api/v1/friends/list_friends.json", params,
                mApiResponseListener, false);
    }

    @Override
    protected boolean resolveJson(JSONObject response) {

        // If mContext is null, the NullPointerException is swallowed and the resolver stays null,
        // so every provider write below is skipped.
        ContentResolver contentResolver = null;
        try {
            contentResolver = mContext.getContentResolver();
        } catch (NullPointerException e) {
        }

        JSONObject jResult = response.optJSONObject("data");
        JSONArray jArray = jResult.optJSONArray("users");
        if (jArray != null) {
            int length = jArray.length();
            if (length == 0) {
                // An empty first page clears the cached friends for this list, shows the empty
                // message and returns false; an empty later page just returns true.
                if (mPageNo == 1) {

                    if (contentResolver != null && contentResolver.delete(
                            ProviderContract.UserIds.contentUri,
                            "list_type=? AND category_type=? ", new String[]{String.valueOf(2000), String.valueOf(28)}) > 0) {
                    }
                    setEmptyDataView();
                    return false;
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
                cv.put("user_id", jsonArticle.optString("id"));
                cv.put("nick_name", jsonArticle.optString("nick_name"));
                cv.put("head_icon", jsonArticle.optString("head_icon"));
                cv.put("sex", jsonArticle.optString("sex"));
                // list_ids repeats the row's own user id.
                cv.put("list_ids", cv
                        .getAsString("user_id"));
                // Only the first row carries list_type 2000 and category_type 28, plus first_page
                // when mPageNo is 1; the other rows hold just the user fields and list_ids.
                if (i == 0) {

                    if (mPageNo == 1) {
                        cv.put("first_page", true);
                    }
                    cv.put("list_type", 2000);
                    cv.put("category_type", 28);
                }

                cvs[i] = cv;
            }
            // Returns true only when a resolver was obtained and bulkInsert reports at least one
            // row; otherwise, including when the users array is missing, the method returns false.
            if (contentResolver != null
                    && contentResolver.bulkInsert(ProviderContract.UserIds
                    .contentUri, cvs) > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void setEmptyDataView() {
        setEmptyView("您还没有互相关注的好友噢，请先添加关注吧");
    }
}
