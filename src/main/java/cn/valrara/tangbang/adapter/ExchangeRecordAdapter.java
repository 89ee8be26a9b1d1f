/*
 * Shows exchange records from a database cursor in a RecyclerView, one row per record.
 * onCreateViewHolder inflates a row and caches its four views in ExchangeViewHolder.
 * bindViewHolder casts the holder and passes it with the cursor to bindItem. bindItem reads the
 * name, picture, creation time and deleted flag by column name, then sets the text, the sold-out
 * label, the date and the picture.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;

import java.text.SimpleDateFormat;

public class ExchangeRecordAdapter extends CursorRecyclerAdapter {
    /**
     * Both patterns are built once in the constructor and reused for every row, so binding creates
     * no new formatters.
     */
    private SimpleDateFormat dateTimeFormat, dateFormat;

    public class ExchangeViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView goodsNameView;
        TextView exchangeDateView;
        TextView soldOutView;

        public ExchangeViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon_goods);
            goodsNameView = (TextView) itemView.findViewById(R.id.exchange_goods);
            exchangeDateView = (TextView) itemView.findViewById(R.id.exchange_date);
            soldOutView = (TextView) itemView.findViewById(R.id.exchange_goods_sold_out);
        }
    }

    public ExchangeRecordAdapter(Activity fragment, Cursor cursor) {
        super(fragment, cursor);
        // The activity is kept as the context for the Glide image loads in bindItem.
        this.context = fragment;
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    }

    public ExchangeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_exchange_item_layout, parent, false);
        return new ExchangeViewHolder(v);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        this.bindItem((ExchangeViewHolder) holder, cursor);
    }

    /**
     * The cursor must have name, pic, created_at and deleted columns; a null cursor leaves the row
     * unchanged.
     */
    public void bindItem(ExchangeViewHolder holder, Cursor cursor) {
        if (cursor != null) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String pic = cursor.getString(cursor.getColumnIndex("pic"));
            String createdAt = cursor.getString(cursor.getColumnIndex("created_at"));
            int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
            holder.goodsNameView.setText(name);
            // Any nonzero deleted value shows the sold-out label. Visibility is set in both
            // branches because the holder may be reused from another row.
            if (deleted == 0) {
                holder.soldOutView.setVisibility(View.GONE);
            } else {
                holder.soldOutView.setVisibility(View.VISIBLE);
            }
            // Requires more than 10 characters, which is more than the yyyy-MM-dd date part alone.
            // Otherwise the date view is cleared.
            if (!TextUtils.isEmpty(createdAt) && createdAt.length() > 10) {
                // The string is passed to CommonUtils.reformatDate together with the two patterns
                // built in the constructor.
                holder.exchangeDateView.setText(CommonUtils.reformatDate(createdAt, dateTimeFormat, dateFormat));
            } else {
                holder.exchangeDateView.setText("");
            }

            // The default image is set first so that a reused row does not keep the previous
            // record's picture while Glide loads. It stays when pic is empty or the text "null".
            holder.iconView.setImageResource(R.drawable.default_img);
            if (!TextUtils.isEmpty(pic) && !pic.equals("null")) {
                Glide.with(context).load(pic).placeholder(R.drawable.default_img).into(holder.iconView);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
