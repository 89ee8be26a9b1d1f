/*
 * Shows a menu of PersonItem entries from a list the caller supplies. Items whose icon is 0 are
 * drawn as blank separators between groups. onBindViewHolder passes the holder and position to
 * bindPersonItem. That method reads the item by index and shows either the blank view or the full
 * row of icon, name, count and optional arrow.
 */
package cn.valrara.tangbang.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.model.PersonItem;

import com.support.libs.adapter.BaseRecyclerAdapter;

import java.util.concurrent.CopyOnWriteArrayList;

public class PersonAdapter extends BaseRecyclerAdapter {
    public PersonAdapter(Context context, CopyOnWriteArrayList<?> items) {
        super(context, items);
    }

    public class PersonViewHolder extends RecyclerView.ViewHolder {
        View blankView, arrowView;
        ImageView iconView;
        TextView nameText, numbersText;
        View lineView, itemLayout;

        public PersonViewHolder(View itemView) {
            super(itemView);
            numbersText = (TextView) itemView.findViewById(R.id.numbers);
            nameText = (TextView) itemView.findViewById(R.id.name);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            blankView = itemView.findViewById(R.id.blank);
            lineView = itemView.findViewById(R.id.line);
            itemLayout = itemView.findViewById(R.id.item_layout);
            arrowView = itemView.findViewById(R.id.arrow);
        }
    }

    public PersonViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_personal_item_layout, parent, false);
        return new PersonViewHolder(v);
    }

    /**
     * position must be within the list, and each entry must be a PersonItem or the cast throws
     * ClassCastException.
     */
    public void bindPersonItem(PersonViewHolder holder, int position) {
        PersonItem person = (PersonItem) items.get(position);
        // Items without an icon are shown as blank separators
        if (person.icon == 0) {
            holder.blankView.setVisibility(View.VISIBLE);
            holder.itemLayout.setVisibility(View.GONE);
            holder.lineView.setVisibility(View.GONE);
            // Returning here leaves the name, count and icon unset, because only the blank view is
            // shown.
            return;
        } else {
            // INVISIBLE keeps the arrow's space in the layout, while GONE would remove it.
            holder.arrowView.setVisibility(person.showArrow ? View.VISIBLE : View.INVISIBLE);
            holder.blankView.setVisibility(View.GONE);
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.lineView.setVisibility(View.VISIBLE);
            // The divider is hidden on the last row before a separator, so no line sits directly
            // above a blank. The bounds check stops the final row from reading past the end of the
            // list.
            if (position + 1 < items.size() && ((PersonItem) items.get(position + 1)).icon == 0) {
                holder.lineView.setVisibility(View.GONE);
            }
        }
        holder.nameText.setText(person.name);
        if (person.numbers > -1) {
            // Counts above 100000 are capped in the text: 123456 shows "100000+", while 100000
            // itself shows "100000".
            holder.numbersText.setText(person.numbers > -1 ? (person.numbers > 100000 ? "100000+" : String.valueOf(person.numbers)) : " ");
        }
        holder.iconView.setImageResource(person.icon);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindPersonItem((PersonViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
