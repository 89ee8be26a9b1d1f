/*
 * Shows shop goods from a database cursor as cards, each with a picture, name, point price,
 * remaining stock and an exchange button. The constructor works out one picture size from the
 * screen width, and every GoodsViewHolder applies that size to its picture. When stock is not "0",
 * bindItem fills the card and attaches an ExchangeTag to the button. Tapping the button, once
 * CommonUtils.checkLogin passes, starts GoodsAddressActivity from MainActivity with the tag's data
 * and the current discount.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.GoodsAddressActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;

public class ShopGoodsAdapter extends CursorRecyclerAdapter {
    public Context context6;
    /**
     * Sent with each exchange request. It is 1.0 until setDiscount changes it, and it is read at
     * tap time, so a change also applies to rows already shown.
     */
    private double discount = 1.0;

    public ShopGoodsAdapter(Activity fragment, Cursor cursor) {
        super(fragment, cursor);
        context6 = fragment;
        Resources resources = context6.getResources();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        int shopItemSideMargin = resources.getDimensionPixelOffset(R.dimen.three_left_margin);
        int shopItemCenterMargin = resources.getDimensionPixelOffset(R.dimen.three_horizontal_margin);
        // Picture size for two items per row
        flags2 = (screenWidth - shopItemSideMargin * 2 - shopItemCenterMargin) / 2;
        // The height is the width times 40/35. The f makes this float division, since integer
        // 40/35 would be 1. With a width of 500 the height is (int) 571.43 = 571.
        lastPosition = (int) (flags2 * (40 / 35f));
    }

    /**
     * Carries one product's data from bindItem to the button's click handler through the view tag.
     */
    public class ExchangeTag {
        String imageUrl;
        String name;
        String goodsId;

        public void setPoint(int point) {
            this.point = point;
        }

        int point;

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setGoodsId(String goodsId) {
            this.goodsId = goodsId;
        }
    }

    public class GoodsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView picView;
        TextView nameView;
        TextView priceView;
        TextView surplusView;
        Button exchangeButton;

        public GoodsViewHolder(View itemView) {
            super(itemView);
            picView = (ImageView) itemView.findViewById(R.id.iv_pic);
            // Every card's picture gets the same size, flags2 wide and lastPosition high, computed
            // once in the constructor.
            ViewGroup.LayoutParams viewLayoutParams = picView.getLayoutParams();
            viewLayoutParams.width = flags2;
            viewLayoutParams.height = lastPosition;
            picView.setLayoutParams(viewLayoutParams);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            surplusView = (TextView) itemView.findViewById(R.id.shop_surplus);
            exchangeButton = (Button) itemView.findViewById(R.id.tv_tag);
            // The holder listens only to the button, so the view passed to onClick is the button
            // that carries the ExchangeTag.
            exchangeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {//兑换商品
            if (CommonUtils.checkLogin(context6)) {
                ExchangeTag tag = (ExchangeTag) v.getTag(R.id.tv_tag);
                if (tag != null) {
                    // The adapter must be built with a MainActivity, or this cast throws
                    // ClassCastException. The result comes back to that activity with request code
                    // 203.
                    MainActivity parent = (MainActivity) context6;
                    parent.startActivityForResult(new Intent(context6, GoodsAddressActivity.class)
                            .putExtra("imgUrl", tag.imageUrl)
                            .putExtra("point", tag.point)
                            .putExtra("name", tag.name)
                            .putExtra("discount", discount)
                            .putExtra("goodsId", tag.goodsId), 203);
                }
            }
        }

    }

    public GoodsViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.point_shop_gridview_item, parent, false);
        return new GoodsViewHolder(v);
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        this.bindItem((GoodsViewHolder) holder, cursor);
    }

    /**
     * The cursor must have item_name, item_point, item_surplus, item_id and item_pic columns; a
     * null cursor leaves the card unchanged.
     */
    public void bindItem(GoodsViewHolder holder, Cursor cursor) {
        if (cursor != null) {
            String name = cursor.getString(cursor.getColumnIndex("item_name"));
            String point = cursor.getString(cursor.getColumnIndex("item_point"));
            String surplus = cursor.getString(cursor.getColumnIndex("item_surplus"));
            String goodsId = cursor.getString(cursor.getColumnIndex("item_id"));

            holder.nameView.setText(name);
            holder.priceView.setText(point);

            String pic = cursor.getString(cursor.getColumnIndex("item_pic"));
            // The default image is set first so a reused card does not show the previous product's
            // picture. It stays when item_pic is empty or the text "null".
            holder.picView.setImageResource(R.drawable.default_img);
            if (!TextUtils.isEmpty(pic) && !pic.equals("null")) {
                Glide.with(context6).load(pic).placeholder(R.drawable.default_img).into(holder.picView);
            }
            String surplus_text;
            // Any stock value other than the exact text "0" counts as available.
            if (!TextUtils.equals("0", surplus)) {
                surplus_text = context6.getResources().getString(R.string.shop_exchange);
                holder.exchangeButton.setSelected(true);
                holder.exchangeButton.setEnabled(true);
                ExchangeTag tag = new ExchangeTag();
                tag.setGoodsId(goodsId);
                tag.setName(name);
                tag.setImageUrl(pic);
                // item_point must be an integer string here, or Integer.valueOf throws
                // NumberFormatException.
                tag.setPoint(Integer.valueOf(point));
                holder.exchangeButton.setTag(R.id.tv_tag, tag);
            } else {
                surplus_text = context6.getResources().getString(R.string.shop_exchange_end);
                holder.exchangeButton.setSelected(false);
                holder.exchangeButton.setEnabled(false);
                // Clearing the tag matters for reused cards: without it, a sold-out card could
                // still carry a previous product's ExchangeTag.
                holder.exchangeButton.setTag(R.id.tv_tag, null);
            }
            holder.exchangeButton.setText(surplus_text);
            // The stock count is shown followed by a fixed unit character.
            holder.surplusView.setText(surplus + "\u4ef6");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
