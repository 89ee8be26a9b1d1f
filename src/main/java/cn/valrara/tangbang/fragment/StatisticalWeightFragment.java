/*
 * Shows the weight log entries of the signed-in user, or of a friend, for a chosen date range, and
 * colours each reading by whether it falls inside a target range. On view setup it first requests
 * the target bounds. Only when that response passes the result check does it request the log, so
 * the bounds are already set when rows are coloured. The log request takes its dates from two date
 * text views, puts the earlier one first and sends the day after the later one as the end. Parsed
 * entries go into a list shared with the adapter, and the empty view is shown instead when none
 * come back.
 */
package cn.valrara.tangbang.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.widgets.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticalWeightFragment extends BasePage {


    private MyRecyclerView listView;

    /**
     * Holds the same list object the adapter reads, so any change to it must be followed by a
     * notify call on the adapter.
     */
    private ArrayList<Bean> beans;
    private int page = 1;
    private int size = 20;
    private WeightStatisticalAdapter mWeightAdapter;
    /**
     * Taken from the host activity's intent; when it is non-empty, the log request adds it as
     * user_id so that user's entries come back instead of the session user's.
     */
    private String friend_id;

    /**
     * Stores the layout resource id under "layoutResId" in the arguments bundle.
     */
    public static StatisticalWeightFragment newInstance(Context context, int layoutResId) {
        final StatisticalWeightFragment result = new StatisticalWeightFragment();
        Bundle args = new Bundle(1);
        args.putInt("layoutResId", layoutResId);
        result.setArguments(args);
        return result;
    }


    /**
     * The list and adapter are set up before any request goes out, so a response always has an
     * adapter to notify. The goal request asks for the "weight" item with the session key.
     */
    @Override
    protected void initView() {
        super.initView();
        listView = (MyRecyclerView) view.findViewById(R.id.listView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(linearLayoutManager);
        beans = new ArrayList<Bean>();

        mWeightAdapter = new WeightStatisticalAdapter(mContext, beans);
        listView.setAdapter(mWeightAdapter);

        Map<String, String> params = new HashMap<>();
        params.put("user_session_key", UserManager.getUserToken());
        params.put("item", "weight");
        // Read here, while the log request only runs after the goal response, so the value is in
        // place by then.
        friend_id = getActivity().getIntent().getStringExtra("friend_id");
        TangApi.sendRequest(getActivity(), "https://api.prod.app.example/im/api/v1/tang/info/ref_goal.json", params, onRefGoalSuccessListener, false);
    }

    /**
     * Both bounds stay 0 until the goal response sets them; they are compared inclusively when
     * rows are bound.
     */
    float weigh_min;
    float weigh_max;
    /**
     * On a passing response it reads both bounds and then starts the log request. A key missing
     * from "data" keeps that bound's current value through the optDouble fallback. If the check or
     * the request fails, the log is not requested from here.
     */
    ApiResponseListener onRefGoalSuccessListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject response, Map<String, String> headers) {
            if (TangApi.checkResult(response)) {
                JSONObject result = response.optJSONObject("data");
                if (result != null) {
                    weigh_min = (float) result.optDouble("weigh_min", weigh_min);
                    weigh_max = (float) result.optDouble("weigh_max", weigh_max);
                }
                doCommandGetLog();
            }
        }

        @Override
        public void onFail(String error) {
        }
    };

    /**
     * Builds one Bean per element of the "data" array, keeping every field as the raw string from
     * the JSON.
     */
    ApiResponseListener onSuccessListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject response, Map<String, String> headers) {
            if (TangApi.checkResult(response)) {
                // The shared list is emptied before the new entries are added, so a new date range
                // replaces the old rows instead of appending to them.
                beans.clear();

                JSONArray foods = response.optJSONArray("data");
                ArrayList<Bean> data = new ArrayList<Bean>();
                if (foods != null) {
                    for (int i = 0; i < foods.length(); i++) {
                        JSONObject food = foods.optJSONObject(i);

                        Bean bean = new Bean();
                        bean.created_at = food.optString("created_at");
                        bean.id = food.optString("id");
                        bean.inspect_at = food.optString("inspect_at");
                        bean.user_id = food.optString("user_id");
                        bean.value = food.optString("value");
                        data.add(bean);
                    }
                }

                // Any exception from the view update is caught and printed, so it does not escape
                // into the network callback.
                try {
                    updateViews(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onFail(String error) {
        }
    };

    @Override
    protected void loadReset() {
    }

    @Override
    protected void loadFinish(Cursor data) {
    }

    /**
     * A non-empty list makes the list visible and hides mEmptyView, then appends the entries to
     * the shared list. An empty list does the reverse.
     */
    private void updateViews(Object dataObject) {
        ArrayList<Bean> list = (ArrayList<Bean>) dataObject;
        if (list.size() == 0) {

            listView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);

            beans.addAll(list);

            // Rebinding every row is needed because each row's date label depends on the row
            // before it.
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Queries the Weight content for the current user id, sorted by "sort" ascending; the cursor
     * callbacks above do nothing, so this list is filled from network responses.
     */
    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(),
                ProviderContract.Weight.contentUri, null, "weight_user_id=? ", new String[]{UserManager.getUserId()},
                "sort ASC ");
    }

    /**
     * A compare result of 1 means the start field is later than the end field, so the two are
     * swapped: start_time takes the end field's date and end_time takes the day after the start
     * field. For -1 or 0 the fields are used in order, with end_time one day past the end field.
     */
    @Override
    protected void doCommandGetLog() {
        int checktime = CommonUtils.compareDatesWithPattern(tv_date_start.getText().toString(), tv_date_end.getText().toString(), "yyyy-MM-dd");

        // These defaults are sent unchanged only if the comparison returns a value other than 1, 0
        // or -1.
        String start_time = "1970-01-01";
        String end_time = "1970-01-01";
        if (checktime == 1) {// 说明start_date大于end_date
            start_time = tv_date_end.getText().toString();
            end_time = CommonUtils.getNextDay(tv_date_start.getText().toString());

        } else if (checktime == -1) {
            start_time = tv_date_start.getText().toString();
            end_time = CommonUtils.getNextDay(tv_date_end.getText().toString());

        } else if (checktime == 0) {// 说明时间相等

            start_time = tv_date_start.getText().toString();
            end_time = CommonUtils.getNextDay(tv_date_end.getText().toString());
        }

        Map<String, String> params = new HashMap<>();
        params.put("user_session_key", UserManager.getUserToken());
        if (!TextUtils.isEmpty(friend_id)) {
            params.put("user_id", friend_id);
        }
        params.put("start_date", start_time);
        params.put("end_date", end_time);
        TangApi.sendRequest(getActivity(), "https://api.prod.app.example/im/api/v1/evaluate/get_weight_log.json", params, onSuccessListener, false);
    }


    /**
     * Raw strings for one log entry; value is parsed to a float only when its row is bound.
     */
    class Bean {
        String created_at;
        String id;
        String inspect_at;
        String user_id;
        String value;
    }

    /**
     * foodList is the same list object as beans, filled by updateViews.
     */
    private class WeightStatisticalAdapter extends RecyclerView.Adapter<WeightStatisticalAdapter.ViewHolder> {


        private Context mContext;
        private java.util.ArrayList<Bean> foodList;

        public WeightStatisticalAdapter(Context context, java.util.ArrayList<Bean> list) {
            mContext = context;
            foodList = list;
        }

        @Override
        public int getItemCount() {
            return foodList.size();
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            Bean bean = foodList.get(position);

            // The date label appears only on the first row of each day. A row whose inspect_at
            // falls on the same day as the previous row gets a blank label, and row 0 always shows
            // its date.
            if (position > 0) {
                boolean isSameDay = CommonUtils.isSameDay(beans.get(position - 1).inspect_at, bean.inspect_at);
                if (isSameDay) {
                    holder.dateText.setText("");
                } else {
                    holder.dateText.setText(CommonUtils.getMonthDay(bean.inspect_at));

                }
            } else {
                holder.dateText.setText(CommonUtils.getMonthDay(bean.inspect_at));

            }

            holder.timeText.setText(CommonUtils.getTimePart(bean.inspect_at));

            // Example: with bounds 50 and 60, a value of 60 is drawn in the black colour and 60.5
            // in the red colour.
            float value = Float.parseFloat(bean.value);

            if (value >= weigh_min && value <= weigh_max) {
                holder.weightText.setTextColor(mTextBlackColor);
            } else {
                holder.weightText.setTextColor(mTextRedColor);
            }

            // String.valueOf on a float always shows a decimal part, so "65" is displayed as
            // "65.0".
            holder.weightText.setText(String.valueOf(value));

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_for_statistical_weight_diet_sport_activity, parent, false);
            return new ViewHolder(itemView);
        }

        /**
         * Caches the three text views of a row: item_0 holds the date, item_1 the time and item_2
         * the weight.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView dateText;
            TextView timeText;
            TextView weightText;

            public ViewHolder(View itemView) {
                super(itemView);

                dateText = (TextView) itemView.findViewById(R.id.item_0);
                timeText = (TextView) itemView.findViewById(R.id.item_1);
                weightText = (TextView) itemView.findViewById(R.id.item_2);
            }
        }
    }

    /**
     * A picker is opened only when none is showing, so repeated taps do not stack dialogs. The
     * boolean tells openTimeDialog whether the start field or the end field is being set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_date_start:
                if (mDatePicker == null || !mDatePicker.isShowing()) {
                    openTimeDialog(mStartYear, mStartMonth, mStartDay, tv_date_start, true);
                }
                break;
            case R.id.tv_date_end:
                if (mDatePicker == null || !mDatePicker.isShowing()) {
                    openTimeDialog(mEndYear, mEndMonth, mEndDay, tv_date_end, false);
                }
                break;
            default:
                break;
        }
    }
}
