/*
 * Shows the user's alarm messages from the server, page by page, through a local content provider.
 * requestData asks TangApi for one page of alarm logs. resolveJson writes each log and its sender
 * into ProviderContract.SugarMsg with a bulk insert, and the CursorLoader over that same URI feeds
 * AlertMsgAdapter, so rows reach the list only through the provider. Tapping a row opens the alarm
 * detail screen with the log id and the sender's id.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.AlertAlarmDetailActivity;
import cn.valrara.tangbang.adapter.AlertMsgAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class BloodTangAlertMsgFragment extends BaseCursorListFragment {

    public static BaseCursorListFragment newInstance() {
        return newInstance(29, String.valueOf(29), R.layout.base_fragment_item_layout1, new BloodTangAlertMsgFragment());
    }

    @Override
    protected boolean canRequest(boolean isRefresh, boolean isLoadMore, long lastRequestTime) {
        // Every refresh and load-more request is allowed, whatever the time of the last one.
        return true;
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        AlertMsgAdapter adapter = new AlertMsgAdapter(mContext, null);
        return adapter;
    }

    @Override
    protected Loader<Cursor> createLoader(int i, Bundle bundle) {
        return new CursorLoader(mContext, ProviderContract.SugarMsg.contentUri, null, null, null, null);
    }

    @Override
    protected void createView(LayoutInflater inflater, View rootView) {
        // The list fills the page edge to edge on white, and the empty view starts hidden until
        // setEmptyDataView shows it.
        mListView.setPadding(0, 0, 0, 0);
        mEmptyView.setVisibility(View.GONE);
        mListView.setClickable(true);
        mListView.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void itemClicked(Cursor cursor) {
        // Reads the id and friend_id columns that resolveJson stored, so these names must match
        // the provider's columns.
        String id = cursor.getString(cursor.getColumnIndex("id"));
        String friend_id = cursor.getString(cursor.getColumnIndex("friend_id"));
        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.putExtra("friend_id", friend_id);
        intent.setClass(mContext, AlertAlarmDetailActivity.class);
        startActivity(intent);
    }

    @Override
    protected void requestData() {
        // Requests page mPageNo with ITEMS_NUM_PER_PAGE items, passing mApiResponseListener to
        // receive the response.
        TangApi.getPushAlarmList(mContext, mPageNo, ITEMS_NUM_PER_PAGE, mApiResponseListener);
    }

    @Override
    protected boolean resolveJson(JSONObject jsonObject) {
        // A null context makes this lookup throw; the exception is caught, resolver stays null,
        // nothing is inserted and the method returns false.
        ContentResolver resolver = null;
        try {
            resolver = mContext.getContentResolver();
        } catch (NullPointerException e) {
        }
        JSONObject data = jsonObject.optJSONObject("data");
        if (data != null) {
            JSONArray array = data.optJSONArray("alarm_logs");
            if (array != null) {
                int length = array.length();
                // An empty first page shows the empty view and returns false; an empty later page
                // returns true with nothing inserted.
                if (length == 0) {
                    if (mPageNo == 1) {
                        setEmptyDataView();
                        return false;
                    }
                    return true;
                }
                ContentValues[] allContentValues = new ContentValues[length];
                for (int i = 0; i < length; i++) {
                    JSONObject alarm_log = array.optJSONObject(i);
                    JSONObject sender = alarm_log.optJSONObject("sender");
                    ContentValues values = new ContentValues();
                    values.put("id", alarm_log.optString("id"));
                    // friend_id holds the sender's id, the value later passed to the detail
                    // screen.
                    values.put("friend_id", sender.optString("id"));
                    values.put("content", alarm_log.optString("content"));
                    values.put("head_icon", sender.optString("head_icon"));
                    values.put("nick_name", sender.optString("nick_name"));
                    values.put("gender", sender.optString("gender"));

                    // Only the first row of page 1 carries first_page.
                    if (i == 0 && mPageNo == 1) {
                        values.put("first_page", true);
                    }
                    allContentValues[i] = values;
                }

                // True only when the provider reports at least one inserted row; a missing data
                // object or alarm_logs array also gives false.
                if (resolver != null && resolver.bulkInsert(ProviderContract.SugarMsg.contentUri, allContentValues) > 0) {
                    return true;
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
