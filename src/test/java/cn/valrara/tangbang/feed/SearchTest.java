package cn.valrara.tangbang.feed;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valrara.tangbang.AppDriver;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.ExpertActivity;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.FriendSearchListActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.SearchActivity;
import cn.valrara.tangbang.activity.SearchCommonActivity;
import cn.valrara.tangbang.activity.UserDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job #11: search expert questions, topics and users from the expert screen's search box. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    static SearchCommonActivity openSearch() {
        MainActivity main = AppDriver.launchAs("13800000001");
        AppDriver.idleUntil(() -> AppDriver.texts(main).contains("问专家  "));
        AppDriver.clickText(main, "问专家  ");
        ExpertActivity expert = AppDriver.follow(main, ExpertActivity.class);
        AppDriver.idleUntil(() -> expert.findViewById(R.id.InputBox) != null);
        expert.findViewById(R.id.InputBox).performClick();
        return AppDriver.follow(expert, SearchCommonActivity.class);
    }

    /** Scrolls the screen's list to its last row, as a fling would, and returns the texts then shown. */
    static java.util.List<String> scrollToEnd(android.app.Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppDriver.idleFor(100);
        return AppDriver.texts(activity);
    }

    @Test
    public void searchTopicsExpertsAndUsers() {
        SearchCommonActivity search = openSearch();
        ((EditText) search.findViewById(R.id.et_search)).setText("糖");
        AppDriver.idleUntil(() -> AppDriver.texts(search).contains("控糖三年，我的血糖记录心得"));
        assertTrue(AppDriver.texts(search).contains("一型糖尿病可以吃水果吗？"));
        AppDriver.clickText(search, "控糖三年，我的血糖记录心得");
        assertEquals("20001", shadowOf(search).getNextStartedActivity().getStringExtra("topic_id"));
        // the users found come last
        AppDriver.idleUntil(() -> scrollToEnd(search).contains("糖友小李"));
        RecyclerView list = (RecyclerView) search.findViewById(R.id.my_list);
        list.getChildAt(list.getChildCount() - 1).performClick();
        assertEquals("10002", shadowOf(search).getNextStartedActivity().getStringExtra("friend_id"));

        // more topics: the full, paged list for the same words
        AppDriver.clickText(search, "查看更多");
        SearchActivity topics = AppDriver.follow(search, SearchActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(topics).contains("一型糖友的日常：胰岛素泵使用体验"));
        AppDriver.clickText(topics, "一型糖友的日常：胰岛素泵使用体验");
        assertEquals(ForumDetailActivity.class.getName(), shadowOf(topics).getNextStartedActivity().getComponent().getClassName());

        // users by number: more than two, so the full list opens
        ((EditText) search.findViewById(R.id.et_search)).setText("800");
        AppDriver.idleUntil(() -> scrollToEnd(search).contains("王建华"));
        AppDriver.clickText(search, "查看更多");
        FriendSearchListActivity users = AppDriver.follow(search, FriendSearchListActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(users).contains("刘强"));
        assertTrue(AppDriver.texts(users).contains("糖友小李"));
        AppDriver.clickText(users, "刘强");
        assertEquals(UserDetailActivity.class.getName(), shadowOf(users).getNextStartedActivity().getComponent().getClassName());
    }
}
