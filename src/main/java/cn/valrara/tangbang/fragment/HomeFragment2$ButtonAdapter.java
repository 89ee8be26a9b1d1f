package cn.valrara.tangbang.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;

class HomeFragment2$ButtonAdapter extends BaseAdapter {
	final HomeFragment2 fragment;

	HomeFragment2$ButtonAdapter(HomeFragment2 fragment) {
		this.fragment = fragment;
	}

	/**
	 * There is one cell per entry in sImages, so NAMES must have at least as many entries.
	 */
	public int getCount() {
		return HomeFragment2.sImages.length;
	}

	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Recycled cells reuse the holder stored in their tag. The image and text are set on every
	 * call, so a reused cell always shows its own position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		HomeFragment2$ButtonAdapter$ViewHolder holder;
		if (convertView == null) {
			holder = new HomeFragment2$ButtonAdapter$ViewHolder(this);
			convertView = fragment.mContext.getLayoutInflater().inflate(R.layout.home_enter_layout_item, parent, false);
			convertView.setTag(holder);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
		} else {
			holder = (HomeFragment2$ButtonAdapter$ViewHolder) convertView.getTag();
		}
		holder.image.setImageDrawable(HomeFragment2.sImages[position]);
		holder.name.setText(HomeFragment2.NAMES[position]);

		return convertView;
	}
}
