/*
 * Searches other users by keyword and lists them page by page, with sort type and gender filters
 * kept in preferences. Each edit in the search box restarts a one-second delay on mHandler, whose
 * message runs search. search posts the keyword, filters and page, and mResponseMapListener fills
 * mUsers from the reply: page 1 replaces the list, later pages append, and the logged-in user is
 * left out. Scrolling to the last row while no request is pending advances mPage and searches
 * again, and a failed request steps the page back. The filter dialog resets to page 1 and searches
 * at once, and tapping a row opens that user's detail screen.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.valrara.tangbang.CommonListAdapter;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.ViewHolder;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.model.User;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.FriendSearchDialog;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.widgets.ClearEditText;
import com.support.libs.widgets.EmptyView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendSearchActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    /**
     * Sent as the size parameter; mCanLoadMore is set only when a reply's user count is a nonzero
     * multiple of this value.
     */
    public static final int PAGE_SIZE = 20;

    private ClearEditText mSearchText;
    private ListView mListView;
    private EmptyView mEmptyView;
    private String mEmptyStr;

    private ArrayList<User> mUsers;
    private int mGender = 0;
    /**
     * mType is sent as the type parameter and mGender as gender; setupView overwrites both from
     * preferences.
     */
    private int mType = 1;
    private int mPage = 1;
    private boolean mCanLoadMore;

    /**
     * True from the moment a request is sent until its reply or failure arrives, which blocks
     * scroll-triggered loads in between.
     */
    private boolean mLoading = false;

    private CommonListAdapter<User> mAdapter;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_friend_search_layout;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void setupView() {
        // Saved filters are restored before any search, with type 1 and gender 0 as defaults.
        mType = PrefHelper.getInt2(this, "prefs_choose_friend_province", 1);
        mGender = PrefHelper.getInt2(this, "prefs_choose_friend_sex", 0);

        mUsers = new ArrayList<>();
        mListView = (ListView) findViewById(R.id.my_list);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);

        mEmptyStr = getString(R.string.empty);
        mEmptyView = (EmptyView) findViewById(R.id.empty_view);
        mListView.setEmptyView(mEmptyView);
        mEmptyView.setVisibility(View.VISIBLE);
        // The empty view starts visible with the no-data message until results arrive.
        mEmptyView.setState(EmptyView.State.NO_DATA, mEmptyStr);

        mSearchText = (ClearEditText) findViewById(R.id.et_search);
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // debounce: search one second after the last keystroke
                mHandler.removeMessages(0);
                // Any change restarts paging at page 1, so the next request asks for the first
                // page.
                mPage = 1;
                if (!TextUtils.isEmpty(s)) {
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    // Clearing the box empties the list at once without sending a request.
                    if (mUsers != null) {
                        mUsers.clear();
                    }
                    notifyDataSetChanged();
                }
                mCanLoadMore = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The first call creates and attaches the adapter; later calls only refresh it.
        notifyDataSetChanged();
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            search();
        }
    };

    /**
     * Creates the adapter over mUsers on its first call. On later calls it shows the empty view
     * only when mUsers is empty and then refreshes the rows.
     */
    private void notifyDataSetChanged() {
        if (mAdapter == null) {
            final DecimalFormat df = new DecimalFormat("0.00");
            mAdapter = new CommonListAdapter<User>(this, mUsers, R.layout.item_for_tang_friend_search_activity) {

                @Override
                public void setValues(ViewHolder viewHolder, User item, int i) {
                    ImageView imageView = (ImageView) viewHolder.getView(R.id.item_0);
                    String head_icon = item.getHead_icon();
                    if (!TextUtils.isEmpty(head_icon)) {
                        Glide.with(mContext).load(head_icon).centerCrop().error(R.drawable.user_default_head).into(imageView);
                    }
                    viewHolder.setText(R.id.item_1, item.getNick_name());
                    if (!TextUtils.isEmpty(item.getDistance())) {
                        try {
                            // Distance is shown with two decimals, so "3.14159" becomes "3.14km";
                            // a value that is not a number leaves the field blank.
                            viewHolder.setText(R.id.item_2, df.format(Double.parseDouble(item.getDistance())) + "km");
                        } catch (NumberFormatException ignored) {
                            viewHolder.setText(R.id.item_2, "");
                        }
                    } else {
                        viewHolder.setText(R.id.item_2, "");
                    }
                    viewHolder.setText(R.id.item_3, CommonUtils.formatDateTime(item.getLast_login_at()));
                }
            };
            mListView.setAdapter(mAdapter);
        } else {
            mEmptyView.setVisibility(mUsers.size() > 0 ? View.INVISIBLE : View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void search() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        try {
            // The keyword is trimmed, and a blank keyword sends nothing and leaves mLoading
            // unchanged.
            String keyword = mSearchText.getText().toString().trim();
            if (!TextUtils.isEmpty(keyword)) {
                // mLoading stays true until the listener's onResponse or onFail resets it.
                mLoading = true;
                Map<String, String> params = new HashMap<>();
                params.put("user_session_key", UserManager.getUserToken());
                params.put("keyword", keyword);
                params.put("gender", String.valueOf(mGender));
                params.put("type", String.valueOf(mType));
                params.put("page", String.valueOf(mPage));
                params.put("size", String.valueOf(PAGE_SIZE));
                params.put("platform", "2");
                TangApi.sendRequest(this, "https://api.example/im/api/v1/friends/search_friend.json", params, mResponseMapListener, false);
            }
        } catch (Exception ignored) {
        }
    }

    ApiResponseListener mResponseMapListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject object, Map<String, String> params) {
            mLoading = false;
            if (TangApi.checkResult(object)) {
                JSONObject data = object.optJSONObject("data");
                if (mUsers == null) {
                    mUsers = new ArrayList<>();
                }
                // The page number comes from the request's own params rather than mPage, so a
                // reply to page 1 clears the old results even if mPage has since changed.
                if (CommonUtils.toInt(params.get("page")) < 2) {
                    mUsers.clear();
                }
                if (data != null) {
                    JSONArray items = data.optJSONArray("users");
                    // More pages are assumed only when the reply is non-empty and a multiple of
                    // PAGE_SIZE. For example, 20 or 40 users count, but 13 or 0 do not.
                    mCanLoadMore = items != null && items.length() % PAGE_SIZE == 0 && items.length() != 0;
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            User b = new User();
                            b.setHead_icon(item.optString("head_icon"));
                            b.setNick_name(item.optString("nick_name"));
                            b.setOther_id(item.optString("id"));
                            b.setDistance(item.optString("distance"));
                            b.setFans_size(item.optString("fans_size"));
                            b.setGender(item.optString("gender"));
                            b.setLast_login_at(item.optString("last_login_at"));
                            b.setLocation(item.optString("location"));
                            // Entries whose id equals the current user's id are skipped, so a full
                            // page can add fewer than PAGE_SIZE rows.
                            if (!b.getOther_id().equals(UserManager.getUserId())) {
                                mUsers.add(b);
                            }
                        }
                    }
                }
            }
            // The list is refreshed even when checkResult rejects the reply.
            updateViews();
        }

        @Override
        public void onFail(String error) {
            mLoading = false;
            // Undoes the scroll handler's increment so that the same page is requested next time;
            // the page never drops below 1.
            if (mPage > 1) {
                mPage--;
            }
        }
    };

    private void updateViews() {
        notifyDataSetChanged();
    }

    @Override
    protected CharSequence getRightButtonText() {
        return "筛选";
    }


    @Override
    protected void clickRightButton() {
        FriendSearchDialog mDialog = new FriendSearchDialog(FriendSearchActivity.this);
        mDialog.setOnOKClickListener(new FriendSearchDialog.OnOKClickListener() {
            @Override
            public void onOKClick(View view, int sort, int gender) {
                // The dialog's sort value becomes the type parameter, and it is saved with gender
                // so that later visits start with the same filters.
                mType = sort;
                mGender = gender;
                PrefHelper.putInt2(FriendSearchActivity.this, "prefs_choose_friend_province", mType);
                PrefHelper.putInt2(FriendSearchActivity.this, "prefs_choose_friend_sex", mGender);
                mCanLoadMore = true;
                mPage = 1;
                if (mUsers != null) {
                    mUsers.clear();
                    notifyDataSetChanged();
                }
                search();
            }
        });
        mDialog.show();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page only when scrolling has stopped, no request is pending and the last
        // row is visible.
        if (!mLoading && scrollState == SCROLL_STATE_IDLE && (view.getLastVisiblePosition() == (view.getCount() - 1))) {
            mPage++;
            search();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, UserDetailActivity.class);
        // The tapped user's id is passed as friend_id and the nickname as nick_name.
        intent.putExtra("friend_id", mUsers.get(position).getOther_id());
        intent.putExtra("nick_name", mUsers.get(position).getNick_name());
        startActivity(intent);
    }
}
