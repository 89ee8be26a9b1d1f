/*
 * A popup shown across the bottom of the window, holding an OK button, a wheel and a note label in
 * that order. Subclasses fill the wheel, set the note and attach the OK handler, then call show.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valrara.tangbang.widget.wheel.WheelView;

/**
 * 从底部弹出的竖向滚轮选择框：滚轮、滚轮下的说明和"确定"
 */
public class PopupVerticalGallery extends PopupWindow {

    /**
     * Package-visible so subclasses can set the adapter, read the selection and attach listeners.
     */
    final WheelView wheel;
    final TextView note;
    final Button ok;

    public PopupVerticalGallery(Context context) {
        super(new LinearLayout(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        LinearLayout root = (LinearLayout) getContentView();
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);
        ok = new Button(context);
        ok.setText("确定");
        wheel = new WheelView(context);
        note = new TextView(context);
        note.setGravity(Gravity.CENTER);
        // Added top to bottom: OK button first, then the wheel, then the note underneath it.
        root.addView(ok, -1, -2);
        root.addView(wheel, -1, -2);
        root.addView(note, -1, -2);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
        setOutsideTouchable(true);
    }

    void show(View anchor) {
        // Anchored to the root view so the popup sits at the bottom of the whole window, not
        // relative to the anchor itself.
        showAtLocation(anchor.getRootView(), Gravity.BOTTOM, 0, 0);
    }
}
