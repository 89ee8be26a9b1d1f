/*
 * Base for the alert editing screens: it holds the shared form state (chosen categories, times,
 * weekday flags and the once-only flag) and turns it into the comma-joined strings and
 * nine-character frequency code that are sent to TangApi.setAlarm. getCategory, getFrequency,
 * getTime and getDateValue all read the same fields, so subclasses fill those fields before
 * building the request for addAlarm. On a successful response, addAlarm copies the server id into
 * local AlarmDao rows when mAlertType is 0, then returns result 202 and closes the screen.
 * Subclasses call initAotoCount once the content views exist, because it looks them up by id.
 */
package cn.valrara.tangbang.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.common.alarm.AlarmDao;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.SwitchView;
import cn.valrara.tangbang.widget.TangAlertAddPopupView;
import cn.valrara.tangbang.widget.TangAlertCalendarPopupView;
import cn.valrara.tangbang.widget.TangAlertFrequencyPopupViewNew;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BaseAlertActivity extends BaseActivity  {
     
	protected EditText mAlertContent;
	protected TextView mAlertContentLeft;
	/**
	 * Character budget shown by the countdown in initAotoCount.
	 */
	final int total = 50;
	protected String[] mAlertCategory;
	protected String[] mWeekArray;
	protected ArrayList<String> mAddTimeEventList = new ArrayList<String>();
	protected ArrayList<String> mAddEventList = new ArrayList<String>();
	protected String mfrequency;
	protected String mAlarmId;
	protected String fre = "000000000";
	protected ArrayList<String> mRequestCodeList = new ArrayList<String>();
	protected int mAlertType;
	protected int mRequestCode;
	protected RelativeLayout add_alerttype_layout;
	protected TextView mTvAlertTime, mTvAlertFrequency;
	protected TextView textTitleSmaller;
	protected ImageView tv_back;
	protected Button save_btn;
	/**
	 * One flag per weekday; index i becomes day number i + 1 in transWeekListToString and
	 * character i + 2 of the getFrequency code.
	 */
	protected boolean[] mWeekStatus = new boolean[] { false, false, false, false, false, false, false };
	protected List<String> frequencyList = new ArrayList<String>();
	protected TangAlertCalendarPopupView mTangAlertCalendarPopupView;
	protected TangAlertFrequencyPopupViewNew mTangAlertFrequencyPopupView;
	protected TangAlertAddPopupView mTangAlertAddPopupView;
	protected GridView alert_item_gv;
	protected boolean mFrequenceOnlyOnce;
	protected SwitchView mWiperSwitch;
	protected boolean checked;
	protected boolean soundChecked = false;
	protected View mLineView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAlertCategory = getResources().getStringArray(R.array.alert_category);
		mWeekArray = getResources().getStringArray(R.array.weeks);
	}

	@Override
	public int getLayoutResource() {
		return 0;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Must run after the layout is set, since it calls findViewById for both views and attaches
	 * the watcher.
	 */
	public void initAotoCount() {
		mAlertContentLeft = (TextView) findViewById(R.id.alert_notification_text_left);
		mAlertContent = (EditText) findViewById(R.id.alert_notification_edit_text);
		mAlertContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Remaining characters, e.g. 50 - 12 typed = "38"; exactly zero left is drawn in
				// red through Html.fromHtml.
				int num = total - s.length();
				if (num == 0) {
					String str = "<font color='red'>" + num;
					mAlertContentLeft.setText(Html.fromHtml(str));
				} else {
					mAlertContentLeft.setText(String.valueOf(num));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Returns a 1-based position, so the first category gives 1; an item not in the array gives
	 * -1.
	 */
	private int findIndexInCategoryArray(String item) {
		String[] category_long = getResources().getStringArray(R.array.alert_category);
		for (int i = 0; i < category_long.length; i++) {
			if (item.equals(category_long[i])) {
				return i + 1;
			}
		}
		return -1;
	}

	// 获得提醒的种类
	public String getCategory() {
		// Joins the 1-based category positions with commas, e.g. items at array positions 0 and 2
		// give "1,3"; an empty list gives "".
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < mAddEventList.size(); i++) {
			str.append(findIndexInCategoryArray(mAddEventList.get(i)));
			if (i != mAddEventList.size() - 1) {
				str.append(",");
			}
		}
		return str.toString();
	}
	
	// 获得提醒的频率
	public String getFrequency() {
		// The result is always nine characters. With no frequency chosen it is "000000000",
		// once-only is "100000000", and otherwise it is "00" followed by one digit per weekday,
		// e.g. flags 0 and 2 give "001010000".
		String frequency = "";
		if (frequencyList.size() == 0) {
			return "000000000";
		} else {
			if (mFrequenceOnlyOnce) {
				return "100000000";
			} else {
				StringBuilder s = new StringBuilder();
				s.append("00");
				for (int i = 0; i < mWeekStatus.length; i++){
					if(mWeekStatus[i]){
						s.append(1);
					}else{
						s.append(0);
					}
				}
				// When all seven days are set, the code switches to the daily form "010000000"
				// instead of listing the days.
				if(s.toString().equals("001111111")){
					frequency = "010000000";
				}else{
					frequency = s.toString();
				}
				return frequency;
			}
		}
	}
	//获得日历数据
			public String transWeekListToString() {
				// Lists the selected days as 1-based numbers, e.g. flags 0 and 2 give "1,3"; with
				// no day selected the result is "".
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mWeekStatus.length; i++) {
					if (mWeekStatus[i]) {
						sb.append(i + 1);
						sb.append(",");
					}
				}
				// 删除最后一个","
				return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
			}
	// 获得提醒的时间
	public String getTime() {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < mAddTimeEventList.size(); i++) {
			String date = mAddTimeEventList.get(i);
			// Once-only entries are parsed and re-formatted with the same pattern, which
			// normalizes them; repeating entries are plain times and are appended unchanged.
			if (mFrequenceOnlyOnce) {
				SimpleDateFormat oldSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				str.append(transDateFormat(date, oldSdf, oldSdf));
			} else {
				str.append(date);
			}
			if (i != mAddTimeEventList.size() - 1) {
				str.append(",");
			}

		}
		return str.toString();
	}

	public void addAlarm(Map<String, String> data) {
		// On success, the response's "data.id" is written to the local alarm row of each code in
		// mRequestCodeList, but only when mAlertType is 0. The activity then returns result 202
		// and finishes; a failed check or onFail leaves the screen open.
		TangApi.setAlarm(this, data, new ApiResponseListener() {

			@Override
			public void onResponse(JSONObject o, Map<String, String> map) {
				if (TangApi.checkResult(o)) {
					if (mAlertType == 0) {
						JSONObject jsonData = o.optJSONObject("data");
						String id = jsonData.optString("id");
						// 设置成功更新id
						for (int i = 0; i < mRequestCodeList.size(); i++) {
							AlarmDao.updateId(TangApp.appContext, Integer.parseInt(mRequestCodeList.get(i)), id);
						}
					}
					ToastUtils.show2(BaseAlertActivity.this, R.string.set_alarm_success);
					setResult(202);
					finish();
				}
			}

			@Override
			public void onFail(String tip) {

			}
		});
	}

	/**
	 * Once-only values carry a date and a time ("yyyy-MM-dd HH:mm"); repeating values carry only a
	 * time ("HH:mm"), e.g. "8:05" becomes "08:05".
	 */
	public String formatDate(String oldDate) {
		if (mFrequenceOnlyOnce) {
			SimpleDateFormat oldSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			return transDateFormat(oldDate, oldSdf, oldSdf);
		} else {
			SimpleDateFormat oldSdf = new SimpleDateFormat("HH:mm");
			SimpleDateFormat newSdf = new SimpleDateFormat("HH:mm");
			return transDateFormat(oldDate, oldSdf, newSdf);
		}

	}

	// 格式化提醒时间
	public String transDateFormat(String oldDate, SimpleDateFormat oldSdf, SimpleDateFormat newSdf) {
		// If parsing fails, tempDate keeps the current time, so the current moment is formatted
		// instead of the input.
		Calendar tempDate = Calendar.getInstance();
		try {
			tempDate.setTime(oldSdf.parse(oldDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return newSdf.format(tempDate.getTime());
	}

	/**
	 * The parameter shadows the field of the same name and is used as an index into
	 * mAddTimeEventList.
	 */
	public String[] getDateValue(int mRequestCode) {
		String[] data = new String[3];
		List<String> dateList = mAddTimeEventList;
		// Once-only: one stored date-time is split into data[0] (date) and data[1] (time).
		// Repeating: data[0] is the weekday list and data[1] is the stored time.
		if (mFrequenceOnlyOnce) {
			String date = dateList.get(mRequestCode);
			SimpleDateFormat oldSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Calendar tempDate = Calendar.getInstance();
			try {
				tempDate.setTime(oldSdf.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat newDateSdf = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat newTimeSdf = new SimpleDateFormat("HH:mm");
			data[0] = newDateSdf.format(tempDate.getTime());
			data[1] = newTimeSdf.format(tempDate.getTime());
		} else {
			data[0] = transWeekListToString();
			data[1] = dateList.get(mRequestCode);
		}
		return data;
	}
	
}
