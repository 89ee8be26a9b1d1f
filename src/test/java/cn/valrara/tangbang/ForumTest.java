package cn.valrara.tangbang;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.volley.listener.ApiResponseListener;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The forum (issue 9): the forum tab, a topic and its replies, publishing and drafts, my posts. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    /** Logs in the way LoginFragment does (server_info, then UserManager.loginWithPassword) and starts MainActivity. */
    static MainActivity login(final String phone, String userId) {
        AppDriver.idleFor(0);
        TangApi.getServerInfo(TangApp.context, new ApiResponseListener() {
            public void onResponse(JSONObject result, Map<String, String> params) {
                UserManager.loginWithPassword(TangApp.context, phone, "123456", result.optJSONObject("data").optString("server_time"));
            }

            public void onFail(String error) {
            }
        });
        AppDriver.idleUntil(() -> userId.equals(UserManager.getUserId()) && UserManager.getCurrentUser().nick_name != null);
        return AppDriver.start(MainActivity.class, new Intent(TangApp.context, MainActivity.class));
    }

    /** Clicks the first clickable view that holds (or is) the visible text. */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text + " in " + AppDriver.texts(activity));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        AppDriver.idleFor(100);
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

    static void waitForText(final Activity activity, final String text) {
        AppDriver.idleUntil(() -> AppDriver.texts(activity).contains(text));
    }

    @Test
    public void forumTabShowsSectionsAndOpensATopic() {
        MainActivity main = login("13800000001", "10001");
        main.findViewById(R.id.indicator_two).performClick();
        waitForText(main, "控糖一年的饮食心得");
        waitForText(main, "胰岛素笔针头多久换一次");
        assertFalse(AppDriver.texts(main).contains("空腹血糖偏高怎么办？"));
        click(main, "精华");
        waitForText(main, "控糖一年的饮食心得");
        assertFalse(AppDriver.texts(main).contains("胰岛素笔针头多久换一次"));
        click(main, "控糖一年的饮食心得");
        ForumDetailActivity detail = AppDriver.follow(main, ForumDetailActivity.class);
        waitForText(detail, "学习了，谢谢分享经验！");
        assertTrue(AppDriver.texts(detail).contains("糖友小李"));
    }
}
