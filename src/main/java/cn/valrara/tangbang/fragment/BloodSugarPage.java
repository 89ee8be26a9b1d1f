/*
 * Shows one kind of health record list (weight, blood sugar, blood pressure, meals or sport,
 * chosen by the mLoadType code 100 to 500) and keeps it in step with the server. requestData posts
 * the session key to the matching log endpoint. resolveJson turns the returned data array into
 * ContentValues and bulk-inserts them into the matching ProviderContract table. createLoader reads
 * that table back for the current user, newest inspect_at first, into the adapter from
 * createCursorAdapter, and meal rows are first merged per date and category by createLableValues.
 * Taps open an edit screen, long presses confirm and send a delete whose response removes the
 * local row, and getValue fetches reference ranges that are pushed into the adapter.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.adapter.MealRecordAdapter;
import cn.valrara.tangbang.adapter.BloodPressureAdapter;
import cn.valrara.tangbang.adapter.SugarAdapter;
import cn.valrara.tangbang.adapter.SugarRecordAdapter;
import cn.valrara.tangbang.adapter.WeightRecordAdapter;
import cn.valrara.tangbang.activity.FoodDetailActivity;
import cn.valrara.tangbang.activity.LoginNewActivity;
import cn.valrara.tangbang.activity.NewBloodPressureActivity;
import cn.valrara.tangbang.activity.NewBloodSugarActivity;
import cn.valrara.tangbang.activity.NewWeightActivity;
import cn.valrara.tangbang.activity.SportDetailActivity;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.Food;
import cn.valrara.tangbang.model.FoodBean;
import cn.valrara.tangbang.model.PressureBean;
import cn.valrara.tangbang.model.SportBean;
import cn.valrara.tangbang.model.SugarBean;
import cn.valrara.tangbang.model.WeightBean;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every switch in this class keys on mLoadType: 100 weight, 200 sugar, 300 pressure, 400 meals,
 * 500 sport. Any other code gets no adapter, loader or request, and the data handlers ignore it.
 */
public class BloodSugarPage extends BaseCursorListFragment {
	// 体重记录 - 最小/最大参考值
	private float weigh_min, weigh_max;

	// 血糖记录 - 最小/最大参考值
	private float before_sugar_min, before_sugar_max, after_sugar_min, after_sugar_max, sugar_percent_min, sugar_percent_max;

	// 血压记录 - 最小/最大参考值
	private int systolic_pressure_min, systolic_pressure_max, diastolic_pressure_min, diastolic_pressure_max;

	// 运动记录 - 最小/最大参考值
	private int sport_min, sport_max;

	// 饮食记录 - 最小/最大参考值
	private int energy_min, energy_max;

	// 待删除记录的id
	public String deleteId;

	/**
	 * Header container from the page layout; createView makes it visible.
	 */
	private FrameLayout headFrameLayout;
	private RelativeLayout tv_date_start;
	private RelativeLayout tv_suggest;
	
	/**
	 * Hands the load type and title to the base factory together with the shared records layout
	 * and a fresh page instance; the load type should be one of the five codes the switches
	 * handle.
	 */
	public static BaseCursorListFragment newInstance(int loadType, String title) {
		return newInstance(loadType, title, R.layout.fragment_base_records_layout, new BloodSugarPage());
	}
	/**
	 * Beans parsed by the last resolveJson call, recreated there on every response. Its size sets
	 * the length of the ContentValues array that the weight, sugar, pressure and sport handlers
	 * fill.
	 */
	private ArrayList<Object> list;
	
