/*
 * Holds its items in its own list and serves them by position; getView obtains a ViewHolder for
 * the subclass's layout, then either writes the item's text onto the root view or hands the holder
 * and item to bindView. Items are only added, by the array constructor or addItem, and addItem
 * does not notify any attached view of the change.
 */
package cn.valrara.tangbang.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valrara.tangbang.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 滚轮/列表用的简单适配器：每项用getViewResId()的布局；getViewResType()为"textview"时布局本身是TextView，
 * 直接显示该项文字，否则交给bindView填充。
 */
public abstract class ArrayAdapter extends BaseAdapter {
	private final Context mContext;
	/**
	 * Items may be of any type; in text mode a null item shows as the text "null", since
	 * String.valueOf is used.
	 */
	private final List<Object> mItems = new ArrayList<Object>();

	public ArrayAdapter(Context context) {
		mContext = context;
	}

	public ArrayAdapter(Context context, Object[] items) {
		this(context);
		// The array's elements are copied into mItems, so later changes to the array do not reach
		// the adapter.
		mItems.addAll(Arrays.asList(items));
	}

	public void addItem(Object item) {
		mItems.add(item);
	}

	protected abstract int getViewResId();

	/**
	 * Returning null (the default) selects bindView; only the exact lowercase string "textview"
	 * selects text mode.
	 */
	protected String getViewResType() {
		return null;
	}

	protected void bindView(ViewHolder viewHolder, Object itemData) {
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an item's id changes when items are inserted before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = ViewHolder.get(mContext, convertView, parent, getViewResId(), position);
		// In text mode the layout's root must be a TextView, or this cast throws
		// ClassCastException.
		if ("textview".equals(getViewResType())) {
			((TextView) holder.getRootView()).setText(String.valueOf(getItem(position)));
		} else {
			bindView(holder, getItem(position));
		}
		return holder.getRootView();
	}
}
