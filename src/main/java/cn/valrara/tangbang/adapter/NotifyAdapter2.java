/*
 * Binds notification rows from a cursor into a RecyclerView, with one NotifyViewHolder per row
 * inflated from the push item layout. Each bind turns the title and content columns into emoticon
 * spans and shows update_time as a date, hiding the time view when that value is zero.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valrara.tangbang.R;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.utils.EmoUtils;
import com.support.libs.widgets.RoundedImageView;

import java.text.SimpleDateFormat;

public class NotifyAdapter2 extends CursorRecyclerAdapter {

	/**
	 * Shared by every bind, so only the date part of update_time is ever shown.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public NotifyAdapter2(Activity activity, Cursor cursor) {
		super(activity, cursor);
	}

	public class NotifyViewHolder extends RecyclerView.ViewHolder {

		TextView contentTitle;
		TextView contentBody;
		TextView timeText;
		RoundedImageView headImage;

		public NotifyViewHolder(View v) {
			super(v);
			contentTitle = (TextView) v.findViewById(R.id.notify_content_1);
			contentBody = (TextView) v.findViewById(R.id.notify_content_2);
			timeText = (TextView) v.findViewById(R.id.notify_time);
			headImage = (RoundedImageView) v.findViewById(R.id.notify_head);
		}
	}

	public NotifyViewHolder createNotifyViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_push_item_layout, parent, false);
		NotifyViewHolder vh = new NotifyViewHolder(v);
		return vh;
	}

	@Override
	public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		bindNotifyView((NotifyViewHolder) holder, cursor);
	}

	/**
	 * Both text columns are converted using their own view's text size, so emoticon images match
	 * each font. A null cursor binds nothing.
	 */
	public void bindNotifyView(NotifyViewHolder holder, Cursor cursor) {
		if (cursor != null) {
			String title = cursor.getString(cursor.getColumnIndex("title"));
			SpannableString contentTitle = EmoUtils.toSpannable(context, title, (int) holder.contentTitle.getTextSize());
			holder.contentTitle.setText(contentTitle);
			
			String content = cursor.getString(cursor.getColumnIndex("content"));
			SpannableString contentBody = EmoUtils.toSpannable(context, content, (int) holder.contentBody.getTextSize());
			holder.contentBody.setText(contentBody);

			// update_time is read as a long and formatted as milliseconds since the epoch. A value
			// of 0 counts as no time and hides the view, so a recycled row doesn't keep an earlier
			// date on screen.
			long updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
			if (updateTime != 0) {
				String timeString = dateFormat.format(updateTime);
				holder.timeText.setText(timeString);
				holder.timeText.setVisibility(View.VISIBLE);
			} else {
				holder.timeText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		NotifyViewHolder vh;
		vh = createNotifyViewHolder(parent, viewType);
		return vh;
	}
}
