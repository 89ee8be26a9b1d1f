/*
 * Shows a paged list of foods cached in the FoodDetail content provider table. Server JSON is
 * written into that table by resolveJson, and a CursorLoader on the same URI feeds
 * DietFoodAdapter, so the list shows whatever was last stored. requestData picks one of three
 * sources: a keyword search typed in the header EditText (debounced through mHandler), the
 * favorites list (category "-1"), or a food group. Selection is kept twice: in the "selected"
 * column of each row and in the static FoodChooseFragment.sFoodList. Clicks and deletes update the
 * column and show or hide the child container depending on that list's size.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.adapter.DietFoodAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.Food;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodListFragment extends BaseCursorListFragment implements FoodChooseFragment.IFoodDeleteListener {
    /**
     * Category argument: "-1" requests favorites, any other non-empty value is sent as
     * food_group_id, and null or empty makes requestData clear the table instead of requesting.
     */
    private String mFoodCategory;
    private FoodChooseFragment mFoodFragment;
    private View mFoodLayout;
    private Handler mHandler;
    /**
     * True while the search box holds non-blank text, or from the start when the "search" argument
     * is set; it makes requestData search instead of listing a category.
     */
    private boolean mIsSearch;
    private String mKeyword;
    private EditText mSearchView;

    public static BaseCursorListFragment newInstance() {
        // Uses the base-class factory with load id 30 and no tag id; the six-argument overload at
        // the end also stores the category and search flag.
        return newInstance(30, null, R.layout.fragment_base_records_layout, new FoodListFragment());
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        return new DietFoodAdapter(mContext, null);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mFoodCategory = getArguments().getString("FoodCategory");
        mIsSearch = getArguments().getBoolean("search", false);
        // Receives the delayed message 1 posted by the search watcher, so the empty view is reset
        // and refresh() runs once per pause in typing rather than once per keystroke.
        mHandler = new Handler() {
            @Override // android.os.Handler
            public void handleMessage(Message msg) {
                FoodListFragment.this.setEmptyDataView();
                FoodListFragment.this.refresh();
            }
        };
    }

    @Override
    protected boolean canRequest(boolean isManual, boolean ffwd, long totalCount) {
        // Requests are allowed whatever the manual, fast-forward or total-count state.
        return true;
    }

    @Override
    protected Loader<Cursor> createLoader(int load_id, Bundle bundle) {
        // No projection, selection or sort order, so every cached row is loaded and ordering is
        // left to the provider.
        return new CursorLoader(mContext, ProviderContract.FoodDetail.contentUri, null, null, null, null);
    }

    @Override
    protected void setEmptyDataView() {
        setEmptyView("暂无数据");
    }

    @Override
    protected void createView(LayoutInflater inflater, View contentView) {
        // Inflated without a parent, so its RecyclerView layout params are set explicitly before
        // it is added as a header.
        View mSearchHeader = inflater.inflate(R.layout.header_expert_question_search_layout, null);
        mSearchView = (EditText) mSearchHeader.findViewById(R.id.et_search);
        mSearchView.setHint("请输入食物名称");
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int before) {
            }

            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                FoodListFragment.this.mKeyword = charSequence.toString().trim();
                // Text that trims to empty switches back to category mode for the next request.
                FoodListFragment.this.mIsSearch = !TextUtils.isEmpty(FoodListFragment.this.mKeyword);
                // debounce: search one second after the last keystroke
                FoodListFragment.this.mHandler.removeMessages(1);
                FoodListFragment.this.mHandler.sendEmptyMessageDelayed(1, 1000L);
            }

            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable editable) {
            }
        });
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        mSearchHeader.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        this.mListView.addHeaderView(mSearchHeader);
        this.mListView.setPadding(0, 0, 0, 0);
        this.mListView.setClickable(true);
        this.mListView.setBackgroundColor(getResources().getColor(R.color.white));
        this.mFoodLayout = contentView.findViewById(R.id.fragment_container);
        // The chooser container is VISIBLE (0) only if sFoodList already holds chosen foods,
        // otherwise GONE (8).
        this.mFoodLayout.setVisibility(FoodChooseFragment.sFoodList.size() != 0 ? 0 : 8);
        // The chooser child fragment is added to fragment_container, and its delete callback is
        // routed to onDelete.
        FragmentTransaction manager = getChildFragmentManager().beginTransaction();
        this.mFoodFragment = new FoodChooseFragment();
        this.mFoodFragment.setDeleteListener(this);
        manager.add(R.id.fragment_container, this.mFoodFragment);
        manager.show(this.mFoodFragment);
        manager.commit();
    }

    @Override
    protected void requestData() {
        // Every network request carries page = mPageNo and size = ITEMS_NUM_PER_PAGE. Search mode
        // with blank text, or no category, sends no request: it deletes all cached rows and shows
        // the empty view.
        if (this.mIsSearch) {
            String keyword2 = this.mSearchView.getText().toString().trim();
            if (keyword2.length() > 0) {
                Map<String, String> param = new HashMap<>();
                param.put("keyword", keyword2);
                param.put("page", String.valueOf(this.mPageNo));
                param.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
                param.put("platform", "2");
                TangApi.sendRequest(this.mContext, "https://api.prod.app.example/im/api/v1/tang/info/search_food.json", param, this.mApiResponseListener, false);
            } else if (TangApp.instance.getContentResolver() != null && TangApp.instance.getContentResolver().delete(ProviderContract.FoodDetail.contentUri, null, null) >= 0) {
                closeRefresh();
                setEmptyDataView();
            }
        } else if (!TextUtils.isEmpty(this.mFoodCategory)) {
            Map<String, String> param2 = new HashMap<>();
            if (this.mFoodCategory.equals("-1")) {
                String userToken = UserManager.getUserToken();
                // Favorites are per user, so the session token replaces food_group_id.
                param2.put("user_session_key", userToken);
                param2.put("page", String.valueOf(this.mPageNo));
                param2.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
                param2.put("platform", "2");
                TangApi.sendRequest(this.mContext, "https://api.prod.app.example/im/api/v1/tang/info/favorite_food_list.json", param2, this.mApiResponseListener, false);
                return;
            }
            param2.put("food_group_id", this.mFoodCategory);
            param2.put("page", String.valueOf(this.mPageNo));
            param2.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
            param2.put("platform", "2");
            TangApi.sendRequest(this.mContext, "https://api.prod.app.example/im/api/v1/tang/info/food_list.json", param2, this.mApiResponseListener, false);
        } else if (TangApp.instance.getContentResolver() != null && TangApp.instance.getContentResolver().delete(ProviderContract.FoodDetail.contentUri, null, null) >= 0) {
            closeRefresh();
            setEmptyDataView();
        }
    }

    @Override
    protected boolean resolveJson(JSONObject jsonObject) {
        ContentResolver resolver = null;
        try {
            resolver = this.mContext.getContentResolver();
        } catch (NullPointerException e) {
        }
        JSONArray array = jsonObject.optJSONObject("data").optJSONArray("foods");
        if (array != null) {
            int length = array.length();
            if (length == 0) {
                // An empty page after the first keeps the rows already loaded.
                if (this.mPageNo != 1) {
                    return true;
                }
                if (resolver == null || resolver.delete(ProviderContract.FoodDetail.contentUri, null, null) < 0) {
                    return false;
                }
                setEmptyDataView();
                return false;
            }
            ContentValues[] values = new ContentValues[length];
            List<String> list = new ArrayList<>();
            // Collects the chosen ids so incoming rows can be pre-marked; for example, if
            // sFoodList holds id "12", a row with id "12" is stored with selected = 1.
            Iterator<Food> it = FoodChooseFragment.sFoodList.iterator();
            while (it.hasNext()) {
                list.add(it.next().id);
            }
            for (int i = 0; i < length; i++) {
                ContentValues item = new ContentValues();
                JSONObject object = array.optJSONObject(i);
                item.put("id", object.optString("id"));
                item.put("image_url", object.optString("image_url"));
                item.put("weight", object.optString("weight"));
                item.put("name", object.optString("name"));
                item.put("calory", object.optString("calory"));
                if (list.contains(object.optString("id"))) {
                    item.put("selected", 1);
                } else {
                    item.put("selected", 0);
                }
                // Only the first row of page 1 carries first_page = true; later pages and rows
                // carry no such key.
                if (i == 0 && this.mPageNo == 1) {
                    item.put("first_page", true);
                }
                values[i] = item;
            }
            if (resolver != null && resolver.bulkInsert(ProviderContract.FoodDetail.contentUri, values) > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void itemClicked(Cursor cursor) {
        String foodId = cursor.getString(cursor.getColumnIndex("id"));
        int selected = cursor.getInt(cursor.getColumnIndex("selected"));
        Food food = getSelectItemFood(cursor, foodId);
        if (food != null) {
            this.mFoodFragment.changeFood(food);
        }
        ContentValues item = new ContentValues(1);
        item.put("selected", selected == 0 ? 1 : 0);
        getActivity().getContentResolver().update(ProviderContract.FoodDetail.contentUri, item, "id =? ", new String[]{foodId});
        this.mFoodLayout.setVisibility(FoodChooseFragment.sFoodList.size() == 0 ? 8 : 0);
    }

    @Override // cn.valrara.tangbang.fragment.FoodChooseFragment.IFoodDeleteListener
    public void onDelete(String foodId) {
        ContentValues item = new ContentValues(1);
        item.put("selected", (Integer) 0);
        getActivity().getContentResolver().update(ProviderContract.FoodDetail.contentUri, item, "id =? ", new String[]{foodId});
        View view = this.mFoodLayout;
        FoodChooseFragment foodChooseFragment = this.mFoodFragment;
        view.setVisibility(FoodChooseFragment.sFoodList.size() == 0 ? 8 : 0);
    }

    private Food getSelectItemFood(Cursor cursor, String id) {
        Food item = new Food();
        item.id = id;
        item.image_url = cursor.getString(cursor.getColumnIndex("image_url"));
        item.weight = cursor.getString(cursor.getColumnIndex("weight"));
        item.name = cursor.getString(cursor.getColumnIndex("name"));
        // The "calory" column fills the cal field.
        item.cal = cursor.getString(cursor.getColumnIndex("calory"));
        item.select = cursor.getInt(cursor.getColumnIndex("selected"));
        return item;
    }

    public static BaseCursorListFragment newInstance(int load_id, String tagId, int layoutID, BaseCursorListFragment fragment, String foodcategory, boolean isSearch) {
        // A null fragment is returned as-is with no arguments; otherwise all five keys are stored,
        // and the Bundle grows past its initial capacity of 4.
        if (fragment != null) {
            Bundle bundle = new Bundle(4);
            bundle.putString("tagId", tagId);
            bundle.putInt("load_id", load_id);
            bundle.putInt("layoutResId", layoutID);
            bundle.putBoolean("search", isSearch);
            bundle.putString("FoodCategory", foodcategory);
            fragment.setArguments(bundle);
        }
        return fragment;
    }
}
