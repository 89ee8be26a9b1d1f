package cn.valrara.tangbang;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubs.server.StubServer;

import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.PublishForumActivity;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.volley.listener.ApiResponseListener;

import static org.junit.Assert.assertEquals;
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
        if (find(activity.getWindow().getDecorView(), text) == null) throw new AssertionError(text + " not in " + AppDriver.texts(activity));
        click(activity.getWindow().getDecorView(), text);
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

    /** Opens the menu of the reply row that shows the text and picks the entry. */
    static void replyMenu(Activity activity, String reply, String entry) {
        View row = find(activity.getWindow().getDecorView(), reply);
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (View) row.getParent();
        row.findViewById(R.id.reply_report).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry);
    }

    static void click(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        AppDriver.idleFor(100);
    }

    /** The topic as stubs/server's show_topic returns it to the user. */
    static JSONObject shown(String topicId, String userId) throws Exception {
        StubServer.Request request = new StubServer.Request();
        request.params.put("topic_id", topicId);
        request.params.put("user_session_key", UserManager.getUserToken());
        return (JSONObject) StubServer.ROUTES.get("topics/show_topic").handle(request);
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

    @Test
    public void readATopicReplyLikeAndDeleteOwnReply() throws Exception {
        MainActivity main = login("13800000002", "10002");
        main.findViewById(R.id.indicator_two).performClick();
        waitForText(main, "胰岛素笔针头多久换一次");
        click(main, "胰岛素笔针头多久换一次");
        ForumDetailActivity detail = AppDriver.follow(main, ForumDetailActivity.class);
        waitForText(detail, "胰岛素笔针头多久换一次");
        int likes = shown("502", "10002").getJSONObject("topic").getInt("like_num");
        ((EditText) detail.findViewById(R.id.input_edit)).setText("我一般三天换一次针头");
        detail.findViewById(R.id.input_commit).performClick();
        waitForText(detail, "我一般三天换一次针头");
        detail.findViewById(R.id.forum_like_layout).performClick();
        waitForText(detail, (likes + 1) + "点赞 ");
        JSONObject topic = shown("502", "10002");
        assertEquals(1, topic.getJSONObject("topic").getInt("liked"));
        String replyId = topic.getJSONArray("replies").getJSONObject(topic.getJSONArray("replies").length() - 1).getString("id");
        replyMenu(detail, "我一般三天换一次针头", "点赞");
        AppDriver.idleUntil(() -> shown("502", "10002").getJSONArray("replies").toString().contains("\"is_supported\":1"));
        replyMenu(detail, "我一般三天换一次针头", "删除");
        AppDriver.idleUntil(() -> !AppDriver.texts(detail).contains("我一般三天换一次针头"));
        assertFalse(shown("502", "10002").toString().contains(replyId));
    }

    @Test
    public void editOwnTopicAndSaveIt() throws Exception {
        MainActivity main = login("13800000001", "10001");
        main.findViewById(R.id.indicator_two).performClick();
        waitForText(main, "胰岛素笔针头多久换一次");
        click(main, "胰岛素笔针头多久换一次");
        ForumDetailActivity detail = AppDriver.follow(main, ForumDetailActivity.class);
        waitForText(detail, "说明书写一次一换，大家实际多久换？");
        detail.findViewById(R.id.toolbar_right_img1).performClick();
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
        MainActivity main = login("13800000002", "10002");
        main.findViewById(R.id.indicator_two).performClick();
        waitForText(main, "控糖一年的饮食心得");
        click(main, "控糖一年的饮食心得");
        ForumDetailActivity detail = AppDriver.follow(main, ForumDetailActivity.class);
        waitForText(detail, "学习了，谢谢分享经验！");
        int replies = shown("501", "10002").getJSONArray("replies").length();
        detail.findViewById(R.id.input_commit).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        AppDriver.idleFor(500);
        assertTrue(find(org.robolectric.shadows.ShadowToast.getLatestToast().getView(), "发送内容不能为空") != null);
        assertEquals(replies, shown("501", "10002").getJSONArray("replies").length());
        replyMenu(detail, "学习了，谢谢分享经验！", "取消");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(find(sheet, "举报") != null);
        assertTrue(find(sheet, "删除") == null);
    }
}
