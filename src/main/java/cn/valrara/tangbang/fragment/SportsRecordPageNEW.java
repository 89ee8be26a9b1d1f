/*
 * Shows the user's sport log as day groups in an expandable list, and lets the user jump to a
 * date, edit a record or delete one. Loading runs as a chain of requests. initData fetches the
 * goal range into the static sport_min and sport_max, and that listener then calls
 * doCommandGetLog. The log listener parses the records into list and bulk-inserts them into the
 * Sport content provider. When loadFinish runs with list set, updateViews regroups list by day and
 * show builds the adapter and listeners; a successful delete restarts the chain from initData.
 */
package cn.valrara.tangbang.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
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
import cn.valrara.tangbang.adapter.SportRecordGroupAdapter;
import cn.valrara.tangbang.activity.HelpBloodsportsActivity;
import cn.valrara.tangbang.activity.SportDetailActivity;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.model.SportBean;
import cn.valrara.tangbang.model.SportBeanTag;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.PopupCalendar;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SportsRecordPageNEW extends BasePage {
	private static final String TAG = "haijiang";
	private SportRecordGroupAdapter statusAdapter;
	/**
	 * Static, so every page instance shares the last goal range received; both start at 0, and
	 * optInt keeps the old value when a key is absent.
	 */
	static int sport_max;
	static int sport_min;
	private Context context;

	ExpandableListView expandlistView;
	/**
	 * Records parsed from the last log response, in server order; null until the first successful
	 * response, which is why loadFinish checks it before building views.
	 */
	ArrayList list;
	/**
	 * Day groups handed to the adapter; updateViews replaces both lists with new ones each time it
	 * runs.
	 */
	ArrayList beanTag = new ArrayList();
	ArrayList beans = new ArrayList();

	/**
	 * Record picked for deletion in the child-click dialog.
	 */
	SportBean curBean;
	RelativeLayout tv_date_start;

	/**
	 * The layout id travels in the fragment's arguments bundle under "layoutResId".
	 */
	public static SportsRecordPageNEW newInstance(Context context,
			int layoutResId) {
		SportsRecordPageNEW fragment = new SportsRecordPageNEW();

		Bundle args = new Bundle(1);
		args.putInt("layoutResId", layoutResId);
		fragment.setArguments(args);

		// The field is set from a static method, so it is shared by every instance, and the latest
		// call wins until a page resumes and sets its own activity (BasePage.onResume).
		mcontext = context;

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view built by BasePage is stored here, but initView later replaces view with its own
		// inflated layout.
		view = super.onCreateView(inflater, container, savedInstanceState);

		return view;
	}

	@Override
	public void initView() {
		// Inflated from the static mcontext with no parent; every later findViewById in this class
		// searches this tree.
		view = View.inflate(mcontext, R.layout.sport_item_main, null);
		context = mcontext;

		expandlistView = (ExpandableListView) view
				.findViewById(R.id.expandablelistView);
		// Starts the network chain as soon as the list view has been found.
		initData();
	}

	@Override
	public void initData() {
		Map params = new HashMap();
		params.put("user_session_key", UserManager.getSessionKey());
		params.put("item", "sport");
		TangApi.sendJsonRequest(mcontext,
				"https://api.prod.valrara.com.cn/im/api/v1/tang/info/ref_goal.json",
				params, onRefGoalSuccessListener);

		// Both dates go into fields inherited from BasePage; the start date is fixed at the epoch.
		currentDate = CommonUtils.formatToday("yyyy-MM-dd");
		startDate = "1970-01-01";
	}

	/**
	 * Requests the sport log for the session; it is only called from the goal listener, so the
	 * goal range is stored before any records arrive.
	 */
	final void doCommandGetLog() {
		Map params = new HashMap();
		CommonUtils.getNextDay(currentDate);
		params.put("user_session_key", UserManager.getSessionKey());
		TangApi.sendJsonRequest(mcontext,
				"https://api.prod.valrara.com.cn/im/api/v1/evaluate/get_sport_log.json",
				params, onSuccessListener);
	}

	Response.Listener<JSONObject> onRefGoalSuccessListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// Only a successful response continues the chain; otherwise doCommandGetLog is never
			// called and list stays as it was.
			if (isSuccess(response)) {
				JSONObject dataObj = response.optJSONObject("data");
				if (dataObj != null) {
					sport_min = dataObj.optInt("sport_min", sport_min);
					sport_max = dataObj.optInt("sport_max", sport_max);
				}
				doCommandGetLog();
			}
		}
	};

	Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if (isSuccess(response)) {
				JSONArray jsonArray = response.optJSONArray("data");
				// A new list on every success, so a missing data array yields an empty list rather
				// than keeping old records.
				list = new ArrayList();
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonTempObj = jsonArray.optJSONObject(i);
						SportBean bean = new SportBean();
						bean.created_at = jsonTempObj.optString("created_at");
						bean.id = jsonTempObj.optString("id");
						bean.energy = jsonTempObj.optString("energy");
						bean.value = jsonTempObj.optString("value");
						bean.inspect_at = jsonTempObj.optString("inspect_at");
						bean.name = jsonTempObj.optString("name");
						bean.sport_id = jsonTempObj.optString("sport_id");
						bean.user_id = jsonTempObj.optString("user_id");

						list.add(bean);
					}
				}

				// Sized from list, which holds one bean per array element, so setContentValue
				// fills every slot; with no data the array is empty.
				ContentValues[] values = new ContentValues[list.size()];
				if (jsonArray != null) {
					setContentValue(values, 0, jsonArray, true);
				}

				// Insert failures are only printed; list still holds the parsed records.
				try {
					mcontext.getContentResolver().bulkInsert(ProviderContract.Sport.contentUri, values);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Maps each JSON record to the provider's column names and writes it at values[startIndex +
	 * i]; the caller must size values to at least startIndex plus the array length.
	 */
	final void setContentValue(ContentValues[] values, int startIndex,
			JSONArray jsonArray, boolean replacePlaceHolder) {
		for (int i = 0, l = jsonArray.length(); i < l; i++) {
			JSONObject jsonTempObj = jsonArray.optJSONObject(i);
			ContentValues value = new ContentValues();
			value.put("sport_id", jsonTempObj.optString("id"));
			value.put("sport_user_id", jsonTempObj.optString("user_id"));
			value.put("sport_sport_id", jsonTempObj.optString("sport_id"));
			value.put("sport_name", jsonTempObj.optString("name"));
			value.put("created_at", jsonTempObj.optString("created_at"));
			value.put("inspect_at", jsonTempObj.optString("inspect_at"));
			value.put("value", jsonTempObj.optString("value"));
			value.put("energy", jsonTempObj.optString("energy"));
			// 1-based position in the response, so the third record gets 3; createLoader sorts by
			// this column ascending, so cursor rows follow server order.
			value.put("sort", i + 1);
			values[i + startIndex] = value;
		}
	}

	@Override
	protected void loadReset() {

	}

	@Override
	protected void loadFinish(Cursor cursor) {
		// The cursor is kept in a BasePage field, but the rows drawn come from list, not from this
		// cursor.
		mCursornew = cursor;
		if (list != null) {
			updateViews(list);
		}
	}

	@Override
	protected Loader createLoader(int id, Bundle args) {
		// Only rows whose sport_user_id is the current user's id, in sort order.
		return new CursorLoader(getActivity(), ProviderContract.Sport.contentUri, null, "sport_user_id=? ",
				new String[] { UserManager.getUserId() }, "sort ASC ");
	}

	public void show() {

		// A new adapter each time the groups are rebuilt, given the shared static goal range.
		statusAdapter = new SportRecordGroupAdapter(context, beanTag, sport_min, sport_max);
		expandlistView.setDividerHeight(0);
		expandlistView.setAdapter(statusAdapter);

		expandlistView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v,
					final int groupPosition, final int childPosition, long id) {
				// The tapped record is looked up in beanTag by group and child position when a
				// button is pressed, not when the dialog opens.
				AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
				builder.setMessage("您希望如何操作呢？")
						.setCancelable(false)
						.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Map params = new HashMap();
										params.put("user_session_key",
												UserManager.getSessionKey());
										params.put(
												"id",
												((SportBean) (((SportBeanTag) beanTag
														.get(groupPosition))
														.getTwoList()
														.get(childPosition))).id);
										curBean =  ((SportBean) (((SportBeanTag) beanTag
														.get(groupPosition))
														.getTwoList()
														.get(childPosition)));
										// On success, onDeleteSuccessListener clears the groups
										// and reloads from the server.
										TangApi.sendJsonRequest(mcontext,
												"https://api.prod.valrara.com.cn/im/api/v1/evaluate/delete_sport_log.json",
												params,
												onDeleteSuccessListener);
										
									}

								})
						.setNeutralButton("编辑",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// The record's sport_id goes as "SportId", beside its own
										// id, value, energy and inspect_at.
										Intent intent = new Intent(mcontext,
												SportDetailActivity.class);
										intent.putExtra(
												"SportId",
												(((SportBean) ((SportBeanTag) beanTag
														.get(groupPosition))
														.getTwoList()
														.get(childPosition))).sport_id);
										intent.putExtra(
												"id",
												(((SportBean) ((SportBeanTag) beanTag
														.get(groupPosition))
														.getTwoList()
														.get(childPosition))).id);
										intent.putExtra(
												"value",
												(((SportBean) ((SportBeanTag) beanTag
														.get(groupPosition))
														.getTwoList()
														.get(childPosition))).value);
										intent.putExtra(
												"energy",
												(((SportBean) ((SportBeanTag) beanTag
														.get(groupPosition))
														.getTwoList()
														.get(childPosition))).energy);
										intent.putExtra(
												"inspect_at",
												(((SportBean) ((SportBeanTag) beanTag
														.get(groupPosition))
														.getTwoList()
														.get(childPosition))).inspect_at);
										mcontext.startActivity(intent);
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

				AlertDialog alert = builder.create();
				alert.show();
				return false;
			}
		});
		expandlistView.setGroupIndicator(null);
		// A new adapter starts with every group collapsed, so getCount() here is the number of
		// groups, and the loop expands each one.
		int groupCount = expandlistView.getCount();
		for (int i = 0; i < groupCount; i++) {
			expandlistView.expandGroup(i);
		}
		// 点击控制器无效果
		expandlistView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the click, so groups stay expanded as set above.
				return true;
			}
		});

		// Rebound on every show call; onClick tells the two views apart by id.
		tv_date_start = (RelativeLayout) view.findViewById(R.id.tv_date_start);
		tv_date_start.setOnClickListener(SportsRecordPageNEW.this);
		tv_suggest = (RelativeLayout) view.findViewById(R.id.tv_suggest);
		tv_suggest.setOnClickListener(SportsRecordPageNEW.this);

	}

	private void updateViews(Object data) {
		final ArrayList list = (ArrayList) data;
		FrameLayout tv_empty = (FrameLayout) view
				.findViewById(R.id.tv_empty);
		// For an empty list the placeholder is stretched to the full display height and set as the
		// list's empty view; otherwise it is hidden.
		if (list.size() == 0) {
			tv_empty.setVisibility(View.VISIBLE);
			tv_empty.setMinimumHeight(((WindowManager) mcontext
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getHeight());
			expandlistView.setEmptyView(tv_empty);
		} else {
			tv_empty.setVisibility(View.GONE);
		}
		beanTag = new ArrayList();
		beans = new ArrayList();
		// Groups runs of adjacent records whose dates pass CommonUtils.isSameDay() into one SportBeanTag. Same-day
		// records must be adjacent in list. For example, dates A, A, B give two groups of two and
		// one.
		for (int i = 0; i < list.size(); i++) {
			// Only used when the day changes and the current run must be closed.
			SportBeanTag tag = new SportBeanTag();
			SportBean bean = (SportBean) list.get(i);
			if (beans.isEmpty()) {
				beans.add(bean);
			} else {
				SportBean bean0 = (SportBean) beans.get(beans.size() - 1);

				// A record joins the current run when CommonUtils.isSameDay() matches it against
				// the run's last record; otherwise the run is closed into a tag labelled with that
				// last record's day and month.
				if (CommonUtils.isSameDay(bean0.inspect_at, bean.inspect_at)) {
					beans.add(bean);
				} else {
					tag.setDay(CommonUtils.getDay(bean0.inspect_at));
					tag.setMoonth(CommonUtils.getMonth(bean0.inspect_at));
					tag.setinspect_at(bean0.inspect_at);
					tag.setTwoList(beans);
					beanTag.add(tag);
					beans.clear();
					beans.add(bean);
				}
			}
			// The last record always closes the current run, so a single record gives one group
			// and an empty list gives none.
			if (i == list.size() - 1) {
				SportBeanTag tag4 = new SportBeanTag();
				tag4.setDay(CommonUtils.getDay(bean.inspect_at));
				tag4.setMoonth(CommonUtils.getMonth(bean.inspect_at));
				tag4.setinspect_at(bean.inspect_at);
				tag4.setTwoList(beans);
				beanTag.add(tag4);
			}
		}
		// Runs for an empty list too, so the adapter and listeners exist in both cases.
		show();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_date_start:
			new PopupCalendar(mcontext, new PopupCalendar.OnDateSelectListener() {

				@Override
				public void onDateSelect(String dateStr) {
					// Stays -1 when no group matches, which selects the toast below.
					int j = -1;
					for (Object item : beanTag) {
						SportBeanTag tag = (SportBeanTag) item;
						// Only the first record of each group is compared, using CommonUtils.getDatePart() on its
						// date. The match index is a group index.
						if (TextUtils.equals(CommonUtils.getDatePart(((SportBean) tag.getTwoList().get(0)).inspect_at),
								dateStr)) {
							j = beanTag.indexOf(tag);
							break;
						}
					}
					if (j >= 0) {
						// Scrolls the list to the matched group.
						expandlistView.setSelectedGroup(j);
					} else {
						ToastUtils.show(mcontext, "未找到该日期数据");
					}
				}
			}).showPopupCalendar(tv_date_start);
			break;

		case R.id.tv_suggest:
			// Opens HelpBloodsportsActivity from the suggestion button.
			Intent intent = new Intent(mcontext, HelpBloodsportsActivity.class);
			mcontext.startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	Response.Listener<JSONObject> onDeleteSuccessListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// A failed delete changes nothing; a successful one clears both lists and restarts the
			// load chain from the goal request.
			if (isSuccess(response)) {
				if (beans == null && beanTag == null) {
				} else {
					beans.clear();
					beanTag.clear();
					initData();
				}
			}
		}
	};
}
