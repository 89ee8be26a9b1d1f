/*
 * Tests the forum tab, a topic's detail screen and its replies, and holds the helpers that
 * ForumPublishTest and other tests reuse. login reproduces the app's password login and waits for
 * the user data before MainActivity starts. click, replyMenu and topicMenu find views by their
 * visible text and walk up to something clickable. picture, picked and answer fake what the
 * gallery or the camera would return. shown and post call the stub server's route handlers
 * in-process with the current session key, so assertions read the server's state directly instead
 * of the screen. Every test ends with AppDriver.reset, because the login lives in statics.
 */
package cn.valrara.tangbang;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import stubs.server.ForumRoutes;
import stubs.server.StubServer;

import cn.valrara.tangbang.activity.ChatActivity;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.UserDetailActivity;
import cn.valrara.tangbang.activity.ImageActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.NotifyReplyActivity;
import cn.valrara.tangbang.activity.PublishForumActivity;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.fragment.BaseRecyclerListFragment;
import com.support.libs.volley.listener.ApiResponseListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forum: the forum tab, a topic and its replies, publishing and drafts, my posts. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    /** The app keeps the logged-in user's prefs in statics, past the end of a test: later tests start from no login. */
    @After
    public void logOut() {
        AppDriver.reset();
    }

    /** Logs in the way LoginFragment does (server_info, then UserManager.loginWithPassword) and starts MainActivity. */
    static MainActivity login(final String phone, String userId) {
        // Resetting first drops any earlier login, so the wait below sees only this user's id.
        AppDriver.reset();
        // The server time from server_info is passed into loginWithPassword, together with the
        // fixed test password. onFail does nothing, so a failed request just leaves the wait below
        // polling.
        TangApi.getServerInfo(TangApp.context, new ApiResponseListener() {
            public void onResponse(JSONObject result, Map<String, String> params) {
                UserManager.loginWithPassword(TangApp.context, phone, "123456", result.optJSONObject("data").optString("server_time"));
            }

            public void onFail(String error) {
            }
        });
        // The login is ready once the stored user id matches and the user's nickname has been
        // loaded.
        AppDriver.idleUntil(() -> userId.equals(UserManager.getUserId()) && UserManager.getCurrentUser().nick_name != null);
        return AppDriver.start(MainActivity.class, new Intent(TangApp.context, MainActivity.class));
    }

    /** Clicks the first clickable view that holds (or is) the visible text. */
    static void click(Activity activity, String text) {
        // Fails with the list of visible texts when the text is missing, rather than letting the
        // View overload reach a null view.
        if (AppDriver.find(activity.getWindow().getDecorView(), text) == null) throw new AssertionError(text + " not in " + AppDriver.texts(activity));
        click(activity.getWindow().getDecorView(), text);
    }

    /** Opens the menu of the reply row that shows the text and picks the entry. */
    static void replyMenu(Activity activity, String reply, String entry) {
        View row = AppDriver.find(activity.getWindow().getDecorView(), reply);
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (View) row.getParent();
        row.findViewById(R.id.reply_report).performClick();
        // The entry is picked from whichever dialog opened last, which is the menu the button just
        // showed.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry);
    }

    static void click(View root, String text) {
        View view = AppDriver.find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // The 100 ms idle lets the work posted by the click run before the caller looks at the
        // screen.
        AppDriver.idleFor(100);
    }

    /** The topic as stubs/server's show_topic returns it to the user. */
    static JSONObject shown(String topicId, String userId) throws Exception {
        // Builds a request by hand and calls the show_topic route handler directly, with no HTTP.
        // What it answers depends on the session key of whoever is logged in.
        StubServer.Request request = new StubServer.Request();
        request.params.put("topic_id", topicId);
        request.params.put("user_session_key", UserManager.getUserToken());
        return (JSONObject) StubServer.ROUTES.get("topics/show_topic").handle(request);
    }


    /** Opens the forum tab and the topic with the title. */
    static ForumDetailActivity open(MainActivity main, String title) {
        main.findViewById(R.id.indicator_two).performClick();
        // The newest topics come first, so older ones have to be scrolled into view before they
        // can be clicked.
        scrollTo(main, title);
        click(main, title);
        ForumDetailActivity detail = AppDriver.follow(main, ForumDetailActivity.class);
        waitForText(detail, title);
        return detail;
    }

    /** A picture on the device, as the gallery or the camera leaves one. */
    static File picture(String path) throws Exception {
        File file = new File(path);
        // mkdirs creates missing parent directories, and the FileOutputStream replaces any file
        // already at the path.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40x30 bitmap compressed as JPEG at quality 90 gives a real, decodable image file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Answers the activity the screen started for a result, as the picker (or camera, with null data) would. */
    static Intent answer(Activity activity, String expected, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Picker intents name a component, and the camera intent has only an action, so expected
        // is compared with the class name or, failing that, the action.
        assertEquals(expected, started.intent.getComponent() == null ? started.intent.getAction() : started.intent.getComponent().getClassName());
        // Robolectric does not run the started activity, so RESULT_OK and the data are delivered
        // here. The 300 ms idle lets the screen handle them.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        AppDriver.idleFor(300);
        return started.intent;
    }

    static Intent picked(File file) {
        // The result carries select_result with a one-path list, the shape the picker returns.
        return new Intent().putStringArrayListExtra("select_result", new ArrayList<String>(Arrays.asList(file.getPath())));
    }

    static <T extends View> T first(View view, Class<T> type) {
        // Depth-first and in pre-order, so the first match in child order wins. Only the view's
        // own visibility is checked, not that of its parents. Returns null when nothing matches.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Scrolls the forum tab's list down until it shows the title, as a user looks for an older topic (the newest come first). */
    static void scrollTo(MainActivity main, String title) {
        // Each poll steps scrollToPosition through every position from 0, idling 50 ms per step so
        // rows can bind, and stops as soon as the title is on screen. A missing forum container or
        // list skips the loop until the next poll.
        AppDriver.idleUntil(() -> {
            View forum = main.findViewById(R.id.forum_container);
            RecyclerView list = forum == null ? null : (RecyclerView) PeopleTest.shown(forum, R.id.my_list);
            for (int i = 0; list != null && i < list.getAdapter().getItemCount() && !AppDriver.texts(main).contains(title); i++) {
                list.scrollToPosition(i);
                AppDriver.idleFor(50);
            }
            return AppDriver.texts(main).contains(title);
        });
    }

    static void waitForText(final Activity activity, final String text) {
        // Polls until any visible text of the activity equals the text exactly.
        AppDriver.idleUntil(() -> AppDriver.texts(activity).contains(text));
    }

    @Test
    public void forumTabShowsSectionsAndOpensATopic() {
        MainActivity main = login("13800000001", "10001");
        main.findViewById(R.id.indicator_two).performClick();
        scrollTo(main, "胰岛素笔针头多久换一次");
        // Both topics are reached by scrolling the default list. The two texts asserted as absent
        // do not appear there.
        scrollTo(main, "控糖一年的饮食心得");
        assertFalse(AppDriver.texts(main).contains("空腹血糖偏高怎么办？") || AppDriver.texts(main).contains("置顶"));
        // The filter tab keeps the first topic and drops the needle question.
        click(main, "精华");
        waitForText(main, "控糖一年的饮食心得");
        assertFalse(AppDriver.texts(main).contains("胰岛素笔针头多久换一次"));
        click(main, "控糖一年的饮食心得");
        ForumDetailActivity detail = AppDriver.follow(main, ForumDetailActivity.class);
        waitForText(detail, "学习了，谢谢分享经验！");
        assertTrue(AppDriver.texts(detail).contains("糖友小李"));
    }

    @Test
    public void readATopicReplyLikeAndDeleteOwnReply() throws Exception {
        ForumDetailActivity detail = open(login("13800000002", "10002"), "胰岛素笔针头多久换一次");
        // The like count is read before the tap, so the expected label below is that count plus
        // one.
        int likes = shown("502", "10002").getJSONObject("topic").getInt("like_num");
        ((EditText) detail.findViewById(R.id.input_edit)).setText("我一般三天换一次针头");
        detail.findViewById(R.id.input_commit).performClick();
        waitForText(detail, "我一般三天换一次针头");
        assertTrue(ShadowToast.showedToast("完成回复话题任务，获取2积分"));
        detail.findViewById(R.id.forum_like_layout).performClick();
        waitForText(detail, (likes + 1) + "点赞 ");
        JSONObject topic = shown("502", "10002");
        assertEquals(1, topic.getJSONObject("topic").getInt("liked"));
        // Replies come back oldest first, so the last one is the reply just posted, and its id is
        // kept to prove the deletion later.
        String replyId = topic.getJSONArray("replies").getJSONObject(topic.getJSONArray("replies").length() - 1).getString("id");
        replyMenu(detail, "我一般三天换一次针头", "点赞");
        // Liking a reply is asserted through the server: the wait holds until some reply in topic
        // 502 has is_supported set to 1.
        AppDriver.idleUntil(() -> shown("502", "10002").getJSONArray("replies").toString().contains("\"is_supported\":1"));
        replyMenu(detail, "我一般三天换一次针头", "删除");
        AppDriver.idleUntil(() -> !AppDriver.texts(detail).contains("我一般三天换一次针头"));
        assertFalse(shown("502", "10002").toString().contains(replyId));
        // the topic's author finds the reply under 话题通知 and opens the topic from it
        NotifyReplyActivity notices = PeopleTest.messages(login("13800000001", "10001"), "话题通知");
        waitForText(notices, "我一般三天换一次针头");
        assertTrue(AppDriver.texts(notices).containsAll(Arrays.asList("糖友小李", "胰岛素笔针头多久换一次")));
        PeopleTest.clickRow(notices, "我一般三天换一次针头");
        assertEquals("502", AppDriver.follow(notices, ForumDetailActivity.class).getIntent().getStringExtra("topic_id"));
    }

    @Test
    public void editOwnTopicAndSaveIt() throws Exception {
        ForumDetailActivity detail = open(login("13800000001", "10001"), "胰岛素笔针头多久换一次");
        waitForText(detail, "说明书写一次一换，大家实际多久换？");
        detail.findViewById(R.id.toolbar_right_img1).performClick();
        // The topic menu is a PopupWindow, which Robolectric tracks on the application's shadow,
        // not on the activity's.
        click(org.robolectric.Shadows.shadowOf(TangApp.instance).getLatestPopupWindow().getContentView(), "编辑");
        PublishForumActivity edit = AppDriver.follow(detail, PublishForumActivity.class);
        EditText body = (EditText) edit.findViewById(R.id.topic_edit);
        assertEquals("说明书写一次一换，大家实际多久换？", body.getText().toString());
        body.setText("说明书写一次一换，我现在每天换一次，大家实际多久换？");
        edit.findViewById(R.id.tv_right_public).performClick();
        AppDriver.idleUntil(edit::isFinishing);
        JSONObject topic = shown("502", "10001").getJSONObject("topic");
        assertEquals("说明书写一次一换，我现在每天换一次，大家实际多久换？", new JSONObject(topic.getString("content")).getString("text"));
        assertEquals("胰岛素笔针头多久换一次", topic.getString("title"));
    }

    @Test
    public void emptyReplyIsRefusedAndOthersRepliesOfferReportNotDelete() throws Exception {
        ForumDetailActivity detail = open(login("13800000002", "10002"), "控糖一年的饮食心得");
        waitForText(detail, "学习了，谢谢分享经验！");
        // The reply count is taken first, so the refused empty reply can be shown to add nothing
        // on the server.
        int replies = shown("501", "10002").getJSONArray("replies").length();
        detail.findViewById(R.id.input_commit).performClick();
        // Sending with an empty input first asks for confirmation, and only confirming leads to
        // the refusal toast.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        AppDriver.idleFor(500);
        assertEquals("发送内容不能为空", AppDriver.toast());
        assertEquals(replies, shown("501", "10002").getJSONArray("replies").length());
        replyMenu(detail, "学习了，谢谢分享经验！", "取消");
        // After the cancel entry the same sheet is still returned as the latest dialog, so its
        // entries can be checked: report is offered, delete is not.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppDriver.find(sheet, "举报") != null);
        assertTrue(AppDriver.find(sheet, "删除") == null);
    }

    @Test
    public void replyWithAnEmojiAndAPictureThenViewThePicture() throws Exception {
        ForumDetailActivity detail = open(login("13800000002", "10002"), "胰岛素笔针头多久换一次");
        detail.findViewById(R.id.input_emo).performClick();
        AppDriver.idleFor(100);
        // The first visible GridView in the input panel is the emoji grid, and item 0 is clicked
        // without a view.
        GridView faces = first(detail.findViewById(R.id.input_panel), GridView.class);
        faces.performItemClick(null, 0, 0);
        EditText input = (EditText) detail.findViewById(R.id.input_edit);
        String face = input.getText().toString();
        // An emoji is put into the input as a code in square brackets, which the reply text must
        // keep in front of what is typed.
        assertTrue(face, face.startsWith("[") && face.endsWith("]"));
        input.append("我用的是这种针头");
        detail.findViewById(R.id.keyboard_send).performClick();
        AppDriver.idleFor(100);
        detail.findViewById(R.id.ib_input_pic).performClick();
        answer(detail, MultiImageSelectorActivity.class.getName(), picked(picture(TangApp.context.getCacheDir() + "/gallery/needle.jpg")));
        detail.findViewById(R.id.input_commit).performClick();
        // The input empties once the reply is sent. Both that and the presence of replies on the
        // server are awaited before the last reply is read.
        AppDriver.idleUntil(() -> input.length() == 0 && shown("502", "10002").has("replies"));
        waitForText(detail, face + "我用的是这种针头");
        JSONArray replies = shown("502", "10002").getJSONArray("replies");
        JSONObject content = new JSONObject(replies.getJSONObject(replies.length() - 1).getString("content"));
        assertEquals(face + "我用的是这种针头", content.getString("text"));
        String url = content.getJSONArray("images").getJSONObject(0).getString("url");
        // The picture was uploaded: its url starts with the stub server's address and /files/.
        assertTrue(url, url.startsWith(StubServer.start() + "/files/"));
        View row = AppDriver.find(detail.getWindow().getDecorView(), face + "我用的是这种针头");
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (View) row.getParent();
        row.findViewById(R.id.reply_image1).performClick();
        // Tapping the row's picture starts ImageActivity with the picture's url as an extra. The
        // test starts it from that intent, since Robolectric does not.
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), viewer.getComponent().getClassName());
        ImageActivity images = AppDriver.start(ImageActivity.class, viewer);
        assertEquals(url, viewer.getStringExtra("url"));
        assertFalse(images.isFinishing());
    }

    @Test
    public void aPictureKeepsTheSendButtonWhenTheTextIsCleared() throws Exception {
        ForumDetailActivity detail = open(login("13800000002", "10002"), "胰岛素笔针头多久换一次");
        // keyboard_send is pressed before a picture is picked, as in the reply test above.
        detail.findViewById(R.id.keyboard_send).performClick();
        AppDriver.idleFor(100);
        detail.findViewById(R.id.ib_input_pic).performClick();
        answer(detail, MultiImageSelectorActivity.class.getName(), picked(picture(TangApp.context.getCacheDir() + "/gallery/pen.jpg")));
        EditText input = (EditText) detail.findViewById(R.id.input_edit);
        input.setText("针头");
        input.setText("");
        // Once a picture is attached, clearing the text keeps the send button and leaves
        // forum_input_layout hidden.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.input_commit).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.forum_input_layout).getVisibility());
    }

    /** The picture viewer: a finger dragged over the picture moves the picture along with it. */
    @Test
    public void dragThePictureInTheViewer() throws Exception {
        File needle = picture(TangApp.context.getCacheDir() + "/gallery/needle.jpg");
        ImageActivity images = AppDriver.start(ImageActivity.class, new Intent(TangApp.context, ImageActivity.class)
                .putExtra(ImageActivity.IMAGE_LOCAL_PATH, needle.getPath()).putExtra(ImageActivity.EXTRA_LOCAL, true));
        AppDriver.idleFor(300);
        // The first visible ImageView in the pager is the displayed picture, loaded during the 300
        // ms idle.
        android.widget.ImageView picture = first(images.findViewById(R.id.pager), android.widget.ImageView.class);
        long now = android.os.SystemClock.uptimeMillis();
        // Both events share one down time, and the move goes from (100,100) to (100,160), 60
        // pixels down with no sideways move.
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        float[] before = new float[9];
        picture.getImageMatrix().getValues(before);
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, 100, 160, 0));
        float[] after = new float[9];
        picture.getImageMatrix().getValues(after);
        // The drag shows in the picture's matrix: its Y translation rises by 60 (within 0.5) and X
        // is not checked.
        assertEquals(60f, after[android.graphics.Matrix.MTRANS_Y] - before[android.graphics.Matrix.MTRANS_Y], 0.5f);
    }

    /** Calls a stubs/server forum endpoint as the logged-in user. */
    static JSONObject post(String path, String... params) throws Exception {
        StubServer.Request request = new StubServer.Request();
        // The session key is added first, so a key passed among the params would replace it.
        request.params.put("user_session_key", UserManager.getUserToken());
        // params alternate name and value, read two at a time.
        for (int i = 0; i < params.length; i += 2) request.params.put(params[i], params[i + 1]);
        return (JSONObject) StubServer.ROUTES.get(path).handle(request);
    }

    static void topicMenu(ForumDetailActivity detail, String entry) {
        android.widget.ImageView menu = (android.widget.ImageView) detail.findViewById(R.id.toolbar_right_img1);
        // The menu icon must be visible with an image before it is clicked, so a hidden menu fails
        // here rather than clicking nothing.
        assertTrue(menu.isShown() && menu.getDrawable() != null);
        menu.performClick();
        click(shadowOf(TangApp.instance).getLatestPopupWindow().getContentView(), entry);
    }

    @Test
    public void jumpToTheLastPageOfReplies() throws Exception {
        MainActivity main = login("13800000001", "10001");
        // Adding a whole page's worth of replies to topic 501 on top of the one it already has
        // pushes the replies onto a second page, so the page dialog shows a maximum of 2.
        int perPage = BaseRecyclerListFragment.ITEMS_NUM_PER_PAGE;
        for (int i = 1; i <= perPage; i++) PeopleTest.call("topics/reply_topic", UserManager.getUserToken(), "topic_id", "501", "content", "{\"text\":\"补充第" + i + "条\"}");
        ForumDetailActivity detail = open(main, "控糖一年的饮食心得");
        waitForText(detail, "学习了，谢谢分享经验！");
        topicMenu(detail, "跳页");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("2", ((TextView) dialog.findViewById(R.id.tv_max_page)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_page_number)).setText("3");
        dialog.findViewById(R.id.btn_right).performClick();
        assertEquals("跳转页数不能超过最大页数！", AppDriver.toast());
        topicMenu(detail, "跳页");
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.et_page_number)).setText("2");
        dialog.findViewById(R.id.btn_right).performClick();
        // After the jump to page 2, a late added reply shows and the topic's original reply is
        // gone, so the list holds page 2 only.
        waitForText(detail, "补充第" + (perPage - 1) + "条");
        assertFalse(AppDriver.texts(detail).contains("学习了，谢谢分享经验！"));
    }

    @Test
    public void reportChatWithVisitAndShareTheAuthorOfATopic() throws Exception {
        ForumDetailActivity detail = open(login("13800000001", "10001"), "控糖一年的饮食心得");
        topicMenu(detail, "举报");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "广告骚扰");
        AppDriver.idleUntil(() -> "举报成功".equals(AppDriver.toast()));
        // The stub server collects reports in ForumRoutes.reports, and the last one is the report
        // just made. It names the topic's author (10002), the topic and the chosen reason.
        JSONObject report = ForumRoutes.reports.get(ForumRoutes.reports.size() - 1);
        assertEquals("10002", report.getString("report_user_id"));
        assertEquals("501", report.getString("topic_id"));
        assertEquals("广告骚扰", report.getString("content"));
        topicMenu(detail, "私聊");
        ChatActivity chat = AppDriver.follow(detail, ChatActivity.class);
        assertEquals("10002", chat.getIntent().getStringExtra("chat_friend_id"));
        assertFalse(chat.isFinishing());
        detail.findViewById(R.id.forum_head_icon).performClick();
        UserDetailActivity author = AppDriver.follow(detail, UserDetailActivity.class);
        waitForText(author, "糖友小李");
        int shares = shown("501", "10001").getJSONObject("topic").getInt("share_num");
        detail.findViewById(R.id.forum_share_layout).performClick();
        AppDriver.idleFor(100);
        // The share dialog's second item is chosen. It raises share_num on the server, awards
        // points and opens a chooser.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        AppDriver.idleUntil(() -> shown("501", "10001").getJSONObject("topic").getInt("share_num") == shares + 1);
        AppDriver.idleUntil(() -> ShadowToast.showedToast("完成分享任务，获取5积分"));
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose text includes the topic's link on the stub server.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(StubServer.start() + "/topic/501"));
    }
}
