/*
 * Lists the signed-in user's favorite sports. requestData sends the session token, the current
 * page number and a page size of 20. resolveJson copies the returned "sports" array into the
 * SportsDetail provider table, and the CursorLoader from createLoader reads that same table into a
 * FavoriteSportAdapter. Tapping a row opens SportDetailActivity with that row's id.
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
import cn.valrara.tangbang.activity.SportDetailActivity;
import cn.valrara.tangbang.adapter.FavoriteSportAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏的运动
 *
 */
public class SportFavoriteFragment extends BaseCursorListFragment {

    private FavoriteSportAdapter expertGroupItemAdapter;

    public static BaseCursorListFragment newInstance() {
        return newInstance(27, null, R.layout.base_fragment_item_layout1,
                new SportFavoriteFragment());
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Storing the adapter in mCursorAdapter as well as returning it makes the base class's
        // cursor adapter and the displayed adapter the same object.
        mCursorAdapter = createCursorAdapter();
        return mCursorAdapter;
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        // Built with a null cursor, so rows appear only after the loader delivers one.
        expertGroupItemAdapter = new FavoriteSportAdapter(mContext, null);
        return expertGroupItemAdapter;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle bundle) {
        // There is no projection, selection or sort order, so every row of SportsDetail is shown;
        // this is the table resolveJson clears and fills.
        return new CursorLoader(mContext, ProviderContract.SportsDetail.contentUri, null, null, null, null);
    }

    @Override
    protected void createView(LayoutInflater inflater, View view) {
        mListView.setPadding(0, 0, 0, 0);
        // Hidden at first; resolveJson calls setEmptyDataView only when page 1 comes back empty.
        mEmptyView.setVisibility(View.GONE);

        mListView.setClickable(true);
        mListView.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void itemClicked(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("id"));
        Intent i = new Intent(mContext, SportDetailActivity.class);
        i.putExtra("SportId", id);
        startActivityForResult(i, 100);
    }

    @Override
    protected boolean canRequest(boolean isRefresh, boolean isPullDown, long lastRequestTime) {
        // Requests are allowed on every refresh and pull, however recently the last request was
        // made.
        return true;
    }

    @Override
    protected void requestData() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_session_key", UserManager.getUserToken());// 用户登录状态id
        params.put("page", String.valueOf(mPageNo));// 页数
        params.put("size", String.valueOf(20));// 每页条数
        TangApi.sendRequest(mContext, "https://api.prod.example/im/api/v1/tang/info/favorite_sport_list.json",
                params, mApiResponseListener, false);
    }

    @Override
    protected boolean resolveJson(JSONObject result) {
        // If mContext is null, the NullPointerException is swallowed and cr stays null; each
        // provider write below is then skipped and the method reaches the final return false.
        ContentResolver cr = null;
        try {
            cr = mContext.getContentResolver();
        } catch (NullPointerException e) {
        }

        JSONObject jsonObject = result.optJSONObject("data");
        JSONArray sports = jsonObject.optJSONArray("sports");
        if (sports != null) {
            int sportsLen = sports.length();
            // For an empty array, a later page returns true without touching the table. Page 1
            // deletes every cached row, and since delete returns a count of zero or more, it shows
            // the empty view and returns false; with a null resolver it falls through to false
            // with no empty view.
            if (sportsLen == 0) {
                if (mPageNo != 1) {
                    return true;
                } else if (cr != null && cr.delete(ProviderContract.SportsDetail.contentUri, null, null) >= 0) {
                    setEmptyDataView();
                    return false;
                }
            } else {
                ContentValues[] cvs = new ContentValues[sportsLen];

                for (int i = 0; i < sportsLen; i++) {
                    ContentValues cv = new ContentValues();

                    JSONObject mJSONObject = sports.optJSONObject(i);

                    // optString yields an empty string for a missing key, so absent fields are
                    // stored as blanks rather than skipped.
                    cv.put("id", mJSONObject.optString("id"));
                    cv.put("image_url", mJSONObject.optString("image_url"));
                    cv.put("image_url_circle",
                            mJSONObject.optString("image_url_circle"));
                    cv.put("name", mJSONObject.optString("name"));
                    cv.put("calory", mJSONObject.optString("calory"));

                    // Only the first row of page 1 is flagged: a page-1 response of three sports
                    // flags row 0, and page 2 flags none.
                    if (i == 0 && mPageNo == 1)
                        cv.put("first_page", true);
                    cvs[i] = cv;
                }
                // Returns true only when the provider reports at least one inserted row; zero
                // inserted rows or a null resolver give false.
                if (cr != null && cr.bulkInsert(ProviderContract.SportsDetail.contentUri, cvs) > 0)
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void setEmptyDataView() {
        setEmptyView("\u6682\u65e0\u6570\u636e");
    }
}
