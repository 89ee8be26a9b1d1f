/*
 * Records a new blood-sugar reading or edits an existing one. A tune wheel sets the value, two
 * popups pick the measurement-period code and the condition code, and a date dialog picks the day.
 * A submit button posts these fields to a server endpoint. onCreate reads the intent extras: an
 * existing record's fields become a Bean (edit mode), while SWITCH_PAGE and beforeAfter can
 * preselect a period. It then calls initViews, which fills the widgets and wires submit. The
 * fields oldPosition1, oldPosition2 and time are written by clicks and the dialog and read at
 * submit. In edit mode a successful response also updates the local content-provider row before
 * the activity finishes.
 */
package cn.valrara.tangbang.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.StringUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.TangAlertCalendarPopupView;
import cn.valrara.tangbang.widget.TuneWheel;
import cn.valrara.tangbang.widget.YearDatePickerDialog;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 血糖数据录入页面
 */
public class NewBloodSugarActivity extends BaseActivity{

	private TextView tv_tuneValue, tv_tuneValue1, mood_tv, tv_testtime, tv_date;
	private String inspect_at_format = "MM-dd";//设置测试时间显示格式在时间轮盘左上角
	/**
	 * Pattern for the inspect_at value sent to the server, and also the pattern the date dialog
	 * uses to compare the picked day against now.
	 */
	private String test_at_format = "yyyy-MM-dd HH:mm";//设置测试时间显示格式

	/**
	 * The wheel works in tenths, so 333 means 33.3, the same upper bound that checkBloodSugarValue
	 * accepts.
	 */
	private static final int TUNEWHEEL_MAX_VALUE = 333;

	private RelativeLayout date_ll, ll_mood_popup, ll_time_popup;
	private PopupWindow mpopupWindow;

	private TangAlertCalendarPopupView mTangAlertCalendarPopupView;

	/**
	 * Period code sent as "category", 0 to 9, following the labels in the category switch in
	 * initViews; oldPosition2 is the condition code sent as "status", 0 to 7.
	 */
	private int oldPosition1 = 0;
	private int oldPosition2 = 0;
	private List<String> category;
	private List<String> status;

	/**
	 * Non-null only when the intent carries an "id" extra; it switches the screen to edit mode,
	 * which means initial values come from the record, the id is sent with the request, and the
	 * local row is updated on success.
	 */
	private Bean bean = null;
	/**
	 * Request parameters, reused across submits; "id" is only put in edit mode.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	/**
	 * inspect_at value to send; empty means no day has been chosen in the dialog yet, and submit
	 * then fills it from the record or the current time.
	 */
	private String time = "";
	
	/**
	 * 是以SWITCH_PAGE为0时，也就是早餐后还是空腹传0为空腹标示，其余是以点击0123（早中晚睡）传标示
	 */
	private int SWITCH_PAGE;
	/**
	 * 0 means before a meal, 1 after, -1 when the extra is absent; combined with SWITCH_PAGE it
	 * picks the preselected period.
	 */
	private int beforeAfter;

	@Override
	protected void setupView() {
		setTitleText(getTitleText());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] categories = getResources().getStringArray(R.array.tang_category);
		String[] statuss = getResources().getStringArray(R.array.tang_status);
		category = Arrays.asList(categories);
		status = Arrays.asList(statuss);
		tv_tuneValue1 = (TextView) findViewById(R.id.tv_tuneValue1);
		mood_tv = (TextView) findViewById(R.id.tv_mood);
		tv_testtime = (TextView) findViewById(R.id.tv_testtime);
		tv_date = (TextView) findViewById(R.id.tv_date);
		// The date label starts as today in MM-dd; in edit mode initViews overwrites it with the
		// record's inspect_at.
		SimpleDateFormat format = new SimpleDateFormat(inspect_at_format);
		tv_date.setText(format.format(Calendar.getInstance().getTime()));

