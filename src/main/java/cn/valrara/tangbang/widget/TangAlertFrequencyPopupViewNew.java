/*
 * Shows a bottom sheet for choosing how often an alert repeats (every day, once, or a single
 * weekday) and reports the choice to a callback. Each option tap resets the shared seven-slot
 * weekday flags and sets the slots for that choice. It then hands the listener a label list, a
 * once-only flag and the flags, and dismisses. Cancel and taps on the dimmed backdrop dismiss
 * without calling the listener. The fade and slide-in animations start in the constructor, on the
 * freshly inflated view.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.valrara.tangbang.R;

import java.util.ArrayList;
import java.util.List;

public class TangAlertFrequencyPopupViewNew extends PopupWindow implements View.OnClickListener {
    private Context mContext;
    private OnDismissListener mOnDismissListener;
    /**
     * Reused for the every-day result and cleared before each fill, so the listener receives the
     * same list instance every time.
     */
    private List<String> mList = new ArrayList<>();
    private String[] mWeeks;
    /**
     * Weekday flags, with index 0 for Monday through 6 for Sunday to match the weekday cases
     * below; the same array instance is passed to every callback.
     */
    private boolean[] mWeekStatus = new boolean[]{false, false, false, false, false, false, false};

    public TangAlertFrequencyPopupViewNew(Context context, OnDismissListener onDismissListener) {
        mContext = context;
        mOnDismissListener = onDismissListener;
        mWeeks = mContext.getResources().getStringArray(R.array.weeks);
        View view = View.inflate(mContext, R.layout.frequency_popup_menu, null);
        Button tv_everyday = (Button) view.findViewById(R.id.tv_everyday);
        Button tv_onlyonce = (Button) view.findViewById(R.id.tv_onlyonce);
        Button tv_Monday = (Button) view.findViewById(R.id.tv_Monday);
        Button tv_Tuesday = (Button) view.findViewById(R.id.tv_Tuesday);
        Button tv_Wednesday = (Button) view.findViewById(R.id.tv_Wednesday);
        Button tv_Thursday = (Button) view.findViewById(R.id.tv_Thursday);
        Button tv_Friday = (Button) view.findViewById(R.id.tv_Friday);
        Button tv_Saturday = (Button) view.findViewById(R.id.tv_Saturday);
        Button tv_Sunday = (Button) view.findViewById(R.id.tv_Sunday);
        Button tv_cancle = (Button) view.findViewById(R.id.bt_cancle);
        tv_everyday.setOnClickListener(this);
        tv_onlyonce.setOnClickListener(this);
        tv_Monday.setOnClickListener(this);
        tv_Tuesday.setOnClickListener(this);
        tv_Wednesday.setOnClickListener(this);
        tv_Thursday.setOnClickListener(this);
        tv_Friday.setOnClickListener(this);
        tv_Saturday.setOnClickListener(this);
        tv_Sunday.setOnClickListener(this);
        tv_cancle.setOnClickListener(this);

        // Taps on the full-screen root outside the option panel close the popup without a result.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // These animations run once, when the popup is built, not on each show.
        view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
        LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
        ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in2));

        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        setContentView(view);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Flags are cleared on every click, so a listener that keeps the array from an earlier
        // callback will see its contents change.
        for (int i = 0; i < mWeekStatus.length; i++) {
            mWeekStatus[i] = false;
        }
        switch (id) {
            case R.id.tv_everyday:
                mList.clear();
                for (int i = 0; i < mWeekStatus.length; i++) {
                    mWeekStatus[i] = true;
                }
                // This loop indexes mWeekStatus by position in mWeeks, so the weeks resource must
                // hold no more than seven entries. With seven entries, every name is added in
                // resource order.
                for (int i = 0; i < mWeeks.length; i++) {
                    if (mWeekStatus[i]) {
                        mList.add(mWeeks[i]);
                    }
                }
                // The result is all week names, a once-only flag of false, and all seven flags set
                // to true.
                mOnDismissListener.onDismiss(mList, false, mWeekStatus);
                dismiss();
                break;
            case R.id.tv_onlyonce:
                // A once-only choice sends a single fixed label, a flag of true, and all seven
                // flags false.
                List<String> tList = new ArrayList<>();
                tList.add("单次");
                mOnDismissListener.onDismiss(tList, true, mWeekStatus);
                dismiss();
                break;
            case R.id.tv_Monday:
                // Each weekday case sends a one-item list holding a fixed label literal rather
                // than the mWeeks entry. For example, Wednesday sets only slot 2.
                List<String> strings = new ArrayList<>();
                strings.add("周一");
                mWeekStatus[0] = true;
                mOnDismissListener.onDismiss(strings, false, mWeekStatus);
                dismiss();
                break;
            case R.id.tv_Tuesday:
                List<String> strings2 = new ArrayList<>();
                strings2.add("周二");
                mWeekStatus[1] = true;
                mOnDismissListener.onDismiss(strings2, false, mWeekStatus);
                dismiss();
                break;
            case R.id.tv_Wednesday:
                List<String> strings3 = new ArrayList<>();
                strings3.add("周三");
                mWeekStatus[2] = true;
                mOnDismissListener.onDismiss(strings3, false, mWeekStatus);
                dismiss();
                break;
            case R.id.tv_Thursday:
                List<String> strings4 = new ArrayList<>();
                strings4.add("周四");
                mWeekStatus[3] = true;
                mOnDismissListener.onDismiss(strings4, false, mWeekStatus);
                dismiss();
                break;
            case R.id.tv_Friday:
                List<String> strings5 = new ArrayList<>();
                strings5.add("周五");
                mWeekStatus[4] = true;
                mOnDismissListener.onDismiss(strings5, false, mWeekStatus);
                dismiss();
                break;
            case R.id.tv_Saturday:
                List<String> strings6 = new ArrayList<>();
                strings6.add("周六");
                mWeekStatus[5] = true;
                mOnDismissListener.onDismiss(strings6, false, mWeekStatus);
                dismiss();
                break;
            case R.id.tv_Sunday:
                List<String> strings7 = new ArrayList<>();
                strings7.add("周日");
                mWeekStatus[6] = true;
                mOnDismissListener.onDismiss(strings7, false, mWeekStatus);
                dismiss();
                break;
            // Cancel leaves the flags all false but sends nothing to the listener.
            case R.id.bt_cancle:
                dismiss();
                break;
        }
    }


    /**
     * Anchors the popup to the bottom of the parent's window; the flags keep their last values
     * until the next option tap.
     */
    public void show(View parant) {
        showAtLocation(parant, Gravity.BOTTOM, 0, 0);
        update();
    }

    public static interface OnDismissListener {
        /**
         * result holds the display labels, flag is true only for the once-only choice, and sel is
         * the shared weekday flag array.
         */
        public void onDismiss(List<String> result, boolean flag, boolean[] sel);
    }
}
