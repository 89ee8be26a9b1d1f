/*
 * Drives a private chat between the stub users 10801 and 10802 through the real screens under
 * Robolectric, covering text, a picture, a voice clip and shared topic and article cards, plus how
 * voice rows play and rebind. Each test logs one side in with PeopleTest.login and opens the chat
 * through ChatTest.chatWith. The other side's messages are posted straight to stubs/server's
 * chat/send with PeopleTest.call. Waits go through AppDriver.idleUntil and idleFor, which advance
 * the main looper in step with real time so the stub server's answers can land. What the app plays
 * is observed through ShadowMediaPlayer's media info provider, which records each data source it
 * is handed.
 */
package cn.valrara.tangbang;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.support.libs.media.VoiceRecorder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.valrara.tangbang.activity.ArticleDetailActivity;
import cn.valrara.tangbang.activity.ChatActivity;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import stubs.server.StubServer;

import static cn.valrara.tangbang.ChatTest.PASSWORD;
import static cn.valrara.tangbang.PeopleTest.call;
import static cn.valrara.tangbang.PeopleTest.login;
import static cn.valrara.tangbang.PeopleTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pictures, voice and shared cards in a private chat (users 10801 and 10802). */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
    /**
     * Counts the chat_image views that are shown, recursing through every ViewGroup. isShown
     * already requires every ancestor to be visible, so images in hidden branches are walked but
     * not counted. The first test expects exactly one: the picture it sent.
     */
    static int shownImages(View view) {
        int n = view.getId() == R.id.chat_image && view.isShown() ? 1 : 0;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            n += shownImages(((android.view.ViewGroup) view).getChildAt(i));
        }
        return n;
    }

    @Test
    public void textPictureAndVoiceReachTheFriendAndAnEmojiComesBack() throws Exception {
        // The text is sent first, then the picture, then the voice, so the friend's conversation
        // later holds them at indexes 0, 1 and 2.
        ChatActivity chat = ChatTest.chatWith(login("13800000801"), "聊友老赵");
        ((EditText) chat.findViewById(R.id.text_edit)).setText("早餐后血糖7.2");
        chat.findViewById(R.id.input_commit).performClick();

        // The picture button starts an activity for a result. The test writes a small file in the
        // cache dir and hands it back as the picked result through ForumTest.picked.
        chat.findViewById(R.id.image_input).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        File photo = new File(chat.getCacheDir(), "meal.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, ForumTest.picked(photo));

        // Pressing the hold button starts VoiceRecorder. The test then writes bytes to the
        // recorder's output path itself, because nothing is recorded under Robolectric.
        chat.findViewById(R.id.voice_input).performClick();
        View hold = chat.findViewById(R.id.voice_input_button);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        String voicePath = VoiceRecorder.getInstance().getOutputPath();
        try (FileOutputStream out = new FileOutputStream(voicePath)) {
            out.write("#!AMR\n".getBytes()); // what the microphone recorded
        }
        // AppDriver.idleFor moves in 50 ms steps, each with a real sleep, so 2100 ms is 42 steps
        // before ACTION_UP. The chat then labels the clip 2”, which the wait below looks for.
        AppDriver.idleFor(2100);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        // All three sends count as rendered only once the text, the 2” label and exactly one shown
        // picture are all on screen.
        AppDriver.idleUntil(() -> AppDriver.texts(chat).containsAll(Arrays.asList("早餐后血糖7.2", "2”"))
                && shownImages(chat.getWindow().getDecorView()) == 1);
        ChatTest.send("10802", "10801", "收到[smile]"); // the friend's PC client writes its emoji code
        // The incoming emoji code arrives rewritten as display text. Its view must carry exactly
        // one ImageSpan, so the single code became a single picture.
        AppDriver.idleUntil(() -> AppDriver.texts(chat).contains("收到[微笑]"));
        CharSequence reply = ((android.widget.TextView) AppDriver.find(chat.getWindow().getDecorView(), "收到[微笑]")).getText();
        assertEquals(1, ((android.text.Spanned) reply).getSpans(0, reply.length(), android.text.style.ImageSpan.class).length);

        // the friend's client shows the picture and plays the voice from the URLs that stubs/server serves them at
        List<DataSource> played = new ArrayList<DataSource>();
        // From here every data source given to a MediaPlayer is recorded and reported as 2000 ms
        // long. Setting the provider before the friend's chat opens also catches its new-message
        // sounds, which are cleared further down.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        // Logging in as 13800000802 switches the app to the friend, whose chat must show the same
        // text, 2” label and one picture.
        ChatActivity friend = ChatTest.chatWith(login("13800000802"), "聊友老王");
        AppDriver.idleUntil(() -> AppDriver.texts(friend).containsAll(Arrays.asList("早餐后血糖7.2", "2”"))
                && shownImages(friend.getWindow().getDecorView()) == 1);
        // In the friend's local conversation, index 1 is the picture and index 2 the voice. Both
        // remote URLs must lie under /files/ on the stub server, whose base StubServer.start()
        // returns.
        EMConversation received = EMChatManager.getInstance().getConversation("10801");
        String image = ((ImageMessageBody) received.getMessage(1).getBody()).getThumbnailUrl();
        String voice = ((VoiceMessageBody) received.getMessage(2).getBody()).getRemoteUrl();
        assertTrue(image.startsWith(StubServer.start() + "/files/") && voice.startsWith(StubServer.start() + "/files/"));
        // The bytes served at the thumbnail URL must equal the file written above. The chat_image
        // view's Glide request must load that same URL.
        assertArrayEquals(java.nio.file.Files.readAllBytes(photo.toPath()), new java.net.URL(image).openStream().readAllBytes());
        assertEquals(image, ChatTest.glideModel(shown(friend.getWindow().getDecorView(), R.id.chat_image)));
        played.clear(); // the new-message sounds that came before
        // One tap on the voice view must hand the player exactly one source: the remote voice URL.
        shown(friend.getWindow().getDecorView(), R.id.chat_voice).performClick();
        assertEquals(Arrays.asList(DataSource.toDataSource(voice)), played);
    }

    /**
     * Two cards arrive from 10802, a topic with msg_type web and an article. Their attrs content
     * is itself a JSON string carrying id, title, url and content. Tapping each card must open its
     * screen with that id, and the article screen also with its url.
     */
    @Test
    public void sharedTopicAndArticleCardsOpenTheirScreens() throws Exception {
        ChatActivity chat = ChatTest.chatWith(login("13800000801"), "聊友老赵");
        String[][] cards = {{"web", "20004", "杂粮饭怎么煮才好吃"}, {"article", "5001", "早餐怎么吃血糖才稳"}};
        for (String[] card : cards) {
            // A nanoTime-based id keeps each message distinct, so the two cards are not taken for
            // one.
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

    /**
     * A 3-second voice is played, and half a second in the chat is paused and resumed. Tapping the
     * same voice again must hand the player the URL a second time.
     */
    @Test
    public void aVoiceThatWasPlayingWhenTheChatWasLeftPlaysAgain() throws Exception {
        ChatActivity chat = ChatTest.chatWith(login("13800000801"), "聊友老赵");
        String voice = StubServer.start() + "/files/again.amr";
        call("chat/send", null, "username", "10802", "password", PASSWORD, "message", new JSONObject().put("id", "m" + System.nanoTime())
                .put("to", "10801").put("type", "VOICE").put("time", System.currentTimeMillis())
                .put("attrs", new JSONObject().put("msg_type", "audio"))
                .put("body", new JSONObject().put("url", voice).put("length", 3)).toString());
        AppDriver.idleUntil(() -> AppDriver.texts(chat).contains("3”"));
        View length = AppDriver.find(chat.getWindow().getDecorView(), "3”");
        // Climbs from the length label through its parents until one contains a chat_voice view,
        // then takes that view as the row's play control.
        View button = (View) length.getParent();
        while (button.findViewById(R.id.chat_voice) == null) button = (View) button.getParent();
        View play = button.findViewById(R.id.chat_voice);
        List<DataSource> played = new ArrayList<DataSource>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        // Clears anything recorded before the first tap, so the list holds exactly the two plays.
        played.clear();
        play.performClick();
        AppDriver.idleFor(500);
        // the user leaves the chat while the voice plays, comes back and plays it again
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat);
        play.performClick();
        assertEquals(Arrays.asList(DataSource.toDataSource(voice), DataSource.toDataSource(voice)), played);
    }

    /**
     * Play is tapped on the 7” row, and then that same holder is bound to the 9” message's
     * position, as recycling during a scroll would do. After a second the row's length label must
     * read 9”, not the label of the clip that is playing.
     */
    @Test
    public void aVoiceRowBoundAgainToAnotherVoiceWhileItPlaysShowsThatVoice() throws Exception {
        ChatActivity chat = ChatTest.chatWith(login("13800000801"), "聊友老赵");
        for (int length : new int[] {7, 9}) {
            call("chat/send", null, "username", "10802", "password", PASSWORD, "message", new JSONObject().put("id", "m" + System.nanoTime())
                    .put("to", "10801").put("type", "VOICE").put("time", System.currentTimeMillis())
                    .put("attrs", new JSONObject().put("msg_type", "audio"))
                    .put("body", new JSONObject().put("url", StubServer.start() + "/files/" + length + ".amr").put("length", length)).toString());
        }
        AppDriver.idleUntil(() -> AppDriver.texts(chat).containsAll(Arrays.asList("7”", "9”")));
        AppDriver.idleFor(1000); // the list ends its scroll to the newest
        // Reports every source as 7000 ms long. Nothing is recorded here, because only the label
        // is checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 0));
        View seven = AppDriver.find(chat.getWindow().getDecorView(), "7”");
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.my_list);
        RecyclerView.ViewHolder row = list.findContainingViewHolder(seven);
        RecyclerView.ViewHolder other = list.findContainingViewHolder(AppDriver.find(chat.getWindow().getDecorView(), "9”"));
        row.itemView.findViewById(R.id.chat_voice).performClick();
        list.getAdapter().onBindViewHolder(row, other.getAdapterPosition());
        AppDriver.idleFor(1000);
        assertEquals("9”", ((TextView) row.itemView.findViewById(R.id.chat_voice_length)).getText().toString());
    }

    /**
     * This voice message carries no attrs at all. Once the chat SDK has stored it by id and a
     * second has passed, the chat must still show its 5” label. The failure message lists the
     * texts that were seen.
     */
    @Test
    public void aVoiceFromAClientThatSetsNoTypeShowsAsVoice() throws Exception {
        ChatActivity chat = ChatTest.chatWith(login("13800000801"), "聊友老赵");
        String id = "m" + System.nanoTime();
        call("chat/send", null, "username", "10802", "password", PASSWORD, "message", new JSONObject().put("id", id)
                .put("to", "10801").put("type", "VOICE").put("time", System.currentTimeMillis())
                .put("body", new JSONObject().put("url", StubServer.start() + "/files/" + id + ".amr").put("length", 5)).toString());
        AppDriver.idleUntil(() -> EMChatManager.getInstance().getMessage(id) != null);
        AppDriver.idleFor(1000);
        assertTrue(AppDriver.texts(chat).toString(), AppDriver.texts(chat).contains("5”"));
    }

    /** The shared card that shows the title. */
    static View card(Activity chat, String title) {
        // Climbs from the view showing the title to the ancestor with id chat_web, which is the
        // tappable card. It throws if no visible view shows the title.
        View view = AppDriver.find(chat.getWindow().getDecorView(), title);
        while (view.getId() != R.id.chat_web) view = (View) view.getParent();
        return view;
    }
}
