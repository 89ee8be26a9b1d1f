/*
 * Drives the customer-service chat screen under Robolectric. After a login it waits for the title
 * and the greeting to appear, types a question into the input and presses send. It then checks
 * that the question shows on screen, and polls the stub server's chat/fetch as account 11901 until
 * that account's messages hold the same text.
 */
package cn.valrara.tangbang;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valrara.tangbang.activity.ChatTitleActivity;

import static cn.valrara.tangbang.PeopleTest.call;
import static cn.valrara.tangbang.PeopleTest.login;
import static org.junit.Assert.assertTrue;

/** The old "问小糖" chat with the customer-service account that users/query_kefu_id names. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceChatTest {

    /**
     * True when any message that chat/fetch returns for the user, logged in with
     * ChatTest.PASSWORD, has a body.text equal to the text. An empty list gives false, so the
     * idleUntil that calls this keeps polling.
     */
    static boolean fetched(String userId, String text) throws Exception {
        JSONArray list = (JSONArray) call("chat/fetch", null, "username", userId, "password", ChatTest.PASSWORD);
        for (int i = 0; i < list.length(); i++) if (text.equals(list.getJSONObject(i).getJSONObject("body").optString("text"))) return true;
        return false;
    }

    @Test
    public void helperGreetsAndGetsTheQuestion() throws Exception {
        login("13800000001");
        ChatTitleActivity chat = AppDriver.start(ChatTitleActivity.class, new Intent());
        AppDriver.idleUntil(() -> AppDriver.texts(chat).contains("问小糖")
                && AppDriver.texts(chat).stream().anyMatch(t -> t.startsWith("您好，小糖很高兴为您服务！")));
        assertTrue(AppDriver.texts(chat).contains("小糖客服"));
        ((EditText) chat.findViewById(R.id.et_chats_range_input)).setText("餐后血糖多少算正常？");
        chat.findViewById(R.id.btn_chats_send).performClick();
        // The question must show on screen before the server is asked, so both the view and the
        // stored message are checked.
        AppDriver.idleUntil(() -> AppDriver.texts(chat).contains("餐后血糖多少算正常？"));
        AppDriver.idleUntil(() -> fetched("11901", "餐后血糖多少算正常？"));
    }
}
