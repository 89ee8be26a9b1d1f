/*
 * Runs the forum's publishing flows end to end under Robolectric, with ForumTest's helpers and the
 * in-process stub server. The flows are a topic with gallery and camera pictures, length checks on
 * title and body, a draft saved on leaving and later published from the draft box, text and voice
 * questions from the experts screen, and the Me tab's lists. Each test logs in through
 * ForumTest.login and clicks real views. Activities started for a result are answered by hand
 * through Robolectric's shadows. Outcomes are read back from the stub server's routes, called
 * directly through ForumTest.post. The @After reset clears the statics that hold the login, so no
 * test inherits another's user.
 */
package cn.valrara.tangbang;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import stubs.server.StubServer;

import cn.valrara.tangbang.activity.ExpertActivity;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.FragmentTitleActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.MyTopicActivity;
import cn.valrara.tangbang.activity.PublishForumActivity;
import cn.valrara.tangbang.activity.VoiceQuestionActivity;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.PrefHelper;

import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.fragment.BaseCursorListFragment;
import cn.valrara.tangbang.fragment.DraftFragment;
import com.support.libs.media.VoiceRecorder;

import static cn.valrara.tangbang.ForumTest.answer;
import static cn.valrara.tangbang.ForumTest.picked;
import static cn.valrara.tangbang.ForumTest.picture;
import static cn.valrara.tangbang.ForumTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forum: publishing a topic or a question, drafts, my posts. */
@RunWith(RobolectricTestRunner.class)
public class ForumPublishTest {

    /** The app keeps the logged-in user's prefs in statics, past the end of a test: later tests start from no login. */
    @After
    public void logOut() {
        AppDriver.reset();
    }

    /** From the forum tab's "发帖" to the publish screen. */
    static PublishForumActivity publishScreen(MainActivity main) {
        // indicator_two is the forum tab. The short idle lets the tab's views attach before
        // forum_publish is looked up and clicked.
        main.findViewById(R.id.indicator_two).performClick();
        AppDriver.idleFor(100);
        main.findViewById(R.id.forum_publish).performClick();
        // AppDriver.follow turns the intent that main just fired into a running
        // PublishForumActivity.
        return AppDriver.follow(main, PublishForumActivity.class);
    }

