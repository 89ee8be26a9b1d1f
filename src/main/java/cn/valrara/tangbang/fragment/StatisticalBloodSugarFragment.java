/*
 * Shows a per-day table of blood sugar readings for the signed-in user, or for the friend whose id
 * arrives in the activity intent. initView requests the reference ranges first, and that callback
 * fills the six bound fields before it calls doCommandGetLog. The log callback parses readings
 * into Sugar objects, and updateViews folds them into one Bean per day inside the shared beans
 * list. Two adapters render that same list: a date column and a value grid that colours each
 * reading against the loaded ranges. Scroll listeners keep both ListViews aligned row for row.
 */
package cn.valrara.tangbang.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.valrara.tangbang.CommonListAdapter;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.ViewHolder;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.volley.listener.ApiResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data comes only from network requests; the loader hooks below are left empty, and createLoader
 * returns null.
 */
public class StatisticalBloodSugarFragment extends BasePage {

    /**
     * One raw reading from the log response. Every field holds the optString result, so a missing
     * key becomes an empty string rather than null.
     */
    class Sugar {
        String id;
        String created_at;
        String inspect_at;
        String category;
        String status;
        String value;
        String user_id;
    }

    /**
     * One table row for a single day. item_0 keeps the inspect_at of the reading that opened the
     * row and feeds the date column. item_1 to item_10 hold the values for categories 0 to 9.
     * Slots with no reading that day stay null.
     */
    class Bean {
        String created_at;
        String item_0;
        String item_1;
        String item_2;
        String item_3;
        String item_4;
        String item_5;
        String item_6;
        String item_7;
        String item_8;
        String item_9;
        String item_10;
    }

    /**
     * Both adapters are built on this one list, so index i means the same day in the date column
     * and the value grid. That is what lets the scroll sync match rows by position; the log
     * callback clears it before each rebuild.
     */
    private ArrayList<Bean> beans = new ArrayList<Bean>();
    /**
     * Created on the first refresh and reused afterwards, so later refreshes only call
     * notifyDataSetChanged on it.
     */
    private CommonListAdapter<Bean> adapter;
    private CommonListAdapter<Bean> mTimeadapter;
    /**
     * Read from the activity intent in initView. When non-empty, it is sent as user_id so the log
     * is fetched for that user instead of only by session key.
     */
    private String friend_id;

    /**
     * Range bounds for the before-meal columns. They are 0 until the reference-goal response
     * assigns them from its data object.
     */
    float before_sugar_min;
    float before_sugar_max;
    /**
     * Range bounds for the after-meal columns, used only for item_2, item_4 and item_6.
     */
    float after_sugar_min;
    float after_sugar_max;
    /**
     * Filled from the same reference-goal response; nothing else in this class reads them.
     */
    float sugar_percent_min;
    float sugar_percent_max;

    /**
     * Value grid. initView passes it as mRightListView to the scroll coordinator.
     */
    private ListView listView;
    /**
     * Date column, passed as mLeftListView, so it scrolls in step with the value grid.
     */
    private ListView mListViewTime;

