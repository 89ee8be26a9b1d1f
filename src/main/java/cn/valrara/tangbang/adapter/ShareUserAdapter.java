/*
 * Lists users from a cursor with avatar, name and a checkbox, and keeps the set of chosen user ids
 * across rebinds. toggleChecked adds or removes an id in checkedIds, and bindItem sets each row's
 * checkbox from whether that row's user_id is in the set, so a recycled row shows its own state
 * rather than the previous row's.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;

import java.util.HashMap;

/**
 * 选择分享用户列表
 */
public class ShareUserAdapter extends CursorRecyclerAdapter {

    /**
     * Used as a set of selected user_ids; each key maps to itself and only key presence is
     * checked.
     */
    private HashMap<String, String> checkedIds;

    public class ShareUserHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        TextView nameText;
        CheckBox checkBox;

        public ShareUserHolder(View itemView) {
            super(itemView);
            // The generic item ids map to avatar, name and checkbox in that order.
            avatar = (ImageView) itemView.findViewById(R.id.item_0);
            nameText = (TextView) itemView.findViewById(R.id.item_1);
            checkBox = (CheckBox) itemView.findViewById(R.id.item_2);
        }

    }

    public Context context;

    public ShareUserAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        checkedIds = new HashMap<String, String>();
    }

    public ShareUserHolder createHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_for_share_activity, parent, false);
        ShareUserHolder holder = new ShareUserHolder(itemView);
        return holder;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        bindItem((ShareUserHolder) viewHolder, cursor);
    }

    public void bindItem(ShareUserHolder viewHolder, Cursor cursor) {
        if (cursor != null) {
            String nick = cursor.getString(cursor.getColumnIndex("nick_name"));
            String id = cursor.getString(cursor.getColumnIndex("user_id"));
            // The check state comes only from checkedIds, keyed by user_id rather than numId.
            viewHolder.checkBox.setChecked(checkedIds.containsKey(id) ? true : false);

            String uid = cursor.getString(cursor.getColumnIndex("numId"));
            // Shows numId when the nickname is null or empty.
            String name = TextUtils.isEmpty(nick) ? uid : nick;//取昵称或id
            viewHolder.nameText.setText(name);

            int sex = cursor.getInt(cursor.getColumnIndex("sex"));
            int defaultID;
            // Sex 1 picks the male default avatar; any other value picks the female one.
            if (sex == 1) {
                defaultID = R.drawable.user_default_head_man;
            } else {
                defaultID = R.drawable.user_default_head_woman;
            }
            String head = cursor.getString(cursor.getColumnIndex("head_icon"));
            // The literal string "null" is treated like a missing avatar URL.
            if (TextUtils.isEmpty(head) || head.equals("null")) {
                viewHolder.avatar.setImageResource(defaultID);
            } else {
                Glide.with(context).load(head).centerCrop().placeholder(defaultID).into(viewHolder.avatar);
            }
        }
    }

    /**
     * Changes only the set; a bound row's checkbox shows the new state the next time bindItem runs
     * for it.
     */
    public void toggleChecked(String id){
        if(checkedIds.containsKey(id)){
            checkedIds.remove(id);
        }else{
            checkedIds.put(id, id);
        }
        Log.d("ShareUserAdapter", "setChecked size: " + checkedIds.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

}
