package cn.valrara.tangbang;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.MissionProcessActivity;
import cn.valrara.tangbang.activity.WebViewActivity;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs #30-#33: earning points, the points shop, medals, inviting friends. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    @org.junit.BeforeClass
    public static void server() throws Exception {
        System.setProperty("api.server", StubServer.start());
    }

    static int points(String id) {
        return StubServer.users.get(id).optInt("points");
    }

    @Test
    public void earnPoints() throws Exception {
        final int before = points("10001");
        MainActivity main = AppDriver.loggedIn("13800000001", "123456");
        // HomeFragment signs in on its own: task 1 adds its points once a day
        AppDriver.idleUntil(() -> points("10001") == before + 5);
        AppDriver.idleUntil(() -> "完成签到任务，获取5积分".equals(ShadowToast.getTextOfLatestToast()));
        main.findViewById(R.id.indicator_four).performClick();
        AppDriver.click(main, "我的积分");
        final MissionProcessActivity tasks = AppDriver.follow(main, MissionProcessActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(tasks).contains("发表话题"));
        assertTrue(AppDriver.texts(tasks).contains(String.valueOf(before + 5)));
        assertTrue(AppDriver.texts(tasks).contains("签到"));
        shadowOf(tasks).clickMenuItem(R.id.action_right);
        WebViewActivity rules = AppDriver.follow(tasks, WebViewActivity.class);
        String url = shadowOf((WebView) rules.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url.endsWith("/im/item/integral_rule.html"));
    }
}
