/*
 * Exercises the search screen that the expert screen's search box opens: typing into et_search
 * fills one list with expert questions, topics and users, and each kind of row opens its own
 * screen. The helper openSearch logs in and reaches that screen, and ExpertTest and FeedRulesTest
 * reuse it. The helper scrollToEnd jumps a list to its last row and returns the texts shown there.
 * The test changes the words three times on the same screen, so each step depends on the search
 * that the previous one typed.
 */
package cn.valrara.tangbang.feed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valrara.tangbang.AppDriver;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.ExpertActivity;
import cn.valrara.tangbang.activity.FriendSearchListActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.SearchActivity;
import cn.valrara.tangbang.activity.SearchCommonActivity;
import cn.valrara.tangbang.activity.UserDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search expert questions, topics and users from the expert screen's search box. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Waits for the InputBox view to exist, because the click needs it laid out on the expert
     * screen.
     */
    static SearchCommonActivity openSearch() {
        MainActivity main = AppDriver.logIn("13800000001", "123456");
        AppDriver.idleUntil(() -> AppDriver.texts(main).contains("问专家  "));
        AppDriver.click(main, "问专家  ");
        ExpertActivity expert = AppDriver.follow(main, ExpertActivity.class);
        AppDriver.idleUntil(() -> expert.findViewById(R.id.InputBox) != null);
        expert.findViewById(R.id.InputBox).performClick();
        return AppDriver.follow(expert, SearchCommonActivity.class);
    }

    /** Scrolls the screen's list to its last row, as a fling would, and returns the texts then shown. */
    static java.util.List<String> scrollToEnd(android.app.Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_list);
        // Jumps straight to the last position, item count minus one, without animation; the 100 ms
        // idle lets the rows there be bound.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppDriver.idleFor(100);
        return AppDriver.texts(activity);
    }

    @Test
    public void searchTopicsExpertsAndUsers() {
        SearchCommonActivity search = openSearch();
        ((EditText) search.findViewById(R.id.et_search)).setText("糖");
        // The single character 糖 matches questions, topics and users at once.
        AppDriver.idleUntil(() -> AppDriver.texts(search).contains("餐后血糖总在十以上，应该先调饮食还是加药？"));
        AppDriver.click(search, "餐后血糖总在十以上，应该先调饮食还是加药？");
        // The question row found by search opens with its topic_id, 20103.
        assertEquals("20103", shadowOf(search).getNextStartedActivity().getStringExtra("topic_id"));
        // the users found come last
        AppDriver.idleUntil(() -> scrollToEnd(search).contains("糖友小李"));
        RecyclerView list = (RecyclerView) search.findViewById(R.id.my_list);
        // Walks from the end, because the user rows come last; it clicks the first row it finds
        // holding 糖友小李 and stops there.
        for (int i = list.getAdapter().getItemCount() - 1; i >= 0; i--) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (AppDriver.texts(row).contains("糖友小李")) {
                row.performClick();
                break;
            }
        }
        assertEquals("10002", shadowOf(search).getNextStartedActivity().getStringExtra("friend_id"));

        // more expert questions: the full, paged list for the same words
        list.scrollToPosition(0);
        AppDriver.click(search, "查看更多");
        SearchActivity questions = AppDriver.follow(search, SearchActivity.class);
        // The full question list is opened with type 3.
        assertEquals(3, questions.getIntent().getIntExtra("type", 0));
        AppDriver.idleUntil(() -> AppDriver.texts(questions).contains("餐后血糖总在十以上，应该先调饮食还是加药？"));
        AppDriver.click(questions, "餐后血糖总在十以上，应该先调饮食还是加药？");
        assertTrue(shadowOf(questions).getNextStartedActivity().getBooleanExtra("ask", false));

        // users by number: more than two, so the full list opens, with the conditions it sends (糖友 under 20)
        ((EditText) search.findViewById(R.id.et_search)).setText("800");
        AppDriver.idleUntil(() -> scrollToEnd(search).contains("积分新人"));
        AppDriver.click(search, "查看更多");
        FriendSearchListActivity users = AppDriver.follow(search, FriendSearchListActivity.class);
        AppDriver.idleUntil(() -> AppDriver.texts(users).contains("糖友小宇"));
        // The full list holds only the users who meet the conditions it sends, so 糖友小李 and 王建华
        // must be absent.
        assertFalse(AppDriver.texts(users).contains("糖友小李") || AppDriver.texts(users).contains("王建华"));
        AppDriver.click(users, "糖友小宇");
        assertEquals(UserDetailActivity.class.getName(), shadowOf(users).getNextStartedActivity().getComponent().getClassName());

        // a word that one topic holds: its sole row shows
        ((EditText) search.findViewById(R.id.et_search)).setText("爬山");
        // Searching 爬山 replaces the earlier results; only the one topic that holds the word shows.
        AppDriver.idleUntil(() -> AppDriver.texts(search).contains("周末爬山"));
    }
}
