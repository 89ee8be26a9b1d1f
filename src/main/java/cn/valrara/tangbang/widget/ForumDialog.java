/*
 * A bottom-sheet menu for a post or reply, built as a vertical list of text rows. Each row closes
 * the dialog and, unless it is the cancel row, routes its code through onItem to the listener: 0
 * for like, 1 for copy, 2 for the delete or report row. Subclasses can clear the list and reuse
 * addItem with their own codes by overriding onItem.
 */
package cn.valrara.tangbang.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;

/**
 * 长按帖子或回复弹出的菜单：点赞/取消点赞、复制、删除(自己的)/举报(别人的)
 */
public class ForumDialog extends Dialog {

    public interface OnItemClickListener {
        void onLikeClick(View view);

        void onOneselfClick(View view);

        void onCopyClick(View view);
    }

    private OnItemClickListener listener;
    /**
     * Package-visible so a subclass can clear it and add its own rows.
     */
    final LinearLayout list;

    /**
     * @param praised 已点赞时显示"取消点赞"
     * @param isSelf  自己发的显示"删除"，否则"举报"
     * @param noLike  不显示点赞一项(楼主的帖子)
     */
    public ForumDialog(Context context, boolean praised, boolean isSelf, boolean noLike) {
        super(context, R.style.Theme_Dialog_From_Bottom);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(0xffffffff);
        // Without the like row, the copy row becomes the first one, but its code stays 1.
        if (!noLike) {
            addItem(praised ? "取消点赞" : "点赞", 0);
        }
        addItem("复制", 1);
        addItem(isSelf ? "删除" : "举报", 2);
        addItem("取消", -1);
        setContentView(list);
        getWindow().setLayout(-1, -2);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    /** 加一行文字，点击时关闭并回调 onItem(view, which)；which为-1只关闭 */
    final void addItem(String text, final int which) {
        TextView item = new TextView(getContext());
        item.setText(text);
        item.setTextSize(16);
        item.setGravity(Gravity.CENTER);
        // 14 dp of padding converted to pixels; at density 3 this is 42 px.
        int pad = (int) (14 * getContext().getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the callback runs, so the listener never has to dismiss
                // it.
                dismiss();
                if (which >= 0) {
                    onItem(v, which);
                }
            }
        });
        list.addView(item, -1, -2);
    }

    /**
     * Codes other than 0 and 1, including 2, go to onOneselfClick.
     */
    void onItem(View view, int which) {
        if (listener == null) {
            return;
        }
        if (which == 0) {
            listener.onLikeClick(view);
        } else if (which == 1) {
            listener.onCopyClick(view);
        } else {
            listener.onOneselfClick(view);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
