/*
 * Checks the home feed and its drawer sections after logging in, by clicking shown texts and
 * reading the activities that those clicks start. The helper next takes the next started activity
 * and checks its class. The helper drawer opens the start drawer from the toolbar, steps its slide
 * until it is open, and taps a row. FeedRulesTest reuses drawer to reach the article list.
 */
package cn.valrara.tangbang.feed;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valrara.tangbang.AppDriver;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.ArticleDetailActivity;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.TopicRuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home feed and the drawer sections, from the launcher with a saved session. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /**
     * Each call consumes one entry from the started-activity queue, so it must directly follow the
     * click that started the activity it checks.
     */
    static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the start drawer from the home toolbar (the frames of its slide drawn as the host would) and taps a row. */
    static void drawer(MainActivity main, String row) {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton in the toolbar is clicked; the navigation button that opens the
            // drawer is one of them.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Runs at most 60 frames of 16 ms, about 960 ms in all, and stops as soon as the drawer
        // reports itself open; computeScroll moves the slide one step.
        for (int frame = 0; frame < 60 && !drawer.isDrawerOpen(GravityCompat.START); frame++) {
            drawer.computeScroll();
            AppDriver.idleFor(16);
        }
        AppDriver.click(main, row);
    }

    @Test
    public void homeFeedAndDrawerSections() {
        MainActivity main = AppDriver.logIn("13800000001", "123456");
        // the recommended feed mixes topics (with their rank) and articles
        AppDriver.idleUntil(() -> AppDriver.texts(main).contains("低升糖早餐分享：燕麦鸡蛋蔬菜"));
        assertTrue(AppDriver.texts(main).contains("控糖三年，我的血糖记录心得"));
        AppDriver.click(main, "控糖三年，我的血糖记录心得");
        // The topic row opens the forum detail screen with its topic_id.
        assertEquals("20001", next(main, ForumDetailActivity.class).getStringExtra("topic_id"));
        AppDriver.click(main, "早餐怎么吃血糖才稳");
        Intent article = next(main, ArticleDetailActivity.class);
        assertEquals("5001", article.getStringExtra("article_id"));
        assertTrue(article.getStringExtra("url").endsWith("/im/article.html?id=5001"));
        // "1" is the topic's rank label; tapping it opens the screen with the ranking rule.
        AppDriver.click(main, "1");
        TopicRuleActivity rule = AppDriver.follow(main, TopicRuleActivity.class);
        assertTrue(AppDriver.texts(rule).toString().contains("按帖子被分享的数目进行排名"));

        // drawer: the articles, then the plates of tags 4 and 3
        drawer(main, "精选文章");
        AppDriver.idleUntil(() -> AppDriver.texts(main).contains("主食换成粗粮要注意什么"));
        AppDriver.click(main, "主食换成粗粮要注意什么");
        assertEquals("5002", next(main, ArticleDetailActivity.class).getStringExtra("article_id"));
        drawer(main, "饮食");
        AppDriver.idleUntil(() -> AppDriver.texts(main).contains("杂粮饭怎么煮才好吃"));
        AppDriver.click(main, "杂粮饭怎么煮才好吃");
        assertEquals("20004", next(main, ForumDetailActivity.class).getStringExtra("topic_id"));
        drawer(main, "运动");
        AppDriver.idleUntil(() -> AppDriver.texts(main).contains("游泳前后血糖变化记录"));
        // Switching to 运动 replaces the 饮食 plate, so that plate's topic must no longer show.
        assertTrue(!AppDriver.texts(main).contains("杂粮饭怎么煮才好吃"));
    }
}
