/*
 * Base list adapter that serves items from a caller-supplied list and leaves binding to
 * subclasses. getView gets a holder from ViewHolder.get using the item layout and the position,
 * passes the holder and item to setValues, and returns the holder's root view. Count and items are
 * read straight from the list on every call.
 */
package cn.valrara.tangbang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CommonListAdapter<T> extends BaseAdapter{
	
	protected Context mContext;
	protected List<T> mDatas;
	protected final int mItemLayoutId;
	protected LayoutInflater mInflater;
	
	public CommonListAdapter(Context mContext, List<T> mDatas, int mItemLayoutId) {
		this.mContext = mContext;
		mInflater = LayoutInflater.from(mContext);
		this.mDatas = mDatas;
		this.mItemLayoutId = mItemLayoutId;
	}

	private ViewHolder getViewHolder(int position, View convertView,
                                     ViewGroup parent) {
        return ViewHolder.get(mContext, convertView, parent, mItemLayoutId, position);
	}
	
	
	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder = getViewHolder(position, convertView, parent);
        setValues(holder, getItem(position), position);
        return holder.getRootView();
	}

    /**
     * Subclasses fill the holder's views from the item here; the same holder may arrive with views
     * still showing an earlier item.
     */
    public abstract void setValues(ViewHolder holder, T item, int position);
}
