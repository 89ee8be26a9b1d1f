/*
 * Shows one food's details and lets the user add or edit a diet record for it. onCreate reads the
 * food id, plus optional edit fields, from the intent and builds a two-page pager: page one holds
 * a weight wheel and a unit grid, page two holds day, hour and minute wheels. It then requests the
 * food info and its favorite status. The info response is parsed into Bean, Food and Unit objects
 * and shown by updateViews. The record button reads the shared fields instance, oldPosition,
 * tv_tuneValue and the time wheels, posts the record, and on success refreshes the local provider
 * row when editing, then finishes.
 */
package cn.valrara.tangbang.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.valrara.tangbang.CommonListAdapter;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.ViewHolder;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;
import com.support.libs.volley.request.VolleyHelper;
import cn.valrara.tangbang.widget.TuneWheel;
import cn.valrara.tangbang.widget.TuneWheel.OnValueChangeListener;
import cn.valrara.tangbang.widget.wheel.WheelView;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick switch handles the top back button, the favorite label, the add button and the
 * record button.
 */
public class DietFoodDetailActivity extends BaseMyActivity implements 
		View.OnClickListener {
	
	/**
	 * Read from the "FoodId" extra. When it is null, onCreate builds no views and sends no
	 * requests.
	 */
	private String foodId;
	/**
	 * Holds the two inflated pager pages. Index 0 holds the weight wheel and unit grid used by
	 * updateViews; index 1 holds the date and time wheels.
	 */
	private ArrayList listViews;
	
	/**
	 * Its text is the weight sent when recording. Both the wheel listener and grid clicks keep it
	 * current.
	 */
	TextView tv_tuneValue;
	WheelView hour;
	WheelView min;
	
	TextView tv_food_fav;
	
	/**
	 * Raw "yyyy-MM-dd" strings for today and the six days before it, in the same order as the day
	 * wheel's items, so the wheel's current index picks the raw date.
	 */
	ArrayList dateListBak;
	WheelView day;
	
	/**
	 * Non-null only when the intent carried "id". It switches saving into edit mode, and it stops
	 * the favorite listeners from setting TangApp.favoriteFoodChanged.
	 */
	DietFoodDetailActivity.Bean bean=null;//添加饮食记录的实体对象
	DietFoodDetailActivity.Bean instance = null;//当前食物详情的实体对象
	/**
	 * Holds the parameters of the last record request; onCreateSuccessListener reads them back to
	 * fill the provider row.
	 */
	Map map = new HashMap();
	@Override
	public int getLayoutRes() {
		return R.layout.activity_diet_food_detail;
	}

	@Override
	public String getTitleText() {
		return "添加饮食记录";
	}

	private void initViews() {
		tv_food_fav = (TextView) findViewById(R.id.tv_food_fav);
		tv_food_fav.setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);

		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		final RadioGroup group = (RadioGroup) findViewById(R.id.group);
		final View view = findViewById(R.id.group_anim);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		// Gives the indicator one tab's width, for example 1080 px over 2 radio buttons = 540 px,
		// so a one-width translation moves it under the other tab.
		params.width = getResources().getDisplayMetrics().widthPixels
				/ group.getChildCount();
		view.setLayoutParams(params);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Each case animates from the other index. With only two tabs, the previous tab is
				// always that other one.
				switch (group.getCheckedRadioButtonId()) {
				case R.id.radio0:
					pager.setCurrentItem(0);
					doAnimation(view, 1, 0, view.getMeasuredWidth());
					break;
				case R.id.radio1:
					pager.setCurrentItem(1);
					doAnimation(view, 0, 1, view.getMeasuredWidth());
					break;
				default:
					break;
				}

			}
		});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the radio group in step with swipes. Checking fires the checked-change
				// listener, which sets the same page again and replays the slide.
				group.check(group.getChildAt(position).getId());
			}
		});

		// The pages are inflated without a parent; the pager attaches them in instantiateItem.
		listViews = new ArrayList();
		listViews.add(LayoutInflater.from(this).inflate(
				R.layout.pager_layout_left, null));
		listViews.add(LayoutInflater.from(this).inflate(
				R.layout.pager_layout_right, null));
		pager.setAdapter(new MyPagerAdapter(listViews));
		// Checking the first button at startup runs the listener, so the indicator starts at index
		// 0.
		group.check(group.getChildAt(0).getId());

		findViewById(R.id.btn_record_add).setOnClickListener(this);
	}

	/**
	 * Offsets are the index times the item width, in pixels from the view's layout position. For
	 * example, 0 to 1 with width 540 slides from 0 to 540 px. Fill-after keeps the end offset
	 * because a TranslateAnimation does not move the view's layout.
	 */
	public void doAnimation(View view, int fromIndex, int toIndex,
			int itemWidth) {

		TranslateAnimation animation = new TranslateAnimation(fromIndex
				* itemWidth, toIndex * itemWidth, 0, 0);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(200); // 设置动画时间为200毫秒
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}

	/**
	 * Serves the pre-inflated views from list. Each page object is the view itself, which is why
	 * isViewFromObject compares by identity.
	 */
	class MyPagerAdapter extends PagerAdapter {
		ArrayList list;

		public MyPagerAdapter(ArrayList data) {
			super();
			this.list = data;

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Only detaches the view; list keeps it, so instantiateItem can add the same view back
		 * later.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			View pager = (View) list.get(position);
			((ViewPager) container).addView(pager);
			// 第二页为记录时间的选择滚轮
			if (position == 1) {
				// The wheels are looked up through the activity's findViewById, which finds them
				// only after this page has been added to the pager above.
				bindSecondPage();
			}
			return pager;
		}

		private void bindSecondPage() {
			// Clearing on reuse keeps dateListBak aligned with the newly built day adapter each
			// time the page is instantiated.
			if (dateListBak == null) {
				dateListBak = new ArrayList();
			} else {
				dateListBak.clear();
			}
			// Each day item shows its toString in tv_item. The item layout comes from
			// UserManager.b_resId for AppConfig.currentTang.
			ArrayAdapter adapter = new ArrayAdapter(DietFoodDetailActivity.this) {
				@Override
				protected void bindView(ViewHolder viewHolder,
						Object itemData) {
					viewHolder.setText(R.id.tv_item, itemData.toString());
				}



				@Override
				protected int getViewResId() {
					return UserManager.b_resId.get(AppConfig.currentTang);
				}
			};

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Day i is today minus i days: i = 0 is today and i = 6 is six days back. The relative
			// label goes to the wheel and the raw string goes to dateListBak at the same index.
			for (int i = 0; i < 7; i++) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, i * -1);
				String dateStr = sdf.format(calendar.getTime());
				adapter.addItem(CommonUtils.formatRelativeDate(dateStr, "yyyy-MM-dd", false));
				dateListBak.add(dateStr);
			}

			day = (WheelView) findViewById(R.id.wheel_day);

			day.setLayoutAdapter(adapter);
			adapter.notifyDataSetChanged();

			// The hour and minute items come from string-array resources. The selected text is
			// pasted straight into the record timestamp, so entries must read as HH and mm.
			String[] hourStr = getResources().getStringArray(R.array.hour);
			hour = (WheelView) findViewById(R.id.wheel_hour);
			hour.setLayoutAdapter(new ArrayAdapter(DietFoodDetailActivity.this,
					hourStr) {
				@Override
				protected String getViewResType() {
					return "textview";
				}

				@Override
				protected int getViewResId() {
					return UserManager.b_resId.get(AppConfig.currentTang);
				}
			});

			String[] minStr = getResources().getStringArray(R.array.min);
			min = (WheelView) findViewById(R.id.wheel_min);
			min.setLayoutAdapter(new ArrayAdapter(DietFoodDetailActivity.this,
					minStr) {
				@Override
				protected String getViewResType() {
					return "textview";
				}

				@Override
				protected int getViewResId() {
					return UserManager.b_resId.get(AppConfig.currentTang);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle arg0) {

		super.onCreate(arg0);
		this.setLeftButton( R.drawable.ic_top_return);
		foodId = getIntent().getStringExtra("FoodId");

		// Without a food id nothing is initialized, so tv_tuneValue, hour, min and instance stay
		// null.
		if(foodId != null){
			// The presence of "id" marks edit mode; the other extras carry the saved unit index,
			// weight and time.
			if(getIntent().getStringExtra("id") != null){
				bean = new DietFoodDetailActivity.Bean();
				bean.id=getIntent().getStringExtra("id");
				bean.unit_id = getIntent().getStringExtra("unit_id");
				bean.weight = getIntent().getStringExtra("weight");
				bean.inspect_at = getIntent().getStringExtra("inspect_at");
			}
			initViews();
			// This local map shadows the field. It is reused below for the favorite query, so that
			// request carries id and platform as well as the session key.
			Map map = new HashMap();
			map.put("id", foodId);
			map.put("platform", "2");
			TangApi.sendJsonRequest(this, "https://api.prod.example/im/api/v1/tang/info/food_info.json", map,onSuccessListener);

			//		获取是否收藏
			map.put("user_session_key", UserManager.getUserToken());
			TangApi.sendJsonRequest(this, "https://api.prod.example/im/api/v1/tang/info/favorite_food.json", map, onFavoriteSuccessListener);
		}
	}

	/**
	 * 是否收藏了此食物的监听
	 */
	Response.Listener<JSONObject> onFavoriteSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject jsonObject) {
			if (isSuccess(jsonObject)) {
				// "0" means not a favorite. Any other value shows the remove label. onClick
				// compares this label text to choose add or remove.
				if (jsonObject.optString("data").equals("0")) {
					tv_food_fav.setText("收藏");
				}else {
					tv_food_fav.setText("取消收藏");
				}
			}
		}
	};
	/**
	 * 添加收藏
	 */
	Response.Listener<JSONObject> onAddFavoriteSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject jsonObject) {
			if (isSuccess(jsonObject)) {
				// The global change flag is raised only outside edit mode.
				if (bean == null) {
					TangApp.favoriteFoodChanged=true;
				}
				tv_food_fav.setText("取消收藏");
			}
		}
	};
	/**
	 * 移除收藏
	 */
	Response.Listener<JSONObject> onRemoveFavoriteSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject jsonObject) {
			if (isSuccess(jsonObject)) {
				if (bean == null) {
					TangApp.favoriteFoodChanged=true;
				}
				tv_food_fav.setText("收藏");
			}
		}
	};

	/**
	 * 获取成功的监听
	 */
	Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject jsonObject) {
			if (isSuccess(jsonObject)) {
				JSONObject json = jsonObject.optJSONObject("data");
				JSONObject foodDic = json.optJSONObject("food");
				// This local Bean is a different object from the field bean, so the edit data
				// stays untouched.
				Bean bean = new Bean();//具体的食物Item
				if (foodDic != null) {
					Food food = new Food();//用来承装food内容
					food.setCalory(foodDic.optString("calory"));
					food.setId(foodDic.optString("id"));
					food.setImage_url(foodDic.optString("image_url"));
					food.setImage_url_circle(foodDic.optString("image_url_circle"));
					food.setName(foodDic.optString("name"));
					food.setWeight(foodDic.optString("weight"));
					bean.setFood(food);
				}
								
				//各个单位详情
				JSONArray unitsJson = json.optJSONArray("units");
				// When "units" is missing, the list stays empty, so updateViews still has a list
				// to prepend the default unit to.
				ArrayList units = new ArrayList();
				if (unitsJson != null) {
					for(int i=0;i<unitsJson.length();i++){
						JSONObject unitJson = unitsJson.optJSONObject(i);
						Unit unit = new Unit();
						unit.setEat_weight(unitJson.optString("eat_weight"));
						unit.setId(unitJson.optString("id"));
						unit.setName(unitJson.optString("name"));
						unit.setWeight(unitJson.optString("weight"));	
						units.add(unit);
					}
					
				}
				bean.setUnits(units);
				updateViews(bean);
			}
		}
	};
		
	final void updateViews(Object object) {
		// Becomes the shared food state that the record button reads.
		instance = (Bean) object;
		
		if (instance != null) {
			((NetworkImageView) findViewById(R.id.iv_food))
					.setImageUrl(instance.getFood().getImage_url_circle(),
							VolleyHelper.getImageLoader());
			((TextView) findViewById(R.id.tv_food_name)).setText(instance
					.getFood().getName());
			((TextView) findViewById(R.id.tv_cal)).setText(instance.getFood()
					.getCalory());
			((TextView) findViewById(R.id.tv_weight)).setText(" 大卡/"
					+ CommonUtils.stripDecimal(instance.getFood().getWeight()) + "克");

			View layoutOne = (View) listViews.get(0);
			final Unit defaultUnit = new Unit();
			defaultUnit.setId("-1");
			defaultUnit.setName("克");
			defaultUnit.setWeight("100");
			// Prepends a gram unit with weight "100" at index 0, shifting the server units up by
			// one. Grid positions and oldPosition index this combined list.
			instance.getUnits().add(0,defaultUnit);
			
			int weightInt = 100;
			// The list has at least one entry after the insert. The start weight is the unit at
			// oldPosition, parsed after stripDecimal; for example "100" gives 100.
			if (instance.getUnits().size() > 0) {
				weightInt = Integer.parseInt(CommonUtils.stripDecimal(((Unit) instance.getUnits().get(oldPosition)).getWeight()));
			}
			//如果是从编辑传递过来的数据
			if(bean != null){
				// In edit mode the saved weight wins, and unit_id is read back as a list index,
				// the same index onClick sent as unit_id.
				weightInt = Integer.parseInt(CommonUtils.stripDecimal(bean.weight));
				oldPosition = Integer.parseInt(bean.unit_id); 
			}
			tv_tuneValue = (TextView) layoutOne
					.findViewById(R.id.tv_tuneValue);

			tv_tuneValue.setText(String.valueOf(weightInt));
			final TuneWheel wheel = (TuneWheel) layoutOne
					.findViewById(R.id.tune);
			wheel.initValues(weightInt, 500, 1);
			// Mirrors every wheel change into tv_tuneValue, whose text is what gets saved.
			wheel.setOnValueChangeListener(new OnValueChangeListener() {

				@Override
				public void onValueChange(Number number) {
					tv_tuneValue.setText(String.valueOf(number));
				}
			});

			GridView gridView = (GridView) layoutOne
					.findViewById(R.id.grid);
			gridView.setSelector(android.R.color.transparent);
			// Only the cell at oldPosition gets pink text and the bottom drawable; the others are
			// gray with none. Bounds are set by hand because setCompoundDrawables uses the
			// drawable's existing bounds.
			CommonListAdapter<Unit> adapter = new CommonListAdapter<Unit>(DietFoodDetailActivity.this,
					instance.getUnits(), R.layout.unit_item) {
				@Override
				public void setValues(ViewHolder viewHolder,
						Unit itemData, int position) {
					viewHolder.setText(R.id.tv_unit, itemData.getName());
					((TextView) viewHolder.getView(R.id.tv_unit)).setTextColor(TangApp.context.getResources()
							.getColor((position == oldPosition ? R.color.main_pink
									: R.color.font_gray_light)));
					Drawable drawable = TangApp.context.getResources().getDrawable(R.drawable.btn_filter_selected);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					((TextView) viewHolder.getView(R.id.tv_unit))
							.setCompoundDrawables(
									null,
									null,
									null,
									(position != oldPosition ? null : drawable));
				}
			};
			
			
			
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
					// Casting to int truncates: a weight of "37.5" sets the wheel and label to 37.
					int weightInt = (int) Float.parseFloat((((Unit) instance.getUnits().get(position)).getWeight()));
					wheel.setValue(weightInt);
					tv_tuneValue.setText(String.valueOf(weightInt));
					((TextView) view).setTextColor(TangApp.context.getResources().getColor(R.color.main_pink));
					Drawable drawable = TangApp.context.getResources().getDrawable(R.drawable.btn_filter_selected);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					((TextView) view).setCompoundDrawables(null, null, null, drawable);
					// Un-highlights the previous cell, found by parent.getChildAt(oldPosition),
					// before recording the new selection.
					if (oldPosition != position) {
						((TextView) parent.getChildAt(oldPosition)).setTextColor(TangApp.context.getResources().getColor(R.color.font_gray_light));
						((TextView) parent.getChildAt(oldPosition))
								.setCompoundDrawables(null, null, null, null);
					}
					oldPosition = position;
				}
			});
		}
	}

	/**
	 * Index into instance.getUnits() of the selected unit, counting the default gram unit at 0.
	 */
	int oldPosition = 0;
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.rt_top_btn:
			finish();
			break;
			case R.id.tv_food_fav:
				Map paramsFavorite = new HashMap();
				paramsFavorite.put("user_session_key",UserManager.getUserToken());
				paramsFavorite.put("id",foodId);
				// Sends "add" only when the label reads exactly "收藏"; any other text, including
				// the layout's text before the status reply arrives, sends "remove".
				if (tv_food_fav.getText().equals("收藏")) {
					paramsFavorite.put("op", "add");
					TangApi.sendJsonRequest(this, "https://api.prod.example/im/api/v1/tang/info/favorite_food.json", paramsFavorite, onAddFavoriteSuccessListener );
				}else {
					paramsFavorite.put("op", "remove");
					TangApi.sendJsonRequest(this, "https://api.prod.example/im/api/v1/tang/info/favorite_food.json", paramsFavorite, onRemoveFavoriteSuccessListener );
				}
				break;
		case R.id.btn_add:
			intent = new Intent(this, DietFoodCategoryActivity.class);
			intent.putExtra("Flag", "DietFoodWeightDetailActivity");
			startActivity(intent);
			break;
		case R.id.btn_record_add://生成饮食记录
			// The weight comes from the label text, not from the wheel.
			String weightStr =  tv_tuneValue.getText().toString();
			
			String hourStr = String.valueOf(hour.getAdapter().getItem(hour.getCurrentItem())).toString();//获取小时
			String minStr =String.valueOf(min.getAdapter().getItem(min.getCurrentItem())).toString();//获取分钟
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date curDate    =   Calendar.getInstance().getTime();
			String nowTime = formatter.format(curDate );
			
			// Falls back to the current time when the date page was never built. Otherwise it
			// joins the day at the wheel's index with the hour and minute; hour "08" and minute
			// "30" append " 08:30:00".
			String dayStr = nowTime;
			if(dateListBak != null){
				dayStr =  dateListBak.get(day.getCurrentItem()) + " "+hourStr+":"+minStr+":00";
			}
		
			
			int differentDate = CommonUtils.compareDatesWithPattern(dayStr, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()), "yyyy-MM-dd HH:mm:ss");	
			// A positive comparison result counts as a time after now. The toast shows and nothing
			// is sent.
			if(differentDate > 0){
				ToastUtils.show(this, "记录时间不能大于现在时间");
				break;
			}
			// A fresh map replaces the field so the create listener reads this request's values.
			map = new HashMap();
			map.put("user_session_key", UserManager.getUserToken());
			map.put("category", String.valueOf(TangApp.foodCategory));
			map.put("inspect_at", dayStr);
			map.put("food_id", instance.getFood().getId());
			map.put("food_name", instance.getFood().getName());
			// Sends the grid index as unit_id, not the Unit's own id; edit mode reads it back as
			// an index.
			map.put("unit_id", String.valueOf(oldPosition));
			map.put("unit_name", ((Unit) instance.getUnits().get(oldPosition)).getName());
			map.put("weight", weightStr);

			try {
				// energy = weight × calory ÷ food weight. For example 150 × 52 ÷ 100 = 78.0, which
				// then goes through stripDecimal. If parsing throws, energy is "0".
				float calory = (Float.parseFloat(weightStr)*Float.parseFloat(instance.getFood().getCalory())/Float.parseFloat(instance.getFood().getWeight()));
				map.put("energy", CommonUtils.stripDecimal(String.valueOf(calory)));
			} catch (Exception exception) {
				Log.i("tag",
						"Sorry,we made a big bug here.");
				map.put("energy","0");
			}
			//如果编辑的时候
			if(bean != null){
				// Adds the record id from the intent; the create listener uses the same id to
				// match the local row.
				map.put("id",bean.id);
			}
			
			TangApi.sendJsonRequest(this, "https://api.prod.example/im/api/v1/evaluate/new_diet_log.json", map,
					onCreateSuccessListener);
			break;
		default:
			break;
		}
	}
	/**
	 * 创建成功的监听
	 */
	Response.Listener<JSONObject> onCreateSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject jsonObject) {
			if (isSuccess(jsonObject)) {
				// Any successful save raises the global diet-record flag.
				TangApp.dietRecordChanged = true;
				ToastUtils.show(DietFoodDetailActivity.this,"操作成功");
				if(bean != null){//如果是编辑的时候
					ContentValues cv = new ContentValues();
					cv.put( "food_id", (String)map.get( "food_id" ) );
					cv.put( "inspect_at", (String)map.get( "inspect_at" ) );
					cv.put( "energy", (String)map.get( "energy" ) );
					cv.put( "food_name", (String)map.get( "food_name" ) );
					cv.put( "food_category", (String)map.get( "category" ));
					cv.put( "diet_log_id", (String)map.get( "id" ) );
					cv.put( "unit_id", (String)map.get( "unit_id" ) );
					cv.put( "unit_name", (String)map.get( "unit_name" ) );
					// Copies the sent values into the provider row whose diet_log_id equals the id
					// that was sent.
					getContentResolver().update(ProviderContract.Food2.contentUri, cv, "diet_log_id=?", new String[]{(String)map.get( "id" )});
				}
				// Result code 3 goes to the caller before the screen closes.
				setResult(3);
				finish();
			}
		}
	};
	
	/**
	 * Serves two roles: as instance it holds the parsed food and unit list; as the field bean it
	 * holds the edit extras id, unit_id, weight and inspect_at.
	 */
	class Bean {
		Food food;
		 ArrayList units;
		 String id;
		 String unit_id;
		 String weight;
		 String inspect_at;
			Bean() {
				super();
			}

			public Food getFood() {
				return food;
			}

			public ArrayList getUnits() {
				return units;
			}

			public void setFood(Food food) {
				this.food = food;
			}

			public void setUnits(ArrayList units) {
				this.units = units;
			}

	}

	/**
	 * Every value is kept as the string from the JSON. calory and weight are parsed as floats only
	 * when recording.
	 */
	class Food {

		String id;
		String calory;
		String weight;
		String image_url;
		String name;
		String image_url_circle;
		String inspect_at;
		
		Food() {
			super();
		}

		public String getCalory() {
			return calory;
		}

		public String getId() {
			return id;
		}

		public String getImage_url() {
			return image_url;
		}

		public String getImage_url_circle() {
			return image_url_circle;
		}

		public String getInspect_at() {
			return inspect_at;
		}

		public String getName() {
			return name;
		}

		public String getWeight() {
			return weight;
		}

		public void setCalory(String calory) {
			this.calory = calory;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setImage_url(String image_url) {
			this.image_url = image_url;
		}

		public void setImage_url_circle(String image_url_circle) {
			this.image_url_circle = image_url_circle;
		}

		public void setInspect_at(String inspect_at) {
			this.inspect_at = inspect_at;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setWeight(String weight) {
			this.weight = weight;
		}
		
	}
	
	/**
	 * Its weight string is loaded into the wheel when its grid cell is clicked; the default unit
	 * uses "100".
	 */
	class Unit{
		String name;
		String id;
		String weight;
		String eat_weight;
		Unit() {
			super();
		}
		public String getName() {
			return name;
		}
		public String getId() {
			return id;
		}
		public String getWeight() {
			return weight;
		}
		public String getEat_weight() {
			return eat_weight;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setId(String id) {
			this.id = id;
		}
		public void setWeight(String weight) {
			this.weight = weight;
		}
		public void setEat_weight(String eat_weight) {
			this.eat_weight = eat_weight;
		}
		
	}
}