    /**
     * Puts the given layout id into the arguments bundle under the key "layoutResId"; the Context
     * parameter is not used here.
     */
    public static StatisticalBloodSugarFragment newInstance(Context context, int layoutResID) {
        StatisticalBloodSugarFragment mFragment = new StatisticalBloodSugarFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("layoutResId", layoutResID);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    protected void loadFinish(Cursor data) {

    }

    @Override
    protected void loadReset() {

    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        return null;
    }

    /**
     * On the first call it builds the value-grid adapter and attaches it; later calls just tell it
     * beans changed. This needs listView to have been found in initView first.
     */
    private void notifyDataSetChanged() {
        if (adapter == null) {
            adapter = new CommonListAdapter<Bean>(getActivity(), beans,
                    R.layout.item_for_statistical_blood_sugar_activity) {

                @Override
                public void setValues(ViewHolder holder, Bean t, int mode) {
                    // Each slot repeats one pattern. A value that orDash returns as "-" is drawn
                    // black, and any other value is parsed and coloured by range. item_2, item_4
                    // and item_6 use the after range; the other seven slots use the before range.
                    String str = CommonUtils.orDash(t.item_1);
                    if(str.equals("-")){
                        ((TextView) holder.getView(R.id.item_1)).setTextColor(mTextBlackColor);
                        holder.setText2(R.id.item_1, str);
                    }else{
                        // Bounds are inclusive. With a before range of 3.9 to 6.1, "6.1" stays
                        // black and "6.2" turns red.
                        float value = Float.parseFloat(str);
                        if (value >= before_sugar_min && value <= before_sugar_max) {
                            ((TextView) holder.getView(R.id.item_1)).setTextColor(mTextBlackColor);
                        } else {
                            ((TextView) holder.getView(R.id.item_1)).setTextColor(mTextRedColor);
                        }
                        // The parsed float is printed back, so the text "5" is displayed as "5.0".
                        holder.setText2(R.id.item_1,value+"");
                    }

                    // Second slot (category 1), checked against the after-meal bounds.
                    str = CommonUtils.orDash(t.item_2);
                    if(str.equals("-")){
                        ((TextView) holder.getView(R.id.item_2)).setTextColor(mTextBlackColor);
                        holder.setText2(R.id.item_2, str);
                    }else{
                        float value = Float.parseFloat(str);
                        // The after range is inclusive at both ends, like the before checks.
                        if (value >= after_sugar_min && value <= after_sugar_max) {
                            ((TextView) holder.getView(R.id.item_2)).setTextColor(mTextBlackColor);
                        } else {
                            ((TextView) holder.getView(R.id.item_2)).setTextColor(mTextRedColor);
                        }
                        holder.setText2(R.id.item_2,value+"");
                    }

                    str = CommonUtils.orDash(t.item_3);
                    if(str.equals("-")){
                        ((TextView) holder.getView(R.id.item_3)).setTextColor(mTextBlackColor);
                        holder.setText2(R.id.item_3, str);
                    }else{
                        float value = Float.parseFloat(str);
                        // Category 2 uses the before-meal bounds again, even though it sits
                        // between two after-meal slots.
                        if (value >= before_sugar_min && value <= before_sugar_max) {
                            ((TextView) holder.getView(R.id.item_3)).setTextColor(mTextBlackColor);
                        } else {
                            ((TextView) holder.getView(R.id.item_3)).setTextColor(mTextRedColor);
                        }
                        holder.setText2(R.id.item_3,value+"");
                    }

                    str = CommonUtils.orDash(t.item_4);
                    if(str.equals("-")){
                        ((TextView) holder.getView(R.id.item_4)).setTextColor(mTextBlackColor);
                        holder.setText2(R.id.item_4, str);
                    }else{
                        float value = Float.parseFloat(str);
                        // Category 3 uses the after-meal bounds.
                        if (value >= after_sugar_min && value <= after_sugar_max) {
                            ((TextView) holder.getView(R.id.item_4)).setTextColor(mTextBlackColor);
                        } else {
                            ((TextView) holder.getView(R.id.item_4)).setTextColor(mTextRedColor);
                        }
                        holder.setText2(R.id.item_4,value+"");
                    }

                    str = CommonUtils.orDash(t.item_5);
                    if(str.equals("-")){
                        ((TextView) holder.getView(R.id.item_5)).setTextColor(mTextBlackColor);
                        holder.setText2(R.id.item_5, str);
                    }else{
                        float value = Float.parseFloat(str);
                        if (value >= before_sugar_min && value <= before_sugar_max) {
                            ((TextView) holder.getView(R.id.item_5)).setTextColor(mTextBlackColor);
                        } else {
                            ((TextView) holder.getView(R.id.item_5)).setTextColor(mTextRedColor);
                        }
                        holder.setText2(R.id.item_5,value+"");
                    }

                    str = CommonUtils.orDash(t.item_6);
                    if(str.equals("-")){
                        ((TextView) holder.getView(R.id.item_6)).setTextColor(mTextBlackColor);
                        holder.setText2(R.id.item_6, str);
                    }else{
                        float value = Float.parseFloat(str);
                        // Category 5 is the last slot that uses the after-meal bounds; slots 7 to
                        // 10 all use the before range.
                        if (value >= after_sugar_min && value <= after_sugar_max) {
                            ((TextView) holder.getView(R.id.item_6)).setTextColor(mTextBlackColor);
                        } else {
                            ((TextView) holder.getView(R.id.item_6)).setTextColor(mTextRedColor);
                        }
                        holder.setText2(R.id.item_6,value+"");
                    }

                    str = CommonUtils.orDash(t.item_7);
                    if(str.equals("-")){
                        ((TextView) holder.getView(R.id.item_7)).setTextColor(mTextBlackColor);
                        holder.setText2(R.id.item_7, str);
                    }else{
                        float value = Float.parseFloat(str);
                        if (value >= before_sugar_min && value <= before_sugar_max) {
                            ((TextView) holder.getView(R.id.item_7)).setTextColor(mTextBlackColor);
                        } else {
                            ((TextView) holder.getView(R.id.item_7)).setTextColor(mTextRedColor);
                        }
                        holder.setText2(R.id.item_7,value+"");
                    }

                    str = CommonUtils.orDash(t.item_8);
                    if(str.equals("-")){
                        ((TextView) holder.getView(R.id.item_8)).setTextColor(mTextBlackColor);
                        holder.setText2(R.id.item_8, str);
                    }else{
                        float value = Float.parseFloat(str);
                        if (value >= before_sugar_min && value <= before_sugar_max) {
                            ((TextView) holder.getView(R.id.item_8)).setTextColor(mTextBlackColor);
                        } else {
                            ((TextView) holder.getView(R.id.item_8)).setTextColor(mTextRedColor);
                        }
                        holder.setText2(R.id.item_8,value+"");
                    }

                    str = CommonUtils.orDash(t.item_9);
                    if(str.equals("-")){
                        ((TextView) holder.getView(R.id.item_9)).setTextColor(mTextBlackColor);
                        holder.setText2(R.id.item_9, str);
                    }else{
                        float value = Float.parseFloat(str);
                        if (value >= before_sugar_min && value <= before_sugar_max) {
                            ((TextView) holder.getView(R.id.item_9)).setTextColor(mTextBlackColor);
                        } else {
                            ((TextView) holder.getView(R.id.item_9)).setTextColor(mTextRedColor);
                        }
                        holder.setText2(R.id.item_9,value+"");
                    }

                    str = CommonUtils.orDash(t.item_10);
                    if(str.equals("-")){
                        ((TextView) holder.getView(R.id.item_10)).setTextColor(mTextBlackColor);
                        holder.setText2(R.id.item_10, str);
                    }else{
                        float value = Float.parseFloat(str);
                        if (value >= before_sugar_min && value <= before_sugar_max) {
                            ((TextView) holder.getView(R.id.item_10)).setTextColor(mTextBlackColor);
                        } else {
                            ((TextView) holder.getView(R.id.item_10)).setTextColor(mTextRedColor);
                        }
                        holder.setText2(R.id.item_10,value+"");
                    }
                }

                // Rows are disabled so taps neither highlight nor select them in the read-only
                // table.
                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
            };
            // Attaching the adapter here, instead of in initView, means the grid stays adapterless
            // until the first log response arrives.
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds or refreshes the date-column adapter over the same beans list. This keeps its row
     * count equal to the value grid's.
     */
    private void notifyTimeDataSetChanged() {
        if (mTimeadapter == null) {
            mTimeadapter = new CommonListAdapter<Bean>(getActivity(), beans,
                    R.layout.item_for_statistical_blood_sugar_time) {

                @Override
                public void setValues(ViewHolder holder, Bean t, int mode) {
                    // Only item_0 is shown here, formatted by CommonUtils.getMonthDay.
                    holder.setText2(R.id.item_0, CommonUtils.getMonthDay(t.item_0));
                }

                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
            };

            mListViewTime.setAdapter(mTimeadapter);
        } else {
            mTimeadapter.notifyDataSetChanged();
        }

    }

    /**
     * The log is requested only after the reference ranges arrive, so every row is coloured
     * against loaded ranges. If data is absent, all ranges stay 0 and any non-zero reading shows
     * red. A missing or non-numeric field reads as 0. A failed call leaves the log unloaded.
     */
    ApiResponseListener onRefGoalSuccessListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject response, Map<String, String> headers) {
            // A response that fails checkResult stops here, so doCommandGetLog is never reached
            // and the table stays empty.
            if (TangApi.checkResult(response)) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    String text = data.optString("before_sugar_min");
                    before_sugar_min = (float) CommonUtils.toDouble(text);

                    text = data.optString("before_sugar_max");
                    before_sugar_max = (float) CommonUtils.toDouble(text);

                    text = data.optString("after_sugar_min");
                    after_sugar_min = (float) CommonUtils.toDouble(text);

                    text = data.optString("after_sugar_max");
                    after_sugar_max = (float) CommonUtils.toDouble(text);

                    text = data.optString("sugar_percent_min");
                    sugar_percent_min = (float) CommonUtils.toDouble(text);

                    text = data.optString("sugar_percent_max");
                    sugar_percent_max = (float) CommonUtils.toDouble(text);
                }

                doCommandGetLog();
            }
        }

