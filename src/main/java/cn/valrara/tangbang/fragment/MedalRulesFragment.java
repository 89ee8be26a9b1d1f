/*
 * Fetches the badge rule list from the server, copies each rule into the local MedalRules provider
 * table under the current user's id, and lets the base list fragment's cursor loader show those
 * rows through MedalRuleAdapter. requestData sends the request with mApiResponseListener, whose
 * reply reaches resolveJson. The list is filled by the provider query in createLoader, not by the
 * parsed JSON, so the user_id written on insert must match the one used in the loader selection.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.adapter.MedalRuleAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：勋章规则
 */
public class MedalRulesFragment extends BaseCursorListFragment {

    public static BaseCursorListFragment newInstance() {

        // Passes the same number twice, once as an int and once as its string form, to the base
        // class factory, together with the row layout and a new instance.
        return newInstance(24, String.valueOf(24),
                R.layout.base_fragment_item_layout1, new MedalRulesFragment());
    }

    @Override
    protected void requestData() {
        HashMap<String, String> params = new HashMap<>();
        TangApi.sendRequest(mContext, "https://api.service.example/im/api/v1/badge/query_badge_rules.json", params,
                mApiResponseListener, false);
    }

    @Override
    protected boolean resolveJson(JSONObject resultJson) {

        // getJSONArray throws when "data" is missing or is not an array; the catch below then only
        // logs, so neither the insert nor the empty view happens.
        try {
            ContentResolver resolver = mContext.getContentResolver();
            JSONArray medalRulesArray = resultJson.getJSONArray("data");
            // An empty "data" array writes nothing and switches to the empty view instead.
            if (medalRulesArray.length() > 0) {
                ContentValues[] valuesArray = new ContentValues[medalRulesArray.length()];
                for (int i = 0; i < medalRulesArray.length(); i++) {
                    String json = medalRulesArray.optString(i);
                    // Each element is read as a string and parsed again; an element that is not an
                    // object throws here and abandons the whole batch before bulkInsert, so no
                    // rule from this reply is stored.
                    JSONObject rulesObject = new JSONObject(json);
                    ContentValues values = new ContentValues();
                    // Uses the locally known user id, the same value createLoader filters on; rows
                    // written under any other id would not be listed.
                    values.put("user_id", UserManager.getUserId());
                    values.put("badge_id", rulesObject.optString("badge_id"));
                    values.put("name", rulesObject.optString("name"));
                    values.put("rule", rulesObject.optString("rule"));
                    // The server's "image" field is kept under the column "rule_image".
                    values.put("rule_image", rulesObject.optString("image"));
                    valuesArray[i] = values;
                }
                if (resolver != null) {
                    resolver.bulkInsert(ProviderContract.MedalRules.contentUri, valuesArray);
                }
            } else {
                setEmptyDataView();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns false on every path, whether or not rows were inserted.
        return false;
    }

    @Override
    protected void createView(LayoutInflater inflater, View view) {
        view.setBackgroundResource(R.color.transparent);
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        return new MedalRuleAdapter(mContext, null);
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Rows come back in the provider's default order, since no sort order is given.
        return new CursorLoader(mContext, ProviderContract.MedalRules.contentUri, null, "user_id=?",
                new String[]{UserManager.getUserId()}, null);
    }

    @Override
    protected void itemClicked(Cursor cursor) {

    }

    @Override
    protected void setEmptyDataView() {
        setEmptyView("");
    }
}
