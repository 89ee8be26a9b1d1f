/*
 * Runs a keyword search against one of two web endpoints, stores each page of results as provider
 * rows and lists them through a cursor loader. The keyword comes from the fragment arguments. When
 * none is given, it comes from a search box in the list header, whose edits are debounced through
 * mHandler before clearResults and refresh run. requestData calls doSearch, and the response
 * reaches resolveJson, which bulk-inserts rows. The loader from createLoader then reads those rows
 * back for the adapter chosen in createCursorAdapter. mType, parsed from mTag in onCreate, picks
 * the endpoint, the adapter, the table and the detail screen.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.ArticleDetailActivity;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.adapter.ArticleAdapter;
import cn.valrara.tangbang.adapter.ForumAdapter;
import cn.valrara.tangbang.adapter.QuestionAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.StringUtils;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List fragment that searches topics, articles or expert questions by keyword and shows the
 * results through a cursor loader over provider rows. createLoader, resolveJson and
 * clearResults all use the same list_type and SEARCH_TAG pair. Any change to one of them must
 * be made in all three.
 */
public class SearchFragment extends BaseCursorListFragment {

    /**
     * Values for mType. Topic and expert searches share one endpoint and the TopicIds table, while
     * article searches use their own endpoint and the ArticleIds table.
     */
    public static final int SEARCH_TYPE_TOPIC = 1;
    public static final int SEARCH_TYPE_ARTICLE = 2;
    public static final int SEARCH_TYPE_EXPERT = 3;

    /**
     * Assigned only when the header is built, which happens when no keyword came in the arguments;
     * otherwise it stays null.
     */
    private EditText mSearchView;
    /**
     * Current search text, set from the keyWord argument in onCreate and overwritten, trimmed, by
     * the header's text watcher.
     */
    private String mKeyword;
    /**
     * Stays 0 until onCreate parses mTag. With 0, or any value other than 1 to 3, doSearch sends
     * nothing and createCursorAdapter returns null.
     */
    private int mType = 0;
    /**
     * Created in onCreate, so it exists before createView posts to it. It carries the debounced
     * search message (what = 1) and the delayed focus runnable.
     */
    private Handler mHandler;

    /**
     * Written as category_type into the first row of each stored page, and matched both by the
     * loader selection and by the delete in clearResults.
     */
    private static final String SEARCH_TAG = "100000";

    /**
     * Sends one page request, paged by mPageNo and ITEMS_NUM_PER_PAGE from the base list. Topic
     * and expert searches hit the same endpoint, with the expert one narrowed by an added tag_id.
     * Both send the session key only when a token exists, while article searches send neither. The
     * response reaches resolveJson through mApiResponseListener.
     */
    private void doSearch(String keyword) {
        Map<String, String> params = new HashMap<>();
        params.put("keyword", keyword);
        params.put("page", String.valueOf(mPageNo));
        params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
        params.put("platform", "2");
        switch (mType) {
            case SEARCH_TYPE_TOPIC:
            case SEARCH_TYPE_EXPERT:
                if (mType == SEARCH_TYPE_EXPERT) {
                    params.put("tag_id", "25");
                }
                if (!TextUtils.isEmpty(UserManager.getUserToken())) {
                    params.put("user_session_key", UserManager.getUserToken());
                }
                TangApi.sendRequest(mContext, "https://api.example/im/api/v1/topics/search_topic.json", params, mApiResponseListener, false);
                break;
            case SEARCH_TYPE_ARTICLE:
                TangApi.sendRequest(mContext, "https://api.example/im/api/v1/article/article_list.json", params, mApiResponseListener, false);
                break;
        }
    }

    /**
     * Builds a search fragment with no keyword, so createView adds the header search box. The type
     * travels as the tag string that onCreate parses into mType, and 20 is the loader id.
     */
    public static BaseCursorListFragment newInstance(int type) {
        return newInstance(20, String.valueOf(type), R.layout.base_fragment_head_layout, new SearchFragment());
    }

