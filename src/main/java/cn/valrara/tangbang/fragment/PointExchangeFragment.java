/*
 * Shows the logged-in user's history of point exchange orders. requestData fetches a page of
 * orders. resolveJson flattens each order and its item into an Exchange provider row stamped with
 * the current user id, and the loader shows the rows for that id. Tapping a row whose item is not
 * deleted opens the goods detail page with the item's data plus the total points and discount
 * taken from the arguments.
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
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.GoodsDetailActivity;
import cn.valrara.tangbang.adapter.ExchangeRecordAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointExchangeFragment extends BaseCursorListFragment {

    private int allPoint;
    private Double discount;

    /**
     * discount must not be null, because putDouble unboxes it; the fixed tag and loader id 31 and
     * the layout id go into the same bundle.
     */
    public static PointExchangeFragment newInstance(int point, Double discount) {
        PointExchangeFragment fragment = new PointExchangeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("allPoint", point);
        bundle.putDouble("discount", discount);
        bundle.putString("tagId", String.valueOf(31));
        bundle.putInt("load_id", 31);
        bundle.putInt("layoutResId", R.layout.base_fragment_item_layout1);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void createView(LayoutInflater inflater, View view) {
        view.setBackgroundResource(R.color.white);
        // Read once here and later passed on by itemClicked to the detail screen.
        allPoint = getArguments().getInt("allPoint");
        discount = getArguments().getDouble("discount");

    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Matches the user_id that resolveJson stamps on each row, so each account sees only its
        // own orders.
        return new CursorLoader(
                mContext,
                ProviderContract.Exchange.contentUri,
                null,
                "user_id=?",
                new String[]{UserManager.getUserId()},
                null);
    }

    @Override
    protected void requestData() {

        Map<String, String> params = new HashMap<String, String>();
        // The token is added even when empty or null, unlike the forum lists, which skip it.
        params.put("user_session_key", UserManager.getUserToken());
        params.put("page", String.valueOf(mPageNo));
        params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
        TangApi.sendRequest(mContext, "https://api.prod.example/im/api/v1/store/list_user_order.json", params, mApiResponseListener, false);
    }

    @Override
    protected boolean resolveJson(JSONObject json) {
        JSONObject dataObject = json.optJSONObject("data");
        JSONArray array = dataObject != null ? dataObject.optJSONArray("orders") : null;
        // A missing data object, a missing orders array or an empty page all go to the empty view
        // and return false, on later pages too.
        if (array != null && array.length() > 0) {
            int len = array.length();
            ContentValues[] values = new ContentValues[len];
            ContentResolver resolver = mContext.getContentResolver();
            for (int j = 0; j < len; j++) {
                try {
                    JSONObject object = array.optJSONObject(j);
                    JSONObject itemObject = object.optJSONObject("item");
                    ContentValues value = new ContentValues();
                    // Without an item object the row holds only the order's status, amount and
                    // time.
                    if (itemObject != null) {
                        value.put("item_id", itemObject.optString("id"));
                        value.put("name", itemObject.optString("name"));
                        // The JSON "points" value is stored under the "point" column that
                        // itemClicked reads.
                        value.put("point", itemObject.optString("points"));
                        value.put("seq", itemObject.optString("seq"));
                        value.put("deleted", itemObject.optString("deleted"));
                        value.put("pic", itemObject.optString("pic"));
                        value.put("surplus", itemObject.optString("surplus"));
                    }
                    value.put("status", object.optString("status"));
                    value.put("amount", object.optString("amount"));
                    value.put("created_at", object.optString("created_at"));
                    value.put("user_id", UserManager.getUserId());

                    values[j] = value;
                    // value is already held in values[j], so this flag still reaches the inserted
                    // row; only page 1's first order gets it.
                    if (j == 0 && mPageNo == 1) {
                        value.put("first_page", true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Success means the provider reported at least one inserted row.
            if (resolver != null && resolver.bulkInsert(ProviderContract.Exchange.contentUri, values) > 0) {
                return true;
            }
        } else {
            setEmptyDataView();
        }
        return false;
    }

    @Override
    protected void setEmptyDataView() {
        setEmptyView("您还没有兑换商品记录哦");
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        return new ExchangeRecordAdapter(mContext,null);
    }

    @Override
    protected void itemClicked(Cursor cursor) {
        // Rows whose item is flagged deleted (non-zero) do nothing when tapped.
        int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
        if (cursor != null&&deleted==0) {
            String id = cursor.getString(cursor.getColumnIndex("item_id"));
            String name = cursor.getString(mCursor.getColumnIndex("name"));
            String pic = cursor.getString(mCursor.getColumnIndex("pic"));
            int surplus = cursor.getInt(mCursor.getColumnIndex("surplus"));
            int point = cursor.getInt(mCursor.getColumnIndex("point"));
            // Launched from the host activity with request code 203, so that activity, not this
            // fragment, receives the result; the detail URL is built from the item id.
            mContext.startActivityForResult(new Intent(mContext, GoodsDetailActivity.class)
                .putExtra("url", "http://api.prod.example/im/item/item_details.html?id=" + id)
                .putExtra("discount", discount)
                .putExtra("imgUrl", pic)
                .putExtra("point", point)
                .putExtra("number", surplus)
                .putExtra("name", name)
                .putExtra("allPoint", allPoint)
                .putExtra("goodsId", id), 203);
        }
    }
}
