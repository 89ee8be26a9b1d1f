/*
 * Shows system notifications from a database cursor in a RecyclerView, one row each. The base
 * cursor adapter creates a SystemViewHolder through onCreateViewHolder and calls bindViewHolder
 * for each row. bindItem reads type, content and update_time, then fills either a user message
 * with name and avatar, or a system message with a title, an icon and an optional details link
 * chosen by the row's numeric id.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.utils.EmoUtils;
import com.support.libs.widgets.RoundedImageView;

import java.text.SimpleDateFormat;

public class SystemMessageAdapter extends CursorRecyclerAdapter {
	/**
	 * Static, so one formatter serves every adapter; only the calendar date is shown.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public SystemMessageAdapter(Activity context, Cursor cursor) {
		super(context, cursor);
	}

	public SystemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_system_item_layout, parent, false);
		return new SystemViewHolder(itemView);
	}

	@Override
	public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		bindItem((SystemViewHolder) holder, cursor);
	}

	public void bindItem(SystemViewHolder holder, Cursor cursor) {
		if (cursor != null) {
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			// update_time is read as milliseconds since the epoch, since SimpleDateFormat.format
			// formats a Long that way. A value of 0 marks a missing time and hides the time view.
			long updateTimeLong = cursor.getLong(cursor.getColumnIndex("update_time"));
			if (updateTimeLong != 0) {
				String timeStr = dateFormat.format(updateTimeLong);
				holder.timeText.setText(timeStr);
				holder.timeText.setVisibility(View.VISIBLE);
			} else {
				holder.timeText.setVisibility(View.GONE);
			}

			// No branch below shows agreeText, so it stays hidden on every row.
			holder.agreeText.setVisibility(View.GONE);
			int headId = R.drawable.user_default_head_man;
			// Clearing cancels any avatar load still pending from the holder's previous row, so it
			// cannot land on a row that now shows the system icon.
			Glide.clear(holder.headImage);
			// Type 1 rows are user messages: the user name is the title and user_head is the
			// avatar. When user_head is empty or the literal "null", a default is shown, chosen by
			// user_sex, where 1 picks the male default.
			if (type == 1) {
				holder.detailsText.setVisibility(View.GONE);
				String userNameStr = cursor.getString(cursor.getColumnIndex("user_name"));
				holder.titleText.setText(EmoUtils.toSpannable(context, userNameStr, (int) holder.titleText.getTextSize()));
				String userHeadStr = cursor.getString(cursor.getColumnIndex("user_head"));
				int userSex = cursor.getInt(cursor.getColumnIndex("user_sex"));
				headId = userSex == 1 ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;
				if (!TextUtils.isEmpty(userHeadStr) && !userHeadStr.equals("null"))
					Glide.with(context).load(userHeadStr).centerCrop().placeholder(headId).into(holder.headImage);
				else
					holder.headImage.setImageResource(headId);
			} else {
				String title = cursor.getString(cursor.getColumnIndex("title"));
				holder.titleText.setText(EmoUtils.toSpannable(context, title, (int) holder.titleText.getTextSize()));
				// A title that is empty or contains the fixed marker text skips the id switch and
				// gets the system icon with no details link.
				if (!TextUtils.isEmpty(title) && !title.contains("删除")) {
					// The id column is read as a string and converted with CommonUtils.toInt
					// before the case is chosen.
					int id = CommonUtils.toInt(cursor.getString(cursor.getColumnIndex("id")));
					switch (id) {
						// 12 请求关注自己
						case 12:
							String userNameStr = cursor.getString(cursor.getColumnIndex("user_name"));
							title = userNameStr + "请求关注你，请点击查看";
							holder.titleText.setText(EmoUtils.toSpannable(context, title, (int) holder.titleText.getTextSize()));
							String userHeadStr = cursor.getString(cursor.getColumnIndex("user_head"));
							int userSex = cursor.getInt(cursor.getColumnIndex("user_sex"));
							headId = userSex == 1 ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;
							if (!TextUtils.isEmpty(userHeadStr) && !userHeadStr.equals("null"))
								Glide.with(context).load(userHeadStr).centerCrop().placeholder(headId).into(holder.headImage);
							else
								holder.headImage.setImageResource(headId);
							// Id 12 moves the date into the content line and hides the time view;
							// with update_time 0, the stored content is kept.
							content = updateTimeLong != 0 ? dateFormat.format(updateTimeLong) : content;
							holder.timeText.setVisibility(View.GONE);
							holder.detailsText.setVisibility(View.GONE);
							break;
						case 10:
						case 11:
							// Ids 10 and 11 show the system icon without the details link. Id 12
							// has no link either. All other ids show the link.
							holder.detailsText.setVisibility(View.GONE);
							holder.headImage.setImageResource(R.drawable.system_msg_icon);
							break;
						default:
							holder.detailsText.setVisibility(View.VISIBLE);
							holder.headImage.setImageResource(R.drawable.system_msg_icon);
							break;
					}
				} else {
					holder.detailsText.setVisibility(View.GONE);
					holder.agreeText.setVisibility(View.GONE);
					holder.headImage.setImageResource(R.drawable.system_msg_icon);
				}
			}
			// Every branch ends here, so content is the stored text except for id 12 rows that
			// have a time.
			holder.contentText.setText(EmoUtils.toSpannable(context, content, (int) holder.contentText.getTextSize()));
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent, viewType);
	}


	public class SystemViewHolder extends RecyclerView.ViewHolder {
		TextView titleText;
		TextView contentText;
		TextView timeText;
		RoundedImageView headImage;
		TextView detailsText;
		TextView agreeText;

		public SystemViewHolder(View itemView) {
			super(itemView);
			titleText = (TextView) itemView.findViewById(R.id.notify_content_1);
			contentText = (TextView) itemView.findViewById(R.id.notify_content_2);
			timeText = (TextView) itemView.findViewById(R.id.notify_time);
			headImage = (RoundedImageView) itemView.findViewById(R.id.notify_head);
			detailsText = (TextView) itemView.findViewById(R.id.see_details);
			agreeText = (TextView) itemView.findViewById(R.id.follow_agree);
		}
	}
}
