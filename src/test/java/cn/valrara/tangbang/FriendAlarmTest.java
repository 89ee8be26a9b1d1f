/*
 * Drives the app's friend-reminder screens end to end under Robolectric: one user sets reminders
 * for two mutual friends, another sees reminders friends set for her and blocks or unblocks one,
 * and a reminder cannot be saved without a friend. The tests act through the screens and check
 * both what they show and what the stub server's shared maps hold afterwards: AlarmRoutes.logs for
 * deliveries, AlarmRoutes.alarms for a reminder's open flag and AlarmRoutes.blocked for
 * switched-off reminder ids. Those maps are shared across tests, so checks read the newest log or
 * count matching logs rather than totals.
 */
package cn.valrara.tangbang;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.valrara.tangbang.activity.AlertAlarmDetailActivity;
import cn.valrara.tangbang.activity.AlertFriendListActivity;
import cn.valrara.tangbang.activity.AlertMessageActivity;
import cn.valrara.tangbang.activity.BloodTangAlertMsgActivity;
import cn.valrara.tangbang.activity.BloodTangAlertNewActivity;
import stubs.server.AlarmRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remind an app friend, and the reminders friends set for me, switched off and on, from 健康档案's 提醒. */
@RunWith(RobolectricTestRunner.class)
public class FriendAlarmTest {

    /** The texts of a screen's list (RecyclerView my_list) once it shows all the given texts. */
    static List<String> rows(Activity screen, String... texts) {
        // Waits by laying the list out again on each pass and returns every row text, which may
        // include texts beyond the ones asked for.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.my_list);
        AppDriver.idleUntil(() -> {
            // RecyclerView binds and attaches rows only during layout, so without measure and
            // layout the text search would find no rows; the 4000 px height leaves room for every
            // row to be bound.
            list.measure(0, 0);
            list.layout(0, 0, 480, 4000);
            // With no texts given, containsAll of an empty list is true and the wait ends after
            // the first layout.
            return AppDriver.texts(list).containsAll(java.util.Arrays.asList(texts));
        });
        return AppDriver.texts(list);
    }

    /** A new friend reminder from the list screen, filled with the event, every day and the time. */
    static AlertMessageActivity newFriendReminder(BloodTangAlertNewActivity list, int event, int hour) {
        // Opens the friend-reminder form through the list screen's two add controls, then sets the
        // event, "every day" and the hour with minute 0.
        AlarmTest.add(list, R.id.add_friend_alert, R.id.fab2);
        AlertMessageActivity alert = AppDriver.follow(list, AlertMessageActivity.class);
        AlarmTest.fill(alert, event, R.id.tv_everyday, hour, 0);
        return alert;
    }

