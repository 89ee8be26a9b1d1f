/*
 * Shows emoji icons from ItemInfo entries. A holder is kept in each row's tag, so bindView can
 * reach the icon without searching the view.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.support.libs.R;
import com.support.libs.model.ItemInfo;

import java.util.List;

public class EmojiAdapter extends BaseListAdapter<ItemInfo> {

    public EmojiAdapter(Context context, List<ItemInfo> values, int layoutId) {
        super(context, values, layoutId);
    }

    @Override
    protected View newView(int position) {
        EmojiHolder holder = new EmojiHolder();

        View view = inflater.inflate(layoutId, null);
        holder.icon = (ImageView) view.findViewById(R.id.emo_face);
        view.setTag(holder);

        return view;
    }

    @Override
    protected void bindView(View view, int position) {
        ItemInfo item = items.get(position);

        EmojiHolder holder = (EmojiHolder)view.getTag();
        // The entry itself is stored on the icon's tag, where code holding the view can recover
        // which ItemInfo it shows.
        holder.icon.setTag(item);
        // The delete entry always shows its drawable. Other entries with an empty label show no
        // image, which also blanks a recycled icon.
        if (item.index == R.drawable.face_del) {
            holder.icon.setImageResource(item.index);
        } else {
            if (TextUtils.isEmpty(item.label)) {
                holder.icon.setImageDrawable(null);
            } else {
                holder.icon.setTag(item);
                holder.icon.setImageResource(item.index);
            }
        }
    }

    class EmojiHolder {
        public ImageView icon;
    }
}
