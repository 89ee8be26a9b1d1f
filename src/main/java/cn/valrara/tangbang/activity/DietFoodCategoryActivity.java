/*
 * Lists food categories fetched from the server in a RecyclerView. initViews, run after
 * super.onCreate, wires the adapter to the shared mFoodList and sends the request. The response
 * listener appends parsed Bean objects to that same list and refreshes the adapter. Tapping a row
 * opens FoodWeightActivity with the category id, and the food_search view opens FoodListActivity
 * in search mode.
 */
package cn.valrara.tangbang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.HeaderFooterAdapter;
import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.widgets.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 饮食标准
 */
public class DietFoodCategoryActivity extends BaseActivity {
    private MyRecyclerView mFoodCategoryList;
    /**
     * One list shared by reference between the adapter and the click listener; the response
     * handler only appends to it.
     */
    private ArrayList<Bean> mFoodList;
    private FoodCategoryAdapter mCategoryAdapter;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_food_valuation_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onClick(View v) {
        // Only food_search is handled here, and this class does not override onActivityResult for
        // request code 100.
        switch (v.getId()) {
            case R.id.food_search:
                Intent intent = new Intent(this, FoodListActivity.class);
                intent.putExtra("search", true);
                startActivityForResult(intent, 100);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews calls findViewById, so it must run after super.onCreate.
        initViews();
    }

    private void initViews() {
        mFoodCategoryList = (MyRecyclerView) findViewById(R.id.food_category_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mFoodCategoryList.setLayoutManager(layoutManager);
        mFoodList = new ArrayList<>();
        mCategoryAdapter = new FoodCategoryAdapter(this, mFoodList);
        mFoodCategoryList.setAdapter(mCategoryAdapter);
        mFoodCategoryList.setOnItemClickListener(new HeaderFooterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions at or beyond the list size do nothing.
                if (mFoodList.size() > position) {
                    Bean foodBean = mFoodList.get(position);
                    Intent intent = new Intent(DietFoodCategoryActivity.this, FoodWeightActivity.class);
                    intent.putExtra("FoodCategory", foodBean.id);
                    DietFoodCategoryActivity.this.startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        String url = "https://api.example/im/api/v1/tang/info/food_category.json";
        Map<String, String> params = new HashMap<>();
        params.put("platform", "2");
        TangApi.sendRequest(this, url, params, onSuccessListener, false);
    }

    ApiResponseListener onSuccessListener = new ApiResponseListener() {

        @Override
        public void onFail(String strErrorInfo) {
        }

        @Override
        public void onResponse(JSONObject jsonData, Map<String, String> header) {
            if (!TangApi.checkResult(jsonData)) return;
            // A missing food_groups array gives null, so the loop is skipped and the adapter is
            // still notified with the unchanged list.
            JSONArray foods = jsonData.optJSONObject("data").optJSONArray("food_groups");
            if (foods != null) {
                for (int i = 0; i < foods.length(); i++) {
                    JSONObject foodInfo = foods.optJSONObject(i);
                    Bean foodBean = new Bean();
                    // optString returns an empty string for a missing key and "null" for a JSON
                    // null, which is why the adapter tests for both.
                    foodBean.id = foodInfo.optString("id");
                    foodBean.image_url = foodInfo.optString("image_url");
                    foodBean.image_url_circle = foodInfo.optString("image_url_circle");
                    foodBean.name = foodInfo.optString("name");
                    // Items are appended, so a second response would add to the existing rows
                    // rather than replace them.
                    mFoodList.add(foodBean);
                }

            }
            mFoodCategoryList.getAdapter().notifyDataSetChanged();
        }
    };


    /**
     * Holds one parsed category; calory and weight are never filled in this class.
     */
    class Bean {
        String id;
        String image_url;
        String image_url_circle;
        String name;
        String calory;
        String weight;
    }

    private class FoodCategoryAdapter extends RecyclerView.Adapter<FoodCategoryAdapter.ViewHolder> {
        private Context mContext;
        private ArrayList<Bean> foodList;


        public FoodCategoryAdapter(Context context, ArrayList<Bean> list) {
            mContext = context;
            foodList = list;
        }

        @Override
        public int getItemCount() {
            return foodList.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Bean bean = foodList.get(position);
            // For an empty or "null" image URL, Glide.clear cancels any load still pending on the
            // recycled view before the placeholder is set, so an old row's image cannot land
            // later.
            if (!TextUtils.isEmpty(bean.image_url_circle) && !bean.image_url_circle.equals("null")) {
                Glide.with(mContext).load(bean.image_url_circle).centerCrop().placeholder(R.drawable.bg_face).into(holder.imageView);
            } else {
                Glide.clear(holder.imageView);
                holder.imageView.setImageResource(R.drawable.bg_face);
            }
            holder.name.setText(bean.name);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_for_diet_food_category_activity, viewGroup, false);
            return new ViewHolder(view);
        }

        /**
         * item_0 holds the circular image and item_1 the name.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView name;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.item_0);
                name = (TextView) itemView.findViewById(R.id.item_1);
            }
        }
    }
}
