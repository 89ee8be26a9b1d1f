/*
 * Shows a list of NewUser entries as notice rows: the nickname with emoticons, a follow-status
 * label, a head picture and a date taken from the birthday field. createHolder inflates the row
 * and finds its six views. onBindViewHolder casts the holder and calls bindHolder, which reads the
 * entry at that position from the items list held by BaseRecyclerAdapter. The time and detail
 * views are always hidden and the follow label is always shown.
 */
package cn.valrara.tangbang.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.BaseRecyclerAdapter;
import com.support.libs.utils.EmoUtils;
import com.support.libs.widgets.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemNoticeAdapter extends BaseRecyclerAdapter {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The list is handed to the base adapter, which bindHolder reads back as items.
     */
    public SystemNoticeAdapter(Context context, CopyOnWriteArrayList list) {
        super(context, list);
    }

    public SystemNoticeHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fragment_system_item_layout, parent, false);
        return new SystemNoticeHolder(view);
    }

    public void bindHolder(SystemNoticeHolder holder, int position) {
        // A missing list, a negative index, an index past the end or a null entry leaves the row
        // unchanged.
        if (items == null || position <= -1 || items.size() <= position) return;
        NewUser newUser = (NewUser) items.get(position);
        if (null == newUser) return;

        holder.timeView.setVisibility(View.GONE);
        // The nickname view's text size is passed in so emoticons are drawn at the same size as
        // the text.
        holder.titleView.setText(EmoUtils.convertEmoticons(context, newUser.nick_name, (int) (holder.titleView.getTextSize())));
        holder.followView.setVisibility(View.VISIBLE);
        // Status 0 marks the label selected and shows the follow-request text; status 1 shows the
        // agreed text; any other status shows the expired text and is not selected.
        holder.followView.setSelected(newUser.status == 0 ? true : false);
        holder.followView.setText(newUser.status == 0 ? "请求关注" : newUser.status == 1 ? "已同意" : "已过期");
        // Gender 1 picks the male default head; any other value picks the female one.
        int defaultImg = CommonUtils.toInt(newUser.gender) == 1 ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;
        // With no URL, or the text "null", the default head is set directly without Glide.
        if (TextUtils.isEmpty(newUser.head) || newUser.head.equals("null")) {
            holder.headImage.setImageResource(defaultImg);
        } else {
            Glide.with(context).load(newUser.head).centerCrop().placeholder(defaultImg).into(holder.headImage);
        }
        holder.detailView.setVisibility(View.GONE);
        // The second line shows only the date part of the birthday value.
        holder.contentView.setText(CommonUtils.getDatePart(newUser.birthday));


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SystemNoticeHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class SystemNoticeHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView contentView;
        TextView timeView;
        RoundedImageView headImage;
        TextView detailView;
        TextView followView;

        public SystemNoticeHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.notify_content_1);
            contentView = (TextView) itemView.findViewById(R.id.notify_content_2);
            timeView = (TextView) itemView.findViewById(R.id.notify_time);
            headImage = (RoundedImageView) itemView.findViewById(R.id.notify_head);
            detailView = (TextView) itemView.findViewById(R.id.see_details);
            followView = (TextView) itemView.findViewById(R.id.follow_agree);
        }
    }
}
