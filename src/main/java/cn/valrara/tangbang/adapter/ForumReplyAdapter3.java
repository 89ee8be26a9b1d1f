/*
 * Binds forum reply rows from a database cursor into a RecyclerView, each row showing the poster's
 * name, avatar, title, emoji-rendered content, date, support count and images. The base
 * CursorRecyclerAdapter calls onCreateViewHolder, which inflates a row and builds a
 * ForumReplyHolder, then bindViewHolder for each cursor row, which reads named columns in bindItem
 * and hands the image URLs to loadImages. Binding stores the user id and topic id as view tags,
 * and the holder's click handler reads them back to open the user page or the topic detail.
 * Long-pressing the content shows a popup whose single entry copies the text to the clipboard.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.UserDetailActivity;
import cn.valrara.tangbang.model.Item;
import cn.valrara.tangbang.model.Pair;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.MenuPopupWindow;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.utils.EmoUtils;

import java.util.ArrayList;

public class ForumReplyAdapter3 extends CursorRecyclerAdapter {

    /**
     * Avatar edge length in pixels, converted once from 30dp in the constructor and applied to
     * every holder's head icon.
     */
    private int headSize;
    /**
     * Kept as the Activity passed in, so startActivity from the click handlers runs in an Activity
     * context.
     */
    public Context context;

    public ForumReplyAdapter3(Activity context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        headSize = CommonUtils.dpToPx(this.context, 30.0F);
    }

    /**
     * Non-static inner class so its listeners can reach the adapter's context and headSize.
     */
    public class ForumReplyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView headIcon;
        ImageView orderIcon;
        ImageView highlightIcon;
        TextView userName;
        ImageView medalIcon;
        TextView userTitle;
        TextView contentText;
        TextView timeText;
        TextView viewCount;
        ImageView likeIcon;

        View imageLayout;
        ImageView imageView;//单图
        /**
         * Holds the three grid image views in display order; loadImages indexes it in step with
         * the URL array.
         */
        ImageView[] images;//多图数组

        public ForumReplyHolder(View itemView) {
            super(itemView);
            headIcon = (ImageView) itemView.findViewById(R.id.forum_head_icon);
            orderIcon = (ImageView) itemView.findViewById(R.id.forum_order);
            highlightIcon = (ImageView) itemView.findViewById(R.id.forum_highlight);
            userName = (TextView) itemView.findViewById(R.id.forum_user_name);
            medalIcon = (ImageView) itemView.findViewById(R.id.forum_medal_icon);
            userTitle = (TextView) itemView.findViewById(R.id.forum_user_title);

            contentText = (TextView) itemView.findViewById(R.id.forum_user_content);
            timeText = (TextView) itemView.findViewById(R.id.forum_user_time);
            viewCount = (TextView) itemView.findViewById(R.id.forum_user_view);
            likeIcon = (ImageView) itemView.findViewById(R.id.forum_user_like_pic);

            imageLayout = itemView.findViewById(R.id.forum_image_layout);
            imageView = (ImageView) itemView.findViewById(R.id.forum_image);
            images = new ImageView[3];
            images[0] = (ImageView) itemView.findViewById(R.id.forum_image1);
            images[1] = (ImageView) itemView.findViewById(R.id.forum_image2);
            images[2] = (ImageView) itemView.findViewById(R.id.forum_image3);
            // The holder itself handles clicks on both the avatar and the content text, and
            // onClick tells them apart by view id.
            headIcon.setOnClickListener(this);
            // Forces the avatar to a square of headSize pixels whatever size the layout file gives
            // it.
            ViewGroup.LayoutParams params = headIcon.getLayoutParams();
            params.width = headSize;
            params.height = headSize;
            headIcon.setLayoutParams(params);

            contentText.setOnClickListener(this);
            contentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    // Each menu entry pairs an integer key with its display item; onItemClick
                    // switches on that key, so 0 here must match case 0 below.
                    ArrayList<Pair> items = new ArrayList<Pair>();
                    items.add(new Pair(Integer.valueOf(0), new Item(1, R.drawable.ic_popwin_1, "复制")));

                    View menuView = LayoutInflater.from(context).inflate(R.layout.popupwindow_simple, null);
                    int width = (int) context.getResources().getDimension(R.dimen.popupwindow_width);
                    final MenuPopupWindow menuWindow = new MenuPopupWindow(context, menuView, width, items);
                    menuWindow.showAsDropDown(v, 0, 8);

                    //监听菜单项点击
                    menuWindow.setOnItemClickListener(new MenuPopupWindow.OnItemClickListener() {
                        @Override
                        public void onItemClick(int pos, Object item) {
                            switch ((Integer) ((Pair)item).first){
                                case 0:
                                    ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    // Copies the text currently shown, which may be the truncated
                                    // version ending in "..." that bindItem set.
                                    cmb.setText(((TextView)v).getText());
                                    break;
                                default: break;
                            }
                        }
                    });
                    // Returning true consumes the long press, so the ordinary click that would
                    // open the topic is not also fired.
                    return true;
                }
            });
        }

        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.forum_head_icon:
                        String id = (String) v.getTag(R.id.forum_user_id);
                        if (!TextUtils.isEmpty(id)) {
                            Intent intent = new Intent(context, UserDetailActivity.class);
                            // Viewing your own profile opens UserDetailActivity with no extra,
                            // while another user's id is passed as friend_id.
                            if (TextUtils.equals(UserManager.getUserId(), id)) {
                                context.startActivity(intent);
                            } else {
                                intent.putExtra("friend_id", id);
                                context.startActivity(intent);
                            }
                        }
                        break;
                    case R.id.forum_user_content:
                        String topic_id = (String) v.getTag(R.id.id);
                        Intent it = new Intent(context, ForumDetailActivity.class);
                        it.putExtra("topic_id", topic_id);
                        context.startActivity(it);
                        break;
                }
            } catch (Exception e) {

            }
        }
    }

    public ForumReplyHolder createHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false lets the row take layout params
        // from the RecyclerView without adding it twice.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_my_reply_item_layout, parent, false);
        ForumReplyHolder holder = new ForumReplyHolder(itemView);
        return holder;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // The cast holds because onCreateViewHolder always builds a ForumReplyHolder.
        bindItem((ForumReplyHolder) viewHolder, cursor);
    }

    // flags2 / lastPosition are the image width / height inherited from the base adapter
    private void loadImages(ForumReplyHolder holder, String[] images) {//加载图片
        // Only a three-entry array is handled; the first URL decides whether anything shows, and
        // the other two decide between one large image and the three-image grid.
        if (images == null || images.length != 3) {
            return;
        } else if (TextUtils.isEmpty(images[0])) {
            holder.imageView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(images[1]) || TextUtils.isEmpty(images[2])) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageLayout.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
            // Layout params are rewritten only when the width differs, avoiding a relayout on
            // every rebind of a recycled row.
            if (params != null && params.width != flags2) {
                params.width = flags2;
                params.height = lastPosition;
                holder.imageView.setLayoutParams(params);
            }
            Glide.with(this.context).load(images[0]).placeholder(R.drawable.topic_default_image).into(holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);
            int i = 0;
            for (String image : images) {
                holder.images[i].setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = holder.images[i].getLayoutParams();
                if (params != null && params.width != flags2) {
                    params.width = flags2;
                    params.height = lastPosition;
                    holder.images[i].setLayoutParams(params);
                }
                Glide.with(this.context).load(image).placeholder(R.drawable.topic_default_image).into(holder.images[i]);
                i++;
            }
        }
    }

    public void bindItem(ForumReplyHolder viewHolder, Cursor cursor) {

        if (cursor != null) {
            String unick = cursor.getString(cursor.getColumnIndex("user_nickname"));
            // Falls back to the raw user_id when the nickname column is null or empty.
            String name = TextUtils.isEmpty(unick) ? cursor.getString(cursor.getColumnIndex("user_id")) : unick;
            viewHolder.userName.setText(name);

            String content = cursor.getString(cursor.getColumnIndex("content"));
            if (TextUtils.isEmpty(content)) {
                viewHolder.contentText.setVisibility(View.GONE);
            } else {
                SpannableString spannableString = EmoUtils.getEmojiSpannable(context, content,(int)viewHolder.contentText.getTextSize());//文本显示emoji
                viewHolder.contentText.setText(spannableString);
                viewHolder.contentText.setVisibility(View.VISIBLE);
                // The topic id tag is read by onClick to open ForumDetailActivity for this reply's
                // topic.
                viewHolder.contentText.setTag(R.id.id, cursor.getString(cursor.getColumnIndex("topic_id")));
                // When the text spans more than three lines, end is the end of the third line and
                // start the length of the first line.
                if (viewHolder.contentText.getLineCount() > 3) {
                    int end = viewHolder.contentText.getLayout().getLineEnd(2);
                    int start = viewHolder.contentText.getLayout().getLineEnd(0);
                    // If the third line's length is within 3 characters of the first line's, the
                    // text is cut 3 characters before the third line ends and "..." appended; e.g.
                    // first line ends at 20 and third spans 40 to 60, so 60-40-20 = 0 and the text
                    // becomes chars 0 to 56 plus "...".
                    if (Math.abs(end - viewHolder.contentText.getLayout().getLineStart(2) - start) < 4) {
                        CharSequence newStr = TextUtils.concat(viewHolder.contentText.getText().subSequence(0, end - 3), "...");
                        viewHolder.contentText.setText(newStr);
                    }
                }
            }

            // The full timestamp string is reduced by CommonUtils.getDatePart before display.
            String ctime = cursor.getString(cursor.getColumnIndex("create_time"));
            viewHolder.timeText.setText(CommonUtils.getDatePart(ctime));

            viewHolder.viewCount.setText(cursor.getString(cursor.getColumnIndex("support_size")));

            // Highlight, order and like icons are always hidden in this list, reset on every bind
            // so a recycled row never keeps them visible.
            viewHolder.likeIcon.setVisibility(View.GONE);

            String title = cursor.getString(cursor.getColumnIndex("user_title"));
            if (TextUtils.isEmpty(title)) {
                viewHolder.userTitle.setVisibility(View.GONE);
            } else {
                viewHolder.userTitle.setVisibility(View.VISIBLE);
                viewHolder.userTitle.setText(title);
            }

            viewHolder.highlightIcon.setVisibility(View.GONE);
            viewHolder.orderIcon.setVisibility(View.GONE);

            //todo 这里属性不对
            int type = cursor.getInt(cursor.getColumnIndex("quote_reply_id"));
            int defaultImageID;
            // A value of 1 picks the male default avatar; any other value, including 0 for a null
            // column, picks the female one.
            if (type == 1) {
                defaultImageID = R.drawable.user_default_head_man;
            } else {
                defaultImageID = R.drawable.user_default_head_woman;
            }

            String head = cursor.getString(cursor.getColumnIndex("user_head"));
            // The literal string "null" is treated like an empty value and shows the default
            // avatar.
            if (TextUtils.isEmpty(head) || head.equals("null")) {
                viewHolder.headIcon.setImageResource(defaultImageID);
            } else {
                Glide.with(context).load(head).centerCrop().placeholder(defaultImageID).into(viewHolder.headIcon);
            }

            String medal = cursor.getString(cursor.getColumnIndex("user_medal"));
            if (TextUtils.isEmpty(medal) || medal.equals("null")) {
                viewHolder.medalIcon.setVisibility(View.GONE);
            } else {
                viewHolder.medalIcon.setVisibility(View.GONE);
            }

            String user_id = cursor.getString(cursor.getColumnIndex("user_id"));
            // This tag is what onClick compares with the logged-in user's id.
            viewHolder.headIcon.setTag(R.id.forum_user_id, user_id);

            // Only two URL columns are read; the third slot is set to an empty string before
            // loadImages picks the layout.
            String[] array = new String[3];
            array[0] = cursor.getString(cursor.getColumnIndex("image_url_1"));
            array[1] = cursor.getString(cursor.getColumnIndex("image_url_2"));
            array[2] = "";
            loadImages(viewHolder,array);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to createHolder so the concrete holder type is built in one place.
        return createHolder(parent, viewType);
    }

}
