package cn.valrara.tangbang.fragment;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the image and name views of a grid cell, so recycled cells skip findViewById.
 */
final class HomeFragment2$ButtonAdapter$ViewHolder {
	public ImageView image;
	public TextView name;

	final HomeFragment2$ButtonAdapter adapter;

	HomeFragment2$ButtonAdapter$ViewHolder(final HomeFragment2$ButtonAdapter adapter) {
		this.adapter = adapter;
	}
}