    /**
     * Variant with a fixed keyword. The arguments carry keyWord, so no header is shown and
     * canRequest lets loads run at once. The type is stored as tagId, next to loader id 20 and the
     * layout.
     */
    public static BaseCursorListFragment newInstance(int type, String keyword) {
        Bundle bundle;
        BaseCursorListFragment fragment = new SearchFragment();
        if (fragment != null) {
            bundle = new Bundle(4);
            bundle.putString("tagId", String.valueOf(type));
            bundle.putInt("load_id", 20);
            bundle.putString("keyWord", keyword);
            bundle.putInt("layoutResId", R.layout.base_fragment_head_layout);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Deletes this search's stored rows, then sets the empty view's message only when one is
     * given. An empty string just clears, as the text watcher does when the box is emptied.
     */
    private void setEmptyShow(String emptyMsg) {
        clearResults();
        if (!TextUtils.isEmpty(emptyMsg)) {
            setEmptyView(emptyMsg);
        }
    }

    /**
     * A non-empty keyword always allows a request, bypassing whatever timing or state check the
     * base class applies.
     */
    @Override
    protected boolean canRequest(boolean isLoadFinish, boolean isOnCreate, long requestTime) {
        if (!StringUtils.isEmpty(mKeyword)) return true;
        else return super.canRequest(isLoadFinish, isOnCreate, requestTime);
    }

    /**
     * Each adapter starts with no cursor and gets the loader's cursor later. An mType outside 1 to
     * 3 leaves adapter null.
     */
    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        CursorRecyclerAdapter adapter = null;
        switch (mType) {
            case SEARCH_TYPE_TOPIC:
                adapter = new ForumAdapter(mContext, null);
                break;
            case SEARCH_TYPE_ARTICLE:
                adapter = new ArticleAdapter(mContext, null);
                break;
            case SEARCH_TYPE_EXPERT:
                adapter = new QuestionAdapter(mContext, null);
                break;
        }
        return adapter;
    }

    /**
     * Example: mType 3 (expert) reads TopicIds with selection args {"1000", SEARCH_TAG}, and mType
     * 2 reads ArticleIds with {"4000", SEARCH_TAG}. No projection or sort order is passed.
     */
    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        Uri uri = mType == SEARCH_TYPE_ARTICLE ? ProviderContract.ArticleIds.contentUri : ProviderContract.TopicIds.contentUri;
        int listType = mType == SEARCH_TYPE_ARTICLE ? 4000 : 1000;
        return new CursorLoader(mContext, uri, null, "list_type=? AND category_type=? ", new String[]{String.valueOf(listType), SEARCH_TAG}, null);
    }

