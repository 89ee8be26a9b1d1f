/*
 * Feeds a list-style widget one image cell per Food in a list, each cell with the food picture, an
 * add button and a highlight background. getView inflates a cell once, keeps its three views in a
 * FoodChooseHolder stored as the view's tag, and reuses that holder on later calls. bindHolder
 * then fills the cell for its position. Which cell is highlighted follows selectedPosition, and
 * whether add buttons appear follows showAdd.
 */
package cn.valrara.tangbang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.model.Food;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 食物选择器
 */
public class FoodChooseAdapter extends BaseAdapter {

    private Context context;

    private List<Food> foods;
    private int imageWidth,headWidth;
    /**
     * Index of the highlighted cell; -1 matches no position, so nothing is highlighted until
     * setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    private boolean showAdd = true;

    public FoodChooseAdapter(Context context, List<Food> foods) {
        init(context, foods);
    }


    private void init(Context context, List<Food> foods) {
        this.context = context;
        this.foods = foods;
        imageWidth = context.getResources().getDimensionPixelOffset(R.dimen.chat_image_width)*2;
        headWidth = context.getResources().getDimensionPixelOffset(R.dimen.chat_head_width)*2;
    }

    /**
     * An out-of-range position or a missing holder leaves the cell as it was.
     */
    private void bindHolder(FoodChooseHolder holder, int position) {
        if (position > foods.size() - 1 || position < 0 || holder == null) {
            return;
        }
        Food food = foods.get(position);
        // The first cell never gets an add button; with showAdd true, cells at positions 1 and up
        // get one, and with showAdd false none do.
        if (showAdd && position != 0) {
            holder.addButton.setVisibility(View.VISIBLE);
        } else {
            holder.addButton.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(food.image_url) && !food.image_url.equals("null")) {
            Glide.with(context).load(food.image_url).placeholder(R.drawable.food_normal).into(holder.image);
        } else {
            // Loading a null model still applies the placeholder, so a reused cell shows the
            // default picture rather than the last food's image.
            Glide.with(context).load((String) null).placeholder(R.drawable.food_normal).into(holder.image);
        }

        holder.imageBg.setVisibility((selectedPosition == position) ? View.VISIBLE : View.GONE);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Redraws every cell, so the old highlight is removed and the new one is shown.
        notifyDataSetChanged();
    }

    public void setShowAdd(boolean showAdd) {
        // Does not refresh the list; the new setting appears only as cells are bound again.
        this.showAdd = showAdd;
    }

    @Override
    public int getCount() {
        return foods.size();
    }

    @Override
    public Object getItem(int position) {
        return foods.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FoodChooseHolder holder;
        if (convertView == null) {
            holder = new FoodChooseHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_food_choose_item_ayout, null);
            holder.addButton = (ImageView) convertView.findViewById(R.id.food_add);
            holder.image = (ImageView) convertView.findViewById(R.id.food_image);
            holder.imageBg = (ImageView) convertView.findViewById(R.id.food_image_bg);
            convertView.setTag(holder);
        } else {
            holder = (FoodChooseHolder) convertView.getTag();
        }
        bindHolder(holder, position);
        return convertView;
    }

    private final class FoodChooseHolder {

        ImageView image;
        ImageView addButton;
        ImageView imageBg;

    }
}
