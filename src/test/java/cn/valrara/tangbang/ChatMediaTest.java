package cn.valrara.tangbang;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.support.libs.media.VoiceRecorder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.valrara.tangbang.activity.ArticleDetailActivity;
import cn.valrara.tangbang.activity.ChatActivity;
import cn.valrara.tangbang.activity.ForumDetailActivity;

import static cn.valrara.tangbang.ChatTest.PASSWORD;
import static cn.valrara.tangbang.PeopleTest.call;
import static cn.valrara.tangbang.PeopleTest.login;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: pictures, voice and shared cards in a private chat (users 10801 and 10802). */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
    final List<String> inbox = new ArrayList<String>();

    /** "type:text-or-url" of the messages that stubs/server has delivered to 10802 so far. */
    List<String> fetched() throws Exception {
        JSONArray list = (JSONArray) call("chat/fetch", null, "username", "10802", "password", PASSWORD);
        for (int i = 0; i < list.length(); i++) {
            JSONObject body = list.getJSONObject(i).getJSONObject("body");
            inbox.add(list.getJSONObject(i).getString("type") + ":" + body.optString("text", body.optString("url")));
        }
        return inbox;
    }

    static int shownImages(View view) {
        int n = view.getId() == R.id.chat_image && view.isShown() ? 1 : 0;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            n += shownImages(((android.view.ViewGroup) view).getChildAt(i));
        }
        return n;
    }

    @Test
    public void textPictureAndVoiceReachTheFriendAndAnEmojiComesBack() throws Exception {
        ChatActivity chat = ChatTest.chatWith(login("13800000801"), "聊友老赵");
        ((EditText) chat.findViewById(R.id.text_edit)).setText("早餐后血糖7.2");
        chat.findViewById(R.id.input_commit).performClick();

        chat.findViewById(R.id.image_input).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        File photo = new File(chat.getCacheDir(), "meal.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, ForumTest.picked(photo));

        chat.findViewById(R.id.voice_input).performClick();
        View hold = chat.findViewById(R.id.voice_input_button);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        String voicePath = VoiceRecorder.getInstance().getOutputPath();
        try (FileOutputStream out = new FileOutputStream(voicePath)) {
            out.write("#!AMR\n".getBytes()); // what the microphone recorded
        }
        AppDriver.idleFor(2100);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        AppDriver.idleUntil(() -> fetched().size() == 3);
        assertEquals(Arrays.asList("TXT:早餐后血糖7.2", "IMAGE:" + android.net.Uri.fromFile(photo), "VOICE:" + android.net.Uri.fromFile(new File(voicePath))), inbox);
        AppDriver.idleUntil(() -> AppDriver.texts(chat).containsAll(Arrays.asList("早餐后血糖7.2", "2”"))
                && shownImages(chat.getWindow().getDecorView()) == 1);
        ChatTest.send("10802", "10801", "收到[smile]"); // the friend's PC client writes its emoji code
        AppDriver.idleUntil(() -> AppDriver.texts(chat).contains("收到[微笑]"));
        CharSequence reply = ((android.widget.TextView) AppDriver.find(chat.getWindow().getDecorView(), "收到[微笑]")).getText();
        assertEquals(1, ((android.text.Spanned) reply).getSpans(0, reply.length(), android.text.style.ImageSpan.class).length);
    }

    @Test
    public void sharedTopicAndArticleCardsOpenTheirScreens() throws Exception {
        ChatActivity chat = ChatTest.chatWith(login("13800000801"), "聊友老赵");
        String[][] cards = {{"web", "20004", "杂粮饭怎么煮才好吃"}, {"article", "5001", "早餐怎么吃血糖才稳"}};
        for (String[] card : cards) {
            call("chat/send", null, "username", "10802", "password", PASSWORD, "message", new JSONObject().put("id", "m" + System.nanoTime())
                    .put("to", "10801").put("type", "TXT").put("time", System.currentTimeMillis())
                    .put("attrs", new JSONObject().put("msg_type", card[0]).put("content", new JSONObject().put("id", card[1])
                            .put("title", card[2]).put("url", "http://www.example/" + card[1] + ".html").put("content", card[2]).toString()))
                    .put("body", new JSONObject().put("text", card[2])).toString());
        }
        AppDriver.idleUntil(() -> AppDriver.texts(chat).containsAll(Arrays.asList("杂粮饭怎么煮才好吃", "早餐怎么吃血糖才稳")));
        card(chat, "杂粮饭怎么煮才好吃").performClick();
        ForumDetailActivity topic = AppDriver.follow(chat, ForumDetailActivity.class);
        assertEquals("20004", topic.getIntent().getStringExtra("topic_id"));
        card(chat, "早餐怎么吃血糖才稳").performClick();
        ArticleDetailActivity article = AppDriver.follow(chat, ArticleDetailActivity.class);
        assertEquals("5001", article.getIntent().getStringExtra("article_id"));
        assertEquals("http://www.example/5001.html", article.getIntent().getStringExtra("url"));
    }

    /** The shared card that shows the title. */
    static View card(Activity chat, String title) {
        View view = AppDriver.find(chat.getWindow().getDecorView(), title);
        while (view.getId() != R.id.chat_web) view = (View) view.getParent();
        return view;
    }
}