		date_ll = (RelativeLayout) findViewById(R.id.date_ll);
		date_ll.setOnClickListener(this);

		ll_mood_popup = (RelativeLayout) findViewById(R.id.ll_mood_popup);
		ll_mood_popup.setOnClickListener(this);

		ll_time_popup = (RelativeLayout) findViewById(R.id.ll_time_popup);
		ll_time_popup.setOnClickListener(this);

        // Edit mode is detected by the "id" extra alone; value, category and status arrive as
        // strings and are parsed in initViews, so they must hold numbers there or parsing throws.
        if (getIntent().getStringExtra("id") != null) {
            bean = new Bean();
            bean.id = getIntent().getStringExtra("id");
            bean.value = getIntent().getStringExtra("value");
            bean.category = getIntent().getStringExtra("category");
            bean.status = getIntent().getStringExtra("status");
            bean.inspect_at = getIntent().getStringExtra("inspect_at");
        }

		/**
		 * 是以SWITCH_PAGE为0时，也就是早餐后还是空腹传0为空腹标示，其余是以点击0123（早中晚睡）传标示
		 */
		SWITCH_PAGE = getIntent().getIntExtra("SWITCH_PAGE", -1);
		beforeAfter = getIntent().getIntExtra("beforeAfter", -1);
		// Maps meal index plus before/after to a period code, e.g. SWITCH_PAGE 1 with beforeAfter
		// 1 gives code 5, "午餐后2小时"; bedtime (3) gives 8 either way. Any other combination leaves
		// code 0 and the label as the layout sets it.
		if(beforeAfter == 0){//点击前
		    switch (SWITCH_PAGE) {
			case 0:
                oldPosition1 = 0;
                tv_testtime.setText("早餐空腹");
				break;
			case 1:
                oldPosition1 = 4;
                tv_testtime.setText("午餐前");
				break;
			case 2:
                oldPosition1 = 6;
                tv_testtime.setText("晚餐前");
				break;
			case 3:
                oldPosition1 = 8;
                tv_testtime.setText("睡前");
				break;
			default:
				break;
		  }
		}else if(beforeAfter == 1){//点击后
		    switch (SWITCH_PAGE) {
			case 0:
                oldPosition1 = 2;
                tv_testtime.setText("早餐后2小时");
				break;
			case 1:
                oldPosition1 = 5;
                tv_testtime.setText("午餐后2小时");
				break;
			case 2:
                oldPosition1 = 7;
                tv_testtime.setText("晚餐后2小时");
				break;
			case 3:
                oldPosition1 = 8;
                tv_testtime.setText("睡前");
				break;
			default:
				break;
		   }
		}else if(beforeAfter == -1){//不传值
		    
		}
		// Runs after the preselection above, so in edit mode the record's category replaces
		// whatever the extras chose.
		initViews();
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_record_bloodsugar;
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
    protected void clickLeftButton() {
        // Routes the title-bar back button through onBackPressed so both exits return the same
        // result.
        onBackPressed();
    }

	public String getTitleText() {
		String title = getIntent().getStringExtra("title");
		return StringUtils.isEmpty(title) ? "添加血糖记录" : title;
	}

