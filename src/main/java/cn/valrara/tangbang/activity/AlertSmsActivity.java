/*
 * Builds the screen for creating or editing an SMS reminder sent to a phone number, on top of
 * BaseAlertActivity's shared fields for categories, frequency, times and the enabled switch.
 * onCreate wires the views and loads the user's verified phone numbers. For alert types 1 and 3 it
 * also fetches the existing alarm, and that JSON is applied on the main thread through mHandler
 * message 0. The category, frequency and time pickers fill the inherited lists, and a
 * verification-code request with a countdown runnable covers numbers not yet verified for
 * repeating reminders. Saving checks that the form is complete and the network is up, schedules a
 * local alarm for each time entry, stores type 0 and 1 alarms through AlarmDao, then sends the
 * property map through addAlarm.
 */
package cn.valrara.tangbang.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.alarm.AlarmDao;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.DateTimePickerDialog;
import cn.valrara.tangbang.widget.LetterSpacingTextView;
import cn.valrara.tangbang.widget.OnlyTimePickerDialog;
import cn.valrara.tangbang.widget.SwitchView;
import cn.valrara.tangbang.widget.TangAlertFrequencyPopupViewNew;

import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The alert_type extra selects the mode. Types 1 and 3 load an existing alarm and send its id.
 * Types 2 and 3 send mode "2" together with the phone number (and possibly a code). Types 0 and 1
 * are written to the local AlarmDao table when saved.
 */
public class AlertSmsActivity extends BaseAlertActivity {
    private LinearLayout mNumberLayout;
    private View mFriendMessageLayout;
    private AutoCompleteTextView mNumber;
    private EditText mVeriCode;
    private String mPhone;
    /**
     * Numbers the server reports as already verified, filled asynchronously in onCreate. A number
     * found here needs no verification code: the code section is hidden and the code is not sent
     * on save. Until the server response arrives, every number is treated as unverified.
     */
    private ArrayList<String> mPhoneList = new ArrayList<>();
    private MyAdapter mAddEventAdapter;
    private PopupWindow mpopupWindow;
    private PopupWindow mPhonePopupWindow;
    private PhoneAdapter mPhoneAdapter;

    /**
     * True while a verification-code request is in flight, so repeated taps do not send duplicate
     * requests; it is reset on both response and failure.
     */
    private boolean mGetCode = false;
    private Button mGetVerCode;