	private Map<String, Food> foodMap = new HashMap<String, Food>();
	/**
	 * Only the data array is read, and the method returns true whether or not it held records.
	 */
	@Override
	protected boolean resolveJson(JSONObject json) {
		JSONArray array = json.optJSONArray("data");
		list = new ArrayList<Object>();
		if (array.length() <= 0) {
			// An empty reply only shows the empty view; nothing is inserted and the local table
			// keeps the rows it already had.
			setEmptyDataView();
		} else {
			// Each branch parses the array into beans and bulk-inserts rows into its own table;
			// meals (400) take a separate path that merges rows before inserting.
			switch (mLoadType) {
			case 100:
				setWeight(array);
				break;
			case 200:
				setSugar(array);
				break;
			case 300:
				setPressure(array);
				break;
			case 400:
				setFood(array);
				break;
			case 500:
				setSport(array);
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * 按日期分组，同组内同类别的记录合并为一条，各字段以逗号连接，能量合计
	 */
	private ArrayList<FoodBean> createLableValues(ArrayList<FoodBean> obj) {
		// key holds the first bean of each date group. For each group, lableValue gets that bean
		// tagged Tag as a marker plus an untagged copy that later same-category beans merge into.
		// Only back-to-back categories merge. Example: (D, cat 1, 100, id a), (D, cat 1, 50, b),
		// (D, cat 2, 80, c), (E, cat 1, 20, d) gives three rows: ids "a,b" with energy 150, c with
		// 80, and d with 20.
		ArrayList<FoodBean> key = new ArrayList<FoodBean>();// 一维
		ArrayList<FoodBean> value = new ArrayList<FoodBean>();
		ArrayList<FoodBean> lableValue = new ArrayList<FoodBean>();// 二维
		int i = 0;
		for (FoodBean b : obj) {
			// First group: b itself becomes the marker and its copy becomes the row that merges
			// collect into, so merges never touch the bean kept in key.
			if (key.isEmpty()) {// 第一组
				b.tag = "Tag";
				lableValue.add(b);
				FoodBean copyFood = copyBean(b);
				key.add(b);
				lableValue.add(copyFood);
			} else {
				// 上一个分组元素
				FoodBean valueL = key.get(key.size() - 1);
				// 结果列表的最后一个元素
				FoodBean valueR = lableValue.get(lableValue.size() - 1);
				// Dates are compared with the first bean of the current group, not with the
				// previous bean.
				if (CommonUtils.compareDates(valueL.inspect_at, b.inspect_at) == 0) {
					// valueR is the last row added. A category change adds b itself as a new row,
					// and later merges of that category then write into b.
					if (!TextUtils.equals(valueR.category, b.category)) {
						lableValue.add(b);
					} else {
						// Every field is joined, even repeated values, so all joined fields of one
						// row hold the same number of parts; itemClicked splits them back by index
						// and depends on this.
						valueR.food_id = valueR.food_id + "," + b.food_id;// 同类元素的id以，分隔开
						valueR.food_name = valueR.food_name + "," + b.food_name;// 同类元素的name以，分隔开
						valueR.unit_id = valueR.unit_id + "," + b.unit_id;// 同类元素的id以，分隔开
						valueR.unit_name = valueR.unit_name + "," + b.unit_name;// 同类元素的name以，分隔开
						valueR.weight = valueR.weight + "," + b.weight;// 同类元素的weight以，分隔开
						valueR.id = valueR.id + "," + b.id;// 同类元素的主键id以，分隔开
						valueR.diet_log_id = valueR.diet_log_id + "," + b.diet_log_id;
						// 同类，能量合计值
						int energ = (TextUtils.isEmpty(valueR.energy) ? 0 : Integer.parseInt(valueR.energy)) + (TextUtils.isEmpty(b.energy) ? 0 : Integer.parseInt(b.energy));
						valueR.energy = energ + "";// 将合计的能量存入计算
					}
				} else {
					// 换组了
					b.tag = "Tag";
					lableValue.add(b);
					FoodBean copyFood = copyBean(b);
					key.add(b);
					lableValue.add(copyFood);
				}
			}
		}
		// Strip the markers; i only advances when nothing was removed, because a removal shifts
		// the next element into slot i.
		i = 0;
		while (i < lableValue.size()) {
			FoodBean bean = lableValue.get(i);
			if (TextUtils.equals(bean.tag, "Tag")) {
				lableValue.remove(i);
			} else {
				i++;
			}
		}
		return lableValue;
	}
	
	/**
	 * Copies every field that setFood writes to the provider and tags the copy normal, so the
	 * marker removal in createLableValues keeps it. user_id is not copied, and setFood does not
	 * read it from the rows.
	 */
	public FoodBean copyBean(FoodBean food){
		FoodBean copy = new FoodBean();
		copy.id = food.id;
		copy.category = food.category;
		copy.created_at = food.created_at;
		copy.diet_log_id = food.diet_log_id;
		copy.energy = food.energy;
		copy.food_id = food.food_id;
		copy.food_name = food.food_name;
		copy.unit_id = food.unit_id;
		copy.unit_name = food.unit_name;
		copy.weight = food.weight;
		copy.inspect_at = food.inspect_at;
		copy.tag = "normal";
		return copy;
	}

	/**
	 * Writes one ContentValues per JSON element into values starting at position, with column
	 * names chosen by mLoadType; values must have room for position plus array.length() entries.
	 * sort stores the element's 1-based place in the response, so it restarts at 1 even when
	 * position is not 0.
	 */
	private void setContentValue(ContentValues[] values, int position, JSONArray array, boolean isFirst) {
		int nextPosition = position;
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			ContentValues contentValue = new ContentValues();
			switch (mLoadType) {
			case 100:
				contentValue.put("weight_id", object.optString("id"));
				contentValue.put("weight_user_id", object.optString("user_id"));
				contentValue.put("created_at", object.optString("created_at"));
				contentValue.put("inspect_at", object.optString("inspect_at"));
				contentValue.put("value", object.optString("value"));
				break;
			case 200:
				contentValue.put("sugar_id", object.optString("id"));
				contentValue.put("sugar_user_id", object.optString("user_id"));
				contentValue.put("created_at", object.optString("created_at"));
				contentValue.put("inspect_at", object.optString("inspect_at"));
				contentValue.put("status", object.optString("status"));
				contentValue.put("category", object.optString("category"));
				contentValue.put("value", object.optString("value"));
				break;
			case 300:
				contentValue.put("pressure_id", object.optString("id"));
				contentValue.put("pressure_user_id", object.optString("user_id"));
				contentValue.put("created_at", object.optString("created_at"));
				contentValue.put("inspect_at", object.optString("inspect_at"));
				contentValue.put("category", object.optString("category"));
				contentValue.put("diastolic", object.optString("diastolic"));
				contentValue.put("systolic", object.optString("systolic"));
				break;
			case 400:
				contentValue.put("food_id", object.optString("id"));
				contentValue.put("created_at", object.optString("created_at"));
				contentValue.put("food_category", object.optString("category"));
				contentValue.put("food_food_id", object.optString("food_id"));
				contentValue.put("food_user_id", UserManager.getUserId());
				contentValue.put("inspect_at", object.optString("inspect_at"));
				contentValue.put("energy", object.optString("energy"));
				contentValue.put("food_name", object.optString("food_name"));
				contentValue.put("weight", object.optString("weight"));
				contentValue.put("unit_id", object.optString("unit_id"));
				contentValue.put("unit_name", object.optString("unit_name"));
				contentValue.put("diet_log_id", object.optString("diet_log_id"));
				// today gets the first ten characters of inspect_at; shorter values leave the
				// column unset.
				if (object.optString("inspect_at") != null && object.optString("inspect_at").length() >= 10) {
					contentValue.put("today", object.optString("inspect_at").substring(0, 10));
				}
				break;
			case 500:
				contentValue.put("sport_id", object.optString("id"));
				contentValue.put("sport_user_id", object.optString("user_id"));
				contentValue.put("sport_sport_id", object.optString("sport_id"));
				contentValue.put("sport_name", object.optString("name"));
				contentValue.put("created_at", object.optString("created_at"));
				contentValue.put("inspect_at", object.optString("inspect_at"));
				contentValue.put("value", object.optString("value"));
				contentValue.put("energy", object.optString("energy"));
				break;
			default:
				break;
			}
			contentValue.put("sort", i + 1);
			values[nextPosition] = contentValue;
			nextPosition++;
		}
	}

	/**
	 * Parses each element into a WeightBean in the shared list. It then writes the same elements
	 * as rows through setContentValue and bulk-inserts them into the weight table.
	 */
	public void setWeight(JSONArray array) {
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.optJSONObject(i);
				WeightBean weightBean = new WeightBean();
				weightBean.created_at = object.optString("created_at");
				weightBean.id = object.optString("id");
				weightBean.inspect_at = object.optString("inspect_at");
				weightBean.user_id = object.optString("user_id");
				weightBean.value = object.optString("value");
				list.add(weightBean);
			}
		}

		ContentValues[] values = null;
		// Sized from list, which resolveJson reset for this response, so the length equals
		// array.length() here.
		values = new ContentValues[list.size()];
		int position = 0;
		if (array != null) {
			setContentValue(values, position, array, true);
		}

		// Any exception from the insert is printed and swallowed; the user sees no message.
		try {
			getActivity().getContentResolver().bulkInsert(ProviderContract.Weight.contentUri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same steps as setWeight for blood sugar rows, which also carry status and category, into the
	 * sugar table.
	 */
	public void setSugar(JSONArray array) {
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.optJSONObject(i);
				SugarBean sugarBean = new SugarBean();
				sugarBean.category = object.optString("category");
				sugarBean.id = object.optString("id");
				sugarBean.created_at = object.optString("created_at");
				sugarBean.inspect_at = object.optString("inspect_at");
				sugarBean.status = object.optString("status");
				sugarBean.value = object.optString("value");
				sugarBean.user_id = object.optString("user_id");
				list.add(sugarBean);
			}
		}

		ContentValues[] values = null;
		values = new ContentValues[list.size()];
		int position = 0;
		if (array != null) {
			setContentValue(values, position, array, true);
		}

		try {
			getActivity().getContentResolver().bulkInsert(ProviderContract.Sugar.contentUri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same steps as setWeight for blood pressure rows, with systolic and diastolic kept as
	 * strings, into the pressure table.
	 */
	public void setPressure(JSONArray array) {
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.optJSONObject(i);
				PressureBean pressureBean = new PressureBean();
				pressureBean.created_at = object.optString("created_at");
				pressureBean.id = object.optString("id");
				pressureBean.category = object.optString("category");
				pressureBean.inspect_at = object.optString("inspect_at");
				pressureBean.diastolic = object.optString("diastolic");
				pressureBean.systolic = object.optString("systolic");
				pressureBean.user_id = object.optString("user_id");
				list.add(pressureBean);
			}
		}

		ContentValues[] values = null;
		values = new ContentValues[list.size()];
		int position = 0;
		if (array != null) {
			setContentValue(values, position, array, true);
		}

		try {
			getActivity().getContentResolver().bulkInsert(ProviderContract.Pressure.contentUri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same steps as setWeight for sport rows with name, sport_id, value and energy, into the sport
	 * table.
	 */
	public void setSport(JSONArray array) {
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.optJSONObject(i);
				SportBean sportBean = new SportBean();
				sportBean.created_at = object.optString("created_at");
				sportBean.id = object.optString("id");
				sportBean.energy = object.optString("energy");
				sportBean.value = object.optString("value");
				sportBean.inspect_at = object.optString("inspect_at");
				sportBean.name = object.optString("name");
				sportBean.sport_id = object.optString("sport_id");
				sportBean.user_id = object.optString("user_id");
				list.add(sportBean);
			}
		}

		
		ContentValues[] values = null;
		values = new ContentValues[list.size()];
		int position = 0;
		
		if (array != null) {
			setContentValue(values, position, array, true);
		}

		try {
			getActivity().getContentResolver().bulkInsert(ProviderContract.Sport.contentUri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds FoodBeans in a local list that hides the field of the same name. It merges them with
	 * createLableValues and inserts one row per merged meal into the Food2 table, which
	 * createLoader reads for type 400. user_id comes from UserManager rather than from the
	 * response.
	 */
	public void setFood(JSONArray array) {
		ArrayList<FoodBean> list = new ArrayList<FoodBean>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.optJSONObject(i);
				FoodBean foodBean = new FoodBean();
				foodBean.id = object.optString("id");
				foodBean.created_at = object.optString("created_at");
				foodBean.category = object.optString("category");
				foodBean.user_id = UserManager.getUserId();
				foodBean.inspect_at = object.optString("inspect_at");
				foodBean.energy = object.optString("energy");
				foodBean.food_name = object.optString("food_name");
				foodBean.weight = object.optString("weight");
				foodBean.unit_id = object.optString("unit_id");
				foodBean.food_id = object.optString("food_id");
				foodBean.unit_name = object.optString("unit_name");
				foodBean.diet_log_id = object.optString("diet_log_id");
				list.add(foodBean);
			}
		}
		
		// Merging can shrink the row count, so values2 is sized from the merged list, not from the
		// array.
		ArrayList<FoodBean> lableList = createLableValues(list);
		ContentValues[] values2 = new ContentValues[lableList.size()];
		if (lableList.size() != 0) {
			for (int i = 0; i < lableList.size(); i++) {
				ContentValues v = new ContentValues();
				// food_id holds the joined food ids and food_food_id the joined record ids;
				// itemClicked and the delete path read them under these names.
				v.put("food_id", lableList.get(i).food_id);
				v.put("created_at", lableList.get(i).created_at);
				v.put("food_category", lableList.get(i).category);
				v.put("food_food_id", lableList.get(i).id);
				v.put("food_user_id", UserManager.getUserId());
				v.put("inspect_at", lableList.get(i).inspect_at);
				v.put("energy", lableList.get(i).energy);
				v.put("food_name", lableList.get(i).food_name);
				v.put("weight", lableList.get(i).weight);
				v.put("unit_id", lableList.get(i).unit_id);
				v.put("unit_name", lableList.get(i).unit_name);
				v.put("diet_log_id", lableList.get(i).diet_log_id);
				// sort is the row's 1-based place after merging.
				v.put("sort", i + 1);
				values2[i] = v;
			}
		}
		// Insert failures are printed and swallowed.
		try {
			getActivity().getContentResolver().bulkInsert(ProviderContract.Food2.contentUri, values2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows the no-result image and text; loadFinish sets the same pair when the cursor is empty.
	 */
	@Override
	protected void setEmptyDataView() {
		setEmptyImageRes(R.drawable.empty_view_no_result);
		setEmptyView("这里只有冷风吹过...");
	}

	/**
	 * Picks the row adapter for the record kind. It starts with no cursor, which arrives later
	 * from the loader. Sport (500) uses SugarAdapter, which onRefGoalSuccessListener later gives
	 * the sport range, and unknown codes return null.
	 */
	@Override
	protected CursorRecyclerAdapter createCursorAdapter() {
		CursorRecyclerAdapter cursorAdapter = null;
		switch (mLoadType) {
		case 100:
			cursorAdapter = new WeightRecordAdapter(mContext, null);
			break;
		case 200:
			cursorAdapter = new SugarRecordAdapter(mContext, null);
			break;
		case 300:
			cursorAdapter = new BloodPressureAdapter(mContext, null);
			break;
		case 400:
			cursorAdapter = new MealRecordAdapter(mContext, null);
			break;
		case 500:
			cursorAdapter = new SugarAdapter(mContext, null);
			break;
		default:
			break;
		}
		return cursorAdapter;
	}

	/**
	 * Queries the table the response handlers fill, limited to the current user's id column and
	 * sorted by inspect_at descending; quickSearch relies on this order to land on the newest row
	 * of a date.
	 */
	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (mLoadType) {
		case 100:
			loader = new CursorLoader(getActivity(), ProviderContract.Weight.contentUri, null, "weight_user_id=? ",
					new String[] { UserManager.getUserId() }, "inspect_at DESC ");
			break;
		case 200:
			loader = new CursorLoader(getActivity(), ProviderContract.Sugar.contentUri, null, "sugar_user_id=? ",
					new String[] { UserManager.getUserId() }, "inspect_at DESC ");
			break;
		case 300:
			loader = new CursorLoader(getActivity(), ProviderContract.Pressure.contentUri, null, "pressure_user_id=? ",
					new String[] { UserManager.getUserId() }, "inspect_at DESC ");
			break;
		case 400:
			loader = new CursorLoader(getActivity(), ProviderContract.Food2.contentUri, null, "food_user_id=? ",
					new String[] { UserManager.getUserId() }, "inspect_at DESC ");
			break;
		case 500:
			loader = new CursorLoader(getActivity(), ProviderContract.Sport.contentUri, null, "sport_user_id=? ",
					new String[] { UserManager.getUserId() }, "inspect_at DESC ");
			break;
		default:
			break;
		}
		return loader;
	}

	/**
	 * An empty table or a null cursor triggers a network load through loadData and shows the empty
	 * view meanwhile; when rows exist this method makes no request.
	 */
	@Override
	protected void loadFinish(Cursor cursor) {
		super.loadFinish(cursor);
		int count = cursor == null ? 0 : cursor.getCount();
		if (count == 0) {
			loadData(true, false);
		}
		if (count == 0) {
			setEmptyImageRes(R.drawable.empty_view_no_result);
			setEmptyView("这里只有冷风吹过...");
		}
	}

	/**
	 * Goes back to the server with the same loadData(true, false) call that loadFinish makes for
	 * an empty table.
	 */
	@Override
	public void refresh() {
		loadData(true, false);
	}

	/**
	 * Sends the session key to the log endpoint of the current kind, and meals add type 1. The
	 * reply goes to the inherited mApiResponseListener.
	 */
	@Override
	protected void requestData() {
		Map<String, String> param;
		switch (mLoadType) {
		case 100:
			param = new HashMap<String, String>();
			param.put("user_session_key", UserManager.getUserToken());
			TangApi.sendRequest(getActivity(), "https://api.health-records.example/im/api/v1/evaluate/get_weight_log.json", param, mApiResponseListener, false);
			break;
		case 200:
			param = new HashMap<String, String>();
			param.put("user_session_key", UserManager.getUserToken());
			TangApi.sendRequest(getActivity(), "https://api.health-records.example/im/api/v1/evaluate/get_sugar_log.json", param, mApiResponseListener, false);
			break;
		case 300:
			param = new HashMap<String, String>();
			param.put("user_session_key", UserManager.getUserToken());
			TangApi.sendRequest(getActivity(), "https://api.health-records.example/im/api/v1/evaluate/get_pressure_log.json", param, mApiResponseListener, false);
			break;
		case 400:
			param = new HashMap<String, String>();
			param.put("user_session_key", UserManager.getUserToken());
			param.put("type", "1");
			TangApi.sendRequest(getActivity(), "https://api.health-records.example/im/api/v1/evaluate/get_diet_log.json", param, mApiResponseListener, false);
			break;
		case 500:
			param = new HashMap<String, String>();
			param.put("user_session_key", UserManager.getUserToken());
			TangApi.sendRequest(getActivity(), "https://api.health-records.example/im/api/v1/evaluate/get_sport_log.json", param, mApiResponseListener, false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	/**
	 * Returns true only when result.status equals OK, ignoring case. Otherwise code 4014 clears
	 * the two shared CommonUtils lists and opens the login screen with show_dialog set, and any
	 * other code shows the server message as a toast. The response must contain a result object.
	 */
	public boolean isSuccess(JSONObject res) {
		JSONObject result = res.optJSONObject("result");
		if (!"OK".equalsIgnoreCase(result.optString("status"))) {
			String msg = result.optString("message");
			if (result.optString("code").equals("4014")) {
				CommonUtils.stringList.clear();
				CommonUtils.mapList.clear();
				Intent intent = new Intent(getActivity(), LoginNewActivity.class);
				intent.putExtra("show_dialog", true);
				getActivity().startActivity(intent);
			} else {
				ToastUtils.showMessage(getActivity(), msg);
			}
			return false;
		}
		return true;
	}

	/**
	 * Opens the edit screen for the tapped row and copies its columns into intent extras; the
	 * cursor must already be on that row.
	 */
	@Override
	protected void itemClicked(Cursor cursor) {
		switch (mLoadType) {
		case 100:
			Intent intent = new Intent(mContext, NewWeightActivity.class);
			intent.putExtra("id", cursor.getString(cursor.getColumnIndex("weight_id")));
			intent.putExtra("value", cursor.getString(cursor.getColumnIndex("value")));
			intent.putExtra("inspect_at", cursor.getString(cursor.getColumnIndex("inspect_at")));
			intent.putExtra("title", getString(R.string.weight_title));
			mContext.startActivity(intent);
			break;
		case 200:
			Intent intent2 = new Intent(mContext, NewBloodSugarActivity.class);
			intent2.putExtra("id", cursor.getString(cursor.getColumnIndex("sugar_id")));
			intent2.putExtra("value", cursor.getString(cursor.getColumnIndex("value")));
			intent2.putExtra("category", cursor.getString(cursor.getColumnIndex("category")));
			intent2.putExtra("status", cursor.getString(cursor.getColumnIndex("status")));
			intent2.putExtra("inspect_at", cursor.getString(cursor.getColumnIndex("inspect_at")));
			intent2.putExtra("title", getString(R.string.blood_sugar_title));
			mContext.startActivity(intent2);
			break;
		case 300:
			Intent intent3 = new Intent(mContext, NewBloodPressureActivity.class);
			intent3.putExtra("id", cursor.getString(cursor.getColumnIndex("pressure_id")));
			intent3.putExtra("category", cursor.getString(cursor.getColumnIndex("category")));
			intent3.putExtra("systolic", cursor.getString(cursor.getColumnIndex("systolic")));
			intent3.putExtra("diastolic", cursor.getString(cursor.getColumnIndex("diastolic")));
			intent3.putExtra("inspect_at", cursor.getString(cursor.getColumnIndex("inspect_at")));
			intent3.putExtra("title", getString(R.string.blood_pressure_title));
			mContext.startActivity(intent3);
			break;
		case 400:
			// Meal rows hold comma-joined lists. Splitting with limit -1 keeps empty trailing
			// parts, so every array has one entry per merged record, matching the join in
			// createLableValues. Example: food_food_id "11,12" with weight "100," gives two foods,
			// the second with an empty weight.
			String foodId = cursor.getString(cursor.getColumnIndex("food_food_id"));
			String id = cursor.getString(cursor.getColumnIndex("food_id"));
			String weight = cursor.getString(cursor.getColumnIndex("weight"));
			String unitId = cursor.getString(cursor.getColumnIndex("unit_id"));
			String name = cursor.getString(cursor.getColumnIndex("food_name"));
			String dietLogId = cursor.getString(cursor.getColumnIndex("diet_log_id"));
			String[] foodIds = foodId.split(",", -1);
			String[] ids = id.split(",", -1);
			String[] weights = weight.split(",", -1);
			String[] unitIds = unitId.split(",", -1);
			String[] names = name.split(",", -1);
			String[] dietLogIds = dietLogId.split(",", -1);
			if (foodIds != null){
				List<Food> foods = new ArrayList<Food>();
				for (int i = 0; i < foodIds.length; i++) {
					Food food = new Food();
					// food.id gets the part from the food_id column and record_id the part from
					// food_food_id, matching how setFood stored the two columns.
					food.id = ids[i];
					food.record_id = foodIds[i];
					food.realWeight = weights[i];
					food.unit_id = unitIds[i];
					food.name = names[i];
					food.logId = dietLogIds[i];
					if (food != null) {
						foods.add(food);
					}
				}
				if (foods.size() > 0) {
					// The food list goes through the static FoodChooseFragment.sFoodList, not the
					// intent, so it is set before the activity starts; the stored category is
					// parsed as an int.
					FoodChooseFragment.sFoodList = foods;
					mContext.startActivity(new Intent(mContext, FoodDetailActivity.class)
							.putExtra("category",Integer.parseInt(cursor.getString(cursor.getColumnIndex("food_category"))))
							.putExtra("edit", true)
							.putExtra("title", getString(R.string.food_detail_title))
							.putExtra("food_id", cursor.getString(cursor.getColumnIndex("food_id"))));
				}
			}
			break;
		case 500:
			// id is the log row's own id, and SportId carries its sport_sport_id column.
			Intent intent5 = new Intent(mContext, SportDetailActivity.class);
			intent5.putExtra("id", cursor.getString(cursor.getColumnIndex("sport_id")));
			intent5.putExtra("SportId", cursor.getString(cursor.getColumnIndex("sport_sport_id")));
			intent5.putExtra("value", cursor.getString(cursor.getColumnIndex("value")));
			intent5.putExtra("energy", cursor.getString(cursor.getColumnIndex("energy")));
			intent5.putExtra("inspect_at", cursor.getString(cursor.getColumnIndex("inspect_at")));
			intent5.putExtra("title", getString(R.string.sport_detail_title));
			mContext.startActivity(intent5);
			break;
		default:
			break;
		}
	}

	/**
	 * Captures the position and the current cursor so the dialog callbacks can use them after the
	 * press.
	 */
	@Override
	public void onItemLongClick(View view, int childPosition) {
		final int position = childPosition;
		final Cursor finalCursor = mCursor;
		itemLongClicked(position, finalCursor);
	}

	/**
	 * Each kind shows the same confirmation dialog. On the positive button it moves the current
	 * mCursor with moveCursorIndex, using the list's header size, then reads the row id from the
	 * cursor captured at press time and sends it to the kind's delete endpoint. The local row is
	 * removed only when the server reply arrives, through deleteListenerFor.
	 */
	private void itemLongClicked(final int position, final Cursor finalCursor) {
		switch (mLoadType) {
		case 100:
			DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int witch) {
					// The dialog is dismissed for any button, and only the positive one acts.
					dialog.cancel();
					if (witch == DialogInterface.BUTTON_POSITIVE) {
						Cursor cursor = mCursor;
						int type = mListView.getHeaderSize();
						// Nothing is sent when moveCursorIndex returns false.
						if (moveCursorIndex(cursor, position, type)) {
							Map<String, String> param = new HashMap<String, String>();
							param.put("user_session_key", UserManager.getUserToken());
							param.put("id", finalCursor.getString(finalCursor.getColumnIndex("weight_id")));
							// deleteId is one shared field. Each response sets it to the id of its
							// own request before the local delete.
							deleteId = finalCursor.getString(finalCursor.getColumnIndex("weight_id"));
							TangApi.sendRequest(mContext, "https://api.health-records.example/im/api/v1/evaluate/delete_weight_log.json", param, deleteListenerFor(deleteId), false);
						}
					}
				}
			};
			DialogHelper.createAlertDialog(mContext, "提示", getString(R.string.notify_delete), "确定", listener1);
			break;
		case 200:
			DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int witch) {
					dialog.cancel();
					if (witch == DialogInterface.BUTTON_POSITIVE) {
						Cursor cursor = mCursor;
						int type = mListView.getHeaderSize();
						if (moveCursorIndex(cursor, position, type)) {
							Map<String, String> param = new HashMap<String, String>();
							param.put("user_session_key", UserManager.getUserToken());
							param.put("id", finalCursor.getString(finalCursor.getColumnIndex("sugar_id")));
							deleteId = finalCursor.getString(finalCursor.getColumnIndex("sugar_id"));
							TangApi.sendRequest(mContext, "https://api.health-records.example/im/api/v1/evaluate/delete_sugar_log.json", param, deleteListenerFor(deleteId), false);
						}
					}
				}
			};
			DialogHelper.createAlertDialog(mContext, "提示", getString(R.string.notify_delete), "确定", listener2);
			break;
		case 300:
			DialogInterface.OnClickListener listener3 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int witch) {
					dialog.cancel();
					if (witch == DialogInterface.BUTTON_POSITIVE) {
						Cursor cursor = mCursor;
						int type = mListView.getHeaderSize();
						if (moveCursorIndex(cursor, position, type)) {
							Map<String, String> param = new HashMap<String, String>();
							param.put("user_session_key", UserManager.getUserToken());
							param.put("id", finalCursor.getString(finalCursor.getColumnIndex("pressure_id")));
							deleteId = finalCursor.getString(finalCursor.getColumnIndex("pressure_id"));
							TangApi.sendRequest(mContext, "https://api.health-records.example/im/api/v1/evaluate/delete_pressure_log.json", param, deleteListenerFor(deleteId), false);
						}
					}
				}
			};
			DialogHelper.createAlertDialog(mContext, "提示", getString(R.string.notify_delete), "确定", listener3);
			break;
		case 400:
			DialogInterface.OnClickListener listener4 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int witch) {
					dialog.cancel();
					if (witch == DialogInterface.BUTTON_POSITIVE) {
						Cursor cursor = mCursor;
						int type = mListView.getHeaderSize();
						if (moveCursorIndex(cursor, position, type)) {
							String foodId = finalCursor.getString(finalCursor.getColumnIndex("food_food_id"));
							String foodIds[] = foodId.split(",");
							Map<String, String> param = new HashMap<String, String>();
							param.put("user_session_key", UserManager.getUserToken());
							// The server gets the joined record ids of the merged meal row. The
							// local delete matches the same joined record ids of that row.
							param.put("id", finalCursor.getString(finalCursor.getColumnIndex("food_food_id")));
							deleteId = finalCursor.getString(finalCursor.getColumnIndex("food_food_id"));
							TangApi.sendRequest(mContext, "https://api.health-records.example/im/api/v1/evaluate/delete_diet_log.json", param, deleteListenerFor(deleteId), false);
						}
					}
				}
			};
			DialogHelper.createAlertDialog(mContext, "提示", getString(R.string.notify_delete), "确定", listener4);
			break;
		case 500:
			DialogInterface.OnClickListener listener5 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int witch) {
					dialog.cancel();
					if (witch == DialogInterface.BUTTON_POSITIVE) {
						Cursor cursor = mCursor;
						int type = mListView.getHeaderSize();
						if (moveCursorIndex(cursor, position, type)) {
							Map<String, String> param = new HashMap<String, String>();
							param.put("user_session_key", UserManager.getUserToken());
							param.put("id", finalCursor.getString(finalCursor.getColumnIndex("sport_id")));
							deleteId = finalCursor.getString(finalCursor.getColumnIndex("sport_id"));
							TangApi.sendRequest(mContext, "https://api.health-records.example/im/api/v1/evaluate/delete_sport_log.json", param, deleteListenerFor(deleteId), false);
						}
					}
				}
			};
			DialogHelper.createAlertDialog(mContext, "提示", getString(R.string.notify_delete), "确定", listener5);
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadMoreItems() {
		ToastUtils.show(mContext, "已经到底了！！！");
	}

	/**
	 * Calls setTopEnable(false), shows the input container header and makes the list clickable.
	 */
	@Override
	protected void createView(LayoutInflater inflater, View v) {
		setTopEnable(false);
		headFrameLayout = (FrameLayout) v.findViewById(R.id.input_container);
		headFrameLayout.setVisibility(View.VISIBLE);
		mListView.setClickable(true);
	}
	/*
	 * 获取当前记录类型的参考值
	 */
	public void getValue() {
		// All five kinds use the one ref_goal endpoint and differ only in item. The reply goes to
		// onRefGoalSuccessListener, which reads it according to mLoadType at the time it arrives.
		Map<String, String> param;
		switch (mLoadType) {
		case 100:
			param = new HashMap<String, String>();
			param.put("user_session_key", UserManager.getUserToken());
			param.put("item", "weight");
			TangApi.sendRequest(getActivity(), "https://api.health-records.example/im/api/v1/tang/info/ref_goal.json", param, onRefGoalSuccessListener, false);
			break;
		case 200:
			param = new HashMap<String, String>();
			param.put("user_session_key", UserManager.getUserToken());
			param.put("item", "sugar");
			TangApi.sendRequest(getActivity(), "https://api.health-records.example/im/api/v1/tang/info/ref_goal.json", param, onRefGoalSuccessListener, false);
			break;
		case 300:
			param = new HashMap<String, String>();
			param.put("user_session_key", UserManager.getUserToken());
			param.put("item", "pressure");
			TangApi.sendRequest(getActivity(), "https://api.health-records.example/im/api/v1/tang/info/ref_goal.json", param, onRefGoalSuccessListener, false);
			break;
		case 400:
			param = new HashMap<String, String>();
			param.put("user_session_key", UserManager.getUserToken());
			param.put("item", "energy");
			TangApi.sendRequest(getActivity(), "https://api.health-records.example/im/api/v1/tang/info/ref_goal.json", param, onRefGoalSuccessListener, false);
			break;
		case 500:
			param = new HashMap<String, String>();
			param.put("user_session_key", UserManager.getUserToken());
			param.put("item", "sport");
			TangApi.sendRequest(getActivity(), "https://api.health-records.example/im/api/v1/tang/info/ref_goal.json", param, onRefGoalSuccessListener, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Reference ranges stay 0 until this succeeds. On success the values for the current kind are
	 * stored and pushed into the adapter, and the list is redrawn; failures are ignored.
	 */
	ApiResponseListener onRefGoalSuccessListener = new ApiResponseListener() {

		@Override
		public void onFail(String reason) {

		}

		@Override
		public void onResponse(JSONObject response, Map<String, String> header) {
			// Reference values arrive as strings. A missing or non-numeric value keeps the
			// field's current value.
			if (isSuccess(response)) {
				// A reply without a data object leaves every range unchanged.
				JSONObject jsonObject = response.optJSONObject("data");
				if (jsonObject != null) {
					switch (mLoadType) {
					case 100:
						weigh_min = (float) jsonObject.optDouble("weigh_min", weigh_min);
						weigh_max = (float) jsonObject.optDouble("weigh_max", weigh_max);
						// The instanceof check skips the push when the adapter is missing or of
						// another type.
						if (mAdapter instanceof WeightRecordAdapter) {
							((WeightRecordAdapter) mAdapter).setThresholds(weigh_min, weigh_max);
							((WeightRecordAdapter) mAdapter).notifyDataSetChanged();
						}
						break;
					case 200:
						before_sugar_min = (float) jsonObject.optDouble("before_sugar_min", before_sugar_min);
						before_sugar_max = (float) jsonObject.optDouble("before_sugar_max", before_sugar_max);
						after_sugar_min = (float) jsonObject.optDouble("after_sugar_min", after_sugar_min);
						after_sugar_max = (float) jsonObject.optDouble("after_sugar_max", after_sugar_max);
						sugar_percent_min = (float) jsonObject.optDouble("sugar_percent_min", sugar_percent_min);
						sugar_percent_max = (float) jsonObject.optDouble("sugar_percent_max", sugar_percent_max);
						if (mAdapter instanceof SugarRecordAdapter) {
							((SugarRecordAdapter) mAdapter).setThresholds(before_sugar_min, before_sugar_max, after_sugar_min, after_sugar_max, sugar_percent_min, sugar_percent_max);
							((SugarRecordAdapter) mAdapter).notifyDataSetChanged();
						}
						break;
					case 300:
						// Pressure, energy and sport limits are ints, and optInt drops any
						// fraction, so "139.6" becomes 139.
						systolic_pressure_min = jsonObject.optInt("systolic_pressure_min", systolic_pressure_min);
						systolic_pressure_max = jsonObject.optInt("systolic_pressure_max", systolic_pressure_max);
						diastolic_pressure_min = jsonObject.optInt("diastolic_pressure_min", diastolic_pressure_min);
						diastolic_pressure_max = jsonObject.optInt("diastolic_pressure_max", diastolic_pressure_max);
						if (mAdapter instanceof BloodPressureAdapter) {
							((BloodPressureAdapter) mAdapter).setRange(systolic_pressure_min, systolic_pressure_max, diastolic_pressure_min, diastolic_pressure_max);
							((BloodPressureAdapter) mAdapter).notifyDataSetChanged();
						}
						break;
					case 400:
						energy_min = jsonObject.optInt("energy_min", energy_min);
						energy_max = jsonObject.optInt("energy_max", energy_max);
						if (mAdapter instanceof MealRecordAdapter) {
							((MealRecordAdapter) mAdapter).setRange(energy_min, energy_max);
							((MealRecordAdapter) mAdapter).notifyDataSetChanged();
						}
						break;
					case 500:
						sport_min = jsonObject.optInt("sport_min", sport_min);
						sport_max = jsonObject.optInt("sport_max", sport_max);
						// Sport ranges go to SugarAdapter, the adapter createCursorAdapter picks
						// for type 500.
						if (mAdapter instanceof SugarAdapter) {
							((SugarAdapter) mAdapter).setRange(sport_min, sport_max);
							((SugarAdapter) mAdapter).notifyDataSetChanged();
						}
						break;
					default:
						break;
					}
				}
			}
		}
	};

	/**
	 * Shared delete handler: it removes the local row whose id column equals deleteId from the
	 * current kind's table. deleteId must therefore hold the id of the request being answered,
	 * which deleteListenerFor ensures.
	 */
	ApiResponseListener onDeleteSuccessListener = new ApiResponseListener() {
		@Override
		public void onFail(String reason) {
		}

		@Override
		public void onResponse(JSONObject response, Map<String, String> header) {
			if (isSuccess(response) && response != null) {
				JSONObject data = response.optJSONObject("result");
				String status = data.optString("status");
				if ("OK".equalsIgnoreCase(status)) {
					int num = 0;
					switch (mLoadType) {
					case 100:
						num = getActivity().getContentResolver().delete(ProviderContract.Weight.contentUri, "weight_id=?", new String[] { deleteId });
						if (num > 0) {
						}
						break;
					case 200:
						num = getActivity().getContentResolver().delete(ProviderContract.Sugar.contentUri, "sugar_id=?", new String[] { deleteId });
						if (num > 0) {
						}
						break;
					case 300:
						num = getActivity().getContentResolver().delete(ProviderContract.Pressure.contentUri, "pressure_id=?", new String[] { deleteId });
						if (num > 0) {
						}
						break;
					case 400:
						num = getActivity().getContentResolver().delete(ProviderContract.Food2.contentUri, "food_food_id=?", new String[] { deleteId });
						if (num > 0) {
						}
						break;
					case 500:
						num = getActivity().getContentResolver().delete(ProviderContract.Sport.contentUri, "sport_id=?", new String[] { deleteId });
						if (num > 0) {
						}
						break;
					default:
						break;
					}
				} else if ("4014".equals(data.optString("code"))) {
					onRequestUseTimeOut();
				} else {
					onRequestError(data.optString("message"));
				}
			}
		}
	};
	
	/**
	 * Wraps the shared listener for one request. Example: deleting row 5 and then row 9 before
	 * either reply leaves deleteId at 9; when the reply for 5 arrives the wrapper sets it back to
	 * 5, so row 5 is the one removed.
	 */
	private ApiResponseListener deleteListenerFor(final String id) {
		return new ApiResponseListener() {
			@Override
			public void onFail(String reason) {
				// Failures go to the shared onFail, which does nothing.
				onDeleteSuccessListener.onFail(reason);
			}

			@Override
			public void onResponse(JSONObject response, Map<String, String> header) {
				deleteId = id;
				onDeleteSuccessListener.onResponse(response, header);
			}
		};
	}

	/**
	 * Reference ranges are requested once the activity exists, because getValue needs
	 * getActivity() for the request.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getValue();
	}

	/**
	 * Scrolls to the first row whose inspect_at date part equals key; with the loader's
	 * newest-first order, that is the newest row of that day. It moves mCursor while scanning and
	 * leaves it on the match or past the end. An empty or missing cursor does nothing, and no
	 * match shows a toast.
	 */
	public void quickSearch(String key) {
		int count = mCursor == null ? 0 : mCursor.getCount();
		if (count > 0) {
			int pos = -1;
			if (mCursor.moveToFirst()) {
				do {
					String inspectAt = mCursor.getString(mCursor.getColumnIndex("inspect_at"));
					if (TextUtils.equals(CommonUtils.getDatePart(inspectAt), key)) {
						pos = mCursor.getPosition();
						break;
					}
				} while (mCursor.moveToNext());
				if (pos >= 0) {
					// Offset 0 places the matched row at the top of the list.
					mLayoutManager.scrollToPositionWithOffset(pos, 0);
				} else {
					ToastUtils.showMessage(mContext, "未找到该日期数据");
				}
			}
		}
	}

}
