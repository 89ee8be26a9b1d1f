/*
 * Shows one user's blood pressure readings as a list grouped by day, and lets the user jump to a
 * date, delete or edit a reading, or open a help page. Loading runs as a chain: initView calls
 * initData, which asks the server for the reference ranges; the range response then requests the
 * reading log, and the log response parses the readings into list and bulk-inserts them into the
 * content provider. The loader callback loadFinish then groups list by day in updateViews, and
 * show binds the groups and the ranges to the adapter. A successful delete clears the groups and
 * restarts the chain from initData.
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
import cn.valrara.tangbang.activity.HelpBloodpressureActivity;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.NewBloodPressureActivity;
import cn.valrara.tangbang.adapter.PressureGroupAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.PressureBean;
import cn.valrara.tangbang.model.PressureBeanTag;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.PopupCalendar;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BloodPressurePageNEW extends BasePage {

	private static final String TAG = "haijiang";

	/**
	 * Set from mcontext in initView and passed to the adapter in show.
	 */
	private Context context;
	ExpandableListView expandlistView;
	/**
	 * Day groups (PressureBeanTag) in display order; a group's index here is its group position in
	 * expandlistView, which the click handlers rely on.
	 */
	ArrayList beanTag = new ArrayList();// expandList的类
	/**
	 * The group being filled while updateViews walks the readings; it ends up as the child list of
	 * the last group.
	 */
	ArrayList beans = new ArrayList();// 每一组的数据
	/**
	 * Readings parsed from the latest successful log response; it stays null until one arrives,
	 * and loadFinish draws nothing until then.
	 */
	ArrayList list;
	/**
	 * The reading chosen for deletion, stored when the delete request is sent.
	 */
	PressureBean curBean;
	private PressureGroupAdapter statusAdapter;
	private RelativeLayout tv_date_start;

	/**
	 * Static, so one set of ranges is shared by every instance; each starts at 0 until a
	 * reference-range response sets it.
	 */
	static int systolic_pressure_min; // 收缩压的最小值
	static int systolic_pressure_max; // 收缩压的最大值
	static int diastolic_pressure_min; // 舒张压的最小值
	static int diastolic_pressure_max; // 舒张压的最大值

	/**
	 * The layout id goes into the arguments bundle.
	 */
	public static BloodPressurePageNEW newInstance(Context context,
			int layoutResId) {
		BloodPressurePageNEW fragment = new BloodPressurePageNEW();
		Bundle args = new Bundle(1);
		args.putInt("layoutResId", layoutResId);
		fragment.setArguments(args);
		// mcontext is assigned from a static method, so every page uses the context of the last
		// one created until a page resumes and sets its own activity (BasePage.onResume).
		mcontext = context;
		return fragment;
	}

	/**
	 * Fills params from startPosition onward with one row per JSON object in data; hasPage is not
	 * read. params must have room for startPosition plus data.length() entries.
	 */
	final void setContentValue(ContentValues[] params, int startPosition,
			JSONArray data, boolean hasPage) {

		JSONObject object = null;

		for (int i = 0; i < data.length(); i++) {
			object = data.optJSONObject(i);
			params[startPosition + i] = new ContentValues();
			params[startPosition + i].put("pressure_id",
					object.optString("id"));
			params[startPosition + i].put("pressure_user_id",
					object.optString("user_id"));
			params[startPosition + i].put("created_at",
					object.optString("created_at"));
			params[startPosition + i].put("inspect_at",
					object.optString("inspect_at"));
			params[startPosition + i].put("category",
					object.optString("category"));
			params[startPosition + i].put("diastolic",
					object.optString("diastolic"));
			params[startPosition + i].put("systolic",
					object.optString("systolic"));
			// sort is the 1-based position in the server response, so the loader's "sort ASC"
			// order keeps the server's order; for example, the third object gets sort 3.
			params[startPosition + i].put("sort",
					i + 1);
		}
	}

	/**
	 * Rebuilds beanTag from a list of PressureBean and redraws through show; an empty list shows
	 * the empty view and yields no groups.
	 */
	private void updateViews(Object data) {

		ArrayList list = (ArrayList) data;
		FrameLayout emptyView = (FrameLayout) view.findViewById(R.id.orderfrom_empty_view);
		if(list.size() == 0){
			emptyView.setVisibility(View.VISIBLE);
			// The empty view gets a minimum height equal to the screen height, so it fills the
			// screen.
			WindowManager wm=(WindowManager)mcontext.getSystemService(Context.WINDOW_SERVICE);
			int height=wm.getDefaultDisplay().getHeight();// 屏幕高度
			
			emptyView.setMinimumHeight(height);
			expandlistView.setEmptyView(emptyView);
		}else{
			emptyView.setVisibility(View.GONE);
		}
		
		// Groups are built from runs of adjacent readings, and a bean is compared only with the
		// last bean of the open group, so the list must already be ordered so that readings of one
		// group are next to each other. When isSameDay reports false, the open group is closed under the
		// date of its last bean and a new one starts.
		beanTag.clear();
		beans = new ArrayList();
		for (int y = 0; y < list.size(); y++) {
			// A new tag is made on each pass, but it is filled and stored only when the day
			// changes.
			PressureBeanTag tag = new PressureBeanTag(); // expandList的类
			PressureBean bean = (PressureBean) list.get(y);
			if (beans.isEmpty()) {// 第一次循环,第一次执行
				beans.add(bean);
			} else {
				PressureBean bean0 = (PressureBean) beans.get(beans.size() - 1);// 取出每一组最后一个数据
				// Example: readings A and B on day 1 and C on day 2. At C the open group [A, B] is
				// closed under B's date and [C] starts; the last-element branch then adds [C],
				// giving two groups.
				if (!CommonUtils.isSameDay(bean0.inspect_at,bean.inspect_at)) {
					tag.setDay(CommonUtils.getDay(bean0.inspect_at));
					tag.setMoonth(CommonUtils.getMonth(bean0.inspect_at));
					tag.setinspect_at(bean0.inspect_at);
					tag.setTwoList(beans);
					beanTag.add(tag);
					beans = new ArrayList();
					beans.add(bean);
				} else {
					beans.add(bean);
				}
			}
			// The last reading's group is never closed by the loop, so it is added here under the
			// last reading's date. A one-element list gives one group this way.
			if (y == (list.size() - 1)) {// 循环到最后一个，取不到数据，是因为beans每组数据在循环到最后一个之前都已经add到beanTags了,在这里再多加一次
				// beanTags集合在循环到最后一个之前已经add完数据
				PressureBeanTag newestTag = new PressureBeanTag();
				newestTag.setDay(CommonUtils.getDay(bean.inspect_at));
				newestTag.setMoonth(CommonUtils.getMonth(bean.inspect_at));
				newestTag.setinspect_at(bean.inspect_at);
				newestTag.setTwoList(beans);
				beanTag.add(newestTag);
			}
		}
		// show builds a fresh adapter each time, so the ranges it reads are the latest ones set by
		// the range response.
		show();
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_date_start: // 选择日期

			// When a date is chosen, the first group whose first reading has that date part is
			// selected; if no group has it, a toast is shown instead.
			new PopupCalendar(mcontext, new PopupCalendar.OnDateSelectListener() {

				@Override
				public void onDateSelect(String inspectTtime) {
					//跳转到选择的日期
					int index = -1;
					for (PressureBeanTag tag : (ArrayList<PressureBeanTag>) beanTag) {
						String time = CommonUtils.getDatePart(((PressureBean) tag.getTwoList().get(0)).inspect_at);
						if (TextUtils.equals(time, inspectTtime)) {
							// indexOf gives the same position as beanTag's index, so it matches
							// the list view's group position.
							index = beanTag.indexOf(tag);
							break;
						}
					}
					if (index >= 0) {
						expandlistView.setSelectedGroup(index);
					} else {
						ToastUtils.show(mcontext, "未找到该日期数据");
					}
				}
			}).showPopupCalendar(tv_date_start);
			break;
		case R.id.tv_suggest:

			Intent intent = new Intent(mcontext, HelpBloodpressureActivity.class);
			mcontext.startActivity(intent);

			break;

		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view from super is replaced by the layout that initView inflates, and initView also
		// starts the network loading chain.
		view = super.onCreateView(inflater, container, savedInstanceState);
		initView();

		return view;
	}

	@Override
	protected Loader createLoader(int id, Bundle args) {

		// Reads only the current user's rows, ordered by the sort value that setContentValue
		// writes.
		return new CursorLoader(getActivity(), ProviderContract.Pressure.contentUri,
				null, "pressure_user_id=? ",
				new String[] { UserManager.getUserId() }, "sort ASC ");
		
	}

	@Override
	protected void loadFinish(Cursor data) {
		// The cursor is kept, but the groups are built from list, which only the network log
		// response fills.
		mCursornew = data;
		if (null != list) {
			this.updateViews(list);
		}
	}

	@Override
	protected void loadReset() {

	}

	@Override
	public void initView() {
		// Inflated with mcontext, so the activity stored by newInstance or by the last resume must
		// still be valid here.
		view = View.inflate(mcontext, R.layout.blood_pressure, null);
		context = mcontext;
		expandlistView = (ExpandableListView) view.findViewById(R.id.expandlistView);
		this.initData();
	}

	@Override
	public void initData() {
		// Asks for the pressure reference ranges; the reading log is requested only after this
		// response succeeds.
		String url = "https://api.prod.example/im/api/v1/tang/info/ref_goal.json";
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getSessionKey());
		params.put("item", "pressure");
		TangApi.sendJsonRequest(mcontext, url, params, onRefGoalSuccessListener);

		currentDate = CommonUtils.formatToday("yyyy-MM-dd");
		startDate = "1970-01-01";
	}

	// 获取参数范围
	Response.Listener onRefGoalSuccessListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject data) {
			// A failed response stops the chain here, so no log request is sent and the list is
			// not refreshed.
			if (isSuccess(data)) {
				JSONObject result = data.optJSONObject("data");
				if (result != null) {
					// A missing or non-numeric value leaves the previous value in place.
					systolic_pressure_min = result.optInt("systolic_pressure_min", systolic_pressure_min);
					systolic_pressure_max = result.optInt("systolic_pressure_max", systolic_pressure_max);
					diastolic_pressure_min = result.optInt("diastolic_pressure_min", diastolic_pressure_min);
					diastolic_pressure_max = result.optInt("diastolic_pressure_max", diastolic_pressure_max);
				}
				doCommandGetLog();
			}
		}
	};

	/**
	 * 网络请求血压列表
	 */
	final void doCommandGetLog() {
		String url = "https://api.prod.example/im/api/v1/evaluate/get_pressure_log.json";
		Map<String, String> params = new HashMap<String, String>();
		CommonUtils.getNextDay(currentDate);
		params.put("user_session_key", UserManager.getSessionKey());
		TangApi.sendJsonRequest(mcontext, url, params, onSuccessListener);
	}

	/** 网络请求 */
	Response.Listener onSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject data) {

			if (isSuccess(data)) {
				JSONObject object = null;
				JSONArray dataArray = data.optJSONArray("data");

				// A successful response replaces list even when "data" is missing, leaving it
				// empty.
				list = new ArrayList();

				if (dataArray != null) {
					for (int i = 0; i < dataArray.length(); i++) {
						object = dataArray.optJSONObject(i);
						PressureBean bean = new PressureBean();
						bean.created_at = object.optString("created_at");
						bean.id = object.optString("id");
						bean.category = object.optString("category");
						bean.inspect_at = object.optString("inspect_at");
						bean.diastolic = object.optString("diastolic");
						bean.systolic = object.optString("systolic");
						bean.user_id = object.optString("user_id");
						list.add(bean);
					}

				}
				// 将数据存到数据库
				ContentValues[] values = new ContentValues[list.size()];
				if (dataArray != null) {
					setContentValue(values, 0, dataArray, true);
				}
				try {
					// Any exception from the insert is printed and ignored, so list stays set for
					// loadFinish.
					mcontext.getContentResolver().bulkInsert(
							ProviderContract.Pressure.contentUri, values);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	public void show() {
		statusAdapter = new PressureGroupAdapter(context, beanTag, systolic_pressure_min, systolic_pressure_max,
				diastolic_pressure_min, diastolic_pressure_max);
		expandlistView.setDividerHeight(0);
		expandlistView.setAdapter(statusAdapter);
		// Each child click opens a dialog with three choices: delete, edit or cancel; each choice
		// looks the reading up again by group and child position in beanTag.
		expandlistView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					final int groupPosition, final int childPosition, long id) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						mcontext);

				// 设置Dialog的内容、按钮点击事件等
				alertDialogBuilder.setMessage("您希望如何操作呢？").setCancelable(false)
						.setPositiveButton("删除", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// 删
								String urlstr = "https://api.prod.example/im/api/v1/evaluate/delete_pressure_log.json";
								Map<String, String> params = new HashMap<String, String>();
								params.put("user_session_key", UserManager.getSessionKey());
								// The delete request sends the reading's server id; the groups are
								// reloaded only after the server reports success.
								params.put("id", ((PressureBean) ((PressureBeanTag) beanTag
										.get(groupPosition)).getTwoList().get(childPosition)).id);
								curBean = ((PressureBean) ((PressureBeanTag) beanTag
										.get(groupPosition)).getTwoList().get(childPosition));
								TangApi.sendJsonRequest(mcontext, urlstr, params, onDeleteSuccessListener);
							}
						}).setNeutralButton("编辑", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(mcontext,
										NewBloodPressureActivity.class);
								// Edit passes the reading's id, category, both pressures and
								// inspect_at to the editing screen.
								intent.putExtra(
										"id",
										((PressureBean) ((PressureBeanTag) beanTag
												.get(groupPosition)).getTwoList().get(
												childPosition)).id);
								intent.putExtra(
										"category",
										((PressureBean) ((PressureBeanTag) beanTag
												.get(groupPosition)).getTwoList().get(
												childPosition)).category);
								intent.putExtra(
										"systolic",
										((PressureBean) ((PressureBeanTag) beanTag
												.get(groupPosition)).getTwoList().get(
												childPosition)).systolic);
								intent.putExtra(
										"diastolic",
										((PressureBean) ((PressureBeanTag) beanTag
												.get(groupPosition)).getTwoList().get(
												childPosition)).diastolic);
								intent.putExtra(
										"inspect_at",
										((PressureBean) ((PressureBeanTag) beanTag
												.get(groupPosition)).getTwoList().get(
												childPosition)).inspect_at);
								mcontext.startActivity(intent);
								dialog.cancel();
							}

						})

						// 点击取消,关闭警告框
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				// 得到AlertDialogBuilder可以构建的AlertDialog。
				AlertDialog alertDialog = alertDialogBuilder.create();

				// 显示对话框
				alertDialog.show();

				// Returning false leaves the click unconsumed, so default handling still runs
				// after the dialog opens.
				return false;
			}
		});
		expandlistView.setGroupIndicator(null);
		// Right after setAdapter no group is expanded, so the count equals the number of groups
		// and every group is expanded.
		int count = expandlistView.getCount();
		for (int i = 0; i < count; i++) {
			expandlistView.expandGroup(i);
		}
		// Consuming the group click keeps every group open.
		expandlistView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;// true:不可以伸缩
			}
		});

		// The date and help buttons are looked up and wired on every call to show.
		tv_date_start = (RelativeLayout) view.findViewById(R.id.tv_date_start);
		tv_date_start.setOnClickListener(this);

		tv_suggest = (RelativeLayout) view.findViewById(R.id.tv_suggest);
		tv_suggest.setOnClickListener(this);

	}

	Response.Listener onDeleteSuccessListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject data) {
			// On a successful delete, the groups are cleared and the whole load chain starts again
			// from initData.
			if(isSuccess(data)  && (beans != null || beanTag != null)){
				beans.clear();
				beanTag.clear();
				initData();
			}
		}
	};
}
