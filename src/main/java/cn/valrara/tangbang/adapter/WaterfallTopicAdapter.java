/*
 * The cursor adapter inflates a card in newView and fills it in bindView from the current row's
 * topic_image, title, praise_size and praised columns. The likes view is selected only when
 * praised is 1. Taps on the likes are passed to an optional listener, which is looked up when the
 * tap happens rather than at bind time.
 */
package cn.valrara.tangbang.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;

import com.bumptech.glide.Glide;

/**
 * Topic cards of the old home waterfall: picture, title and likes. A tap on the likes hands the
 * row's position to the praise listener.
 */
public class WaterfallTopicAdapter extends CursorAdapter {
    public interface OnPraiseListener {
        void praise(int position);
    }

    /**
     * Null until set; taps on the likes do nothing while it is null.
     */
    private OnPraiseListener mListener;

    public WaterfallTopicAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    public void setOnPraiseListener(OnPraiseListener listener) {
        mListener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_waterfall_topic, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Glide.with(context).load(cursor.getString(cursor.getColumnIndex("topic_image")))
                .into((ImageView) view.findViewById(R.id.topic_image));
        ((TextView) view.findViewById(R.id.topic_title)).setText(cursor.getString(cursor.getColumnIndex("title")));
        TextView praise = (TextView) view.findViewById(R.id.topic_praise);
        praise.setText(cursor.getString(cursor.getColumnIndex("praise_size")));
        praise.setSelected(cursor.getInt(cursor.getColumnIndex("praised")) == 1);
        // The position is captured at bind time because the cursor moves on afterwards; the
        // listener is replaced on every bind, so a recycled card reports its current row.
        final int position = cursor.getPosition();
        praise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.praise(position);
                }
            }
        });
    }
}
