/*
 * Lists mixed search results of four kinds: forum topics, expert questions, friends and a bottom
 * row. getItemViewType maps each Search item to a view type number, onCreateViewHolder inflates
 * the matching layout and holder for it, and onBindViewHolder picks its binding branch by holder
 * class. The item flags isFirst and isMidLine set each row's heading, left margin and spacer.
 * Image sizes are computed once from the screen width in the constructor and reused by every forum
 * row.
 */
package cn.valrara.tangbang.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.model.Search;
import cn.valrara.tangbang.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.support.libs.adapter.BaseRecyclerAdapter;
import com.support.libs.utils.EmoUtils;
import com.support.libs.widgets.RoundedImageView;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 搜索结果适配器
 *
 */
public class SearchResultAdapter extends BaseRecyclerAdapter<Search, RecyclerView.ViewHolder> {

    /**
     * Set to 25dp in pixels by the constructor; each ForumViewHolder reads it when created to size
     * its avatar.
     */
    private int headSize;//头像宽高
    private int imageHeight;//图片高
    private int imageWidth;//图片宽

    public SearchResultAdapter(Context context, CopyOnWriteArrayList<Search> items) {
        super(context, items);
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Splits the screen width, less the margin, into three columns. Example: a 1080 px screen
        // with a 60 px margin gives (1080 - 60) / 3 = 340 px, and imageHeight is then 340 /
        // 1.3311689 ≈ 255.4, cast down to 255.
        imageWidth = (int) ((dm.widthPixels - resources.getDimensionPixelOffset(R.dimen.topic_image_margin)) / 3);
        imageHeight = (int) (imageWidth / 1.3311689f);
        headSize = CommonUtils.dpToPx(this.context, 25.0F);//头像大小
    }

