/*
 * Caches the child views of one inflated list-item layout so an adapter looks each view up only
 * once. get inflates a new holder and stores it as the root view's tag when convertView is null,
 * or takes the holder back from a recycled view's tag. The setters return the holder so calls can
 * be chained.
 */
package cn.valrara.tangbang;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class ViewHolder {
	private final SparseArray<View> views;
    private View rootView;
    private int position;
    
    private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.position = position;
        this.views = new SparseArray<View>();
        rootView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag lets get recover this holder from a recycled convertView.
        rootView.setTag(this);
    }
	/**
     * 拿到一个ViewHolder对象
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId, position);
        } 
        // A recycled view must have been built by this class, or the cast fails; the holder keeps
        // the position it was created with, since the new one is not stored.
        return (ViewHolder) convertView.getTag();
    }
    /**
     * 获取转换的View
     */
    public View getRootView() {
        return rootView;
    }
    
    /**
     * 通过控件的Id获取对应的控件，如果没有则加入views
     */
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            // A missing id stores null, so the next call searches the layout again.
            view = rootView.findViewById(viewId);
            views.put(viewId, view);
        }
        // Unchecked cast: asking for the wrong view type throws ClassCastException at the caller's
        // assignment.
        return (T) view;
    }
    /**
     * 为TextView设置字符串
     */
    public ViewHolder setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    /**
     * 为TextView设置任意值的文字，null显示为空
     */
    public ViewHolder setText2(int viewId, Object text) {
        return setText(viewId, text == null ? "" : String.valueOf(text));
    }

    /**
     * 为ImageView加载网络图片，加载前显示placeholder
     */
    public ViewHolder setImageUrl(int viewId, String url, int placeholder) {
        ImageView view = getView(viewId);
        // The Glide load is tied to the root view's context.
        Glide.with(rootView.getContext()).load(url).placeholder(placeholder).into(view);
        return this;
    }
}
