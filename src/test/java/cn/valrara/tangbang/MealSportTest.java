/*
 * Drives the 健康档案 records screen through the screens it opens and reads the rows it then lists.
 * For sports, it goes from the sport groups to a sport's child list and then its detail screen.
 * For food, it goes from the food categories to a food list and then the food detail pager. Each
 * result is handed back by hand with HealthDriver.returnResult, innermost screen first, before the
 * records list is checked. chooseFoods stores the category and food list screens it opens in the
 * fields category and foods. The food tests return results through those fields, so each new
 * chooseFoods call overwrites them. rows, texts, layout and page are static helpers; rows polls
 * for a text and, if the wait runs long, pulls the list's refresh listener.
 */
package cn.valrara.tangbang;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import cn.valrara.tangbang.activity.DietFoodCategoryActivity;
import cn.valrara.tangbang.activity.FoodCategoryActivity;
import cn.valrara.tangbang.activity.FoodDetailActivity;
import cn.valrara.tangbang.activity.FoodListActivity;
import cn.valrara.tangbang.activity.FoodWeightActivity;
import cn.valrara.tangbang.activity.RecordsSugarActivity;
import cn.valrara.tangbang.activity.SportChildActivity;
import cn.valrara.tangbang.activity.SportDetailActivity;
import cn.valrara.tangbang.activity.SportFavoriteActivity;
import cn.valrara.tangbang.activity.SportGroupActivity;

