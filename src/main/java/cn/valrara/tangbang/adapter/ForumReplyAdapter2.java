/*
 * Binds reply rows from a cursor into a RecyclerView, with one ReplyViewHolder per row inflated
 * from the reply item layout. Each bind reads named columns (nickname, title, time, praise count,
 * user title, flags, avatar, three image URLs) and fills the holder. It also stores the user id
 * and topic id as view tags. The holder's click handler later reads those tags to open a user or
 * topic detail screen, so a row must be bound before a click has anything to act on. Long-pressing
 * the content text opens a one-item popup menu that copies the text to the clipboard.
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

public class ForumReplyAdapter2 extends CursorRecyclerAdapter {

	public Context context;
	private int avatarSize;
	private int imageWidth, imageHeight;

	/**
	 * Precomputes sizes shared by every holder: a 30dp avatar, and square thumbnails one third of
	 * the screen width less topic_image_margin, e.g. (1080 - 60) / 3 = 340px on a 1080px-wide
	 * screen.
	 */
	public ForumReplyAdapter2(Activity activity, Cursor cursor) {
		super(activity, cursor);
		this.context = activity;
		avatarSize = CommonUtils.dpToPx(context, 30);
		imageWidth = (context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDimensionPixelOffset(R.dimen.topic_image_margin)) / 3;
		imageHeight = imageWidth;
	}

	public class ReplyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		// 帖子回复
		ImageView avatar;
		ImageView orderIcon;
		ImageView highlightIcon;
		TextView userName;
		ImageView medalIcon;
		TextView userTitle;
		TextView contentText;
		TextView timeText;
		TextView viewCountText;
		ImageView likeIcon;
		ImageView[] images;
		View imageLayout;
		ImageView singleImage;

		public ReplyViewHolder(View v) {
			super(v);

			avatar = (ImageView) v.findViewById(R.id.forum_head_icon);
			orderIcon = (ImageView) v.findViewById(R.id.forum_order);
			highlightIcon = (ImageView) v.findViewById(R.id.forum_highlight);
			userName = (TextView) v.findViewById(R.id.forum_user_name);
			medalIcon = (ImageView) v.findViewById(R.id.forum_medal_icon);
			userTitle = (TextView) v.findViewById(R.id.forum_user_title);
			contentText = (TextView) v.findViewById(R.id.forum_user_content);
			timeText = (TextView) v.findViewById(R.id.forum_user_time);
			viewCountText = (TextView) v.findViewById(R.id.forum_user_view);
			likeIcon = (ImageView) v.findViewById(R.id.forum_user_like_pic);
			imageLayout = v.findViewById(R.id.forum_image_layout);
			singleImage = (ImageView) v.findViewById(R.id.forum_image);
			images = new ImageView[3];
			images[0] = (ImageView) v.findViewById(R.id.forum_image1);
			images[1] = (ImageView) v.findViewById(R.id.forum_image2);
			images[2] = (ImageView) v.findViewById(R.id.forum_image3);

			// The avatar size is set once per holder here, so binds never need to resize it.
			avatar.setOnClickListener(this);
			ViewGroup.LayoutParams params = avatar.getLayoutParams();
			params.width = avatarSize;
			params.height = avatarSize;
			avatar.setLayoutParams(params);
			contentText.setOnClickListener(this);

			contentText.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(final View view) {

					// The menu holds one Pair whose first value 0 is the key the item listener
					// switches on; new entries need distinct keys.
					final ArrayList<Pair> items = new ArrayList<Pair>();
					items.add(new Pair(0, new Item(1, R.drawable.ic_popwin_1, "复制")));
					View contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_simple, null);
					int width = (int) context.getResources().getDimension(R.dimen.popupwindow_width);
					final MenuPopupWindow pop = new MenuPopupWindow(context, contentView, width, items);
					// The popup is shown 8px below the pressed view.
					pop.showAsDropDown(view, 0, 8);

					pop.setOnItemClickListener(new MenuPopupWindow.OnItemClickListener() {
						@Override
						public void onItemClick(int position, Object data) {
							// Only key 0 is handled; it copies the long-pressed TextView's current
							// text, which after binding may be the truncated text ending in "...".
							switch ((Integer) ((Pair) data).first) {
							case 0:
								ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
								clipboard.setText(((TextView) view).getText());
								break;
							}
						}
					});
					// Returning true consumes the long press, so the normal click that opens the
					// topic does not also fire.
					return true;
				}
			});
		}

		@Override
		public void onClick(View v) {
			// Any exception while reading tags or starting an activity is caught and ignored, so
			// the click just does nothing.
			try {
				switch (v.getId()) {
				case R.id.forum_head_icon:
					// 查看用户资料
					String userId = (String) v.getTag(R.id.forum_user_id);
					// The tag is set in bindReplyView; an empty or absent id means nothing opens.
					if (!TextUtils.isEmpty(userId)) {
						Intent intent = new Intent(context, UserDetailActivity.class);

						// 判断是不是自己
						if (TextUtils.equals(UserManager.getUserId(), userId)) {
							context.startActivity(intent);
						} else {
							intent.putExtra("friend_id", userId);
							context.startActivity(intent);
						}
					}
					break;
				case R.id.forum_user_content:
					// 查看帖子详情
					String topicId = (String) v.getTag(R.id.id);
					// The topic id comes from the tag set only when the reply has content;
					// otherwise the content view is hidden and can't be clicked.
					context.startActivity(new Intent(context, ForumDetailActivity.class).putExtra("topic_id", topicId));
					break;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Chooses between a single thumbnail and a three-image row. A null array or one whose length
	 * isn't 3 leaves both image views as they were.
	 */
	private void bindImages(ReplyViewHolder holder, String[] imageUrl) {
		if (imageUrl == null || imageUrl.length != 3) {
			return;
		}
        // No first URL means no images at all, whatever the later slots hold.
        if (TextUtils.isEmpty(imageUrl[0])) {
            holder.singleImage.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            return;
        }
		// A first URL with either later slot empty shows only the first image; the row of three is
		// used only when all three URLs are present.
		if (TextUtils.isEmpty(imageUrl[1]) || TextUtils.isEmpty(imageUrl[2])) { // 一张
			holder.singleImage.setVisibility(View.VISIBLE);
			holder.imageLayout.setVisibility(View.GONE);

			ViewGroup.LayoutParams params = holder.singleImage.getLayoutParams();
			// Layout params are rewritten only when the width differs, which avoids a new layout
			// on every recycled bind.
			if (params != null && params.width != imageWidth) {
				params.width = imageWidth;
				params.height = imageHeight;
				holder.singleImage.setLayoutParams(params);
			}
			Glide.with(context).load(imageUrl[0]).placeholder(R.drawable.topic_default_image).into(holder.singleImage);
		} else { // 三张
			holder.singleImage.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.VISIBLE);

			// i walks the holder's three image views in step with the URLs; the length check above
			// keeps it within 0 to 2.
			int i = 0;
			for (String url : imageUrl) {
				holder.images[i].setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams params = holder.images[i].getLayoutParams();
				if (params != null && params.width != imageWidth) {
					params.width = imageWidth;
					params.height = imageHeight;
					holder.images[i].setLayoutParams(params);
				}
				Glide.with(context).load(url).placeholder(R.drawable.topic_default_image).into(holder.images[i]);
				i++;
			}
		}
	}

	public ReplyViewHolder createReplyViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_my_reply_item_layout, parent, false);
		ReplyViewHolder vh = new ReplyViewHolder(v);
		return vh;
	}

	@Override
	public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		bindReplyView((ReplyViewHolder) holder, cursor);
	}

	/**
	 * Every value is read by column name, so the cursor must carry all the named columns; a null
	 * cursor binds nothing.
	 */
	public void bindReplyView(ReplyViewHolder holder, Cursor cursor) {
		if (null != cursor) {
			// An empty nickname falls back to showing the raw user_id.
			String nickName = cursor.getString(cursor.getColumnIndex("user_nickname"));
			if (TextUtils.isEmpty(nickName)) {
				nickName = cursor.getString(cursor.getColumnIndex("user_id"));
			}
			holder.userName.setText(nickName);
			String content = cursor.getString(cursor.getColumnIndex("title"));
			if (TextUtils.isEmpty(content)) {
				holder.contentText.setVisibility(View.GONE);
			} else {
				// Emoticon codes are turned into spans sized to the view's text size.
				SpannableString spanString = EmoUtils.toSpannable(context, content, (int) holder.contentText.getTextSize());
				holder.contentText.setText(spanString);
				holder.contentText.setVisibility(View.VISIBLE);
				holder.contentText.setTag(R.id.id, cursor.getString(cursor.getColumnIndex("topic_id")));

				// When the view reports more than three lines, the text is cut at the end of the
				// third line if that line's length (third - second) is within 4 characters of the
				// first line's end offset. Example: the first line ends at 20 and the third spans
				// 40 to 58, so |58 - 40 - 20| = 2 < 4, and the text becomes its first 55
				// characters plus "...".
				if (holder.contentText.getLineCount() > 3) {
					int third = holder.contentText.getLayout().getLineEnd(2);
					int first = holder.contentText.getLayout().getLineEnd(0);
					int second = holder.contentText.getLayout().getLineStart(2);
					if (Math.abs(third - second - first) < 4) {
						CharSequence charSequence = holder.contentText.getText();
						CharSequence charSequenceString = TextUtils.concat(charSequence.subSequence(0, third - 3), "...");
						holder.contentText.setText(charSequenceString);
					}
				}
			}

			String date = cursor.getString(cursor.getColumnIndex("create_time"));
			// CommonUtils.formatTime turns the stored create_time string into display text.
			holder.timeText.setText(CommonUtils.formatTime(date));
			// The count shown is the praise_size column as raw text.
			holder.viewCountText.setText(cursor.getString(cursor.getColumnIndex("praise_size")));
			// 我的回复 不显示点赞
			holder.likeIcon.setVisibility(View.GONE);

			String title = cursor.getString(cursor.getColumnIndex("user_title"));
			if (TextUtils.isEmpty(title)) {
				holder.userTitle.setVisibility(View.GONE);
			} else {
				holder.userTitle.setVisibility(View.VISIBLE);
				holder.userTitle.setText(title);
			}
			int orderNum = cursor.getInt(cursor.getColumnIndex("order_num"));
			int highLight = cursor.getInt(cursor.getColumnIndex("high_light"));
			// Any nonzero high_light or order_num value shows the matching badge.
			holder.highlightIcon.setVisibility(highLight == 0 ? View.GONE : View.VISIBLE);
			holder.orderIcon.setVisibility(orderNum == 0 ? View.GONE : View.VISIBLE);

			String logoPath = cursor.getString(cursor.getColumnIndex("user_head"));

			// 默认为女性头像
			int rid = R.drawable.user_default_head_woman;
			// The voice_length column picks the default head: 1 gives the male drawable and any
			// other value the female one. That drawable is both the placeholder while loading and
			// the fallback when user_head is empty or the literal "null".
			int gender = cursor.getInt(cursor.getColumnIndex("voice_length"));
			if (gender == 1) {
				rid = R.drawable.user_default_head_man;
			}

			if (!TextUtils.isEmpty(logoPath) && !logoPath.equals("null")) {
				Glide.with(context).load(logoPath).centerCrop().placeholder(rid).into(holder.avatar);
			} else {
				holder.avatar.setImageResource(rid);
			}

			// 简化 不处理勋章的逻辑
			String iconPath = cursor.getString(cursor.getColumnIndex("user_medal_image"));
			if (!TextUtils.isEmpty(iconPath) && !iconPath.equals("null")) {
				holder.medalIcon.setVisibility(View.GONE);
			} else {
				holder.medalIcon.setVisibility(View.GONE);
			}

			String userId = cursor.getString(cursor.getColumnIndex("user_id"));
			// onClick reads this tag to open the user's profile.
			holder.avatar.setTag(R.id.forum_user_id, userId);

			// The slots keep column order, so bindImages can tell one image from three by
			// position.
			String[] imageUrl = new String[3];
			imageUrl[0] = cursor.getString(cursor.getColumnIndex("image_url_1"));
			imageUrl[1] = cursor.getString(cursor.getColumnIndex("image_url_2"));
			imageUrl[2] = cursor.getString(cursor.getColumnIndex("image_url_3"));
			bindImages(holder, imageUrl);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ReplyViewHolder vh;
		vh = createReplyViewHolder(parent, viewType);
		return vh;
	}
}
