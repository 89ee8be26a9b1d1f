/*
 * Hosts the detail view for one forum topic by building a ForumDetailFragment from the launching
 * intent's "topic_id" and "ask" extras. When the intent does not mark the topic as an ask, the
 * topic's stored category in the content provider decides. The fragment is kept in mFragment so
 * that back presses reach it before the activity.
 */
package cn.valrara.tangbang.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.fragment.ForumDetailFragment;

import com.support.libs.activity.BaseActivity;
import com.support.libs.fragment.BaseCursorListFragment;

/**
 * 帖子详情
 */
public class ForumDetailActivity extends BaseActivity {

    protected BaseCursorListFragment mFragment;
    private MenuItem mMenuItem;
    private boolean ask;

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_no_toolbar_layout;
    }

    @Override
    protected Fragment createFragment() {
        Bundle intentBundle = getIntent().getExtras();
        String topic_id = intentBundle.getString("topic_id");

        // Without a topic id, no fragment is created and null is returned.
        if (TextUtils.isEmpty(topic_id)) {
            return null;
        }

        ask = intentBundle.getBoolean("ask");
        // An explicit true from the intent is kept; only a false or missing flag triggers the
        // provider lookup.
        if (!ask) {
            ask = isAskTopic(topic_id);
        }

        mFragment = ForumDetailFragment.newInstance(
                30000,
                topic_id,
                R.layout.fragment_forum_detail_layout, ask);
        return mFragment;
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first. The activity closes when the fragment
        // returns false, or when there is no fragment.
        if ((mFragment != null) && (mFragment instanceof ForumDetailFragment)) {
            if (!((ForumDetailFragment) mFragment).onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Queries the Topic provider for the category column of rows matching topic_id and reads only
     * the first row. The topic counts as an ask when that category equals the string "25". No row,
     * a null cursor, or any exception gives false, and the cursor is closed on every path.
     */
    private boolean isAskTopic(String topicId) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                ProviderContract.Topic.contentUri,
                new String[] { "category" },
                "topic_id=?",
                new String[] { topicId },
                null);

            if (cursor != null && cursor.moveToFirst()) {
                return "25".equals(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


}
