package cn.valrara.tangbang;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.valrara.tangbang.activity.LoginNewActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.SplashActivity;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.update.UserManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as the host does: starts stubs/server, launches activities, follows the screens they start. */
public class AppDriver {

    static {
        try {
            System.setProperty("api.server", StubServer.start());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper, its clock moving with real time, (and lets background work run) until the condition holds or 30 s pass (CI machines may be slower). */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting");
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // lets throttled loaders reload
                Thread.sleep(20);
            }
        } catch (RuntimeException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs delayed main-looper work that is due within the given time, such as a splash delay. */
    public static void idleFor(long millis) {
        // in steps, at about the real pace, so that answers from stubs/server arrive within the delay as they would
        for (long step = 0; step < millis; step += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(50, millis - step)));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Waits for the activity to start another one, checks its class, and brings it up as the host would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(final Activity from, Class<T> expected) {
        final Intent[] next = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertNotNull(next[0].getComponent());
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return start(expected, next[0]);
    }

    /** Clears what the app keeps in statics from one test to the next: saved user, current user, main screen. */
    public static void reset() {
        PrefHelper.getUserPrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
        PrefHelper.clearRequestPrefs(RuntimeEnvironment.getApplication());
        MainActivity.sInstance = null;
        UserManager.setListener(null);
        UserManager.reloadCurrentUser(RuntimeEnvironment.getApplication());
        // a device that tells its id, as statistics/user_op_log and users/register send it
        shadowOf((android.telephony.TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
    }

    /** From the launcher, nothing saved, to the login screen. */
    public static LoginNewActivity loginScreen() {
        reset();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.valrara.tangbang");
        SplashActivity splash = start(SplashActivity.class, launch);
        idleFor(3000);
        return follow(splash, LoginNewActivity.class);
    }

    /** Types phone and password into the login tab and taps 登录. */
    public static void typeLogin(Activity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** Logs in through the login screen and returns the main screen. */
    public static MainActivity logIn(String phone, String password) {
        LoginNewActivity login = loginScreen();
        typeLogin(login, phone, password);
        return follow(login, MainActivity.class);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> Class<T> type(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Saves the account as a past login would, starts the launcher and follows it to MainActivity (a fresh login). */
    public static cn.valrara.tangbang.activity.MainActivity loggedIn(String phone, String password) {
        reset();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        cn.valrara.tangbang.common.PrefHelper.saveLoginInfo(app, phone, password, "-", "-");
        cn.valrara.tangbang.common.PrefHelper.getUserPrefs(app).edit().putLong("prefs_user_last_login_time", 0L).commit();
        final Activity splash = start(cn.valrara.tangbang.activity.SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        idleFor(3000);
        final Intent[] next = new Intent[1];
        idleUntil(() -> {
            next[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null;
        });
        assertEquals(cn.valrara.tangbang.activity.MainActivity.class.getName(), next[0].getComponent().getClassName());
        return start(cn.valrara.tangbang.activity.MainActivity.class, next[0]);
    }

    /** Clicks the visible view showing the text, or its nearest clickable parent, or its row in a list. */
    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** The window of the dialog shown last (a CustomDialog, an AlertDialog...), to read or click in. */
    public static View dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    public static void click(View root, String text) {
        idleFor(100);
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.AdapterView)) view = (View) view.getParent();
        if (view.getParent() instanceof android.widget.AdapterView) {
            // a list row: through its list, as a tap on it goes
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The text of the latest toast (ToastUtils shows its own layout), or null. */
    public static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) return null;
        // Toast.makeText's toasts (com.support.libs.utils.ToastUtils) have no view under Robolectric
        if (toast.getView() == null) return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        List<String> out = new ArrayList<String>();
        collect(toast.getView(), out);
        return out.isEmpty() ? null : out.get(0);
    }

    /** Every text that the visible views of the activity show. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