    /**
     * 绑定帖子图片
     *
     * @param holder
     * @param imgArr
     */
    private void bindTopicImages(ForumViewHolder holder, String[] imgArr) {
        if (imgArr == null && imgArr.length != 3) return;
        // The layout depends on which URLs are set. An empty first URL hides both image views. A
        // missing second or third URL shows only the first, as one square. With all three set, the
        // grid is filled. Example: {"a.jpg", "b.jpg", ""} shows a.jpg alone.
        if (TextUtils.isEmpty(imgArr[0])) {
            holder.singleImage.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(imgArr[1]) || TextUtils.isEmpty(imgArr[2])) {
            holder.singleImage.setVisibility(View.VISIBLE);
            holder.imageLayout.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = holder.singleImage.getLayoutParams();
            if (params != null) {
                // Layout params are replaced only when the width differs, so a recycled view
                // already at imageWidth skips another layout request. Both sides use imageWidth,
                // so the image is square.
                if (params.width != imageWidth) {
                    params.width = imageWidth;
                    params.height = imageWidth;
                    holder.singleImage.setLayoutParams(params);
                }

            }
            // A URL containing ".gif" loads as an animated GIF, with its source data kept in the
            // disk cache. Any other URL loads as a still image with the default topic placeholder.
            if (imgArr[0].contains(".gif")) {
                Glide.with(context).load(imgArr[0]).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.singleImage);
            } else {
                Glide.with(context).load(imgArr[0]).placeholder(R.drawable.topic_default_image).into(holder.singleImage);
            }
            // The shown URL is stored on the view under image_glide_url so it can be read back
            // from the view.
            holder.singleImage.setTag(R.id.image_glide_url, imgArr[0]);
        } else {
            holder.singleImage.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);
            int index = 0;
            // The only caller passes exactly three URLs, matching the three grid views, so index
            // stays within holder.images.
            for (String url : imgArr) {
                holder.images[index].setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = holder.images[index].getLayoutParams();
                if (params != null && params.width != imageWidth) {
                    params.width = imageWidth;
                    params.height = imageWidth;
                    holder.images[index].setLayoutParams(params);
                }
                String imgUrl = AppConfig.picDir + CommonUtils.extractHeadIconName(url);
                if (url.contains(".gif")) {
                    Glide.with(context).load(url).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(context.getResources().getDrawable(R.drawable.topic_default_image)).into(holder.images[index]);
                    // In the grid, only GIF views get the URL tag; a still image leaves any
                    // earlier tag on its view.
                    holder.images[index].setTag(R.id.image_glide_url, url);
                } else {
                    Glide.with(context).load(url).placeholder(R.drawable.topic_default_image).into(holder.images[index]);
                }
                index++;
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        // A position outside the list falls back to type 1, a forum row.
        int type = 1;
        if (items != null && position > -1 && position < items.size()) {
            // isBottom wins over type. Otherwise types 3 and 1 keep their number and every other
            // type becomes 4. Example: an item with type 2 and isBottom false maps to 4, which
            // onCreateViewHolder turns into a FriendViewHolder.
            type = items.get(position).isBottom ? 5 : (items.get(position).type == 3 ? 3 : items.get(position).type == 1 ? 1 : 4);
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A position outside the list, or a null holder, binds nothing.
        if (position <= items.size() - 1 && position >= 0 && holder != null) {
            Search data = items.get(position);
            //初始化
            int headId = R.drawable.user_default_head_man;
            // The 15dp left margin is for first rows. The 14dp top margin is applied only to
            // expert question rows.
            int interval = CommonUtils.dpToPx(context, 15.0F);
            int topPadding = CommonUtils.dpToPx(context, 14.0F);
            // The branch is chosen by holder class, so each item's fields must suit the holder its
            // type produced. A BottomViewHolder only shows its bottomView when it is not the last
            // item.
            if (holder instanceof ExpertQuestionViewHolder) {
                ((ExpertQuestionViewHolder) holder).topTitle.setVisibility(data.isFirst ? View.VISIBLE : View.GONE);
                SpannableString askContent = EmoUtils.toSpannable(context, data.askContent, (int) ((ExpertQuestionViewHolder) holder).askContentText.getTextSize());
                ((ExpertQuestionViewHolder) holder).askContentText.setText(askContent);
                // An empty string from formatTimeAgo hides the whole answer block and the time.
                // Otherwise the answer text shows only when answerContent is non-empty.
                String timeStr = CommonUtils.formatTimeAgo(data.answerTime);
                if (TextUtils.isEmpty(timeStr)) {
                    ((ExpertQuestionViewHolder) holder).answerLayout.setVisibility(View.GONE);
                    ((ExpertQuestionViewHolder) holder).timeText.setVisibility(View.GONE);
                } else {
                    ((ExpertQuestionViewHolder) holder).answerLayout.setVisibility(View.VISIBLE);
                    ((ExpertQuestionViewHolder) holder).timeText.setVisibility(View.VISIBLE);
                    ((ExpertQuestionViewHolder) holder).timeText.setText(timeStr);
                    String answerContent = data.answerContent;
                    if (!TextUtils.isEmpty(answerContent)) {
                        ((ExpertQuestionViewHolder) holder).answerText.setVisibility(View.VISIBLE);
                        SpannableString answerSpan = EmoUtils.toSpannable(context, answerContent, (int) ((ExpertQuestionViewHolder) holder).answerText.getTextSize());
                        ((ExpertQuestionViewHolder) holder).answerText.setText(answerSpan);
                    } else {
                        ((ExpertQuestionViewHolder) holder).answerText.setVisibility(View.GONE);
                    }
                }
                // Margins are set again on every bind because holders are recycled; the cast needs
                // itemLayout's params to be LinearLayout params.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ((ExpertQuestionViewHolder) holder).itemLayout.getLayoutParams();

                // A row with both isFirst and isMidLine is a section's sole result. Its interval
                // view is shown below its content, and it gets no left margin.
                lp.setMargins(data.isFirst && !data.isMidLine ? interval : 0, topPadding, 0, 0);
                ((ExpertQuestionViewHolder) holder).itemLayout.setLayoutParams(lp);
                ((ExpertQuestionViewHolder) holder).intervalView.setVisibility(data.isFirst && data.isMidLine ? View.VISIBLE : View.GONE);
            } else if (holder instanceof ForumViewHolder) {
                ((ForumViewHolder) holder).userName.setText(data.name);
                ((ForumViewHolder) holder).topTitle.setVisibility(data.isFirst ? View.VISIBLE : View.GONE);
                String topicTitle = data.topicTitle;
                if (TextUtils.isEmpty(topicTitle)) {
                    ((ForumViewHolder) holder).topicTitle.setVisibility(View.GONE);
                } else {
                    // Bracket tags are stripped and whitespace is trimmed before display, and the
                    // topic id goes on the view under R.id.id.
                    topicTitle = CommonUtils.removeBracketTags(topicTitle).trim();
                    ((ForumViewHolder) holder).topicTitle.setText(topicTitle);
                    ((ForumViewHolder) holder).topicTitle.setVisibility(View.VISIBLE);
                    ((ForumViewHolder) holder).topicTitle.setTag(R.id.id, data.topicTd);
                }
                String content = data.content;
                if (TextUtils.isEmpty(content)) {
                    ((ForumViewHolder) holder).contentText.setVisibility(View.GONE);
                } else {
                    // Line breaks are removed first, so the content runs as one block of text
                    // before bracket tags are stripped.
                    content = content.replaceAll("\n", "");
                    ((ForumViewHolder) holder).contentText.setText(CommonUtils.removeBracketTags(content));
                    ((ForumViewHolder) holder).contentText.setVisibility(View.VISIBLE);
                    ((ForumViewHolder) holder).contentText.setTag(R.id.topic_id, data.topicTd);
                }
                ((ForumViewHolder) holder).timeText.setText(CommonUtils.formatTimeAgo(data.time));
                // Counts above 99999 show "99999+"; otherwise the raw topicSee string is shown
                // unchanged. Example: "123456" shows "99999+", and "42" shows "42".
                int viewCount = CommonUtils.toInt(data.topicSee);
                if (viewCount > 99999) {
                    ((ForumViewHolder) holder).viewCountText.setText("99999+");
                } else {
                    ((ForumViewHolder) holder).viewCountText.setText(data.topicSee);
                }
                ((ForumViewHolder) holder).commentCountText.setText(data.topicReplySize);
                String userTitle = data.userTitle;
                if (TextUtils.isEmpty(userTitle)) {
                    ((ForumViewHolder) holder).userTitle.setVisibility(View.GONE);
                } else {
                    ((ForumViewHolder) holder).userTitle.setVisibility(View.VISIBLE);
                    ((ForumViewHolder) holder).userTitle.setText(userTitle);
                }
                // A non-zero hightLight or order value shows its icon; zero hides it.
                int order = data.order;
                int hightLight = data.hightLight;
                ((ForumViewHolder) holder).highlightIcon.setVisibility(hightLight == 0 ? View.GONE : View.VISIBLE);
                ((ForumViewHolder) holder).orderIcon.setVisibility(order == 0 ? View.GONE : View.VISIBLE);
                //男 1
                headId = data.userSex == 1 ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;
                String userHead = data.userHead;
                // The literal text "null" counts as a missing avatar URL.
                if (!TextUtils.isEmpty(userHead) && !userHead.equals("null")) {
                    Glide.with(context).load(userHead).centerCrop().placeholder(headId).into(((ForumViewHolder) holder).headIcon);
                } else {
                    // Clearing cancels any Glide load still pending on this recycled view, so that
                    // load cannot later replace the default head set next.
                    Glide.clear(((ForumViewHolder) holder).headIcon);
                    ((ForumViewHolder) holder).headIcon.setImageResource(headId);
                }
                String userIdStr = data.userId;
                ((ForumViewHolder) holder).headIcon.setTag(R.id.forum_user_id, userIdStr);
                // The three topic image URLs go in fixed order, which bindTopicImages relies on to
                // choose between the single image and the grid.
                String[] imgArr = new String[]{data.topicImag1, data.topicImag2, data.topicImag3};
                bindTopicImages((ForumViewHolder) holder, imgArr);

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ((ForumViewHolder) holder).itemLayout.getLayoutParams();

                // Forum rows get no top margin. Their spacer follows the same isFirst and
                // isMidLine rule as expert rows.
                lp.setMargins(data.isFirst && !data.isMidLine ? interval : 0, 0, 0, 0);
                ((ForumViewHolder) holder).itemLayout.setLayoutParams(lp);
                ((ForumViewHolder) holder).intervalView.setVisibility(data.isFirst && data.isMidLine ? View.VISIBLE : View.GONE);
            } else if (holder instanceof FriendViewHolder) {
                int sex = data.userSex;//性别
                ((FriendViewHolder) holder).topTitle.setVisibility(data.isFirst ? View.VISIBLE : View.GONE);
                // The default head is set and Glide is cleared first, so a recycled row never
                // shows the previous friend's avatar. Any non-empty userHead then loads over it,
                // falling back to user_default_head on error.
                headId = sex == 1 ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;
                Glide.clear(((FriendViewHolder) holder).avatarImage);
                ((FriendViewHolder) holder).avatarImage.setImageResource(headId);
                String userHead = data.userHead;
                if (!TextUtils.isEmpty(userHead)) {
                    Glide.with(context).load(userHead).centerCrop().error(R.drawable.user_default_head).into(((FriendViewHolder) holder).avatarImage);
                }

                ((FriendViewHolder) holder).nameText.setText(data.title);
                ((FriendViewHolder) holder).timeText.setText(CommonUtils.formatDateTime(data.time));
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ((FriendViewHolder) holder).itemLayout.getLayoutParams();

                // Friend rows have no spacer view; only their left margin follows isFirst and
                // isMidLine.
                lp.setMargins(data.isFirst && !data.isMidLine ? interval : 0, 0, 0, 0);
                ((FriendViewHolder) holder).itemLayout.setLayoutParams(lp);
            } else if (holder instanceof BottomViewHolder) {
                ((BottomViewHolder) holder).bottomView.setVisibility(((items.size() - 1) != position) ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // The numbers match getItemViewType: 3 is an expert question, 1 a forum topic and 5 the
        // bottom row. Any other value, which getItemViewType only returns as 4, is a friend row.
        if (viewType == 3) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.expert_question_new_item_layout, parent, false);
            vh = new ExpertQuestionViewHolder(itemView);
        } else if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_forum_item_layout, parent, false);
            vh = new ForumViewHolder(itemView);
        } else if (viewType == 5) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_bottom, parent, false);
            vh = new BottomViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend_search_activity, parent, false);
            vh = new FriendViewHolder(itemView);
        }
        return vh;
    }


    /**
     * 帖子
     */
    public class ForumViewHolder extends RecyclerView.ViewHolder {

        View itemLayout;//内容布局
        View intervalView;//间隔布局
        TextView topTitle;//首行标题

        RoundedImageView headIcon;//头像
        ImageView medalIcon;//勋章

        ImageView orderIcon;//置顶 可选
        ImageView highlightIcon;//加精 可选
        TextView userName;//用户名
        TextView userTitle;//用户标签
        TextView topicTitle;//帖子标题
        TextView contentText;//内容
        TextView timeText;//时间
        TextView viewCountText;//阅读数
        TextView commentCountText;//回复数

        View imageLayout;
        ImageView[] images;
        ImageView singleImage;


        public ForumViewHolder(View itemView) {
            super(itemView);
            topTitle = (TextView) itemView.findViewById(R.id.item_top_title);
            headIcon = (RoundedImageView) itemView.findViewById(R.id.forum_head_icon);
            medalIcon = (ImageView) itemView.findViewById(R.id.forum_medal_icon);
            orderIcon = (ImageView) itemView.findViewById(R.id.forum_order);
            highlightIcon = (ImageView) itemView.findViewById(R.id.forum_highlight);
            userName = (TextView) itemView.findViewById(R.id.forum_user_name);
            userTitle = (TextView) itemView.findViewById(R.id.forum_user_title);
            topicTitle = (TextView) itemView.findViewById(R.id.forum_topic_title);
            contentText = (TextView) itemView.findViewById(R.id.forum_user_content);
            timeText = (TextView) itemView.findViewById(R.id.forum_user_time);
            viewCountText = (TextView) itemView.findViewById(R.id.forum_user_view);
            commentCountText = (TextView) itemView.findViewById(R.id.forum_user_comment);

            imageLayout = itemView.findViewById(R.id.forum_image_layout);
            singleImage = (ImageView) itemView.findViewById(R.id.forum_image);
            // The three grid views are kept in display order, so bindTopicImages fills them by
            // index.
            images = new ImageView[3];
            images[0] = (ImageView) itemView.findViewById(R.id.forum_image1);
            images[1] = (ImageView) itemView.findViewById(R.id.forum_image2);
            images[2] = (ImageView) itemView.findViewById(R.id.forum_image3);

            itemLayout = itemView.findViewById(R.id.item_layout_view);
            intervalView = itemView.findViewById(R.id.item_interval_view);

            //调整头像大小
            ViewGroup.LayoutParams headParams = headIcon.getLayoutParams();
            // headSize is set in the adapter constructor before any holder exists, so every avatar
            // gets the 25dp size.
            headParams.width = headSize;
            headParams.height = headSize;
            headIcon.setLayoutParams(headParams);
        }
    }

    /**
     * 好友关注
     */
    public class FriendViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;


        TextView topTitle;//首行标题
        ImageView avatarImage;//头像
        TextView nameText;//名称
        TextView timeText;//时间


        public FriendViewHolder(View itemView) {
            super(itemView);

            topTitle = (TextView) itemView.findViewById(R.id.item_top_title);
            avatarImage = (ImageView) itemView.findViewById(R.id.item_0);
            nameText = (TextView) itemView.findViewById(R.id.item_1);
            timeText = (TextView) itemView.findViewById(R.id.item_3);

            itemLayout = itemView.findViewById(R.id.item_layout_view);
        }
    }

    /**
     * 专家问题
     */
    public class ExpertQuestionViewHolder extends RecyclerView.ViewHolder {

        View itemLayout;//内容布局
        View intervalView;//间隔布局
        TextView topTitle;//首行标题
        TextView askContentText;
        View answerLayout;
        TextView answerText;
        TextView timeText;


        /**
         * answerLayout is hidden as a whole when the item has no answer time.
         */
        public ExpertQuestionViewHolder(View itemView) {
            super(itemView);

            topTitle = (TextView) itemView.findViewById(R.id.item_top_title);
            askContentText = (TextView) itemView.findViewById(R.id.ask_content);
            answerLayout = itemView.findViewById(R.id.answer_content_layout);
            answerText = (TextView) itemView.findViewById(R.id.answer_text);
            timeText = (TextView) itemView.findViewById(R.id.expert_question_time);

            itemLayout = itemView.findViewById(R.id.item_layout_view);
            intervalView = itemView.findViewById(R.id.item_interval_view);
        }
    }

    /**
     * 底部
     */
    public class BottomViewHolder extends RecyclerView.ViewHolder {
        TextView bottomText;
        View bottomView;

        public BottomViewHolder(View itemView) {
            super(itemView);
            bottomText = (TextView) itemView.findViewById(R.id.item_bottom);
            bottomView = itemView.findViewById(R.id.item_view);
        }
    }

}
