/*
 * Binds user rows from a cursor to a name and an avatar. The name is the nickname or, when that is
 * empty, the numId column. The avatar is loaded with Glide, with a sex-based default head shown
 * when there is no URL.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;

public class UserAdapter extends CursorRecyclerAdapter {
	/**
	 * The activity passed to the constructor, used as the Glide context for avatar loads.
	 */
	public Context context3;

	public UserAdapter(Activity context, Cursor cursor) {
		super(context, cursor);
		context3 = context;
		context.getResources();
	}

	public UserViewHolder createHolder(ViewGroup viewGroup, int position) {
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_my_user_item_layout, viewGroup, false);
		return new UserViewHolder(itemView);
	}

	@Override
	public void bindViewHolder(RecyclerView.ViewHolder p1, Cursor cursor) {
		bindItem((UserViewHolder) p1, cursor);
	}

	public void bindItem(UserViewHolder holder, Cursor cursor) {
		if (cursor != null) {
			final String nickname = cursor.getString(cursor.getColumnIndex("nick_name"));
			final String username = cursor.getString(cursor.getColumnIndex("numId"));

			// An empty nick_name falls back to the numId column.
			holder.nameView.setText(TextUtils.isEmpty(nickname) ? username : nickname);

			final String distance = cursor.getString(cursor.getColumnIndex("distance"));
			if (!TextUtils.isEmpty(distance)) {
			}

			// A sex value of 1 picks the man head drawable; any other value picks the woman head.
			// It is also the placeholder while Glide loads.
			int defaultResId = cursor.getInt(cursor.getColumnIndex("sex")) == 1 ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;
			final String avatarUrl = cursor.getString(cursor.getColumnIndex("head_icon"));
			// The literal string "null" counts as no avatar URL.
			if (TextUtils.isEmpty(avatarUrl) || avatarUrl.equals("null")) {
				holder.avatarView.setImageResource(defaultResId);
			} else {
				Glide.with(context3).load(avatarUrl).centerCrop().placeholder(defaultResId).into(holder.avatarView);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createHolder(viewGroup, i);
	}

	/**
	 * Holds the row's avatar and name views, looked up once when the holder is created.
	 */
	public class UserViewHolder extends RecyclerView.ViewHolder {
		TextView nameView;
		ImageView avatarView;

		public UserViewHolder(View itemView) {
			super(itemView);
			avatarView = (ImageView) itemView.findViewById(R.id.my_user_head_icon);
			nameView = (TextView) itemView.findViewById(R.id.my_user_name);
		}

	}
}
