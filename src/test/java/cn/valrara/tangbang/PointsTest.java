/*
 * Robolectric tests that drive the app's points screens, the shop, the medal wall and the invite
 * flow against StubServer, which is started once per class. Each test logs in through AppDriver,
 * moves between screens by clicking views and following the activities they start, and waits with
 * idleUntil on either visible texts or the user records in StubServer.users. The points helper
 * reads a balance straight from those records. The call helper invokes a StubServer route directly
 * with the current session token, and signedIn builds on call. Tests that check a points change
 * first read a balance and then compare against that value.
 */
package cn.valrara.tangbang;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;

import cn.valrara.tangbang.activity.FragmentTitleActivity;
import cn.valrara.tangbang.activity.GoodsAddressActivity;
import cn.valrara.tangbang.activity.GoodsDetailActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.MedalDetailActivity;
import cn.valrara.tangbang.activity.MedalRulesActivity;
import cn.valrara.tangbang.activity.MyShareEarnPointsActivity;
import cn.valrara.tangbang.activity.MissionProcessActivity;
import cn.valrara.tangbang.activity.WebViewActivity;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Earning points, the points shop, medals, inviting friends. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1000dp") // a phone's height: the shop's header and goods all show
public class PointsTest {

    /**
     * Runs once before any test. The URLs asserted below are built from this property, so it must
     * be set before the first screen loads anything.
     */
    @org.junit.BeforeClass
    public static void server() throws Exception {
        System.setProperty("api.server", StubServer.start());
    }

    /**
     * Reads the balance from StubServer's record for the user id rather than from the screen.
     * optInt gives 0 when the record has no "points" field.
     */
    static int points(String id) {
        return StubServer.users.get(id).optInt("points");
    }

    /** Whether the logged-in user's sign-in task is done today, as the server has it. */
    static boolean signedIn() throws Exception {
        // Status 2 counts as done. getJSONArray and getJSONObject throw if the reply lacks "tasks"
        // or the list is empty, so this only works once the route answers with at least one task.
        return ((JSONObject) call("tasks/list_user_task")).getJSONArray("tasks").getJSONObject(0).getInt("status") == 2;
    }

    /** What stubs/server answers the logged-in user at the path. */
    static Object call(String path) throws Exception {
        // The request carries only the session key, so routes that need more parameters can't be
        // reached this way.
        StubServer.Request r = new StubServer.Request();
        r.params.put("user_session_key", cn.valrara.tangbang.update.UserManager.getUserToken());
        // Returns the route's reply as the handler produced it; callers cast it to JSONObject
        // themselves.
        return StubServer.ROUTES.get(path).handle(r);
    }

    @Test
    public void earnPoints() throws Exception {
        // Read before logging in, so the automatic sign-in that follows shows as exactly +5: a
        // balance of 100 must reach 105.
        final int before = points("10301");
        MainActivity main = AppDriver.loggedIn("13800000301", "123456");
        // HomeFragment signs in on its own: task 1 adds its points once a day
        AppDriver.idleUntil(() -> points("10301") == before + 5);
        AppDriver.idleUntil(() -> "完成签到任务，获取5积分".equals(ShadowToast.getTextOfLatestToast()));
        // indicator_four is the tab whose screen holds the 我的积分 entry.
        main.findViewById(R.id.indicator_four).performClick();
        AppDriver.click(main, "我的积分");
        final MissionProcessActivity tasks = AppDriver.follow(main, MissionProcessActivity.class);
        // the points and the tasks' states come in replies of their own, in either order
        AppDriver.idleUntil(() -> AppDriver.texts(tasks).containsAll(java.util.Arrays.asList("发表话题", String.valueOf(before + 5), "签到", "已完成")));
        // The tasks screen's toolbar action opens the points rules as a web page.
        shadowOf(tasks).clickMenuItem(R.id.action_right);
        WebViewActivity rules = AppDriver.follow(tasks, WebViewActivity.class);
        String url = shadowOf((WebView) rules.findViewById(R.id.webview)).getLastLoadedUrl();
        // The rules page is loaded from the server set in the property, under
        // /im/item/integral_rule.html.
        assertEquals(System.getProperty("api.server") + "/im/item/integral_rule.html", url);
    }

