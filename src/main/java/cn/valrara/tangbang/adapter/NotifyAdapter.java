/*
 * Binds notification rows from a cursor: the sender's name, the time, the content text, either an
 * image or the title text, and an avatar. The content column is rendered into titleView, and the
 * title column is rendered into contentView only when the row has no image. The binding context
 * comes from the base adapter's context field.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.utils.EmoUtils;
import com.support.libs.widgets.MTextView;
import com.support.libs.widgets.RoundedImageView;

import java.text.SimpleDateFormat;

public class NotifyAdapter extends CursorRecyclerAdapter {
	/**
	 * Static, so every adapter instance shares one formatter.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public NotifyAdapter(Activity context, Cursor cursor) {
		super(context, cursor);
	}

	public NotifyViewHolder createHolder(ViewGroup viewGroup, int position) {
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_notify_item_layout, viewGroup, false);
		return new NotifyViewHolder(itemView);
	}

	@Override
	public void bindViewHolder(RecyclerView.ViewHolder p1, Cursor cursor) {
		bindItem((NotifyViewHolder) p1, cursor);
	}

	public void bindItem(NotifyViewHolder holder, Cursor cursor) {
		if (cursor != null) {
			final String name = cursor.getString(cursor.getColumnIndex("user_name"));
			holder.nameView.setText(name);

			// update_time is read as epoch milliseconds and shown as full date and time.
			String date = timeFormat.format(cursor.getLong(cursor.getColumnIndex("update_time")));
			holder.timeView.setText(date);

			final String title = cursor.getString(cursor.getColumnIndex("title"));
			final String content = cursor.getString(cursor.getColumnIndex("content"));
			// The content column is shown in titleView. Newlines become spaces so it reads as one
			// run of text. When content is empty, titleView is hidden.
			if (!TextUtils.isEmpty(content)) {
				String displayContent = content.replaceAll("\n", " ").trim();
				holder.titleView.setMText(CommonUtils.createSpannableString(context, displayContent, (int) holder.titleView.getTextSize()));
				holder.titleView.setVisibility(View.VISIBLE);
			} else {
				holder.titleView.setVisibility(View.GONE);
			}

			String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
			// The title is bound only on the branch with no image. A row with an image, or with an
			// empty title, hides contentView.
			holder.contentView.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(imageUrl)) {
				holder.imageView.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals("null"))
					Glide.with(context).load(imageUrl).placeholder(R.drawable.default_img).into(holder.imageView);
			} else {
				holder.imageView.setVisibility(View.GONE);

				if (!TextUtils.isEmpty(title)) {
					holder.contentView.setMText(EmoUtils.toSpannable(context, title, (int) holder.contentView.getTextSize()));
					holder.contentView.setVisibility(View.VISIBLE);
				}
			}

			// The default head is set before any Glide load, so a recycled holder never shows the
			// previous row's avatar while the new one loads or when the URL is missing.
			int defaultHeadIcon = cursor.getInt(cursor.getColumnIndex("user_sex")) == 1 ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;
			final String headIcon = cursor.getString(cursor.getColumnIndex("user_head"));
			holder.headView.setImageResource(defaultHeadIcon);
			if (!TextUtils.isEmpty(headIcon) && !headIcon.equals("null")) {
				Glide.with(context).load(headIcon).placeholder(defaultHeadIcon).centerCrop().into(holder.headView);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createHolder(viewGroup, i);
	}

	public class NotifyViewHolder extends RecyclerView.ViewHolder {
		MTextView contentView;
		TextView timeView, nameView;
		MTextView titleView;
		RoundedImageView headView;
		ImageView imageView;

		public NotifyViewHolder(View itemView) {
			super(itemView);
			contentView = (MTextView) itemView.findViewById(R.id.notify_content);
			// Fixed at exactly three lines whatever the title's length.
			contentView.setLines(3);
			nameView = (TextView) itemView.findViewById(R.id.notify_name);
			timeView = (TextView) itemView.findViewById(R.id.notify_time);
			titleView = (MTextView) itemView.findViewById(R.id.notify_title);
			headView = (RoundedImageView) itemView.findViewById(R.id.notify_head);
			imageView = (ImageView) itemView.findViewById(R.id.notify_image);
		}
	}
}
