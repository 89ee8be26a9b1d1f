/*
 * Logs users in by the saved-account path, opens the main screen and walks the Me tab to the
 * friend circle, homepages and messages. Other users act straight on stubs/server through session
 * and call, as another device would. row and shown walk the view tree by hand and skip any view
 * that isn't VISIBLE. row returns only a direct child of a RecyclerView, so clickRow and
 * clickedRow work on RecyclerView rows. Follows changed on the server affect later tests, so the
 * test that unfollows 糖友小张 has him approve the follow again.
 */
package cn.valrara.tangbang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.json.JSONObject;

import java.util.Arrays;

import stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.valrara.tangbang.activity.FragmentTitleActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.MessageFollowActivity;
import cn.valrara.tangbang.activity.NotifyReplyActivity;
import cn.valrara.tangbang.activity.UserDetailActivity;
import cn.valrara.tangbang.activity.UserTopicActivity;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.widget.NewMessageDot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another user's homepage, the friend circle, messages and notifications. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /** Logs in with the saved account the way UserManager does at start, then opens the main screen. */
    static MainActivity login(String phone) {
        // reset starts from no user; idleFor(0) then runs whatever is already queued before the
        // preferences are written.
        AppDriver.reset();
        AppDriver.idleFor(0);
        PrefHelper.putString2(RuntimeEnvironment.getApplication(), "prefs_account", phone);
        PrefHelper.putString2(RuntimeEnvironment.getApplication(), "prefs_password", "123456");
        UserManager.loginWithSavedAccount();
        // The wait covers both the login and the loading of the user's profile, so screens see a
        // nickname.
        AppDriver.idleUntil(() -> UserManager.getCurrentUser().isLogin() && UserManager.getCurrentUser().nick_name != null);
        return AppDriver.start(MainActivity.class, new Intent());
    }

    /** Clicks the visible list row that shows the text. */
    static void clickRow(Activity activity, String text) {
        // Waits until a visible RecyclerView row holds the text, then clicks that row.
        AppDriver.idleUntil(() -> row(activity.getWindow().getDecorView(), text) != null);
        row(activity.getWindow().getDecorView(), text).performClick();
    }

    /**
     * Returns the activity so the click can sit inside AppDriver.follow.
     */
    static <T extends Activity> T clickedRow(T activity, String text) {
        clickRow(activity, text);
        return activity;
    }

    static View row(View view, String text) {
        // Hidden subtrees are skipped, and a leaf view can't be a row.
        if (view.getVisibility() != View.VISIBLE || !(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A match counts only as a direct child of a RecyclerView; other groups are searched
            // further down.
            if (view instanceof RecyclerView && AppDriver.texts(child).contains(text)) return child;
            View found = row(child, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Logs the user in straight at stubs/server, as another device would; returns the session key. */
    static String session(String phone) throws Exception {
        // The server time is the login's token, and the password sent is md5(md5("123456") +
        // time).
        String time = ((JSONObject) call("others/server_info", null)).getString("server_time");
        return ((JSONObject) call("users/login", null, "phone", phone, "token", time,
                "password", StubServer.md5(StubServer.md5("123456") + time))).getString("user_session_key");
    }

    /** Calls a stubs/server endpoint with the session key and name/value pairs; returns its data. */
    static Object call(String path, String key, String... params) throws Exception {
        StubServer.Request request = new StubServer.Request();
        // A null key calls the route without a session, as the login steps above do.
        if (key != null) request.params.put("user_session_key", key);
        for (int i = 0; i < params.length; i += 2) request.params.put(params[i], params[i + 1]);
        // Holds the StubServer class lock while the route runs, so it never runs alongside other
        // code that takes the same lock.
        synchronized (StubServer.class) {
            return StubServer.ROUTES.get(path).handle(request);
        }
    }

    static FragmentTitleActivity friendCircle(MainActivity main) {
        main.findViewById(R.id.indicator_four).performClick();
        // 我的好友 is a row on the Me tab and opens the friend circle.
        clickRow(main, "我的好友");
        return AppDriver.follow(main, FragmentTitleActivity.class);
    }

    @Test
    public void friendCircleListsFollowsAndFansAndOpensAHomepage() {
        FragmentTitleActivity circle = friendCircle(login("13800000001"));
        // The first list shows both users; 糖友小张 appears only there, not among the fans.
        AppDriver.idleUntil(() -> row(circle.getWindow().getDecorView(), "糖友小张") != null);
        assertNotNull(row(circle.getWindow().getDecorView(), "糖友小李"));
        circle.findViewById(R.id.friend_fans).performClick();
        View lists = circle.findViewById(R.id.friend_container);
        // After switching to fans, 糖友小李 stays while 糖友小张 leaves.
        AppDriver.idleUntil(() -> row(lists, "糖友小李") != null && row(lists, "糖友小张") == null);
        UserDetailActivity home = AppDriver.follow(clickedRow(circle, "糖友小李"), UserDetailActivity.class);
        // 取消关注 shows the homepage has loaded for a user this account follows.
        AppDriver.idleUntil(() -> AppDriver.texts(home).contains("取消关注"));
        assertTrue(AppDriver.texts(home).containsAll(Arrays.asList("糖友小李", "示例号:800002", "Ta的粉丝", "私信")));
    }

    @Test
    public void homepageListsTheUsersTopicsAndFollowsAndUnfollows() throws Exception {
        UserDetailActivity home = AppDriver.follow(clickedRow(friendCircle(login("13800000001")), "糖友小张"), UserDetailActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(home).contains("取消关注"));
        clickRow(home, "Ta的话题");
        FragmentTitleActivity topics = AppDriver.follow(home, FragmentTitleActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(topics).containsAll(Arrays.asList("控糖一年", "周末爬山")));
        // The topic lists screen is started directly for user 10003, the same user whose homepage
        // is open.
        UserTopicActivity lists = AppDriver.start(UserTopicActivity.class, new Intent().putExtra("userId", "10003"));
        AppDriver.click(lists, "Ta收藏的帖子");
        FragmentTitleActivity favourites = AppDriver.follow(lists, FragmentTitleActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(favourites).contains("周末爬山"));

        Button follow = (Button) home.findViewById(R.id.follow_button);
        // The first click unfollows, and the button then asks to follow.
        follow.performClick();
        AppDriver.idleUntil(() -> follow.getText().toString().equals("查看更多帖子请点击关注"));
        String zhang = session("13800000003");
        follow.performClick();
        // Clicking again sends a follow request, which now waits for his answer.
        AppDriver.idleUntil(() -> follow.getText().toString().equals("等待对方回复"));
        follow.performClick();
        AppDriver.idleFor(100);
        // A third click only repeats that the request is already sent.
        assertEquals("已申请关注对方", AppDriver.toast());
        // 糖友小张 agrees on his phone: 糖友小王 follows him again, as the other tests expect
        call("friends/pass_user_follow", zhang, "user_id", "10001");
    }

    /** From the Me tab's message icon to the messages, then the row with the name (系统通知, 话题通知...) opened. */
    static NotifyReplyActivity messages(MainActivity main, String name) {
        main.findViewById(R.id.indicator_four).performClick();
        // The toolbar icon is looked up among visible views, since another view may carry the same
        // id.
        AppDriver.idleUntil(() -> shown(main.getWindow().getDecorView(), R.id.toolbar_left_img) != null);
        shown(main.getWindow().getDecorView(), R.id.toolbar_left_img).performClick();
        FragmentTitleActivity messages = AppDriver.follow(main, FragmentTitleActivity.class);
        clickRow(messages, name);
        return AppDriver.follow(messages, NotifyReplyActivity.class);
    }

    /** Whether the Me tab's radio draws its dot (its paint is then not transparent). */
    static boolean meDot(Activity main) throws Exception {
        java.lang.reflect.Field paint = NewMessageDot.class.getDeclaredField("mPaint");
        paint.setAccessible(true);
        // The Me tab's view is a NewMessageDot, whose private paint decides the dot's colour.
        return ((Paint) paint.get(main.findViewById(R.id.indicator_four))).getColor() != Color.TRANSPARENT;
    }

    /** The visible view with the id. */
    static View shown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void followRequestsArriveAsANoticeWithTheDotAndAreApproved() throws Exception {
        MainActivity main = login("13800000002");
        // Users 13800000004 and 13800000003 each request to follow user 10002, the account logged
        // in here.
        call("friends/follow_user", session("13800000004"), "user_id", "10002");
        call("friends/follow_user", session("13800000003"), "user_id", "10002");
        AppDriver.idleUntil(() -> meDot(main));
        main.findViewById(R.id.indicator_four).performClick();
        AppDriver.idleUntil(() -> shown(main.getWindow().getDecorView(), R.id.toolbar_left_img) != null);
        ImageView icon = (ImageView) shown(main.getWindow().getDecorView(), R.id.toolbar_left_img);
        // With notices waiting, the toolbar shows icon_message.
        assertEquals(R.drawable.icon_message, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        FragmentTitleActivity messages = AppDriver.follow(main, FragmentTitleActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(messages).size() > 1);
        clickRow(messages, "系统通知");
        NotifyReplyActivity notices = AppDriver.follow(messages, NotifyReplyActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(notices).size() > 1);
        // a follow request's row has no details link
        assertFalse(AppDriver.texts(row(notices.getWindow().getDecorView(), "糖友小赵请求关注你，请点击查看")).contains("查看详情"));
        clickRow(notices, "糖友小赵请求关注你，请点击查看");
        MessageFollowActivity requests = AppDriver.follow(notices, MessageFollowActivity.class);
        clickRow(requests, "糖友小赵");
        // Clicking the request approves it: 糖友小赵's row turns to 已同意 while 糖友小张's row still shows
        // 请求关注.
        AppDriver.idleUntil(() -> AppDriver.texts(row(requests.getWindow().getDecorView(), "糖友小赵")).contains("已同意"));
        assertTrue(AppDriver.texts(row(requests.getWindow().getDecorView(), "糖友小张")).contains("请求关注"));
    }

    @Test
    public void ownPageOffersNoFollowAndAnEmptyListShowsTheEmptyView() throws Exception {
        FragmentTitleActivity circle = friendCircle(login("13800000004"));
        circle.findViewById(R.id.friend_fans).performClick();
        // This user has no fans, so the fans list shows its empty view.
        AppDriver.idleUntil(() -> shown(circle.findViewById(R.id.friend_container), R.id.empty_view) != null);
        // Without a userId the homepage shows the logged-in user's own page, titled 个人中心.
        UserDetailActivity own = AppDriver.start(UserDetailActivity.class, new Intent());
        AppDriver.idleUntil(() -> AppDriver.texts(own).contains("个人中心"));
        // On one's own page the follow button is gone and there is no 私信.
        assertEquals(View.GONE, own.findViewById(R.id.follow_button).getVisibility());
        assertFalse(AppDriver.texts(own).contains("私信"));
    }
}
