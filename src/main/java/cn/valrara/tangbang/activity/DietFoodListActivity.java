/*
 * Shows a paged list of foods, either a keyword search when no "FoodCategory" extra is given or a
 * listing of that category sent as food_group_id. Every text change resets paging and empties the
 * list, then sends a first-page search tagged with searchSeq so only the newest reply is applied.
 * Load-more raises page and repeats the request for the current mode. Every reply is parsed by
 * onSuccessListener into Bean items that updateViews appends. Tapping an item opens
 * DietFoodDetailActivity for a result, and result code 1 is passed back up while this screen
 * closes.
 */
package cn.valrara.tangbang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.CommonListAdapter;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.ViewHolder;
import cn.valrara.tangbang.util.CommonUtils;
import com.support.libs.widgets.ClearEditText;
import cn.valrara.tangbang.widget.LoadMoreListView;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DietFoodListActivity extends BaseMyActivity implements View.OnClickListener {
  /**
   * Null means search mode; otherwise it holds the category id used in every food_list request.
   */
  String foodCategory;
  /**
   * One-based page sent with each request; refreshListView sets it back to 1 and load-more raises
   * it before sending.
   */
  int page = 1;
  int size = 20;
  ClearEditText et_search;
  private LoadMoreListView listView;
  CommonListAdapter adapter;
  /**
   * Rows shown by the adapter; refreshListView clears it and updateViews appends each new page.
   */
  private ArrayList beans = new ArrayList();
  Bean bean;
  /**
   * Raised on every text change; a search reply is applied only if the value it captured still
   * matches, so a reply for "ap" that arrives after "app" was typed is dropped.
   */
  int searchSeq;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_diet_food_list);
    setLeftButton(R.drawable.arrow_white);
    foodCategory = getIntent().getStringExtra("FoodCategory");
    initViews();
  }

  private void initViews() {
    et_search = (ClearEditText) findViewById(R.id.et_search);
    // Only search mode puts focus in the search box at start.
    if (foodCategory == null) {
      et_search.requestFocus();
    }
    et_search.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The reset runs before the keyword check, so clearing the box also empties the list and
        // sends nothing.
        refreshListView();
        // Three quick edits capture seq 1, 2 and 3; only the callback holding 3 reaches
        // onSuccessListener.
        final int seq = ++searchSeq;
        String keyword = s.toString().trim();
        if (keyword.length() > 0) {
          Map<String, String> params = new HashMap<>();
          params.put("keyword", keyword);
          params.put("page", String.valueOf(page));
          params.put("size", String.valueOf(size));
          params.put("platform", "2");
          TangApi.sendJsonRequest(DietFoodListActivity.this, "https://api.prod.example/im/api/v1/tang/info/search_food.json", params, new Response.Listener<JSONObject>() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(JSONObject jsonObject) {
              if (seq == searchSeq) {
                onSuccessListener.onResponse(jsonObject);
              }
            }
          }, false);
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(et_search, InputMethodManager.SHOW_IMPLICIT);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    listView = (LoadMoreListView) findViewById(R.id.listView);
    listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
      @SuppressWarnings("unchecked")
      @Override
      public void onLoadMore() {
        // Raised before the request is built, so the first load-more after the initial page asks
        // for page 2.
        page ++;
        if (foodCategory == null) {
          String keyword = et_search.getText().toString().trim();
          // In search mode an empty box sends nothing.
          if (keyword.length() > 0) {
            Map<String, String> params = new HashMap<>();
            params.put("keyword", keyword);
            params.put("page", String.valueOf(page));
            params.put("size", String.valueOf(size));
            params.put("platform", "2");
            TangApi.sendJsonRequest(DietFoodListActivity.this, "https://api.prod.example/im/api/v1/tang/info/search_food.json", params, onSuccessListener);
          }
        } else {
          Map<String, String> params = new HashMap<>();
          params.put("food_group_id", foodCategory);
          params.put("page", String.valueOf(page));
          params.put("size", String.valueOf(size));
          params.put("platform", "2");
          TangApi.sendJsonRequest(DietFoodListActivity.this, "https://api.prod.example/im/api/v1/tang/info/food_list.json", params, onSuccessListener);
        }
      }
    });
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight into the adapter's items, which are the Bean rows.
        bean = (Bean) adapter.getItem(position);
        Intent intent = new Intent(DietFoodListActivity.this, DietFoodDetailActivity.class);
        intent.putExtra("FoodId", bean.id);
        // Request code 100 is not checked; onActivityResult reacts only to the result code.
        startActivityForResult(intent, 100);
      }
    });
    // Initial page 1 load: search mode sends only if the box already holds text; category mode
    // always sends.
    if (foodCategory == null) {
      String keyword = et_search.getText().toString().trim();
      if (keyword.length() > 0) {
        Map<String, String> params = new HashMap<>();
        params.put("keyword", keyword);
        params.put("page", String.valueOf(page));
        params.put("size", String.valueOf(size));
        params.put("platform", "2");
        TangApi.sendJsonRequest(DietFoodListActivity.this, "https://api.prod.example/im/api/v1/tang/info/search_food.json", params, onSuccessListener);
      }
    } else {
      Map<String, String> params = new HashMap<>();
      params.put("food_group_id", foodCategory);
      params.put("page", String.valueOf(page));
      params.put("size", String.valueOf(size));
      params.put("platform", "2");
      TangApi.sendJsonRequest(DietFoodListActivity.this, "https://api.prod.example/im/api/v1/tang/info/food_list.json", params, onSuccessListener);
    }
  }

  /**
   * Shared by every request in this screen; each reply becomes a fresh Bean list, and optString
   * turns a missing key into an empty string.
   */
  Response.Listener onSuccessListener = new Response.Listener<JSONObject>() {
    @Override
    public void onResponse(JSONObject jsonObject) {
      if (isSuccess(jsonObject)) {
        JSONObject data = jsonObject.optJSONObject("data");
        // Without a data object nothing reaches updateViews.
        if (data != null) {
          JSONArray foods =  data.optJSONArray("foods");
          ArrayList<Bean> beans = new ArrayList<>();
          if (foods != null) {
            for (int i = 0; i < foods.length(); i ++) {
              JSONObject friendJSONObject = foods.optJSONObject(i);
              Bean bean = new Bean();
              bean.calory = friendJSONObject.optString("calory");
              bean.id = friendJSONObject.optString("id");
              bean.image_url = friendJSONObject.optString("image_url");
              bean.image_url_circle = friendJSONObject.optString("image_url_circle");
              bean.name = friendJSONObject.optString("name");
              bean.weight = friendJSONObject.optString("weight");
              beans.add(bean);
            }
          }
          // A missing foods array still arrives here as an empty list, which shows the empty tip
          // and stops load-more.
          updateViews(beans);
        }
      }
    }
  };

  /**
   * The adapter is built once, over beans, on the first call and attached to the list; later calls
   * only notify it after beans has changed.
   */
  private void notifyDataSetChanged() {
    if (adapter == null) {
      adapter = new CommonListAdapter<Bean>(DietFoodListActivity.this, beans, R.layout.item_diet_food_list) {
        @Override
        public void setValues(ViewHolder helper, Bean bean, int position) {
          helper.setImageUrl(R.id.iv_image, bean.image_url_circle,R.drawable.c_01);
          helper.setText(R.id.tv_name, bean.name);
          helper.setText(R.id.tv_calory, bean.calory);
          // A calorie unit and the weight in grams are joined into one label after the calorie
          // value.
          helper.setText(R.id.tv_weight, " 大卡/" + CommonUtils.stripDecimal(bean.weight) + "克");
        }
      };
      listView.setAdapter(adapter);
    } else {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public int getLayoutRes() {
    return R.layout.activity_diet_food_list;
  }

  @Override
  public String getTitleText() {
    return getIntent().getStringExtra("CategoryName");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Result code 1 from the detail screen closes this list too and passes 1 on to its own caller;
    // other codes leave it open.
    if (resultCode == 1) {
      setResult(1);
      finish();
    }
  }

  /**
   * Re-enables load-more, which an empty page may have removed, then empties the list at once so
   * stale rows are not shown while a new search runs.
   */
  final void refreshListView() {
    listView.resetLoadMoreListener();
    page  = 1;
    beans.clear();
    notifyDataSetChanged();
  }

  final void updateViews(final Object data) {
    // The load-more indicator is completed first, whether the page has rows or not.
    listView.onLoadMoreComplete();
    @SuppressWarnings("unchecked")
    ArrayList<Bean> beans = (ArrayList<Bean>) data;
    // An empty page, even the first, sets the empty tip and removes load-more until the next
    // refreshListView.
    if (beans.size() == 0) {
      listView.setEmptyView(findViewById(R.id.tv_empty_tip));
      listView.removeLoadMoreListener();
    } else {
      this.beans.addAll(beans);
      notifyDataSetChanged();
    }
  }

  /**
   * Holds one food row; every field is kept as the raw JSON string, and id is passed on as FoodId.
   */
  static class Bean {
    String calory;
    String id;
    String image_url;
    String image_url_circle;
    String name;
    String weight;
  }
}
