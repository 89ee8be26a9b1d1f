/*
 * Shows sport categories, or sport search results when the header search box holds text. The
 * trimmed box text in mKeyword picks the mode in requestData, resolveJson and itemClicked. Empty
 * text means the category endpoint and its "sport_groups" array; non-empty text means the paged
 * search endpoint and its "sports" array. Both modes write into the SportsGroup provider table
 * that the CursorLoader reads into a FavoriteSportAdapter. Edits to the box are debounced through
 * mHandler, which after one second of quiet shows the empty message and calls refresh.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.LayoutParams;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.SportChildActivity;
import cn.valrara.tangbang.activity.SportDetailActivity;
import cn.valrara.tangbang.activity.SportFavoriteActivity;
import cn.valrara.tangbang.adapter.FavoriteSportAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.TangApi;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 运动分类
 *
 */
public class SportGroupFragment extends BaseCursorListFragment {

    private int page = 1;
    /**
     * Page size sent with search requests; category requests send no paging values.
     */
    private int size = 20;
    /**
     * Trimmed search text; a null or empty value selects category mode.
     */
    private String mKeyword;

    private FavoriteSportAdapter expertGroupItemAdapter;

    public static BaseCursorListFragment newInstance() {
        return newInstance(25, null, R.layout.base_fragment_item_layout1,
                new SportGroupFragment());
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        mCursorAdapter = createCursorAdapter();
        return mCursorAdapter;
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        expertGroupItemAdapter = new FavoriteSportAdapter(mContext, null);
        return expertGroupItemAdapter;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle bundle) {
        // Both modes share this one table with no filtering, so the list shows whatever the last
        // resolveJson wrote there.
        return new CursorLoader(mContext, ProviderContract.SportsGroup.contentUri, null, null, null, null);
    }

    private EditText mSearchView;

    @Override
    protected void createView(LayoutInflater inflater, View view) {

        // Inflated without a parent, so it gets no layout params from the list; they are set by
        // hand below.
        View headerView = inflater.inflate(R.layout.header_expert_question_search_layout, null);
        mSearchView = (EditText) headerView.findViewById(R.id.et_search);
        mSearchView.setHint("请输入运动名称");

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit removes any pending message 1 and posts a new one 1000 ms out. Typing
                // three letters within a second therefore fires a single refresh, one second after
                // the last letter.
                mKeyword = s.toString().trim();
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessageDelayed(1, 1000);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // A MATCH_PARENT width makes the header span the list's full width.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(params);

        mListView.addHeaderView(headerView);

        mListView.setPadding(0, 0, 0, 0);
        mEmptyView.setVisibility(View.GONE);

        mListView.setClickable(true);
        mListView.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void itemClicked(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("id"));

        // The id "0" check comes first and opens SportFavoriteActivity in either mode. Otherwise
        // search rows are sports and open SportDetailActivity, while category rows open
        // SportChildActivity with the group's name and id.
        if (TextUtils.equals(id, "0")) {
            startActivityForResult(new Intent(mContext, SportFavoriteActivity.class), 100);
        } else if (!TextUtils.isEmpty(mKeyword)) {
            Intent i = new Intent(mContext, SportDetailActivity.class);
            i.putExtra("SportId", id);
            startActivityForResult(i, 100);
        } else {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            Intent intent = new Intent(mContext, SportChildActivity.class);
            intent.putExtra("sport_group_name", name);// 分类名字
            intent.putExtra("sport_group_id", id);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    protected boolean canRequest(boolean isRefresh, boolean isPullDown, long lastRequestTime) {
        return true;
    }

    @Override
    protected void requestData() {
        if (!TextUtils.isEmpty(mKeyword)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("keyword", mKeyword);
            params.put("page", String.valueOf(mPageNo));// 页数
            params.put("size", String.valueOf(size));// 每页条数
            // A search sends the keyword, the base class's mPageNo and size 20; both kinds of
            // request send platform "2".
            params.put("platform", "2");
            TangApi.sendRequest(mContext, "https://api.prod.example/im/api/v1/tang/info/search_sport.json", params,
                    mApiResponseListener, false);
        } else {
            // The category request carries no page number, so the category list is requested
            // without paging.
            Map<String, String> params = new HashMap<String, String>();
            params.put("platform", "2");
            TangApi.sendRequest(mContext, "https://api.prod.example/im/api/v1/tang/info/sport_category.json", params,
                    mApiResponseListener, false);
        }
    }

    @Override
    protected boolean resolveJson(JSONObject result) {
        ContentResolver cr = null;
        try {
            cr = mContext.getContentResolver();
        } catch (NullPointerException e) {
        }

        JSONObject jsonObject = result.optJSONObject("data");

        JSONArray sportGroup;

        // The array key is picked from mKeyword at parse time, using the same emptiness test as
        // requestData.
        if (!TextUtils.isEmpty(mKeyword)) {
            sportGroup = jsonObject.optJSONArray("sports");
        } else {
            sportGroup = jsonObject.optJSONArray("sport_groups");
        }

        if (sportGroup != null) {
            int sportsLen = sportGroup.length();
            // An empty first page clears the cached table, shows the empty view and returns
            // false. An empty later page just ends paging.
            if (sportsLen == 0) {
                if (mPageNo == 1) {
                    // With no resolver the delete is skipped, but the empty view and the false
                    // return still follow.
                    if (cr != null)
                        cr.delete(ProviderContract.SportsGroup.contentUri, null, null);
                    setEmptyDataView();
                    return false;
                }
                return true;
            } else {
                ContentValues[] cvs = new ContentValues[sportsLen];

                for (int i = 0; i < sportsLen; i++) {
                    ContentValues cv = new ContentValues();

                    JSONObject mJSONObject = sportGroup.optJSONObject(i);

                    // Categories and search results are stored in the same columns; optString
                    // writes an empty string for any key an item lacks.
                    cv.put("id", mJSONObject.optString("id"));
                    cv.put("image_url", mJSONObject.optString("image_url"));
                    cv.put("image_url_circle", mJSONObject.optString("image_url_circle"));
                    cv.put("name", mJSONObject.optString("name"));
                    cv.put("calory", mJSONObject.optString("calory"));

                    // Only the first row of page 1 gets the first_page flag.
                    if (i == 0 && mPageNo == 1)
                        cv.put("first_page", true);
                    cvs[i] = cv;
                }
                // Returns true only if the provider reports at least one inserted row.
                if (cr != null && cr.bulkInsert(ProviderContract.SportsGroup.contentUri, cvs) > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Created in onCreate, which runs before the view and its text watcher exist, so the watcher
     * never posts to a null handler.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so refresh runs on the UI thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.what is not checked; any message shows the empty message and refreshes using
                // the keyword current at that moment.
                setEmptyDataView();
                refresh();
            }
        };
    }

    @Override
    public void onDestroy() {
        // Drops a pending search so the handler does not refresh after the fragment is destroyed.
        mHandler.removeMessages(1);
        super.onDestroy();
    }

    @Override
    protected void setEmptyDataView() {
        setEmptyView("\u6682\u65e0\u6570\u636e");
    }
}
