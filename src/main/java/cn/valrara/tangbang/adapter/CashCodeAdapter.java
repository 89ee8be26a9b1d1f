/*
 * Lists cash redemption codes from a Cursor: each row's CODE, price, expiry_date and scope columns
 * fill four labelled text views in a CashViewHolder. Creation and binding run through the
 * CursorRecyclerAdapter hooks. These inflate the item layout, then cast the holder and pass it to
 * bindItem with the cursor on the row.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valrara.tangbang.R;

import com.support.libs.adapter.CursorRecyclerAdapter;

public class CashCodeAdapter extends CursorRecyclerAdapter {

    public Context context;

    public CashCodeAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor);
        context = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public CashViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_cash_item_layout, parent, false);
        return new CashViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        bindItem((CashViewHolder) viewHolder, cursor);
    }

    public void bindItem(CashViewHolder holder, Cursor c) {
        if (null != c) {
            // Each value is shown raw after a fixed Chinese label or the yuan sign; a null column
            // value appears as the text "null" because string concatenation converts it.
            holder.codeText.setText("兑换码：" + c.getString(c.getColumnIndex("CODE")));
            holder.moneyText.setText("￥ " + c.getString(c.getColumnIndex("price")));
            holder.expiryText.setText("有效期：" + c.getString(c.getColumnIndex("expiry_date")));
            holder.scopeText.setText("适用范围：" + c.getString(c.getColumnIndex("scope")));

        }
    }

    /**
     * Holds the four text views, looked up once per inflated item so that binding does not search
     * the view tree again.
     */
    public class CashViewHolder extends RecyclerView.ViewHolder {

        TextView codeText, moneyText, expiryText,scopeText;

        public CashViewHolder(View view) {
            super(view);
            codeText = (TextView) view.findViewById(R.id.cash_code);
            moneyText = (TextView) view.findViewById(R.id.cash_money);
            expiryText = (TextView) view.findViewById(R.id.cash_date);
            scopeText = (TextView) view.findViewById(R.id.cash_scope);

        }
    }

}
