/*
 * Lists the signed-in user's blood pressure log between two dates chosen in BasePage's date
 * fields, or a friend's log when the hosting activity's intent carries friend_id. initView sets up
 * the list and asks the ref_goal endpoint for pressure bounds. Its listener stores the four bounds
 * and only then calls doCommandGetLog, whose response listener refills beans and redraws. The
 * adapter prints a date only on the first row of each day and colors any systolic or diastolic
 * value outside its bounds red. The loader callbacks do nothing, since the data comes straight
 * from the network.
 */
package cn.valrara.tangbang.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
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
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.widgets.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticalBloodPressureFragment extends BasePage {

    private MyRecyclerView listView;
    /**
     * Backing list shared with mPressureAdapter; onSuccessListener clears and refills it in place,
     * so the adapter keeps reading the same list.
     */
    private ArrayList<Bean> beans;
    private PressureStatisticalAdapter mPressureAdapter;

    private String friend_id;

    /**
     * One log entry with every field kept as the raw JSON string; the adapter parses systolic and
     * diastolic only when binding.
     */
    class Bean {
        String category;
        String created_at;
        String diastolic;
        String id;
        String inspect_at;
        String systolic;
        String user_id;
    }

    public static StatisticalBloodPressureFragment newInstance(Context context, int layoutResId) {
        StatisticalBloodPressureFragment mStatisticalBloodPressureFragment = new StatisticalBloodPressureFragment();
        // The layout id travels in the fragment arguments under "layoutResId".
        Bundle bundle = new Bundle(1);
        bundle.putInt("layoutResId", layoutResId);
        mStatisticalBloodPressureFragment.setArguments(bundle);
        return mStatisticalBloodPressureFragment;
    }

    private void refreshListView() {
        beans.clear();
    }

    @Override
    protected void doCommandGetLog() {
        // flag sets the order of the two date fields: for 1 the end field becomes start_date, and
        // for -1 or 0 the start field does. end_date is always the day after the other field, so
        // with start field D, end field E and flag -1, the request runs from D to the day after E.
        // Any other flag leaves both dates at their initial value.
        int flag = CommonUtils.compareDatesWithPattern(tv_date_start.getText().toString(),
                tv_date_end.getText().toString(), "yyyy-MM-dd");
        String startTime = "1970-01-01", endTime = "1970-01-01";
        if (flag == 1) {
            startTime = tv_date_end.getText().toString();
            endTime = CommonUtils.getNextDay(tv_date_start.getText().toString());
        } else if (flag == -1) {
            startTime = tv_date_start.getText().toString();
            endTime = CommonUtils.getNextDay(tv_date_end.getText().toString());
        } else if (flag == 0) {
            startTime = tv_date_start.getText().toString();
            endTime = CommonUtils.getNextDay(tv_date_end.getText().toString());
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("user_session_key", UserManager.getUserToken());
        // Without friend_id no user_id is sent, so the request is keyed only by the session token.
        if (!TextUtils.isEmpty(friend_id))
            params.put("user_id", friend_id);
        params.put("start_date", startTime);
        params.put("end_date", endTime);

        TangApi.sendRequest(getActivity(), "https://api.prod.example/im/api/v1/evaluate/get_pressure_log.json",
                params, onSuccessListener, false);
    }

    /**
     * The bounds stay 0 until ref_goal succeeds with a data object. If data is missing they remain
     * 0 and the log is still fetched, so any nonzero reading is shown red.
     */
    int systolic_pressure_max, systolic_pressure_min, diastolic_pressure_max, diastolic_pressure_min;

    @Override
    protected void initView() {
        super.initView();

        listView = (MyRecyclerView) view.findViewById(R.id.listView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(mLayoutManager);

        beans = new ArrayList<Bean>();
        mPressureAdapter = new PressureStatisticalAdapter(mContext, beans);
        listView.setAdapter(mPressureAdapter);

        Map<String, String> params = new HashMap<String, String>();
        params.put("user_session_key", UserManager.getUserToken());
        params.put("item", "pressure");
        // Read before the ref_goal request, so it is already set when doCommandGetLog runs from
        // that request's response.
        friend_id = getActivity().getIntent().getStringExtra("friend_id");
        TangApi.sendRequest(getActivity(), "https://api.prod.example/im/api/v1/tang/info/ref_goal.json", params,
                onRefGoalSuccessListener, false);
    }

    ApiResponseListener onRefGoalSuccessListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject result, Map<String, String> headers) {
            // If checkResult fails, or the request fails (onFail is empty), the log is never
            // requested and the list stays empty.
            if (TangApi.checkResult(result)) {
                JSONObject mJSONObject = result.optJSONObject("data");

                if (mJSONObject != null) {
                    systolic_pressure_min = mJSONObject.optInt("systolic_pressure_min");
                    systolic_pressure_max = mJSONObject.optInt("systolic_pressure_max");
                    diastolic_pressure_min = mJSONObject.optInt("diastolic_pressure_min");
                    diastolic_pressure_max = mJSONObject.optInt("diastolic_pressure_max");
                }
                // Called after the bounds are stored, so the first bind colors each reading
                // against the fetched bounds.
                doCommandGetLog();
            }
        }

        @Override
        public void onFail(String result) {

        }
    };

    ApiResponseListener onSuccessListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject result, Map<String, String> headers) {
            if (TangApi.checkResult(result)) {

                // Cleared before parsing, so a successful response with no items empties the list
                // instead of keeping the old rows.
                refreshListView();

                JSONArray data = result.optJSONArray("data");
                ArrayList<Bean> nowList = new ArrayList<Bean>();
                // A missing data array gives an empty nowList, which shows the empty view.
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject logItem = data.optJSONObject(i);
                        Bean mBean = new Bean();
                        mBean.created_at = logItem.optString("created_at");
                        mBean.id = logItem.optString("id");
                        mBean.category = logItem.optString("category");
                        mBean.inspect_at = logItem.optString("inspect_at");
                        mBean.diastolic = logItem.optString("diastolic");
                        mBean.systolic = logItem.optString("systolic");
                        mBean.user_id = logItem.optString("user_id");
                        nowList.add(mBean);
                    }
                }

                // Any exception here is only printed; beans has already been cleared, so the list
                // may be left empty.
                try {
                    if (nowList.size() == 0) {
                        listView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                    }
                    beans.addAll(nowList);
                    // The recycler's adapter is mPressureAdapter, which reads beans directly.
                    listView.getAdapter().notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFail(String result) {

        }
    };

    /**
     * Returns null: this page builds no loader, and its load callbacks are empty.
     */
    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        return null;
    }

    @Override
    protected void loadFinish(Cursor cursor) {

    }

    @Override
    protected void loadReset() {

    }

    @Override
    public void onClick(View v) {
        // A tap opens a picker only if none is already showing; the last argument is true for the
        // start field and false for the end field.
        switch (v.getId()) {
            case R.id.tv_date_end:
                if (mDatePicker != null && mDatePicker.isShowing()) {

                } else {
                    openTimeDialog(mEndYear, mEndMonth, mEndDay, tv_date_end, false);
                }
                break;
            case R.id.tv_date_start:
                if (mDatePicker != null && mDatePicker.isShowing()) {

                } else {
                    openTimeDialog(mStartYear, mStartMonth, mStartDay, tv_date_start, true);
                }
                break;
        }
    }

    private class PressureStatisticalAdapter extends RecyclerView.Adapter<PressureStatisticalAdapter.ViewHolder> {

        private ArrayList<Bean> foodList;
        private Context mContext;

        /**
         * foodList is the same list as beans, so the beans.get call in onBindViewHolder reads the
         * list being bound.
         */
        public PressureStatisticalAdapter(Context context, ArrayList<Bean> foodList) {
            this.foodList = foodList;
            this.mContext = context;
        }

        @Override
        public int getItemCount() {
            return foodList.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Bean mBean = foodList.get(position);
            // A row shows its month and day only when its day differs from the row above. Readings
            // at 08:00 and 20:00 on one day show the date on the first and a blank on the second,
            // and row 0 always shows it.
            if (position > 0) {
                Bean fatherBean = beans.get(position - 1);
                if (CommonUtils.isSameDay(fatherBean.inspect_at, mBean.inspect_at)) {
                    holder.dateText.setText("");
                } else {
                    holder.dateText.setText(CommonUtils.getMonthDay(mBean.inspect_at));
                }
            } else {
                holder.dateText.setText(CommonUtils.getMonthDay(mBean.inspect_at));
            }

            // getTimePart supplies the time-of-day text for every row.
            holder.timeText.setText(CommonUtils.getTimePart(mBean.inspect_at));

            // parseInt throws NumberFormatException if stripDecimal's result is not a plain
            // integer. The range check is inclusive: with bounds 90 to 140, a reading of 140 is
            // black and 141 is red.
            int number = Integer.parseInt(CommonUtils.stripDecimal(mBean.systolic));
            if (number >= systolic_pressure_min && number <= systolic_pressure_max) {
                holder.pressure1.setTextColor(mTextBlackColor);
            } else {
                holder.pressure1.setTextColor(mTextRedColor);
            }
            holder.pressure1.setText(String.valueOf(number));


            // The same check for diastolic, reusing number against the diastolic bounds.
            number = Integer.parseInt(CommonUtils.stripDecimal(mBean.diastolic));
            if (number >= diastolic_pressure_min && number <= diastolic_pressure_max) {
                holder.pressure2.setTextColor(mTextBlackColor);
            } else {
                holder.pressure2.setTextColor(mTextRedColor);
            }
            holder.pressure2.setText(String.valueOf(number));
        }

        @Override
        public PressureStatisticalAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot false lets RecyclerView attach the row itself while still applying the
            // parent's layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_for_statistical_blood_pressure_activity, parent, false);
            return new ViewHolder(view);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView dateText, timeText, pressure1, pressure2;

            public ViewHolder(View itemView) {
                super(itemView);
                // item_0 to item_3 hold the date, time, systolic and diastolic, in that order.
                dateText = (TextView) itemView.findViewById(R.id.item_0);
                timeText = (TextView) itemView.findViewById(R.id.item_1);
                pressure1 = (TextView) itemView.findViewById(R.id.item_2);
                pressure2 = (TextView) itemView.findViewById(R.id.item_3);
            }
        }
    }
}
