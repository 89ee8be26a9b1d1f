/*
 * Binds rows of a food cursor into a RecyclerView list where each row shows a food picture, its
 * name and a check box. onCreateViewHolder delegates to createHolder, which inflates the row
 * layout and wraps it in a DietFoodHolder. bindViewHolder casts the holder and passes it with the
 * cursor to bindHolder, which reads the "name", "image_url" and "selected" columns of the cursor's
 * current row.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;

public class DietFoodAdapter extends CursorRecyclerAdapter {

    /**
     * Activity passed to the constructor, kept so that Glide image loads are tied to it.
     */
    public Context activityContext;

    public DietFoodAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        activityContext = context;
    }

    public DietFoodHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_for_diet_food_list_activity, parent, false);
        return new DietFoodHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindHolder((DietFoodHolder) holder, cursor);
    }


    /**
     * Reads columns by name from the cursor's current row; a null cursor leaves the holder as it
     * was.
     */
    public void bindHolder(DietFoodHolder holder, Cursor cursor) {
        if (cursor == null) return;
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String imgUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        int selected = cursor.getInt(cursor.getColumnIndex("selected"));
        // Reset to the default picture first, so a reused row whose food has no image does not
        // keep the previous food's picture.
        holder.image.setImageResource(R.drawable.food_normal);
        // An empty URL and the literal text "null" both count as no image.
        if (!TextUtils.isEmpty(imgUrl)&&!imgUrl.equals("null")) {
            Glide.with(activityContext).load(imgUrl).placeholder(R.drawable.food_normal).into(holder.image);
        }
        holder.nameView.setText(name);
        // Only a selected value of exactly 1 shows the checked box; 0 or any other value shows the
        // empty box.
        holder.selectBox.setImageResource(selected == 1 ? R.drawable.icon_sigin_checkbox_checked : R.drawable.icon_sigin_checkbox_bg);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class DietFoodHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView selectBox;
        TextView nameView;

        public DietFoodHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.item_0);
            selectBox = (ImageView) itemView.findViewById(R.id.food_list_select);
            nameView = (TextView) itemView.findViewById(R.id.item_1);
        }
    }
}
