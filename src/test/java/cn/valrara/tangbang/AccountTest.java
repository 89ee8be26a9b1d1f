/*
 * Robolectric tests of starting, logging in, guest use, logging out and session loss, driven
 * through AppDriver. Results are checked three ways: stub server routes called in-process, the
 * app's content provider rows, and the user preferences. The static helpers share that plumbing:
 * rows counts provider rows, serverAlarms and logInElsewhere call StubServer routes directly,
 * token reads the saved session, and relaunch replays the splash. Most app work finishes on later
 * looper turns, so checks wait with AppDriver.idleUntil rather than asserting at once.
 */
package cn.valrara.tangbang;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.valrara.tangbang.activity.CashGetActivity;
import cn.valrara.tangbang.activity.LoginNewActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.SettingActivity;
import cn.valrara.tangbang.activity.SplashActivity;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.fragment.EmptyLoginFragment;
import cn.valrara.tangbang.update.UserManager;
import stubs.server.AccountRoutes;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, log in, guest, log out and session expiry, with the login rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void tearDown() {
        // Runs after every test, because each test leaves logged-in users, started activities and
        // provider rows behind.
        AppDriver.reset();
    }

    static int rows(Uri uri) {
        // The query has no projection, selection or sort, so it counts every row under the URI.
        // Try-with-resources closes the cursor, and a null cursor counts as 0 rather than failing.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** How many alarms the server holds for the logged-in user (other tests may have added some). */
    static int serverAlarms() throws Exception {
        StubServer.Request r = new StubServer.Request();
        // The route reads the session from this key, so the count is for whichever user the app
        // saved last.
        r.params.put("user_session_key", token());
        // The route's handle is called directly, not over HTTP, and its alarms array length is the
        // server-side count that tests compare with the provider's rows.
        return ((JSONObject) StubServer.ROUTES.get("tang/alarm/list_alarm").handle(r)).getJSONArray("alarms").length();
    }

    static String token() {
        return PrefHelper.getString2(RuntimeEnvironment.getApplication(), "prefs_user_token", null);
    }

    /**
     * Starts the app again and follows the splash to the screen that it opens. The start-up calls get up to 5 s of
     * real time to answer while the splash's own clock stands still (as on a device that is not slowed down), then
     * the splash's 2.5 s pass. A login screen opened by a late 4014 answer to an earlier test (show_dialog) is not
     * the splash's.
     */
    static void relaunch(Class<? extends android.app.Activity> expected) throws Exception {
        // The package's launch intent, so the splash starts exactly as it would from the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.valrara.tangbang");
        SplashActivity splash = AppDriver.start(SplashActivity.class, launch);
        // mLoginSuccess is private, so it is read through reflection; the loop below polls it.
        java.lang.reflect.Field success = SplashActivity.class.getDeclaredField("mLoginSuccess");
        success.setAccessible(true);
        // Polls every 20 ms of real time, running the main looper each time, and stops once
        // mLoginSuccess is true or 5 s have passed. If the flag stays false the loop simply ends
        // and the checks below decide.
        for (long end = System.currentTimeMillis() + 5000; !success.getBoolean(splash) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // 3000 ms of looper time covers the splash's 2500 ms wait with some margin.
        AppDriver.idleFor(3000);
        // A one-element array, because the lambda below can only capture an effectively final
        // local.
        Intent[] next = new Intent[1];
        AppDriver.idleUntil(() -> {
            // getNextStartedActivity removes each intent it returns, so a login intent carrying
            // show_dialog is dropped and the wait continues to the next one.
            next[0] = shadowOf(splash).getNextStartedActivity();
            return next[0] != null && !next[0].hasExtra("show_dialog");
        });
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        AppDriver.start(expected, next[0]);
    }

    /** The same account logs in on another device, which ends the app's session on the server. */
    static void logInElsewhere(String phone) throws Exception {
        StubServer.Request r = new StubServer.Request();
        // The server's current time serves as both the token parameter and the salt for the
        // password hash.
        String time = ((JSONObject) StubServer.ROUTES.get("others/server_info").handle(r)).getString("server_time");
        r.params.put("phone", phone);
        r.params.put("token", time);
        // The password is sent as md5(md5("123456") + time), the form the stub's login route
        // checks. Its success replaces the app's session on the server.
        r.params.put("password", StubServer.md5(StubServer.md5("123456") + time));
        StubServer.ROUTES.get("users/login").handle(r);
    }

    @Test
    public void logInWithPhoneAndPasswordThenTheCallsAfterLogin() throws Exception {
        AppDriver.logIn("13800000001", "123456");
        AppDriver.idleUntil(() -> "糖友小王".equals(UserManager.getCurrentUser().nick_name));
        // Waits until the provider holds exactly the server's alarms. The >= 2 part keeps the
        // check from passing while both sides are still 0, before the sync has run.
        AppDriver.idleUntil(() -> rows(ProviderContract.Alarm.contentUri) == serverAlarms() && serverAlarms() >= 2);
        AppDriver.idleUntil(() -> rows(ProviderContract.Mission.contentUri) > 0);
        AppDriver.idleUntil(() -> rows(ProviderContract.Medal.contentUri) > 0);
        RegisterTest.chatReceives("10001");
        AppDriver.idleUntil(() -> AccountRoutes.opLog.contains("10001:ENTER_APP"));
        assertEquals("10001", UserManager.getUserId());
        assertEquals("13800000001", PrefHelper.getString2(RuntimeEnvironment.getApplication(), "prefs_account", null));
    }

    @Test
    public void savedSessionGoesToMainAndIsRenewedAfterSevenDays() throws Exception {
        AppDriver.logIn("13800000903", "123456");
        // Kept so later relaunches can show whether the session was reused or renewed.
        String first = token();

        // within 7 days the saved session is used as it is
        relaunch(MainActivity.class);
        AppDriver.idleUntil(() -> "健康小陈".equals(UserManager.getCurrentUser().nick_name));
        assertEquals(first, token());

        // after 7 days the app logs in again with the saved account
        PrefHelper.getUserPrefs(RuntimeEnvironment.getApplication()).edit()
                .putLong("prefs_user_last_login_time", System.currentTimeMillis() - 8 * 86400000L).commit();
        relaunch(MainActivity.class);
        // A fresh login produced a new token, which shows the renewal happened.
        assertNotEquals(first, token());

        // a session the server no longer knows leads to the login screen
        logInElsewhere("13800000903");
        // logInElsewhere replaced the server's session, so the saved token is no longer known and
        // the splash must open the login screen.
        relaunch(LoginNewActivity.class);
    }

    @Test
    public void loginMistakesGetTheirAnswers() {
        LoginNewActivity login = AppDriver.loginScreen();
        AppDriver.typeLogin(login, "13800000001", "654321");
        AppDriver.idleUntil(() -> "密码错误".equals(AppDriver.toast()));
        // An empty phone number with a password gets the empty-field answer, apparently before any
        // server call.
        AppDriver.typeLogin(login, "", "123456");
        AppDriver.idleUntil(() -> "用户名或密码为空".equals(AppDriver.toast()));
        // Neither mistake opened another screen or logged a user in.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(UserManager.getCurrentUser().isLogin());
    }

    @Test
    public void guestSkipsLoginAndIsAskedToLogInLater() {
        LoginNewActivity login = AppDriver.loginScreen();
        login.findViewById(R.id.login_skip).performClick();
        MainActivity main = AppDriver.follow(login, MainActivity.class);
        assertFalse(UserManager.getCurrentUser().isLogin());

        // the four tabs switch; the Me tab of a guest is the login placeholder
        int[] tabs = {R.id.indicator_two, R.id.indicator_four};
        for (int tab : tabs) {
            main.findViewById(tab).performClick();
            AppDriver.idleFor(100);
        }
        EmptyLoginFragment empty = null;
        // The visible placeholder is the one not hidden among the added fragments. If none is
        // found, empty stays null and the test fails at the next use.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof EmptyLoginFragment && !f.isHidden()) empty = (EmptyLoginFragment) f;
        }
        TextView des = (TextView) empty.getView().findViewById(R.id.tv_des);
        ((Spanned) des.getText()).getSpans(0, des.length(), ClickableSpan.class)[0].onClick(des);
        AppDriver.follow(main, LoginNewActivity.class);
        // The placeholder's button is a second route to the login screen.
        empty.getView().findViewById(R.id.btn_1).performClick();
        AppDriver.follow(main, LoginNewActivity.class);

        // the home tab's 问专家 asks a guest to log in
        main.findViewById(R.id.indicator_one).performClick();
        AppDriver.idleFor(100);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_right, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_right).performClick();
        // The dialog's right button both closes the dialog and opens the login screen.
        assertFalse(dialog.isShowing());
        AppDriver.follow(main, LoginNewActivity.class);
    }

    @Test
    public void logOutFromSettingsClearsTheUserAndAlarms() {
        MainActivity main = AppDriver.logIn("13800000001", "123456");
        AppDriver.idleUntil(() -> rows(ProviderContract.Alarm.contentUri) == serverAlarms() && serverAlarms() >= 2);
        // the Me tab's 设置 row starts it so; the rows of PersonalFragment are another area's
        main.startActivity(new Intent(main, SettingActivity.class));
        SettingActivity setting = AppDriver.follow(main, SettingActivity.class);
        setting.findViewById(R.id.btn_exit).performClick();
        AppDriver.follow(setting, LoginNewActivity.class);
        // Logging out emptied the local alarm table, cleared the token to "" (not null), and
        // finished both screens.
        assertEquals(0, rows(ProviderContract.Alarm.contentUri));
        assertEquals("", token());
        assertFalse(UserManager.getCurrentUser().isLogin());
        assertTrue(main.isFinishing() && setting.isFinishing());
    }

    @Test
    public void aSessionEndedElsewhereLeadsToLoginWithItsNotice() throws Exception {
        MainActivity main = AppDriver.logIn("13800000701", "123456");
        // Waits for this account's single alarm to sync, so the later check for 0 shows the alarms
        // were cleared.
        AppDriver.idleUntil(() -> rows(ProviderContract.Alarm.contentUri) == 1);
        logInElsewhere("13800000701");
        main.startActivity(new Intent(main, CashGetActivity.class));
        CashGetActivity get = AppDriver.follow(main, CashGetActivity.class);
        ((EditText) get.findViewById(R.id.cash_input)).setText("TB2018A");
        get.findViewById(R.id.cash_button).performClick();
        LoginNewActivity login = AppDriver.follow(get, LoginNewActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The login screen shows the notice that another device logged in. Its text is found among
        // all the dialog's views.
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains(login.getString(R.string.logout_by_other_alert)));
        // Being forced out also cleared the local alarms, as logging out does.
        assertEquals(0, rows(ProviderContract.Alarm.contentUri));
    }
}
