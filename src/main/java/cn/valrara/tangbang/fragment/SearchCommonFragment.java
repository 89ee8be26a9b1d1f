/*
 * Runs a live search in which a pause in typing starts a chain of searches. The chain fills one
 * shared list, mData, that the adapter displays. Each text change cancels pending searches and,
 * one second later, sends the expert search: the topic endpoint with tag_id "25". Its response or
 * failure schedules a plain topic search, and the topic response schedules a friend search, each
 * 100 ms later, so sections are built as experts, then topics, then friends. mKeyword is shared
 * state: topic responses for an older keyword are dropped, which ends that chain. Clearing the
 * text empties the list and reopens the keyboard.
 */
package cn.valrara.tangbang.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.adapter.SearchResultAdapter;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.FriendSearchListActivity;
import cn.valrara.tangbang.activity.SearchActivity;
import cn.valrara.tangbang.activity.UserDetailActivity;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.model.Search;
import cn.valrara.tangbang.util.StringUtils;

import com.support.libs.fragment.BaseDataListFragment;
import com.support.libs.utils.StatusBarUtils;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchCommonFragment extends BaseDataListFragment<Search> {

    /**
     * The search type constants double as Handler message codes and as the type stored on each
     * Search row.
     */
    public static final int SEARCH_TYPE_TOPIC = 1;
    public static final int SEARCH_TYPE_EXPERT = 3;
    public static final int SEARCH_TYPE_FRIEND = 4;
    public static final int SEARCH_TYPE_FOCUS = 5;

    private Toolbar mToolbar;
    private TextView mCancelText;
    private EditText mSearchView;
    private MenuItem menuItem;
    private String mKeyword;
    /**
     * Type of the last topic or expert request sent, used by the failure callback to pick the next
     * step of the chain.
     */
    private int mPendingType;

    private SearchResultAdapter mSearchAdapter;

    /**
     * Built through the base class's newInstance with a new instance of this fragment and the
     * search layout.
     */
    public static BaseDataListFragment newInstance() {
        return newInstance(20,
                String.valueOf(20),
                R.layout.fragment_search_layout, new SearchCommonFragment());
    }

    /**
     * Nothing is loaded up front; all data comes from the handler-driven searches.
     */
    @Override
    protected void initData() {
    }

    /**
     * Serialises the search chain: every step is a delayed message, so pending steps can be
     * cancelled with removeMessages when the text changes.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEARCH_TYPE_TOPIC:
                    doSearch(mKeyword, SEARCH_TYPE_TOPIC);
                    break;
                case SEARCH_TYPE_EXPERT:
                    // Results from the previous keyword are dropped before the new chain starts.
                    if (mData != null) {
                        mData.clear();
                    }
                    // the results replace the loading view that the first load left over the list
                    mEmptyView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    doSearch(mKeyword, SEARCH_TYPE_EXPERT);
                    break;
                case SEARCH_TYPE_FRIEND:
                    // Without a session token the friend step only refreshes the list, which shows
                    // whatever the expert and topic steps added.
                    if (StringUtils.isEmpty(UserManager.getUserToken())) {
                        mListView.getAdapter().notifyDataSetChanged();
                    } else {
                        doSearch(mKeyword, SEARCH_TYPE_FRIEND);
                    }
                    break;
                // Sent when the view is created and whenever the trimmed text becomes empty.
                case SEARCH_TYPE_FOCUS://弹出键盘并清空结果
                    InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        mSearchView.requestFocus();
                        inputManager.showSoftInput(mSearchView, 0);
                    }
                    if (mData != null) {
                        mData.clear();
                    }
                    // The adapter shares mData, so this refresh shows the emptied list.
                    mListView.getAdapter().notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void createView(LayoutInflater inflater, View container) {
        initFragmentToolbar(container);
        // Pull-to-refresh is off because results only come from typing.
        setRefreshEnable(false);
        mListView.setPadding(0, 0, 0, 0);
        mListView.setBackgroundColor(getResources().getColor(R.color.white));
        // Focus and keyboard are requested 100 ms after the view is built, through the same
        // handler path used when the text is cleared.
        mHandler.sendEmptyMessageDelayed(SEARCH_TYPE_FOCUS, 100);
    }

    private void initFragmentToolbar(View container) {
        mToolbar = (Toolbar) container.findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setHasOptionsMenu(true);
        if (IS_IMMERSIVE_STATUS_BAR) {
            int statusBarHeight = StatusBarUtils.getStatusBarHeight(mContext);
            mToolbar.setPadding(0, statusBarHeight, 0, 0);
        }
        mToolbar.inflateMenu(R.menu.menu_main);
        // Both items of the inflated menu are hidden, leaving only the custom search field and
        // cancel text in the toolbar.
        menuItem = mToolbar.getMenu().getItem(1);
        MenuItem item1 = mToolbar.getMenu().getItem(0);
        menuItem.setVisible(false);
        item1.setVisible(false);


        mCancelText = (TextView) container.findViewById(R.id.cancel_search);
        mCancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on mContext being the hosting activity, which is finished to leave the
                // search.
                mContext.finish();
            }
        });
        mSearchView = (EditText) container.findViewById(R.id.et_search);
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounce: each change removes the pending search messages before scheduling a
                // new one, so only a pause of one second sends a request. Typing two letters 300
                // ms apart schedules a search at 1000 ms, cancels it at 300 ms and schedules a new
                // one for 1300 ms. FOCUS messages are not removed.
                mKeyword = s.toString().trim();
                mHandler.removeMessages(SEARCH_TYPE_EXPERT);
                mHandler.removeMessages(SEARCH_TYPE_TOPIC);
                mHandler.removeMessages(SEARCH_TYPE_FRIEND);
                if (mKeyword.length() > 0) {
                    mHandler.sendEmptyMessageDelayed(SEARCH_TYPE_EXPERT, 1000);
                } else {
                    mHandler.sendEmptyMessageDelayed(SEARCH_TYPE_FOCUS, 100);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Paging through the base class is not used; the handler drives every request.
     */
    @Override
    protected void requestData() {
    }

    @Override
    protected void itemClicked(int position, Search search) {
        // A topic row that is not the bottom row falls through to the expert case and opens the
        // topic detail too; only expert rows add the ask extra.
        switch (search.type) {
            case SEARCH_TYPE_TOPIC:
                // The bottom row opens the full result list for its section, passing the current
                // keyword.
                if (search.isBottom) {
                    startActivity(new Intent(getActivity(), SearchActivity.class).putExtra("type", SEARCH_TYPE_TOPIC).putExtra("keyWord", mKeyword));
                    break;
                }
            case SEARCH_TYPE_EXPERT:
                if (search.isBottom) {
                    startActivity(new Intent(getActivity(), SearchActivity.class).putExtra("type", SEARCH_TYPE_EXPERT).putExtra("keyWord", mKeyword));
                } else {
                    Intent intent = new Intent(mContext, ForumDetailActivity.class).putExtra("topic_id", search.topicTd);
                    if (search.type == SEARCH_TYPE_EXPERT) {
                        intent.putExtra("ask", true);
                    }
                    startActivity(intent);
                }
                break;
            case SEARCH_TYPE_FRIEND:
                if (search.isBottom) {
                    // The bottom friend row opens the full friend search list for the keyword.
                    FriendSearchListActivity.start(mContext, mKeyword, 0, "-1,20", 0, 0);
                } else {
                    Intent intent = new Intent(mContext, UserDetailActivity.class);
                    intent.putExtra("friend_id", search.userId);
                    intent.putExtra("nick_name", search.name);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void setEmptyDataView() {
        setEmptyView("暂无数据");
    }

    /**
     *
     * @param key    关键字
     * @param type 区分 专家、话题 和 好友
     */
    private synchronized void doSearch(String key, int type) {
        if (type != SEARCH_TYPE_FRIEND) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("keyword", key);
            params.put("page", "1");
            params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
            params.put("platform", String.valueOf(2));
            switch (type) {
                case SEARCH_TYPE_TOPIC:
                case SEARCH_TYPE_EXPERT:
                    if (type == SEARCH_TYPE_EXPERT)
                        params.put("tag_id", String.valueOf("25"));
                    // Recorded before sending so onFail knows which step failed.
                    mPendingType = type;
                    if (!TextUtils.isEmpty(UserManager.getUserToken())) {
                        params.put("user_session_key", UserManager.getUserToken());
                    }
                    TangApi.sendRequest(mContext, "https://api.service.example/im/api/v1/topics/search_topic.json", params, mSearchIResponseListener, false);
                    break;
            }
        } else {
            if (!TextUtils.isEmpty(UserManager.getUserToken())) {
                Map<String, String> map = new HashMap<>();
                map.put("user_session_key", UserManager.getUserToken());
                map.put("keyword", key);
                map.put("gender", String.valueOf(0));
                map.put("city", String.valueOf(0));
                map.put("page", String.valueOf(1));
                map.put("size", String.valueOf(20));
                map.put("platform", String.valueOf(2));
                TangApi.sendRequest(mContext, "https://api.service.example/im/api/v1/friends/search_friend.json", map, mResponseMapListener, false);
            }
        }
    }

    ApiResponseListener mResponseMapListener = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject jsonObject, Map<String, String> headers) {
            // Adds at most two users, then a bottom row when a third exists: five users give three
            // rows (two users and one bottom row), two users give two rows and no bottom row. A
            // single result is marked isMidLine as well as isFirst.
            if (TangApi.checkResult(jsonObject)) {
                JSONObject dataObj = jsonObject.optJSONObject("data");
                if (dataObj != null) {
                    JSONArray array = dataObj.optJSONArray("users");
                    if (array != null && array.length() > 0) {
                        for (int index = 0; index < array.length(); index++) {
                            if (index == 2) {
                                Search search = new Search();
                                search.isBottom = true;
                                search.type = SEARCH_TYPE_FRIEND;
                                mData.add(search);
                                break;
                            }
                            JSONObject obj = array.optJSONObject(index);
                            Search search = new Search();
                            if (index == 0) {
                                search.isFirst = true;
                            }
                            if (array.length() == 1 && index == 0) {
                                search.isMidLine = true;
                            }
                            search.title = obj.optString("nick_name");
                            search.name = obj.optString("nick_name");
                            search.userSex = obj.optInt("gender");
                            search.userId = obj.optString("id");
                            search.type = SEARCH_TYPE_FRIEND;
                            search.time = obj.optString("last_login_at");
                            search.userHead = obj.optString("head_icon");
                            mData.add(search);
                        }
                    }
                }
            }
            // The list is refreshed even when checkResult fails, showing the expert and topic rows
            // gathered so far.
            mListView.getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onFail(String code) {

            // On failure the chain ends here and the list shows what the earlier steps added.
            mListView.getAdapter().notifyDataSetChanged();
        }
    };

    private ApiResponseListener mSearchIResponseListener = new ApiResponseListener() {
        @Override
        public void onFail(String errorCode) {
            // A detached fragment has no context, so the chain is not continued.
            if (mContext == null) {
                return;
            }
            // the follow-up search still runs so the list is refreshed
            mHandler.sendEmptyMessageDelayed(mPendingType == SEARCH_TYPE_TOPIC ? SEARCH_TYPE_FRIEND : SEARCH_TYPE_TOPIC, 100);
        }

        @Override
        public void onResponse(JSONObject jsonObject, Map<String, String> parameters) {
            if (mContext == null || jsonObject == null) {
                return;
            }
            // The keyword entry in the map is compared with the current text; a mismatch means the
            // user has typed since, so the response is ignored and its chain ends.
            if (!StringUtils.isEqual(parameters.get("keyword"), mKeyword)) {
                return;
            }
            // The tag_id "25" marks the expert request, the first in each chain. The list is
            // cleared again before its rows are added, so experts always lead the list, while
            // topic results are appended after them.
            if (StringUtils.isEqual(parameters.get("tag_id"), String.valueOf("25"))) {
                if (mData != null) {
                    mData.clear();
                }
                resolveExpert(jsonObject, SEARCH_TYPE_EXPERT);
            } else {
                resolveExpert(jsonObject, SEARCH_TYPE_TOPIC);
            }
        }
    };

    /**
     * Turns the topics array into Search rows of the given type: at most two rows, followed by a
     * bottom row when a third topic exists. It then always schedules the next step of the chain,
     * even when checkResult fails or the array is empty. Nothing here refreshes the adapter; rows
     * appear once the friend step or a FOCUS message notifies it.
     */
    private void resolveExpert(JSONObject jsonObject, int type) {

        if (TangApi.checkResult(jsonObject)) {
            JSONArray array = jsonObject.optJSONObject("data").optJSONArray("topics");
            if (array != null) {
                int len = array.length();
                if (len > 0) {
                    for (int index = 0; index < len; index++) {
                        if (index == 2) {
                            Search search = new Search();
                            search.isBottom = true;
                            search.type = type;
                            mData.add(search);
                            break;
                        }
                        JSONObject item = array.optJSONObject(index);
                        Search search = new Search();
                        if (index == 0) {
                            search.isFirst = true;
                        }
                        if (array.length() == 1 && index == 0) {
                            search.isMidLine = true;
                        }
                        // title starts as the topic title but is replaced by the author's title
                        // below whenever a user object is present.
                        search.title = item.optString("title");
                        search.type = type;
                        search.topicTd = item.optString("id");
                        search.topicReplySize = item.optString("reply_size");
                        search.topicTitle = item.optString("title");
                        search.askContent = item.optString("title");
                        search.time = item.optString("updated_at");
                        search.topicSee = item.optString("view_size");
                        search.order = item.optInt("order_num");
                        JSONObject replyObj = item.optJSONObject("reply");
                        if (replyObj != null) {
                            try {
                                // The reply content is a JSON string holding text and images; at
                                // most two image URLs are taken. A reply with one image leaves
                                // topicImag2 null. A parse failure leaves answerContent and
                                // answerTime unset.
                                JSONObject obj = new JSONObject(replyObj.optString("content"));
                                String text = obj.optString("text");
                                JSONArray imgaryy = null;
                                imgaryy = obj.optJSONArray("images");
                                if(imgaryy == null){
                                    search.topicImag1 = "";
                                    search.topicImag2 = "";
                                }else{
                                    String[] imgstring = new String[2];
                                    int len2 = imgaryy.length() > 2 ? 2: imgaryy.length() ;
                                    for (int i = 0; i < len2; i++) {
                                        String strs = imgaryy.optString(i);
                                        JSONObject jsonObject1 = new JSONObject(strs);
                                        String urls = jsonObject1.optString("url");
                                        imgstring[i] = urls;
                                    }
                                    search.topicImag1 = imgstring[0];
                                    search.topicImag2 = imgstring[1];
                                }

                                search.answerContent = text;
                                search.answerTime = replyObj.optString("created_at");
                            } catch (Exception e) {
                            }
                        }else{
                            search.answerTime = "";
                        }

                        JSONObject userObj = item.optJSONObject("user");
                        if (userObj != null) {
                            search.userHead = userObj.optString("head_icon");
                            search.userId = userObj.optString("id");
                            search.name = userObj.optString("nick_name");
                            search.title = userObj.optString("title");
                        }
                        // The summary is parsed after the reply, so its images take precedence
                        // over the reply's: an empty summary resets all three image fields to
                        // empty strings, even when the reply supplied images. A summary with no
                        // images leaves the reply images in place.
                        try {
                            JSONArray ary = null;
                            if (TextUtils.isEmpty(item.optString("summary"))) {
                                search.topicImag1 = "";
                                search.topicImag2 = "";
                                search.topicImag3 = "";
                            } else {
                                JSONObject obj = new JSONObject(item.optString("summary"));
                                String imgs = obj.optString("images");

                                if (!TextUtils.isEmpty(imgs)) {

                                    ary = new JSONArray(imgs);
                                    // Up to three image slots; with two images topicImag3 stays
                                    // null.
                                    String[] strings = new String[3];
                                    int len2 = ary.length() > 3 ? 3 : ary.length();
                                    for (int i = 0; i < len2; i++) {
                                        String strs = ary.optString(i);
                                        JSONObject jsonObject1 = new JSONObject(strs);

                                        String urls = jsonObject1.optString("url");
                                        strings[i] = urls;
                                    }
                                    search.topicImag1 = strings[0];
                                    search.topicImag2 = strings[1];
                                    search.topicImag3 = strings[2];
                                }
                                String content = obj.optString("text");
                                if (!TextUtils.isEmpty(content)) {
                                    // Newlines are removed from the summary text before it is
                                    // stored as content.
                                    search.content = content.replaceAll("\n", "");
                                }
                            }
                        } catch (Exception e) {
                        }
                        mData.add(search);
                    }
                }
            }
        }
        // The next step is scheduled even after a failed checkResult, so the chain always reaches
        // its later sections.
        if (mHandler != null) {
            // topics are followed by a friend search, experts by a topic search
            mHandler.sendEmptyMessageDelayed(type == SEARCH_TYPE_TOPIC ? SEARCH_TYPE_FRIEND : SEARCH_TYPE_TOPIC, 100);
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The adapter is given mData itself, so every add or clear above reaches it once
        // notifyDataSetChanged is called.
        mSearchAdapter = new SearchResultAdapter(mContext, mData);
        return mSearchAdapter;
    }
}
