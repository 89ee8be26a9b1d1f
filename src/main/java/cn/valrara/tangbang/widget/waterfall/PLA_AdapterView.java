package cn.valrara.tangbang.widget.waterfall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;

import com.support.libs.widgets.XListView;

/**
 * Base of the waterfall list: a pull-to-refresh list whose item clicks name this view.
 */
public abstract class PLA_AdapterView<T extends Adapter> extends XListView {

    public interface OnItemClickListener {
        void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
    }

    public PLA_AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