    /** The alarm_logs of a user: what push_alarm_list gives the user. */
    static List<JSONObject> logsOf(String user) throws Exception {
        // Returns an empty list when the user has no log; the log objects are the stub server's
        // own, not copies made here.
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject log : AlarmRoutes.logs.values()) if (log.getString("user_id").equals(user)) out.add(log);
        return out;
    }

    @Test
    public void remindTwoFriendsInTheApp() throws Exception {
        BloodTangAlertNewActivity list = AlarmTest.reminders("13800000501");
        String[] friends = {"糖友小郑", "糖友小孙"};
        for (int i = 0; i < 2; i++) {
            // Round 0 picks layout_eat at 9:00 for 糖友小郑, round 1 picks layout_sport at 10:00 for
            // 糖友小孙; the two expected log texts below check these times.
            AlertMessageActivity alert = newFriendReminder(list, i == 0 ? R.id.layout_eat : R.id.layout_sport, 9 + i);
            alert.findViewById(R.id.alert_friends_layout).performClick();
            AlertFriendListActivity choose = AppDriver.follow(alert, AlertFriendListActivity.class);
            // the mutual friends only: 糖友小钱 is followed but does not follow back
            assertEquals(java.util.Arrays.asList(friends), rows(choose, friends));
            // Picking the friend finishes the chooser; returnResult then hands its result to the
            // form, which must afterwards show the friend's name.
            AppDriver.click(choose, friends[i]);
            HealthDriver.returnResult(choose, alert);
            assertTrue(AppDriver.texts(alert).contains(friends[i]));
            ((EditText) alert.findViewById(R.id.alert_notification_edit_text)).setText(i == 0 ? "饭后半小时" : "别忘了带水");
            alert.findViewById(R.id.save_btn).performClick();
            // The form finishes only after the save is answered, so the toast is read after it is
            // finishing.
            AppDriver.idleUntil(alert::isFinishing);
            assertEquals(alert.getString(R.string.set_alarm_success), HealthDriver.toast());
        }

        // both show in my list, each naming its friend
        BloodTangAlertNewActivity again = AppDriver.start(BloodTangAlertNewActivity.class, list.getIntent());
        // This list is a ListView, so rows are built straight from its adapter with getView
        // instead of waiting for a layout pass.
        ListView rows = (ListView) again.findViewById(R.id.alert_remind_lv);
        AppDriver.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 2);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < 2; i++) shown.addAll(HealthDriver.texts(rows.getAdapter().getView(i, null, rows)));
        assertTrue(shown.toString(), shown.contains("昵称：糖友小郑") && shown.contains("昵称：糖友小孙"));

        // and each reached its friend (what the friends' reminder list shows them)
        List<JSONObject> zheng = logsOf("10502"), sun = logsOf("10503");
        // Only the newest log of each friend is checked, since earlier tests may already have
        // logged for the same user.
        assertEquals("糖友小吴提醒您：09:00，服药。", zheng.get(zheng.size() - 1).getString("content"));
        assertEquals("糖友小吴提醒您：10:00，运动。", sun.get(sun.size() - 1).getString("content"));
    }

    @Test
    public void seeRemindersFromFriendsAndSwitchOneOffAndOn() {
        BloodTangAlertNewActivity list = AlarmTest.reminders("13800000504");
        // The right-hand toolbar item of the reminder list opens the reminders that friends set
        // for this user.
        shadowOf(list).clickMenuItem(R.id.action_right);
        BloodTangAlertMsgActivity messages = AppDriver.follow(list, BloodTangAlertMsgActivity.class);
        List<String> shown = rows(messages, "糖友小郑提醒您：08:00，服药。", "糖友小孙提醒您：19:30，测血糖、运动。");
        assertTrue(shown.contains("糖友小郑") && shown.contains("糖友小孙"));

        AppDriver.click(messages, "糖友小郑提醒您：08:00，服药。");
        AlertAlarmDetailActivity detail = AppDriver.follow(messages, AlertAlarmDetailActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(detail).contains("早饭后记得吃药"));
        assertTrue(AppDriver.texts(detail).contains("糖友小郑"));
        // The second toolbar menu item is the block toggle; its title tells the current state,
        // ignore_alert while the reminder is on and open_alert once it is blocked.
        android.view.MenuItem toggle = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().getItem(1);
        assertEquals(detail.getString(R.string.ignore_alert), toggle.getTitle().toString());

        shadowOf(detail).clickMenuItem(R.id.action_right);
        // The wait ends only when the stub server has recorded reminder 511 as blocked, so the
        // toast and title are checked after the server answered.
        AppDriver.idleUntil(() -> AlarmRoutes.blocked.contains("511"));
        assertEquals("屏蔽成功", HealthDriver.toast());
        assertEquals(detail.getString(R.string.open_alert), toggle.getTitle().toString());

        // A second click on the same item reverses the block, and the title returns to
        // ignore_alert.
        shadowOf(detail).clickMenuItem(R.id.action_right);
        AppDriver.idleUntil(() -> !AlarmRoutes.blocked.contains("511"));
        assertEquals("取消屏蔽成功", HealthDriver.toast());
        assertEquals(detail.getString(R.string.ignore_alert), toggle.getTitle().toString());
    }

    @Test
    public void aFriendReminderNeedsAFriendAndOneSwitchedOffByItsTargetNoLongerReachesIt() throws Exception {
        // no friend chosen: the screen's own answer, and nothing is sent
        BloodTangAlertNewActivity list = AlarmTest.reminders("13800000501");
        AlertMessageActivity alert = newFriendReminder(list, R.id.layout_check, 11);
        // The log count before saving; comparing it afterwards shows that no reminder was sent.
        int logs = AlarmRoutes.logs.size();
        alert.findViewById(R.id.save_btn).performClick();
        assertEquals(alert.getString(R.string.please_choose_friend), HealthDriver.toast());
        // Gives any request the save might have started 300 ms to reach the stub server before the
        // count is compared.
        AppDriver.idleFor(300);
        assertTrue(!alert.isFinishing() && AlarmRoutes.logs.size() == logs);

        // 糖友小钱 switches off 糖友小孙's reminder
        BloodTangAlertNewActivity mine = AlarmTest.reminders("13800000504");
        shadowOf(mine).clickMenuItem(R.id.action_right);
        BloodTangAlertMsgActivity messages = AppDriver.follow(mine, BloodTangAlertMsgActivity.class);
        // Used only to wait until the row is shown; the returned texts are not needed.
        rows(messages, "糖友小孙提醒您：19:30，测血糖、运动。");
        AppDriver.click(messages, "糖友小孙提醒您：19:30，测血糖、运动。");
        AlertAlarmDetailActivity detail = AppDriver.follow(messages, AlertAlarmDetailActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(detail).contains("周六测完血糖去散步"));
        shadowOf(detail).clickMenuItem(R.id.action_right);
        // Reminder 512 is now blocked for its target, which the last part relies on.
        AppDriver.idleUntil(() -> AlarmRoutes.blocked.contains("512"));

        // 糖友小孙 closes it and opens it again from his list: it is sent anew, yet no longer reaches her
        BloodTangAlertNewActivity his = AlarmTest.reminders("13800000503");
        ListView rows = (ListView) his.findViewById(R.id.alert_remind_lv);
        // Closing and then opening the reminder makes the app send it again while it stays
        // blocked.
        for (String operation : new String[]{"关闭", "开启"}) {
            AppDriver.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 1
                    && HealthDriver.texts(rows.getAdapter().getView(0, null, rows)).contains("昵称：糖友小钱"));
            // The long-click listener is called directly with row 0's freshly built view, position
            // 0 and id 0, which brings up the dialog holding the close and open choices.
            rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
            HealthDriver.clickInDialog(operation);
            assertEquals(his.getString(R.string.set_alarm_success), HealthDriver.toast());
            AppDriver.idleFor(300);
        }
        // After the second round the stub server holds reminder 512 as open again.
        assertEquals(1, AlarmRoutes.alarms.get("512").getInt("open"));
        int reached = 0;
        // Exactly one log of reminder 512 may belong to user 10504, so the resend after the block
        // must not add another for her.
        for (JSONObject log : logsOf("10504")) if (log.getString("alarm_id").equals("512")) reached++;
        assertEquals(1, reached);
    }
}
