/*
 * Fills article list items from a Cursor: title, create_time and view_size are shown as text, and
 * the icon URL is loaded as a cover image through Glide. The base CursorRecyclerAdapter calls
 * onCreateViewHolder to inflate the item layout. It then calls bindViewHolder, which casts the
 * holder and passes it to bindItem with the cursor already on the row.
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

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;

public class ArticleAdapter extends CursorRecyclerAdapter {

    public ArticleAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public ArticleViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_article_item_layout, parent, false);
        return new ArticleViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        bindItem((ArticleViewHolder) viewHolder, cursor);
    }

    public void bindItem(ArticleViewHolder holder, Cursor c) {
        if (null != c) {

            // Column values are shown as stored; create_time and view_size are not formatted or
            // converted here.
            holder.titleText.setText(c.getString(c.getColumnIndex("title")));
            holder.timeText.setText(c.getString(c.getColumnIndex("create_time")));
            holder.viewCountText.setText(c.getString(c.getColumnIndex("view_size")));
            String url = c.getString(c.getColumnIndex("icon"));
            // An empty URL or the text "null" still goes through Glide, with a null model. The
            // request on a recycled ImageView is replaced, so the topic default image shows
            // instead of an earlier article's cover.
            if (!TextUtils.isEmpty(url)&&!url.equals("null")) {
                Glide.with(context).load(url).placeholder(R.drawable.topic_default_image).into(holder.coverImage);
            } else {
                Glide.with(context).load((String) null).placeholder(R.drawable.topic_default_image).into(holder.coverImage);
            }

        }
    }

    public class ArticleViewHolder extends RecyclerView.ViewHolder {

        TextView titleText, timeText;
        TextView viewCountText;
        ImageView coverImage;

        public ArticleViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.article_title);
            timeText = (TextView) view.findViewById(R.id.article_time);
            viewCountText = (TextView) view.findViewById(R.id.article_view);
            coverImage = (ImageView) view.findViewById(R.id.article_icon);
        }
    }

}
