/*
 * Binds rows of a reply cursor to RecyclerView cards and forwards taps on those cards to a
 * ReplyListener. Each bind reads one row: the author's name, floor, time, emoji-rendered text,
 * title and avatar, plus an optional quoted reply with its own text and up to two images. Two
 * flags set from outside, ownerOnly and ownerCanComment, change the name suffix, which icon
 * actions are offered and what the report icon does when tapped. Row positions and image lists are
 * stored as view tags during binding, so the listener can find the row and images from the tapped
 * view alone.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.utils.EmoUtils;
import com.support.libs.widgets.RoundedImageView;

import java.util.ArrayList;

/**
 * The cursor must hold every column named in bindReply, because getColumnIndex returns -1 for an
 * absent column and reading index -1 throws.
 */
public class ReplyAdapter extends CursorRecyclerAdapter {
    public Context context;
    /**
     * When true, the name of a user whose role is "32" gets a suffix, and the report icon calls
     * clickReport instead of clickExtend.
     */
    private boolean ownerOnly;
    /**
     * Matters only when ownerOnly is true. In that mode it decides whether the comment icon is
     * offered on other users' replies.
     */
    private boolean ownerCanComment;
    /**
     * May stay null; every callback checks for null first, so taps are then ignored.
     */
    private ReplyListener clickListener;
    /**
     * Side length in pixels of the square images inside the quoted block, worked out once in the
     * constructor.
     */
    private int quoteImageWidth;
    private int imageWidth;

    /**
     * Both drawables get their bounds set to their intrinsic size at construction, so they can be
     * drawn without any more setup.
     */
    private Drawable noSizeDrawable;
    private Drawable sizeDrawable;

    /**
     * Image sizes are fixed here from the screen width at construction time, so a later rotation
     * does not resize them.
     */
    public ReplyAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        this.context = context;

        Resources resources = context.getResources();
        int width = resources.getDisplayMetrics().widthPixels;
        int imageMargin = resources.getDimensionPixelOffset(R.dimen.reply_image_margin);
        // Two images share the width left after the margin. For example, a 1080 px screen with a
        // 40 px margin gives (1080 - 40) / 2 = 520 px for each square image.
        imageWidth = (width - imageMargin) / 2;
        imageMargin = resources.getDimensionPixelOffset(R.dimen.reply_quote_image_margin);
        quoteImageWidth = (width - imageMargin) / 2;

