/*
 * Binds forum topic rows from a cursor into a RecyclerView list. bindItem copies the author,
 * title, summary, counters, flags and up to three image URLs into a ForumViewHolder, and stores
 * the author id and topic id as view tags. The holder's click listeners read those tags to open
 * the user profile or the topic detail screen, and a long press on the title offers to copy it.
 * Images and avatars load through Glide, sized from values the constructor computes once. setTop
 * switches the list into a ranking mode that changes the label, icon and counter shown.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.UserDetailActivity;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.model.Item;
import cn.valrara.tangbang.model.Pair;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.MenuPopupWindow;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.widgets.RoundedImageView;

import java.util.ArrayList;

public class ForumAdapter extends CursorRecyclerAdapter {

	/**
	 * Avatar side in pixels: 25 dp converted once in the constructor and applied to each holder's
	 * head icon when the holder is created.
	 */
	private int avatarSize;
	/**
	 * Ranking mode set by setTop. When true, rows get a TOP label and the share icon, and they
	 * show the share count capped at 999+ instead of the reply count.
	 */
	private boolean top;

	public Context context11;

	public ForumAdapter(Activity context, Cursor cursor) {
		super(context, cursor);
		context11 = context;
		Resources resources = context.getResources();

		// Side of each square thumbnail: the screen width minus the image margin, split three
		// ways. For example, 1080 px wide with a 60 px margin gives (1080 - 60) / 3 = 340 px.
		flags2 = (resources.getDisplayMetrics().widthPixels - resources.getDimensionPixelOffset(R.dimen.topic_image_margin)) / 3;
		lastPosition = (int) (flags2 / 1.3311689f);

		avatarSize = CommonUtils.dpToPx(context11, 25);
	}

	/**
	 * Picks one of three layouts from the three URLs. Nothing is shown when the first URL is
	 * empty. A single thumbnail is shown when the first is set but the second or third is empty.
	 * The row of three images is shown only when all three are set.
	 */
	private void loadImages(final ForumViewHolder holder, String[] urlImage) {
		if (urlImage != null || urlImage.length == 3) {
			if (TextUtils.isEmpty(urlImage[0])) {
				holder.image.setVisibility(View.GONE);
				holder.imageLayout.setVisibility(View.GONE);
			} else {
				if (TextUtils.isEmpty(urlImage[1]) || TextUtils.isEmpty(urlImage[2])) {
					holder.image.setVisibility(View.VISIBLE);
					holder.imageLayout.setVisibility(View.GONE);

					final ViewGroup.LayoutParams params1 = holder.image.getLayoutParams();
					// Layout params are replaced only when the width differs, so rebinding a
					// recycled view of the same size does not reassign them.
					if (params1 != null && params1.width != flags2) {
						params1.width = flags2;
						params1.height = flags2;
						holder.image.setLayoutParams(params1);
					}

					// A URL containing .gif is loaded as an animation, with its source data cached
					// on disk. Other URLs load as still images with the default topic placeholder.
					if (urlImage[0].contains(".gif")) {
						// gif
						Glide.with(context11).load(urlImage[0]).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.image);
					} else {
						// 通用
						Glide.with(context11).load(urlImage[0]).placeholder(R.drawable.topic_default_image).into(holder.image);
					}

					// Keeps the loaded URL on the view under the image_glide_url tag key.
					holder.image.setTag(R.id.image_glide_url, urlImage[0]);
				} else {
					holder.image.setVisibility(View.GONE);
					holder.imageLayout.setVisibility(View.VISIBLE);

					// i indexes holder.images in step with the URL array. bindItem always passes
					// three entries, matching the three image views.
					int i = 0;
					for (String url : urlImage) {
						holder.images[i].setVisibility(View.VISIBLE);

						final ViewGroup.LayoutParams params = holder.images[i].getLayoutParams();
						if (params != null && params.width != flags2) {
							params.width = flags2;
							params.height = flags2;
							holder.images[i].setLayoutParams(params);
						}

						final String name = AppConfig.picDir + CommonUtils.extractHeadIconName(url);

						if (url.contains(".gif")) {
							// gif
							Glide.with(context11).load(url).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(context11.getResources().getDrawable(R.drawable.topic_default_image)).into(holder.images[i]);

							holder.image.setTag(R.id.image_glide_url, url);
						} else {
							// 通用
							Glide.with(context11).load(url).placeholder(R.drawable.topic_default_image).into(holder.images[i]);
						}

						++i;
					}
				}
			}
		}
	}

	/**
	 * Holds one row's views and sets up click and long-click handling once. When a view is
	 * clicked, it reads back the ids that bindItem stored as view tags.
	 */
	public class ForumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		RoundedImageView headIcon;

		ImageView medalIcon;

		ImageView orderIcon;

		ImageView highlightIcon;

		ImageView replyIcon;

		TextView userName;

		TextView userTitle;

		TextView topLabel;

		TextView topicTitle;

		TextView userContent;

		TextView userTime;

		TextView userView;

		TextView userComment;

		View imageLayout;
		ImageView image;
		ImageView[] images;

		public ForumViewHolder(View view) {
			super(view);
			headIcon = (RoundedImageView) view.findViewById(R.id.forum_head_icon);
			medalIcon = (ImageView) view.findViewById(R.id.forum_medal_icon);
			orderIcon = (ImageView) view.findViewById(R.id.forum_order);
			highlightIcon = (ImageView) view.findViewById(R.id.forum_highlight);
			replyIcon = (ImageView) view.findViewById(R.id.forum_reply_icon);

			userName = (TextView) view.findViewById(R.id.forum_user_name);
			userTitle = (TextView) view.findViewById(R.id.forum_user_title);
			topLabel = (TextView) view.findViewById(R.id.forum_top);
			topicTitle = (TextView) view.findViewById(R.id.forum_topic_title);
			userContent = (TextView) view.findViewById(R.id.forum_user_content);
			userTime = (TextView) view.findViewById(R.id.forum_user_time);
			userView = (TextView) view.findViewById(R.id.forum_user_view);
			userComment = (TextView) view.findViewById(R.id.forum_user_comment);

			imageLayout = view.findViewById(R.id.forum_image_layout);
			image = (ImageView) view.findViewById(R.id.forum_image);
			images = new ImageView[3];
			images[0] = (ImageView) view.findViewById(R.id.forum_image1);
			images[1] = (ImageView) view.findViewById(R.id.forum_image2);
			images[2] = (ImageView) view.findViewById(R.id.forum_image3);

			headIcon.setOnClickListener(this);

			// Forces the head icon to avatarSize in both directions, whatever size the layout
			// declares. The layout must supply layout params here.
			ViewGroup.LayoutParams params = headIcon.getLayoutParams();
			params.width = avatarSize;
			params.height = avatarSize;
			headIcon.setLayoutParams(params);

			topicTitle.setOnClickListener(this);
			userContent.setOnClickListener(this);

			// A long press on the title opens a popup with a single copy entry keyed 0. Choosing
			// it copies the title's current text to the clipboard. Returning true consumes the
			// press, so no click follows.
			topicTitle.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					ArrayList<Pair> models = new ArrayList<Pair>();
					models.add(new Pair(0, new Item(1, R.drawable.ic_popwin_1, "复制")));

					final View popview = LayoutInflater.from(context11).inflate(R.layout.popupwindow_simple, null);
					final MenuPopupWindow mMenuPopupWindow = new MenuPopupWindow(context11, popview, (int) context11.getResources().getDimension(R.dimen.popupwindow_width), models);
					mMenuPopupWindow.showAsDropDown(view, 0, 8);
					mMenuPopupWindow.setOnItemClickListener(new MenuPopupWindow.OnItemClickListener() {

						@Override
						public void onItemClick(int position, final Object item) {
							Pair pair = (Pair) item;
							// Dispatches on the Pair's first value; only key 0 is handled.
							switch ((Integer) pair.first) {
							case 0:
								ClipboardManager cmb = (ClipboardManager) context11.getSystemService(Context.CLIPBOARD_SERVICE);
								cmb.setText(((TextView) view).getText());
								break;
							}
						}
					});
					return true;
				}
			});

		}

		/**
		 * Opens a screen based on which view was clicked, using the tag that bindItem set on that
		 * view. Any exception thrown while doing so is caught and discarded, so it does not reach
		 * the caller.
		 */
		@Override
		public void onClick(View v) {

			try {
				switch (v.getId()) {
				case R.id.forum_head_icon:
					String userId = (String) v.getTag(R.id.forum_user_id);
					if (!TextUtils.isEmpty(userId)) {
						final Intent intent = new Intent(context11, UserDetailActivity.class);
						// own profile: opened without a friend_id
						if (TextUtils.equals(UserManager.getUserId(), userId)) {
                            context11.startActivity(intent);
							break;
						}
						intent.putExtra("friend_id", userId);
						context11.startActivity(intent);
					}
					break;
				case R.id.forum_topic_title:
					// Title and summary clicks both open the topic detail. They read different tag
					// keys because bindItem stores the topic id under R.id.id on the title and
					// under R.id.topic_id on the summary.
					String id = (String) v.getTag(R.id.id);
					context11.startActivity(new Intent(context11, ForumDetailActivity.class).putExtra("topic_id", id));
					break;
				case R.id.forum_user_content:
					String id2 = (String) v.getTag(R.id.topic_id);
					context11.startActivity(new Intent(context11, ForumDetailActivity.class).putExtra("topic_id", id2));
					break;
				}
			} catch (Exception e) {
			}
		}
	}

	public ForumViewHolder inflateHolder(final ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_forum_item_layout, parent, false);
		return new ForumViewHolder(v);
	}

	@Override
	public void bindViewHolder(RecyclerView.ViewHolder vh, Cursor cursor) {
		ForumViewHolder holder = (ForumViewHolder) vh;
		bindItem(holder, cursor);
	}

	public void bindItem(ForumViewHolder holder, Cursor cursor) {
		if (cursor != null) {
			// user name
			String userName = cursor.getString(cursor.getColumnIndex("user_nickname"));
			// Falls back to the user id when the nickname is empty.
			if (TextUtils.isEmpty(userName))
				userName = cursor.getString(cursor.getColumnIndex("user_id"));
			holder.userName.setText(userName);

			// TOP labels count down over at most the first ten rows. With 25 rows m is 10, so row
			// 0 shows TOP.10, row 9 shows TOP.1 and row 10 onward show nothing. With 4 rows, row 0
			// shows TOP.4.
			if (top) {
				int c = cursor.getPosition();
				int m = cursor.getCount() > 10 ? 10 : cursor.getCount();
				holder.topLabel.setText(c < m ? "TOP." + String.valueOf((m - c)) : "");
				holder.replyIcon.setImageResource(R.drawable.share_size);
			}

			// title
			String title = cursor.getString(cursor.getColumnIndex("title"));
			// Bracket tags are stripped before the emptiness check, so a title made only of tags
			// hides the title view.
			title = CommonUtils.removeBracketTags(title);
			if (TextUtils.isEmpty(title)) {
				holder.topicTitle.setVisibility(View.GONE);
			} else {
				holder.topicTitle.setText(title);
				holder.topicTitle.setVisibility(View.VISIBLE);
				// The topic id tag is set only when the title is visible, the only case in which
				// it can be clicked.
				holder.topicTitle.setTag(R.id.id, cursor.getString(cursor.getColumnIndex("topic_id")));
			}

			String content = cursor.getString(cursor.getColumnIndex("summary"));
			if (TextUtils.isEmpty(content)) {
				holder.userContent.setVisibility(View.GONE);
			} else {
				// Newlines are removed so the summary reads as one run of text before the bracket
				// tags are stripped.
				content = content.replaceAll("\n", "").toString();
				content = CommonUtils.removeBracketTags(content);
				if (TextUtils.isEmpty(content)) {
					holder.userContent.setVisibility(View.GONE);
				} else {
					holder.userContent.setText(content);
					holder.userContent.setVisibility(View.VISIBLE);
					holder.userContent.setTag(R.id.topic_id, cursor.getString(cursor.getColumnIndex("topic_id")));
				}
			}

			String time = cursor.getString(cursor.getColumnIndex("create_time"));
			holder.userTime.setText(CommonUtils.formatTimeAgo(time));

			int viewSize = cursor.getInt(cursor.getColumnIndex("view_size"));
			// View counts above 99999 are shown as 99999+.
			holder.userView.setText(viewSize > 99999 ? "99999+" : String.valueOf(viewSize));

			int replySize = cursor.getInt(cursor.getColumnIndex(top ? "share_size" : "reply_size"));
			// The 999+ cap applies only in top mode; reply counts in normal mode are shown in
			// full.
			holder.userComment.setText(top && replySize > 999 ? "999+" : String.valueOf(replySize));

			String title1 = cursor.getString(cursor.getColumnIndex("user_title"));
			if (TextUtils.isEmpty(title1)) {
				holder.userTitle.setVisibility(View.GONE);
			} else {
				holder.userTitle.setVisibility(View.VISIBLE);
				holder.userTitle.setText(title1);
			}

			int orderNumber = cursor.getInt(cursor.getColumnIndex("order_num"));
			int highLight = cursor.getInt(cursor.getColumnIndex("high_light"));
			// Any non-zero flag value shows its icon.
			holder.highlightIcon.setVisibility(highLight == 0 ? View.GONE : View.VISIBLE);
			holder.orderIcon.setVisibility(orderNumber == 0 ? View.GONE : View.VISIBLE);

			String headurl = cursor.getString(cursor.getColumnIndex("user_head"));
			int voiceLength2 = cursor.getInt(cursor.getColumnIndex("voice_length"));
			// A voice_length of 1 picks the man default head and any other value the woman one. It
			// serves as the placeholder while loading, and as the image when there is no URL.
			int defaultRes = voiceLength2 == 1 ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;
			// A literal "null" string is treated the same as a missing URL.
			if (!TextUtils.isEmpty(headurl) && !headurl.equals("null")) {
				Glide.with(context11).load(headurl).centerCrop().placeholder(defaultRes).into(holder.headIcon);
			} else {
				holder.headIcon.setImageResource(defaultRes);
			}

			String userId = cursor.getString(cursor.getColumnIndex("user_id"));
			// Read back by the holder's onClick to open this author's profile.
			holder.headIcon.setTag(R.id.forum_user_id, userId);

			// images
			String[] urlImage = new String[] { cursor.getString(cursor.getColumnIndex("image_url_1")), cursor.getString(cursor.getColumnIndex("image_url_2")),
					cursor.getString(cursor.getColumnIndex("image_url_3")) };
			// Always passes a three-element array whose entries may be null; loadImages treats
			// null entries as empty through TextUtils.isEmpty.
			loadImages(holder, urlImage);
		}
	}

	/**
	 * Affects only later binds; rows already on screen keep their labels and counters until they
	 * are bound again.
	 */
	public void setTop(boolean accept) {
		top = accept;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateHolder(parent, viewType);
	}

}
