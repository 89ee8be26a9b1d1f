package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.PrefHelper;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;

/**
 * Shows one row per message category, and the row's type picks the title and icon.
 */
public class MessageAdapter extends CursorRecyclerAdapter {
    private String dateFormat = "yyyy-MM-dd HH:mm:ss";


    public Context activityContext;

    public MessageAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        activityContext = context;
    }

    public MessageHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fragment_message_item_layout, parent, false);
        return new MessageHolder(view);
    }


    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindHolder((MessageHolder) holder, cursor);
    }


    public void bindHolder(MessageHolder holder, Cursor cursor) {
        if (cursor == null) return;

        String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
        String id = cursor.getString(cursor.getColumnIndex("id"));
        // prefs_helper_id takes priority. Kefu_id is read only when prefs_helper_id is absent, and
        // "" is used when neither is stored.
        String helperId = PrefHelper.getString2(activityContext, "prefs_helper_id", PrefHelper.getString2(activityContext, "Kefu_id", ""));
        nickname = TextUtils.equals(id, helperId) ? PrefHelper.getString2(activityContext, "prefs_helper_name", PrefHelper.getString2(activityContext, "Kefu_name", "")) : nickname;

        if (TextUtils.isEmpty(nickname)) {
            nickname = cursor.getString(cursor.getColumnIndex("userId"));
        }


        // Only new == 1 counts as unread.
        boolean isNew = cursor.getInt(cursor.getColumnIndex("new")) == 1;

        // INVISIBLE rather than GONE, so the dot keeps its space and the row layout does not
        // shift.
        holder.newDot.setVisibility(isNew == true ? View.VISIBLE : View.INVISIBLE);

        int type = cursor.getInt(cursor.getColumnIndex("type"));
        String name;
        int headIcon;

        // 1 is chat, 2 is push, and 3 is topic. Any other type, including 0, falls through to
        // system notice.
        switch (type) {
            case 1:
                name = activityContext.getResources().getString(R.string.my_chat);
                headIcon = R.drawable.icon_my_chat_message;
                break;
            case 2:
                name = activityContext.getResources().getString(R.string.push_notice);
                headIcon = R.drawable.push_msg_icon;
                break;
            case 3:
                name = activityContext.getResources().getString(R.string.topic_notice);
                headIcon = R.drawable.reply_notice_icon;
                break;
            default:
                name = activityContext.getResources().getString(R.string.system_notice);
                headIcon = R.drawable.person_icon_my_setting;
                break;
        }

        holder.nameView.setText(name);
        // The type icon is set on every bind so a recycled helper row does not keep the helper
        // face.
        holder.headView.setImageResource(headIcon);
        if (type == 1) {
            String headUrl = cursor.getString(cursor.getColumnIndex("head_icon"));
            // Only a chat row whose id equals the helper id gets the helper head. It shows
            // face_mainpage first, then the URL from prefs_helper_head, or Kefu_head when that is
            // absent.
            if (TextUtils.equals(id, helperId)) {
                holder.headView.setImageResource(R.drawable.face_mainpage);
                // From here on, helperId holds a head URL, not an id.
                helperId = PrefHelper.getString2(activityContext, "prefs_helper_head", PrefHelper.getString2(activityContext, "Kefu_head", ""));
                if (!TextUtils.isEmpty(helperId)&&!helperId.equals("null")) {
                    Glide.with(activityContext).load(helperId).centerCrop().placeholder(headIcon).into(holder.headView);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }



    public class MessageHolder extends RecyclerView.ViewHolder {

        ImageView headView;
        TextView nameView;
        ImageView newDot;

        public MessageHolder(View itemView) {
            super(itemView);
            headView = (ImageView) itemView.findViewById(R.id.head_icon);
            nameView = (TextView) itemView.findViewById(R.id.name);
            newDot = (ImageView) itemView.findViewById(R.id.dot_new);
        }
    }
}