    @Override
    protected void createView(LayoutInflater inflater, View parent) {
        // With a keyword from the arguments, the list shows only results and has no search box.
        if (StringUtils.isEmpty(mKeyword)) {
            //创建header
            View headView = inflater.inflate(R.layout.header_expert_question_search_layout, null);
            mSearchView = (EditText) headView.findViewById(R.id.et_search);
            mSearchView.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Trimming first means a box holding only spaces counts as empty.
                    mKeyword = s.toString().trim();
                    if (mKeyword.length() > 0) {
                        // Removing before sending restarts the 1000 ms wait on each keystroke, so
                        // only a one-second pause runs clearResults and refresh. Example: three
                        // letters typed 300 ms apart send one search, one second after the last
                        // letter.
                        mHandler.removeMessages(1);
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    } else {
                        // An empty box cancels any pending search and wipes the shown results.
                        // setEmptyShow with an empty string sets no message.
                        mHandler.removeMessages(1);
                        setEmptyShow("");
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Inflating with a null parent leaves the header without layout params, so full width
            // and wrapped height are set here.
            RecyclerView.LayoutParams prams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            headView.setLayoutParams(prams);
            mListView.addHeaderView(headView);
        }
        mListView.setPadding(0, 0, 0, 0);
        mListView.setBackgroundColor(getResources().getColor(R.color.white));
        // After 500 ms this focuses the search box and toggles the soft keyboard. With a keyword
        // there is no header and mSearchView is null; the resulting exception is caught and
        // ignored, so nothing happens.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    mSearchView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                }
            }
        }, 500);

        // Pull-to-refresh is off; reloads are started by the text watcher through mHandler.
        setRefreshEnable(false);
    }

    /**
     * Topic and expert rows open the forum detail screen by topic_id, with expert rows flagged
     * ask=true. Article rows pass url, article_id, icon (as image) and title to the article
     * screen. The column names must match those written in resolveJson.
     */
    @Override
    protected void itemClicked(Cursor cursor) {
        Intent intent;
        String itemId;
        switch (mType) {
            case SEARCH_TYPE_TOPIC:
            case SEARCH_TYPE_EXPERT:
                itemId = cursor.getString(cursor.getColumnIndex("topic_id"));
                intent = new Intent(mContext, ForumDetailActivity.class).putExtra("topic_id", itemId);
                if (mType == SEARCH_TYPE_EXPERT) intent.putExtra("ask", true);
                startActivity(intent);
                break;
            case SEARCH_TYPE_ARTICLE:
                itemId = cursor.getString(cursor.getColumnIndex("article_id"));
                intent = new Intent(mContext, ArticleDetailActivity.class).putExtra("url", cursor.getString(cursor.getColumnIndex("url")))
                        .putExtra("article_id", itemId).putExtra("image", cursor.getString(cursor.getColumnIndex("icon")))
                        .putExtra("article_title", cursor.getString(cursor.getColumnIndex("title")));
                startActivity(intent);
                break;
        }
    }

    /**
     * On a null or empty cursor the list stays visible beside the empty view, which keeps the
     * header search box, part of the list, on screen. A non-empty cursor hides the empty view.
     */
    @Override
    protected void loadFinish(Cursor cursor) {
        super.loadFinish(cursor);
        if (cursor == null || cursor.getCount() == 0) {
            setEmptyView("");
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mType and mKeyword are read from the arguments every time the fragment is created, so
        // they survive recreation through the argument bundle.
        mType = CommonUtils.toInt(mTag);
        mKeyword = this.getArguments().getString("keyWord");
        // msg.what is not checked: any message wipes the current result rows and reloads through
        // refresh.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                SearchFragment.this.clearResults();
                refresh();
            };
        };
    }

    @Override
    public void onDestroy() {
        // Pending debounced searches and the focus runnable are dropped first, so neither runs
        // against a destroyed fragment. The stored rows are then deleted, so the next search
        // starts from an empty slice of the table.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        clearResults();
    }

    @Override
    protected void requestData() {
        // With no keyword nothing is sent, so a fragment without a keyword stays empty until the
        // user types.
        if(!TextUtils.isEmpty(mKeyword)) {
            doSearch(mKeyword);
        }

    }

    /**
     * Returns true when a bulk insert wrote rows, or when a later page came back empty. Returns
     * false when data is missing, the first page is empty, the list key is absent, the insert
     * wrote nothing or no resolver is available.
     */
    @Override
    protected boolean resolveJson(JSONObject json) {
        ContentResolver resolver = null;
        try {
            // If mContext is null, the caught exception leaves resolver null and the page's rows
            // are not inserted.
            resolver = mContext.getContentResolver();
        } catch (NullPointerException e) {
        }
        boolean insertFinish = false;
        JSONObject resultObj = json.optJSONObject("data");
        int datas_items;
        if (resultObj != null) {
            switch (mType) {
                case SEARCH_TYPE_ARTICLE:
                    JSONArray articleList = resultObj.optJSONArray("list");
                    if (articleList != null) {
                        ContentValues values;
                        datas_items = articleList.length();
                        // Example: page 1 with zero items shows the no-results message and returns
                        // false, while page 3 with zero items returns true with nothing inserted.
                        if (datas_items == 0) {
                            if (mPageNo == 1) {
                                setEmptyShow("没有搜索到相关数据");
                                return false;
                            } else return true;
                        }
                        ContentValues[] contentValues = new ContentValues[datas_items];
                        JSONObject articleObj;
                        for (int i = 0; i < datas_items; ++i) {
                            String categoryId = SEARCH_TAG;
                            values = new ContentValues();
                            articleObj = articleList.optJSONObject(i);
                            values.put("category_id", articleObj.optString("category_id"));
                            values.put("create_time", articleObj.optString("created_at"));
                            values.put("article_id", articleObj.optString("id"));
                            values.put("order_num", articleObj.optString("order_num"));
                            values.put("title", articleObj.optString("title"));
                            values.put("url", articleObj.optString("url"));
                            values.put("icon", articleObj.optString("icon_url"));
                            values.put("view_size", articleObj.optString("view_size"));
                            values.put("request_time", System.currentTimeMillis());
                            values.put("list_ids", values.getAsString("article_id"));
                            // Only the first row of each page carries list_type, category_type
                            // and, on page 1, first_page; every row carries list_ids with its own
                            // article_id.
                            if (i == 0) {
                                if (mPageNo == 1) {
                                    values.put("first_page", true);
                                }
                                values.put("list_type", 4000);
                                values.put("category_type", categoryId);
                            }
                            contentValues[i] = values;
                        }
                        if (resolver != null && resolver.bulkInsert(ProviderContract.ArticleIds.contentUri, contentValues) > 0) {
                            insertFinish = true;
                        }
                    } else setEmptyShow("没有搜索到相关数据");
                    break;
                default:
                    // Topic and expert searches share this branch and write to the TopicIds table.
                    JSONArray topicList = resultObj.optJSONArray("topics");
                    if (topicList != null) {
                        datas_items = topicList.length();
                        if (datas_items == 0) {
                            if (mPageNo == 1) {
                                setEmptyShow("没有搜索到相关数据");
                            } else insertFinish = true;
                            return insertFinish;
                        }
                        ContentValues[] contentValues = new ContentValues[datas_items];
                        JSONObject topicObj;
                        for (int i = 0; i < datas_items; ++i) {
                            topicObj = topicList.optJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("category", topicObj.optString("tag_id"));
                            values.put("category_id", topicObj.optString("category_id"));
                            values.put("channel", topicObj.optString("channel"));
                            values.put("create_time", topicObj.optString("created_at"));
                            values.put("topic_id", topicObj.optString("id"));
                            values.put("reply_size", topicObj.optString("reply_size"));
                            values.put("title", topicObj.optString("title"));
                            values.put("type", topicObj.optString("type"));
                            values.put("update_time", topicObj.optString("updated_at"));
                            values.put("view_size", topicObj.optString("view_size"));
                            values.put("request_time", System.currentTimeMillis());

                            // order_num is stored as an int here, while the article branch stores
                            // it as a string.
                            values.put("order_num", topicObj.optInt("order_num"));

                            // 回复内容
                            JSONObject replyObj = topicObj.optJSONObject("reply");
                            if (replyObj != null) {
                                try {
                                    // The reply content is itself a JSON string and is parsed
                                    // again. A parse failure skips the remaining reply fields but
                                    // keeps the topic row.
                                    JSONObject contentObj = new JSONObject(replyObj.optString("content"));
                                    String text = contentObj.optString("text");
                                    JSONArray imgArray = contentObj.optJSONArray("images");
                                    if (imgArray == null) {
                                        values.put("reply_image_1", "");
                                        values.put("reply_image_2", "");
                                    } else {
                                        String[] imgs = new String[2];
                                        // At most two reply images are kept. Example: one image
                                        // fills reply_image_1 and leaves reply_image_2 null, and
                                        // five images keep the first two.
                                        int imgCount = imgArray.length() > 2 ? 2 : imgArray.length();
                                        for (int j = 0; j < imgCount; j++) {
                                            JSONObject imgObj = new JSONObject(imgArray.optString(j));
                                            imgs[j] = imgObj.optString("url");
                                        }
                                        values.put("reply_image_1", imgs[0]);
                                        values.put("reply_image_2", imgs[1]);
                                    }
                                    values.put("reply_content", text);
                                    values.put("reply_time", replyObj.optString("created_at"));
                                    JSONObject userObj = replyObj.optJSONObject("user");
                                    if (userObj != null) values.put("reply_head", userObj.optString("head_icon"));
                                } catch (Exception e) {
                                }
                            } else {
                                // Without a reply, only reply_time is set, to an empty string.
                                values.put("reply_time", "");
                            }
                            // 用户信息
                            JSONObject userObj = topicObj.optJSONObject("user");
                            if (userObj != null) {
                                values.put("user_medal_image", userObj.optString("badge_icon"));
                                values.put("areas_of_expertise", userObj.optString("areas_of_expertise"));
                                values.put("head_icon", userObj.optString("head_icon"));
                                values.put("user_id", userObj.optString("id"));
                                values.put("location", userObj.optString("location"));
                                values.put("nick_name", userObj.optString("nick_name"));
                                values.put("user_title", userObj.optString("title"));
                            }
                            try {
                                // The summary is a JSON string holding text and images. An empty
                                // summary sets all three image columns to empty strings, and a
                                // summary without images sets none of them.
                                if (TextUtils.isEmpty(topicObj.optString("summary"))) {
                                    values.put("image_url_1", "");
                                    values.put("image_url_2", "");
                                    values.put("image_url_3", "");
                                } else {
                                    JSONObject summaryObj = new JSONObject(topicObj.optString("summary"));
                                    String imageStr = summaryObj.optString("images");
                                    if (!TextUtils.isEmpty(imageStr)) {
                                        JSONArray imgArray = new JSONArray(imageStr);
                                        String[] imgs = new String[3];
                                        // Keeps up to three image URLs. Example: two images fill
                                        // image_url_1 and image_url_2 and leave image_url_3 null.
                                        int imgCount = imgArray.length() > 3 ? 3 : imgArray.length();
                                        for (int j = 0; j < imgCount; j++) {
                                            JSONObject imgObj = new JSONObject(imgArray.optString(j));
                                            imgs[j] = imgObj.optString("url");
                                        }
                                        values.put("image_url_1", imgs[0]);
                                        values.put("image_url_2", imgs[1]);
                                        values.put("image_url_3", imgs[2]);
                                    }
                                    String summary = summaryObj.optString("text");
                                    if (!TextUtils.isEmpty(summary)) values.put("summary", summary.replaceAll("\n", ""));
                                }
                            } catch (Exception e) {
                            }
                            // As in the article branch, list_ids repeats the row's own id, and
                            // only row 0 gets list_type 1000, category_type and, on page 1,
                            // first_page.
                            values.put("list_ids", values.getAsString("topic_id"));
                            if (i == 0) {
                                if (mPageNo == 1) {
                                    values.put("first_page", true);
                                }
                                values.put("list_type", 1000);
                                values.put("category_type", SEARCH_TAG);
                            }
                            contentValues[i] = values;
                        }
                        if (resolver != null && resolver.bulkInsert(ProviderContract.TopicIds.contentUri, contentValues) > 0) {
                            insertFinish = true;
                        }
                    } else setEmptyShow("没有搜索到相关数据");
                    break;
            }
        }
        return insertFinish;
    }

    /**
     * Deletes the rows that createLoader selects for the current mType, then shows the empty view.
     * It calls getContentResolver on mContext without a null check, so it needs an attached
     * context.
     */
    private void clearResults() {
        Uri uri = mType == SEARCH_TYPE_ARTICLE ? ProviderContract.ArticleIds.contentUri : ProviderContract.TopicIds.contentUri;
        int listType = mType == SEARCH_TYPE_ARTICLE ? 4000 : 1000;
        mContext.getContentResolver().delete(uri, "list_type=? AND category_type=?", new String[]{String.valueOf(listType), SEARCH_TAG});
        setEmptyDataView();
    }

    @Override
    protected void setEmptyDataView() {
        // Only shows the empty view. The list calls this for an empty cursor, which may have been read
        // just before a fresh page was written, so deleting rows here would drop that page.
        mEmptyView.setVisibility(View.VISIBLE);
    }

}
