/*
 * Rows come from plate maps; for each shown row, topicsOf queries the content provider once per
 * plate id and keeps the copied rows in mTopics, and getView rebuilds the row's topic titles from
 * that cache. notifyDataSetChanged empties the cache first, so a refresh re-queries. The queries
 * run on the calling thread, during getView. A tapped title opens ArticleDetailActivity when its
 * topic has a url and ForumDetailActivity otherwise.
 */
package cn.valrara.tangbang.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.ArticleDetailActivity;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.common.provider.ProviderContract;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home plates: one row per plate map (id, name, icon_url) with the titles of the plate's topics,
 * read from the topic_ids rows stored under list type 1000 and category "10" + plate id.
 */
public class HomePlateAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Taken from a raw List; each element must be a Map<String, String>, or the implicit cast in
     * getView throws ClassCastException.
     */
    private final List<Map<String, String>> mPlates;
    /**
     * Plate id to its topic rows; an empty list is cached too, so a plate with no topics is not
     * queried again until the cache is cleared.
     */
    private final Map<String, List<ContentValues>> mTopics = new HashMap<String, List<ContentValues>>();

    public HomePlateAdapter(Context context, List plates) {
        mContext = context;
        mPlates = plates;
    }

    /** Forgets the topics read so far; rows read them again when next shown. */
    public void clearTopics() {
        mTopics.clear();
    }

    @Override
    public void notifyDataSetChanged() {
        // The cache is cleared before the notification so that the rows redrawn by it read fresh
        // topics.
        clearTopics();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPlates.size();
    }

    @Override
    public Object getItem(int position) {
        return mPlates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private List<ContentValues> topicsOf(String plateId) {
        List<ContentValues> topics = mTopics.get(plateId);
        if (topics == null) {
            topics = new ArrayList<ContentValues>();
            // The category is the plate id with "10" in front: plate id "7" selects category_type
            // "107".
            Cursor c = mContext.getContentResolver().query(ProviderContract.TopicIds.contentUri, null,
                    "list_type=? AND category_type=? ", new String[] { "1000", "10" + plateId }, null);
            // A null cursor leaves an empty list, which is still cached below.
            while (c != null && c.moveToNext()) {
                ContentValues row = new ContentValues();
                // Each row is copied into ContentValues because the cursor is closed right after
                // the loop, while click listeners read these values later.
                DatabaseUtils.cursorRowToContentValues(c, row);
                topics.add(row);
            }
            if (c != null) {
                c.close();
            }
            mTopics.put(plateId, topics);
        }
        return topics;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, which is why the topics layout is emptied before titles are added.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_home_plate, parent, false);
        }
        Map<String, String> plate = mPlates.get(position);
        ((TextView) convertView.findViewById(R.id.plate_name)).setText(plate.get("name"));
        Glide.with(mContext).load(plate.get("icon_url")).into((ImageView) convertView.findViewById(R.id.plate_icon));
        LinearLayout topicsLayout = (LinearLayout) convertView.findViewById(R.id.plate_topics);
        // Without this, a recycled row would keep the previous plate's titles and append new ones
        // after them.
        topicsLayout.removeAllViews();
        for (final ContentValues topic : topicsOf(plate.get("id"))) {
            TextView title = (TextView) LayoutInflater.from(mContext).inflate(R.layout.item_home_plate_topic, topicsLayout, false);
            title.setText(topic.getAsString("title"));
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = topic.getAsString("url");
                    String topicId = topic.getAsString("topic_id");
                    // TextUtils.isEmpty is true for both null and "", so a topic without a url
                    // goes to ForumDetailActivity with its topic_id.
                    mContext.startActivity(TextUtils.isEmpty(url)
                            ? new Intent(mContext, ForumDetailActivity.class).putExtra("topic_id", topicId)
                            : new Intent(mContext, ArticleDetailActivity.class).putExtra("url", url)
                                    .putExtra("article_id", topicId).putExtra("article_title", topic.getAsString("title")));
                }
            });
            topicsLayout.addView(title);
        }
        return convertView;
    }
}
