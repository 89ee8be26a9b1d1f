/*
 * Shows exercise energy day by day over a chosen date range: each logged entry gets its own row,
 * under a total row for its day whose colour depends on a reference range. The call chain matches
 * the diet view. initView sends the goal request with item "sport", and its listener stores
 * sport_min and sport_max, then calls doCommandGetLog. The listener for that log request parses
 * the entries into updateViews, which fills the beans list that the adapter also holds. Unlike the
 * diet view, entries are not merged, and each entry row is labelled with its time instead of a
 * meal name.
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

public class StatisticalSportFragment extends BasePage {

	private MyRecyclerView listView;
	private SportStatisticalAdapter mSportAdapter;

	private ArrayList<Bean> beans;
	private String friend_id;
	/**
	 * Inclusive range for a day's total: totals inside it are black and others red. A key missing
	 * from the goal reply leaves its bound at 0.
	 */
	int sport_min, sport_max;

	public static StatisticalSportFragment newInstance(Context context, int layoutResId) {
		StatisticalSportFragment fragment = new StatisticalSportFragment();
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

		listView = (MyRecyclerView) view.findViewById(R.id.listView);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		listView.setLayoutManager(linearLayoutManager);
		beans = new ArrayList<>();
		// The adapter holds beans itself, so updateViews only has to fill beans and call
		// notifyDataSetChanged.
		mSportAdapter = new SportStatisticalAdapter(mContext, beans);
		listView.setAdapter(mSportAdapter);

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		params.put("item", "sport");
		// When friend_id is non-empty, the log request asks for that user's entries; otherwise it
		// asks for the current user's.
		friend_id = getActivity().getIntent().getStringExtra("friend_id");
		TangApi.sendRequest(getActivity(), "https://api.health.example/im/api/v1/tang/info/ref_goal.json", params,
				onRefGoalSuccessListener, false);
	}

	ApiResponseListener onRefGoalSuccessListener = new ApiResponseListener() {

		@Override
		public void onResponse(JSONObject response, Map<String, String> params) {
			// The log request is sent only after a goal reply passes checkResult, so the range is
			// set before rows arrive. onFail does nothing, and the list stays empty.
			if (TangApi.checkResult(response)) {
				JSONObject jsonObject = response.optJSONObject("data");
				if (jsonObject != null) {
					sport_min = jsonObject.optInt("sport_min");
					sport_max = jsonObject.optInt("sport_max");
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
		// The earlier of the two fields becomes start_date and the day after the later one becomes
		// end_date, so picking the dates in reverse order still gives a valid range.
		int result = CommonUtils.compareDates(tv_date_start.getText().toString(), tv_date_end.getText().toString());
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
		TangApi.sendRequest(getActivity(), "https://api.health.example/im/api/v1/evaluate/get_sport_log.json", params,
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
				// Cleared first, so a new response replaces the old rows instead of adding to
				// them.
				beans.clear();
				JSONArray jsonArray = response.optJSONArray("data");
				ArrayList<Bean> list = new ArrayList<>();
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject optJSONObject = jsonArray.optJSONObject(i);
						Bean data = new Bean();
						data.created_at = optJSONObject.optString("created_at");
						data.id = optJSONObject.optString("id");
						data.energy = optJSONObject.optString("energy");
						data.inspect_at = optJSONObject.optString("inspect_at");
						data.name = optJSONObject.optString("name");
						data.sport_id = optJSONObject.optString("sport_id");
						data.user_id = optJSONObject.optString("user_id");
						list.add(data);
					}
				}
				// Integer.parseInt on energy text inside updateViews can throw. If it does, the
				// partly filled beans list is emptied so no half-built result is shown.
				try {
					updateViews(list);
				} catch (Exception e) {
					e.printStackTrace();
					beans.clear();
					mSportAdapter.notifyDataSetChanged();
				}

			}
		}

		@Override
		public void onFail(String errorMessage) {

		}

	};

	/**
	 * A single pass in server order keeps every entry and puts a total row before each run of
	 * neighbouring same-day entries, summing their energy. Energy is parsed with plain
	 * Integer.parseInt, so it must be whole-number text. Example: A 120, A 80, B 60 gives total
	 * 200, 120, 80, total 60, 60.
	 */
	private void updateViews(Object datas) {
		ArrayList<Bean> list = (ArrayList<Bean>) datas;
		if (list.size() == 0) {
			listView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
			// total is added to beans before its day's sum is complete. beans holds the same
			// object, so later additions to total.energy appear in the list.
			Bean total = null;
			for (int i = 0; i < list.size(); i++) {
				if (i == 0) {
					total = new Bean();
					total.inspect_at = list.get(i).inspect_at;
					total.energy = list.get(i).energy;
					total.name = "总计";
					beans.add(total);
					beans.add(list.get(i));
				} else {
					// 相同的日期相加
					if (CommonUtils.isSameDay(list.get(i - 1).inspect_at, list.get(i).inspect_at)) {
						int foodIntake = Integer.parseInt(total.energy);
						foodIntake += Integer.parseInt(list.get(i).energy);
						total.energy = String.valueOf(foodIntake);
						beans.add(list.get(i));
					} else {
						total = new Bean();
						total.inspect_at = list.get(i).inspect_at;
						total.energy = list.get(i).energy;
						total.name = "总计";
						beans.add(total);
						beans.add(list.get(i));
					}
				}

			}

			listView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * One parsed entry, or a total row. A total row fills only inspect_at, energy and name, and
	 * its name is "总计".
	 */
	class Bean {
		String sport_id;
		String value;
		String energy;
		String user_id;
		String inspect_at;
		String created_at;
		String id;
		String name;
	}

	/**
	 * 运动统计列表
	 */
	private class SportStatisticalAdapter extends RecyclerView.Adapter<SportStatisticalAdapter.ViewHolder> {

		private Context mContext;
		private ArrayList<Bean> foodList;

		public SportStatisticalAdapter(Context context, ArrayList<Bean> foodlist) {
			mContext = context;
			foodList = foodlist;
		}

		@Override
		public int getItemCount() {
			return foodList.size();

		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			final Bean data = foodList.get(position);

			if (position > 0) {
				// 判断上一个时间是否和这个时间相同，把下一个时间变成空
				Bean databefore = beans.get(position - 1);
				// foodList and beans are the same list, so the date appears only on each day's
				// first row, which is that day's total row.
				if (CommonUtils.isSameDay(databefore.inspect_at, data.inspect_at)) {
					holder.dateText.setText("");
				} else {
					holder.dateText.setText(CommonUtils.getMonthDay(data.inspect_at));
				}
			} else {
				holder.dateText.setText(CommonUtils.getMonthDay(data.inspect_at));
			}

			// 如果是总计则改变颜色
			if (TextUtils.equals(data.name, "总计")) {
				holder.timeText.setText(data.name);
				int energy = Integer.parseInt(data.energy);
				// Inclusive bounds: with a range of 100 to 300, a total of 300 is black and one of
				// 60 red.
				if (energy >= sport_min && energy <= sport_max) {
					holder.sportText.setTextColor(mTextBlackColor);
				} else {
					holder.sportText.setTextColor(mTextRedColor);
				}
				holder.sportText.setText(String.valueOf(energy));
			} else {
				// Entry rows show the time part of inspect_at instead of a meal label.
				holder.timeText.setText(CommonUtils.getTimePart(data.inspect_at));
				int energy = Integer.parseInt(data.energy);
				holder.sportText.setTextColor(mTextBlackColor);
				holder.sportText.setText(String.valueOf(energy));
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
			// 运动量
			TextView sportText;

			public ViewHolder(View itemView) {
				super(itemView);
				dateText = (TextView) itemView.findViewById(R.id.item_0);
				timeText = (TextView) itemView.findViewById(R.id.item_1);
				sportText = (TextView) itemView.findViewById(R.id.item_2);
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
