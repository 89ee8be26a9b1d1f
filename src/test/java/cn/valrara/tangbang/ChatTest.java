/*
 * Tests private chat, sharing an article to friends inside the app, unread and blocked-sender
 * handling, and the chat background, driving the real screens against stubs/server under
 * Robolectric. Other users' clients are played by posting directly to chat/send, and delivery to
 * them is checked by polling chat/fetch. Both calls go through PeopleTest.call with PASSWORD.
 * chatWith is the route into a chat that ChatMediaTest reuses: the friend circle row, the user's
 * home screen, then the toolbar's right-hand text.
 */
package cn.valrara.tangbang;

import android.support.v7.widget.RecyclerView;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StubServer;

import cn.valrara.tangbang.activity.AddChatBackGroundActivity;
import cn.valrara.tangbang.activity.ChatActivity;
import cn.valrara.tangbang.activity.FragmentTitleActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.NotifyReplyActivity;
import cn.valrara.tangbang.activity.SettingActivity;
import cn.valrara.tangbang.activity.ShareActivity;
import cn.valrara.tangbang.activity.UserDetailActivity;
import cn.valrara.tangbang.chat.ChatMessageHandler;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

import static cn.valrara.tangbang.PeopleTest.call;
import static cn.valrara.tangbang.PeopleTest.clickRow;
import static cn.valrara.tangbang.PeopleTest.clickedRow;
import static cn.valrara.tangbang.PeopleTest.friendCircle;
import static cn.valrara.tangbang.PeopleTest.login;
import static cn.valrara.tangbang.PeopleTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Private chat, sharing to friends in the app, the chat background. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The password sent with every chat/send and chat/fetch call in these tests and in
     * ChatMediaTest.
     */
    static final String PASSWORD = "E1DB6F0379E148A24BE84916D1457BD0";
    /**
     * Holds fetched messages across polls within one test. Each poll appends, so a message
     * delivered on an earlier poll stays counted.
     */
    final List<String> inbox = new ArrayList<String>();

    /** The texts of the chat messages that stubs/server has delivered to the user so far. */
    List<String> fetched(String userId) throws Exception {
        // chat/fetch answers with a JSON array of messages. Only body.text is kept, and it is
        // empty when a message has no text.
        JSONArray list = (JSONArray) call("chat/fetch", null, "username", userId, "password", PASSWORD);
        for (int i = 0; i < list.length(); i++) inbox.add(list.getJSONObject(i).getJSONObject("body").optString("text"));
        return inbox;
    }

    /** Another user's client sends a text straight to stubs/server. */
    static void send(String from, String to, String text) throws Exception {
        // The message id comes from nanoTime, so each send is distinct. attrs.msg_type text marks
        // a plain text message. When the server refuses the send, call throws StubServer.Fail, as
        // the blocked-user test expects.
        call("chat/send", null, "username", from, "password", PASSWORD, "message", new JSONObject().put("id", "m" + System.nanoTime())
                .put("to", to).put("type", "TXT").put("time", System.currentTimeMillis())
                .put("attrs", new JSONObject().put("msg_type", "text")).put("body", new JSONObject().put("text", text)).toString());
    }

    /** The background pictures that the grid shows. */
    static List<View> cells(View view) {
        // Collects the iv_pic views of visible subtrees depth-first, so index 2 is the third
        // picture in layout order.
        List<View> out = new ArrayList<View>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view.getId() == R.id.iv_pic) out.add(view);
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            out.addAll(cells(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /**
     * Opens the home screen of the friend whose friend-circle row shows the name, and waits until
     * its right-hand toolbar text is shown. It then taps that text and returns the chat it starts.
     * Each follow also checks the started activity's class.
     */
    static ChatActivity chatWith(MainActivity main, String name) {
        UserDetailActivity home = AppDriver.follow(clickedRow(friendCircle(main), name), UserDetailActivity.class);
        AppDriver.idleUntil(() -> shown(home.getWindow().getDecorView(), R.id.toolbar_right_text) != null);
        shown(home.getWindow().getDecorView(), R.id.toolbar_right_text).performClick();
        return AppDriver.follow(home, ChatActivity.class);
    }

    /**
     * The send button is gone while the input is empty. Both texts must reach 10002's server inbox
     * and show in the chat, and then 10002's reply must appear.
     */
    @Test
    public void privateChatSendsTextAndShowsTheReply() throws Exception {
        ChatActivity chat = chatWith(login("13800000001"), "糖友小李");
        EditText input = (EditText) chat.findViewById(R.id.text_edit);
        assertEquals(View.GONE, chat.findViewById(R.id.input_commit).getVisibility());
        for (String text : Arrays.asList("今天血糖5.6", "晚上一起散步吗")) {
            input.setText(text);
            chat.findViewById(R.id.input_commit).performClick();
        }
        AppDriver.idleUntil(() -> fetched("10002").containsAll(Arrays.asList("今天血糖5.6", "晚上一起散步吗")));
        AppDriver.idleUntil(() -> AppDriver.texts(chat).containsAll(Arrays.asList("今天血糖5.6", "晚上一起散步吗")));
        send("10002", "10001", "好啊，七点见");
        AppDriver.idleUntil(() -> AppDriver.texts(chat).contains("好啊，七点见"));
    }

    @Test
    public void chosenChatBackgroundIsSavedAndShownInTheChat() throws Exception {
        // Opens the fourth tab and scrolls its list to the last item before clicking the 设置 row.
        MainActivity main = login("13800000001");
        main.findViewById(R.id.indicator_four).performClick();
        AppDriver.idleUntil(() -> PeopleTest.row(main.getWindow().getDecorView(), "我的话题") != null);
        RecyclerView me = (RecyclerView) PeopleTest.row(main.getWindow().getDecorView(), "我的话题").getParent();
        me.scrollToPosition(me.getAdapter().getItemCount() - 1);
        clickRow(main, "设置");
        SettingActivity setting = AppDriver.follow(main, SettingActivity.class);
        ListView rows = (ListView) setting.findViewById(R.id.setting_listview);
        // Row 5 of the settings list starts the background chooser. The chooser is built by hand
        // from that intent, its third picture is tapped, and it is then torn down.
        rows.performItemClick(rows.getChildAt(5), 5, 5);
        AppDriver.idleUntil(() -> shadowOf(setting).peekNextStartedActivity() != null);
        ActivityController<AddChatBackGroundActivity> choose = Robolectric.buildActivity(AddChatBackGroundActivity.class,
                shadowOf(setting).getNextStartedActivity()).setup();
        RecyclerView grid = (RecyclerView) choose.get().findViewById(R.id.my_list);
        AppDriver.idleUntil(() -> cells(grid).size() >= 3);
        ((View) cells(grid).get(2).getParent()).performClick();
        choose.pause().stop().destroy();
        // The chosen URL must be the user's background both locally and, once synced, in stub user
        // 10001's chat_setting. The chat's background view must then load it.
        String url = UserManager.getBgImage();
        assertTrue(url.startsWith("http://img.example/chat/bg_"));
        AppDriver.idleUntil(() -> url.equals(StubServer.users.get("10001").getJSONObject("chat_setting").optString("bg_image")));
        ChatActivity chat = chatWith(main, "糖友小李");
        assertEquals(url, glideModel(chat.findViewById(R.id.background)));
    }

    /** What the Glide request that the view shows loads. */
    static Object glideModel(View view) throws Exception {
        // Reads, by reflection, the private field named model on the request object that Glide
        // keeps as the view's tag. This depends on the tag being that request class.
        Object request = view.getTag();
        java.lang.reflect.Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    /**
     * Confirming with no friend chosen only toasts 未选择好友. With two friends chosen, the share
     * screen finishes and each friend receives one article card.
     */
    @Test
    public void articleSharedToTwoFriendsReachesBothAsCards() throws Exception {
        login("13800000001");
        // The intent that ArticleDetailActivity's "糖大大好友" share entry starts.
        ShareActivity share = AppDriver.start(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("id", "501").putExtra("url", "http://www.example/article/501.html").putExtra("type", "article")
                .putExtra("title", "控糖饮食指南").putExtra("image", "").putExtra("content", "少食多餐"));
        shadowOf(share).clickMenuItem(R.id.action_right);
        assertEquals("未选择好友", AppDriver.toast());
        clickRow(share, "糖友小李");
        clickRow(share, "糖友小张");
        shadowOf(share).clickMenuItem(R.id.action_right);
        assertTrue(share.isFinishing());
        for (String friend : Arrays.asList("10002", "10003")) {
            AppDriver.idleUntil(() -> {
                JSONArray list = (JSONArray) call("chat/fetch", null, "username", friend, "password", PASSWORD);
                for (int i = 0; i < list.length(); i++) inbox.add(list.getJSONObject(i).getJSONObject("attrs").toString());
                // inbox is shared by both polls, so it holds one attrs string after 10002's card
                // and two after 10003's. The id is matched with escaped quotes because the card's
                // content is a JSON string nested inside attrs.
                return inbox.toString().contains("\\\"id\\\":\\\"501\\\"") && inbox.size() == (friend.equals("10002") ? 1 : 2);
            });
        }
        assertTrue(inbox.get(0).contains("\"msg_type\":\"article\""));
        AppDriver.idleUntil(() -> { // each send writes its row into the sender's message list
            // Counts the MessageNotify rows for user 10001 with type 1. The two sends must leave
            // two rows.
            try (Cursor rows = share.getContentResolver().query(ProviderContract.MessageNotify.contentUri, null, "userId=10001 AND type=1", null, null)) {
                return rows.getCount() == 2;
            }
        });
    }

    /**
     * The server refuses 10004's message with the reason shown. 10002's message lights the me-tab
     * dot. Opening it through the message list must leave no Message2 row with new=1 for 10001.
     */
    @Test
    public void unreadChatClearsWhenOpenedAndABlockedUsersMessageNeverArrives() throws Exception {
        MainActivity main = login("13800000001");
        ChatMessageHandler.setInterceptor(null); // as a chat screen that an earlier test left open does when it closes
        // The test depends on 10004 being in CommonUtils.stringList once user 10001 has logged in.
        assertTrue(CommonUtils.stringList.contains("10004"));
        try {
            send("10004", "10001", "在吗");
            fail("a blocked user's message was relayed");
        } catch (StubServer.Fail refused) {
            assertEquals("对方已将你加入黑名单", refused.getMessage());
        }
        send("10002", "10001", "明早一起测血糖");
        AppDriver.idleUntil(() -> PeopleTest.meDot(main));
        main.findViewById(R.id.indicator_four).performClick();
        AppDriver.idleUntil(() -> shown(main.getWindow().getDecorView(), R.id.toolbar_left_img) != null);
        shown(main.getWindow().getDecorView(), R.id.toolbar_left_img).performClick();
        FragmentTitleActivity messages = AppDriver.follow(main, FragmentTitleActivity.class);
        clickRow(messages, "我的消息");
        NotifyReplyActivity chats = AppDriver.follow(messages, NotifyReplyActivity.class);
        clickRow(chats, "明早一起测血糖");
        ChatActivity chat = AppDriver.follow(chats, ChatActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(chat).contains("明早一起测血糖"));
        // The refused message must never appear in the chat, even though the chat now shows the
        // message that was let through.
        assertFalse(AppDriver.texts(chat).contains("在吗"));
        Cursor unread = main.getContentResolver().query(ProviderContract.Message2.contentUri, null, "new=1 AND userId=10001", null, null);
        assertEquals(0, unread.getCount());
        unread.close();
    }
}