	@Override
	public void onBackPressed() {
		// Returns RESULT_CANCELED with isRefresh false, telling the caller there is nothing new to
		// reload.
		Intent intent = new Intent();
		intent.putExtra("isRefresh", false);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	private void initViews() {
		// Wheel value in tenths: the default 64 is shown as 6.4.
		int tuneInitial = 64;

		if (bean != null) {
			// Scales the stored value to tenths and truncates, e.g. "7.25" becomes 72.5 and then
			// 72, shown as 7.2.
			tuneInitial = (int) (Float.parseFloat(bean.value) * 10);
			// A code outside 0 to 9 is kept as is, but no switch case matches, so the period label
			// is left unchanged; the status switch below behaves the same outside 0 to 7.
			oldPosition1 = Integer.parseInt(bean.category);
			switch (oldPosition1) {
				case 0:
					oldPosition1 = 0;
					tv_testtime.setText("早餐空腹");
					break;
				case 1:
					oldPosition1 = 1;
					tv_testtime.setText("早餐后1小时");
					break;
				case 2:
					oldPosition1 = 2;
					tv_testtime.setText("早餐后2小时");
					break;
				case 3:
					oldPosition1 = 3;
					tv_testtime.setText("早餐后3小时");
					break;
				case 4:
					oldPosition1 = 4;
					tv_testtime.setText("午餐前");
					break;
				case 5:
					oldPosition1 = 5;
					tv_testtime.setText("午餐后2小时");
					break;
				case 6:
					oldPosition1 = 6;
					tv_testtime.setText("晚餐前");
					break;
				case 7:
					oldPosition1 = 7;
					tv_testtime.setText("晚餐后2小时");
					break;
				case 8:
					oldPosition1 = 8;
					tv_testtime.setText("睡前");
					break;
				case 9:
					oldPosition1 = 9;
					tv_testtime.setText("随机");
					break;
			}

			oldPosition2 = Integer.parseInt(bean.status);
			switch (oldPosition2) {
				case 0:
					oldPosition2 = 0;
					mood_tv.setText("无");
					break;
				case 1:
					oldPosition2 = 1;
					mood_tv.setText("运动后");
					break;
				case 2:
					oldPosition2 = 2;
					mood_tv.setText("发脾气");
					break;
				case 3:
					oldPosition2 = 3;
					mood_tv.setText("疲劳");
					break;
				case 4:
					oldPosition2 = 4;
					mood_tv.setText("饮酒");
					break;
				case 5:
					oldPosition2 = 5;
					mood_tv.setText("服药后");
					break;
				case 6:
					oldPosition2 = 6;
					mood_tv.setText("生病");
					break;
				case 7:
					oldPosition2 = 7;
					mood_tv.setText("生理期");
					break;
			}

			// The stored inspect_at string is shown unformatted, not converted to MM-dd.
			tv_date.setText(bean.inspect_at);
			
		}

		// Shows the initial value in units, e.g. 64 / 10f gives "6.4".
		tv_tuneValue1.setText(String.valueOf(tuneInitial / 10f));

		final TuneWheel wheel = (TuneWheel) findViewById(R.id.tune_wheel);
		wheel.initValues(tuneInitial, TUNEWHEEL_MAX_VALUE, 10, 1);
		wheel.setOnValueChangeListener(new TuneWheel.OnValueChangeListener() {
			public void onValueChange(Number value) {
				// The label tracks the wheel, and submit reads the label, so this listener is what
				// carries the wheel's value into the request.
				tv_tuneValue1.setText(String.valueOf(value));
			}
		});
		
		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String value = tv_tuneValue1.getText().toString();
				
				// inspect_at is chosen in this order: a day picked in the dialog, else the
				// record's inspect_at in edit mode, else the current time in yyyy-MM-dd HH:mm.
				// Once filled, time keeps that value for later submits.
				if(TextUtils.isEmpty(time)) {
					if(bean == null) {
						SimpleDateFormat format = new SimpleDateFormat(test_at_format);
						time = format.format(Calendar.getInstance().getTime());
					}else {
						if(TextUtils.isEmpty(bean.inspect_at)) {//防止没有选择年（bean.inspect_at为null）
							SimpleDateFormat format = new SimpleDateFormat(test_at_format);
							time = format.format(Calendar.getInstance().getTime());
						}else{
							time = bean.inspect_at;
						}
					}
				}
				// An out-of-range value sends nothing and only shows a reminder toast.
				if (checkBloodSugarValue(value)) {
					map.put("user_session_key", UserManager.getUserToken());
					map.put("inspect_at",time);
					map.put("category", String.valueOf(oldPosition1));
					map.put("status", String.valueOf(oldPosition2));
					map.put("value", value);
					if(bean != null) {
						map.put("id", bean.id);
					}

					TangApi.sendRequest(NewBloodSugarActivity.this, "https://api.example/im/api/v1/evaluate/new_sugar_log.json", map, onSuccessListener, false);
				} else {
					ToastUtils.show(NewBloodSugarActivity.this, R.string.health_manager_blood_value_reminder);
				}
			}
		});
	}
	
	private boolean checkBloodSugarValue(String bloodSugarValue) {
		// Both bounds are inclusive: "0.5" and "33.3" pass, "0.4" fails; 33.3 matches the wheel
		// maximum of 333 tenths.
		return (CommonUtils.toDouble(bloodSugarValue) >= 0.5 && CommonUtils.toDouble(bloodSugarValue) <= 33.3);
	}

	ApiResponseListener onSuccessListener = new ApiResponseListener() {
		@Override
		public void onResponse(JSONObject jsonObject, Map<String, String> params) {
			// If checkResult rejects the response, nothing runs: no toast, and the screen stays
			// open.
			if(TangApi.checkResult(jsonObject)) {
				JSONObject json = jsonObject.optJSONObject("data");

				if(json != null){
					JSONObject json1 = json.optJSONObject("data");
					if(json1 != null){
						String id = json1.optString("id");
						setResult(RESULT_CANCELED);
					}
				}
                // In edit mode, copies the sent parameters into the local row whose sugar_id
                // equals the record id, so the local copy matches exactly what the server
                // received.
                if(bean!=null){//修改记录
                    ContentValues values = new ContentValues();
                    values.put("value", params.get("value"));
                    values.put("inspect_at", params.get("inspect_at"));
                    values.put("category", params.get("category"));
                    values.put("status", params.get("status"));
                    String where = "sugar_id=?";
                    String[] whereArgs = new String[]{params.get("id")};
                    getContentResolver().update(ProviderContract.Sugar.contentUri, values,where, whereArgs);
                }
				ToastUtils.show(NewBloodSugarActivity.this, R.string.operate_success);
				// Finishing here is the only way a successful submit closes the screen.
				finish();
			}
		}

		@Override
		public void onFail(String errorContent) {

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Opens the date dialog; its handler builds time from the picked year, month and day
			// plus the current hour and minute.
			case R.id.date_ll:
                //实现日期选择
                YearDatePickerDialog dialog = new YearDatePickerDialog(this, "");
                dialog.setOnOKClickListener(new YearDatePickerDialog.OnOKClickListener() {
                    @Override
                    public void onOKClick(View v, String yearValue, String monthValue, String dayValue) {
                        // The label uses the "M月D日" form, which differs from the initial MM-dd
                        // text.
                        String test_at = monthValue + "月" + dayValue + "日";

                        Calendar c= Calendar.getInstance();
                        int year = CommonUtils.toInt(yearValue);
                        int hour = c.get(Calendar.HOUR_OF_DAY);
                        int minute = c.get(Calendar.MINUTE);
                        time = year + "-" + monthValue + "-" + dayValue + " " + hour + ":" + minute;

                        SimpleDateFormat format = new SimpleDateFormat(test_at_format);
                        String today = format.format(Calendar.getInstance().getTime());
                        int result1 = CommonUtils.compareDatesWithPattern(time, today,test_at_format);
                        // A positive comparison means the picked day with the current clock is
                        // later than now. time is then cleared, so submit falls back to the record
                        // or the current time, and the label keeps its previous text.
                        if (result1 > 0){
                            ToastUtils.showText(NewBloodSugarActivity.this,"时间不能大于今天");
                            time = "";
                        } else {
                            tv_date.setText(test_at);
                        }
                    }
                });
                dialog.show();
				break;
			case R.id.ll_mood_popup:
				showPopMenu1();
				break;
			case R.id.ll_time_popup:
				showPopMenu2();
				break;
			// Condition buttons from the mood popup set oldPosition2 to the same codes the status
			// switch in initViews uses, then dismiss the shared popup.
			case R.id.tv_none:
				oldPosition2 = 0;
				mood_tv.setText("无");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_aftersports:
				oldPosition2 = 1;
				mood_tv.setText("运动后");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_moody:
				oldPosition2 = 2;
				mood_tv.setText("发脾气");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_tired:
				oldPosition2 = 3;
				mood_tv.setText("疲劳");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_drunk:
				oldPosition2 = 4;
				mood_tv.setText("饮酒");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_ill:
				oldPosition2 = 6;
				mood_tv.setText("生病");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_mc:
				oldPosition2 = 7;
				mood_tv.setText("生理期");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_afterpill:
				mood_tv.setText("服药后");
				oldPosition2 = 5;
				mpopupWindow.dismiss();
				break;
			// Period buttons from the time popup set oldPosition1 to the same codes the category
			// switch in initViews uses.
			case R.id.tv_beforedinner:
				oldPosition1 = 6;
				tv_testtime.setText("晚餐前");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_afterdinner:
				oldPosition1 = 7;
				tv_testtime.setText("晚餐后2小时");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_beforelunch:
				oldPosition1 = 4;
				tv_testtime.setText("午餐前");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_moring_none:
				oldPosition1 = 0;
				tv_testtime.setText("早餐空腹");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_afterlunch:
				oldPosition1 = 5;
				tv_testtime.setText("午餐后2小时");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_beforesleep:
				oldPosition1 = 8;
				tv_testtime.setText("睡前");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_random:
				oldPosition1 = 9;
				tv_testtime.setText("随机");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_after1hour:
				oldPosition1 = 1;
				tv_testtime.setText("早餐后1小时");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_after2hour:
				oldPosition1 = 2;
				tv_testtime.setText("早餐后2小时");
				mpopupWindow.dismiss();
				break;
			case R.id.tv_after3hour:
				oldPosition1 = 3;
				tv_testtime.setText("早餐后3小时");
				mpopupWindow.dismiss();
				break;
			// Both popups have a cancel button with this id; it only dismisses, leaving the codes
			// unchanged.
			case R.id.bt_cancle:
				mpopupWindow.dismiss();
				break;
		}
	}

	/**
	 * Inflates fresh content for each show, with buttons reporting to this activity's onClick. The
	 * PopupWindow is created once and shared with showPopMenu2, so its size comes from whichever
	 * method created it first; later calls only swap the content view.
	 */
	private void showPopMenu1() {
		View view = View.inflate(getApplicationContext(), R.layout.mood_popup_menu, null);
		Button tv_none = (Button) view.findViewById(R.id.tv_none);
                Button tv_aftersports = (Button) view.findViewById(R.id.tv_aftersports);
                Button tv_moody = (Button) view.findViewById(R.id.tv_moody);
                Button tv_tired = (Button) view.findViewById(R.id.tv_tired);

		Button tv_drunk = (Button) view.findViewById(R.id.tv_drunk);
		Button tv_afterpill = (Button) view.findViewById(R.id.tv_afterpill);
		Button tv_ill = (Button) view.findViewById(R.id.tv_ill);
		Button tv_mc = (Button) view.findViewById(R.id.tv_mc);
		Button bt_cancle = (Button) view.findViewById(R.id.bt_cancle);
		tv_none.setOnClickListener(this);
		tv_aftersports.setOnClickListener(this);
		tv_moody.setOnClickListener(this);
		tv_tired.setOnClickListener(this);
		tv_drunk.setOnClickListener(this);
		tv_afterpill.setOnClickListener(this);
		tv_ill.setOnClickListener(this);
		tv_mc.setOnClickListener(this);
		bt_cancle.setOnClickListener(this);
		// A tap on the backdrop around the menu dismisses the popup.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mpopupWindow.dismiss();
			}
		});
		view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
		LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
		ll_popup.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_bottom_in2));

		if (mpopupWindow == null) {
			mpopupWindow = new PopupWindow(this);
			mpopupWindow.setWidth(WindowManager.LayoutParams.FILL_PARENT);
			mpopupWindow.setHeight(WindowManager.LayoutParams.FILL_PARENT);
			mpopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mpopupWindow.setFocusable(true);
			mpopupWindow.setOutsideTouchable(true);
		}
		mpopupWindow.setContentView(view);
		mpopupWindow.showAtLocation(ll_mood_popup, Gravity.BOTTOM, 0, 0);
		mpopupWindow.update();

	}

	private void showPopMenu2() {
		View view = View.inflate(getApplicationContext(), R.layout.time_popup_menu, null);
		Button tv_moring_none = (Button) view.findViewById(R.id.tv_moring_none);
		Button tv_after1hour = (Button) view.findViewById(R.id.tv_after1hour);//早餐后
		Button tv_after2hour = (Button) view.findViewById(R.id.tv_after2hour);//早餐后
		Button tv_after3hour = (Button) view.findViewById(R.id.tv_after3hour);//早餐后
		Button tv_beforelunch = (Button) view.findViewById(R.id.tv_beforelunch);
		Button tv_afterlunch = (Button) view.findViewById(R.id.tv_afterlunch);
		Button tv_beforedinner = (Button) view.findViewById(R.id.tv_beforedinner);
		Button tv_afterdinner = (Button) view.findViewById(R.id.tv_afterdinner);
		Button tv_beforesleep = (Button) view.findViewById(R.id.tv_beforesleep);
		Button tv_random = (Button) view.findViewById(R.id.tv_random);
		Button bt_cancle = (Button) view.findViewById(R.id.bt_cancle);
		tv_moring_none.setOnClickListener(this);
		tv_beforelunch.setOnClickListener(this);
		tv_beforedinner.setOnClickListener(this);
		tv_afterlunch.setOnClickListener(this);
		tv_beforesleep.setOnClickListener(this);
		tv_afterdinner.setOnClickListener(this);
		tv_random.setOnClickListener(this);
		tv_after1hour.setOnClickListener(this);
		tv_after2hour.setOnClickListener(this);
		tv_after3hour.setOnClickListener(this);
		bt_cancle.setOnClickListener(this);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mpopupWindow.dismiss();
			}
		});
		view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
		LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
		ll_popup.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_bottom_in2));

		// This display height is used only if this method is the one that creates the shared
		// window.
		int height = this.getWindowManager().getDefaultDisplay().getHeight();

		if (mpopupWindow == null) {
			mpopupWindow = new PopupWindow(this);
			mpopupWindow.setWidth(WindowManager.LayoutParams.FILL_PARENT);
			mpopupWindow.setHeight(height);
			mpopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mpopupWindow.setFocusable(true);
			mpopupWindow.setOutsideTouchable(true);
		}
		mpopupWindow.setContentView(view);
		mpopupWindow.showAtLocation(ll_time_popup, Gravity.BOTTOM, 0, 0);
		mpopupWindow.update();

	}

	/**
	 * Holds the edited record's intent extras as raw strings for edit mode.
	 */
	class Bean {
        String id;

		String value;
		String category;
		String inspect_at;
		String status;
	}

	/**
	 * 格式化日期字符串
	 */
	private String transDateFormat(String dateStr,SimpleDateFormat fromFormat, SimpleDateFormat toFormat) {
		// Parses dateStr with fromFormat; on a ParseException the calendar keeps the current time,
		// so the result is now formatted with toFormat.
		Calendar cl = Calendar.getInstance();
		try {
			cl.setTime(fromFormat.parse(dateStr));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		SimpleDateFormat format = toFormat;
		return format.format(cl.getTime());
	}

	private void updateViews(Object content) {
		String dateString = (String) content;
	}
}