    /**
     * Passed as the type argument of TangApi.requestVerificationCode.
     */
    private static final String TYPE_MSG_VERI = "3";
    private ImageView question;
    /**
     * Handler on the thread that created the activity. It applies fetched alarm data (what 0),
     * runs the countdown runnable, and handles the keyboard messages. Messages 5, 6 and 7 come
     * from touches on the number, code and content fields; each cancels a pending message 8, which
     * would hide the soft keyboard.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Fills the form from the alarm JSON returned by getAlarmInfo. The switch state
                // follows "open", where 1 means enabled and any other value disabled.
                case 0:
                    JSONObject data = (JSONObject) msg.obj;
                    String category = data.optString("category");
                    mfrequency = data.optString("frequency");
                    String description = data.optString("description");
                    if (description != null) {
                        mAlertContent.setText(description);
                    }
                    if (data.optInt("open") == 1) {
                        soundChecked = true;
                    } else {
                        soundChecked = false;
                    }
                    mWiperSwitch.setState(soundChecked);
                    String mTime = data.optString("time");
                    mAlarmId = data.optString("id");

                    // Category codes are 1-based indexes into mAlertCategory, so "1,3" yields the
                    // first and third labels. A non-numeric part makes parseInt throw.
                    String[] mCategory = category.split(",");
                    mAddEventList.clear();
                    for (int i = 0; i < mCategory.length; i++) {
                        mAddEventList.add(mAlertCategory[Integer.parseInt(mCategory[i]) - 1]);
                    }
                    if (mAddEventList.size() > 0) {
                        add_alerttype_layout.setVisibility(View.VISIBLE);
                        mLineView.setVisibility(View.VISIBLE);
                        mAddEventAdapter.setAdapterData(mAddEventList);
                        alert_item_gv.setAdapter(mAddEventAdapter);
                        mAddEventAdapter.notifyDataSetChanged();
                        alert_item_gv.requestLayout();
                    }

                    // Frequency must be applied before updateFriendVeriyLayout, because
                    // setFrquencyData sets mFrequenceOnlyOnce and that method reads it.
                    // setAlertData then shows the first stored time.
                    setFrquencyData(mfrequency);
                    setAlertData(mTime);
                    updateFriendVeriyLayout();
                    break;

                case 1:
                    break;
                case 5:
                    mHandler.removeMessages(8);
                    break;
                case 6:
                    mHandler.removeMessages(8);
                    break;
                case 7:
                    mHandler.removeMessages(8);
                    break;
                // Hides the keyboard of whichever view currently holds focus.
                case 8:
                    //隐藏键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    break;
            }
        }
    };

    @Override
    public int getLayoutResource() {
        return R.layout.activity_alert_sms;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    /**
     * AddEventActivity reports the chosen categories with result code 1 as a comma-joined "result"
     * extra. An empty or missing string leaves the list empty and hides the category grid and its
     * divider line.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            mAddEventList.clear();
            String datas = data.getStringExtra("result");
            add_alerttype_layout.setVisibility(View.GONE);
            mLineView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(datas)) {
                // For example, "A,B" becomes two list entries, and the grid shows them in that
                // order.
                String[] eventString = datas.split(",");
                for (int i = 0; i < eventString.length; i++) {
                    mAddEventList.add(eventString[i]);
                }

                add_alerttype_layout.setVisibility(View.VISIBLE);
                mLineView.setVisibility(View.VISIBLE);
            }

            // The adapter is re-pointed at the list and re-attached even when the list is empty,
            // so stale items disappear.
            mAddEventAdapter.setAdapterData(mAddEventList);
            alert_item_gv.setAdapter(mAddEventAdapter);
            mAddEventAdapter.notifyDataSetChanged();
            alert_item_gv.requestLayout();
        }
    }

    /**
     * Central click handler for the back button, category, frequency, time, verification-code,
     * save and help views. Each of them is registered with this listener in onCreate.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_image_left:
                finish();
                break;
            case R.id.alert_type_layout:
                // The current selection is passed only when non-empty, so AddEventActivity can
                // preselect it. Request code 100 is not checked on return; only the result code
                // matters.
                Intent intent = new Intent(AlertSmsActivity.this, AddEventActivity.class);
                if (mAddEventList.size() > 0) {
                    intent.putStringArrayListExtra("mAddEventList", mAddEventList);
                }
                startActivityForResult(intent, 100);
                break;
            case R.id.alert_frequency_Rlayout:
                if (mTangAlertFrequencyPopupView == null) {
                    // The frequency popup is created once, on first use, and its dismiss listener
                    // is reused for every later showing.
                    mTangAlertFrequencyPopupView = new TangAlertFrequencyPopupViewNew(AlertSmsActivity.this, new TangAlertFrequencyPopupViewNew.OnDismissListener() {
                        @Override
                        public void onDismiss(List<String> frequency, boolean isOpen, boolean[] weekStatus) {
                            // Switching between one-time and repeating clears the chosen time. A
                            // one-time alert stores "yyyy-MM-dd HH:mm", while a repeating alert
                            // stores only "HH:mm", so the old value would have the wrong shape.
                            if (mFrequenceOnlyOnce != isOpen) {
                                mAddTimeEventList.clear();
                            }
                            mFrequenceOnlyOnce = isOpen;
                            // The verification section is hidden first and shown again only by
                            // updateFriendVeriyLayout at the end. The early return below skips
                            // that call and leaves it hidden.
                            mFriendMessageLayout.setVisibility(View.GONE);
                            // All seven weekdays selected is treated as "every day" (每天) and
                            // becomes the only entry of frequencyList.
                            if (frequency.size() == 7) {
                                mTvAlertFrequency.setVisibility(View.VISIBLE);
                                mTvAlertFrequency.setText("每天");
                                frequencyList.clear();
                                frequencyList.add("每天");
                            } else if (frequency.size() != 1) {
                                ToastUtils.show(AlertSmsActivity.this, "只能选择一个");
                                fre = "000000000";
                                return;
                            } else {
                                mTvAlertFrequency.setVisibility(View.VISIBLE);
                                mTvAlertFrequency.setText(frequency.get(0));
                                // Builds "00" followed by one digit per weekday. For example,
                                // weekStatus all true gives "001111111", which sets fre to
                                // "010000000". For any other pattern, fre is left unchanged here.
                                StringBuilder sb = new StringBuilder();
                                sb.append("00");
                                for (int i = 0; i < weekStatus.length; i++) {
                                    if (weekStatus[i]) {
                                        sb.append(1);
                                    } else {
                                        sb.append(0);
                                    }
                                }
                                if (sb.toString().equals("001111111")) {
                                    fre = "010000000";
                                }
                                frequencyList.clear();
                                frequencyList.add(frequency.get(0));
                            }

                            // The one-time flag overrides whatever label the weekday branch set,
                            // showing "once" (单次) as the sole frequency entry.
                            if (mFrequenceOnlyOnce) {
                                mTvAlertFrequency.setVisibility(View.VISIBLE);
                                mTvAlertFrequency.setText("单次");
                                frequencyList.clear();
                                frequencyList.add("单次");
                            }

                            updateFriendVeriyLayout();
                            // mWeekStatus is replaced with the selection the flag string above
                            // was built from.
                            mWeekStatus = weekStatus;

                        }
                    });

                }

                // When the alert is one-time, fre is preset to "100000000" before the popup opens.
                if (mFrequenceOnlyOnce) {
                    fre = "100000000";
                }
                getFrequency();
                mTangAlertFrequencyPopupView.show(view);
                break;
            case R.id.alert_time_Rlayout:
                // A time can be picked only after a frequency is set, because the frequency
                // decides whether the picker asks for a time only or for a full date and time.
                if (frequencyList.size() > 0) {
                    if (!mFrequenceOnlyOnce) {
                        //显示时间日历
                        if (mTangAlertCalendarPopupView == null) {

                            // Repeating alerts pick only hour and minute. The dialog is shown only
                            // while the inherited mTangAlertCalendarPopupView is null.
                            OnlyTimePickerDialog mOnlyTimePickerDialog = new OnlyTimePickerDialog(this, "");
                            mOnlyTimePickerDialog.setOnOKClickListener(new OnlyTimePickerDialog.OnOKClickListener() {
                                @Override
                                public void onOKClick(View v, String hour, String minute) {
                                    String dateStr = hour + ":" + minute;
                                    SimpleDateFormat from = new SimpleDateFormat("HH:mm");
                                    SimpleDateFormat to = new SimpleDateFormat("HH:mm");
                                    String mTime = transDateFormat(dateStr, to, from);
                                    // A new value replaces the single time entry. Picking the same
                                    // value again leaves the list and its label untouched.
                                    if (!mAddTimeEventList.contains(mTime)) {
                                        mAddTimeEventList.clear();
                                        mAddTimeEventList.add(mTime);
                                        mTvAlertTime.setVisibility(View.VISIBLE);
                                        mTvAlertTime.setText(mAddTimeEventList.get(0));
                                    }
                                }
                            });
                            mOnlyTimePickerDialog.show();

                        }
                    } else {
                        //显示时间日历
                        if (mTangAlertCalendarPopupView == null) {

                            // One-time alerts pick a full date and time, stored as "yyyy-MM-dd
                            // HH:mm" so the save step can split it into date and time parts.
                            DateTimePickerDialog mDateTimePickerDialog = new DateTimePickerDialog(this, "");
                            mDateTimePickerDialog.setOnOKClickListener(new DateTimePickerDialog.OnOKClickListener() {
                                @Override
                                public void onOKClick(View v, String year, String month, String day, String hour, String minute) {
                                    String dateStr = year + "-"+month+"-"+day+ " " + hour + ":" + minute;
                                    SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    SimpleDateFormat to = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    String mTime = transDateFormat(dateStr, to, from);
                                    if (!mAddTimeEventList.contains(mTime)) {
                                        mAddTimeEventList.clear();
                                        mAddTimeEventList.add(mTime);
                                        mTvAlertTime.setVisibility(View.VISIBLE);
                                        mTvAlertTime.setText(mAddTimeEventList.get(0));
                                    }
                                }
                            });
                            mDateTimePickerDialog.show();
                        }
                    }
                } else {
                    ToastUtils.show2(this, R.string.please_set_frequency);
                }
                break;
            case R.id.friend_image_verify:
                // A verification code is requested only for a number that CommonUtils accepts as a
                // phone number; otherwise a toast is shown and the in-flight flag stays false.
                if (CommonUtils.isPhoneNumber(mNumber.getText().toString())) {
                    if (mGetCode) {
                        return;
                    }
                    mGetCode = true;
                    TangApi.requestVerificationCode(this, mNumber.getText().toString(), TYPE_MSG_VERI, new ApiResponseListener() {
                        @Override
                        public void onResponse(JSONObject data, Map<String, String> headers) {
                            // On success the button is disabled and the countdown starts after 500
                            // ms. On a failed check or on failure, only the in-flight flag is
                            // cleared, so the user can retry.
                            if (TangApi.checkResult(data)) {
                                mGetVerCode.setEnabled(false);
                                mHandler.postDelayed(runnable, 500);
                            }
                            mGetCode = false;
                        }

                        @Override
                        public void onFail(String error) {
                            mGetCode = false;
                        }
                    });
                } else {
                    ToastUtils.show2(this, R.string.is_not_phone_number);
                    mGetCode = false;
                }
                break;
            case R.id.save_btn:
                if (isDataFull()) {
                    // Saving happens only when the network is available. Otherwise the no-network
                    // toast is shown and nothing is stored.
                    if (NetworkUtils.isNetworkAvailable(AlertSmsActivity.this)) {
                        // Frequency code for computeAlarmTime: 1 for a one-time alert, 2 for a
                        // repeating one. Each time entry is split by getDateValue into the two
                        // parts that computeAlarmTime takes.
                        int frequency = mFrequenceOnlyOnce ? 1 : 2;
                        boolean enabel = soundChecked;
                        for (int i = 0; i < mAddTimeEventList.size(); i++) {
                            String[] timeArray = getDateValue(i);
                            long startTime = CommonUtils.computeAlarmTime(frequency, timeArray[0], timeArray[1]);

                            //早于当前时间提示
                            if (enabel && startTime <= System.currentTimeMillis()) {
                                ToastUtils.show2(AlertSmsActivity.this, R.string.wrong_time);
                                return;
                            }
                            //ALARM
                            mRequestCode = (int) (System.currentTimeMillis() / 1000) + i;
                            mRequestCodeList.add("" + mRequestCode);
                            StringBuilder categoryBuilder = new StringBuilder();
                            // Joins the category labels with commas and no trailing separator. For
                            // example, ["A","B"] gives "A,B", and an empty list gives "".
                            if (mAddEventList != null && mAddEventList.size() > 0) {
                                for (int j = 0; j < mAddEventList.size(); j++) {
                                    categoryBuilder.append(mAddEventList.get(j));
                                    if (j != mAddEventList.size() - 1) {
                                        categoryBuilder.append(",");
                                    }
                                }
                            }
                            String _category = categoryBuilder.toString();

                            // A local alarm is scheduled for every entry regardless of alert type,
                            // but only types 0 and 1 are written to the local database.
                            CommonUtils.scheduleAlarm(AlertSmsActivity.this, mRequestCode, startTime);
                            //存入数据库
                            if (mAlertType == 0 || mAlertType == 1) {
                                AlarmDao.insert2(AlertSmsActivity.this, mAlarmId, mRequestCode, mFrequenceOnlyOnce, _category, timeArray[0], timeArray[1], mAlertContent.getText().toString(), enabel ? 1 : 0, UserManager.getUserId());
                            }
                        }

                        // Integer division maps alert types 0 and 1 to server type 1, and types 2
                        // and 3 to server type 2. The open flag is sent as 1 for enabled and 2 for
                        // disabled.
                        int type = (mAlertType + 2) / 2;
                        int open;
                        open = enabel ? 1 : 2;

                        Map<String, String> properties = new HashMap<>();
                        properties.put("type", "" + type);
                        properties.put("category", getCategory());
                        properties.put("frequency", getFrequency());
                        properties.put("time", getTime());
                        properties.put("description", mAlertContent.getText().toString());
                        // Phone-mode alerts (types 2 and 3) send mode "2" and the number as typed.
                        if (mAlertType == 3 || mAlertType == 2) {
                            properties.put("mode", "2");
                            properties.put("phone", mNumber.getText().toString());
                            // The code is sent only when the trimmed number is not already
                            // verified and the alert repeats. One-time reminders to an unverified
                            // number need no code.
                            if (!mPhoneList.contains(mNumber.getText().toString().trim()) && !mFrequenceOnlyOnce)
                                properties.put("code", mVeriCode.getText().toString());
                        }

                        // Types 1 and 3 edit an existing alarm, so its id from the intent or the
                        // fetched data is sent along.
                        if (mAlertType == 3 || mAlertType == 1) {
                            properties.put("id", mAlarmId);
                        }
                        properties.put("open", open + "");
                        addAlarm(properties);
                    } else {
                        ToastUtils.show(AlertSmsActivity.this, R.string.error_no_network);
                    }
                }

                break;
            // Opening the help popup also drops focus from the number field and hides the
            // keyboard, so the keyboard does not cover the popup.
            case R.id.question:
                showPopMenu();
                mNumber.clearFocus();
                CommonUtils.hideKeyboard(AlertSmsActivity.this);
                break;

        }
    }

    /**
     * Checks the required inputs in a fixed order: category, frequency, time, then phone number.
     * Only the first missing item gets a toast, and the method returns true only when all four are
     * present. The verification code is not checked here.
     */
    private boolean isDataFull() {
        boolean isFull = false;
        if (mAddEventList.size() <= 0) {
            ToastUtils.show2(this, R.string.please_set_type);
        } else if (frequencyList.size() <= 0) {
            ToastUtils.show2(this, R.string.please_set_frequency);
        } else if (mAddTimeEventList.size() <= 0) {
            ToastUtils.show2(this, R.string.please_set_time);
        } else if (TextUtils.isEmpty(mNumber.getText().toString())) {
            ToastUtils.show2(this, R.string.please_fill_phone);
        } else {
            isFull = true;
        }
        return isFull;
    }

