/*
 * Shows the user's badge progress as a two-column grid. requestData sends the session token, and
 * resolveJson turns each element of the reply's "data" array into a row of the Medal provider
 * table. createLoader reads back only rows for the local user id whose medal_level is "1", and
 * MedalWallAdapter draws them inside a GridRecyclerAdapter. Tapping a cell opens
 * MedalDetailActivity for that badge.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.adapter.MedalWallAdapter;
import cn.valrara.tangbang.activity.MedalDetailActivity;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.adapter.GridRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：勋章墙
 */
public class MedalWallFragment extends BaseCursorListFragment {

    /**
     * Holds the same adapter that createCursorAdapter returns, and is replaced each time that
     * method runs.
     */
    private MedalWallAdapter mMedalWallAdapter;

    public static BaseCursorListFragment newInstance() {

        return newInstance(21, null,
                R.layout.base_fragment_item_layout1, new MedalWallFragment());
    }

    @Override
    protected void requestData() {

        Map<String, String> params = new HashMap<>();
        params.put("user_session_key", UserManager.getUserToken());
        TangApi.sendRequest(mContext, "https://api.service.example/im/api/v1/badge/list_user_badge_progess.json",
                params, mApiResponseListener, false);
    }

    @Override
    protected boolean resolveJson(JSONObject resultJson) {

        // Becomes true only when bulkInsert reports more than zero inserted rows.
        boolean hasResult = false;
        ContentResolver resolver = mContext.getContentResolver();
        JSONArray medalArray = resultJson.optJSONArray("data");
        int medalLength = medalArray.length();

        ContentValues[] valuesArray = new ContentValues[medalLength];
        for (int i = 0; i < medalLength; i++) {
            JSONObject medalObject = medalArray.optJSONObject(i);
            ContentValues values = new ContentValues();
            // user_id comes from the reply, not from UserManager, so the loader lists these rows
            // only when the server's id equals the local one.
            values.put("user_id", medalObject.optString("user_id"));
            // Both level columns take the same "level" value and current_value takes
            // "target_value"; because the loader keeps medal_level "1", only level-1 entries
            // appear.
            values.put("user_current_level", medalObject.optString("level"));
            values.put("medal_level", medalObject.optString("level"));
            values.put("medal_group_id", medalObject.optString("badge_id"));
            values.put("current_value", medalObject.optString("target_value"));
            values.put("description", medalObject.optString("description"));
            // Only the first row of each batch carries the update flag.
            if (i == 0) {
                values.put("update", true);
            }
            valuesArray[i] = values;
        }
        if (resolver != null
                && resolver.bulkInsert(ProviderContract.Medal.contentUri, valuesArray) > 0) {
            hasResult = true;
        }

        return hasResult;
    }

    @Override
    protected void createView(LayoutInflater inflater, View view) {
        mListView.setPadding(0, 0, 0, 0);
        mEmptyView.setVisibility(View.GONE);
        mListView.setClickable(true);
        mListView.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {

        // The cursor adapter is stored in the inherited field before it is wrapped in the
        // two-column grid adapter.
        mCursorAdapter = createCursorAdapter();
        GridRecyclerAdapter gridRecyclerAdapter = new GridRecyclerAdapter(mContext, 2, mCursorAdapter);
        Resources res = mContext.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int leftMargin = res.getDimensionPixelOffset(R.dimen.medal_wall_left_margin);
        int midMargin = res.getDimensionPixelOffset(R.dimen.medal_wall_mid_margin);
        // Splits what remains after two outer margins and one middle gap between two columns. For
        // example, 1080 px wide with left 30 and mid 20 gives (1080 - 60 - 20) / 2 = 500 px per
        // cell, and integer division drops any odd pixel.
        int itemWidth = (screenWidth - leftMargin * 2 - midMargin) / 2;
        gridRecyclerAdapter.setItemSize(itemWidth, -2);
        gridRecyclerAdapter.setItemPadding(leftMargin, 0, midMargin, 0, midMargin);
        return gridRecyclerAdapter;
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        mMedalWallAdapter = new MedalWallAdapter(mContext, null);
        return mMedalWallAdapter;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {

        return new CursorLoader(mContext, ProviderContract.Medal.contentUri, null,
                "user_id=? AND medal_level =? ",
                new String[]{UserManager.getUserId(), "1"}, null);
    }

    @Override
    protected void itemClicked(Cursor cursor) {
        // medal_group_id holds the server's badge_id, which goes to the detail screen as the
        // "groupID" extra.
        String badgeId = cursor.getString(cursor.getColumnIndex("medal_group_id"));
        startActivity(new Intent(getActivity(), MedalDetailActivity.class).putExtra("groupID", badgeId));
    }

    @Override
    protected void setEmptyDataView() {
        setEmptyView("暂无数据");
    }

}
