/*
 * Lets the user build or edit a reminder made of event types, a frequency, one time, an on/off
 * switch, a note and a chosen friend, then schedules it locally and submits it. For editing
 * (alert_type 1 or 3), onCreate checks the login and the owner and fetches the reminder, and
 * mHandler fills the screen on the main thread through setFrquencyData and setAlertData. Type and
 * friend choices come back through onActivityResult, the frequency through a popup and the time
 * through picker dialogs. All of them write into list fields inherited from BaseAlertActivity. On
 * save, isDataFull must pass and the network must be up; then alarms are scheduled, type 0 and 1
 * reminders are stored through AlarmDao, and the parameters go to addAlarm.
 */
package cn.valrara.tangbang.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.alarm.AlarmDao;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.DateTimePickerDialog;
import cn.valrara.tangbang.widget.OnlyTimePickerDialog;
import cn.valrara.tangbang.widget.SwitchView;
import cn.valrara.tangbang.widget.TangAlertFrequencyPopupViewNew;

import com.bumptech.glide.Glide;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AlertMessageActivity extends BaseAlertActivity {

    /**
     * Adapter for the type grid. After setAdapterData it holds the same list object as
     * mAddEventList, so later edits to that list show once notifyDataSetChanged is called.
     */
    private MyAdapter mAddEventAdapter;
    private RelativeLayout alert_friends_layout, add_alertfriend_layout;
    private ImageView mFriendHead;
    private TextView alert_friends_text;
    /**
     * Static, and set in onCreate to twice the main_head_width dimension; no other shown code
     * reads it.
     */
    private static int sImageWidth;
    /**
     * Id of the friend the reminder is for, taken from the loaded reminder's friend_id or from the
     * friend picker's id extra. isDataFull only rejects null, so an empty string counts as chosen.
     */
    private String mFriendId;
    /**
     * Built with the no-argument constructor while the activity is created, so messages posted
     * from the network callback are handled on the main thread, where views may be touched.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // what 0 carries the reminder's data object from getAlarmInfo; other values are
            // ignored.
            if (msg.what == 0) {

                JSONObject obj = (JSONObject) msg.obj;
                String category = obj.optString("category");
                // Raw frequency code as the server stores it, kept in mfrequency and decoded by
                // setFrquencyData below.
                mfrequency = obj.optString("frequency");
                String description = obj.optString("description");
                if (description != null) {
                    mAlertContent.setText(description);
                }

                // The server sends open as 1 for on; any other value, including a missing one read
                // as 0, turns the sound switch off.
                int isOpen = obj.optInt("open");
                if (isOpen == 1) {
                    soundChecked = true;
                } else {
                    soundChecked = false;
                }
                mWiperSwitch.setState(soundChecked);

                String time = obj.optString("time");
                String id = obj.optString("id");

                mAlarmId = id;

                // The friend object supplies the name and the avatar; the avatar is loaded only
                // when head_icon is non-empty and not the literal text "null".
                JSONObject friendObj = obj.optJSONObject("friend");
                String name = friendObj.optString("nick_name");
                String head_icon = friendObj.optString("head_icon");
                int gender = friendObj.optInt("gender");
                if (!TextUtils.isEmpty(head_icon)) {
                    if (mFriendHead != null) {

                        mFriendHead.setImageResource(R.drawable.user_default_head_woman);

                        // Gender 1 picks the male default head as the placeholder; every other
                        // value keeps the female one.
                        int resId = R.drawable.user_default_head_woman;
                        if (gender == 1) {
                            resId = R.drawable.user_default_head_man;
                        }

                        if (!TextUtils.isEmpty(head_icon) && !head_icon.equals("null")) {
                            String fileName = CommonUtils.extractHeadIconName(head_icon);
                            String path = AppConfig.appDir + fileName;

                            // Glide is given the application context, so the load follows the
                            // application's lifecycle rather than this activity's.
                            Glide.with(TangApp.appContext).load(head_icon)
                                    .placeholder(resId).into(mFriendHead);

                        }

                    }
                }

                // An empty name leaves the friend row in whatever visibility it already had.
                if (!TextUtils.isEmpty(name)) {
                    add_alertfriend_layout.setVisibility(View.VISIBLE);
                    alert_friends_text.setText(name);
                }

                // optString returns an empty string, not null, when friend_id is missing.
                mFriendId = obj.optString("friend_id");

                // category is a comma list of 1-based indices into mAlertCategory: "1,3" adds
                // mAlertCategory[0] and mAlertCategory[2]. The value -1 is replaced by the single
                // index 7.
                String[] split = category.split(",");
                if (TextUtils.equals("-1", category)) {
                    split = "7".split(",");
                }

                // Cleared first so a reload replaces earlier picks instead of appending to them.
                mAddEventList.clear();
                for (int i = 0; i < split.length; i++) {
                    String integer = split[i];
                    String imageName = mAlertCategory[Integer.parseInt(integer) - 1];
                    mAddEventList.add(imageName);
                }

                if (mAddEventList.size() > 0) {
                    add_alerttype_layout.setVisibility(View.VISIBLE);
                    mLineView.setVisibility(View.VISIBLE);
                    mAddEventAdapter.setAdapterData(mAddEventList);
                    alert_item_gv.setAdapter(mAddEventAdapter);
                    mAddEventAdapter.notifyDataSetChanged();
                    alert_item_gv.requestLayout();
                }


                setFrquencyData(mfrequency);
                setAlertData(time);

            }
        }


    };


    /**
     * Checks types, frequency, time and friend in that order and shows a toast for the first one
     * missing; it returns true only when all four are present.
     */
    private boolean isDataFull() {
        if (mAddEventList.size() <= 0) {
            // 没有提醒类型
            ToastUtils.show2(this, R.string.please_set_type);
        } else if (frequencyList.size() <= 0) {
            // 没有提醒频率
            ToastUtils.show2(this, R.string.please_set_frequency);
        } else if (mAddTimeEventList.size() <= 0) {
            //没有提醒时间点
            ToastUtils.show2(this, R.string.please_set_time);
        } else if (mFriendId == null) {
            // 没有选择亲友
            ToastUtils.show2(this, R.string.please_choose_friend);
        } else {
            // 一切正常
            return true;
        }

        return false;
    }

    /**
     * Splits the comma-separated server time, passes each part through formatDate and shows only
     * the first entry. Any earlier times are replaced.
     */
    private void setAlertData(String time) {

        // 提醒时间

        String[] split = time.split(",");

        mAddTimeEventList.clear();
        for (int i = 0; i < split.length; i++) {
            String str = split[i];
            str = formatDate(str);

            mAddTimeEventList.add(str);
        }

        // Only the first time is displayed, even when the server sent several.
        mTvAlertTime.setVisibility(View.VISIBLE);
        mTvAlertTime.setText(mAddTimeEventList.get(0));

    }

    /**
     * Decodes a nine-character frequency code. A '1' at position 0 means single and a '1' at
     * position 1 means every day; otherwise positions 2 to 8 are flags for the seven entries of
     * mWeekArray. For "001010000", mWeekArray[0] and mWeekArray[2] are marked and the label shows
     * mWeekArray[0].
     */
    private void setFrquencyData(String frequency) {

        // 显示提醒频率
        List<String> displayList = new ArrayList<>();
        char[] charArray = frequency.toCharArray();
        // Single is tested before daily and both before the weekday flags, so "110000000" counts
        // as single.
        if (charArray[0] == '1') {
            //单次
            displayList.add("单次");

            // A single reminder clears every weekday flag, while the daily case below sets all of
            // them.
            for (int i = 0; i < mWeekStatus.length; i++) {
                mWeekStatus[i] = false;
            }

            mFrequenceOnlyOnce = true;

        } else if (charArray[1] == '1') {
            //天

            displayList.add("每天");

            for (int i = 0; i < mWeekStatus.length; i++) {
                mWeekStatus[i] = true;
            }

            mFrequenceOnlyOnce = false;

        } else {
            //自定义

            for (int i = 2; i < charArray.length; i++) {
                // Each char is parsed as a digit; only 1 marks the day, and any other digit clears
                // it.
                int begin = Integer.parseInt(charArray[i] + "");
                if (begin == 1) {
                    displayList.add(mWeekArray[i - 2]);
                    mWeekStatus[i - 2] = true;
                } else {
                    mWeekStatus[i - 2] = false;
                }
            }
            mFrequenceOnlyOnce = false;
        }

        mTvAlertFrequency.setVisibility(View.VISIBLE);
        // Only the first label is shown and appended to frequencyList; the list is not cleared
        // here.
        frequencyList.add(displayList.get(0));
        mTvAlertFrequency.setText(displayList.get(0));

    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_alert_direct_message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initAotoCount();

        mWiperSwitch = (SwitchView) findViewById(R.id.alert_switch);
        //switch控件监听事件
        mWiperSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

            @Override
            public void toggleToOn() {
                mWiperSwitch.setState(true);
                soundChecked = true;
            }

            @Override
            public void toggleToOff() {
                mWiperSwitch.setState(false);
                soundChecked = false;
            }

        });

        sImageWidth = getResources().getDimensionPixelOffset(R.dimen.main_head_width) * 2;

        findViewById(R.id.alert_type_layout).setOnClickListener(this);
        findViewById(R.id.alert_frequency_Rlayout).setOnClickListener(this);
        findViewById(R.id.alert_time_Rlayout).setOnClickListener(this);
        // alert_type chooses the flow: 1 and 3 load an existing reminder here, 2 and 3 send a
        // friend on save, and 0 and 1 are also stored locally.
        mAlertType = getIntent().getIntExtra("alert_type", 0);


        add_alerttype_layout = (RelativeLayout) findViewById(R.id.add_alerttype_layout);
        mLineView = findViewById(R.id.alert_type_parent_layout_gridline);

        mFriendHead = (ImageView) findViewById(R.id.iv_friend_head);

        mTvAlertFrequency = (TextView) findViewById(R.id.tv_alert_frequency);
        mTvAlertTime = (TextView) findViewById(R.id.tv_alert_time);
        alert_friends_layout = (RelativeLayout) findViewById(R.id.alert_friends_layout);
        add_alertfriend_layout = (RelativeLayout) findViewById(R.id.add_alertfriend_layout);

        alert_friends_layout.setOnClickListener(this);
        alert_friends_text = (TextView) findViewById(R.id.alert_friends_text);
        save_btn = (Button) findViewById(R.id.save_btn);
        save_btn.setOnClickListener(this);

        mAlarmId = getIntent().getStringExtra("alarm_id");

        alert_item_gv = (GridView) findViewById(R.id.alert_item_gv);

        mAddEventAdapter = new MyAdapter();

        if (mAddEventList.size() > 0) {
            add_alerttype_layout.setVisibility(View.VISIBLE);
            mLineView.setVisibility(View.VISIBLE);
            alert_item_gv.setAdapter(mAddEventAdapter);
        }

        // Editing path: the reminder is fetched only when a token exists and the user_id extra is
        // absent or equals the current user.
        if (mAlertType == 1 || mAlertType == 3) {

            mAlarmId = getIntent().getStringExtra("alarm_id");
            String alert_user_id = getIntent().getStringExtra("user_id");

            if (TextUtils.isEmpty(UserManager.getUserToken())) {
                // 用户已经退出了

                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                        // Only the confirm button closes the screen.
                        if (arg1 == DialogInterface.BUTTON_POSITIVE) {
                            AlertMessageActivity.this.finish();
                        }
                    }

                };

                // Returning here skips the fetch; the screen stays open until the dialog's confirm
                // button finishes it.
                DialogHelper.createNoCancelDialog(this, "提示", getString(R.string.logout_alert), "确定", click);
                return;
            }


            // A null user_id is treated as the user's own reminder and falls through to the fetch.
            if (alert_user_id != null && !alert_user_id.equals(UserManager.getUserId())) { //修改非自己的提醒

                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                        if (arg1 == DialogInterface.BUTTON_POSITIVE) {
                            AlertMessageActivity.this.finish();
                        }
                    }

                };

                // For someone else's reminder only the warning is shown and nothing is fetched.
                DialogHelper.createAlertDialog(this, "提示", getString(R.string.not_your_alert), "确定", click);

            } else {
                if (!TextUtils.isEmpty(UserManager.getUserToken())) {
                    TangApi.getAlarmInfo(AlertMessageActivity.this, mAlarmId, new ApiResponseListener() {
                        @Override
                        public void onResponse(JSONObject response, Map<String, String> headerMap) {
                            // Only a response that passes TangApi.checkResult reaches the handler;
                            // a failed check or onFail leaves the screen unchanged.
                            if (TangApi.checkResult(response)) {

                                // The data is posted instead of applied here, so the view updates
                                // run through mHandler.
                                Message message = Message.obtain();
                                message.obj = response.optJSONObject("data");
                                message.what = 0;
                                mHandler.sendMessage(message);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1001 is the friend picker. Only result code 202 with non-null data applies its
        // friend, url, sex and id extras.
        if (requestCode == 1001 && resultCode == 202) {
            if (data != null) {
                String name = data.getStringExtra("friend");
                String url = data.getStringExtra("url");
                int gender = CommonUtils.toInt(data.getStringExtra("sex"));
                if (name != null) {
                    add_alertfriend_layout.setVisibility(View.VISIBLE);
                    alert_friends_text.setText(name);
                }
                // Same avatar rule as for a loaded reminder: a placeholder chosen by gender, and
                // Glide only for a non-empty url other than "null".
                if (mFriendHead != null) {
                    mFriendHead.setImageResource(R.drawable.user_default_head_woman);
                    int resId = R.drawable.user_default_head_woman;
                    if (gender == 1) {
                        resId = R.drawable.user_default_head_man;
                    }
                    if (!TextUtils.isEmpty(url) && !url.equals("null")) {
                        Glide.with(this)
                                .load(url)
                                .placeholder(resId)
                                .into(mFriendHead);
                    }

                }

                mFriendId = data.getStringExtra("id");

            }

        } else if (requestCode == 100 && resultCode == 1) {
            // Request 100 is the type picker with result code 1. The old types are cleared and the
            // row hidden first, so an empty result leaves nothing selected and the row hidden.
            mAddEventList.clear();
            add_alerttype_layout.setVisibility(View.GONE);
            mLineView.setVisibility(View.GONE);


            String str = data.getStringExtra("result");
            if (!TextUtils.isEmpty(str)) {

                // result is a comma-separated list of type names, each added as given: "A,B"
                // yields two grid items.
                String[] array = str.split(",");
                for (int i = 0; i < array.length; i++) {
                    mAddEventList.add(array[i]);
                }

                add_alerttype_layout.setVisibility(View.VISIBLE);
                mLineView.setVisibility(View.VISIBLE);

            }

            // The adapter is attached again and refreshed even when the list is empty, so the grid
            // drops its old items.
            mAddEventAdapter.setAdapterData(mAddEventList);
            alert_item_gv.setAdapter(mAddEventAdapter);

            mAddEventAdapter.notifyDataSetChanged();

            alert_item_gv.requestLayout();

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_image_left:
                finish();
                break;
            case R.id.alert_type_layout:
                // Passes the current types so the picker can start from them; the reply arrives
                // under request 100.
                Intent intent = new Intent(this, AddEventActivity.class);
                if (mAddEventList.size() > 0) {
                    intent.putStringArrayListExtra("mAddEventList", mAddEventList);
                }
                startActivityForResult(intent, 100);
                break;

            case R.id.alert_frequency_Rlayout:
                // The popup is built once and reused; its dismiss callback writes the chosen
                // frequency back into this activity.
                if (mTangAlertFrequencyPopupView == null) {
                    mTangAlertFrequencyPopupView = new TangAlertFrequencyPopupViewNew
                            (AlertMessageActivity.this, new TangAlertFrequencyPopupViewNew.OnDismissListener() {

                                @Override
                                public void onDismiss(List<String> displayList, boolean mFrequenceOnlyOnce, boolean[] mWeekStatus) {

                                    // 判断是否需要清空时间
                                    if (AlertMessageActivity.this.mFrequenceOnlyOnce != mFrequenceOnlyOnce) {
                                        mAddTimeEventList.clear();
                                    }
                                    AlertMessageActivity.this.mFrequenceOnlyOnce = mFrequenceOnlyOnce;

                                    // Seven chosen entries mean every day, and one entry is shown
                                    // as picked. Any other count is rejected with a toast and fre
                                    // is reset to all zeros, leaving the week flags unchanged.
                                    if (displayList.size() == 7) {
                                        mTvAlertFrequency.setVisibility(View.VISIBLE);
                                        mTvAlertFrequency.setText("每天");
                                        frequencyList.clear();
                                        frequencyList.add("每天");
                                    } else if (displayList.size() == 1) {
                                        mTvAlertFrequency.setVisibility(View.VISIBLE);
                                        mTvAlertFrequency.setText(displayList.get(0));
                                        // Builds "00" plus one digit per weekday flag. All seven
                                        // set gives "001111111", which is rewritten as the daily
                                        // code "010000000".
                                        StringBuilder fre1 = new StringBuilder();
                                        fre1.append("00");
                                        for (int i = 0; i < mWeekStatus.length; i++) {
                                            if (mWeekStatus[i]) {
                                                fre1.append(1);
                                            } else {
                                                fre1.append(0);
                                            }
                                        }

                                        if (fre1.toString().equals("001111111")) {
                                            fre = "010000000";
                                        }
                                        frequencyList.clear();
                                        frequencyList.add(displayList.get(0));
                                    } else {
                                        ToastUtils.show(AlertMessageActivity.this, "只能选择一个");
                                        fre = "000000000";
                                        return;
                                    }
                                    // A single choice then overrides the label and frequencyList
                                    // with the single-shot text.
                                    if (mFrequenceOnlyOnce) {
                                        mTvAlertFrequency.setVisibility(View.VISIBLE);
                                        mTvAlertFrequency.setText("单次");
                                        frequencyList.clear();
                                        frequencyList.add("单次");
                                    }
                                    AlertMessageActivity.this.mWeekStatus = mWeekStatus;
                                }
                            });
                }

                // Before the popup opens, fre is set to the single-shot code when the current
                // frequency is single.
                if (mFrequenceOnlyOnce) {
                    fre = "100000000";
                }

                getFrequency();
                mTangAlertFrequencyPopupView.show(v);
                break;
            case R.id.alert_time_Rlayout:
                // A frequency must be chosen first, because it decides whether the picker asks for
                // a full date or only a time.
                if (frequencyList.size() > 0) {
                    if (mFrequenceOnlyOnce) {
                        if (mTangAlertCalendarPopupView == null) {

                            DateTimePickerDialog datePicker = new DateTimePickerDialog(this, "");
                            datePicker.setOnOKClickListener(new DateTimePickerDialog.OnOKClickListener() {

                                @Override
                                public void onOKClick(View v, String year, String month, String day, String hour, String min) {
                                    // Joins the picker fields as year-month-day hour:min and runs
                                    // the text through transDateFormat with the same pattern on
                                    // both sides.
                                    final String time = year + "-" + month + "-" + day + " " + hour + ":"
                                            + min;
                                    String inputFormat = "yyyy-MM-dd HH:mm";
                                    String outputFormat = "yyyy-MM-dd HH:mm";
                                    SimpleDateFormat mInputFormat = new SimpleDateFormat(inputFormat);
                                    SimpleDateFormat mOutputFormat = new SimpleDateFormat(outputFormat);
                                    String tmp = transDateFormat(time, mOutputFormat, mInputFormat);
                                    // Only one time is kept: a new value replaces the list, and
                                    // picking the current value again changes nothing.
                                    if (!mAddTimeEventList.contains(tmp)) {
                                        mAddTimeEventList.clear();
                                        mAddTimeEventList.add(0, tmp);
                                        mTvAlertTime.setVisibility(View.VISIBLE);
                                        mTvAlertTime.setText(mAddTimeEventList.get(0));

                                    }
                                }

                            });

                            datePicker.show();

                        }
                    } else {
                        if (mTangAlertCalendarPopupView == null) {

                            OnlyTimePickerDialog timePicker = new OnlyTimePickerDialog(this, "");
                            timePicker.setOnOKClickListener(new OnlyTimePickerDialog.OnOKClickListener() {

                                @Override
                                public void onOKClick(View v, String hour, String min) {
                                    // Repeating reminders keep only hour:min, run through
                                    // transDateFormat with the same HH:mm pattern in and out.
                                    final String time = hour + ":" + min;
                                    String inputFormat = "HH:mm";
                                    String outputFormat = "HH:mm";

                                    SimpleDateFormat mInputFormat = new SimpleDateFormat(inputFormat);
                                    SimpleDateFormat mOutputFormat = new SimpleDateFormat(outputFormat);

                                    String tmp = transDateFormat(time, mOutputFormat, mInputFormat);

                                    if (!mAddTimeEventList.contains(tmp)) {
                                        mAddTimeEventList.clear();
                                        mAddTimeEventList.add(0, tmp);
                                        mTvAlertTime.setVisibility(View.VISIBLE);
                                        mTvAlertTime.setText(mAddTimeEventList.get(0));

                                    }
                                }

                            });

                            timePicker.show();

                        }
                    }
                } else {
                    ToastUtils.show2(this, R.string.please_set_frequency);
                }

                break;
            case R.id.alert_friends_layout:
                Intent i = new Intent();
                i.setClass(this, AlertFriendListActivity.class);
                // The friend list answers under request 1001, which onActivityResult handles.
                startActivityForResult(i, 1001);
                break;
            case R.id.save_btn:
                if (isDataFull()) {
                    // Nothing is scheduled, stored or sent unless the network is available.
                    // Otherwise only the no-network toast is shown.
                    if (NetworkUtils.isNetworkAvailable(AlertMessageActivity.this)) {
                        // isOnce is true for repeating frequencies, so advanceUnit becomes 2 for
                        // them and 1 for single reminders when computeAlarmTime works out the
                        // trigger time.
                        boolean isOnce = false;
                        if (!mFrequenceOnlyOnce) {
                            isOnce = true;
                        } else {
                            isOnce = false;
                        }

                        boolean isOpen = soundChecked;

                        // One alarm is scheduled per entry in mAddTimeEventList; the pickers keep
                        // one entry, but a loaded reminder may bring several.
                        for (int index = 0; index < mAddTimeEventList.size(); index++) {


                            // 计算时间
                            String[] datevalue = getDateValue(index);

                            int advanceUnit = 0;
                            if (isOnce) {
                                advanceUnit = 2;
                            } else {
                                advanceUnit = 1;
                            }

                            // computeAlarmTime takes the unit and the two parts from getDateValue,
                            // and its millisecond result is compared with the current time below.
                            long timeMillis = CommonUtils.computeAlarmTime(advanceUnit, datevalue[0], datevalue[1]);

                            Log.e("alertdebug", "datevalue[0]=" + datevalue[0] + " datevalue[1]=" + datevalue[1]);

                            // A past time blocks saving only when the switch is on; the method
                            // then returns before the request is built.
                            if (isOpen && timeMillis <= System.currentTimeMillis()) {
                                ToastUtils.show2(this, R.string.wrong_time);
                                return;
                            }

                            // Request codes are the current time in seconds plus the loop index,
                            // so with seconds value S the entries get S, S+1 and so on; each code
                            // is also kept in mRequestCodeList.
                            mRequestCode = (int) (System.currentTimeMillis() / 1000L) + index;
                            mRequestCodeList.add(mRequestCode + "");

                            List<String> category = mAddEventList;
                            // Joins the type names with commas and no trailing comma: ["A","B"]
                            // becomes "A,B".
                            StringBuilder categoryBuilder = new StringBuilder();
                            if (category != null && category.size() > 0) {
                                for (int j = 0; j < category.size(); j++) {
                                    categoryBuilder.append(category.get(j));
                                    if (j != category.size() - 1) {
                                        categoryBuilder.append(",");
                                    }
                                }
                            }

                            // 设置完成提醒
                            CommonUtils.scheduleAlarm(this, mRequestCode, timeMillis);

                            // Only types 0 and 1 are stored locally, with mAlarmId, the request
                            // code, the type names, both date parts, the note and the open flag.
                            if (mAlertType == 0 || mAlertType == 1) {
                                //保存到数据库
                                AlarmDao.insert2(TangApp.appContext,
                                        mAlarmId, mRequestCode,
                                        mFrequenceOnlyOnce, categoryBuilder.toString(),
                                        datevalue[0],
                                        datevalue[1],
                                        mAlertContent.getText().toString(), isOpen ? 1 : 0,
                                        UserManager.getUserId());

                            }
                        }


                        Map<String, String> params = new HashMap<>();
                        // Integer division maps alert types 0 and 1 to type 1, and types 2 and 3
                        // to type 2.
                        params.put("type", (mAlertType + 2) / 2 + "");
                        // The request values come from getCategory, getFrequency and getTime, not
                        // from the strings built inside the loop.
                        params.put("category", getCategory());
                        params.put("frequency", getFrequency());
                        params.put("time", getTime());
                        params.put("description", mAlertContent.getText().toString());

                        // Types 2 and 3 send the friend; types 1 and 3 send mAlarmId so the
                        // existing reminder is addressed.
                        if (mAlertType == 3 || mAlertType == 2) {

                            params.put("mode", "1");
                            params.put("friend_id", mFriendId);
                        }

                        if (mAlertType == 3 || mAlertType == 1) {
                            params.put("id", mAlarmId);
                        }

                        // open is sent as 1 for on and 2 for off; the handler reads only 1 as on.
                        params.put("open", isOpen ? "1" : "2");

                        addAlarm(params);

                    } else {
                        ToastUtils.show(this, R.string.error_no_network);
                    }
                }

                break;
            default:
                break;

        }
    }

    /**
     * Shows each type name in the grid with a coloured dot chosen by that name.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater.from(AlertMessageActivity.this);

        private List<String> eventList;

        public MyAdapter() {
        }

        /**
         * Stores the list reference itself, and getCount and getView read it directly, so it must
         * be set before the grid asks for items.
         */
        public void setAdapterData(List<String> dataList) {
            this.eventList = dataList;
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
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses the recycled cell when one is given and inflates a new one only otherwise.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.event_gridview_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
            tv.setText(eventList.get(position));

            ImageView dotView = (ImageView) convertView.findViewById(R.id.iv_dot);

            String name = eventList.get(position);
            // Each of the seven known type names gets its own dot drawable; any other name keeps
            // whatever image the cell already shows.
            switch (name) {
                case "测血糖":
                    dotView.setImageResource(R.drawable.dot_view_sugar);
                    break;
                case "打胰岛素":
                    dotView.setImageResource(R.drawable.dot_view_injection);
                    break;
                case "测血压":
                    dotView.setImageResource(R.drawable.dot_view_pressure);
                    break;
                case "服药":
                    dotView.setImageResource(R.drawable.dot_view_pill);
                    break;
                case "检查":
                    dotView.setImageResource(R.drawable.dot_view_check);
                    break;
                case "运动":
                    dotView.setImageResource(R.drawable.dot_view_sports);
                    break;
                case "其他":
                    dotView.setImageResource(R.drawable.dot_view_other);
                    break;
                default:
                    break;
            }

            return convertView;
        }
    }

}
