/*
 * Shows the user's points log as a paged list backed by a content provider. requestData sends the
 * base class's mPageNo, a page size of 20 and the session key to the points log endpoint.
 * resolveJson turns the response's "data" array into rows and bulk-inserts them into
 * MissionHistory.contentUri. A CursorLoader on that same URI then feeds MissionHistoryAdapter, so
 * the rows appear through the loader and not directly from the response.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.adapter.MissionHistoryAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MissionHistoryFragment extends BaseCursorListFragment {

    public static BaseCursorListFragment newInstance() {
        return newInstance(13, null, R.layout.base_fragment_item_layout1, new MissionHistoryFragment());
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Queries every column with no selection or sort order, so the rows appear in whatever
        // order the provider returns them.
        return new CursorLoader(mContext,
                ProviderContract.MissionHistory.contentUri, null, null, null,
                null);
    }

    @Override
    protected void createView(LayoutInflater inflater, View convertView) {
        mListView.setClickable(true);
        mListView.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void itemClicked(Cursor cursor) {
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        return new MissionHistoryAdapter(mContext, null);
    }


    @Override
    protected boolean resolveJson(JSONObject dataJson) {
        // If "data" is missing, the method returns false without showing the empty view. An empty
        // array shows the empty view and also returns false.
        JSONArray array = dataJson.optJSONArray("data");
        boolean isSuccess = false;
        if (array != null) {
            int count = array.length();
            // The array is sized to count; if an element fails to parse, its slot stays null and
            // is still passed to bulkInsert.
            ContentValues[] valuesArray = new ContentValues[count];
            ContentResolver cr = mContext.getContentResolver();
            if (count <= 0) {
                setEmptyDataView();
            } else {
                for (int i = 0; i < count; i++) {
                    try {
                        JSONObject object = array.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("desc", object.optString("description"));
                        values.put("delta", object.optString("delta"));
                        values.put("create_time", object.optString("created_at"));
                        valuesArray[i] = values;
                        // The flag is added after the values are stored in the array, which still
                        // works because the array holds the same object. It marks only the first
                        // row of page 1.
                        if (i == 0 && mPageNo == 1)
                            values.put("first_page", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Success means the provider reported at least one inserted row.
                if (cr != null && cr.bulkInsert(ProviderContract.MissionHistory.contentUri, valuesArray) > 0) {
                    isSuccess = true;
                }
            }
        }
        return isSuccess;
    }


    @Override
    protected boolean canRequest(boolean isNextPage, boolean hasNextPage,long nextRequestTime) {
        // Requests are always allowed, whatever the paging state or timing.
        return true;
    }

    @Override
    protected void requestData() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", String.valueOf(mPageNo));
        params.put("size", String.valueOf(20));
        params.put("user_session_key", UserManager.getSessionKey());
        TangApi.sendRequest(mContext, "https://api.prod.example/im/api/v1/points/list_points_log.json", params,
                mApiResponseListener,false);
    }

    @Override
    protected void setEmptyDataView() {
        setEmptyView("暂无数据");
    }
}
