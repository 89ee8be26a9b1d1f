/*
 * Lists follow requests page by page and lets the user accept pending ones. requestData asks for
 * page mPageNo with ITEMS_NUM_PER_PAGE entries, and resolveJson appends each parsed entry to
 * mData, which SystemNoticeAdapter shows. Tapping an entry with status 0 sends an accept request.
 * That request's position parameter comes back to mFollowListener, which marks the entry as status
 * 1 and redraws the list.
 */
package cn.valrara.tangbang.fragment;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.adapter.SystemNoticeAdapter;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.fragment.BaseDataListFragment;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageFollowFragment extends BaseDataListFragment<NewUser> {

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new SystemNoticeAdapter(mContext, mData);
    }

    @Override
    protected void createView(LayoutInflater inflater, View view) {

    }

    @Override
    protected void requestData() {
        Map<String, String> params = new HashMap<>();
        params.put("user_session_key", UserManager.getUserToken());
        params.put("page", String.valueOf(mPageNo));
        params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
        TangApi.sendRequest(mContext, "https://api.service.example/im/api/v1/friends/list_follow_info.json", params,
                mApiResponseListener, false);
    }

    @Override
    protected boolean resolveJson(JSONObject resultJson) {
        if (resultJson != null) {
            JSONObject resultObject = resultJson.optJSONObject("result");
            // Entries are parsed only when result.status equals "OK" and data is an object;
            // otherwise nothing is added.
            if (TextUtils.equals("OK", resultObject.optString("status"))) {
                JSONObject dataObject = resultJson.optJSONObject("data");
                if (dataObject != null) {
                    JSONArray rows = dataObject.optJSONArray("rows");
                    // A missing rows array counts as zero entries.
                    int rowsAmount = rows == null ? 0 : rows.length();
                    for (int i = 0; i < rowsAmount; i++) {
                        JSONObject itemObject = rows.optJSONObject(i);
                        JSONObject userObject = itemObject.optJSONObject("user");
                        // Entries without a nested user object are skipped. Status, user_id and
                        // created_at (kept in the birthday field) come from the outer entry; name,
                        // avatar and gender come from the inner one.
                        if (userObject != null) {
                            NewUser user = new NewUser();
                            user.userId = itemObject.optString("user_id");
                            user.status = itemObject.optInt("status");
                            user.nick_name = userObject.optString("nick_name");
                            user.head = userObject.optString("head_icon");
                            user.birthday = itemObject.optString("created_at");
                            user.gender = userObject.optString("gender");
                            // Entries are appended, so mData grows across pages instead of being
                            // replaced.
                            mData.add(user);
                        }
                    }
                    if (mData.size() > 0) {
                        // The adapter is notified and the list revealed only while the list is
                        // still hidden; once it is visible, this method makes no notify call of
                        // its own.
                        if (mListView.getVisibility() != View.VISIBLE) {
                            mListView.getAdapter().notifyDataSetChanged();
                            mListView.setVisibility(View.VISIBLE);
                            mEmptyView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        // Returns false on every path, even after entries were added.
        return false;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void setEmptyDataView() {
    }

    @Override
    protected void itemClicked(int position, NewUser user) {
        // Only status 0 entries start a request, so an accepted entry (status 1) ignores taps.
        if (user != null && user.status == 0)
            requestFollow(user.userId, position);
    }

    private void requestFollow(String userId, int position) {
        Map<String, String> params = new HashMap<>();
        params.put("user_session_key", UserManager.getUserToken());
        // The list position travels as a request parameter so that mFollowListener can read it
        // back from the params it receives.
        params.put("position", String.valueOf(position));
        params.put("user_id", userId);
        TangApi.sendRequest(mContext, "https://api.service.example/im/api/v1/friends/pass_user_follow.json", params,
                mFollowListener, true);
    }

    private ApiResponseListener mFollowListener = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject resultJson, Map<String, String> params) {
            if (TangApi.checkResult(resultJson)) {
                int position = CommonUtils.toInt(params.get("position"));
                // Rejects a position past the end, for example position 5 with 5 entries, and the
                // value -1; the status is changed only if the entry is still 0.
                if (mData.size() > position && position != -1) {
                    NewUser user = mData.get(position);
                    if (user != null && user.status == 0) {
                        user.status = 1;
                        mListView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        public void onFail(String failMsg) {

        }
    };
}