import static cn.valrara.tangbang.HealthRecordsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Log exercise and log a meal from the Me tab's 健康档案, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MealSportTest {

    @Test
    public void logExercise() {
        // The tests pair 1 with the sport screens and 2 with the food screens that the same
        // record_imageview button opens.
        RecordsSugarActivity records = HealthDriver.openRecords("13800000001", 1);
        // a sport of a group: 快走 (270 cal an hour) for 40 minutes
        SportGroupActivity groups = addSport(records);
        HealthDriver.click(groups, "步行跑步");
        SportChildActivity child = AppDriver.follow(groups, SportChildActivity.class);
        // Waiting for 慢跑 shows that the 步行跑步 list has loaded before a row is clicked.
        rows(child, "慢跑");
        HealthDriver.click(child, "快走");
        // Worked: 270 cal an hour x 40/60 h = 180, the value the records list shows for 快走 below.
        save(AppDriver.follow(child, SportDetailActivity.class), "40", child);
        // The result climbs one screen at a time, so records receives it only after child and
        // groups have passed it on.
        HealthDriver.returnResult(child, groups);
        HealthDriver.returnResult(groups, records);
        // a sport found by name: 羽毛球 (300 cal an hour) for 30 minutes
        groups = addSport(records);
        // search waits long enough for the filtered list; 羽毛球 then gives 300 cal an hour x 30/60 h
        // = 150.
        search(groups, "羽毛");
        HealthDriver.click(groups, "羽毛球");
        // The sport was picked from the search results on the group screen, so groups, not a child
        // list, is the caller that gets the result.
        save(AppDriver.follow(groups, SportDetailActivity.class), "30", groups);
        HealthDriver.returnResult(groups, records);
        // Two exercises were saved, so the list is read with two rows.
        RecyclerView list = HealthDriver.list(records, 2);
        // The later entry, 羽毛球, is row 0: text1 holds the sport's name and text2 its calories as a
        // whole number.
        assertEquals(Arrays.asList("羽毛球", "150", "快走", "180"), Arrays.asList(text(list.getChildAt(0), R.id.group_list_item_text1),
                text(list.getChildAt(0), R.id.group_list_item_text2), text(list.getChildAt(1), R.id.group_list_item_text1),
                text(list.getChildAt(1), R.id.group_list_item_text2)));
    }

    @Test
    public void logMeal() {
        RecordsSugarActivity records = HealthDriver.openRecords("13800000001", 2);
        // Both foods are ticked in one pass, so they are saved as one 中餐 entry.
        FoodDetailActivity detail = chooseFoods(records, "中餐", "谷薯类", "米饭", "馒头");
        HealthDriver.click(detail, "碗"); // 米饭 by the bowl: 1 碗 of 150 g; 馒头 stays at 100 克
        assertEquals("1", ((EditText) page(detail, 0).findViewById(R.id.food_edit)).getText().toString());
        // 如何估算: the portion guide of a food group
        HealthDriver.click(detail, "如何估算");
        // detail stays beneath the guide and is saved later without returning from the guide
        // screens.
        DietFoodCategoryActivity guide = AppDriver.follow(detail, DietFoodCategoryActivity.class);
        AppDriver.idleUntil(() -> texts(guide).contains("谷薯类"));
        HealthDriver.click(guide, "谷薯类");
        FoodWeightActivity pictures = AppDriver.follow(guide, FoodWeightActivity.class);
        // 22 is the count the 谷薯类 portion list's adapter must hold.
        assertEquals(22, ((ListView) pictures.findViewById(R.id.food_weight_list)).getAdapter().getCount());

        // The save's result travels through the foods and category fields that chooseFoods set.
        detail.findViewById(R.id.food_save).performClick();
        HealthDriver.returnResult(detail, foods);
        HealthDriver.returnResult(foods, category);
        HealthDriver.returnResult(category, records);
        // The lunch row keeps the meal in text3, the names joined by a comma in text1 and calories
        // as a decimal in text2: 174 + 223 = 397.
        RecyclerView list = HealthDriver.list(records, 1);
        // one row for the lunch: 116 cal/100 g x 150 g + 223 cal/100 g x 100 g
        assertEquals(Arrays.asList("中餐", "米饭,馒头", "397.0"), Arrays.asList(text(list.getChildAt(0), R.id.group_list_item_text3),
                text(list.getChildAt(0), R.id.group_list_item_text1), text(list.getChildAt(0), R.id.group_list_item_text2)));
    }

    @Test
    public void deletingAMealKeepsTheOtherMealsOfTheSameFood() {
        RecordsSugarActivity records = HealthDriver.openRecords("13800000502", 2); // a user whose diet log no other test fills
        // Two meals share 米饭, so the check shows that a delete removes one meal and not every
        // entry of that food.
        for (String[] meal : new String[][]{{"早餐", "米饭"}, {"中餐", "米饭"}, {"晚餐", "馒头"}}) {
            FoodDetailActivity detail = chooseFoods(records, meal[0], "谷薯类", meal[1]);
            detail.findViewById(R.id.food_save).performClick();
            HealthDriver.returnResult(detail, foods);
            HealthDriver.returnResult(foods, category);
            HealthDriver.returnResult(category, records);
        }
        RecyclerView list = HealthDriver.list(records, 3);
        // long press the breakfast, confirm: that meal leaves the list, the lunch of the same food stays
        for (int i = 0; i < 3; i++) {
            if (text(list.getChildAt(i), R.id.group_list_item_text3).equals("早餐")) list.getChildAt(i).performLongClick();
        }
        HealthDriver.clickInDialog("确定");
        // The adapter count drops first; the 2000 ms idle gives the list time to settle before it
        // is read again with its new count.
        AppDriver.idleUntil(() -> list.getAdapter().getItemCount() < 3);
        AppDriver.idleFor(2000);
        HealthDriver.list(records, list.getAdapter().getItemCount());
        List<String> shown = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) shown.add(text(list.getChildAt(i), R.id.group_list_item_text3));
        // Sorting makes the check independent of row order: 早餐 must be gone while 中餐 and 晚餐 stay.
        java.util.Collections.sort(shown);
        assertEquals(Arrays.asList("中餐", "晚餐"), shown);
    }

    @Test
    public void exerciseMinutesEmptyZeroAndTheirCalories() {
        RecordsSugarActivity records = HealthDriver.openRecords("13800000002", 1);
        SportGroupActivity groups = addSport(records);
        HealthDriver.click(groups, "步行跑步");
        SportChildActivity child = AppDriver.follow(groups, SportChildActivity.class);
        rows(child, "慢跑");
        HealthDriver.click(child, "慢跑"); // 480 cal an hour
        SportDetailActivity detail = AppDriver.follow(child, SportDetailActivity.class);
        // Submitting only after tv_name has text means the sport's data has loaded, so the toasts
        // come from the minutes check.
        AppDriver.idleUntil(() -> ((android.widget.TextView) detail.findViewById(R.id.tv_name)).length() > 0);
        detail.findViewById(R.id.btn_submit).performClick();
        assertEquals("请填写时间", HealthDriver.toast());
        EditText minutes = (EditText) detail.findViewById(R.id.editText2);
        minutes.setText("0");
        // calText follows the minutes as they are typed: 0 minutes gives 0 calories.
        assertEquals("0", text(detail.getWindow().getDecorView(), R.id.calText));
        detail.findViewById(R.id.btn_submit).performClick();
        assertEquals("时间不能为0", HealthDriver.toast());
        // A zero time is refused and the detail screen stays open.
        assertFalse(detail.isFinishing());
        minutes.setText("25");
        // Worked: 480 cal an hour x 25/60 h = 200, which is also what the records row shows.
        assertEquals("200", text(detail.getWindow().getDecorView(), R.id.calText));
        detail.findViewById(R.id.btn_submit).performClick();
        HealthDriver.returnResult(detail, child);
        HealthDriver.returnResult(child, groups);
        HealthDriver.returnResult(groups, records);
        RecyclerView list = HealthDriver.list(records, 1);
        assertEquals("200", text(list.getChildAt(0), R.id.group_list_item_text2));
    }

    @Test
    public void foodAmountEmptyZeroAndTheCaloriesOfAUnit() {
        RecordsSugarActivity records = HealthDriver.openRecords("13800000002", 2);
        FoodDetailActivity detail = chooseFoods(records, "晚餐", "蔬菜类", "西兰花"); // 36 cal/100 g, 1 朵 = 20 g
        // In 朵 the amount counts pieces: 3 朵 of 20 g is 60 g of 西兰花.
        HealthDriver.click(detail, "朵");
        EditText amount = (EditText) page(detail, 0).findViewById(R.id.food_edit);
        // An empty amount and 0 both give the same toast and leave the screen open.
        for (String wrong : new String[]{"", "0"}) {
            amount.setText(wrong);
            detail.findViewById(R.id.food_save).performClick();
            assertEquals("请输入食物重量", HealthDriver.toast());
            assertFalse(detail.isFinishing());
        }
        amount.setText("3");
        detail.findViewById(R.id.food_save).performClick();
        HealthDriver.returnResult(detail, foods);
        HealthDriver.returnResult(foods, category);
        HealthDriver.returnResult(category, records);
        RecyclerView list = HealthDriver.list(records, 1);
        assertEquals(Arrays.asList("晚餐", "西兰花", "21.0"), Arrays.asList(text(list.getChildAt(0), R.id.group_list_item_text3),
                text(list.getChildAt(0), R.id.group_list_item_text1), text(list.getChildAt(0), R.id.group_list_item_text2)));
    }

    @Test
    public void favouritesAddedThenRemoved() {
        RecordsSugarActivity records = HealthDriver.openRecords("13800000002", 1);
        SportGroupActivity groups = addSport(records);
        HealthDriver.click(groups, "球类运动");
        SportChildActivity child = AppDriver.follow(groups, SportChildActivity.class);
        rows(child, "乒乓球");
        HealthDriver.click(child, "乒乓球");
        SportDetailActivity detail = AppDriver.follow(child, SportDetailActivity.class);
        // The pause lets the detail screen finish loading before the heart is pressed.
        AppDriver.idleFor(1000);
        detail.findViewById(R.id.btn_fav).performClick();
        assertEquals("收藏成功", HealthDriver.toast());
        // groups is still underneath, so its 收藏 entry is clicked directly while the detail screen
        // stays open.
        HealthDriver.click(groups, "收藏");
        SportFavoriteActivity favourites = AppDriver.follow(groups, SportFavoriteActivity.class);
        rows(favourites, "乒乓球");
        HealthDriver.click(favourites, "乒乓球");
        detail = AppDriver.follow(favourites, SportDetailActivity.class);
        AppDriver.idleFor(1000);
        // Pressing the heart of a favourite removes it, so the favourites list ends empty with
        // 暂无数据.
        detail.findViewById(R.id.btn_fav).performClick();
        assertEquals("取消收藏", HealthDriver.toast());
        HealthDriver.click(groups, "收藏");
        rows(AppDriver.follow(groups, SportFavoriteActivity.class), "暂无数据");

        // a food: its heart on the detail screen, then back to the food groups and their 收藏
        records = HealthDriver.openRecords("13800000002", 2);
        FoodDetailActivity food = chooseFoods(records, "早餐", "水果类", "香蕉");
        // The first pass marks 香蕉 and expects it under 收藏, then reopens it from there. The second
        // pass unmarks it and expects the empty text.
        for (String shown : new String[]{"香蕉", "暂无数据"}) {
            // once the screen knows whether the food is a favourite
            AppDriver.idleUntil(() -> cn.valrara.tangbang.fragment.FoodChooseFragment.sFoodList.get(0).favorite != -1);
            page(food, 0).findViewById(R.id.food_collect).performClick();
            AppDriver.idleFor(500);
            // Backing out of the detail and the food list returns to the category screen that
            // shows 收藏.
            food.onBackPressed();
            foods.onBackPressed();
            HealthDriver.click(category, "收藏");
            // foods now holds the favourites list, so the next pass's foods.onBackPressed leaves
            // that screen.
            foods = AppDriver.follow(category, FoodListActivity.class);
            rows(foods, shown);
            if (shown.equals("香蕉")) {
                HealthDriver.click(foods, "香蕉");
                // Laying the list out binds the 确定 button before it is clicked.
                layout(foods);
                HealthDriver.click(foods, "确定");
                food = AppDriver.follow(foods, FoodDetailActivity.class);
                AppDriver.idleFor(1000);
                layout(food);
            }
        }
    }

    @Test
    public void aSearchThatFindsNothingSaysSo() {
        RecordsSugarActivity records = HealthDriver.openRecords("13800000002", 2);
        records.findViewById(R.id.record_imageview).performClick();
        FoodCategoryActivity category = AppDriver.follow(records, FoodCategoryActivity.class);
        HealthDriver.click(category, "搜索食物");
        FoodListActivity found = AppDriver.follow(category, FoodListActivity.class);
        search(found, "香");
        rows(found, "香蕉");
        // 披萨 matches nothing: the empty text appears, and the earlier 香蕉 row must no longer be
        // shown.
        search(found, "披萨");
        rows(found, "暂无数据");
        assertFalse(texts(found).contains("香蕉"));

        records = HealthDriver.openRecords("13800000002", 1);
        SportGroupActivity groups = addSport(records);
        search(groups, "冲浪");
        rows(groups, "暂无数据");
    }

    @Test
    public void aSportSearchThatFindsNothingListsNoCategories() {
        RecordsSugarActivity records = HealthDriver.openRecords("13800000002", 1);
        SportGroupActivity groups = addSport(records);
        search(groups, "冲浪");
        rows(groups, "暂无数据");
        // Besides the empty text, the sport categories such as 水中运动 must be gone as well.
        assertFalse(texts(groups).contains("水中运动"));
    }

    // ---- steps

    private FoodCategoryActivity category;
    /**
     * chooseFoods sets category and foods; the food tests read them to hand results back and to
     * leave screens.
     */
    private FoodListActivity foods;

    /** From the diet page's "+": the meal time, a food group, the foods ticked, 确定: the detail screen with its units loaded. */
    private FoodDetailActivity chooseFoods(RecordsSugarActivity records, String time, String group, String... names) {
        records.findViewById(R.id.record_imageview).performClick();
        category = AppDriver.follow(records, FoodCategoryActivity.class);
        // Waiting for the group row means the category list has loaded before the meal time and
        // group are clicked.
        rows(category, group);
        HealthDriver.click(category, time);
        HealthDriver.click(category, group);
        foods = AppDriver.follow(category, FoodListActivity.class);
        // Only the first name is awaited; the other ticked foods are taken to be in the same
        // loaded list.
        rows(foods, names[0]);
        for (String name : names) HealthDriver.click(foods, name);
        // Laying out binds the 确定 button so the click below can find it.
        layout(foods);
        HealthDriver.click(foods, "确定");
        FoodDetailActivity detail = AppDriver.follow(foods, FoodDetailActivity.class);
        AppDriver.idleUntil(() -> texts(detail).contains("保存") && ((android.widget.TextView) page(detail, 0).findViewById(R.id.food_unit_2)).length() > 0);
        return detail;
    }

    /**
     * Opens the sport groups from the records screen and waits for the 水中运动 category, so the list
     * has loaded before the caller clicks or searches.
     */
    private static SportGroupActivity addSport(RecordsSugarActivity records) {
        records.findViewById(R.id.record_imageview).performClick();
        SportGroupActivity groups = AppDriver.follow(records, SportGroupActivity.class);
        rows(groups, "水中运动");
        return groups;
    }

    /**
     * Waits until the sport has loaded, types the minutes, submits and hands the result to caller,
     * the screen that opened this detail.
     */
    private static void save(SportDetailActivity detail, String minutes, Activity caller) {
        AppDriver.idleUntil(() -> texts(detail).contains("保存") && ((android.widget.TextView) detail.findViewById(R.id.tv_name)).length() > 0);
        ((EditText) detail.findViewById(R.id.editText2)).setText(minutes);
        detail.findViewById(R.id.btn_submit).performClick();
        HealthDriver.returnResult(detail, caller);
    }

    /** Types into the list's search box and waits out the screen's one-second pause. */
    private static void search(Activity activity, String keyword) {
        ((EditText) activity.findViewById(R.id.et_search)).setText(keyword);
        // 1500 ms lets the one-second pause pass with room to spare before the list is laid out
        // and read.
        AppDriver.idleFor(1500);
        layout(activity);
    }

    /** Lays the screen out as the window would, so that lists bind their rows. */
    static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Exact specs of 480 x 2400 px give a tall frame, so that rows lower in a list are bound
        // as well.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 2400);
    }

    static List<String> texts(Activity activity) {
        // Laying out first makes list rows exist before AppDriver.texts collects the screen's
        // text.
        layout(activity);
        return AppDriver.texts(activity);
    }

    /** Waits until the screen's list shows the text. */
    static void rows(Activity activity, String text) {
        // Up to 100 polls of 100 ms, about ten seconds, stopping as soon as the text shows.
        for (int i = 0; i < 100 && !texts(activity).contains(text); i++) {
            AppDriver.idleFor(100);
            // a list's loader misses the change of its table when the answer comes while it first reads the table
            // (the CursorLoader watches the rows only once it has read them): the user pulls the list down
            if (i == 30 && activity.findViewById(R.id.my_refresh_layout) != null) {
                ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(
                        activity.findViewById(R.id.my_refresh_layout), "mListener")).onRefresh();
            }
        }
        // The failure message lists every text found, so a missing row can be told from a list
        // that failed to load.
        assertTrue("no " + text + " in " + texts(activity), texts(activity).contains(text));
    }

    static View page(FoodDetailActivity detail, int index) {
        // Returns the pager's child view at the index; the tests read food_edit, food_unit_2 and
        // food_collect from child 0.
        return ((android.support.v4.view.ViewPager) detail.findViewById(R.id.food_view_paper)).getChildAt(index);
    }
}
