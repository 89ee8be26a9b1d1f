/*
 * Handles an alarm broadcast that carries a request code. It calls CommonUtils.cancelAlarm for
 * that code and loads the stored record. If the record exists and is available, it opens a
 * reminder dialog and posts a notification under the same request code. Tapping the notification
 * sends a broadcast when the record has no id, or opens AlertSelfActivity when it has one. A
 * repeating record then schedules its next time with the same request code, so one code names one
 * alarm chain across firings.
 */
package cn.valrara.tangbang;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.valrara.tangbang.activity.AlertDialogNewActivity;
import cn.valrara.tangbang.activity.AlertSelfActivity;
import cn.valrara.tangbang.common.alarm.AlarmDao;
import cn.valrara.tangbang.util.CommonUtils;

public class AlarmReceiver extends BroadcastReceiver {


    private NotificationManager notificationManager;
    private Notification notification;
    private PendingIntent pendingIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is the default returned when the extra is missing, so intents without a request code
        // are ignored.
        int requestCode = intent.getIntExtra("request_code", -1);
        if (requestCode == -1)
            return;
        // cancelAlarm runs before the record lookup, so it is called even when the record is
        // missing or unavailable and the method returns early.
        CommonUtils.cancelAlarm(requestCode, context);
        AlarmDao.AlarmRecord record = AlarmDao.findByRequestCode(context, requestCode);
        if (record == null || !record.available)
            return;

        Intent dialogIntent = new Intent(context, AlertDialogNewActivity.class);
        dialogIntent.putExtra("message", "乐康提醒您到点" + record.title + "啦，千万不要忘记哦！");
        dialogIntent.putExtra("Title", "提醒");
        // A receiver's context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();

        int icon = R.drawable.valrara;
        String tickerText = "自我提醒";
        long when = System.currentTimeMillis();
        notification.icon = icon;
        notification.tickerText = tickerText;
        notification.when = when;
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notification.defaults = Notification.DEFAULT_SOUND;

        // A null or empty id counts as no id.
        if (TextUtils.isEmpty(record.id)) {
            Intent cancelIntent = new Intent("cn.valrara.tangbang.action.self");
            // The request code keeps each alarm's PendingIntent separate, and FLAG_UPDATE_CURRENT
            // replaces the extras of an existing one with the same code.
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent alertSelfIntent = new Intent(context, AlertSelfActivity.class);
            alertSelfIntent.putExtra("alert_type", 1);
            alertSelfIntent.putExtra("alarm_id", record.id);
            alertSelfIntent.putExtra("user_id", record.userId);
            pendingIntent = PendingIntent.getActivity(context, requestCode, alertSelfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String contentTitle = "自我提醒";
        String title = record.title;
        String content = record.content;
        // For example, title "Walk" with content "after lunch" gives the text "Walk 备注：after
        // lunch"; with empty content the title stands alone.
        if(!TextUtils.isEmpty(content)) {
            title = title  +  " 备注：" + content;
        }
        notification.setLatestEventInfo(context, contentTitle, title, pendingIntent);
        // The notification id is the request code, so a later firing of the same alarm replaces
        // this notification instead of adding another.
        notificationManager.notify(requestCode, notification);

        //循环提示
        if (!record.alarmOnce) {
            // Repeating alarms re-arm themselves here, at the next of their days (date) at their
            // time (weeks). If the next time is not in the future, the chain stops.
            long scheduledTime = CommonUtils.computeAlarmTime(2, record.date, record.weeks);
            if (scheduledTime > System.currentTimeMillis()) {
                CommonUtils.scheduleAlarm(context, requestCode, scheduledTime);
            }
        }
    }
}
