/*
 * Shows the user's vouchers as a single unpaged list backed by the local Cash content provider
 * table. requestData posts the session token to the voucher endpoint, resolveJson turns the reply
 * into provider rows, and the CursorLoader from createLoader shows whatever that table holds
 * through CashCodeAdapter. The network path and the display path meet only in the provider, so the
 * list shows the stored rows until a reply adds to them or clears them.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.adapter.CashCodeAdapter;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.TangApi;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 可用代金券
 */
public class CashItemFragment extends BaseCursorListFragment {

    public static BaseCursorListFragment newInstance(String tag) {
        return newInstance(9, tag, R.layout.base_fragment_item_layout1,
                new CashItemFragment());
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        return new CashCodeAdapter(mContext, null);
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Queries every row and column of the Cash table, with no selection and no sort order.
        return new CursorLoader(
                mContext, ProviderContract.Cash.contentUri, null,
                null, null, null);
    }

    @Override
    protected void itemClicked(Cursor cursor) {

    }

    /**
     * 代金券不进行分页处理
     */
    @Override
    protected boolean canLoadMoreItems() {
        return false;
    }

    @Override
    protected void createView(LayoutInflater inflater, View view) {
        mListView.setBackgroundResource(R.color.cash_item_bg);
        mListView.setClickable(false);

        // A blank view whose minimum height comes from cash_head_height, added as a list header so
        // the first voucher sits below that gap.
        View head = new View(mContext, null);
        head.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.cash_head_height));
        mListView.addHeaderView(head);
    }

    @Override
    protected void requestData() {
        Map<String, String> params = new HashMap<String, String>();
        // Only the session token is sent, with no page or size parameters, in line with
        // canLoadMoreItems returning false.
        params.put("user_session_key", UserManager.getUserToken());
        TangApi.sendRequest(mContext,
                "https://api.forum-app.example/im/api/v1/vouchers/list_my_voucher.json",
                params, mApiResponseListener, false);
    }

    @Override
    protected boolean resolveJson(JSONObject jsonObject) {
        ContentResolver resolver = null;
        // If mContext is null this call throws NullPointerException, which is swallowed; resolver
        // then stays null and every provider write below is skipped.
        try {
            resolver = mContext.getContentResolver();
        } catch (NullPointerException e) {
        }
        JSONObject data = jsonObject.optJSONObject("data");

        if (data != null) {
            JSONArray array = data.optJSONArray("vouchers");

            // A missing or empty vouchers array deletes every row of the Cash table, so the loaded
            // list empties too, then shows the empty message and reports true. A reply with no
            // data object falls through and returns false.
            if (array == null || array.length() == 0) {
                if (resolver != null) {
                    resolver.delete(ProviderContract.Cash.contentUri, null, null);
                }
                setEmptyDataView();
                return true;
            }

            int count = array.length();
            ContentValues[] valueses = new ContentValues[count];
            // Each voucher maps its JSON fields to columns: id to cash_id, code to CODE, amount to
            // price, and expiry_date and scope under their own names.
            for (int i = 0; i < count; i++) {
                ContentValues values = new ContentValues();
                JSONObject jsonObject1 = array.optJSONObject(i);
                values.put("cash_id", jsonObject1.optString("id"));
                values.put("CODE", jsonObject1.optString("code"));
                values.put("price", jsonObject1.optString("amount"));
                values.put("expiry_date", jsonObject1.optString("expiry_date"));
                values.put("scope", jsonObject1.optString("scope"));
                valueses[i] = values;
            }

            // Reports true only when at least one row was inserted: two vouchers that the provider
            // inserts give bulkInsert a result of 2, so the method returns true.
            if (resolver != null && resolver.bulkInsert(ProviderContract.Cash.contentUri, valueses) > 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void setEmptyDataView() {
        setEmptyView("您目前没有可用的代金券");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whenever any activity started from here returns, whatever the request or result
        // code.
        loadData(true, false);
    }
}
