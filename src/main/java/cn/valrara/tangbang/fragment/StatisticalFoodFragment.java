/*
 * Shows diet energy intake day by day over a chosen date range, with one row per meal and a total
 * row for each day whose colour depends on a reference range. initView sets up the list and sends
 * a goal request. That request's listener stores energy_min and energy_max, then calls
 * doCommandGetLog, which asks for the diet log over the ordered dates. The log listener parses the
 * entries and passes them to updateViews, which fills the beans list that the adapter also holds.
 * The adapter expects each day's rows to be consecutive, with the day's total row first.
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

public class StatisticalFoodFragment extends BasePage {

	private MyRecyclerView listView;
	private FoodStatisticalAdapter mFoodAdapter;

	private ArrayList<Bean> beans;
	private String friend_id;
	/**
	 * Inclusive range for a day's total energy: totals inside it are drawn black and all others
	 * red. A key missing from the goal reply leaves its bound at 0, because optInt returns 0 for
	 * absent keys.
	 */
	int energy_min, energy_max;
	/**
	 * Meal labels, indexed by the numeric category of a log entry, from breakfast at 0 to
	 * late-night snack at 5.
	 */
	private ArrayList<String> mDiets;

	public static StatisticalFoodFragment newInstance(Context context, int layoutResId) {
		StatisticalFoodFragment fragment = new StatisticalFoodFragment();
		Bundle args = new Bundle(1);
		args.putInt("layoutResId", layoutResId);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	protected void loadFinish(Cursor data) {

	}

	@Override
	protected void loadReset() {

	}

	@Override
	protected void initView() {
		super.initView();
		// Order matters here because the adapter uses a row's category number as the index into
		// this list; for example, category 2 shows the lunch label.
		mDiets = new ArrayList<String>();
		mDiets.add("早餐");
		mDiets.add("上午加餐");
		mDiets.add("中餐");
		mDiets.add("下午加餐");
		mDiets.add("晚餐");
		mDiets.add("夜宵");

		listView = (MyRecyclerView) view.findViewById(R.id.listView);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		listView.setLayoutManager(linearLayoutManager);
		// beans is passed to the adapter by reference, so rows added to it later appear after
		// notifyDataSetChanged without setting a new adapter.
		beans = new ArrayList<>();
		mFoodAdapter = new FoodStatisticalAdapter(mContext, beans);
		listView.setAdapter(mFoodAdapter);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		params.put("item", "energy");
		// When friend_id is non-empty, doCommandGetLog asks for that user's log; otherwise it asks
		// for the current user's.
		friend_id = getActivity().getIntent().getStringExtra("friend_id");
		// The log request is not sent here but from the goal listener, so energy_min and
		// energy_max are set before any log rows arrive.
		TangApi.sendRequest(getActivity(), "https://api.health.example/im/api/v1/tang/info/ref_goal.json", params,
				onRefGoalSuccessListener, false);

	}
	ApiResponseListener onRefGoalSuccessListener = new ApiResponseListener() {

		@Override
		public void onResponse(JSONObject response, Map<String, String> params) {
			// If checkResult rejects the goal reply, or onFail runs, this chain sends no log
			// request.
			if (TangApi.checkResult(response)) {
				JSONObject jsonObject = response.optJSONObject("data");
				if (jsonObject != null) {
					energy_min = jsonObject.optInt("energy_min");
					energy_max = jsonObject.optInt("energy_max");
				}
				doCommandGetLog();
			}
		}

		@Override
		public void onFail(String errorMessage) {

		}
	};

	@Override
	protected void doCommandGetLog() {
		String startDate;
		String endDate;
		// The two date fields may be picked in either order: the earlier date becomes start_date
		// and the day after the later date becomes end_date. When start is after end, the fields
		// swap roles before the next-day step.
		int result = CommonUtils.compareDatesWithPattern(tv_date_start.getText().toString(), tv_date_end.getText().toString(),
				"yyyy-MM-dd");
		// 开始时间大于结束时间
		if (result == 1) {
			startDate = tv_date_end.getText().toString();
			endDate = CommonUtils.getNextDay(tv_date_start.getText().toString());
		}
		// 开始时间小于结束时间
		else if (result == -1) {
			startDate = tv_date_start.getText().toString();
			endDate = CommonUtils.getNextDay(tv_date_end.getText().toString());
		}
		// 开始时间等于结束时间
		else if (result == 0) {
			startDate = tv_date_start.getText().toString();
			endDate = CommonUtils.getNextDay(tv_date_end.getText().toString());
		} else {
			startDate = "1970-01-01";
			endDate = "1970-01-01";
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		// 传递了friend_id
		if (!TextUtils.isEmpty(friend_id)) {
			params.put("user_id", friend_id);
		}
		params.put("start_date", startDate);
		params.put("end_date", endDate);
		TangApi.sendRequest(getActivity(), "https://api.health.example/im/api/v1/evaluate/get_diet_log.json", params,
				onSuccessListener, false);
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		return null;
	}

	ApiResponseListener onSuccessListener = new ApiResponseListener() {

		@Override
		public void onResponse(JSONObject response, Map<String, String> params) {
			if (TangApi.checkResult(response)) {
				// beans is cleared before parsing, so each response replaces the previous rows
				// instead of adding to them.
				beans.clear();
				JSONArray jsonArray = response.optJSONArray("data");
				ArrayList<Bean> list = new ArrayList<>();
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject optJSONObject = jsonArray.optJSONObject(i);
						Bean bean = new Bean();
						bean.created_at = optJSONObject.optString("created_at");
						bean.diet_log_id = optJSONObject.optString("diet_log_id");
						bean.id = optJSONObject.optString("id");
						bean.energy = optJSONObject.optString("energy");
						bean.category = optJSONObject.optString("category");
						bean.food_id = optJSONObject.optString("food_id");
						bean.food_name = optJSONObject.optString("food_name");
						bean.unit_id = optJSONObject.optString("unit_id");
						bean.unit_name = optJSONObject.optString("unit_name");
						bean.weight = optJSONObject.optString("weight");
						bean.inspect_at = optJSONObject.optString("inspect_at");
						list.add(bean);
					}
				}
				// Turning energy or category text into int inside updateViews can throw. If it
				// does, the partly filled beans list is emptied so no half-built result is shown.
				try {
					updateViews(list);
				} catch (Exception e) {
					e.printStackTrace();
					beans.clear();
					mFoodAdapter.notifyDataSetChanged();
				}

			}
		}

		@Override
		public void onFail(String errorMessage) {

		}

	};

	/**
	 * Works in two passes over the entries in server order. The first pass merges neighbouring
	 * entries with the same category and day into one meal row and sums their energy. The second
	 * pass puts a total row before each run of same-day meal rows and adds that day's energy into
	 * it. Only neighbours merge. Example: A breakfast 100, A breakfast 50, A lunch 300, B
	 * breakfast 200 gives total 450, breakfast 150, lunch 300, total 200, breakfast 200.
	 */
	private void updateViews(Object datas) {
		ArrayList<Bean> list = (ArrayList<Bean>) datas;
		// The caller has already cleared beans, and the list is hidden, so the adapter is not
		// notified on this path.
		if (list.size() == 0) {
			listView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
			// 将每一餐的卡路里相加
			ArrayList<Bean> calories = new ArrayList<Bean>();
			Bean tempBean = null;
			// 将每一餐的热量算出
			for (int i =0;i<list.size();i++ ) {
        Bean data = list.get(i);
				if (i == 0) {
					tempBean = new Bean();
					tempBean.inspect_at = data.inspect_at;
					tempBean.energy = data.energy;
					tempBean.category = data.category;
					calories.add(tempBean);
				} else {
          Bean dataPrevoius = list.get(i -1);
					// 每一餐的卡路里
					if (data.category.equals(dataPrevoius.category)
							&& CommonUtils.isSameDay(dataPrevoius.inspect_at, data.inspect_at)) {
						int foodIntake = Integer.parseInt(CommonUtils.stripDecimal(tempBean.energy));
						foodIntake += Integer.parseInt(CommonUtils.stripDecimal(data.energy));
						tempBean.energy = String.valueOf(foodIntake);
					}else{
						tempBean = new Bean();
						tempBean.inspect_at = data.inspect_at;
						tempBean.energy = data.energy;
						tempBean.category = data.category;
						calories.add(tempBean);
					}

				}
			}

			// total goes into beans before its day's sum is complete. Because beans holds the same
			// object, the energy added to total.energy later shows in the list.
			Bean total = null;
			for (int i = 0; i < calories.size(); i++) {
				if (i == 0) {
					total = new Bean();
					total.inspect_at = calories.get(i).inspect_at;
					total.energy = calories.get(i).energy;
					total.category = "总计";
					beans.add(total);
					beans.add(calories.get(i));
				} else {
					if (CommonUtils.isSameDay(calories.get(i - 1).inspect_at, calories.get(i).inspect_at)) {
						// 相同的日期相加
						int foodIntake = Integer.parseInt(CommonUtils.stripDecimal(total.energy));
						foodIntake += Integer.parseInt(CommonUtils.stripDecimal(calories.get(i).energy));
						total.energy = String.valueOf(foodIntake);
						beans.add(calories.get(i));
					} else {
						total = new Bean();
						total.inspect_at = calories.get(i).inspect_at;
						total.energy = calories.get(i).energy;
						total.category = "总计";
						beans.add(total);
						beans.add(calories.get(i));
					}
				}

			}

			listView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * One parsed log entry, or a derived row. Meal and total rows fill only inspect_at, energy and
	 * category, and a total row's category is "总计".
	 */
	class Bean {
		String created_at;
		String diet_log_id;
		String id;
		String energy;
		String category;
		String food_id;
		String food_name;
		String unit_id;
		String unit_name;
		String weight;
		String inspect_at;
	}

	/**
	 * 食物统计列表
	 */
	private class FoodStatisticalAdapter extends RecyclerView.Adapter<FoodStatisticalAdapter.ViewHolder> {

		private Context mContext;
		private ArrayList<Bean> foodList;

		public FoodStatisticalAdapter(Context context, ArrayList<Bean> foodlist) {
			mContext = context;
			foodList = foodlist;
		}

		@Override
		public int getItemCount() {
			return foodList.size();

		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			Bean datas = foodList.get(position);

			if (position > 0) {
				// 判断上一个时间是否和这个时间相同，把下一个时间变成空
				Bean databefore = beans.get(position - 1);
				// foodList and beans are the same list, so this compares a row with the one above
				// it. The date therefore appears only on each day's first row, which is that day's
				// total.
				if (CommonUtils.isSameDay(databefore.inspect_at, datas.inspect_at)) {
					holder.dateText.setText("");
				} else {
					holder.dateText.setText(CommonUtils.getMonthDay(datas.inspect_at));
				}
			} else {
				holder.dateText.setText(CommonUtils.getMonthDay(datas.inspect_at));
			}

			// 如果是总计则改变颜色
			if (datas.category.equals("总计")) {
				holder.timeText.setText(datas.category);
				int energy = Integer.parseInt(CommonUtils.stripDecimal(datas.energy));
				// The bounds are inclusive; with a range of 1200 to 1800, a total of 450 is drawn
				// red and one of 1200 black.
				if (energy >= energy_min && energy <= energy_max) {
					holder.foodText.setTextColor(mTextBlackColor);
				} else {
					holder.foodText.setTextColor(mTextRedColor);
				}
				holder.foodText.setText(String.valueOf(energy));
			} else {
				// Meal rows turn category text into an index into mDiets, so the value must be 0
				// to 5.
				int category = Integer.parseInt(CommonUtils.stripDecimal(datas.category));
				holder.timeText.setText(mDiets.get(category));
				int energy = Integer.parseInt(CommonUtils.stripDecimal(datas.energy));
				holder.foodText.setTextColor(mTextBlackColor);
				holder.foodText.setText(String.valueOf(energy));
			}

		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_for_statistical_weight_diet_sport_activity, viewGroup, false);
			return new ViewHolder(view);
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			// 日期
			TextView dateText;
			// 具体时间
			TextView timeText;
			// 食物量
			TextView foodText;

			public ViewHolder(View itemView) {
				super(itemView);
				dateText = (TextView) itemView.findViewById(R.id.item_0);
				timeText = (TextView) itemView.findViewById(R.id.item_1);
				foodText = (TextView) itemView.findViewById(R.id.item_2);
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Each date field opens a picker seeded with its own stored year, month and day, unless a
		// picker is already showing; the last argument is true only for the start field.
		switch (v.getId()) {
			case R.id.tv_date_start:
				if (mDatePicker != null && mDatePicker.isShowing()) {
				} else {
					openTimeDialog(mStartYear, mStartMonth, mStartDay, tv_date_start, true);
				}
				break;
			case R.id.tv_date_end:
				if (mDatePicker != null && mDatePicker.isShowing()) {
				} else {
					openTimeDialog(mEndYear, mEndMonth, mEndDay, tv_date_end, false);
				}
				break;
			default:
				break;
		}
	}
}