    /** The server's topic with the title, as the logged-in user sees it, or null. */
    static JSONObject topic(String title) throws Exception {
        // user_id is sent empty and size is 100, so the stub server's list is taken as the
        // logged-in user's own topics, at most 100 of them. The first topic whose title matches is
        // returned, and null means none was published.
        JSONArray list = post("topics/list_my_create_topic", "user_id", "", "size", "100").getJSONArray("topics");
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("title").equals(title)) return list.getJSONObject(i);
        return null;
    }

    /** The device's media store, as far as the camera intent needs it: the platform has the photo's file scanned (target SDK 22). */
    static void mediaStore() {
        // Registers MediaStoreScanner under MediaStore.AUTHORITY, so calls the app or platform
        // makes on that authority during the camera step reach it.
        Robolectric.setupContentProvider(MediaStoreScanner.class, MediaStore.AUTHORITY);
    }

    /**
     * Any method passed to call gets the same answer: a Bundle whose EXTRA_STREAM is one fixed
     * media content URI. The other operations are inert, with null for queries, types and inserts
     * and 0 rows for deletes and updates.
     */
    public static class MediaStoreScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * Returning true marks the provider as loaded, so Robolectric keeps it registered.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void publishANewTopicWithAPictureFromTheGalleryAndOneFromTheCamera() throws Exception {
        // The media store has to be in place before the camera button is pressed.
        mediaStore();
        MainActivity main = ForumTest.login("13800000002", "10002");
        PublishForumActivity publish = publishScreen(main);
        EditText title = (EditText) publish.findViewById(R.id.topic_title), body = (EditText) publish.findViewById(R.id.topic_edit);
        title.setText("我的控糖早餐");
        body.setText("早餐一碗燕麦粥加一个鸡蛋，再配一小盘凉拌黄瓜，餐后两小时血糖六点八。");
        body.setSelection(body.length());
        publish.findViewById(R.id.radio_btn_pic).performClick();
        // answer asserts that the screen started MultiImageSelectorActivity and returns RESULT_OK
        // with select_result holding one freshly written JPEG path.
        answer(publish, MultiImageSelectorActivity.class.getName(), picked(picture(TangApp.context.getCacheDir() + "/gallery/oats.jpg")));
        // Waits for an img tag to appear in the body text, which shows that the picked picture was
        // inserted.
        AppDriver.idleUntil(() -> body.getText().toString().contains("<img src='"));
        body.setSelection(body.length());
        publish.findViewById(R.id.radio_btn_camera).performClick();
        // The camera's result carries no data, so the photo file is written first at
        // AppConfig.tempDir + "tmp.jpg", where the screen reads it after the null-data answer.
        picture(AppConfig.tempDir + "tmp.jpg");
        answer(publish, MediaStore.ACTION_IMAGE_CAPTURE, null);
        // Splitting on the tag's opening gives one piece more than the number of tags. For
        // example, "a<img src='x'b<img src='y'c" splits into "a", "x'b" and "y'c", which is 3
        // pieces for the 2 pictures.
        AppDriver.idleUntil(() -> body.getText().toString().split("<img src='").length == 3);
        publish.findViewById(R.id.tv_right_public).performClick();
        // The screen finishes only after the publish call answers, so the toast is read after
        // that.
        AppDriver.idleUntil(publish::isFinishing);
        assertEquals("发表成功", AppDriver.toast());
        // showedToast looks at every toast of the test, not only the latest, since the points
        // toast and the success toast both appear.
        assertTrue(ShadowToast.showedToast("完成发表话题任务，获取10积分"));
        // back on the forum tab, 最新 shows the new topic first
        shadowOf(main).receiveResult(publish.getIntent(), shadowOf(publish).getResultCode(), null);
        ForumTest.waitForText(main, "我的控糖早餐");
        // The topic's content field is itself a JSON string holding text and images, so it is
        // parsed a second time.
        JSONObject content = new JSONObject(topic("我的控糖早餐").getString("content"));
        assertTrue(content.getString("text").startsWith("早餐一碗燕麦粥加一个鸡蛋"));
        JSONArray images = content.getJSONArray("images");
        assertEquals(2, images.length());
        // Both pictures were uploaded: each url starts with the stub server's address from
        // StubServer.start() followed by /files/.
        for (int i = 0; i < 2; i++) assertTrue(images.getJSONObject(i).getString("url").startsWith(StubServer.start() + "/files/"));
    }

    @Test
    public void aTitleOrBodyTooShortGetsTheCodesAnswerAndNothingIsPosted() throws Exception {
        PublishForumActivity publish = publishScreen(ForumTest.login("13800000002", "10002"));
        EditText title = (EditText) publish.findViewById(R.id.topic_title), body = (EditText) publish.findViewById(R.id.topic_edit);
        // The title is left empty here, so the title check answers first, even though the body is
        // long enough.
        body.setText("餐后血糖总是偏高，大家有什么好办法吗？我试过少吃主食。");
        publish.findViewById(R.id.tv_right_public).performClick();
        assertEquals("标题请输入2-20个文字", AppDriver.toast());
        // A two-character title is at the lower bound of the 2-20 range and passes, so the body
        // check (under 20 characters) answers next.
        title.setText("求助");
        body.setText("餐后血糖偏高怎么办");
        publish.findViewById(R.id.tv_right_public).performClick();
        assertEquals("正文内容需不少于20个字", AppDriver.toast());
        // The idle gives any stray request time to run before the test asserts that the screen
        // stayed open and the server holds no topic.
        AppDriver.idleFor(300);
        assertFalse(publish.isFinishing());
        assertNull(topic("求助"));
    }

    /** Whether the draft box's list (the cursor its clicks read) is the server's: the topic id is in it, the device's own copy is gone. */
    static boolean listed(FragmentTitleActivity drafts, String topicId) throws Exception {
        // Reads BaseCursorListFragment's private mCursor through reflection, since that cursor is
        // what a click on a draft row reads.
        java.lang.reflect.Field field = BaseCursorListFragment.class.getDeclaredField("mCursor");
        field.setAccessible(true);
        // The server's draft count tells the server's list apart from the device's own copy: only
        // a cursor with exactly this many rows is considered.
        int notes = post("note/list_topic_notes").getJSONArray("topicNotes").length();
        for (android.support.v4.app.Fragment fragment : drafts.getSupportFragmentManager().getFragments()) {
            // Fragments that are not DraftFragment give a null cursor and are skipped, as are
            // closed cursors and cursors with a different count.
            Cursor c = fragment instanceof DraftFragment ? (Cursor) field.get(fragment) : null;
            if (c == null || c.isClosed() || c.getCount() != notes) continue;
            // moveToPosition(-1) rewinds the cursor, so moveToNext visits every row from the
            // first, whatever position earlier reads left it at.
            for (c.moveToPosition(-1); c.moveToNext(); ) if (topicId.equals(c.getString(c.getColumnIndex("topic_id")))) return true;
        }
        return false;
    }

    @Test
    public void aDraftSurvivesLeavingTheScreenAndIsPublishedFromTheDraftBox() throws Exception {
        MainActivity main = ForumTest.login("13800000001", "10001");
        PublishForumActivity publish = publishScreen(main);
        ((EditText) publish.findViewById(R.id.topic_title)).setText("胰岛素怎么保存");
        ((EditText) publish.findViewById(R.id.topic_edit)).setText("开封后的胰岛素笔");
        // Backing out with a title and body typed asks whether to keep them as a draft. Answering
        // yes saves it and closes the screen.
        publish.onBackPressed();
        assertTrue(AppDriver.texts(AppDriver.dialog()).contains("是否保存草稿？"));
        AppDriver.click(AppDriver.dialog(), "是");
        AppDriver.idleUntil(publish::isFinishing);
        // The draft now exists on the server, and the first entry of note/list_topic_notes is
        // taken as this one.
        JSONObject note = post("note/list_topic_notes").getJSONArray("topicNotes").getJSONObject(0);
        assertEquals("胰岛素怎么保存", note.getString("title"));
        publish = publishScreen(main);
        // Opening the publish screen again warns that the draft box holds one draft. Its confirm
        // button leads to the draft box.
        assertTrue(AppDriver.texts(AppDriver.dialog()).contains("您的草稿箱中还有1封草稿！"));
        AppDriver.click(AppDriver.dialog(), "前往");
        FragmentTitleActivity drafts = AppDriver.follow(publish, FragmentTitleActivity.class);
        // the list shows the draft kept on the device at once, then the server's copy of it
        AppDriver.idleUntil(() -> listed(drafts, "D" + note.getString("id")));
        ForumTest.waitForText(drafts, "胰岛素怎么保存");
        ForumTest.click(drafts, "胰岛素怎么保存");
        PublishForumActivity resumed = AppDriver.follow(drafts, PublishForumActivity.class);
        EditText body = (EditText) resumed.findViewById(R.id.topic_edit);
        assertEquals("开封后的胰岛素笔", body.getText().toString());
        assertEquals("胰岛素怎么保存", ((EditText) resumed.findViewById(R.id.topic_title)).getText().toString());
        // append keeps the saved body, so the published text is the draft's body followed by the
        // new sentence, as asserted below.
        body.append("在室温下可以放四周，没开封的放冰箱冷藏，不要冷冻。");
        resumed.findViewById(R.id.tv_right_public).performClick();
        AppDriver.idleUntil(resumed::isFinishing);
        assertEquals("开封后的胰岛素笔在室温下可以放四周，没开封的放冰箱冷藏，不要冷冻。", new JSONObject(topic("胰岛素怎么保存").getString("content")).getString("text"));
        // the published draft is deleted on the server after the topic's answer
        AppDriver.idleUntil(() -> !post("note/list_topic_notes").toString().contains("胰岛素怎么保存"));
    }

    @Test
    public void askATextQuestionAndAVoiceQuestionFromAskTheExperts() throws Exception {
        MainActivity main = ForumTest.login("13800000002", "10002");
        // Takes the first visible Toolbar in main's window and fires its action_right menu item,
        // which opens the experts screen.
        ForumTest.first(main.getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(R.id.action_right, 0);
        ExpertActivity expert = AppDriver.follow(main, ExpertActivity.class);
        ForumTest.waitForText(expert, "我要提问");
        ForumTest.click(expert, "我要提问");
        PublishForumActivity ask = AppDriver.follow(expert, PublishForumActivity.class);
        assertEquals("提问", ((TextView) ask.findViewById(R.id.toolbar_title)).getText().toString());
        ((EditText) ask.findViewById(R.id.topic_title)).setText("胰岛素打哪里好");
        ((EditText) ask.findViewById(R.id.topic_edit)).setText("胰岛素注射部位应该怎么轮换？肚子和大腿哪个吸收更快一些？");
        ask.findViewById(R.id.tv_right_public).performClick();
        AppDriver.idleUntil(ask::isFinishing);
        // A question asked from the experts screen is stored under tag_id 25, the list that the
        // voice question is later read from.
        assertEquals("25", topic("胰岛素打哪里好").getString("tag_id"));

        ForumTest.click(expert, "我要提问");
        ask = AppDriver.follow(expert, PublishForumActivity.class);
        ask.findViewById(R.id.radio_btn_voice).performClick();
        // The voice button starts VoiceQuestionActivity for a result. The test starts it itself
        // from that intent and later hands its result back to the ask screen.
        ShadowActivity.IntentForResult started = shadowOf(ask).getNextStartedActivityForResult();
        VoiceQuestionActivity voice = AppDriver.start(VoiceQuestionActivity.class, started.intent);
        shadowOf(voice).clickMenuItem(R.id.action_right);
        // Sending before anything is recorded is refused with a toast.
        assertEquals("你还没有录音哦", AppDriver.toast());
        View hold = voice.findViewById(R.id.voice_public_layout);
        // Pressing the hold area starts recording. Bytes are then written to the recorder's output
        // path to stand as the recorded audio.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        try (FileOutputStream out = new FileOutputStream(VoiceRecorder.getInstance().getOutputPath())) {
            out.write("#!AMR\n".getBytes()); // what the microphone recorded
        }
        // Holding for 3100 ms makes the recording just over three seconds long, which is why the
        // screen then shows a length of 3.
        AppDriver.idleFor(3100);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        AppDriver.idleUntil(() -> AppDriver.texts(voice).contains("3”"));
        shadowOf(voice).clickMenuItem(R.id.action_right);
        AppDriver.idleUntil(voice::isFinishing);
        // The voice screen closes with result code 1. Passing that code to the ask screen makes
        // the ask screen finish too.
        assertEquals(1, shadowOf(voice).getResultCode());
        shadowOf(ask).receiveResult(started.intent, shadowOf(voice).getResultCode(), null);
        assertTrue(ask.isFinishing());
        JSONArray questions = post("topics/topic_list_tag", "tag_id", "25", "size", "100").getJSONArray("topics");
        // The last question in the tag-25 list is taken as the one just sent. Its content holds an
        // audios array whose first entry has length 3 and an .amr url.
        JSONObject question = questions.getJSONObject(questions.length() - 1);
        JSONObject audio = new JSONObject(question.getString("content")).getJSONArray("audios").getJSONObject(0);
        assertEquals(3, audio.getInt("length"));
        assertTrue(audio.getString("url").endsWith(".amr"));
        assertEquals("10002", question.getString("user_id"));
    }

    @Test
    public void myTopicsMyRepliesAndMyDraftsFromTheMeTab() throws Exception {
        MainActivity main = ForumTest.login("13800000001", "10001");
        // A draft is created on the server before the Me tab opens, so the draft box and its count
        // have one entry to show.
        post("note/create_topic_notes", "title", "餐后散步多久合适", "content", "{\"text\":\"晚饭后散步半小时\"}", "tag_id", "0");
        // indicator_four is the Me tab. Its rows load their counts from the server, hence the wait
        // for the value on the sharing row.
        main.findViewById(R.id.indicator_four).performClick();
        // the rows' counts: the shares of his topics, the topics he replied to
        View me = main.getWindow().getDecorView();
        AppDriver.idleUntil(() -> PeopleTest.row(me, "分享赚积分") != null && AppDriver.texts(PeopleTest.row(me, "分享赚积分")).contains("33"));
        assertTrue(AppDriver.texts(PeopleTest.row(me, "我的回复")).contains("1"));
        ForumTest.click(main, "我的话题");
        MyTopicActivity mine = AppDriver.follow(main, MyTopicActivity.class);
        ForumTest.waitForText(mine, "胰岛素笔针头多久换一次");
        assertTrue(AppDriver.texts(mine).contains("控糖三年，我的血糖记录心得"));
        // My topics lists only user 10001's own topics. The topic left out here is the one other
        // tests report as posted by 10002.
        assertFalse(AppDriver.texts(mine).contains("控糖一年的饮食心得"));
        ForumTest.click(mine, "胰岛素笔针头多久换一次");
        ForumTest.waitForText(AppDriver.follow(mine, ForumDetailActivity.class), "说明书写一次一换，大家实际多久换？");
        ForumTest.click(main, "我的回复");
        MyTopicActivity replied = AppDriver.follow(main, MyTopicActivity.class);
        ForumTest.waitForText(replied, "控糖一年的饮食心得");
        // My replies lists topics the user replied to, and the user's own topic with the needle
        // question is not among them.
        assertFalse(AppDriver.texts(replied).contains("胰岛素笔针头多久换一次"));
        ForumTest.click(main, "草稿箱");
        MyTopicActivity drafts = AppDriver.follow(main, MyTopicActivity.class);
        ForumTest.waitForText(drafts, "餐后散步多久合适");
        // The draft box writes its count to preferences, and 1 matches the single draft created
        // above.
        assertEquals(1, PrefHelper.getInt2(drafts, "draft_count", 0));
        ForumTest.click(drafts, "餐后散步多久合适");
        PublishForumActivity resumed = AppDriver.follow(drafts, PublishForumActivity.class);
        assertEquals("晚饭后散步半小时", ((EditText) resumed.findViewById(R.id.topic_edit)).getText().toString());
    }
}
