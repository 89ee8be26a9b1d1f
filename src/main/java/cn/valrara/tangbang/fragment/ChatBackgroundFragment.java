/*
 * Lets the user pick a chat background from a two-column grid of server images cached in the
 * BackGround provider table. requestData fetches pages of images, resolveJson stores them, and the
 * CursorLoader feeds them to BackgroundAdapter wrapped in a GridRecyclerAdapter. A tap in
 * itemClicked writes the new image to the local user row and to the in-memory user at once. The
 * server is told only once, from onDestroy, and only if anything changed. createView seeds the
 * current image, so it must run before any tap is compared against it.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.adapter.BackgroundAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.TangApi;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.adapter.GridRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatBackgroundFragment extends BaseCursorListFragment {


    /**
     * Set on the first tap that picks a different image and never cleared; it alone decides
     * whether onDestroy sends the update.
     */
    private boolean mIsChanged;
    private String mCurrentBackGround;//当前的背景图片
    private String mSelectedUrlString;//用户选择的背景图片

    public static BaseCursorListFragment newInstance() {
        return newInstance(15, null, R.layout.base_fragment_item_layout1,
                new ChatBackgroundFragment());
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        return new BackgroundAdapter(mContext, null);
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        return new CursorLoader(
                mContext, ProviderContract.BackGround.contentUri, null,
                null, null, null);
    }

    @Override
    protected void itemClicked(Cursor cursor) {
        try {
            // TextUtils.equals treats two nulls as equal, so tapping the image already in use does
            // nothing; updating mCurrentBackGround then makes a second tap on the newly chosen
            // image a no-op too.
            mSelectedUrlString = cursor.getString(cursor.getColumnIndex("pic"));
            if (!TextUtils.equals(mSelectedUrlString, mCurrentBackGround)) {
                mIsChanged = true;
                mCurrentBackGround = mSelectedUrlString;
                ContentValues contentValues = new ContentValues();
                contentValues.put("bg_image", mSelectedUrlString);
                // Persists the pick to the User2 row matching the current user id, then mirrors it
                // on the cached NewUser object, then redraws the grid. Any exception along the way
                // is printed and the remaining steps are skipped.
                mContext.getContentResolver().update(ProviderContract.User2.contentUri, contentValues, "user_id=?", new String[]{UserManager.getUserId()});
                NewUser NewUser = UserManager.getCurrentUser();
                NewUser.bgImage = mSelectedUrlString;
                mListView.getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected ApiResponseListener mSetBackGroundListener = new ApiResponseListener() {

        @Override
        public void onFail(String result) {
        }

        @Override
        public void onResponse(JSONObject jsonObject,
                               Map<String, String> responseHeaders) {
            if (jsonObject != null) {
                if ("OK".equalsIgnoreCase(jsonObject.optJSONObject("result").optString("status"))) {

                }
            }
        }
    };

    @Override
    protected void createView(LayoutInflater inflater, View view) {
        mListView.setClickable(true);
        mListView.setBackgroundColor(getResources().getColor(R.color.white));
        // Seeds the baseline that itemClicked compares against with the stored background, so a
        // first tap counts as a change only if it picks a different image.
        mCurrentBackGround = UserManager.getBgImage();
        setTopEnable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sending from onDestroy means several taps in one visit produce at most one request,
        // carrying whatever UserManager.getBgImage() returns at that moment.
        if (mIsChanged) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("user_session_key", UserManager.getUserToken());
            params.put("url", UserManager.getBgImage());
            TangApi.sendRequest(mContext, "https://api.forum-app.example/im/api/v1/chat/set_background_image.json", params, mSetBackGroundListener, false);
        }
    }

    /*-----------------------关于列表分布------------------------------------*/

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        // The cursor adapter is kept in mCursorAdapter and also wrapped in a two-column grid
        // adapter, which is what the list actually receives.
        mCursorAdapter = createCursorAdapter();
        GridRecyclerAdapter gridAdapter = new GridRecyclerAdapter(mContext,
                2, mCursorAdapter);
        Resources resources = mContext.getResources();
        int width = resources.getDisplayMetrics().widthPixels;

        int margin = resources.getDimensionPixelOffset(R.dimen.chat_background_margin);
        // Two columns share the screen width minus three margins (left, middle and right). On a
        // 1080-pixel screen with a 20-pixel margin, each cell gets (1080 - 60) / 2 = 510 pixels.
        int pixels = (width - margin * 2 - margin) / 2;
        gridAdapter.setItemSize(pixels, -2);
        gridAdapter.setItemPadding(margin, 0, margin, 0, margin);
        return gridAdapter;
    }

    @Override
    protected void requestData() {
        Map<String, String> params = new HashMap<String, String>();
        // Paged request: page comes from mPageNo and size from ITEMS_NUM_PER_PAGE.
        params.put("page", String.valueOf(mPageNo));
        params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
        TangApi.sendRequest(mContext, "https://api.forum-app.example/im/api/v1/chat/list_background_image.json", params, mApiResponseListener, false);
    }

    @Override
    protected boolean resolveJson(JSONObject jsonObject) {
        boolean isNewData = false;
        JSONArray dataArray = jsonObject.optJSONArray("data");
        if (dataArray != null) {
            int dataSize = dataArray.length();

            ContentValues[] contentValues = new ContentValues[dataSize];
            ContentResolver resolver = mContext.getContentResolver();
            // An empty array shows the empty view and leaves isNewData false; a missing data array
            // also returns false, without touching the view.
            if (dataSize <= 0) {
                setEmptyDataView();
            } else {
                for (int i = 0; i < dataSize; i++) {
                    try {
                        JSONObject newStudentJson = dataArray.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("bg_id", newStudentJson.optString("id"));
                        values.put("pic", newStudentJson.optString("url"));
                        contentValues[i] = values;
                        // Only the first row of page 1 gets first_page. The flag still reaches the
                        // array because contentValues[i] already holds this same ContentValues
                        // object.
                        if (i == 0) {
                            if (mPageNo == 1) {
                                values.put("first_page", true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (resolver != null
                        && resolver.bulkInsert(
                        ProviderContract.BackGround.contentUri, contentValues) > 0) {
                    // True only when bulkInsert reports at least one inserted row.
                    isNewData = true;
                }
            }
        }
        return isNewData;
    }

    @Override
    protected void setEmptyDataView() {
        setEmptyView("暂无数据");
    }
}