    @Test
    public void exchangeGoodsAndSeeTheRecord() throws Exception {
        MainActivity main = AppDriver.loggedIn("13800000001", "123456");
        // Waits for the balance to reach at least 55 before taking before, so points added at
        // login don't enter the later -50 comparison.
        AppDriver.idleUntil(() -> points("10001") >= 55);
        final int before = points("10001");
        main.findViewById(R.id.indicator_three).performClick();
        // The shop tab shows both a product name and the user's balance, and each can arrive
        // separately.
        AppDriver.idleUntil(() -> AppDriver.texts(main).contains("血糖仪") && AppDriver.texts(main).contains(String.valueOf(before)));
        // At least one product in the shop's list shows the sold-out label.
        assertTrue(AppDriver.texts(main).contains("已兑完"));
        AppDriver.click(main, "血糖试纸");
        GoodsDetailActivity detail = AppDriver.follow(main, GoodsDetailActivity.class);
        // The detail screen loads the product page with the product's id in the query string.
        assertEquals(System.getProperty("api.server") + "/im/item/item_details.html?id=1", shadowOf((WebView) detail.findViewById(R.id.webview_goods)).getLastLoadedUrl());
        AppDriver.click(detail, "兑换");
        GoodsAddressActivity address = AppDriver.follow(detail, GoodsAddressActivity.class);
        ((EditText) address.findViewById(R.id.goods_contact_edit)).setText("王先生");
        ((EditText) address.findViewById(R.id.goods_phone_edit)).setText("13800000001");
        ((EditText) address.findViewById(R.id.goods_address_edit)).setText("北京市朝阳区1号");
        shadowOf(address).clickMenuItem(R.id.action_right);
        // An exchange costs 50: a before of 105 must drop to 55.
        AppDriver.idleUntil(() -> points("10001") == before - 50);
        AppDriver.idleUntil(() -> AppDriver.texts(AppDriver.dialog()).toString().contains("您已成功兑换了<血糖试纸>"));
        AppDriver.click(AppDriver.dialog(), "确定");
        // Confirming the success dialog closes the address screen.
        assertTrue(address.isFinishing());

        // the records, from the shop's toolbar
        AppDriver.click(main, "兑换记录  ");
        // The toolbar entry clicked just above matches the label text including its two trailing
        // spaces.
        final FragmentTitleActivity records = AppDriver.follow(main, FragmentTitleActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(records).contains("血糖试纸"));
        // the next visit to the address screen offers the address last used
        final GoodsAddressActivity again = AppDriver.start(GoodsAddressActivity.class, new Intent().putExtra("goodsId", "2").putExtra("name", "血糖仪"));
        // The prefilled address arrives after the screen opens, so the test polls for it instead
        // of reading it at once.
        AppDriver.idleUntil(() -> "北京市朝阳区1号".equals(((EditText) again.findViewById(R.id.goods_address_edit)).getText().toString()));
    }

    /** Logs in and opens the medal wall from the points rules' menu. */
    static FragmentTitleActivity medalWall(String phone) {
        // Waits for the sign-in task before opening the wall, so the sign-in medal counts are
        // already set. The rules screen is started directly with content_id 1005 rather than
        // reached by navigation.
        AppDriver.loggedIn(phone, "123456");
        AppDriver.idleUntil(PointsTest::signedIn);
        WebViewActivity rules = AppDriver.start(WebViewActivity.class, new Intent().putExtra("content_id", 1005).putExtra("name", "积分规则"));
        shadowOf(rules).clickMenuItem(R.id.action_right);
        return AppDriver.follow(rules, FragmentTitleActivity.class);
    }