    /**
     * Lists the verified numbers in the phone dropdown. It reads the list it was given, so later
     * additions to mPhoneList show up after notifyDataSetChanged or a new adapter.
     */
    public class PhoneAdapter extends BaseAdapter {
        private List<String> mList;

        private LayoutInflater mInflater;


        public PhoneAdapter(Context cx, List<String> list) {
            super();
            mInflater = LayoutInflater.from(cx);
            mList = list;
        }


        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Click handling in showPhonePopMenu reads mPhoneList directly by adjusted position
            // and does not go through getItem or getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycled rows reuse the ViewHolder stored in the view tag, which avoids a findViewById
         * on each bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.phone_popu_list_item, null);
                holder.phone = (LetterSpacingTextView) convertView.findViewById(R.id.tv_phone);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.phone.setText(mList.get(position));
            return convertView;
        }
    }

    /**
     * Holds the phone text view of one dropdown row.
     */
    public final class ViewHolder {
        public LetterSpacingTextView phone;
    }

    /**
     * Splits a comma-separated time string, normalises each part with formatDate, and replaces
     * mAddTimeEventList with the results. Only the first time is shown in the label.
     */
    private void setAlertData(String data) {
        String[] times = data.split(",");
        mAddTimeEventList.clear();
        for (int i = 0; i < times.length; i++) {
            String time_temp = formatDate(times[i]);
            mAddTimeEventList.add(time_temp);
        }
        mTvAlertTime.setVisibility(View.VISIBLE);
        mTvAlertTime.setText(mAddTimeEventList.get(0));
    }

    /**
     * Decodes a nine-character frequency flag string. Index 0 set means one-time; index 1 set
     * means every day. Otherwise indexes 2 to 8 are one flag per weekday, mapped onto mWeekArray
     * and mWeekStatus. mWeekStatus must have at least seven slots for that branch.
     */
    private void setFrquencyData(String data1) {
        List<String> content = new ArrayList<String>();
        char[] duty = data1.toCharArray();

        if (duty[0] == '1') {
            content.add("单次");
            for (int i = 0; i < mWeekStatus.length; i++) {
                mWeekStatus[i] = false;
            }
            mFrequenceOnlyOnce = true;

        } else if (duty[1] == '1') {
            content.add("每天");
            for (int i = 0; i < mWeekStatus.length; i++) {
                mWeekStatus[i] = true;
            }
            mFrequenceOnlyOnce = false;
        } else {
            // For example, "000100000" sets only index 3, so mWeekStatus[1] becomes true and
            // mWeekArray[1] is the label added.
            for (int i = 2; i < duty.length; i++) {
                int temp = Integer.parseInt("" + duty[i]);
                if (temp == 1) {
                    content.add(mWeekArray[i - 2]);
                    mWeekStatus[i - 2] = true;
                } else {
                    mWeekStatus[i - 2] = false;
                }
            }
            mFrequenceOnlyOnce = false;

        }

        // Only the first decoded label is shown, and it is appended to frequencyList without
        // clearing it. If the weekday part is all zeros, content stays empty and get(0) throws
        // IndexOutOfBoundsException.
        mTvAlertFrequency.setVisibility(View.VISIBLE);
        frequencyList.add(content.get(0));
        mTvAlertFrequency.setText(content.get(0));

    }

    /**
     * 发送验证码计时器
     */
    private int countDown = 60;
    /**
     * Verification-code countdown, posted on mHandler. Each run lowers countDown by one and
     * reschedules itself after one second. When it reaches 0, the counter resets to 60 and the
     * button is re-enabled with its normal background and label.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The first run, 500 ms after a successful request, shows 59 in the sms_alerts_code
            // format. Runs continue once per second until the counter reaches 0.
            countDown = --countDown;
            if (countDown == 0) {
                countDown = 60;
                mGetVerCode.setEnabled(true);
                mGetVerCode.setBackgroundResource(R.drawable.submit_bk_alert);
                mGetVerCode.setText("获取验证码");
                mHandler.removeCallbacks(this);
            } else {
                mGetVerCode.setBackgroundResource(R.drawable.sms_alter_code_grey_bg);
                mGetVerCode.setEnabled(false);
                String string = String.format(getResources().getString(R.string.sms_alerts_code), countDown + "");
                mGetVerCode.setText(string);
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * 显示所有电话号码列表
     */
    private void showPhonePopMenu(View view) {
        // The popup content is inflated afresh on each call: a header row labelled "verified
        // numbers below", the list, and an empty view that closes the popup when tapped.
        View popupView = View.inflate(this, R.layout.phone_popup_menu, null);
        ListView phoneList = (ListView) popupView.findViewById(R.id.my_list);
        TextView emptyListTv = (TextView) popupView.findViewById(R.id.empty_view);
        // A new adapter is created over the shared mPhoneList on every call, so the dropdown
        // reflects numbers loaded since the last showing.
        mPhoneAdapter = new PhoneAdapter(this, mPhoneList);
        View headerView = View.inflate(this, R.layout.phone_popu_list_item, null);
        LetterSpacingTextView headerTv = (LetterSpacingTextView) headerView.findViewById(R.id.tv_phone);
        headerTv.setText("以下为已验证手机号");
        phoneList.addHeaderView(headerView);
        phoneList.setEmptyView(emptyListTv);
        phoneList.setAdapter(mPhoneAdapter);
        phoneList.setDividerHeight(0);
        phoneList.setDivider(null);
        phoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header occupies position 0, so it is ignored. Row positions are shifted back
                // by the header count; for example, position 1 selects mPhoneList index 0. Setting
                // the number re-runs the text watcher.
                if (position > 0) {
                    position = Math.max(0, position - phoneList.getHeaderViewsCount());
                    mNumber.setText(mPhoneList.get(position));
                    mPhonePopupWindow.dismiss();
                }

            }
        });

        emptyListTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPhonePopupWindow.dismiss();
            }
        });

        // The window is created once, half the screen width wide and as tall as its content. Later
        // calls only swap in the newly inflated content view.
        if (mPhonePopupWindow == null) {
            mPhonePopupWindow = new PopupWindow(this);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            mPhonePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mPhonePopupWindow.setWidth(width / 2);
            // A background drawable is set so that, together with setOutsideTouchable, a tap
            // outside can dismiss the window.
            mPhonePopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPhonePopupWindow.setOutsideTouchable(true);
        }
        mPhonePopupWindow.setContentView(popupView);
        // Anchored below the number field's layout, offset 50 px right and 8 px down.
        mPhonePopupWindow.showAsDropDown(view, 50, 8);
        mPhonePopupWindow.update();
    }

    /**
     * Shows a help sheet explaining the preconditions for SMS reminders. Both the cancel button
     * and a tap anywhere on the sheet close it.
     */
    private void showPopMenu() {
        Context context = getApplicationContext();
        View popupView = View.inflate(context, R.layout.question_popup_menu, null);
        TextView mText = (TextView) popupView.findViewById(R.id.question_text);
        // The text says that an unverified number may be reminded only once. Repeated reminders
        // need the recipient's verification code, obtained once, and repeating reminders are valid
        // for one month.
        mText.setText("        因目前国家法律规定，为了避免对其他糖友造成不必要的误会和骚扰，短信提醒功能将存在一些前提条件，请谅解！\n" +
                "       1.短信外部提醒默认情况下仅允许对未验证手机号码提醒一次，若希望多次提醒，则需要在第一次输入对方手机号码，获取对方验证码（该验证码将由康友助手发送给呗提醒的号码，需由您联系该号码亲友告知您验证码消息），该验证流程仅需操作一次即可；\n" +
                "       2.若您选择重复多次提醒，该类提醒时效为1个月，届时若需" +
                "...");
        Button cancelBtn = (Button) popupView.findViewById(R.id.bt_cancle);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mpopupWindow.dismiss();
            }
        });
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mpopupWindow.dismiss();
            }
        });
        // The whole popup fades in while its inner panel slides up from the bottom.
        popupView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        LinearLayout layout = (LinearLayout) popupView.findViewById(R.id.ll_popup);
        layout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in2));
        Display display = this.getWindowManager().getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();
        // The window is created once, full width and as tall as the display. It is focusable, so
        // it receives key events such as back while shown.
        if (mpopupWindow == null) {
            mpopupWindow = new PopupWindow(this);
            mpopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mpopupWindow.setHeight(h);
            mpopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mpopupWindow.setFocusable(true);
            mpopupWindow.setOutsideTouchable(true);

        }

        mpopupWindow.setContentView(popupView);
        // Shown at the bottom of the window that holds the question icon, which only supplies the
        // window token.
        mpopupWindow.showAtLocation(question, Gravity.BOTTOM, 0, 0);
        mpopupWindow.update();

    }

    /**
     * Wires the views and listeners and reads the intent extras. When a user token exists, it
     * loads the verified numbers and sets up the keyboard touch listeners. For edit types 1 and 3,
     * it checks login and ownership before fetching the alarm.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAotoCount();
        mWiperSwitch = (SwitchView) findViewById(R.id.alert_switch);
        mNumberLayout = (LinearLayout) findViewById(R.id.friend_num_ayout);

        mWiperSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOff() {
                mWiperSwitch.setState(false);
                soundChecked = false;
            }

            @Override
            public void toggleToOn() {
                mWiperSwitch.setState(true);
                soundChecked = true;
            }
        });

        findViewById(R.id.alert_type_layout).setOnClickListener(this);
        findViewById(R.id.alert_frequency_Rlayout).setOnClickListener(this);
        findViewById(R.id.alert_time_Rlayout).setOnClickListener(this);
        question = (ImageView) findViewById(R.id.question);
        question.setOnClickListener(this);

        Intent intent = getIntent();
        // A missing alert_type extra defaults to 0, a new reminder that is saved locally and sent
        // without a phone mode.
        mAlertType = intent.getIntExtra("alert_type", 0);

        add_alerttype_layout = (RelativeLayout) findViewById(R.id.add_alerttype_layout);
        mLineView = findViewById(R.id.alert_type_parent_layout_gridline);

        mTvAlertFrequency = (TextView) findViewById(R.id.tv_alert_frequency);
        mTvAlertTime = (TextView) findViewById(R.id.tv_alert_time);
        save_btn = (Button) findViewById(R.id.save_btn);
        save_btn.setOnClickListener(this);

        mWeekArray = getResources().getStringArray(R.array.weeks);

        mGetVerCode = (Button) findViewById(R.id.friend_image_verify);
        mGetVerCode.setOnClickListener(this);
        mVeriCode = (EditText) findViewById(R.id.friend_img_verify_edit_text);

        mAlarmId = getIntent().getStringExtra("alarm_id");


        alert_item_gv = (GridView) findViewById(R.id.alert_item_gv);
        mAddEventAdapter = new MyAdapter();
        // The category grid is attached here only if the inherited list is already non-empty. New
        // alerts normally start empty and attach it later, after setAdapterData.
        if (mAddEventList.size() > 0) {
            add_alerttype_layout.setVisibility(View.VISIBLE);
            mLineView.setVisibility(View.VISIBLE);

            alert_item_gv.setAdapter(mAddEventAdapter);
        }

        mFriendMessageLayout = (View) findViewById(R.id.friend_message_ayout);
        mNumber = (AutoCompleteTextView) findViewById(R.id.friend_number_edit_text);
        // A threshold of 0 lets the auto-complete field react with no characters typed.
        mNumber.setThreshold(0);

        // The phone extra prefills the number field, which triggers the text watcher and may open
        // the dropdown when the number is a single character.
        mPhone = getIntent().getStringExtra("phone");
        if (mPhone != null) {
            mNumber.setText(mPhone);
        }

        // Network calls and the touch hooks run only when a user token is present. Without one,
        // mPhoneList stays empty, so every number is treated as unverified.
        if (!TextUtils.isEmpty(UserManager.getUserToken())) {
            TangApi.listAlarmPhones(AlertSmsActivity.this, UserManager.getUserToken(), new ApiResponseListener() {
                @Override
                public void onResponse(JSONObject result, Map<String, String> headers) {
                    try {
                        if (TangApi.checkResult(result)) {
                            // Each entry of the "data" array is added as a verified number. An
                            // invalid or failed response leaves the list unchanged.
                            JSONArray jsonArray = result.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String phoneNum = jsonArray.optString(i);
                                if (phoneNum != null) {
                                    mPhoneList.add(phoneNum);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(String error) {

                }
            });

            // Touching the code, content or number field posts 6, 7 or 5. Each of these removes a
            // pending message 8 so the keyboard is not hidden while the user types. Returning
            // false lets the field handle the touch normally.
            mVeriCode.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mHandler.sendEmptyMessage(6);
                    return false;
                }
            });
            mAlertContent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mHandler.sendEmptyMessage(7);
                    return false;
                }
            });
            mNumber.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mHandler.sendEmptyMessage(5);
                    return false;
                }
            });
        }
        mNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The dropdown opens whenever the text becomes exactly one character long, whether
                // by typing the first digit or by deleting down to one.
                if (charSequence.toString().length() == 1) {
                    showPhonePopMenu(mNumberLayout);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A verified number hides the verification section. An unverified one shows it
                // only for repeating alerts; for one-time alerts its visibility is left as is.
                String mNumberStr = editable.toString().trim();
                if (mPhoneList.contains(mNumberStr)) {
                    mFriendMessageLayout.setVisibility(View.GONE);
                } else if (!mFrequenceOnlyOnce) {
                    mFriendMessageLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Editing requires a logged-in user who owns the alarm. Otherwise a non-cancellable dialog
        // is shown, and choosing its positive button closes the screen.
        if (mAlertType == 1 || mAlertType == 3) {
            mAlarmId = getIntent().getStringExtra("alarm_id");
            String userId = getIntent().getStringExtra("user_id");
            if (TextUtils.isEmpty(UserManager.getUserToken())) {
                DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        }
                    }
                };
                DialogHelper.createNoCancelDialog(this, "提示", getString(R.string.logout_alert), "确定", positiveOnClickListener);
            } else if (userId != null && !userId.equals(UserManager.getUserId())) {
                DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        }
                    }
                };
                DialogHelper.createNoCancelDialog(this, "提示", getString(R.string.not_your_alert), "确定", positiveOnClickListener);
            } else {
                mPhone = getIntent().getStringExtra("phone");
                if (mPhone != null) {
                    mNumber.setText(mPhone);
                }

                if (!TextUtils.isEmpty(UserManager.getUserToken())) {
                    // The response is handed to mHandler as message 0, so the form is filled on
                    // the handler's thread. Failed checks and failures leave the form empty.
                    TangApi.getAlarmInfo(AlertSmsActivity.this, mAlarmId, new ApiResponseListener() {
                        @Override
                        public void onResponse(JSONObject result, Map<String, String> headers) {
                            if (TangApi.checkResult(result)) {
                                Message msg = Message.obtain();
                                msg.obj = result.optJSONObject("data");
                                msg.what = 0;
                                mHandler.sendMessage(msg);
                            }
                        }

                        @Override
                        public void onFail(String error) {
                        }
                    });
                }

            }

        }
    }

    /**
     * Removes the pending countdown runnable so it cannot update the button after the activity is
     * gone.
     */
    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Decides whether the verification section is shown. Editing a type 3 alert that came with a
     * phone extra hides it, one-time alerts hide it, and repeating alerts show it. This matches
     * save, which sends a code only for repeating alerts to unverified numbers.
     */
    private void updateFriendVeriyLayout() {
        if (mPhone != null && mAlertType == 3) {
            mFriendMessageLayout.setVisibility(View.GONE);
        } else {
            if (mFrequenceOnlyOnce) {
                mFriendMessageLayout.setVisibility(View.GONE);
            } else {
                mFriendMessageLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Renders the chosen categories in the grid, each with a coloured dot. setAdapterData must be
     * called before the grid calls getCount, which reads the list directly.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<String> eventList;

        public MyAdapter() {
            super();
            mInflater = LayoutInflater.from(AlertSmsActivity.this);
        }

        @Override
        public int getCount() {
            return eventList.size();
        }

        @Override
        public Object getItem(int position) {
            return eventList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = mInflater.inflate(R.layout.event_gridview_item, null);
            }
            TextView tv = (TextView) view.findViewById(R.id.tv_name);
            tv.setText(eventList.get(position));

            ImageView iv = (ImageView) view.findViewById(R.id.iv_dot);
            // Labels outside the seven listed keep the image from the inflated layout, or the one
            // last set on a recycled view.
            switch (eventList.get(position)) {
                case "测血糖":
                    iv.setImageResource(R.drawable.dot_view_sugar);
                    break;
                case "测血压":
                    iv.setImageResource(R.drawable.dot_view_pressure);
                    break;
                case "检查":
                    iv.setImageResource(R.drawable.dot_view_check);
                    break;
                case "运动":
                    iv.setImageResource(R.drawable.dot_view_sports);
                    break;
                case "打胰岛素":
                    iv.setImageResource(R.drawable.dot_view_injection);
                    break;
                case "服药":
                    iv.setImageResource(R.drawable.dot_view_pill);
                    break;
                case "其他":
                    iv.setImageResource(R.drawable.dot_view_other);
                    break;
            }

            return view;
        }

        /**
         * Keeps a reference to the caller's list, not a copy, so later edits to that list appear
         * after notifyDataSetChanged.
         */
        public void setAdapterData(List<String> eventList) {
            this.eventList = eventList;
        }
    }
}
