package cn.valrara.tangbang;

import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.valrara.tangbang.activity.ChatActivity;
import cn.valrara.tangbang.activity.UserDetailActivity;

import static cn.valrara.tangbang.PeopleTest.call;
import static cn.valrara.tangbang.PeopleTest.clickedRow;
import static cn.valrara.tangbang.PeopleTest.friendCircle;
import static cn.valrara.tangbang.PeopleTest.login;
import static cn.valrara.tangbang.PeopleTest.shown;
import static org.junit.Assert.assertEquals;

/** Issue 11: private chat, sharing to friends in the app, the chat background. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    static final String PASSWORD = "E10ADC3949BA59ABBE56E057F20F883E";
    final List<String> inbox = new ArrayList<String>();

    /** The texts of the chat messages that stubs/server has delivered to the user so far. */
    List<String> fetched(String userId) throws Exception {
        JSONArray list = (JSONArray) call("chat/fetch", null, "username", userId, "password", PASSWORD);
        for (int i = 0; i < list.length(); i++) inbox.add(list.getJSONObject(i).getJSONObject("body").optString("text"));
        return inbox;
    }

    /** Another user's client sends a text straight to stubs/server. */
    static void send(String from, String to, String text) throws Exception {
        call("chat/send", null, "username", from, "password", PASSWORD, "message", new JSONObject().put("id", "m" + System.nanoTime())
                .put("to", to).put("type", "TXT").put("time", System.currentTimeMillis())
                .put("attrs", new JSONObject().put("msg_type", "text")).put("body", new JSONObject().put("text", text)).toString());
    }

    static ChatActivity chatWith(String phone, String name) {
        UserDetailActivity home = AppDriver.follow(clickedRow(friendCircle(login(phone)), name), UserDetailActivity.class);
        AppDriver.idleUntil(() -> shown(home.getWindow().getDecorView(), R.id.toolbar_right_text) != null);
        shown(home.getWindow().getDecorView(), R.id.toolbar_right_text).performClick();
        return AppDriver.follow(home, ChatActivity.class);
    }

    @Test
    public void privateChatSendsTextAndShowsTheReply() throws Exception {
        ChatActivity chat = chatWith("13800000001", "糖友小李");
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
}
