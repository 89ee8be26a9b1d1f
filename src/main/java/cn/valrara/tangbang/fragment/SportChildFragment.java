/*
 * Lists sports from the SportsDetail provider table, filled page by page from one of two requests.
 * When the header search box holds text it runs a sport name search; otherwise it lists a sport
 * group. Edits in the box are debounced through mHandler, and when the wait ends the empty view is
 * shown and refresh reloads. requestData picks the endpoint by whether mKeyword is empty.
 * resolveJson writes each page with bulkInsert, and the cursor loader reads the table back into
 * FavoriteSportAdapter.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.SportDetailActivity;
import cn.valrara.tangbang.adapter.FavoriteSportAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * mTag holds the sport group id given to newInstance and is sent as sport_group_id whenever no
 * keyword is set.
 */
public class SportChildFragment extends BaseCursorListFragment {

    private EditText mSearchView;
    private FavoriteSportAdapter expertGroupItemAdapter;
    private String mKeyword;
    private Handler mHandler;

    /**
     * Page size sent with both requests, set here rather than taken from the base class.
     */
    private int size = 20;

    /**
     * 26 is the loader id, and type becomes mTag.
     */
    public static BaseCursorListFragment newInstance(String type) {
        return newInstance(26, type, R.layout.base_fragment_item_layout1, new SportChildFragment());
    }

    /**
     * Always allows a request, bypassing any check the base class would make.
     */
    @Override
    protected boolean canRequest(boolean isLoadFinish, boolean isOnCreate, long requestTime) {
        return true;
    }

    /**
     * Keeps mCursorAdapter and expertGroupItemAdapter pointing at the same adapter instance.
     */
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
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // With no selection, projection or sort order, the list shows whatever the provider
        // returns for SportsDetail, whether a search or a group listing wrote it.
        return new CursorLoader(mContext, ProviderContract.SportsDetail.contentUri, null, null, null, null);
    }

    @Override
    protected void createView(LayoutInflater inflater, View parent) {
        // header
        View headView = inflater.inflate(R.layout.header_expert_question_search_layout, null);
        mSearchView = (EditText) headView.findViewById(R.id.et_search);
        mSearchView.setHint("请输入运动名称");
        mSearchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mKeyword = s.toString().trim();
                // Unlike SearchFragment, an emptied box still schedules a reload, and with
                // mKeyword empty requestData falls back to the group listing. Each keystroke
                // restarts the 1000 ms wait.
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

        RecyclerView.LayoutParams prams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        headView.setLayoutParams(prams);
        mListView.addHeaderView(headView);

        mListView.setPadding(0, 0, 0, 0);
        // The empty view starts hidden; setEmptyDataView shows it with a message.
        mEmptyView.setVisibility(View.GONE);
        mListView.setClickable(true);
        mListView.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void itemClicked(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("id"));
        Intent intent = new Intent(mContext, SportDetailActivity.class);
        intent.putExtra("SportId", id);
        // Request code 100 identifies the detail screen's result.
        startActivityForResult(intent, 100);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // msg.what is not checked: any message shows the empty view and reloads.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SportChildFragment.this.setEmptyDataView();
                refresh();
            };
        };
    }

    @Override
    public void onDestroyView() {
        // A debounced reload still pending when the view goes away is dropped, so refresh does not
        // run without a list.
        mHandler.removeMessages(1);
        super.onDestroyView();
    }

    @Override
    protected void requestData() {
        // A non-empty keyword searches by name; otherwise the group in mTag is listed. Both
        // requests send the same page, size and platform.
        if(!TextUtils.isEmpty(mKeyword)) {// 搜索
            Map<String, String> params = new HashMap<String, String>();
            params.put("keyword", mKeyword);
            params.put("page", String.valueOf(mPageNo));
            params.put("size", String.valueOf(size));
            params.put("platform", "2");
            TangApi.sendRequest(mContext, "https://api.example/im/api/v1/tang/info/search_sport.json", params, mApiResponseListener, false);
        } else {// 分类
            Map<String, String> params = new HashMap<String, String>();
            params.put("sport_group_id", mTag);
            params.put("page", String.valueOf(mPageNo));
            params.put("size", String.valueOf(size));
            params.put("platform", "2");
            TangApi.sendRequest(mContext, "https://api.example/im/api/v1/tang/info/sport_list.json", params, mApiResponseListener, false);
        }

    }

    @Override
    protected boolean resolveJson(JSONObject json) {
        ContentResolver resolver = null;
        try {
            resolver = mContext.getContentResolver();
        } catch (NullPointerException e) {
        }
        boolean insertFinish = false;
        JSONObject resultObj = json.optJSONObject("data");
        int datas_items;
        JSONArray datas = resultObj.optJSONArray("sports");
        if (datas != null) {
            datas_items = datas.length();
            // An empty page 1 shows the empty view and returns false; a later empty page returns
            // true with nothing inserted.
            if (datas_items == 0) {
                if (mPageNo == 1) {
                    setEmptyDataView();
                } else {
                    insertFinish = true;
                }
                return insertFinish;
            }
            ContentValues[] contentValues = new ContentValues[datas_items];
            JSONObject dataObj;
            for (int i = 0; i < datas_items; ++i) {
                ContentValues values = new ContentValues();
                dataObj = datas.optJSONObject(i);
                values.put("id", dataObj.optString("id"));
                values.put("image_url", dataObj.optString("image_url"));
                values.put("image_url_circle", dataObj.optString("image_url_circle"));
                values.put("name", dataObj.optString("name"));
                values.put("calory", dataObj.optString("calory"));
                // Only the first row of page 1 is marked first_page.
                if (i == 0) {
                    if (mPageNo == 1) {
                        values.put("first_page", true);
                    }
                }
                contentValues[i] = values;
            }
            // Returns true only when bulkInsert reports rows written. A missing resolver or a
            // missing sports array returns false.
            if (resolver != null) {
                if (resolver.bulkInsert(ProviderContract.SportsDetail.contentUri, contentValues) > 0) {
                    insertFinish = true;
                }
            }
        }
        return insertFinish;
    }

    @Override
    protected void setEmptyDataView() {
        setEmptyView("暂无数据");
    }

}
