/*
 * Screen for creating or editing a custom reminder: the user picks one or more event categories, a
 * frequency (one-time, daily or a single weekday) and a time, sets the alarm switch, and saves.
 * When launched with alert_type 1 or 3 it first checks the login and the owner, then fetches the
 * stored alarm through TangApi and hands its JSON to mHandler, which fills the lists and views.
 * The selections live in base-class fields (mAddEventList, frequencyList, mAddTimeEventList,
 * mFrequenceOnlyOnce, mWeekStatus, soundChecked) that the click handlers write and the save branch
 * reads. Saving cancels and deletes the alarms stored under mAlarmId, schedules one system alarm
 * per time, records them locally for types 0 and 1, and sends the result to the server through
 * addAlarm.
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
import cn.valrara.tangbang.common.alarm.AlarmDao;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.DateTimePickerDialog;
import cn.valrara.tangbang.widget.OnlyTimePickerDialog;
import cn.valrara.tangbang.widget.SwitchView;
import cn.valrara.tangbang.widget.TangAlertFrequencyPopupViewNew;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.utils.NetworkUtils;

/**
 * 自定义闹钟
 */
public class AlertSelfActivity extends BaseAlertActivity {

    /**
     * Shows the chosen category labels in the grid. After setAdapterData it holds the same list
     * object as mAddEventList, so it needs notifyDataSetChanged whenever that list changes.
     */
    private MyAdapter mAddEventAdapter;
    /**
     * Applies an alarm fetched in onCreate. The no-argument Handler binds to the looper of the
     * thread that builds the activity, so handleMessage updates views on that thread. Only what ==
     * 0 is handled, and msg.obj holds the response's data object.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                JSONObject object = (JSONObject) msg.obj;
                // category is a comma-separated list of 1-based indexes into mAlertCategory.
                String category = object.optString("category");

                mfrequency = object.optString("frequency");

                String description = object.optString("description");
                if (description != null) {
                    mAlertContent.setText(description);
                }

                // open is read as an int. Only 1 turns the switch on; any other value, including a
                // missing field that optInt reads as 0, turns it off.
                String open = object.optInt("open") + "";
                if (open.equals("1")) {
                    soundChecked = true;
                } else {
                    soundChecked = false;
                }
                mWiperSwitch.setState(soundChecked);

                String time = object.optString("time");
                mAlarmId = object.optString("id");

                // Example: category "2,5" becomes mAlertCategory[1] and mAlertCategory[4],
                // replacing whatever the list held before.
                String[] categroyStrs = category.split(",");
                mAddEventList.clear();
                for (int i = 0; i < categroyStrs.length; i++) {
                    mAddEventList.add(mAlertCategory[Integer.parseInt(categroyStrs[i]) - 1]);
                }
                // The grid is rebound and laid out again so it resizes to the loaded categories.
                // With none, it keeps its previous visibility.
                if (mAddEventList.size() > 0) {
                    add_alerttype_layout.setVisibility(View.VISIBLE);
                    mLineView.setVisibility(View.VISIBLE);
                    mAddEventAdapter.setAdapterData(mAddEventList);
                    alert_item_gv.setAdapter(mAddEventAdapter);
                    mAddEventAdapter.notifyDataSetChanged();
                    alert_item_gv.requestLayout();
                }

                // setFrquencyData also fills mWeekStatus and mFrequenceOnlyOnce, which the
                // frequency popup and the save branch read later.
                setFrquencyData(mfrequency);

                // time is a comma-separated list. setAlertData formats each entry and shows the
                // first.
                setAlertData(time);
            }
        }
    };

    /**
     * Handles the back, save, category, frequency and time rows. Every selection stays in fields
     * until the save branch commits it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_image_left:
                finish();
                break;
            case R.id.save_btn:
                // isDataFull shows the prompt for the first missing selection and returns false,
                // so nothing below runs.
                if (isDataFull()) {
                    // Saving goes ahead only while the network is available. Otherwise the
                    // no-network toast is shown.
                    if (NetworkUtils.isNetworkAvailable(AlertSelfActivity.this)) {
                        // flag 1 means a one-time alarm and 2 a repeating one. It goes to
                        // CommonUtils.computeAlarmTime together with each stored date and time.
                        int flag;
                        if (mFrequenceOnlyOnce) {
                            flag = 1;
                        } else {
                            flag = 2;
                        }

                        boolean open = soundChecked;

                        for (int i = 0; i < mAddTimeEventList.size(); i++) {
                            String[] dateValue = getDateValue(i);
                            // A time already past is rejected only while the switch is on. A
                            // switched-off alarm may keep a past time. Every time is checked
                            // before the old alarms are cancelled, so a refused save keeps them.
                            if (open && CommonUtils.computeAlarmTime(flag, dateValue[0], dateValue[1]) <= System.currentTimeMillis()) {
                                ToastUtils.show2(this, R.string.wrong_time);
                                return;
                            }
                        }

                        // The old alarms are looked up by mAlarmId and cancelled before their
                        // stored rows are deleted. Deleting first would lose the request codes
                        // needed to cancel them.
                        ArrayList<Integer> Ids = AlarmDao.findRequestCodes(AlertSelfActivity.this, mAlarmId);
                        for (int i = 0; i < Ids.size(); i++) {
                            int requestId = Ids.get(i);
                            CommonUtils.cancelAlarm(requestId, AlertSelfActivity.this);
                        }
                        AlarmDao.deleteById(this, mAlarmId);

                        // One system alarm is scheduled per chosen time, and for types 0 and 1 one
                        // local row is written with it.
                        for (int i = 0; i < mAddTimeEventList.size(); i++) {
                            String[] dateValue = getDateValue(i);
                            long timeMillis = CommonUtils.computeAlarmTime(flag, dateValue[0], dateValue[1]);
                            Log.e("alert_debug", "datevalue[0]=" + dateValue[0] + " datevalue[1]=" + dateValue[1]);
                            // Request codes come from the current second plus the index, so the
                            // times saved in one click get different codes: at second S, two times
                            // get S and S+1. The int cast keeps the low 32 bits of the second
                            // count.
                            mRequestCode = (int) (System.currentTimeMillis() / 1000 + i);
                            mRequestCodeList.add(mRequestCode + "");
                            // Joins the category labels with commas, e.g. ["A","B"] becomes "A,B".
                            // An empty list gives an empty string.
                            StringBuilder sbEvent = new StringBuilder();
                            List<String> list = mAddEventList;
                            if (list != null && list.size() > 0) {
                                for (int j = 0; j < list.size(); j++) {
                                    sbEvent.append(list.get(j));
                                    if (j != list.size() - 1) {
                                        sbEvent.append(",");
                                    }
                                }
                            }
                            CommonUtils.scheduleAlarm(this, mRequestCode, timeMillis);
                            // Only alert types 0 and 1 are recorded in the local store. Each row
                            // carries its request code, so a later save can find and cancel that
                            // alarm.
                            if (mAlertType == 0 || mAlertType == 1) {
                                AlarmDao.insert2(this, mAlarmId, mRequestCode, mFrequenceOnlyOnce, sbEvent.toString(),
                                        dateValue[0], dateValue[1], mAlertContent.getText().toString(), open ? 1 : 0, UserManager.getUserId());
                            }
                        }
                        // Request body for addAlarm. id is sent only for types 1 and 3, the types
                        // that loaded an existing alarm in onCreate.
                        Map map = new HashMap<>();
                        if (mAlertType == 3 || mAlertType == 1) {
                            map.put("id", mAlarmId);
                        }

                        // Integer division maps alert types 0 and 1 to "1" and types 2 and 3 to
                        // "2", e.g. (3 + 2) / 2 = 2.
                        map.put("type", "" + (mAlertType + 2) / 2);
                        map.put("category", getCategory());
                        map.put("frequency", getFrequency());
                        map.put("time", getTime());
                        map.put("description", mAlertContent.getText().toString());
                        // The value sent for off is 2, while handleMessage reads any value other
                        // than 1 as off.
                        map.put("open", open ? 1 + "" : 2 + "");

                        Log.e("alert_debug", "alert map=" + map.toString());
                        // 增加闹钟
                        addAlarm(map);
                    } else {
                        ToastUtils.show(this, R.string.error_no_network);
                    }
                }
                break;
            case R.id.alert_type_layout:
                // Passes the current labels so the picker can preselect them. The answer comes
                // back in onActivityResult with result code 1.
                Intent intent = new Intent(this, AddEventActivity.class);
                if (mAddEventList.size() > 0) {
                    intent.putStringArrayListExtra("mAddEventList", mAddEventList);
                }
                this.startActivityForResult(intent, 100);
                break;
            case R.id.alert_frequency_Rlayout:// 点击设置频率
                // The popup and its listener are built once and reused on later clicks.
                if (mTangAlertFrequencyPopupView == null) {
                    mTangAlertFrequencyPopupView = new TangAlertFrequencyPopupViewNew(this, new TangAlertFrequencyPopupViewNew.OnDismissListener() {

                        @Override
                        public void onDismiss(List<String> list, boolean mFrequenceOnlyOnce1, boolean[] mWeekStatus1) {
                            // Switching between one-time and repeating clears the chosen times,
                            // because one-time entries hold a date and a time while repeating
                            // entries hold only a time.
                            if (mFrequenceOnlyOnce != mFrequenceOnlyOnce1) {
                                mAddTimeEventList.clear();
                            }
                            mFrequenceOnlyOnce = mFrequenceOnlyOnce1;

                            // Seven labels means every weekday was picked, and this is shown as
                            // daily.
                            if (list.size() == 7) {
                                mTvAlertFrequency.setVisibility(View.VISIBLE);
                                mTvAlertFrequency.setText("每天");
                                frequencyList.clear();
                                frequencyList.add("每天");
                            } else if (list.size() == 1) {
                                mTvAlertFrequency.setVisibility(View.VISIBLE);
                                mTvAlertFrequency.setText(list.get(0));

                                // Builds a nine-character frequency string: two leading zeros,
                                // then one digit per day from mWeekStatus1. All seven days set
                                // turns fre into "010000000", the daily form that setFrquencyData
                                // reads.
                                StringBuilder sb = new StringBuilder();
                                sb.append("00");
                                for (int i = 0; i < mWeekStatus1.length; i++) {
                                    if (mWeekStatus1[i]) {
                                        sb.append(1);
                                    } else {
                                        sb.append(0);
                                    }
                                }
                                if (sb.toString().equals("001111111")) {
                                    fre = "010000000";
                                }

                                frequencyList.clear();
                                frequencyList.add(list.get(0));
                            } else {
                                // Any other count of weekdays, including none, is refused. fre is
                                // reset, and the return skips the label and mWeekStatus updates,
                                // although mFrequenceOnlyOnce has already been assigned above.
                                ToastUtils.show(AlertSelfActivity.this, "只能选择一个");
                                fre = "000000000";
                                return;
                            }

                            // A one-time choice replaces whatever label the weekday list produced.
                            if (mFrequenceOnlyOnce) {
                                mTvAlertFrequency.setVisibility(View.VISIBLE);
                                mTvAlertFrequency.setText("单次");
                                frequencyList.clear();
                                frequencyList.add("单次");
                            }

                            mWeekStatus = mWeekStatus1;


                        }
                    });
                }

                // Marks the frequency string as one-time before the popup opens again while that
                // mode is active.
                if (mFrequenceOnlyOnce) {
                    fre = "100000000";
                }

                getFrequency();

                mTangAlertFrequencyPopupView.show(v);
                break;
            case R.id.alert_time_Rlayout:
                // A time can be picked only after a frequency, because the frequency decides which
                // picker is shown.
                if (frequencyList.size() > 0) {

                    if (mFrequenceOnlyOnce) {
                        if (mTangAlertCalendarPopupView == null) {

                            // One-time alarms use a date-and-time picker, prefilled with the first
                            // stored entry when there is one.
                            DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(this, "");
                            if (mAddTimeEventList.size() > 0) {
                                String[] dateValue = getDateValue(0);
                                dateTimePickerDialog = new DateTimePickerDialog(this, dateValue[0] + " " + dateValue[1]);
                            }

                            dateTimePickerDialog.setOnOKClickListener(new DateTimePickerDialog.OnOKClickListener() {
                                @Override
                                public void onOKClick(View v, String year, String month, String day, String hour, String minute) {
                                    // The picker's parts are joined in the yyyy-MM-dd HH:mm shape
                                    // that both formats below expect.
                                    String date = year + "-" + month + "-" + day + " " + hour + ":" + minute;

                                    SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                                    // input and output share one pattern, so transDateFormat gives
                                    // back the picked value in yyyy-MM-dd HH:mm form.
                                    String HHMM = transDateFormat(date, input, output);

                                    // A new value replaces the whole list, so at most one time is
                                    // kept. Picking the same value again leaves the list as it is.
                                    if (!mAddTimeEventList.contains(HHMM)) {
                                        mAddTimeEventList.clear();
                                        mAddTimeEventList.add(HHMM);
                                        mTvAlertTime.setVisibility(View.VISIBLE);
                                        mTvAlertTime.setText(mAddTimeEventList.get(0));
                                    }
                                }
                            });
                            dateTimePickerDialog.show();
                        }
                    } else {
                        if (mTangAlertCalendarPopupView == null) {
                            // Repeating alarms use a time-only picker, prefilled with the time
                            // part of the first stored entry.
                            OnlyTimePickerDialog onlyTimePickerDialog = new OnlyTimePickerDialog(this, "");
                            if (mAddTimeEventList.size() > 0) {
                                String[] dateValue = getDateValue(0);
                                onlyTimePickerDialog = new OnlyTimePickerDialog(this, dateValue[1]);
                            }

                            onlyTimePickerDialog.setOnOKClickListener(new OnlyTimePickerDialog.OnOKClickListener() {
                                @Override
                                public void onOKClick(View v, String hour, String minute) {
                                    String date = hour + ":" + minute;

                                    SimpleDateFormat input = new SimpleDateFormat("HH:mm");
                                    SimpleDateFormat output = new SimpleDateFormat("HH:mm");

                                    String allDate = transDateFormat(date, output, input);

                                    if (!mAddTimeEventList.contains(allDate)) {
                                        mAddTimeEventList.clear();
                                        mAddTimeEventList.add(allDate);
                                        mTvAlertTime.setVisibility(View.VISIBLE);
                                        mTvAlertTime.setText(mAddTimeEventList.get(0));
                                    }
                                }
                            });
                            onlyTimePickerDialog.show();
                        }
                    }

                } else {
                    ToastUtils.show2(this, R.string.please_set_frequency);
                }
                break;
        }
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    /**
     * Checks the category, then the frequency, then the time. The first empty one shows its prompt
     * and makes the result false.
     */
    private boolean isDataFull() {
        if (mAddEventList.size() <= 0) {
            ToastUtils.show2(this, R.string.please_set_type);
        } else if (frequencyList.size() <= 0) {
            ToastUtils.show2(this, R.string.please_set_frequency);
        } else if (mAddTimeEventList.size() <= 0) {
            ToastUtils.show2(this, R.string.please_set_time);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Wires the views and listeners, reads alert_type (0 when absent) and alarm_id, and for types
     * 1 and 3 loads the existing alarm.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAotoCount();

        mWiperSwitch = (SwitchView) findViewById(R.id.alert_switch);
        // The switch listener keeps soundChecked in step with the visible state. The save branch
        // reads soundChecked, not the view.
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

        // alert_type decides whether an existing alarm is loaded (1 and 3). On save it also sets
        // the type sent to the server and whether the alarm is stored locally (0 and 1).
        mAlertType = getIntent().getIntExtra("alert_type", 0);
        add_alerttype_layout = (RelativeLayout) findViewById(R.id.add_alerttype_layout);
        mLineView = (View) findViewById(R.id.alert_type_parent_layout_gridline);

        mTvAlertFrequency = (TextView) findViewById(R.id.tv_alert_frequency);

        mTvAlertTime = (TextView) findViewById(R.id.tv_alert_time);

        save_btn = (Button) findViewById(R.id.save_btn);
        save_btn.setOnClickListener(this);

        mAlarmId = getIntent().getStringExtra("alarm_id");

        alert_item_gv = (GridView) findViewById(R.id.alert_item_gv);
        mAddEventAdapter = new MyAdapter();
        // The grid is bound here only if mAddEventList already holds labels at this point.
        // Otherwise handleMessage or onActivityResult binds it later.
        if (mAddEventList.size() > 0) {
            add_alerttype_layout.setVisibility(View.VISIBLE);
            mLineView.setVisibility(View.VISIBLE);
            alert_item_gv.setAdapter(mAddEventAdapter);
        }
        if (mAlertType == 1 || mAlertType == 3) {
            mAlarmId = getIntent().getStringExtra("alarm_id");
            String userId = getIntent().getStringExtra("user_id");

            // Without a token, the user is told to log in and the screen closes on confirm. No
            // request is made.
            if (TextUtils.isEmpty(UserManager.getUserToken())) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            AlertSelfActivity.this.finish();
                        }

                    }
                };
                DialogHelper.createNoCancelDialog(this, "提示", getString(R.string.logout_alert), "确定", listener);
            } else if (userId != null && !userId.equals(UserManager.getUserId())) {
                // Reached when the user_id extra differs from the logged-in user. The screen
                // closes on confirm without loading the alarm.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            AlertSelfActivity.this.finish();
                        }

                    }
                };
                DialogHelper.createNoCancelDialog(this, "提示", getString(R.string.not_your_alert), "确定", listener);
            } else if (!TextUtils.isEmpty(UserManager.getUserToken())) {
                // A failed request is ignored. A successful one hands its data object to mHandler
                // with what = 0.
                TangApi.getAlarmInfo(this, mAlarmId, new ApiResponseListener() {
                    @Override
                    public void onFail(String message) {

                    }

                    @Override
                    public void onResponse(JSONObject response, Map<String, String> headers) {
                        if (TangApi.checkResult(response)) {
                            JSONObject data = response.optJSONObject("data");

                            Message msg = Message.obtain();
                            msg.obj = data;
                            msg.what = 0;
                            mHandler.sendMessage(msg);
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces mAddTimeEventList with the formatted entries of a comma-separated time string and
     * shows the first one. An empty string still yields one entry, because split returns [""].
     */
    private void setAlertData(String allDate) {
        String[] allAlertTimes = allDate.split(",");
        mAddTimeEventList.clear();
        for (int i = 0; i < allAlertTimes.length; i++) {
            String HHmm = formatDate(allAlertTimes[i]);

            mAddTimeEventList.add(HHmm);
        }

        mTvAlertTime.setVisibility(View.VISIBLE);
        mTvAlertTime.setText(mAddTimeEventList.get(0));
    }

    /**
     * Reads a frequency string. Character 0 set means one-time and character 1 set means daily;
     * otherwise characters 2 onward map to mWeekArray and mWeekStatus. Example: in "000100000"
     * only character 3 is set, which is index 1, so the label is mWeekArray[1].
     */
    private void setFrquencyData(String mfrequency2) {
        List<String> list = new ArrayList<String>();
        char[] charArray = mfrequency2.toCharArray();

        if (charArray[0] == '1') {
            list.add("单次");

            for (int i = 0; i < mWeekStatus.length; i++) {
                mWeekStatus[i] = false;
            }
            mFrequenceOnlyOnce = true;
        } else {
            if (charArray[1] == '1') {
                list.add("每天");
                for (int i = 0; i < mWeekStatus.length; i++) {
                    mWeekStatus[i] = true;
                }
                mFrequenceOnlyOnce = false;
            } else {

                for (int i = 2; i < charArray.length; i++) {
                    // Each weekday character is parsed with Integer.parseInt, so it has to be a
                    // digit.
                    if (Integer.parseInt(charArray[i] + "") == 1) {
                        list.add(mWeekArray[i - 2]);
                        mWeekStatus[i - 2] = true;
                    } else {
                        mWeekStatus[i - 2] = false;
                    }
                }
                mFrequenceOnlyOnce = false;
            }
        }


        mTvAlertFrequency.setVisibility(View.VISIBLE);
        // Only the first label is shown, and it is appended to frequencyList rather than replacing
        // what is there.
        frequencyList.add(list.get(0));
        mTvAlertFrequency.setText(list.get(0));

    }

    /**
     * Result code 1 carries the new comma-separated category labels; any other code leaves the
     * list as it is. An empty result clears the list and hides the grid.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            mAddEventList.clear();
            add_alerttype_layout.setVisibility(View.GONE);
            mLineView.setVisibility(View.GONE);
            String event = data.getStringExtra("result");
            if (!TextUtils.isEmpty(event)) {
                String[] categorys = event.split(",");
                for (int i = 0; i < categorys.length; i++) {
                    mAddEventList.add(categorys[i]);
                }
                add_alerttype_layout.setVisibility(View.VISIBLE);
                mLineView.setVisibility(View.VISIBLE);
            }

            // The adapter is rebound even when the list is empty, so the grid shows the new state.
            mAddEventAdapter.setAdapterData(mAddEventList);
            alert_item_gv.setAdapter(mAddEventAdapter);
            mAddEventAdapter.notifyDataSetChanged();
            alert_item_gv.requestLayout();
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_alert_self;
    }

    /**
     * Grid adapter for the category labels, each shown with a colored dot chosen by its label.
     */
    private class MyAdapter extends BaseAdapter {
        private List<String> eventList;
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = LayoutInflater.from(AlertSelfActivity.this);
        }

        @Override
        public int getCount() {
            // eventList has to be set through setAdapterData before the grid asks for its count.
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
            // Views are recycled. The label is always rewritten, but a label outside the switch
            // keeps whatever dot the recycled view already had.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.event_gridview_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
            tv.setText(eventList.get(position));

            ImageView iv_dot = (ImageView) convertView.findViewById(R.id.iv_dot);
            // A switch on a String compares with equals, so a label must match a case exactly to
            // get its dot.
            switch (eventList.get(position)) {
                case "打胰岛素":
                    iv_dot.setImageResource(R.drawable.dot_view_injection);
                    break;
                case "服药":
                    iv_dot.setImageResource(R.drawable.dot_view_pill);
                    break;
                case "测血压":
                    iv_dot.setImageResource(R.drawable.dot_view_pressure);
                    break;
                case "测血糖":
                    iv_dot.setImageResource(R.drawable.dot_view_sugar);
                    break;
                case "运动":
                    iv_dot.setImageResource(R.drawable.dot_view_sports);
                    break;
                case "检查":
                    iv_dot.setImageResource(R.drawable.dot_view_check);
                    break;
                case "其他":
                    iv_dot.setImageResource(R.drawable.dot_view_other);
                    break;
            }

            return convertView;
        }

        /**
         * Stores the caller's list itself, not a copy.
         */
        public void setAdapterData(List<String> eventList) {
            this.eventList = eventList;
        }
    }


}
