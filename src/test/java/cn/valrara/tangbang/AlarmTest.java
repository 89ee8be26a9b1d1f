/*
 * Robolectric tests of reminders: the user's own reminders, SMS reminders to a relative, and their
 * AlarmManager alarms. fill drives the event, frequency and time choices as a user would. newest
 * and scheduled look at ShadowAlarmManager's list by PendingIntent request code. next computes the
 * expected trigger time independently from Calendar, so each scheduled time is compared with an
 * exact millisecond value. Later steps rely on earlier ones, such as the record a save creates,
 * the alarm it schedules, and the broadcast AlarmReceiver handles when that alarm fires.
 */
package cn.valrara.tangbang;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import cn.valrara.tangbang.activity.AddEventActivity;
import cn.valrara.tangbang.activity.AlertDialogNewActivity;
import cn.valrara.tangbang.activity.AlertSelfActivity;
import cn.valrara.tangbang.activity.AlertSmsActivity;
import cn.valrara.tangbang.activity.BaseAlertActivity;
import cn.valrara.tangbang.activity.BloodTangAlertNewActivity;
import cn.valrara.tangbang.activity.SettingActivity;
import cn.valrara.tangbang.common.alarm.AlarmDao;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.widget.wheel.WheelView;
import stubs.server.AlarmRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My own reminder and its firing, and a reminder to a relative by SMS, from 健康档案's 提醒. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {


    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static BloodTangAlertNewActivity reminders(String phone) {
        // Reuses AdviceTest's path to 健康档案, then opens its reminder entry.
        cn.valrara.tangbang.activity.MyRecordTypeActivity records = AdviceTest.healthRecords(phone);
        records.findViewById(R.id.health_record_remind_text).performClick();
        return AppDriver.follow(records, BloodTangAlertNewActivity.class);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Chooses the event (AddEventActivity), the frequency (the popup's button) and the time (the wheels) as a user does. */
    static void fill(BaseAlertActivity alert, int eventLayout, int frequency, int hour, int minute) {
        alert.findViewById(R.id.alert_type_layout).performClick();
        AddEventActivity events = AppDriver.follow(alert, AddEventActivity.class);
        // Picks the event, confirms with the menu's right action, and has HealthDriver deliver the
        // result back to the reminder screen.
        events.findViewById(eventLayout).performClick();
        shadowOf(events).clickMenuItem(R.id.action_right);
        HealthDriver.returnResult(events, alert);
        alert.findViewById(R.id.alert_frequency_Rlayout).performClick();
        HealthDriver.clickInPopup(frequency);
        alert.findViewById(R.id.alert_time_Rlayout).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        ((WheelView) time.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) time.findViewById(R.id.minute)).setCurrentItem(minute);
        time.findViewById(R.id.btn_right).performClick();
        // Turns the reminder's switch on as the last step; the caller then saves.
        alert.findViewById(R.id.alert_switch).performClick();
    }

    /** The alarm scheduled last (request codes are the seconds when it was set). */
    static ShadowAlarmManager.ScheduledAlarm newest() {
        ShadowAlarmManager.ScheduledAlarm newest = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // ">=" means that among equal codes the later entry in the list wins.
            if (newest == null || shadowOf(a.operation).getRequestCode() >= shadowOf(newest.operation).getRequestCode()) newest = a;
        }
        return newest;
    }

    static boolean scheduled(int code) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) if (shadowOf(a.operation).getRequestCode() == code) return true;
        return false;
    }

    /** When the time next comes on one of the days (Calendar.DAY_OF_WEEK values), from now. */
    static long next(int hour, int minute, int... days) {
        long best = Long.MAX_VALUE;
        for (int day : days) {
            // Each candidate starts as today at hour:minute:00.000 in the default time zone.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            while (c.get(Calendar.DAY_OF_WEEK) != day || c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DATE, 1);
            best = Math.min(best, c.getTimeInMillis());
        }
        return best;
    }

    /**
     * Calendar numbers Sunday as 1 through Saturday as 7, so these seven values cover every day of
     * the week.
     */
    static final int[] EVERY_DAY = {1, 2, 3, 4, 5, 6, 7};

    /** "+" (the popup's entry) while the list is empty, else the floating menu's button, as the screen shows them. */
    static void add(BloodTangAlertNewActivity list, int popupEntry, int fab) {
        // Gives the list time to load before choosing between the empty-list entry and the
        // floating button.
        AppDriver.idleFor(500);
        if (list.findViewById(R.id.alert_addNew).getVisibility() == android.view.View.VISIBLE) {
            list.findViewById(R.id.add_alert_btn).performClick();
            HealthDriver.clickInPopup(popupEntry);
        } else {
            list.findViewById(fab).performClick();
        }
    }

    static AlertSelfActivity newOwnReminder(BloodTangAlertNewActivity list) {
        add(list, R.id.add_self_alert, R.id.fab3);
        return AppDriver.follow(list, AlertSelfActivity.class);
    }

    @Test
    public void ownDailyReminderIsScheduledFiresAndIsArmedAgain() throws Exception {
        BloodTangAlertNewActivity list = reminders("13800000001");
        // Clears the local reminder table, so rows from earlier tests do not mix with the one made
        // here.
        AlarmDao.clearAll(app());
        AlertSelfActivity self = newOwnReminder(list);
        fill(self, R.id.layout_bloodsugar, R.id.tv_everyday, 7, 30);
        ((EditText) self.findViewById(R.id.alert_notification_edit_text)).setText("饭前测");
        self.findViewById(R.id.save_btn).performClick();
        AppDriver.idleUntil(self::isFinishing);
        // The save finished the screen before the success toast is read.
        assertEquals(self.getString(R.string.set_alarm_success), HealthDriver.toast());

        ShadowAlarmManager.ScheduledAlarm alarm = newest();
        // A daily reminder at 07:30 fires at the next 07:30 from now, which is today if that time
        // has not yet passed.
        assertEquals(next(7, 30, EVERY_DAY), alarm.triggerAtTime);
        int code = shadowOf(alarm.operation).getRequestCode();
        // Waits for the record under this request code to get a numeric id, the id that the tap
        // intent later carries as alarm_id.
        AppDriver.idleUntil(() -> AlarmDao.findByRequestCode(app(), code).id.matches("\\d+"));
        AlarmDao.AlarmRecord record = AlarmDao.findByRequestCode(app(), code);
        assertEquals("测血糖", record.title);
        assertEquals("饭前测", record.content);

        // the time comes: the alarm's broadcast reaches AlarmReceiver
        alarms().fireAlarm(alarm);
        AppDriver.idleFor(100);
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlertDialogNewActivity.class.getName(), dialog.getComponent().getClassName());
        AlertDialogNewActivity shown = AppDriver.start(AlertDialogNewActivity.class, dialog);
        assertTrue(AppDriver.texts(shown).contains("乐康提醒您到点测血糖啦，千万不要忘记哦！"));
        Notification posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(code);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(AlertSelfActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(record.id, tap.getStringExtra("alarm_id"));
        // a daily one is armed again, for the same time the next day
        ShadowAlarmManager.ScheduledAlarm again = newest();
        // The re-armed alarm keeps the same request code and again targets the next 07:30.
        assertEquals(code, shadowOf(again.operation).getRequestCode());
        assertEquals(next(7, 30, EVERY_DAY), again.triggerAtTime);

        // the tap opens it for editing, loaded from the server
        AlertSelfActivity edit = AppDriver.start(AlertSelfActivity.class, tap);
        // The edit screen loads the reminder, so it waits for the daily frequency and 07:30 to
        // show.
        AppDriver.idleUntil(() -> AppDriver.texts(edit).contains("每天") && AppDriver.texts(edit).contains("07:30"));
        assertEquals("饭前测", ((EditText) edit.findViewById(R.id.alert_notification_edit_text)).getText().toString());
        // changed to once, at this minute (already past): refused, and the reminder stays as it was
        edit.findViewById(R.id.alert_frequency_Rlayout).performClick();
        HealthDriver.clickInPopup(R.id.tv_onlyonce);
        edit.findViewById(R.id.alert_time_Rlayout).performClick();
        // Confirming the time dialog without turning the wheels keeps its starting time.
        HealthDriver.clickInDialog("确定");
        edit.findViewById(R.id.save_btn).performClick();
        assertEquals(edit.getString(R.string.wrong_time), HealthDriver.toast());
        // The refused save left the alarm scheduled and the stored record under the same id.
        assertTrue(scheduled(code));
        assertEquals(record.id, AlarmDao.findByRequestCode(app(), code).id);
    }

    @Test
    public void smsReminderToARelative() throws Exception {
        BloodTangAlertNewActivity list = reminders("13800000002");
        add(list, R.id.add_sms_alert, R.id.fab1);
        AlertSmsActivity sms = AppDriver.follow(list, AlertSmsActivity.class);
        fill(sms, R.id.layout_eat, R.id.tv_everyday, 21, 0);
        ((EditText) sms.findViewById(R.id.friend_number_edit_text)).setText("13912345678");
        ((EditText) sms.findViewById(R.id.alert_notification_edit_text)).setText("睡前药");
        // a repeating reminder to a new number needs the code the number gets
        sms.findViewById(R.id.friend_image_verify).performClick();
        // Waits for the newest entry in the stub's SMS log to be the code message for the new
        // number.
        AppDriver.idleUntil(() -> !AlarmRoutes.SMS_LOG.isEmpty() && AlarmRoutes.SMS_LOG.get(AlarmRoutes.SMS_LOG.size() - 1).startsWith("13912345678: 您的验证码是"));
        String sent = AlarmRoutes.SMS_LOG.get(AlarmRoutes.SMS_LOG.size() - 1);
        ((EditText) sms.findViewById(R.id.friend_img_verify_edit_text)).setText(sent.replaceAll(".*验证码是(\\d{4}).*", "$1"));
        sms.findViewById(R.id.save_btn).performClick();
        AppDriver.idleUntil(sms::isFinishing);
        // The relative's message carries the time, the event and the note.
        assertEquals("13912345678: 糖友小李提醒您：21:00，服药。睡前药", AlarmRoutes.SMS_LOG.get(AlarmRoutes.SMS_LOG.size() - 1));
        assertEquals(next(21, 0, EVERY_DAY), newest().triggerAtTime);

        // the number is verified now: a second reminder to it needs no code
        sms = AppDriver.start(AlertSmsActivity.class, new Intent(app(), AlertSmsActivity.class).putExtra("alert_type", 2));
        fill(sms, R.id.layout_sport, R.id.tv_everyday, 18, 0);
        ((EditText) sms.findViewById(R.id.friend_number_edit_text)).setText("13912345678");
        sms.findViewById(R.id.save_btn).performClick();
        // A fresh final local, because sms has been reassigned and the method reference needs a
        // variable that is effectively final.
        AlertSmsActivity second = sms;
        AppDriver.idleUntil(second::isFinishing);
        assertEquals("13912345678: 糖友小李提醒您：18:00，运动。", AlarmRoutes.SMS_LOG.get(AlarmRoutes.SMS_LOG.size() - 1));
    }

    @Test
    public void smsReminderHelpSheetClosesOnCancel() {
        AlertSmsActivity sms = AppDriver.start(AlertSmsActivity.class, new Intent(app(), AlertSmsActivity.class).putExtra("alert_type", 2));
        sms.findViewById(R.id.question).performClick();
        android.widget.PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The help sheet is the latest PopupWindow; its cancel button must close it.
        assertTrue(sheet.isShowing());
        HealthDriver.clickInPopup(R.id.bt_cancle);
        assertTrue(!sheet.isShowing());
    }

    @Test
    public void aReminderWithoutDayOrTimeGetsTheAppsAnswer() {
        int before = alarms().getScheduledAlarms().size();
        AlertSelfActivity self = AppDriver.start(AlertSelfActivity.class, new Intent(app(), AlertSelfActivity.class));
        self.findViewById(R.id.save_btn).performClick();
        // Saving with nothing set asks for the event first.
        assertEquals(self.getString(R.string.please_set_type), HealthDriver.toast());
        self.findViewById(R.id.alert_type_layout).performClick();
        AddEventActivity events = AppDriver.follow(self, AddEventActivity.class);
        events.findViewById(R.id.layout_check).performClick();
        shadowOf(events).clickMenuItem(R.id.action_right);
        HealthDriver.returnResult(events, self);
        self.findViewById(R.id.alert_time_Rlayout).performClick();
        // Opening the time picker before a frequency is chosen gives the frequency answer instead
        // of a picker.
        assertEquals(self.getString(R.string.please_set_frequency), HealthDriver.toast());
        self.findViewById(R.id.save_btn).performClick();
        assertEquals(self.getString(R.string.please_set_frequency), HealthDriver.toast());
        self.findViewById(R.id.alert_frequency_Rlayout).performClick();
        HealthDriver.clickInPopup(R.id.tv_Wednesday);
        self.findViewById(R.id.save_btn).performClick();
        // With event and day chosen, the missing time is reported last. No attempt scheduled an
        // alarm.
        assertEquals(self.getString(R.string.please_set_time), HealthDriver.toast());
        assertEquals(before, alarms().getScheduledAlarms().size());
    }

    @Test
    public void aReminderSavedWithoutNetworkGetsTheNoNetworkAnswer() {
        int before = alarms().getScheduledAlarms().size();
        AlertSelfActivity self = AppDriver.start(AlertSelfActivity.class, new Intent(app(), AlertSelfActivity.class));
        fill(self, R.id.layout_bloodsugar, R.id.tv_everyday, 7, 30);
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        self.findViewById(R.id.save_btn).performClick();
        assertEquals(self.getString(R.string.error_no_network), HealthDriver.toast());
        // The save was refused before any alarm was set.
        assertEquals(before, alarms().getScheduledAlarms().size());
    }

    @Test
    public void nextFireTimesOfDailyAndWeeklyReminders() {
        UserManager.reloadCurrentUser(app());
        AlarmDao.clearAll(app());
        // as UserManager and the reminder screens store them: date = the days (1 Monday .. 7 Sunday), weeks = the time
        AlarmDao.insert2(app(), "901", 501, false, "服药", "1,2,3,4,5,6,7", "08:15", "", 1, "10001");
        AlarmDao.insert2(app(), "902", 502, false, "运动", "3", "19:45", "", 1, "10001");
        AlarmDao.insert2(app(), "903", 503, false, "检查", "1,5", "06:00", "", 1, "10001");
        for (int code = 501; code <= 503; code++) {
            Intent fired = new Intent(app(), AlarmReceiver.class).putExtra("request_code", code);
            // Calling onReceive directly with each request code makes the receiver re-arm that
            // reminder from its stored days and time.
            new AlarmReceiver().onReceive(app(), fired);
        }
        long[] expected = {next(8, 15, EVERY_DAY), next(19, 45, Calendar.WEDNESDAY), next(6, 0, Calendar.MONDAY, Calendar.FRIDAY)};
        assertEquals(3, alarms().getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Request codes 501 to 503 map to positions 0 to 2 of expected, so the order of the
            // scheduled list does not matter.
            assertEquals(expected[shadowOf(alarm.operation).getRequestCode() - 501], alarm.triggerAtTime);
        }
    }

    @Test
    public void deletingAReminderCancelsItsAlarmAndLoggingOutClearsThem() throws Exception {
        BloodTangAlertNewActivity list = reminders("13800000001");
        int[] codes = new int[2];
        for (int i = 0; i < 2; i++) {
            AlertSelfActivity self = newOwnReminder(list);
            // Two Friday reminders, at 09:00 and 20:00; only the first is deleted later.
            fill(self, R.id.layout_sport, R.id.tv_Friday, i == 0 ? 9 : 20, 0);
            self.findViewById(R.id.save_btn).performClick();
            AppDriver.idleUntil(self::isFinishing);
            codes[i] = shadowOf(newest().operation).getRequestCode();
            assertEquals(next(i == 0 ? 9 : 20, 0, Calendar.FRIDAY), newest().triggerAtTime);
            // Request codes are the seconds when each alarm was set, so waiting a second keeps the
            // two codes distinct.
            AppDriver.idleFor(1000);
        }

        BloodTangAlertNewActivity again = AppDriver.start(BloodTangAlertNewActivity.class, new Intent(app(), BloodTangAlertNewActivity.class));
        ListView rows = (ListView) again.findViewById(R.id.alert_remind_lv);
        AppDriver.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 2);
        int nine = -1;
        // Finds the row showing 09:00. The list also holds reminders from earlier tests, so its
        // position is not fixed.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) if (HealthDriver.texts(rows.getAdapter().getView(i, null, rows)).contains("09:00")) nine = i;
        // Calls the list's long-click listener directly with that row's view, which opens the
        // delete dialog.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(nine, null, rows), nine, nine);
        HealthDriver.clickInDialog("删除");
        assertEquals(again.getString(R.string.del_success), HealthDriver.toast());
        // Only the deleted reminder's alarm was cancelled; the 20:00 one is still set.
        assertTrue(!scheduled(codes[0]) && scheduled(codes[1]));

        // logging out (设置's 退出) clears the stored reminders and their alarms
        AppDriver.start(SettingActivity.class, new Intent(app(), SettingActivity.class)).findViewById(R.id.btn_exit).performClick();
        // Logging out cancelled every scheduled alarm and removed the stored record.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(AlarmDao.findByRequestCode(app(), codes[1]));
    }
}
