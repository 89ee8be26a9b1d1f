/*
 * Shows the user's diet log as an expandable list grouped by day, with actions to jump to a date,
 * delete a record or edit it. Loading runs as a chain: initData requests the energy goal, and that
 * response stores energy_min and energy_max and then calls doCommandGetLog. The log response
 * parses the records, writes them through the content resolver and hands them to updateViews.
 * updateViews groups consecutive records by day into beanTag, and show builds the adapter over
 * beanTag with the stored energy bounds and wires the list and button listeners. A successful
 * delete clears beanTag and beans and restarts the whole chain through initData.
 */
package cn.valrara.tangbang.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.adapter.FoodRecordGroupAdapter;
import cn.valrara.tangbang.activity.FoodDetailActivity;
import cn.valrara.tangbang.activity.HelpBloodfoodActivity;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.model.Food;
import cn.valrara.tangbang.model.FoodBean;
import cn.valrara.tangbang.model.FoodBeanTag;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.PopupCalendar;
import cn.valrara.tangbang.widget.PopupCalendar.OnDateSelectListener;

import com.android.volley.Response.Listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodRecordPageNEW extends BasePage {
	/**
	 * Static, so the energy bounds are shared by every instance and kept between loads; they start
	 * at zero until a goal response supplies them, and show passes them to the adapter.
	 */
	static int energy_min;
	static int energy_max;
	private static final String TAG = "appdev";

	// 显示数据
	private FoodRecordGroupAdapter statusAdapter;
	/**
	 * Maps each record id to a Food built from that record; the edit action looks records up here.
	 */
	Map mFoodList;
	ArrayList list;
	ExpandableListView expandlistView;
	/**
	 * One FoodBeanTag per day, in the order the records arrived; beans holds the records of the
	 * day updateViews is currently grouping.
	 */
	ArrayList<FoodBeanTag> beanTag = new ArrayList<FoodBeanTag>();
	ArrayList<FoodBean> beans = new ArrayList<FoodBean>();
	/**
	 * Set to the record chosen for deletion when the delete request is sent.
	 */
	FoodBean curBean;
	RelativeLayout tv_date_start;
	private Context context;
	Listener<JSONObject> onRefGoalSuccessListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			if (isSuccess(response)) {
				JSONObject data = response.optJSONObject("data");
				if (data != null) {
					// A missing or non-numeric bound keeps its current value.
					energy_min = data.optInt("energy_min", energy_min);
					energy_max = data.optInt("energy_max", energy_max);
				}
				// The log is fetched only after a successful goal response, so show builds its
				// adapter with the bounds just read.
				doCommandGetLog();
			}
		}
	};
	Listener<JSONObject> onSuccessListener = new Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if (isSuccess(response)) {
				// Both collections are rebuilt on every response: list keeps the records in server
				// order for grouping, and mFoodList indexes a Food per record id for the edit
				// dialog.
				mFoodList = new HashMap();
				JSONArray data = response.optJSONArray("data");
				list = new ArrayList();
				if (data != null) {
					for (int i = 0; i < data.length(); i++) {
						JSONObject data_detail = data.optJSONObject(i);
						FoodBean bean = new FoodBean();
						bean.created_at = data_detail.optString("created_at");
						bean.diet_log_id = data_detail
								.optString("diet_log_id");
						bean.id = data_detail.optString("id");
						bean.energy = data_detail.optString("energy");
						bean.category = data_detail.optString("category");
						bean.food_id = data_detail.optString("food_id");
						bean.food_name = data_detail.optString("food_name");
						bean.unit_id = data_detail.optString("unit_id");
						bean.unit_name = data_detail.optString("unit_name");
						bean.weight = data_detail.optString("weight");
						bean.inspect_at = data_detail.optString("inspect_at");
						list.add(bean);

						Food f = new Food();
						f.id = bean.food_id;
						f.record_id = bean.id;
						f.logId = bean.diet_log_id;
						f.realWeight = bean.weight;
						f.unit_id = bean.unit_id;
						f.name = bean.food_name;
						f.cal = bean.energy;
						mFoodList.put(f.record_id, f);
					}
				}

				// Every pass of the loop above adds one bean, so the array length equals
				// data.length() and setContentValue fills each slot starting at 0; with no data
				// the array is empty.
				ContentValues[] item = new ContentValues[list.size()];
				if (data != null) {
					setContentValue(item, 0, data, true);
				}
				// A failed insert is only printed, so the list is still shown.
				try {
					mcontext.getContentResolver().bulkInsert(
							ProviderContract.Weight.contentUri, item);
				} catch (Exception e) {
					e.printStackTrace();
				}
				updateViews(list);
			}
		}
	};

	// 生成饮食记录的 ContentValues
	final void setContentValue(ContentValues[] item, int index,
			JSONArray object, boolean clearData) {
		// Writes one ContentValues per JSON entry into item from position index onward, with sort
		// holding the 1-based position, e.g. the third entry gets sort 3 and lands at item[index +
		// 2].
		for (int i = 0; i < object.length(); i++) {
			JSONObject data = object.optJSONObject(i);
			ContentValues cv = new ContentValues();
			cv.put("weight_id", data.optString("id"));
			cv.put("weight_user_id", data.optString("user_id"));
			cv.put("created_at", data.optString("created_at"));
			cv.put("inspect_at", data.optString("inspect_at"));
			cv.put("value", data.optString("value"));
			cv.put("sort", i + 1);
			item[index + i] = cv;
		}
	}

	// 查询饮食记录并显示
	final void doCommandGetLog() {

		// Requests the session user's diet log with type 1; the response goes to
		// onSuccessListener.
		Map map = new HashMap();
		CommonUtils.getNextDay(currentDate);
		map.put("user_session_key", UserManager.getSessionKey());
		map.put("type", "1");

		TangApi.sendJsonRequest(mcontext,
				"https://api.prod.dietlog.example/im/api/v1/evaluate/get_diet_log.json",
				map, onSuccessListener);
	}

	/**
	 * Splits the records into day groups by comparing each record with the last one in beans: the
	 * same day appends, while a new day closes the current group and starts another. Only
	 * neighbours are compared, so records must arrive sorted by day; days A, A, B give [A, A],
	 * [B], while A, B, A gives three groups. Each closed group is labelled with its last record's
	 * day and month.
	 */
	final void updateViews(Object object) {
		ArrayList<FoodBean> inspect_list = (ArrayList<FoodBean>) object;

		FrameLayout emptyView = (FrameLayout) view.findViewById(R.id.rl);

		// With no records the empty view is shown at full screen height and set as the list's
		// empty view.
		if (inspect_list.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			WindowManager wm = (WindowManager) mcontext
					.getSystemService(Context.WINDOW_SERVICE);
			int height = wm.getDefaultDisplay().getHeight();
			emptyView.setMinimumHeight(height);
			expandlistView.setEmptyView(emptyView);

		} else {
			emptyView.setVisibility(View.GONE);
		}

		// Groups are appended to beanTag as it stands; only the delete path clears it before
		// reloading.
		for (int i = 0; i < inspect_list.size(); i++) {

			FoodBeanTag bean_parent = new FoodBeanTag();
			FoodBean bean = inspect_list.get(i);
			if (beans.isEmpty()) {
				beans.add(bean);
			} else {

				FoodBean bean2 = beans.get(beans.size() - 1);
				if (CommonUtils.isSameDay(bean2.inspect_at, bean.inspect_at)) {
					beans.add(bean);
				} else {
					bean_parent.setDay(CommonUtils.getDay(bean2.inspect_at));
					bean_parent.setMoonth(CommonUtils.getMonth(bean2.inspect_at));
					bean_parent.setinspect_at(bean2.inspect_at);
					// A copy is stored because beans is cleared and reused right after.
					bean_parent.setTwoList(new ArrayList<FoodBean>(beans));
					beanTag.add(bean_parent);
					beans.clear();
					beans.add(bean);

				}
			}

			// The last record closes the final group; this group keeps beans itself rather than a
			// copy, so clearing beans later also empties it.
			if (i == (inspect_list.size() - 1)) {
				bean_parent = new FoodBeanTag();
				bean_parent.setDay(CommonUtils.getDay(bean.inspect_at));
				bean_parent.setMoonth(CommonUtils.getMonth(bean.inspect_at));
				bean_parent.setinspect_at(bean.inspect_at);
				bean_parent.setTwoList(beans);
				beanTag.add(bean_parent);
			}
		}

		show();
	}

	Listener<JSONObject> onDeleteSuccessListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			if (isSuccess(response)) {
				// Clears both collections before initData so the reload builds the day groups from
				// scratch instead of appending to the old ones.
				if (beans != null || beanTag != null) {
					beans.clear();
					beanTag.clear();
					initData();
				}
			}
		}
	};

	@Override
	public void initView() {
		view = View.inflate(mcontext, R.layout.food_record_page_new, null);
		// Keeps the current activity for the adapter that show builds.
		this.context=mcontext;
		expandlistView = (ExpandableListView) view
				.findViewById(R.id.expandlistView);
		initData();
	}

	@Override
	protected Loader createLoader(int id, Bundle args) {
		return null;
	}

	@Override
	protected void loadFinish(Cursor data) {

	}

	@Override
	public void initData() {
		// Starts the load chain: the goal response triggers the diet log request.
		Map map = new HashMap();
		map.put("user_session_key", UserManager.getSessionKey());
		map.put("item", "energy");

		TangApi.sendJsonRequest(mcontext,
				"https://api.prod.dietlog.example/im/api/v1/tang/info/ref_goal.json",
				map, onRefGoalSuccessListener);

		currentDate = CommonUtils.formatToday("yyyy-MM-dd");
		startDate = "1970-01-01";

	}

	@Override
	protected void loadReset() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = super.onCreateView(inflater, container, savedInstanceState);
		// BasePage runs initView, which replaces view with the inflated page layout.
		return view;
	}

	public static FoodRecordPageNEW newInstance(Context mContext,
			int layoutResId) {
		FoodRecordPageNEW f = new FoodRecordPageNEW();

		Bundle args = new Bundle(1); // 参数为1
		args.putInt("layoutResId", layoutResId);
		f.setArguments(args);
		// mcontext is assigned in a static method, so it is shared by every instance, and the last
		// call to newInstance wins until a page resumes and sets its own activity (BasePage.onResume).
		mcontext = mContext;
		return f;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_calendar:
			new PopupCalendar(mcontext, new OnDateSelectListener() {

				@Override
				public void onDateSelect(String date) {
					// Searches the day groups in order for the first whose first record falls on
					// the chosen date; every group is created with at least one record, so get(0)
					// always has something to read.
					Iterator<FoodBeanTag> it = beanTag.iterator();
					FoodBeanTag fbt;
					int index = -1; // 所选日期在列表中的位置，未找到时为 -1
					while (it.hasNext()) {
						fbt = it.next();
						if (TextUtils.equals(
								CommonUtils.getDatePart(fbt.getTwoList().get(0).inspect_at), date)) {
							index = beanTag.indexOf(fbt);
							break;
						}
					}
					// A match scrolls to that day's group; otherwise a toast reports that no data
					// exists for the date.
					if (index >= 0) {
						expandlistView.setSelectedGroup(index);
					} else {
						cn.valrara.tangbang.util.ToastUtils.show(
								mcontext,
								"未找到该日期数据");
					}
				}
			}).showPopupCalendar(tv_date_start);
			break;
		case R.id.tv_suggest:
			Intent blood_food = new Intent(mcontext, HelpBloodfoodActivity.class);
			mcontext.startActivity(blood_food);
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the adapter on every call, so the list reflects the current beanTag and energy
	 * bounds.
	 */
	public void show() {
		// 饮食状态
		statusAdapter = new FoodRecordGroupAdapter(context, beanTag,
				energy_min, energy_max);
		expandlistView.setDividerHeight(0);
		expandlistView.setAdapter(statusAdapter);
		expandlistView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					final int groupPosition, final int childPosition, long id) {

				AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
				// The dialog can't be dismissed with back, only by one of its three buttons.
				builder.setMessage("您希望如何操作呢？")
						.setCancelable(false)
						.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Map param = new HashMap();
										param.put("user_session_key",
												UserManager.getSessionKey());
										// Sends the record's id to the delete endpoint; the list
										// is rebuilt only after a successful response.
										param.put("id", beanTag
												.get(groupPosition)
												.getTwoList().get(childPosition).id);
										curBean = beanTag.get(groupPosition)
												.getTwoList().get(childPosition);
										TangApi.sendJsonRequest(mcontext,
												"https://api.prod.dietlog.example/im/api/v1/evaluate/delete_diet_log.json",
												param, onDeleteSuccessListener);
									}
								})
						.setNeutralButton("编辑",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										FoodBean bean = beanTag
												.get(groupPosition)
												.getTwoList().get(childPosition);
										// Each comma-separated part of the id is looked up in
										// mFoodList, and parts with no entry are skipped; for an
										// id of 12 the single part 12 finds the Food that
										// onSuccessListener stored under that record id.
										String[] sublist = bean.id.split(",");
										if (sublist != null) {
											List<Food> foods = new ArrayList<Food>();
											for (String id : sublist) {
												Object object = mFoodList
														.get(id);
												if (object != null) {
													foods.add((Food) object);
												}
											}
											// The chosen foods reach the detail screen through the
											// static FoodChooseFragment.sFoodList rather than the
											// intent, and the result returns to the hosting
											// activity under request code 100; nothing opens if no
											// part matched.
											if (foods.size() > 0) {
												FoodChooseFragment.sFoodList = foods;
												((Activity) mcontext).startActivityForResult(
														new Intent(mcontext,
																FoodDetailActivity.class)
																.putExtra(
																		"category",
																		Integer.parseInt(bean.category))
																.putExtra(
																		"edit",
																		true),
														100);
											}
										}
										dialog.cancel();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				builder.create().show();
				return false;
			}
		});
		expandlistView.setGroupIndicator(null);
		// Right after a new adapter is set no group is expanded, so the flat item count equals the
		// number of groups and the loop expands each of them.
		int groupCount = expandlistView.getCount();

		for (int i = 0; i < groupCount; i++)
			expandlistView.expandGroup(i);

		expandlistView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {

						// Consuming group clicks keeps groups from collapsing, so every day stays
						// expanded.
						return true;
					}
				});

		tv_date_start = (RelativeLayout) view.findViewById(R.id.tv_calendar);

		// Both the calendar and the suggestion buttons route to this page's onClick.
		tv_date_start.setOnClickListener(this);

		tv_suggest = (RelativeLayout) view.findViewById(R.id.tv_suggest);
		tv_suggest.setOnClickListener(this);

	}
}