        noSizeDrawable = resources.getDrawable(R.drawable.support_size_no);
        noSizeDrawable.setBounds(0, 0, noSizeDrawable.getIntrinsicWidth(), noSizeDrawable.getIntrinsicHeight());
        sizeDrawable = resources.getDrawable(R.drawable.support_size);
        sizeDrawable.setBounds(0, 0, sizeDrawable.getIntrinsicWidth(), sizeDrawable.getIntrinsicHeight());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createReplyViewHolder(parent, viewType);
    }

    /**
     * Public so that subclasses or other callers can build the same holder that onCreateViewHolder
     * returns; viewType is ignored.
     */
    public ReplyViewHolder createReplyViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_forum_reply_item_layout, parent, false);
        return new ReplyViewHolder(v);
    }

    /**
     * The cast is valid because onCreateViewHolder only ever creates ReplyViewHolder instances.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        ReplyViewHolder viewHolder = (ReplyViewHolder)holder;
        bindReply(viewHolder, cursor);
    }

    public void setClickListener(ReplyListener listener) {
        this.clickListener = listener;
    }

    /**
     * A null cursor leaves the holder as it was. Each branch below sets visibility both ways, so a
     * recycled holder shows no state left over from an earlier row.
     */
    public void bindReply(ReplyViewHolder viewHolder, Cursor cursor) {
        if(cursor != null) {
            String userId = cursor.getString(cursor.getColumnIndex("user_id"));
            String user_role = cursor.getString(cursor.getColumnIndex("user_role"));
            String user_nickname = cursor.getString(cursor.getColumnIndex("user_nickname"));
            // "" + 0x20 builds the string "32", which is compared with the role column as text.
            if(ownerOnly && TextUtils.equals(user_role, "" + 0x20)) {
                viewHolder.nameView.setText(user_nickname + "回复");
            } else {
                viewHolder.nameView.setText(user_nickname);
            }
            // Both branches fill in the floor number. Only the non-owner branch stores the praised
            // flag, under the reply_report key, for onClick to read later.
            if(!ownerOnly) {
                viewHolder.floorView.setText(cursor.getString(cursor.getColumnIndex("floor")) + "楼");
                boolean praised = cursor.getInt(cursor.getColumnIndex("praised")) == 1;
                viewHolder.reportIcon.setTag(R.id.reply_report, praised);
            } else {
                viewHolder.floorView.setText(cursor.getString(cursor.getColumnIndex("floor")) + "楼");
            }
            viewHolder.timeView.setText(CommonUtils.formatTime(cursor.getString(cursor.getColumnIndex("create_time"))));
            String content = cursor.getString(cursor.getColumnIndex("content"));
            // Empty or null content hides the text view. Its position tag is then left unchanged
            // from whatever row used the holder before.
            if(TextUtils.isEmpty(content)) {
                viewHolder.contentView.setVisibility(View.GONE);
            } else {
                SpannableString spannableString = EmoUtils.toSpannable(context, content, (int) viewHolder.contentView.getTextSize());
                viewHolder.contentView.setText(spannableString);
                viewHolder.contentView.setVisibility(View.VISIBLE);
                // The row position goes in the untagged slot, separate from any keyed tags, so
                // listeners can move the cursor back to this reply.
                viewHolder.contentView.setTag(cursor.getPosition());
            }

            String userTitle = cursor.getString(cursor.getColumnIndex("user_title"));
            if(TextUtils.isEmpty(userTitle)) {
                viewHolder.titleView.setVisibility(View.GONE);
            } else {
                viewHolder.titleView.setVisibility(View.VISIBLE);
                viewHolder.titleView.setText(userTitle);
            }

            // This untagged position sits next to the keyed praised flag on the same icon; the two
            // are stored separately and do not overwrite each other.
            viewHolder.reportIcon.setTag(cursor.getPosition());
            viewHolder.reportIcon.setVisibility(View.VISIBLE);
            // The comment icon is hidden on the current user's own replies. It is also hidden when
            // ownerOnly is true and ownerCanComment is false, since the else-if condition
            // simplifies to ownerOnly && !ownerCanComment. Otherwise it is shown and tagged with
            // the row position.
            if(TextUtils.equals(userId, UserManager.getUserId())) {
                viewHolder.commentIcon.setVisibility(View.GONE);
            } else if(ownerOnly && !(ownerOnly && ownerCanComment)) {
                viewHolder.commentIcon.setVisibility(View.GONE);
            } else {
                viewHolder.commentIcon.setVisibility(View.VISIBLE);
                viewHolder.commentIcon.setTag(cursor.getPosition());
            }
            // A value of 1 selects the male default head and any other value selects the female
            // one. The chosen drawable is used both as the Glide placeholder and as the fallback
            // image.
            int sex = cursor.getInt(cursor.getColumnIndex("quote_reply_id"));
            int resId = sex == 1 ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;
            String userHead = cursor.getString(cursor.getColumnIndex("user_head"));
            // A literal "null" string is treated the same as a missing URL.
            if(!TextUtils.isEmpty(userHead) && !userHead.equals("null")) {
                Glide.with(context).load(userHead).placeholder(resId).centerCrop().into(viewHolder.avatar);
            } else {
                viewHolder.avatar.setImageResource(resId);
            }

            String userMedal = cursor.getString(cursor.getColumnIndex("user_medal"));
            if(!TextUtils.isEmpty(userMedal) && !userMedal.equals("null")) {
                viewHolder.medalIcon.setVisibility(View.GONE);
            } else {
                viewHolder.medalIcon.setVisibility(View.GONE);
            }

            // Stored under a key so that clickUser can read the author's id from the tapped
            // avatar.
            viewHolder.avatar.setTag(R.id.forum_user_id, userId);

            String imageUrl1 = cursor.getString(cursor.getColumnIndex("image_url_1"));
            String imageUrl2 = cursor.getString(cursor.getColumnIndex("image_url_2"));

            String quoteContent = cursor.getString(cursor.getColumnIndex("quote_text"));
            String quoteUser = cursor.getString(cursor.getColumnIndex("quote_user_nickname"));
            // The quote name is set even when the quote block is about to be hidden below.
            viewHolder.quoteNameView.setText("回复：" + quoteUser);

            String quoteImage1 = cursor.getString(cursor.getColumnIndex("quote_image_url_1"));
            String quoteImage2 = cursor.getString(cursor.getColumnIndex("quote_image_url_2"));

            // The quote block is hidden only when it has neither text nor a first image; a second
            // image without a first one does not count.
            viewHolder.quoteLayout.setVisibility(TextUtils.isEmpty(quoteContent) && TextUtils.isEmpty(quoteImage1) ? View.GONE : View.VISIBLE);

            if(TextUtils.isEmpty(quoteContent)) {
                viewHolder.quoteContentView.setVisibility(View.GONE);
            } else {
                viewHolder.quoteContentView.setVisibility(View.VISIBLE);
                SpannableString spannableString = EmoUtils.toSpannable(context, quoteContent, (int) viewHolder.quoteContentView.getTextSize());
                viewHolder.quoteContentView.setText(spannableString);
            }

            // The reply images and the quoted images go through the same routine, differing only
            // in their views and in the side length used.
            bindImages(viewHolder.imageLayout, viewHolder.image1, viewHolder.image2, imageUrl1, imageUrl2, imageWidth);
            bindImages(viewHolder.quoteImageLayout, viewHolder.quoteImage1, viewHolder.quoteImage2, quoteImage1, quoteImage2, quoteImageWidth);
        }
    }

    /**
     * Shows up to two square images. The second is considered only when the first URL is present;
     * a missing second image becomes INVISIBLE, which keeps its space so the first image stays in
     * place.
     */
    private void bindImages(View imageLayout, ImageView image1, ImageView image2, String imageUrl1, String imageUrl2, int imageWidth) {
        // A new list on each call is shared by both images in the group. It is tagged onto them
        // before it is filled, and because they hold the same reference, each tap sees both URLs.
        ArrayList<String> images = new ArrayList<>();

        if(!TextUtils.isEmpty(imageUrl1)) {
            imageLayout.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams imageParams = image1.getLayoutParams();
            // Layout params are replaced only when the width differs, which skips an extra layout
            // pass on recycled holders that already have the right size.
            if (imageParams != null && imageParams.width != imageWidth) {
                imageParams.width = imageWidth;
                imageParams.height = imageWidth;
                image1.setLayoutParams(imageParams);
            }
            Glide.with(context).load(imageUrl1).placeholder(R.drawable.topic_default_image).into(image1);
            image1.setTag(R.id.image_glide_url, imageUrl1);
            image1.setTag(R.id.image_list, images);
            // The contains check keeps a URL from being added twice when both images point to the
            // same address.
            if (!images.contains(imageUrl1)) {
                images.add(images.size(), imageUrl1);
            }

            if (!TextUtils.isEmpty(imageUrl2)) {
                imageParams = image2.getLayoutParams();
                if (imageParams != null && imageParams.width != imageWidth) {
                    imageParams.width = imageWidth;
                    imageParams.height = imageWidth;
                    image2.setLayoutParams(imageParams);
                }
                Glide.with(context).load(imageUrl2).placeholder(R.drawable.topic_default_image).into(image2);
                image2.setTag(R.id.image_glide_url, imageUrl2);
                image2.setTag(R.id.image_list, images);
                if (!images.contains(imageUrl2)) {
                    images.add(images.size(), imageUrl2);
                }
                image2.setVisibility(View.VISIBLE);
            } else {
                image2.setVisibility(View.INVISIBLE);
            }
        } else {
            // With no first URL the whole group is hidden, so a second URL alone is never shown.
            imageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Takes effect on the next bind. Rows already on screen keep their old state until they are
     * rebound, for example after notifyDataSetChanged.
     */
    public void setOwnerOnly(boolean ownerOnly) {
        this.ownerOnly = ownerOnly;
    }

    public void setOwnerCanComment(boolean ownerCanComment) {
        this.ownerCanComment = ownerCanComment;
    }

    /**
     * Inner (non-static) so that click handling can reach the adapter's listener, flags and
     * context.
     */
    public class ReplyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RoundedImageView avatar;
        ImageView medalIcon;
        TextView nameView;
        TextView titleView;
        TextView contentView;
        TextView floorView;
        TextView timeView;
        View imageLayout;
        ImageView image1;
        ImageView image2;
        View quoteLayout;
        View quoteImageLayout;
        TextView quoteNameView;
        TextView quoteContentView;
        ImageView quoteImage1;
        ImageView quoteImage2;
        ImageView reportIcon;
        ImageView commentIcon;

        public ReplyViewHolder(View itemView) {
            super(itemView);

            avatar = (RoundedImageView) itemView.findViewById(R.id.reply_head);
            medalIcon = (ImageView) itemView.findViewById(R.id.reply_user_medal);
            nameView = (TextView) itemView.findViewById(R.id.reply_user_name);
            titleView = (TextView) itemView.findViewById(R.id.reply_user_title);
            contentView = (TextView) itemView.findViewById(R.id.reply_user_content);
            floorView = (TextView) itemView.findViewById(R.id.reply_floor);
            timeView = (TextView) itemView.findViewById(R.id.reply_user_time);
            imageLayout = itemView.findViewById(R.id.reply_image_layout);
            image1 = (ImageView) itemView.findViewById(R.id.reply_image1);
            image2 = (ImageView) itemView.findViewById(R.id.reply_image2);

            quoteLayout = itemView.findViewById(R.id.quote_layout);
            quoteImageLayout = itemView.findViewById(R.id.quote_image_layout);
            quoteNameView = (TextView) itemView.findViewById(R.id.quote_user_name);
            quoteContentView = (TextView) itemView.findViewById(R.id.quote_user_content);
            quoteImage1 = (ImageView) itemView.findViewById(R.id.quote_image1);
            quoteImage2 = (ImageView) itemView.findViewById(R.id.quote_image2);

            reportIcon = (ImageView) itemView.findViewById(R.id.reply_report);
            commentIcon = (ImageView) itemView.findViewById(R.id.reply_comment);

            // All seven clickable views share this holder's onClick, which tells them apart by
            // view id.
            image1.setOnClickListener(this);
            image2.setOnClickListener(this);
            quoteImage1.setOnClickListener(this);
            quoteImage2.setOnClickListener(this);
            avatar.setOnClickListener(this);
            reportIcon.setOnClickListener(this);
            commentIcon.setOnClickListener(this);
            contentView.setOnClickListener(this);
            // Returning true consumes the long press, so the normal click on the content does not
            // also fire.
            contentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(clickListener != null) {
                        clickListener.longClickContent(v);
                    }
                    return true;
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Each case passes the tapped view itself, carrying the tags set during binding, to
            // the listener.
            switch (v.getId()) {
                case R.id.reply_head:
                    if(clickListener != null) {
                        clickListener.clickUser(v);
                    }
                    break;
                case R.id.reply_report:
                    // A report tap does nothing until the login check passes. After that,
                    // ownerOnly chooses between clickReport and clickExtend.
                    if(CommonUtils.checkLogin(context)) {
                        if(ownerOnly) {
                            if(clickListener != null) {
                                clickListener.clickReport(v);
                            }
                        } else {
                            // Reads the flag that bindReply stores under the reply_report key only
                            // when ownerOnly is false, which is the same condition as this branch.
                            boolean praised = (boolean) v.getTag(R.id.reply_report);
                            if(clickListener != null) {
                                clickListener.clickExtend(v, praised);
                            }
                        }
                    }
                    break;
                case R.id.reply_comment:
                    if(clickListener != null) {
                        clickListener.clickComment(v);
                    }
                    break;
                case R.id.reply_user_content:
                    if(clickListener != null) {
                        clickListener.clickContent(v);
                    }
                    break;
                case R.id.reply_image1:
                case R.id.reply_image2:
                    if(clickListener != null) {
                        clickListener.clickImage(v);
                    }
                    break;
                // Quoted images use the same clickImage callback as reply images; the image_list
                // tag on the view tells them apart.
                case R.id.quote_image1:
                case R.id.quote_image2:
                    if(clickListener != null) {
                        clickListener.clickImage(v);
                    }
                    break;
            }
        }
    }

    /**
     * Callbacks receive the tapped view and read the row position, user id or image data from its
     * tags.
     */
    public interface ReplyListener {
        void clickUser(View view);
        void clickReport(View view);
        void clickComment(View view);
        void clickContent(View view);
        void clickImage(View view);
        void clickExtend(View view, boolean extend);
        void longClickContent(View view);
    }
}
