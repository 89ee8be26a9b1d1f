/*
 * Lists topics from a cursor as wide banner cards, each with a title, an optional read count and a
 * background image. The constructor sizes the cards to the screen width minus padding at a
 * two-to-one ratio, and every TopicHolder applies that size to its background image when created.
 * bindHolder fills a card from the "title", "view_size" and "icon" columns and always hides the
 * content text.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;

public class TopicAdapter2 extends CursorRecyclerAdapter {
    /**
     * Card size in pixels, read by the constructor of each TopicHolder.
     */
    private int cellWidth, cellHeight;

    public TopicAdapter2(Activity context, Cursor cursor) {
        super(context, cursor);

        Resources resources = this.context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // A 1080-pixel screen with 24-pixel padding gives a width of 1080 - 48 = 1032 and a height
        // of 516.
        cellWidth = metrics.widthPixels - resources.getDimensionPixelOffset(R.dimen.main_item_padding) * 2;
        cellHeight = cellWidth / 2;
    }

    public TopicHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fragment_topic_item_layout, parent, false);
        return new TopicHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindHolder((TopicHolder) holder, cursor);
    }

    public void bindHolder(TopicHolder holder, Cursor cursor) {
        if (cursor == null) return;

        String title = cursor.getString(cursor.getColumnIndex("title"));
        int viewSize = cursor.getInt(cursor.getColumnIndex("view_size"));
        // Hidden first, so a reused card does not keep an earlier topic's count when this topic
        // has none.
        holder.readCountView.setVisibility(View.GONE);
        // Zero or negative counts stay hidden; 1 to 999 show the exact number; 1000 or more are
        // capped to a "1k+" label, so 2500 also reads "1k+".
        if (viewSize > 0) {
            holder.readCountView.setVisibility(View.VISIBLE);
            holder.readCountView.setText(viewSize + "人阅读");
            if (viewSize >= 1000) {
                holder.readCountView.setText("1k+人阅读");
            }
        }
        // The title is passed through CommonUtils.createSpannableString together with the title
        // view's text size.
        holder.titleView.setText(CommonUtils.createSpannableString(context, title, (int) (holder.titleView.getTextSize())));
        holder.contentView.setVisibility(View.GONE);

        String icon = cursor.getString(cursor.getColumnIndex("icon"));
        if (!TextUtils.isEmpty(icon) && !icon.equals("null")) {
            Glide.with(context).load(icon).placeholder(R.drawable.topic_default_image).into(holder.backgroundView);
        } else {
            // Cancels any Glide load still pending on this reused view before the default image is
            // set, so a late load cannot replace it.
            Glide.clear(holder.backgroundView);
            holder.backgroundView.setImageResource(R.drawable.topic_default_image);
        }
        //加载主题图片
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class TopicHolder extends RecyclerView.ViewHolder {

        FrameLayout topicItem;
        TextView titleView;
        ImageView backgroundView;
        TextView contentView;
        TextView readCountView;

        public TopicHolder(View itemView) {
            super(itemView);

            topicItem = (FrameLayout) itemView.findViewById(R.id.topic_item);
            titleView = (TextView) itemView.findViewById(R.id.topic_title);
            backgroundView = (ImageView) itemView.findViewById(R.id.topic_background);
            contentView = (TextView) itemView.findViewById(R.id.topic_content);
            readCountView = (TextView) itemView.findViewById(R.id.main_read_number);

            // Applies the card size computed in the adapter's constructor to the background image.
            ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
            layoutParams.width = cellWidth;
            layoutParams.height = cellHeight;
            backgroundView.setLayoutParams(layoutParams);
        }
    }
}