        @Override
        public void onFail(String errMsg) {

        }
    };

    /**
     * Builds the log request from the two date TextViews. It orders the picked dates and sends the
     * earlier one as start_date, and the day after the later one as end_date. The result goes to
     * onSuccessListener.
     */
    @Override
    protected void doCommandGetLog() {
        String tempStartDate = "1970-01-01";
        String tempEndDate = "1970-01-01";
        // The result is 1 when the start text is later than the end text, -1 when earlier, and 0
        // when equal, under the yyyy-MM-dd pattern.
        int result = CommonUtils.compareDatesWithPattern(tv_date_start.getText().toString(), tv_date_end.getText().toString(), "yyyy-MM-dd");
        if (result == 1) {
            // 如果用户选择的开始时间比结束时候大，则将结束时间与开始时间对换
            tempStartDate = tv_date_end.getText().toString();
            // After the swap, the later picked date is the one advanced by a day. Picking a later
            // start than end still yields an ordered range.
            tempEndDate = CommonUtils.getNextDay(tv_date_start.getText().toString());

        } else if (result == -1) {
            tempStartDate = tv_date_start.getText().toString();
            tempEndDate = CommonUtils.getNextDay(tv_date_end.getText().toString());

        } else if (result == 0) {
            // Equal dates go through the same path as -1. Picking one day for both sends that day
            // as start and the following day as end.
            tempStartDate = tv_date_start.getText().toString();
            tempEndDate = CommonUtils.getNextDay(tv_date_end.getText().toString());
        }

        Map<String, String> map = new HashMap<String, String>();
        // The session key is always sent. user_id is added only for a friend's log.
        map.put("user_session_key", UserManager.getUserToken());
        if(!TextUtils.isEmpty(friend_id)){
            map.put("user_id", friend_id);
        }
        map.put("start_date", tempStartDate);
        map.put("end_date", tempEndDate);
        TangApi.sendRequest(getActivity(), "https://api.sugarlog.example/im/api/v1/evaluate/get_sugar_log.json", map,
                onSuccessListener, false);
    }

    /**
     * Handles the log response: it parses every entry of the data array into a Sugar and hands the
     * list to updateViews.
     */
    ApiResponseListener onSuccessListener = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject jsonObject, Map<String, String> map) {
            if (TangApi.checkResult(jsonObject)) {
                // Clearing first means each response replaces the table instead of appending days
                // to it.
                beans.clear();
                JSONArray array = jsonObject.optJSONArray("data");
                ArrayList<Sugar> arr = new ArrayList<Sugar>();
                // A missing data array leaves arr empty, so updateViews shows the empty view and
                // both lists refresh with no rows.
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.optJSONObject(i);
                        Sugar sugar = new Sugar();
                        sugar.category = json.optString("category");
                        sugar.id = json.optString("id");
                        sugar.created_at = json.optString("created_at");
                        sugar.inspect_at = json.optString("inspect_at");
                        sugar.status = json.optString("status");
                        sugar.value = json.optString("value");
                        sugar.user_id = json.optString("user_id");
                        arr.add(sugar);
                    }
                }
                // updateViews parses category strings with Integer.parseInt. A value that does not
                // parse ends up here, where it is printed, and the adapters are not refreshed.
                try{
                    updateViews(arr);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFail(String s) {

        }
    };

    /**
     * Runs the base setup, finds both lists and links their scrolling. It then starts the chain:
     * the reference goals first, then the log from their callback.
     */
    @Override
    protected void initView() {
        super.initView();
        listView = (ListView) view.findViewById(R.id.listView);

        mListViewTime = (ListView) view.findViewById(R.id.listView_time);

        // The argument order matters: the value grid becomes the right list and the date column
        // the left one in the listener below.
        listViewOnTouchAndScrollListener(listView, mListViewTime);

        Map<String, String> map = new HashMap<String, String>();
        map.put("user_session_key", UserManager.getUserToken());
        map.put("item", "sugar");
        // friend_id must be set before the ref-goal callback fires, because doCommandGetLog reads
        // it when building the request.
        friend_id = getActivity().getIntent().getStringExtra("friend_id");
        TangApi.sendRequest(getActivity(), "https://api.sugarlog.example/im/api/v1/tang/info/ref_goal.json", map,
                onRefGoalSuccessListener, false);

    }

    // 对于两个listview的滑动的协调处理
    public void listViewOnTouchAndScrollListener(final ListView mRightListView,
                                                 final ListView mLeftListView) {
        // 当左侧的listview滑动时，右侧的同步滑动
        mLeftListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            //firstVisibleItem为当前位置第一个可见的Item
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //获得第一个可见项
                View v = view.getChildAt(0);
                // An empty list has no child at index 0. The listener returns then instead of
                // trying to align rows.
                if (v == null) {
                    return;
                }
                //获得listView的第一项位置，作为滑动基准
                int top = v.getTop();
                // Alignment compares the first visible child of each list. If the right list has
                // no rows yet, there is nothing to align.
                View view2 = mRightListView.getChildAt(0);
                if (view2 == null) {
                    return;
                }
                //获得右侧listView的第一项位置
                int top2 = view2.getTop();
                //偏差小于7时不再同步，避免两个listview互相递归调用
                if (top2 - 7 < top && top < top2 + 7) {
                    // Example: the left list's top is -20 and the right list's top is -24. The gap
                    // of 4 is inside the tolerance, so no call is made and the lists do not bounce
                    // updates back and forth.
                    return;
                }

                //将基准准确传递给另一个listView
                mRightListView.setSelectionFromTop(firstVisibleItem, top);
            }

            //滚动状态改变时候的回调函数
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当停止滚动或触摸滚动时，将左右listview设置相对的一致
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    //获得listView的第一项
                    View view2 = view.getChildAt(0);
                    // Fires on idle and on touch-scroll start, not during fling, to snap both
                    // lists to the same offset.
                    if (view2 == null) {
                        return;
                    }
                    //获得上下的偏差
                    int top = view2.getTop();
                    // Unlike onScroll, the right list's first child is used without a null check.
                    // This path expects both lists to have rows whenever the left one does.
                    int top2 = mRightListView.getChildAt(0).getTop();
                    //获得第一个显示出来的item的位置
                    int position = view.getFirstVisiblePosition();
                    // Equal tops mean the lists already line up, so no reposition is issued.
                    if (top == top2) {
                        return;
                    }
                    // 将左侧的偏差传送给右侧，以保持相对一致
                    mRightListView.setSelectionFromTop(position, top);
                }
            }
        });

        // 当右侧的listview滑动时，左侧的同步滑动
        mRightListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Mirrors the left list's state handling, so settling either list realigns the pair.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    View view2 = view.getChildAt(0);
                    if (view2 == null) {
                        return;
                    }
                    int top = view2.getTop();
                    // Reads the left list's current offset for comparison, as the left-side
                    // handler does for the right list.
                    int top2 = mLeftListView.getChildAt(0).getTop();
                    int position = view.getFirstVisiblePosition();
                    if (top == top2) {
                        return;
                    }
                    // Both lists are set to the right list's position and offset. The grid is
                    // re-applied too, so it lands exactly on its own reported top.
                    mLeftListView.setSelectionFromTop(position, top);
                    mRightListView.setSelectionFromTop(position, top);
                }
            }

            //onScroll方法使得两个listview同步滑动
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // 获得基准
                View view2 = view.getChildAt(0);
                // Skip while the grid has no rows laid out.
                if (view2 == null) {
                    return;
                }
                // Offset of the grid's first visible row; it is copied to the date column with the
                // same position.
                int top2 = view2.getTop();

                // Right list scrolling drives the left list with no tolerance check.
                mLeftListView.setSelectionFromTop(firstVisibleItem, top2);
            }
        });
    }

    /**
     * Walks the readings in response order and merges runs of consecutive same-day readings into
     * one Bean. Example: day one category 0 "5.6", day one category 1 "7.8", day two category 0
     * "6.0" gives two rows: item_1 "5.6" with item_2 "7.8", then item_1 "6.0". A same-day reading
     * that follows a different day starts a new row.
     */
    private void updateViews(Object dataObject) {
        ArrayList<Sugar> arr = (ArrayList<Sugar>) dataObject;
        // With no readings, the TextView with id emptyView is set as the grid's empty view. The
        // loop below then adds nothing.
        if (arr.size() == 0) {
            TextView empty = (TextView)view.findViewById(R.id.emptyView);
            listView.setEmptyView(empty);
        }

        // Holds the row currently being filled. Only a reading on a new day replaces it, so
        // same-day readings keep writing into it.
        Bean bean = null;
        for (int i = 0; i < arr.size(); i++) {
            Sugar sugar = arr.get(i);
            // The first reading always opens a row, because there is no previous reading to
            // compare days with.
            if (i == 0) {
                bean = new Bean();
                bean.created_at = sugar.created_at;
                bean.item_0 = sugar.inspect_at;
                // The category is passed through CommonUtils.stripDecimal before Integer.parseInt.
                // Categories outside 0 to 9 match no case and are dropped, but their row is still
                // created.
                switch (Integer.parseInt(CommonUtils.stripDecimal(sugar.category))) {
                    case 0:
                        bean.item_1 = sugar.value;
                        break;
                    case 1:
                        bean.item_2 = sugar.value;
                        break;
                    case 2:
                        bean.item_3 = sugar.value;
                        break;
                    case 3:
                        bean.item_4 = sugar.value;
                        break;
                    case 4:
                        bean.item_5 = sugar.value;
                        break;
                    case 5:
                        bean.item_6 = sugar.value;
                        break;
                    case 6:
                        bean.item_7 = sugar.value;
                        break;
                    case 7:
                        bean.item_8 = sugar.value;
                        break;
                    case 8:
                        bean.item_9 = sugar.value;
                        break;
                    case 9:
                        bean.item_10 = sugar.value;
                        break;
                }
                beans.add(bean);
            } else if (CommonUtils.isSameDay(arr.get(i - 1).inspect_at, sugar.inspect_at)) {
                // bean is always set once index 0 has been handled, so this early return is only
                // reached if that invariant breaks.
                if(bean == null){
                    return;
                }
                // A later reading of the same category on the same day overwrites the earlier
                // value in that slot.
                switch (Integer.parseInt(CommonUtils.stripDecimal(sugar.category))) {
                    case 0:
                        bean.item_1 = sugar.value;
                        break;
                    case 1:
                        bean.item_2 = sugar.value;
                        break;
                    case 2:
                        bean.item_3 = sugar.value;
                        break;
                    case 3:
                        bean.item_4 = sugar.value;
                        break;
                    case 4:
                        bean.item_5 = sugar.value;
                        break;
                    case 5:
                        bean.item_6 = sugar.value;
                        break;
                    case 6:
                        bean.item_7 = sugar.value;
                        break;
                    case 7:
                        bean.item_8 = sugar.value;
                        break;
                    case 8:
                        bean.item_9 = sugar.value;
                        break;
                    case 9:
                        bean.item_10 = sugar.value;
                        break;
                }
            } else {
                // A day change starts a fresh row keyed by this reading's inspect_at and
                // created_at.
                bean = new Bean();
                bean.created_at = sugar.created_at;
                bean.item_0 = sugar.inspect_at;
                switch (Integer.parseInt(CommonUtils.stripDecimal(sugar.category))) {
                    case 0:
                        bean.item_1 = sugar.value;
                        break;
                    case 1:
                        bean.item_2 = sugar.value;
                        break;
                    case 2:
                        bean.item_3 = sugar.value;
                        break;
                    case 3:
                        bean.item_4 = sugar.value;
                        break;
                    case 4:
                        bean.item_5 = sugar.value;
                        break;
                    case 5:
                        bean.item_6 = sugar.value;
                        break;
                    case 6:
                        bean.item_7 = sugar.value;
                        break;
                    case 7:
                        bean.item_8 = sugar.value;
                        break;
                    case 8:
                        bean.item_9 = sugar.value;
                        break;
                    case 9:
                        bean.item_10 = sugar.value;
                        break;
                }
                beans.add(bean);
            }
        }

        // Both adapters are refreshed together so the grid and date column show the same number of
        // rows.
        notifyDataSetChanged();
        notifyTimeDataSetChanged();
    }

    /**
     * Opens a date picker for the tapped date field. Any range change is picked up the next time
     * doCommandGetLog runs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_date_start:
                // A picker that is already showing blocks a second dialog, so taps cannot stack
                // pickers.
                if (mDatePicker != null) {
                    if (mDatePicker.isShowing()) {
                        break;
                    }
                }
                // The picker opens on the stored start year, month and day. The true flag marks it
                // as the start field.
                openTimeDialog(mStartYear, mStartMonth, mStartDay, tv_date_start, true);
                break;
            case R.id.tv_date_end:
                if (mDatePicker != null) {
                    if (mDatePicker.isShowing()) {
                        break;
                    }
                }
                // Same as the start case, using the stored end date fields and false for the end
                // TextView.
                openTimeDialog(mEndYear, mEndMonth, mEndDay, tv_date_end, false);
                break;
        }
    }

}
