/*
 * Robolectric tests that log in, open the settings screen from the fourth bottom tab and drive its
 * entries: help pages, notification switches, the update check and feedback. Results are checked
 * against the in-memory state of stubs/server (StubServer.users and StubServer.data) and against
 * Robolectric shadows for the WebView, Vibrator and DownloadManager. settings() is the shared
 * entry point: it logs in a fresh session for a phone and returns the SettingActivity that each
 * test clicks through by shown text. served() reads back the page a screen's WebView was pointed
 * at, so a test can check the page content and not only its URL.
 */
package cn.valrara.tangbang;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.valrara.tangbang.activity.FeedBackActivity;
import cn.valrara.tangbang.activity.HelpActivity;
import cn.valrara.tangbang.activity.ImageActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.NotificationSettingActivity;
import cn.valrara.tangbang.activity.SettingActivity;
import cn.valrara.tangbang.activity.WebViewActivity;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile, the password, sound and vibration, feedback, the help pages, the update check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ProfileTest {


    /** The settings screen, from the Me tab of a fresh login. */
    static SettingActivity settings(String phone) {
        // Logs in with the fixed test password, then clicks the fourth bottom indicator so that
        // the 设置 entry is on screen to be clicked by its text.
        MainActivity main = AppDriver.loggedIn(phone, "123456");
        main.findViewById(R.id.indicator_four).performClick();
        AppDriver.click(main, "设置");
        return AppDriver.follow(main, SettingActivity.class);
    }

    /** The page that the screen's WebView was given, fetched from stubs/server. */
    static String served(Activity web) throws Exception {
        // Robolectric's WebView shadow only records the URL given to loadUrl and renders nothing,
        // so the test opens that URL itself below.
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // The URL must start with the stub server's base from the api.server system property, so
        // the page comes from stubs/server and not from the network.
        assertTrue(url.startsWith(System.getProperty("api.server") + "/"));
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response body as a single token.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void helpPages() throws Exception {
        SettingActivity settings = settings("13800000001");
        AppDriver.click(settings, "用户协议");
        assertTrue(served(AppDriver.follow(settings, WebViewActivity.class)).contains("<h1>用户协议</h1>"));
        AppDriver.click(settings, "帮助");
        HelpActivity help = AppDriver.follow(settings, HelpActivity.class);
        // Each row pairs the label clicked on the help screen with the heading the served page
        // must carry; for example, clicking 使用说明 must load a page containing <h1>使用帮助</h1>, while
        // the other two labels match their headings.
        String[][] rows = {{"使用说明", "使用帮助"}, {"账号安全", "账号安全"}, {"常见问题", "常见问题"}};
        for (String[] row : rows) {
            AppDriver.click(help, row[0]);
            WebViewActivity web = AppDriver.follow(help, WebViewActivity.class);
            // The opened WebView screen also shows the clicked label among its texts, as its
            // title.
            assertTrue(AppDriver.texts(web).contains(row[0]));
            assertTrue(served(web).contains("<h1>" + row[1] + "</h1>"));
        }
    }

    /** The switches are sent as the screen closes; a chat message then buzzes only while vibration is on. */
    @Test
    public void soundAndVibration() throws Exception {
        SettingActivity settings = settings("13800000001");
        android.os.Vibrator vibrator = (android.os.Vibrator) settings.getSystemService(android.content.Context.VIBRATOR_SERVICE);
        // Each case is {sound, vibration}. Both switches are clicked once per round, so the first
        // round expects both turned off (the stub user starts with them on) and the second round
        // turns them back on. Vibration-off runs first, so no pattern from an earlier buzz can be
        // left in the vibrator shadow when the absence of a pattern is checked.
        boolean[][] cases = {{false, false}, {true, true}}; // vibration off, then on again
        for (boolean[] on : cases) {
            AppDriver.click(settings, "新消息通知");
            NotificationSettingActivity switches = AppDriver.follow(settings, NotificationSettingActivity.class);
            switches.findViewById(R.id.sound_switch).performClick();
            switches.findViewById(R.id.shake_switch).performClick();
            switches.onBackPressed();
            // Polls until the stub user 10001 holds voice and vibrate as "1" or "0" to match the
            // case, which shows the values reached the server after the back press.
            AppDriver.idleUntil(() -> (on[0] ? "1" : "0").equals(StubServer.users.get("10001").optString("voice"))
                    && (on[1] ? "1" : "0").equals(StubServer.users.get("10001").optString("vibrate")));
            // The count is taken before delivery, so the wait below detects this message and not
            // one left from the previous round.
            com.easemob.chat.EMConversation chat = com.easemob.chat.EMChatManager.getInstance().getConversation("10002");
            int count = chat.getMsgCount();
            StubServer.deliver("10001", new org.json.JSONObject().put("from", "10002").put("to", "10001").put("type", "TXT")
                    .put("body", new org.json.JSONObject().put("text", "晚上好")));
            AppDriver.idleUntil(() -> chat.getMsgCount() > count); // the chat client fetches it
            // An extra short idle after the message is stored gives the app time to react to it
            // before the vibrator is checked.
            AppDriver.idleFor(100);
            // The Vibrator shadow keeps the last requested pattern; a non-null pattern means the
            // app asked for a vibration.
            assertEquals(on[1], shadowOf(vibrator).getPattern() != null);
        }
    }

    /** A newer version offers its dialog; the download goes to DownloadManager, and an apk that is not this app's is not installed. */
    @Test
    public void updateCheck() throws Exception {
        SettingActivity settings = settings("13800000001");
        AppDriver.click(settings, "检测新版本");
        // With the stub release at the app's current version, the check answers only with the
        // "already latest" toast.
        AppDriver.idleUntil(() -> "已经是最新版本了！".equals(HealthDriver.toast()));
        org.json.JSONObject release = StubServer.data.getJSONObject("release");
        // Raising the shared stub release entry makes the next check see a newer version.
        release.put("version", "5.4.0");
        try {
            AppDriver.idleFor(1000);
            AppDriver.click(settings, "检测新版本");
            // Waits until a dialog is showing the release notes from the stub's release entry.
            AppDriver.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && AppDriver.texts(AppDriver.dialog()).contains("1. 积分商城上新\n2. 修复已知问题"));
            AppDriver.click(AppDriver.dialog(), "立即更新");
        } finally {
            // Puts the shared stub release back in the finally block, so other tests see the
            // original version even if the dialog never appears.
            release.put("version", "5.3.5");
        }
        android.app.DownloadManager downloads = (android.app.DownloadManager) settings.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // Exactly one download request was enqueued by the 立即更新 click.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The request's id is not returned to the test, so ids are scanned upward from 0 to the
        // first one with a request; with one request, that is its id.
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null) id++;
        android.app.DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // the system's download: the file, then its broadcast
        java.io.File apk = new java.io.File(shadowOf(request).getDestination().getPath());
        // Robolectric performs no download, so the test copies the URI's bytes to the requested
        // destination and then broadcasts completion, as the system would.
        try (java.io.InputStream in = new java.net.URL(shadowOf(request).getUri().toString()).openStream()) {
            java.nio.file.Files.copy(in, apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Clears earlier started activities, so the final check sees only what the completion
        // handler starts.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The extra id tells the app's receiver which download finished; it must match the
        // enqueued request.
        settings.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppDriver.idleFor(200);
        assertTrue(!apk.exists()); // unsigned, not this app's package: refused and deleted
        // A null result means no activity, and so no installer screen, was started for the refused
        // apk.
        assertEquals(null, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Feedback: an empty one gets the screen's answer; one with a picture is uploaded, listed, and its picture opens. */
    @Test
    public void feedbackWithPictures() throws Exception {
        SettingActivity settings = settings("13800000001");
        AppDriver.click(settings, "意见反馈");
        final FeedBackActivity feedback = AppDriver.follow(settings, FeedBackActivity.class);
        // The reply from the stub data appearing shows the feedback list has loaded before
        // anything is sent.
        AppDriver.idleUntil(() -> AppDriver.texts(feedback).contains("回复:    您好，记录页面的问题已在新版本中修复，感谢反馈！"));
        AppDriver.click(feedback, "发送");
        assertEquals("内容为空，请写点什么吧", HealthDriver.toast());
        // a picture from the gallery
        feedback.findViewById(R.id.add_pic).performClick();
        // The add-picture click started the multi-image picker; it is read from the started
        // intents and answered below.
        Intent pick = shadowOf(feedback).getNextStartedActivity();
        assertEquals(com.support.libs.activity.MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        // Returns the picker's result as ForumTest.picked builds it around ProfileEditTest's
        // photo, so the screen attaches that picture.
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, ForumTest.picked(ProfileEditTest.photo()));
        assertTrue(AppDriver.texts(feedback).contains("查看图片"));
        ((EditText) feedback.findViewById(R.id.InputBox)).setText("血压页面打不开");
        AppDriver.click(feedback, "发送");
        // The sent question is listed with its 查看图片 link only after the upload and the list
        // refresh.
        AppDriver.idleUntil(() -> AppDriver.texts(feedback).contains("提问:    血压页面打不开  查看图片"));
        assertEquals("感谢您的意见，我们会尽快回复哦！", HealthDriver.toast());
        android.widget.TextView question = (android.widget.TextView) AppDriver.find(feedback.getWindow().getDecorView(), "提问:    血压页面打不开  查看图片");
        // 查看图片 is a ClickableSpan inside the row's text and not its own view, so the span is taken
        // from the text and its onClick is called directly.
        android.text.style.ClickableSpan[] link = ((android.text.Spanned) question.getText()).getSpans(0, question.length(), android.text.style.ClickableSpan.class);
        link[0].onClick(question);
        ImageActivity image = AppDriver.follow(feedback, ImageActivity.class);
        // The image screen receives the picture's server URL, under /files/, so the picture was
        // uploaded rather than passed as a local path.
        assertTrue(image.getIntent().getStringArrayListExtra("urlArray").get(0).contains("/files/"));
    }
}
