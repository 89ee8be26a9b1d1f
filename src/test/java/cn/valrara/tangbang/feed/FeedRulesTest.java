package cn.valrara.tangbang.feed;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valrara.tangbang.AppDriver;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.SearchCommonActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules the feed and search rest on: an empty box, a search that finds nothing, paging at a list's end. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

    @Test
    public void emptyBoxAndNothingFoundLeaveNoResults() {
        SearchCommonActivity search = SearchTest.openSearch();
        EditText box = (EditText) search.findViewById(R.id.et_search);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.my_list);
        box.setText("胰岛素");
        AppDriver.idleUntil(() -> AppDriver.texts(search).contains("一型糖友的日常：胰岛素泵使用体验"));
        // clearing the box sends no search and clears the results
        box.setText("");
        AppDriver.idleFor(1500);
        assertEquals(0, list.getAdapter().getItemCount());
        // words that match nothing: no rows
        box.setText("胰岛素 游泳 水果");
        AppDriver.idleFor(1500);
        AppDriver.idleUntil(() -> !AppDriver.texts(search).contains("一型糖友的日常：胰岛素泵使用体验"));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void articleListLoadsTheNextPageAtItsEnd() {
        MainActivity main = AppDriver.logIn("13800000002", "123456");
        RecyclerView list = articleList(main);
        assertEquals(20, list.getAdapter().getItemCount());
        assertFalse(AppDriver.texts(main).contains("出差旅行的控糖清单"));
        // the user flings to the last row; the list asks for page 2 and shows the last 4 articles
        final RecyclerView articles = list;
        articles.smoothScrollToPosition(19);
        AppDriver.idleUntil(() -> articles.getAdapter().getItemCount() == 24);
        articles.scrollToPosition(23);
        AppDriver.idleUntil(() -> AppDriver.texts(main).contains("出差旅行的控糖清单"));
    }

    @Test
    public void pageThatFailedToLoadIsAskedForAgain() {
        MainActivity main = AppDriver.logIn("13800000002", "123456");
        final RecyclerView articles = articleList(main);
        // the fling to the last row happens without a network: page 2 fails
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        articles.smoothScrollToPosition(19);
        AppDriver.idleFor(1000);
        assertEquals(20, articles.getAdapter().getItemCount());
        // back online, the next fling to the end asks for page 2 again
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        articles.scrollToPosition(0);
        AppDriver.idleFor(300);
        articles.smoothScrollToPosition(19);
        AppDriver.idleUntil(() -> articles.getAdapter().getItemCount() == 24);
    }

    /** Opens 精选文章 from the drawer and returns the article list that shows. */
    private static RecyclerView articleList(MainActivity main) {
        AppDriver.idleUntil(() -> AppDriver.texts(main).contains("问专家  "));
        HomeFeedTest.drawer(main, "精选文章");
        AppDriver.idleUntil(() -> AppDriver.texts(main).contains("主食换成粗粮要注意什么"));
        RecyclerView list = null;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (f.isVisible()) list = (RecyclerView) f.getView().findViewById(R.id.my_list);
        }
        return list;
    }
}
