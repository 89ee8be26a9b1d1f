/*
 * Binds topic rows from a cursor into a RecyclerView, showing a banner image, title, summary and
 * read/share counts, plus a numbered ranking badge when ranking is on. Ranks come from indexMap,
 * which records cursor positions in the order they are first bound and numbers them 1 to 10.
 * lastRankedPosition marks the last position that was given a rank. Because ranks depend on bind
 * order, clearIndexMap lets the numbering restart at 1 when rows are bound again. Rows in category
 * "0" get no ranking, share count or summary.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.TopicRuleActivity;
import cn.valrara.tangbang.activity.UserDetailActivity;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.MyYAnimation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.support.libs.adapter.CursorRecyclerAdapter;

import java.util.HashMap;
import java.util.Map;

public class TopicAdapter extends CursorRecyclerAdapter {

	public Context context;
	/**
	 * Maps cursor position to a 1-based rank, filled lazily during binds and holding at most 10
	 * entries.
	 */
	private Map<Integer, Integer> indexMap;
	private boolean showRanking;
	/**
	 * The last position that received a new rank; the badge is hidden on rows after it.
	 */
	private int lastRankedPosition;
	private int imageWidth, imageHeight;

	/**
	 * This constructor leaves ranking off, because showRanking keeps its default of false.
	 */
	public TopicAdapter(Activity activity, Cursor cursor) {
		super(activity, cursor);
		this.context = activity;
		initLayoutSize();
	}

	public TopicAdapter(Activity activity, Cursor cursor, boolean showRanking) {
		super(activity, cursor);
		this.context = activity;
		this.showRanking = showRanking;
		initLayoutSize();
	}

	/**
	 * The banner fills the screen width less main_item_padding on both sides, at a 2:1 ratio, e.g.
	 * 1080 - 2 × 30 = 1020px wide by 510px high.
	 */
	private void initLayoutSize() {
		indexMap = new HashMap<Integer, Integer>();
		Resources res = context.getResources();
		imageWidth = res.getDisplayMetrics().widthPixels - res.getDimensionPixelOffset(R.dimen.main_item_padding) * 2;
		imageHeight = imageWidth / 2;
	}

	public class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		// Topic
		FrameLayout topicItem;
		TextView titleText;
		ImageView backgroundImage;
		ImageView actionIcon;
		TextView contentText;
		TextView readCountText;
		TextView rankingText;
		LinearLayout rankingLayout;

		public TopicViewHolder(View v) {
			super(v);

			topicItem = (FrameLayout) v.findViewById(R.id.topic_item);
			titleText = (TextView) v.findViewById(R.id.topic_title);
			backgroundImage = (ImageView) v.findViewById(R.id.topic_background);
			actionIcon = (ImageView) v.findViewById(R.id.topic_action);
			contentText = (TextView) v.findViewById(R.id.topic_content);
			readCountText = (TextView) v.findViewById(R.id.main_read_number);
			rankingText = (TextView) v.findViewById(R.id.main_ranking);
			rankingLayout = (LinearLayout) v.findViewById(R.id.main_ranking_layout);

			// Only the ranking layout is registered as a click source here; its click opens the
			// topic rule screen.
			rankingLayout.setOnClickListener(this);

			ViewGroup.LayoutParams params = backgroundImage.getLayoutParams();
			params.width = imageWidth;
			params.height = imageHeight;
			backgroundImage.setLayoutParams(params);
		}

		@Override
		public void onClick(View v) {
			// Clicks from any other view are handled like avatar clicks: the forum_user_id tag
			// opens that profile, and friend_id is added only when the id isn't the signed-in
			// user's. Exceptions are ignored.
			if (v.getId() == R.id.main_ranking_layout) {
				context.startActivity(new Intent(context, TopicRuleActivity.class));
			} else {
				try {
					String userId = (String) v.getTag(R.id.forum_user_id);
					if (!TextUtils.isEmpty(userId)) {
						Intent intent = new Intent(context, UserDetailActivity.class);
						if (!TextUtils.equals(UserManager.getUserId(), userId)) {
							intent.putExtra("friend_id", userId);
						}
						context.startActivity(intent);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public TopicViewHolder createTopicViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_topic_item_layout, parent, false);
		TopicViewHolder vh = new TopicViewHolder(v);
		return vh;
	}
	
	/**
	 * Empties the rank map, so the next ranked binds are numbered from 1 again.
	 */
	public void clearIndexMap(){
		if (indexMap != null){
			indexMap.clear();
		}
	}

	@Override
	public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
		bindTopicView((TopicViewHolder) holder, cursor);
	}

	public void bindTopicView(TopicViewHolder holder, Cursor cursor) {
		if (null != cursor) {

			int position = cursor.getPosition();
			Log.d("TopicAdapter", "position----" + String.valueOf(position));

			String title = cursor.getString(cursor.getColumnIndex("title"));
			String summary = cursor.getString(cursor.getColumnIndex("summary"));

			String category = cursor.getString(cursor.getColumnIndex("category"));

			int view = cursor.getInt(cursor.getColumnIndex("view_size"));
			int share = cursor.getInt(cursor.getColumnIndex("share_size"));
			// The view is hidden by default and only a positive view count makes it visible, even
			// though the share part may still be appended to its text.
			holder.readCountText.setVisibility(View.GONE);

			StringBuilder builder = new StringBuilder();
			if (view > 0) {
				holder.readCountText.setVisibility(View.VISIBLE);
				builder.append("阅读").append(CommonUtils.formatCount(view));
			}
			// For every category except "0", a share count of 0 or more is appended after two
			// spaces; with a view count of 0, this text is set but the view stays hidden.
			if (share >= 0 && !TextUtils.equals("0", category)) {
				builder.append("  ").append("分享").append(CommonUtils.formatCount(share));
			}
			holder.readCountText.setText(builder.toString());

			// Example: binds at positions 0 to 9 get ranks 1 to 10. Position 10 then finds the map
			// full and gets no rank, and because lastRankedPosition 9 < 10 its badge is hidden. A
			// position already in the map reuses its rank when it is bound again after scrolling.
			if (showRanking && !TextUtils.equals("0", category)) {
				if (indexMap != null) {
					Log.d("TopicAdapter", "mIndexMap.size----" + String.valueOf(indexMap.size()));
					if (indexMap.containsKey(position)) {
						holder.rankingText.setText(String.valueOf(indexMap.get(position)));
					} else {
						// The size check caps ranks at 10.
						if (indexMap.size() < 10 && !indexMap.containsKey(position)) {
							indexMap.put(position, indexMap.size() + 1);
							holder.rankingText.setText(String.valueOf(indexMap.get(position)));
							lastRankedPosition = position;
						}
					}
				}
			}

			// The badge is hidden for category "0", when ranking is off, when there is no map or
			// it holds more than ten entries, or when the row lies past the last ranked position.
			if (TextUtils.equals("0", category) ||
					(!showRanking || (indexMap == null || indexMap.size() > 10) || lastRankedPosition < position)) {
				holder.rankingLayout.setVisibility(View.GONE);
			} else {
				holder.rankingLayout.setVisibility(View.VISIBLE);
				// A repeat count of -1 makes the badge animation run indefinitely, and a new
				// animation starts on each bind.
				MyYAnimation animation = new MyYAnimation();
				animation.setRepeatCount(-1);
				holder.rankingLayout.startAnimation(animation);
			}
			
			// The action icon appears only for category "23" in the non-ranking list.
			if (TextUtils.equals("23", category) && !showRanking){
				holder.actionIcon.setVisibility(View.VISIBLE);
			} else {
				holder.actionIcon.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(title)) {
				// Newlines are stripped so the title, like the summary below, runs as one line
				// before CommonUtils.formatText.
				title = title.replaceAll("\n", "");
				holder.titleText.setText(CommonUtils.formatText(title));
			} else {
				holder.titleText.setText("");
			}

			holder.contentText.setVisibility(View.GONE);
			if (!TextUtils.equals("0", category)) {
				if (!TextUtils.isEmpty(summary)){
					holder.contentText.setVisibility(View.VISIBLE);
					summary = summary.replaceAll("\n", "");
					holder.contentText.setText(CommonUtils.formatText(summary));
				}
			}

			String logoPath = cursor.getString(cursor.getColumnIndex("topic_image"));
			if (!TextUtils.isEmpty(logoPath) && !logoPath.equals("null")) {
				// URLs containing ".gif" load as animated GIFs with the source data cached on
				// disk, and other URLs load as still images. Both use the default topic image as
				// placeholder, which is also shown when topic_image is empty or the literal
				// "null".
				if (logoPath.contains(".gif")){
					Glide.with(context).load(logoPath).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(context.getResources().getDrawable(R.drawable.topic_default_image)).into(holder.backgroundImage);
				} else {
					Glide.with(context).load(logoPath).placeholder(R.drawable.topic_default_image).into(holder.backgroundImage);
				}
			} else {
				holder.backgroundImage.setImageResource(R.drawable.topic_default_image);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createTopicViewHolder(parent, viewType);
	}
}
