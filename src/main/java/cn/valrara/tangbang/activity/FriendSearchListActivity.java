/*
 * Shows a paged list of users that match the filters received as Intent extras. getLayoutResource
 * copies the extras into fields, and setupView builds the adapter and sends the first search() for
 * page 1. Each response arrives in mResponseMapListener, which replaces the list for page 1,
 * appends for later pages, drops the signed-in user and refreshes the adapter. Scrolling to the
 * last row when idle raises mPage and calls search() again. mLoading keeps requests to one at a
 * time, and a failure rolls mPage back.
 */
package cn.valrara.tangbang.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.valrara.tangbang.CommonListAdapter;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.ViewHolder;
import cn.valrara.tangbang.model.User;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.widgets.EmptyView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendSearchListActivity extends BaseActivity implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private int mGender = 0;
    /**
     * Overwritten from the Intent when extras are present. getStringExtra gives null if the age
     * extra is missing.
     */
    private String mAgeType = "-1, 20";
    private int mRoleType = 0;
    private String mSex;
    private int mRange = 0;
    private String mSearchContent;
    /**
     * Set from the size of the last page received, and read by the scroll handler to decide
     * whether another page may exist.
     */
    private boolean mCanLoadMore;
    private ArrayList<User> mUsers;
    private ListView mListView;
    private CommonListAdapter<User> mAdapter;
    private int mPage = 1;
    public static final int PAGE_SIZE = 20;
    private EmptyView mEmptyView;
    /**
     * True while a request is outstanding. search() and the scroll handler skip work while it is
     * set, and both listener callbacks clear it.
     */
    private boolean mLoading = false;

    private static final String PARAM_SEX = "sex";
    private static final String PARAM_AGE = "age";
    private static final String PARAM_ROLE = "role";
    private static final String PARAM_CITY = "city";
    private static final String PARAM_SEARCH = "search";

    @Override
    public int getLayoutResource() {
        // The extra keys are the same constants start() writes. Without extras the field defaults
        // stay in place.
        if (getIntent().getExtras() != null) {
            mGender = getIntent().getIntExtra(PARAM_SEX, 0);
            mRoleType = getIntent().getIntExtra(PARAM_ROLE, 0);
            mRange = getIntent().getIntExtra(PARAM_CITY, 0);
            mAgeType = getIntent().getStringExtra(PARAM_AGE);
            mSearchContent = getIntent().getStringExtra(PARAM_SEARCH);
        }
        return R.layout.activity_friend_search_layout;
    }

    public static void
                    start(Context context, String searchContent, int sex, String ageType, int roleType, int provinceId) {
        context.startActivity(new Intent(context, FriendSearchListActivity.class).putExtra(PARAM_SEARCH, searchContent)
                        .putExtra(PARAM_SEX, sex).putExtra(PARAM_AGE, ageType).putExtra(PARAM_ROLE, roleType)
                        .putExtra(PARAM_CITY, provinceId));
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void setupView() {
        // The list is created before notifyDataSetChanged() because the adapter is constructed
        // with it. From then on responses only clear or fill this same list.
        mUsers = new ArrayList<User>();
        mListView = (ListView) findViewById(R.id.my_list);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);

        notifyDataSetChanged();

        mEmptyView = (EmptyView) findViewById(R.id.empty_view);
        mListView.setEmptyView(mEmptyView);

        mEmptyView.setBackgroundColor(getResources().getColor(R.color.white));
        mListView.setBackgroundColor(getResources().getColor(R.color.white));

        // 获取数据
        search();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Asks for the next page only when scrolling has stopped, the last row is visible, no
        // request is running and the last page was full. mPage is raised first so that search()
        // sends the new number.
        if (!mLoading && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1 && mCanLoadMore) {
            mPage++;
            search();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    ApiResponseListener mResponseMapListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject response, Map<String, String> mParamsMap) {
            mLoading = false;
            if (TangApi.checkResult(response)) {
                JSONArray jsonArray = null;
                JSONObject data = response.optJSONObject("data");
                if (mUsers == null) {
                    mUsers = new ArrayList<User>();
                }
                // Page 1 (or anything below 2) clears the list so the results replace the old
                // ones. Later pages append.
                if (CommonUtils.toInt(mParamsMap.get("page")) < 2) {
                    mUsers.clear();
                }
                if (data != null) {
                    jsonArray = data.optJSONArray("users");

                    // True only for a non-empty page whose length is a multiple of PAGE_SIZE: 20
                    // rows allow another load, while 13 or 0 rows stop paging. The raw array
                    // length is used, so a full page still counts as full after the signed-in user
                    // is removed below.
                    mCanLoadMore = (jsonArray != null && (jsonArray.length() % PAGE_SIZE == 0)
                                    && (jsonArray.length() != 0) ? true : false);
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            User user = new User();
                            user.setHead_icon(jsonObject.optString("head_icon"));
                            user.setNick_name(jsonObject.optString("nick_name"));
                            user.setOther_id(jsonObject.optString("id"));
                            user.setDistance(jsonObject.optString("distance"));
                            user.setFans_size(jsonObject.optString("fans_size"));
                            user.setGender(jsonObject.optString("gender"));
                            user.setLast_login_at(jsonObject.optString("last_login_at"));
                            user.setLocation(jsonObject.optString("location"));
                            // Leaves the signed-in user out of the results.
                            if (!user.getOther_id().equals(UserManager.getUserId()))
                                mUsers.add(user);
                        }
                    }
                }
            }
            // Runs even when the status check fails, so an empty list then shows the no-data
            // state.
            notifyDataSetChanged();
        }

        @Override
        public void onFail(String reason) {
            mLoading = false;
            // Undoes the increment made in onScrollStateChanged, so the next scroll asks for the
            // same page again. Page 1 is never lowered.
            if (mPage > 1) {
                mPage--;
            }
        }
    };

    private void notifyDataSetChanged() {
        // On the first call this only builds and attaches the adapter. Later calls update the
        // empty view and refresh the rows.
        if (mAdapter == null) {
            // Formats distances to two decimals, e.g. "3.14159" becomes "3.14" and 0.5 becomes
            // "0.50".
            final DecimalFormat df = new DecimalFormat("0.00");
            mAdapter = new CommonListAdapter<User>(this, mUsers, R.layout.item_for_tang_friend_search_activity) {

                @Override
                public void setValues(ViewHolder holder, User mEntity, int position) {
                    ImageView img = (ImageView) holder.getView(R.id.item_0);
                    String sex1 = mEntity.getGender();
                    // 设置性别默认头像
                    img.setImageResource((!TextUtils.isEmpty(sex1) && (TextUtils.equals(sex1, "1"))) ? R.drawable.user_default_head_man
                                    : R.drawable.user_default_head_woman);
                    String url = mEntity.getHead_icon();
                    if (!TextUtils.isEmpty(url)) {
                        Glide.with(mContext).load(url).centerCrop().into(img);
                    }
                    holder.setText2(R.id.item_1, mEntity.getNick_name());
                    if (!TextUtils.isEmpty(mEntity.getDistance())) {
                        // A distance that is not a number blanks the cell instead of throwing.
                        try {
                            String dis =
                                            df.format(Double.parseDouble(mEntity.getDistance())) + "km";
                            holder.setText2(R.id.item_2, dis);
                        } catch (NumberFormatException ignored) {
                            holder.setText2(R.id.item_2, "");
                        }
                    } else {
                        holder.setText2(R.id.item_2, "");
                    }

                    holder.setText2(R.id.item_3, CommonUtils.formatDateTime(mEntity.getLast_login_at()));
                }
            };
            mListView.setAdapter(mAdapter);
        }
        else {
            // Puts the empty view into its no-data state with the "empty" string whenever the list
            // has no users.
            if (mUsers.size() <= 0) {
                String emptyText = getString(R.string.empty);
                mEmptyView.setState(EmptyView.State.NO_DATA, emptyText);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    private void search() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        try {
            // Skips the call if one is already running, so overlapping scrolls do not send
            // duplicate page requests.
            if (!mLoading) {
                mLoading = true;
                Map<String, String> mParamsMap = new HashMap<String, String>();
                mParamsMap.put("user_session_key", UserManager.getUserToken());
                mParamsMap.put("keyword", mSearchContent);
                mParamsMap.put("gender", String.valueOf(mGender));
                mParamsMap.put("city", String.valueOf(mRange));
                mParamsMap.put("age", mAgeType);
                mParamsMap.put("role", String.valueOf(mRoleType));
                // The page number is placed in the map so the response listener can tell the first
                // page from later ones.
                mParamsMap.put("page", String.valueOf(mPage));
                mParamsMap.put("size", String.valueOf(PAGE_SIZE));
                mParamsMap.put("platform", "2");
                TangApi.sendRequest(this, "https://api.prod.example/im/api/v1/friends/search_friend.json", mParamsMap,
                                mResponseMapListener, false);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, UserDetailActivity.class);
        // position is used directly as an index into mUsers, so the list must stay in the same
        // order as the adapter rows.
        intent.putExtra("friend_id", mUsers.get(position).getOther_id());
        intent.putExtra("nick_name", mUsers.get(position).getNick_name());
        startActivity(intent);
    }
}
