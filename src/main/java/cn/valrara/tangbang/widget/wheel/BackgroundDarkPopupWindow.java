/*
 * Popup window that lays a coloured shade view over its activity's window while it is shown. Both
 * show methods add the shade to the decor view before the popup appears, and dismiss removes it.
 * If darkBelow named an anchor, the shade starts at that anchor's bottom edge and leaves the part
 * above it undimmed. The colour and the fade-in must be set before showing.
 */
package cn.valrara.tangbang.widget.wheel;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * PopupWindow that darkens the window below an anchor (darkBelow) while it shows.
 */
public class BackgroundDarkPopupWindow extends PopupWindow {
    private int mDarkColor = Color.parseColor("#a0000000");
    private int mDarkStyle = -1;
    private View mDarkBelow;
    /**
     * The attached shade, non-null from show until dismiss; while it is set, a second show adds no
     * further shade.
     */
    private View mDarkView;

    public BackgroundDarkPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public void setDarkColor(int color) {
        mDarkColor = color;
    }

    /** -1: the dark shade appears at once; any other value fades it in. */
    public void setDarkStyle(int style) {
        mDarkStyle = style;
    }

    public void darkBelow(View anchor) {
        mDarkBelow = anchor;
    }

    /** Shade the whole window until darkBelow names an anchor. */
    public void resetDarkPosition() {
        mDarkBelow = null;
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        showDark(anchor);
        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        showDark(parent);
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void dismiss() {
        if (mDarkView != null && mDarkView.getParent() != null)
            ((ViewGroup) mDarkView.getParent()).removeView(mDarkView);
        mDarkView = null;
        super.dismiss();
    }

    private void showDark(View anchor) {
        Context context = anchor.getContext();
        // Context wrappers are unwrapped until an Activity is found, because the shade goes into
        // the activity's decor view. Without an activity, no shade is added but the popup still
        // shows.
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        if (!(context instanceof Activity) || mDarkView != null)
            return;
        ViewGroup decor = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (mDarkBelow != null) {
            int[] location = new int[2];
            mDarkBelow.getLocationInWindow(location);
            // The top margin is the anchor's bottom edge in window coordinates. An anchor at y 300
            // that is 120 px tall leaves the top 420 px clear.
            lp.topMargin = location[1] + mDarkBelow.getHeight();
        }
        mDarkView = new View(context);
        mDarkView.setBackgroundColor(mDarkColor);
        if (mDarkStyle != -1) {
            AlphaAnimation fade = new AlphaAnimation(0, 1);
            fade.setDuration(200);
            mDarkView.startAnimation(fade);
        }
        decor.addView(mDarkView, lp);
    }
}
