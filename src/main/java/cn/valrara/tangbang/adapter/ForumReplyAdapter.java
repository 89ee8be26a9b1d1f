/*
 * Binds each row of a forum-post cursor to a list item. Each item shows the poster's name and
 * title, an emoji-rendered message clipped to three lines, the time, view and reply counts, pin
 * and highlight badges, an avatar and zero, one or three images. Each bind stores the topic id and
 * poster id as view tags, and the click handler in ForumReplyViewHolder reads them back to open
 * the topic or the user's page. A long press on the message opens a one-entry popup that copies
 * the message text to the clipboard.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import cn.valrara.tangbang.TangApp;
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
import com.support.libs.utils.graphics.ImageCache;
import com.support.libs.widgets.RoundedImageView;

import java.util.ArrayList;

public class ForumReplyAdapter extends CursorRecyclerAdapter {
	/**
	 * The activity passed to the constructor; it is used for emoji rendering, Glide loads, the
	 * popup menu and starting activities.
	 */
	public Context context4;
	private int itemWidth, itemHeight;
	private int avatarSize;
	private ImageCache imageCache;
	private String userId;

	public ForumReplyAdapter(Activity context, Cursor cursor, String userId) {
		super(context, cursor);
		context4 = context;
		Resources resources = context.getResources();
		// One third of the screen width left after the margin. For example, a 1080 px wide screen
		// with a 60 px margin gives (1080 - 60) / 3 = 340 px per image.
		itemWidth = (resources.getDisplayMetrics().widthPixels - resources.getDimensionPixelOffset(R.dimen.topic_image_margin)) / 3;
		// Keeps a fixed aspect ratio: 340 / 1.3311689 is about 255.4, which truncates to 255 px.
		itemHeight = (int) (itemWidth / 1.3311689f);
		avatarSize = resources.getDimensionPixelOffset(R.dimen.chat_head_width);
		imageCache = ((TangApp) context.getApplicationContext()).getImageCache();
		this.userId = userId;
	}

	public ForumReplyViewHolder createHolder(ViewGroup viewGroup, int position) {
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_my_reply_item_layout, viewGroup, false);
		return new ForumReplyViewHolder(itemView);
	}

	/**
	 * The base adapter passes the cursor already moved to this row. The cast holds because
	 * onCreateViewHolder only ever builds ForumReplyViewHolder.
	 */
	@Override
	public void bindViewHolder(RecyclerView.ViewHolder p1, Cursor cursor) {
		bindItem((ForumReplyViewHolder) p1, cursor);
	}

	/**
	 * Every named column must exist in the cursor. A null cursor binds nothing, so a recycled
	 * holder keeps the values of its previous row.
	 */
	public void bindItem(ForumReplyViewHolder holder, Cursor cursor) {
		if (cursor != null) {
			final String userName = cursor.getString(cursor.getColumnIndex("user_nickname"));
			final String replyUserId = cursor.getString(cursor.getColumnIndex("user_id"));
			// An empty nickname falls back to the raw user id.
			holder.userNameView.setText(TextUtils.isEmpty(userName) ? replyUserId : userName);

			String message = cursor.getString(cursor.getColumnIndex("title"));
			if (TextUtils.isEmpty(message)) {
				holder.contentView.setVisibility(View.GONE);
			} else {
				SpannableString str = EmoUtils.toSpannable(context4, message, (int) holder.contentView.getTextSize());
				holder.contentView.setText(str);
				holder.contentView.setVisibility(View.VISIBLE);
				// The click handler reads this tag to open the topic. The tag is only set when
				// there is a message, because otherwise the view is hidden and cannot be clicked.
				holder.contentView.setTag(R.id.id, cursor.getString(cursor.getColumnIndex("topic_id")));

				// Cut the third line short so the text ends with an ellipsis
				if (holder.contentView.getLineCount() > 3) {
					int endOffset = holder.contentView.getLayout().getLineEnd(2);
					int lineEndOffset = holder.contentView.getLayout().getLineEnd(0);
					int lineStartOffset = holder.contentView.getLayout().getLineStart(2);

					int delta = Math.abs(endOffset - lineStartOffset - lineEndOffset);
					if (delta < 4) {
						// Drops the last three characters of the third line so the appended "..."
						// fits in their place. With endOffset 60, the text is cut to 0..57.
						int lastOffset = endOffset - 1 - 2;
						CharSequence text = holder.contentView.getText().subSequence(0, lastOffset);
						holder.contentView.setText(TextUtils.concat(text, "..."));
					}
				}
			}

			String createAt = cursor.getString(cursor.getColumnIndex("create_time"));
			holder.timeView.setText(CommonUtils.formatTimeAgo(createAt));
			holder.viewCountView.setText(cursor.getString(cursor.getColumnIndex("view_size")));
			// In this list the like icon is always hidden and the view and reply counts are always
			// shown.
			holder.likeView.setVisibility(View.GONE);
			holder.seeImageView.setVisibility(View.VISIBLE);
			holder.commentView.setVisibility(View.VISIBLE);
			holder.commentView.setText(cursor.getString(cursor.getColumnIndex("reply_size")));

			String userTitle = cursor.getString(cursor.getColumnIndex("user_title"));
			if (TextUtils.isEmpty(userTitle)) {
				holder.userTitleView.setVisibility(View.GONE);
			} else {
				holder.userTitleView.setVisibility(View.VISIBLE);
				holder.userTitleView.setText(userTitle);
			}

			int topOrder = cursor.getInt(cursor.getColumnIndex("order_num"));
			int highLight = cursor.getInt(cursor.getColumnIndex("high_light"));

			// Any non-zero flag shows its badge; 0 hides it.
			holder.highlightView.setVisibility(highLight == 0 ? View.GONE : View.VISIBLE);
			holder.orderView.setVisibility(topOrder == 0 ? View.GONE : View.VISIBLE);

			final String avatarUrl = cursor.getString(cursor.getColumnIndex("user_head"));
			// A voice_length value of 1 picks the man head drawable; any other value picks the
			// woman head.
			int defaultResId = cursor.getInt(cursor.getColumnIndex("voice_length")) == 1 ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;

			// The literal string "null" is treated the same as a missing URL.
			if (TextUtils.isEmpty(avatarUrl) || avatarUrl.equals("null")) {
				holder.headView.setImageResource(defaultResId);
			} else {
				Glide.with(context4).load(avatarUrl).centerCrop().placeholder(defaultResId).into(holder.headView);
			}

			// Set on every bind because holders are recycled; onClick reads it to decide which
			// profile to open.
			holder.headView.setTag(R.id.forum_user_id, replyUserId);

			String image1 = cursor.getString(cursor.getColumnIndex("image_url_1"));
			String image2 = cursor.getString(cursor.getColumnIndex("image_url_2"));
			String image3 = cursor.getString(cursor.getColumnIndex("image_url_3"));

			// bindImages chooses the single-image or three-image layout from which of these URLs
			// are empty.
			bindImages(holder, new String[] { image1, image2, image3 });
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createHolder(viewGroup, i);
	}

	/**
	 * Looks up the row's views once and handles avatar and message clicks for whichever row the
	 * holder is currently bound to.
	 */
	public class ForumReplyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		RoundedImageView headView;
		ImageView orderView, highlightView;
		TextView userNameView, userTitleView, contentView, timeView, viewCountView;
		ImageView seeImageView, likeView;
		TextView commentView;
		View imageLayout;
		ImageView imageView;
		ImageView[] imageViews;

		public ForumReplyViewHolder(View itemView) {
			super(itemView);
			headView = (RoundedImageView) itemView.findViewById(R.id.forum_head_icon);
			orderView = (ImageView) itemView.findViewById(R.id.forum_order);
			highlightView = (ImageView) itemView.findViewById(R.id.forum_highlight);
			userNameView = (TextView) itemView.findViewById(R.id.forum_user_name);
			userTitleView = (TextView) itemView.findViewById(R.id.forum_user_title);
			contentView = (TextView) itemView.findViewById(R.id.forum_user_content);
			timeView = (TextView) itemView.findViewById(R.id.forum_user_time);
			viewCountView = (TextView) itemView.findViewById(R.id.forum_user_view);
			seeImageView = (ImageView) itemView.findViewById(R.id.see_image);
			likeView = (ImageView) itemView.findViewById(R.id.forum_user_like_pic);
			commentView = (TextView) itemView.findViewById(R.id.forum_user_comment);
			imageLayout = itemView.findViewById(R.id.forum_image_layout);
			imageView = (ImageView) itemView.findViewById(R.id.forum_image);
			imageViews = new ImageView[3];
			imageViews[0] = (ImageView) itemView.findViewById(R.id.forum_image1);
			imageViews[1] = (ImageView) itemView.findViewById(R.id.forum_image2);
			imageViews[2] = (ImageView) itemView.findViewById(R.id.forum_image3);

			// Only the avatar and message react to taps; onClick tells them apart by view id.
			headView.setOnClickListener(this);
			contentView.setOnClickListener(this);

			// Builds a popup with one entry whose Pair key is 0. Returning true consumes the long
			// press, so the message's click handler does not also open the topic.
			contentView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View anchor) {
					ArrayList<Pair> items = new ArrayList<Pair>();
					items.add(new Pair(0, new Item(1, R.drawable.ic_popwin_1, "复制")));

					LayoutInflater inflater = LayoutInflater.from(context4);
					View layout = inflater.inflate(R.layout.popupwindow_simple, null);
					int width = (int) context4.getResources().getDimension(R.dimen.popupwindow_width);

					MenuPopupWindow pop = new MenuPopupWindow(context4, layout, width, items);
					// Drops the popup 8 px below the pressed message.
					pop.showAsDropDown(anchor, 0, 8);
					pop.setOnItemClickListener(new MenuPopupWindow.OnItemClickListener() {
						@Override
						public void onItemClick(int position, Object item) {
							Pair obj = (Pair) item;
							// Key 0 copies the message as it is displayed, so a clipped message is
							// copied with its trailing "...".
							switch ((Integer) obj.first) {
								case 0:
									ClipboardManager cm = (ClipboardManager) context4.getSystemService(Context.CLIPBOARD_SERVICE);
									cm.setText(((TextView) anchor).getText());
									break;
							}
						}
					});

					return true;
				}
			});
		}

		@Override
		public void onClick(View v) {
			try {
				switch (v.getId()) {
					case R.id.forum_head_icon:
						String userId = (String) v.getTag(R.id.forum_user_id);
						if (!TextUtils.isEmpty(userId)) {
							Intent intent = new Intent(context4, UserDetailActivity.class);
							// Your own avatar opens the detail page with no extra; anyone else's
							// avatar passes their id as friend_id. An empty tag does nothing.
							if (TextUtils.equals(UserManager.getUserId(), userId)) {
								context4.startActivity(intent);
							} else {
								intent.putExtra("friend_id", userId);
								context4.startActivity(intent);
							}
						}
						break;
					case R.id.forum_user_content:
						// Uses the topic id stored by bindItem on this same view.
						String topicId = (String) v.getTag(R.id.id);
						context4.startActivity(new Intent(context4, ForumDetailActivity.class).putExtra("topic_id", topicId));
						break;
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Shows nothing when the first URL is empty. It shows the first image alone when either of the
	 * other two is empty, and all three in a row only when none is empty. For example, {"a", "",
	 * "c"} shows only "a".
	 */
	private void bindImages(ForumReplyViewHolder holder, String images[]) {
		if (images == null && images.length != 3)
			return;

		if (TextUtils.isEmpty(images[0])) {
			holder.imageView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
		} else if (TextUtils.isEmpty(images[1]) || TextUtils.isEmpty(images[2])) {
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageLayout.setVisibility(View.GONE);

			ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
			// Resizes only when the width differs, so a recycled view that already has the right
			// size is not laid out again.
			if (layoutParams != null && layoutParams.width != itemWidth) {
				layoutParams.width = itemWidth;
				layoutParams.height = itemHeight;
				holder.imageView.setLayoutParams(layoutParams);
			}
			Glide.with(context4).load(images[0]).placeholder(R.drawable.topic_default_image).into(holder.imageView);
		} else {
			holder.imageView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.VISIBLE);

			int index = 0;
			// The loop relies on images and imageViews both having exactly three slots, matched by
			// index.
			for (String url : images) {
				holder.imageViews[index].setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams layoutParams = holder.imageViews[index].getLayoutParams();
				if (layoutParams != null && layoutParams.width != itemWidth) {
					layoutParams.width = itemWidth;
					layoutParams.height = itemHeight;
					holder.imageViews[index].setLayoutParams(layoutParams);
				}
				Glide.with(context4).load(url).placeholder(R.drawable.topic_default_image).into(holder.imageViews[index]);
				index++;
			}
		}
	}
}
