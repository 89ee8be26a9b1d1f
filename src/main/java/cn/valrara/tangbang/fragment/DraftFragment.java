/*
 * Lists the user's saved drafts by reusing TopicItemFragment's topic list over the TopicIds
 * provider table. requestData fetches pages of notes, and resolveJson rewrites each note as a
 * topic-shaped row filled with the current user's profile. The CursorLoader then shows the rows
 * matching the draft list type and mTag, newest first. loadFinish recounts those rows into a
 * preference, and a tap reopens the draft in PublishForumActivity for editing.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.adapter.DraftAdapter;
import cn.valrara.tangbang.activity.PublishForumActivity;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.model.NewUser;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 草稿
 */
public class DraftFragment extends TopicItemFragment {

    private static final String TARGET_ID = "123";

    public static BaseCursorListFragment newInstance() {
        return newInstance(10000, TARGET_ID, R.layout.base_fragment_item_layout1,
                new DraftFragment());
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        return new DraftAdapter(mContext, null);
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Selects rows whose list_type is 1000 and whose category_type equals mTag, newest
        // create_time first. loadFinish queries with the same values and resolveJson writes them,
        // so all three places must change together.
        return new CursorLoader(
                mContext, ProviderContract.TopicIds.contentUri, null,
                "list_type=? AND category_type=? ",
                new String[]{String.valueOf(1000), mTag},
                "create_time DESC");
    }


    @Override
    protected void itemClicked(Cursor cursor) {
        String topicId = cursor.getString(cursor.getColumnIndex("topic_id"));
        String categoryId = cursor.getString(cursor.getColumnIndex("category_id"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        try {
            // Draft content is stored as JSON, and its text field is what the editor receives; if
            // parsing fails, the raw content string is passed on unchanged.
            JSONObject jsonObject = new JSONObject(content);
            content = jsonObject.optString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PublishForumActivity.start(mContext, 1,0, topicId, categoryId, title, content, null, true);
    }

    @Override
    protected void loadFinish(Cursor cursor) {
        super.loadFinish(cursor);
        Cursor cursor1 = null;
        try {
            // Re-runs the loader's exact query to count the drafts and saves the count under
            // draft_count. A failed query is printed, and the stored count is not updated.
            cursor1 = mContext.getContentResolver().query(ProviderContract.TopicIds.contentUri, null,
                    "list_type=? AND category_type=? ",
                    new String[]{String.valueOf(1000), mTag},
                    "create_time DESC");
            PrefHelper.putInt2(mContext, "draft_count", cursor1.getCount());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor1 != null) {
                cursor1.close();
            }
        }
    }

    @Override
    protected void requestData() {
        Map<String, String> params = new HashMap<String, String>();
        // Session token plus page and size, so drafts are fetched page by page like the other
        // lists.
        params.put("user_session_key", UserManager.getUserToken());
        params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
        params.put("page", String.valueOf(mPageNo));
        TangApi.sendRequest(mContext, "https://api.forum-app.example/im/api/v1/note/list_topic_notes.json", params, mApiResponseListener, false);

    }

    @Override
    protected boolean resolveJson(JSONObject jsonObject) {
        ContentResolver resolver = null;
        try {
            // A null mContext throws here and the exception is swallowed, leaving resolver null so
            // the insert is skipped.
            resolver = mContext.getContentResolver();
        } catch (NullPointerException e) {
        }
        JSONObject data = jsonObject.optJSONObject("data");
        JSONArray array = null;
        if (data != null) {
            array = data.optJSONArray("topicNotes");
        }

        if (array != null) {

            int count = array.length();
            // An empty array shows the empty view only on page 1, so an empty later page leaves
            // the rows already listed in place.
            if (count == 0) {
                if (mPageNo == 1) {
                    setEmptyDataView();
                }
            } else {
                ContentValues[] valueses = new ContentValues[count];
                for (int i = 0; i < count; i++) {
                    JSONObject object = array.optJSONObject(i);
                    ContentValues values = new ContentValues();
                    // topic_id puts a D before the note id, so id 42 becomes D42, while draft_id
                    // keeps the bare 42; list_ids copies the prefixed value.
                    values.put("topic_id", "D" + object.optString("id"));
                    values.put("draft_id", object.optString("id"));
                    values.put("title", object.optString("title"));
                    values.put("create_time", object.optString("updated_at"));
                    values.put("content", object.optString("content"));
                    // Author columns come from the logged-in user for every row, read again on
                    // each pass through the loop.
                    NewUser currentUser = UserManager.getCurrentUser();
                    values.put("areas_of_expertise", currentUser.areas_of_expertise);
                    values.put("head_icon", currentUser.head);
                    values.put("user_id", currentUser.userId);
                    values.put("location", currentUser.location);
                    values.put("nick_name", currentUser.nick_name);
                    values.put("user_title", currentUser.title);
                    values.put("list_ids", values.getAsString("topic_id"));
                    // Only the first row carries list_type and category_type, plus first_page when
                    // this is page 1; the other rows have none of these columns set.
                    if (i == 0) {
                        if (mPageNo == 1) {
                            values.put("first_page", true);
                        }
                        values.put("list_type", 1000);
                        values.put("category_type", mTag);
                    }
                    valueses[i] = values;
                }

                if (resolver != null && resolver.bulkInsert(ProviderContract.TopicIds.contentUri, valueses) > 0) {
                }
            }
        }

        // Returns false in every path, whether or not any rows were inserted.
        return false;
    }

    @Override
    protected void setEmptyDataView() {
        // The empty state uses the draft illustration together with the base class's empty text
        // view.
        setEmptyImageRes(R.drawable.empty_draft_view);
        setEmptyTextView();
    }
}
