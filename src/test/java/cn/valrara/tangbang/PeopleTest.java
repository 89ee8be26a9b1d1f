package cn.valrara.tangbang;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.valrara.tangbang.activity.FragmentTitleActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.UserDetailActivity;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.update.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 10: another user's homepage, the friend circle, messages and notifications. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /** Logs in with the saved account the way UserManager does at start, then opens the main screen. */
    static MainActivity login(String phone) {
        AppDriver.idleFor(0);
        PrefHelper.putString2(RuntimeEnvironment.getApplication(), "prefs_account", phone);
        PrefHelper.putString2(RuntimeEnvironment.getApplication(), "prefs_password", "123456");
        UserManager.loginWithSavedAccount();
        AppDriver.idleUntil(() -> UserManager.getCurrentUser().isLogin() && UserManager.getCurrentUser().nick_name != null);
        return AppDriver.start(MainActivity.class, new Intent());
    }

    /** Clicks the visible list row that shows the text. */
    static void clickRow(Activity activity, String text) {
        try { AppDriver.idleUntil(() -> row(activity.getWindow().getDecorView(), text) != null); } catch (AssertionError e) { System.out.println("DBG3 " + AppDriver.texts(activity)); throw e; }
        row(activity.getWindow().getDecorView(), text).performClick();
    }

    static View row(View view, String text) {
        if (view.getVisibility() != View.VISIBLE || !(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (view instanceof RecyclerView && AppDriver.texts(child).contains(text)) return child;
            View found = row(child, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void friendCircleListsFollowsAndFansAndOpensAHomepage() {
        MainActivity main = login("13800000001");
        main.findViewById(R.id.indicator_four).performClick();
        clickRow(main, "我的好友");
        FragmentTitleActivity circle = AppDriver.follow(main, FragmentTitleActivity.class);
        clickRow(circle, "糖友小李");
        UserDetailActivity home = AppDriver.follow(circle, UserDetailActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(home).contains("取消关注"));
        assertTrue(AppDriver.texts(home).contains("糖友小李"));
    }
}
