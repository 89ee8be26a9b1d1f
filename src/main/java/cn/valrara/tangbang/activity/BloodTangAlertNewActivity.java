/*
 * Shows the signed-in user's reminders as a list that is loaded from the server, and lets the user
 * add, edit, switch on or off and delete them. Each onResume calls getTangAlertList, which
 * rebuilds mAlertData in display order and then calls initViews to attach a fresh adapter and
 * listeners. Switching a reminder runs switchAlert, which fetches the reminder's details, passes
 * them through mHandler to addAlarm, and saves them back with the new open flag before reloading.
 * Adapter rows, dialogs and the handler all refer to reminders by their position in mAlertData, so
 * that list must not be reordered between a tap and its callback.
 */
package cn.valrara.tangbang.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.alarm.AlarmDao;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.TangAlertPopupView;
import cn.valrara.tangbang.widget.floatingbutton.FloatingActionButton;
import cn.valrara.tangbang.widget.floatingbutton.FloatingActionMenu;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.utils.NetworkUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BloodTangAlertNewActivity extends BaseActivity {

    private static final int REQUEST = 201;
    /**
     * Used both as the request code for the add and edit screens started from the popup, a row or
     * the long-press menu, and as the result code this screen sets after a successful save.
     */
    public static final int ALARM = 202;

    /**
     * The three formats are used by transDateFormat for one-time reminders: sdf1 reads the stored
     * "yyyy-MM-dd HH:mm" value, sdf gives the date text and sdf2 gives the time of day.
     */
    private SimpleDateFormat sdf;
    private SimpleDateFormat sdf1;
    private SimpleDateFormat sdf2;
    private AlertAdapter mAlertAdapter;
    /**
     * Holds the rows in display order: open reminders first, then the rest. Adapter positions and
     * dialog positions index straight into it.
     */
    private ArrayList<AlertData> mAlertData = new ArrayList<AlertData>();
    private LinearLayout alert_addNew, alert_remind_manager;
    private ImageView add_alert_btn;
    private ListView alert_remind_lv;
    private FloatingActionMenu menu;

    private FloatingActionButton fab1, fab2, fab3;
    private TangAlertPopupView mTangAlertPopupView;

    /**
     * Category names from resources, looked up by numeric category id minus one.
     */
    private String[] mAlertCategory;
    /**
     * Weekday names from resources, looked up by frequency flag position minus two.
     */
    private String[] mWeekArray;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_blood_tang_alert_new;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected CharSequence getRightButtonText() {
        return "通知";
    }

    /**
     * The back action runs first, then any popup still showing is closed.
     */
    @Override
    protected void clickLeftButton() {
        super.clickLeftButton();
        if (mTangAlertPopupView != null) {
            mTangAlertPopupView.dismiss();
        }
    }

    @Override
    protected void clickRightButton() {
        Intent intent = new Intent();
        intent.setClass(BloodTangAlertNewActivity.this, BloodTangAlertMsgActivity.class);
        startActivity(intent);
    }

    /**
     * Only finds views and builds formatters here. The adapter and every click listener are
     * attached later in initViews, which runs only after a successful list load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAlertCategory = getResources().getStringArray(R.array.alert_category);
        mWeekArray = getResources().getStringArray(R.array.weeks);

        fab1 = (FloatingActionButton) findViewById(R.id.fab1);
        fab2 = (FloatingActionButton) findViewById(R.id.fab2);
        fab3 = (FloatingActionButton) findViewById(R.id.fab3);
        menu = (FloatingActionMenu) findViewById(R.id.menu4);

        alert_addNew = (LinearLayout) findViewById(R.id.alert_addNew);
        alert_remind_manager = (LinearLayout) findViewById(R.id.alert_remind_manager);
        add_alert_btn = (ImageView) findViewById(R.id.add_alert_btn);
        alert_remind_lv = (ListView) findViewById(R.id.alert_remind_lv);

        sdf = new SimpleDateFormat("yyyy年MM月dd日");
        sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf2 = new SimpleDateFormat("HH:mm");
    }

    /**
     * 取每段时间中“-”之后的部分，并用换行和加号连接
     */
    private String getAlertTime(String time) {
        String[] timeSplited = time.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < timeSplited.length; i++) {
            String aTimeSplited = timeSplited[i];
            int index = timeSplited[i].indexOf("-");
            if (index != -1) {
                int length = aTimeSplited.length();
                aTimeSplited = timeSplited[i].substring(index + 1, length);
            }
            sb.append(aTimeSplited);
            if (i != timeSplited.length - 1) {
                sb.append("\n");
                sb.append("+");
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Turns comma-separated category ids into names joined by "+". For example, "1,3" gives
     * mAlertCategory[0] + "+" + mAlertCategory[2]. Each id must be a number from 1 to the array
     * length, or parsing or indexing throws.
     */
    private String getContentByCategory(String category) {
        String s[] = category.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length; i++) {
            sb.append(mAlertCategory[Integer.parseInt(s[i]) - 1]);
            if (i != s.length - 1) {
                sb.append("+");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the raw ids unchanged. The adapter matches them against "1" to "7" to choose icons.
     */
    private String[] getContentByCategoryarray(String category) {
        String s[] = category.split(",");
        return s;
    }

    /**
     * Reads the frequency as a string of '0'/'1' flags. Position 0 set means one-time, position 1
     * set means daily, and positions 2 and up each select a weekday. For example, "0010100" gives
     * mWeekArray[0] + "+" + mWeekArray[2]. The string needs at least two characters, and every
     * weekday flag must be a digit.
     */
    private String getFrquency(String frquency) {
        StringBuilder sb = new StringBuilder();
        char[] charArray = frquency.toCharArray();
        // The one-time label is checked first and wins over every other flag. The adapter compares
        // against this exact text to switch to date display.
        if (charArray[0] == '1') {
            return "单次";
        }
        if (charArray[1] == '1') {
            return "每天";
        }
        for (int i = 2; i < charArray.length; i++) {
            if (Integer.parseInt(charArray[i] + "") == 1) {
                if (sb.length() > 0) {
                    sb.append("+");
                }
                sb.append(mWeekArray[i - 2]);
            }
        }
        return sb.toString();
    }

    /**
     * Runs after every list load and after each delete, so it builds a new adapter, popup and set
     * of listeners each time, and the empty or non-empty panels follow the current size of
     * mAlertData.
     */
    private void initViews() {
        mAlertAdapter = new AlertAdapter();
        add_alert_btn.setOnClickListener(this);

        // An invisible copy of the row layout, used as a footer so the list always ends with one
        // row's height of blank space.
        View view = LayoutInflater.from(this).inflate(R.layout.alert_item_new, null);
        view.setVisibility(View.INVISIBLE);
        // 底部占位视图只添加一次
        if (alert_remind_lv.getFooterViewsCount() == 0) {
            alert_remind_lv.addFooterView(view);
        }
        alert_remind_lv.setAdapter(mAlertAdapter);
        alert_remind_lv.setDividerHeight(0);

        if (mAlertData.size() > 0) {
            alert_addNew.setVisibility(View.GONE);
            alert_remind_manager.setVisibility(View.VISIBLE);
        } else {
            alert_addNew.setVisibility(View.VISIBLE);
            alert_remind_manager.setVisibility(View.GONE);
        }
        // Maps the popup choice to an editor screen: 0 opens the self reminder editor with type 0,
        // 1 opens the SMS editor with type 2, and 2 opens the message editor with type 2.
        mTangAlertPopupView = new TangAlertPopupView(this, new TangAlertPopupView.OnDismissListener() {
            @Override
            public void onDismiss(int type) {
                Intent intent = new Intent();
                switch (type) {
                    case 0:
                        intent.setClass(BloodTangAlertNewActivity.this, AlertSelfActivity.class);
                        intent.putExtra("alert_type", type);
                        break;
                    case 1:
                        intent.putExtra("alert_type", 2);
                        intent.setClass(BloodTangAlertNewActivity.this,
                                AlertSmsActivity.class);
                        break;
                    case 2:
                        intent.setClass(BloodTangAlertNewActivity.this, AlertMessageActivity.class);
                        intent.putExtra("alert_type", type);
                        break;
                }
                startActivityForResult(intent, ALARM);
            }
        });

        fab1.setOnClickListener(this);
        fab2.setOnClickListener(this);
        fab3.setOnClickListener(this);

        menu.setIconAnimated(false);
        menu.setClosedOnTouchOutside(true);

        // 长按进入
        alert_remind_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int pos,
                                           long l) {
                // The label for the middle button follows a fixed priority. An open reminder
                // offers closing, a closed one (expired_status 2) offers opening, and any other
                // one offers editing. The neutral branch below must keep the same order.
                final AlertData dataChoiced = mAlertData.get(pos);
                String _operate = "编辑";
                if (dataChoiced.open == 1) {
                    _operate = "关闭";
                } else if (dataChoiced.expired_status == 2) {
                    _operate = "开启";
                }
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        if (i == DialogInterface.BUTTON_NEGATIVE) {
                            // 删除
                            // 先删除本地alarm
                            AlertData data = mAlertData.get(pos);
                            // Notifications, alarms and the stored alarm are removed before the server
                            // call and stay removed whatever the server answers. The row is
                            // dropped from the list only on success.
                            NotificationManager nm = (NotificationManager) getSystemService(
                                    Context.NOTIFICATION_SERVICE);
                            // Every request code stored for this alarm id stands for one scheduled
                            // alarm and one possible notification, so both are cancelled per code
                            // before the local record is deleted.
                            ArrayList<Integer> requestCodeList = AlarmDao.findRequestCodes(
                                    BloodTangAlertNewActivity.this,data.alarmId);
                            for (int i1 = 0; i1 < requestCodeList.size(); i1++) {
                                nm.cancel(requestCodeList.get(i1));
                                CommonUtils.cancelAlarm(requestCodeList.get(i1), BloodTangAlertNewActivity.this);
                            }
                            AlarmDao.deleteById(BloodTangAlertNewActivity.this, data.alarmId);
                            // 再删除服务器alarm
                            TangApi.deleteAlarm(BloodTangAlertNewActivity.this, data.alarmId, new
                                    ApiResponseListener() {
                                        @Override
                                        public void onResponse(JSONObject response, Map<String,
                                                String> headers) {
                                            if (TangApi.checkResult(response)) {
                                                ToastUtils.show2
                                                        (BloodTangAlertNewActivity.this, R
                                                                .string
                                                                .del_success);
                                                // Removes the row by the position captured at
                                                // long-press time. The UI is then rebuilt from the
                                                // shortened list.
                                                mAlertData.remove(pos);
                                                initViews();
                                            }
                                        }

                                        @Override
                                        public void onFail(String errorMsg) {

                                        }
                                    });
                        } else if (i == DialogInterface.BUTTON_NEUTRAL) {
                            // 关闭/开启/编辑
                            if (dataChoiced.open == 1) {
                                // Open flag 2 closes the reminder and 1 opens it. The change is
                                // saved through the details fetch in switchAlert.
                                switchAlert(dataChoiced.alarmId, pos, 2);
                            } else if (dataChoiced.expired_status == 2) {
                                switchAlert(dataChoiced.alarmId, pos, 1);
                            } else {
                                editAlert(pos);
                            }
                        }
                    }
                };
                DialogHelper.createNeutralDialog(BloodTangAlertNewActivity.this, "您希望对提醒做什么样的操作？", "取消", _operate, "删除", listener);
                return true;
            }
        });

        // 点击进入
        alert_remind_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editAlert(position);
            }
        });

    }

    /**
     * Picks the editor from the stored data. Self reminders go to the self editor with type 1.
     * Other reminders go to the SMS editor if a phone is set, or otherwise to the message editor
     * if a friend nickname exists, both with type 3 and the phone extra. A non-self reminder with
     * neither a phone nor a nickname only shows an error toast.
     */
    public void editAlert(final int pos) {
        Intent intent = new Intent();
        AlertData data = mAlertData.get(pos);
        if (data.isSelf) {
            intent.setClass(BloodTangAlertNewActivity.this, AlertSelfActivity.class);
            intent.putExtra("alert_type", 1);
        } else {
            if (!TextUtils.isEmpty(data.phone)) {
                intent.setClass(BloodTangAlertNewActivity.this, AlertSmsActivity.class);
            } else {
                if (data.nickname == null) {
                    ToastUtils.show(BloodTangAlertNewActivity.this, "数据出错，建议删除重新设置");
                    return;
                } else {
                    intent.setClass(BloodTangAlertNewActivity.this, AlertMessageActivity.class);
                }
            }
            intent.putExtra("alert_type", 3);
            intent.putExtra("phone", data.phone);
        }
        intent.putExtra("alarm_id", data.alarmId);
        startActivityForResult(intent, ALARM);
    }

    /**
     * Does nothing without a logged-in user id. It fetches the reminder's full details so they can
     * be saved again unchanged apart from the open flag. The position, new flag and id go into the
     * message bundle for mHandler.
     */
    public void switchAlert(final String mAlarmId, final int position, final int open2) {
        if (!TextUtils.isEmpty(UserManager.getUserId())) {
            TangApi.getAlarmInfo(this, mAlarmId, new ApiResponseListener() {
                @Override
                public void onResponse(JSONObject response, Map<String, String> headers) {
                    if (TangApi.checkResult(response)) {
                        Bundle b = new Bundle();
                        b.putInt("position", position);
                        b.putInt("isOpen", open2);
                        b.putString("mAlarmId", mAlarmId);

                        Message m = Message.obtain();
                        m.obj = response.optJSONObject("data");
                        m.what = 0;
                        m.setData(b);
                        mHandler.sendMessage(m);
                    }
                }

                @Override
                public void onFail(String errorMsg) {

                }
            });
        }
    }

    /**
     * Runs on the thread the Handler was created on, here the activity's main thread. Only what ==
     * 0 is handled.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // 取得提醒详情后，带上新的开关状态重新提交
            int index = msg.what;
            Bundle b = msg.getData();
            int pos = b.getInt("position");
            int open = b.getInt("isOpen");
            String mAlarmId = b.getString("mAlarmId");
            switch (index) {
                case 0:
                    JSONObject json = (JSONObject) msg.obj;
                    String category = json.optString("category");
                    String frequency = json.optString("frequency");
                    String description = json.optString("description");
                    String time = json.optString("time");
                    String friendId = json.optString("friend_id");
                    String alarmId = mAlarmId;
                    json.optString("Type");
                    // With no network, only a toast is shown and the switch is dropped.
                    if (!NetworkUtils.isNetworkAvailable(BloodTangAlertNewActivity.this)) {
                        ToastUtils.show(BloodTangAlertNewActivity.this, R.string.error_no_network);
                    } else {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("category", category);
                        params.put("frequency", frequency);
                        params.put("time", time);
                        params.put("description", description);
                        // The target fields come from the local row at the saved position: type
                        // "1" for self reminders, or type "3" plus either the phone or the
                        // server's friend_id. The phone takes priority when both exist.
                        AlertData data = mAlertData.get(pos);
                        if (data.isSelf) {
                            params.put("type", "1");
                        } else {
                            params.put("type", "3");
                            if (!TextUtils.isEmpty(data.phone)) {
                                params.put("phone", data.phone);
                            } else {
                                if (data.nickname != null) {
                                    params.put("friend_id", friendId);
                                }
                            }
                        }
                        // Sending the existing id makes this a save of that reminder rather than a
                        // new one, together with the new open flag.
                        params.put("id", alarmId + "");
                        params.put("open", open + "");

                        addAlarm(params);
                    }
                    break;
            }
        }
    };

    /**
     * Saves the reminder through TangApi.setAlarm. On success it reloads the whole list, so row
     * order and status labels reflect the new state, and it marks the result for the caller.
     * Failures are silent.
     */
    public void addAlarm(Map<String, String> params) {
        TangApi.setAlarm(BloodTangAlertNewActivity.this, params, new ApiResponseListener() {

            @Override
            public void onResponse(JSONObject response, Map<String, String> headers) {
                if (TangApi.checkResult(response)) {
                    getTangAlertList();
                    ToastUtils.show2(BloodTangAlertNewActivity.this, R.string.set_alarm_success);
                    setResult(ALARM);
                }
            }

            @Override
            public void onFail(String errorMsg) {

            }
        });
    }

    /**
     * One display row. The content, frequency and pics fields are already converted from the
     * server's ids and flags by getTangAlertList. The time field keeps the raw server text.
     */
    class AlertData {
        String content;
        String frquency;
        String time;
        String[] pics;
        boolean isSelf;
        String nickname;
        String phone;
        String alarmId;
        int open;
        int expired_status;
    }

    /**
     * Rows read mAlertData directly, so callers must call notifyDataSetChanged, or, as this screen
     * does, attach a new adapter after changing the list.
     */
    private class AlertAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mAlertData.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Reused rows keep their ViewHolder in the tag, so every field below is set again for
            // each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(BloodTangAlertNewActivity.this).inflate(R.layout.alert_item_new, null);
                vh = new ViewHolder();
                vh.time = (TextView) convertView.findViewById(R.id.alert_time);
                vh.alert_extra = (TextView) convertView.findViewById(R.id.alert_extra);
                vh.content = (TextView) convertView.findViewById(R.id.alert_content);
                vh.frquency = (TextView) convertView.findViewById(R.id.alert_frequency);
                vh.state = (TextView) convertView.findViewById(R.id.alert_state);

                vh.bloodpressure_iv = (ImageView) convertView.findViewById(R.id.bloodpressure_iv);
                vh.bloodsugar_iv = (ImageView) convertView.findViewById(R.id.bloodsugar_iv);
                vh.bloodsport_iv = (ImageView) convertView.findViewById(R.id.bloodsport_iv);
                vh.bloodcheck_iv = (ImageView) convertView.findViewById(R.id.bloodcheck_iv);
                vh.bloodeat_iv = (ImageView) convertView.findViewById(R.id.bloodeat_iv);
                vh.bloodeject_iv = (ImageView) convertView.findViewById(R.id.bloodeject_iv);
                vh.bloodother_iv = (ImageView) convertView.findViewById(R.id.bloodother_iv);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final AlertData data = mAlertData.get(position);
            String[] pics = data.pics;
            // All icons are hidden first, then one per category id "1" to "7" is shown. Any other
            // id shows none.
            vh.bloodsugar_iv.setVisibility(View.GONE);
            vh.bloodpressure_iv.setVisibility(View.GONE);
            vh.bloodsport_iv.setVisibility(View.GONE);
            vh.bloodcheck_iv.setVisibility(View.GONE);
            vh.bloodeat_iv.setVisibility(View.GONE);
            vh.bloodeject_iv.setVisibility(View.GONE);
            vh.bloodother_iv.setVisibility(View.GONE);
            for (String pic : pics) {
                if (TextUtils.equals(pic, "1")) {
                    vh.bloodsugar_iv.setVisibility(View.VISIBLE);
                } else if (TextUtils.equals(pic, "2")) {
                    vh.bloodpressure_iv.setVisibility(View.VISIBLE);
                } else if (TextUtils.equals(pic, "3")) {
                    vh.bloodsport_iv.setVisibility(View.VISIBLE);
                } else if (TextUtils.equals(pic, "4")) {
                    vh.bloodcheck_iv.setVisibility(View.VISIBLE);
                } else if (TextUtils.equals(pic, "5")) {
                    vh.bloodeat_iv.setVisibility(View.VISIBLE);
                } else if (TextUtils.equals(pic, "6")) {
                    vh.bloodeject_iv.setVisibility(View.VISIBLE);
                } else if (TextUtils.equals(pic, "7")) {
                    vh.bloodother_iv.setVisibility(View.VISIBLE);
                }
            }

            // 判断过期状态
            if (data.open == 1) {
                vh.state.setVisibility(View.GONE);
            } else {
                vh.state.setVisibility(View.VISIBLE);
                if (data.expired_status == 2) {
                    vh.state.setText("已关闭");
                } else {
                    vh.state.setText("已过期");
                }
            }

            // Self reminders hide the extra line. Others show the phone when it is present, or
            // else the friend's nickname, each through a format string resource.
            if (data.isSelf) {
                vh.alert_extra.setVisibility(View.GONE);
            } else {
                vh.alert_extra.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(data.phone)) {
                    String tips = String.format(getResources().getString(R.string.phone_format), data.phone);
                    vh.alert_extra.setText(tips);
                } else {
                    if (data.nickname != null) {
                        String tips = String.format(getResources().getString(R.string.nickname_format), data.nickname);
                        vh.alert_extra.setText(tips);
                    }
                }
            }
            vh.content.setText(data.content);
            vh.frquency.setText(data.frquency);
            // One-time reminders with a full "yyyy-MM-dd HH:mm" value (16 or more characters) show
            // the date in the frequency slot and the HH:mm part in the time slot. Other reminders
            // show the raw time text as is.
            if (TextUtils.equals("单次", data.frquency)) {
                if (data.time.length() >= 16) {
                    String time_show = transDateFormat(data.time, sdf1, sdf);
                    vh.frquency.setText(time_show);
                    time_show = transDateFormat(data.time, sdf1, sdf2);
                    vh.time.setText(time_show);
                }
            } else {
                vh.time.setText(data.time);
            }
            return convertView;
        }
    }

    /**
     * Parses with the first format and prints with the second. If parsing fails, the Calendar
     * keeps the current moment, so the current date or time is shown instead.
     */
    public String transDateFormat(String dateString, SimpleDateFormat sdf1, SimpleDateFormat sdf2) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(sdf1.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dateString = sdf2.format(calendar.getTime());
        return dateString;
    }

    class ViewHolder {
        TextView time, alert_extra, content, frquency, state;
        ImageView bloodpressure_iv, bloodsugar_iv, bloodsport_iv, bloodcheck_iv, bloodeat_iv, bloodeject_iv, bloodother_iv;
    }

    @Override
    public void onClick(View view) {
        // The add button opens the type popup anchored on itself. Each floating button opens an
        // editor directly with request code 100 and then closes the menu with animation: fab3
        // opens the self editor with type 0, fab2 the message editor with type 2, and fab1 the SMS
        // editor with type 2.
        switch (view.getId()) {
            case R.id.add_alert_btn:
                if (mTangAlertPopupView != null) {
                    mTangAlertPopupView.show(view);
                }
                break;
            case R.id.fab3:
                Intent intent = new Intent();
                intent.putExtra("alert_type", 0);
                intent.setClass(BloodTangAlertNewActivity.this, AlertSelfActivity.class);
                startActivityForResult(intent, 100);
                menu.close(true);
                break;
            case R.id.fab2:
                intent = new Intent();
                intent.putExtra("alert_type", 2);
                intent.setClass(BloodTangAlertNewActivity.this, AlertMessageActivity.class);
                startActivityForResult(intent, 100);
                menu.close(true);
                break;
            case R.id.fab1:
                intent = new Intent();
                intent.putExtra("alert_type", 2);
                intent.setClass(BloodTangAlertNewActivity.this,
                        AlertSmsActivity.class);
                startActivityForResult(intent, 100);
                menu.close(true);
                break;
        }
    }

    /**
     * Does nothing without a logged-in user id. On success it clears and refills mAlertData from
     * data.alarms, then calls initViews. Failures leave the current list as it is.
     */
    public void getTangAlertList() {
        if (!TextUtils.isEmpty(UserManager.getUserId())) {
            TangApi.listAlarms(this, UserManager.getUserToken(), new ApiResponseListener() {
                @Override
                public void onResponse(JSONObject response, Map<String, String> headers) {
                    if (TangApi.checkResult(response)) {
                        mAlertData.clear();
                        JSONArray array = response.optJSONObject("data").optJSONArray("alarms");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json = array.optJSONObject(i);
                            int type = json.optInt("type");
                            AlertData data = new AlertData();
                            if (type == 1) {
                                data.isSelf = true;
                            } else {
                                data.isSelf = false;
                            }
                            String category = json.optString("category");
                            // A category of "-1" is treated as id "7", so it gets both the last
                            // category name and the last icon.
                            if (TextUtils.equals("-1", category)) {
                                category = "7";
                            }

                            String _category = getContentByCategory(category);
                            data.content = _category;
                            String frquency = json.optString("frequency");
                            String _freq = getFrquency(frquency);
                            data.frquency = _freq;
                            String time = json.optString("time");
                            data.pics = getContentByCategoryarray(category);
                            data.time = time;
                            data.alarmId = json.optString("id");
                            // A missing expired_status counts as 2, the closed state.
                            data.expired_status = json.optInt("expired_status", 2);
                            data.open = json.optInt("open");
                            data.phone = json.optString("phone");
                            JSONObject friend = json.optJSONObject("friend");
                            if (friend != null) {
                                data.nickname = friend.optString("nick_name");
                            }
                            // Each open reminder is inserted at the front, so open reminders
                            // appear in reverse server order. Both other branches append at the
                            // end, so closed and expired reminders keep server order after all
                            // open ones.
                            if (data.open == 1) {
                                // 开启
                                mAlertData.add(0, data);
                            } else {
                                if (data.expired_status == 1) {
                                    // 已过期
                                    mAlertData.add(mAlertData.size(), data);
                                } else {
                                    // 已关闭
                                    mAlertData.add(data);
                                }
                            }

                        }
                        initViews();
                    }
                }

                @Override
                public void onFail(String errorMsg) {

                }
            });

        }
    }

    /**
     * Reloading on every resume is how changes made in the editor screens reach this list.
     */
    @Override
    public void onResume() {
        super.onResume();
        getTangAlertList();
    }
}
