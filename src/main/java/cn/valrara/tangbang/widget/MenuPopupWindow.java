/*
 * Shows a focusable popup menu whose caller-supplied content view must contain a ListView with id
 * listView. The constructor builds an adapter over the given Pair list, and each row shows the
 * name of its Pair's second element. A row tap dismisses the popup and reports the position and
 * matching Pair to the OnItemClickListener set afterwards.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valrara.tangbang.CommonListAdapter;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.ViewHolder;
import cn.valrara.tangbang.model.Item;
import cn.valrara.tangbang.model.Pair;

import java.util.ArrayList;

public class MenuPopupWindow extends PopupWindow {
    private Context context;
    /**
     * The same list object backs both the adapter and the click lookup, so a position from the
     * ListView indexes the Pair that row displays.
     */
    private ArrayList<Pair> beans;
    private CommonListAdapter<Pair> adapter;
    OnItemClickListener onItemClickListener;

    public MenuPopupWindow(Context context, View view, int width, ArrayList<Pair> beans) {
        super(view, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        this.beans = beans;
        // A background set together with outside-touchable lets a tap outside the popup dismiss
        // it.
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_popupwindow));
        setOutsideTouchable(true);
        setAnimationStyle(android.R.style.Animation_Dialog);

        final ListView listView = (ListView)view.findViewById(R.id.listView);
        listView.setSelector(R.color.text_color_c6);
        adapter = new CommonListAdapter<Pair>(context, this.beans, R.layout.item_for_popupwindow_menu) {
            @Override
            public void setValues(ViewHolder holder, Pair item, int position) {
                // Each Pair's second element must be an Item, or this cast throws
                // ClassCastException while the row is bound.
                Item pair = (Item) item.second;
                TextView i0 = (TextView) holder.getView(R.id.item_0);
                i0.setText(pair.name);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses before notifying, so the listener runs with the popup already closed;
                // with no listener set, a tap only closes the menu.
                MenuPopupWindow.this.dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position, MenuPopupWindow.this.beans.get(position));
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, Object object);
    }
}