    @Test
    public void medalsWallWearAndRules() throws Exception {
        // a user who publishes nothing in other tests: no 话题达人 level yet
        final FragmentTitleActivity wall = medalWall("13800000003");
        // Each medal group shows its own earned count: one group with one medal, another with
        // none.
        AppDriver.idleUntil(() -> AppDriver.texts(wall).contains("已获得1枚") && AppDriver.texts(wall).contains("已获得0枚"));
        assertTrue(AppDriver.texts(wall).contains("签到达人"));
        // Keeps the controller so the test can drive the detail screen's lifecycle itself.
        org.robolectric.android.controller.ActivityController<MedalDetailActivity> opened = openSignMedals(wall);
        final MedalDetailActivity detail = opened.get();
        AppDriver.click(detail, "签到能手");
        // Tapping a medal not yet earned only gives a toast and changes nothing.
        assertEquals("尚未获得这枚徽章！", HealthDriver.toast());
        AppDriver.click(detail, "签到新手");
        assertEquals("设置徽章成功", HealthDriver.toast());
        opened.pause().stop().destroy(); // the worn medal is sent as the screen closes
        // The worn sign-in medal reaches the server as its level-1 image path in the user's
        // badge_image.
        AppDriver.idleUntil(() -> "badge/sign-1-light.png".equals(StubServer.users.get("10003").optString("badge_image")));
        // The wall's toolbar action opens the list of medal rules.
        shadowOf(wall).clickMenuItem(R.id.action_right);
        final MedalRulesActivity ruleList = AppDriver.follow(wall, MedalRulesActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(ruleList).contains("话题达人"));
    }

    @Test
    public void aLockedMedalTriedAfterWearingOneKeepsTheWornOne() throws Exception {
        final FragmentTitleActivity wall = medalWall("13800000004");
        AppDriver.idleUntil(() -> AppDriver.texts(wall).contains("签到达人"));
        org.robolectric.android.controller.ActivityController<MedalDetailActivity> opened = openSignMedals(wall);
        final MedalDetailActivity detail = opened.get();
        // Same steps as the test above in reverse order: the earned medal is worn first, then the
        // locked one is tried.
        AppDriver.click(detail, "签到新手");
        assertEquals("设置徽章成功", HealthDriver.toast());
        AppDriver.click(detail, "签到能手");
        assertEquals("尚未获得这枚徽章！", HealthDriver.toast());
        opened.pause().stop().destroy(); // the medal sent is the one worn, not the locked one tried last
        AppDriver.idleUntil(() -> "badge/sign-1-light.png".equals(StubServer.users.get("10004").optString("badge_image")));
    }

    @Test
    public void inviteFriendsAndSeeThem() throws Exception {
        MainActivity main = AppDriver.loggedIn("13800000001", "123456");
        main.findViewById(R.id.indicator_four).performClick();
        AppDriver.click(main, "分享赚积分");
        MyShareEarnPointsActivity share = AppDriver.follow(main, MyShareEarnPointsActivity.class);
        // A fixed wait rather than a condition, since nothing visible marks the end of the load.
        AppDriver.idleFor(1000); // the list of invitees loads as the screen opens
        share.findViewById(R.id.btn_my_friends).performClick();
        AppDriver.idleFor(100);
        // The friends dialog lists the invitees StubServer holds for user 10001.
        assertTrue(AppDriver.texts(AppDriver.dialog()).containsAll(java.util.Arrays.asList("糖友小张", "糖友小赵")));
        share.findViewById(R.id.btn_invitation_friends).performClick();
        // Choosing other apps starts a system chooser that wraps the actual send intent.
        AppDriver.click(AppDriver.dialog(), "其他应用");
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The share intent itself travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text carries a registration link with the inviter's user id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/im/activities/register/index.jsp?user_id=10001"));
    }

