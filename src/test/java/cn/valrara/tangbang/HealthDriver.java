package cn.valrara.tangbang;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;


import cn.valrara.tangbang.activity.MyRecordTypeActivity;
import cn.valrara.tangbang.activity.RecordsSugarActivity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps the health-record tests share: log in, open a record page from the Me tab, touch what a user touches. */
class HealthDriver {

    /** Logs in, opens the Me tab's 健康档案 and the grid's cell: a RecordsSugarActivity. */
    static RecordsSugarActivity openRecords(String phone, int cell) {
        cn.valrara.tangbang.activity.MainActivity main = AppDriver.loggedIn(phone, "123456");
        main.findViewById(R.id.indicator_four).performClick();
        AppDriver.click(main, "健康档案");
        MyRecordTypeActivity types = AppDriver.follow(main, MyRecordTypeActivity.class);
        GridView grid = (GridView) types.findViewById(R.id.main_gridview);
        grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
        return AppDriver.follow(types, RecordsSugarActivity.class);
    }

    /** Clicks the view that shows the text, or the nearest of its parents that takes clicks. */
    static void click(Activity activity, String text) {
        View view = AppDriver.find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        AppDriver.idleFor(100);
    }

    /** Clicks the view of the latest popup window that has the id. */
    static void clickInPopup(int id) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        AppDriver.idleFor(100);
    }

    /** Drags a view sideways by dx pixels, slowly, as a finger does. */
    static void drag(View view, int dx) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 400 - dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 400 - dx, 10, 0));
    }

    /** Hands the finished screen's result back to the screen that started it, as the host does. */
    static void returnResult(Activity finished, Activity caller) {
        AppDriver.idleUntil(finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppDriver.idleFor(100);
    }

    /** The rows the record list shows, once it shows the count. */
    static RecyclerView list(Activity activity, int rows) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_list);
        AppDriver.idleUntil(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 4000);
            return list.getAdapter() != null && list.getAdapter().getItemCount() == rows;
        });
        return list;
    }

    /** The text of the latest toast, after the app has had 100 ms to answer. */
    static String toast() {
        AppDriver.idleFor(100);
        return AppDriver.toast();
    }

    static java.util.List<String> texts(View view) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Clicks the button with the text in the dialog shown last. */
    static void clickInDialog(String text) {
        View decor = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View button = AppDriver.find(decor, text);
        assertNotNull("no " + text + " in the dialog", button);
        button.performClick();
        AppDriver.idleFor(100);
    }

    /** The resource id of the drawable that the row's image view shows. */
    static int imageOf(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
