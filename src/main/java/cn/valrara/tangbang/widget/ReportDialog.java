/*
 * A report-reason menu built on the post menu: it swaps the rows for a fixed list of reasons and
 * reports which one was tapped.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.view.View;

/**
 * 举报理由的菜单：点一项以该行(TextView)和序号回调
 */
public class ReportDialog extends ForumDialog {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private static final String[] REASONS = {"广告骚扰", "色情低俗", "人身攻击", "虚假信息", "其他"};

    private OnItemClickListener listener;

    public ReportDialog(Context context) {
        // The parent constructor adds its own rows first; these are removed just below.
        super(context, false, false, true);
        // Clearing the rows leaves the parent's dismiss-then-callback wiring in addItem, now with
        // reason indexes 0 to 4 as codes.
        list.removeAllViews();
        for (int i = 0; i < REASONS.length; i++) {
            addItem(REASONS[i], i);
        }
        addItem("取消", -1);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the parent's like/copy/delete dispatch, so each code goes straight through as the
     * reason position.
     */
    @Override
    void onItem(View view, int which) {
        if (listener != null) {
            listener.onItemClick(view, which);
        }
    }
}
