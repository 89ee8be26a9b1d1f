package cn.valrara.tangbang.feed;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;

import cn.valrara.tangbang.AppDriver;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.ArticleDetailActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.ShareActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Read an article from the home feed and share it, to an app or to friends in the app. */
@RunWith(RobolectricTestRunner.class)
public class ArticleShareTest {

    /** Plays the WebView: loads the page it was given, reports the load and runs the page's script on its first div. */
    static String loadPage(ArticleDetailActivity article) throws Exception {
        WebView web = (WebView) article.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        String html;
        try (InputStream in = new URL(shadow.getLastLoadedUrl()).openStream()) {
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        shadow.performSuccessfulPageLoadClientCallbacks();
        String div = html.substring(html.indexOf("<div>") + 5, html.indexOf("</div>"));
        Object page = shadow.getJavascriptInterface("local_function");
        Method source = page.getClass().getDeclaredMethod("showSource", String.class);
        source.setAccessible(true);
        source.invoke(page, div);
        return div;
    }

    @Test
    public void readAnArticleAndShareIt() throws Exception {
        MainActivity main = AppDriver.logIn("13800000001", "123456");
        AppDriver.idleUntil(() -> AppDriver.texts(main).contains("早餐怎么吃血糖才稳"));
        AppDriver.click(main, "早餐怎么吃血糖才稳");
        ArticleDetailActivity article = AppDriver.follow(main, ArticleDetailActivity.class);
        String text = loadPage(article);
        assertTrue(text.startsWith("早餐怎么吃血糖才稳："));
        assertTrue(article.findViewById(R.id.webView).isShown());

        // share to another app: the chooser gets the page's text and link
        shadowOf(article).clickMenuItem(R.id.action_right);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent send = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/im/article.html?id=5001"));

        // share to friends in the app opens the friend picker with the article
        shadowOf(article).clickMenuItem(R.id.action_right);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShareActivity share = AppDriver.follow(article, ShareActivity.class);
        assertEquals("5001", share.getIntent().getStringExtra("id"));
        assertEquals("article", share.getIntent().getStringExtra("type"));
        assertEquals("早餐怎么吃血糖才稳", share.getIntent().getStringExtra("title"));
        // with no friend ticked, sharing is refused
        shadowOf(share).clickMenuItem(R.id.action_right);
        assertEquals("未选择好友", AppDriver.toast());
    }
}
