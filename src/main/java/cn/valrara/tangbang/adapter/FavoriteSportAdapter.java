/*
 * Shows one favorite sport per row of a database cursor in a RecyclerView list. The base cursor
 * adapter calls onCreateViewHolder, which inflates the row layout into a FavoriteViewHolder. It
 * then calls bindViewHolder with the cursor on that row, which reads the name, id, calory and
 * image_url columns into the holder's views and starts a Glide image load.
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

public class FavoriteSportAdapter extends CursorRecyclerAdapter {
	/**
	 * Activity given to the constructor; bindItem passes it to Glide.with for every image load.
	 */
	public Context mContext;

	public FavoriteSportAdapter(Activity context, Cursor cursor) {
		super(context, cursor);
		mContext = context;
	}

	public FavoriteViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_for_sport_list_favorite, parent, false);
		return new FavoriteViewHolder(itemView);
	}

	@Override
	public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		bindItem((FavoriteViewHolder) holder, cursor);
	}

	/**
	 * A null cursor binds nothing, so the row keeps whatever a recycled holder last showed. All
	 * four columns must exist in the cursor, since getColumnIndex returns -1 for a missing one.
	 */
	public void bindItem(FavoriteViewHolder holder, Cursor cursor) {
		if (cursor != null) {
			String nameStr = cursor.getString(cursor.getColumnIndex("name"));
			String idStr = cursor.getString(cursor.getColumnIndex("id"));
			String calory = cursor.getString(cursor.getColumnIndex("calory"));
			String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
			holder.nameText.setText(nameStr);
			// The calorie and unit views are hidden for every row, though their text is still
			// filled in just below.
			holder.calorieText.setVisibility(View.GONE);
			holder.unitText.setVisibility(View.GONE);
            holder.calorieText.setText(calory);
            holder.unitText.setText("大卡/60分钟");
			// An entry with id "0" always starts a load, using the food_favorite placeholder even
			// when the URL is empty. Other entries also start a load, showing the sports_normal
			// placeholder when the URL is empty.
			if (!TextUtils.equals(idStr, "0")) {
				if (!TextUtils.isEmpty(imageUrl)) {
					Glide.with(mContext).load(imageUrl).placeholder(R.drawable.sports_normal).into(holder.image);
                } else {
					Glide.with(mContext).load(imageUrl).placeholder(R.drawable.sports_normal).into(holder.image);
                }
            } else {
                Glide.with(mContext).load(imageUrl).placeholder(R.drawable.food_favorite).into(holder.image);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }


    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView calorieText;
        TextView unitText;
        ImageView image;

        /**
         * The four child views are looked up once per inflated row, so binding does not search the
         * layout each time.
         */
        public FavoriteViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.item_1);
            calorieText = (TextView) itemView.findViewById(R.id.item_2);
            unitText = (TextView) itemView.findViewById(R.id.item_3);
            image = (ImageView) itemView.findViewById(R.id.item_0);
        }
    }
}