    /** An address with an empty field gets the screen's own answer; an exchange beyond the user's points gets the server's message. */
    @Test
    public void exchangeRules() throws Exception {
        AppDriver.loggedIn("13800000002", "123456");
        // Waits for the sign-in points to land so that before is stable for the final equality
        // check.
        AppDriver.idleUntil(PointsTest::signedIn);
        int before = points("10002");
        // Opens the address screen directly with a point price of 300 for product 2.
        GoodsAddressActivity address = AppDriver.start(GoodsAddressActivity.class, new Intent().putExtra("goodsId", "2").putExtra("name", "血糖仪").putExtra("point", 300));
        AppDriver.idleFor(500);
        ((EditText) address.findViewById(R.id.goods_contact_edit)).setText("李女士");
        ((EditText) address.findViewById(R.id.goods_phone_edit)).setText("13800000002");
        // The address field is still empty, so the screen answers with a toast of its own.
        shadowOf(address).clickMenuItem(R.id.action_right);
        assertEquals("地址不能为空", HealthDriver.toast());
        ((EditText) address.findViewById(R.id.goods_address_edit)).setText("上海市徐汇区2号");
        shadowOf(address).clickMenuItem(R.id.action_right);
        // With every field filled the request reaches the server, which refuses it for lack of
        // points.
        AppDriver.idleUntil(() -> AppDriver.texts(AppDriver.dialog()).contains("您的积分不足，无法兑换该商品"));
        AppDriver.click(AppDriver.dialog(), "确定");
        assertTrue(address.isFinishing());
        // A refused exchange changes neither the balance nor the order list.
        assertEquals(before, points("10002"));
        assertEquals(0, ((JSONObject) call("store/list_user_order")).getJSONArray("orders").length());
    }

    /** The daily sign-in counts once a day: a second start of the app the same day adds no points and no medal progress. */
    @Test
    public void signInOncePerDay() throws Exception {
        AppDriver.loggedIn("13800000002", "123456");
        AppDriver.idleUntil(PointsTest::signedIn);
        // Extra idle time lets any late replies from the first start finish before the balance is
        // read.
        AppDriver.idleFor(500);
        int once = points("10002");
        // A second login on the same day runs the automatic sign-in again.
        MainActivity main = AppDriver.loggedIn("13800000002", "123456");
        AppDriver.idleFor(1500);
        // After the second start the balance must still equal the first start's value.
        assertEquals(once, points("10002"));
        main.findViewById(R.id.indicator_four).performClick();
        AppDriver.click(main, "我的积分");
        final MissionProcessActivity tasks = AppDriver.follow(main, MissionProcessActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(tasks).contains("已完成"));
        WebViewActivity rules = AppDriver.start(WebViewActivity.class, new Intent().putExtra("content_id", 1005).putExtra("name", "积分规则"));
        shadowOf(rules).clickMenuItem(R.id.action_right);
        final FragmentTitleActivity wall = AppDriver.follow(rules, FragmentTitleActivity.class);
        // The sign-in medal count stays at one after the second start.
        AppDriver.idleUntil(() -> AppDriver.texts(wall).contains("已获得1枚"));
    }

    /** Taps 签到达人 on the medal wall and opens the medal screen that the wall starts. */
    private static org.robolectric.android.controller.ActivityController<MedalDetailActivity> openSignMedals(FragmentTitleActivity wall) {
        // The wall only starts the medal screen; Robolectric doesn't launch it on its own.
        AppDriver.click(wall, "签到达人");
        AppDriver.idleFor(100);
        org.robolectric.android.controller.ActivityController<MedalDetailActivity> opened =
                org.robolectric.Robolectric.buildActivity(MedalDetailActivity.class, shadowOf(wall).getNextStartedActivity()).setup();
        // Returns only after the medal names have loaded, so callers can click them at once.
        AppDriver.idleUntil(() -> AppDriver.texts(opened.get()).contains("签到能手"));
        return opened;
    }
}
