/*
 * Shows a list of meal times beside a list of food categories fetched from the server, and opens
 * FoodListActivity for a tapped category or for search. onCreate calls initViews, which fills the
 * time list from resources and sends the category request; onSuccessListener builds mFoodList with
 * a favorites row first and hands it to updateViews, which attaches the category adapter on the
 * first response. The chosen meal time and the picked foods are kept in static fields of
 * FoodChooseFragment, so this activity, that fragment and FoodListActivity all share them. Result
 * code 100 from a child activity closes this screen with result 3.
 */
package cn.valrara.tangbang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.FoodChooseFragment;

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
 * 食物分类
 */
public class FoodCategoryActivity extends BaseActivity {

    /**
     * Meal-time labels read from a string array; TimeAdapter sizes and labels its rows straight
     * from this array.
     */
    private String[] mFoodTimes;

    private MyRecyclerView mTimeList;

    private MyRecyclerView mFoodCategoryList;

    private FoodCategoryAdapter mCategoryAdapter;

    private TimeAdapter mTimeAdapter;

    /**
     * Rebuilt on each successful response; index 0 is the synthetic favorites entry with id "-1",
     * so list positions match category rows.
     */
    private ArrayList<Bean> mFoodList;

    /**
     * Created lazily in createFragment; onActivityResult calls notifyChange on it, so it must
     * exist by then.
     */
    private FoodChooseFragment mFoodFragment;

    @Override
    protected void clickLeftButton() {
        onBackPressed();
    }

    /**
     * Returns the same fragment instance on repeated calls, creating it only the first time.
     */
    @Override
    protected Fragment createFragment() {
        if (mFoodFragment == null) {
            mFoodFragment = new FoodChooseFragment();
        }
        return mFoodFragment;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_food_category_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 100 drops the shared static food list, reports result 3 and closes; any other
        // result only asks the fragment to refresh.
        if (resultCode == 100) {
            FoodChooseFragment.sFoodList = null;
            setResult(3);
            finish();
        } else {
            mFoodFragment.notifyChange();
        }

    }

    @Override
    public void onBackPressed() {
        // Leaving by back reports result 3 with isRefresh false and empties the shared static list
        // so picked foods do not carry over.
        Intent i = new Intent();
        i.putExtra("isRefresh", false);
        setResult(3, i);
        if (FoodChooseFragment.sFoodList != null)
            FoodChooseFragment.sFoodList.clear();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.food_search:
                // Search opens FoodListActivity in search mode; its result comes back through
                // onActivityResult.
                Intent intent = new Intent(this, FoodListActivity.class);
                intent.putExtra("search",true);
                startActivityForResult(intent, 100);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews(){

        // The activity itself handles this click in onClick.
        findViewById(R.id.food_search).setOnClickListener(this);
        // Must run before the time adapter is attached, because getItemCount reads mFoodTimes.
        mFoodTimes = getResources().getStringArray(R.array.food_time);
        mTimeList = (MyRecyclerView) findViewById(R.id.food_time_list);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(OrientationHelper.VERTICAL);
        mTimeList.setLayoutManager(manager);
        mTimeAdapter = new TimeAdapter(this);
        mTimeList.setAdapter(mTimeAdapter);
        // A tap acts only when it differs from the shared sCategoryTime. Example: with 0 selected,
        // tapping row 2 sets sCategoryTime to 2, highlights row 2 and redraws the list.
        mTimeList.setOnItemClickListener(new HeaderFooterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View vew, int pos) {
                if (FoodChooseFragment.sCategoryTime != pos) {
                    FoodChooseFragment.sCategoryTime = pos;
                    mTimeAdapter.setSelectPosition(pos);
                    mTimeList.getAdapter().notifyDataSetChanged();
                }
            }
            @Override
            public void onItemLongClick(View v, int pos) {

            }

        });

        // This list has no adapter until the category response arrives.
        mFoodCategoryList = (MyRecyclerView) findViewById(R.id.food_category_list);
        LinearLayoutManager manager1 = new LinearLayoutManager(this);
        manager1.setOrientation(OrientationHelper.VERTICAL);
        mFoodCategoryList.setLayoutManager(manager1);

        // The request is asynchronous; its result reaches onSuccessListener, which fills mFoodList
        // and calls updateViews.
        Map<String, String> params = new HashMap<>();
        params.put("platform", "2");
        TangApi.sendRequest(this, "https://api.prod.foodapp.example/im/api/v1/tang/info/food_category.json", params,
                onSuccessListener, false);
    }

    /**
     * update views
     */
    private void updateViews(Object groupPos) {
    	// The argument must be an ArrayList of Bean; the cast is unchecked.
    	ArrayList<Bean> foodlist = (ArrayList<Bean>) groupPos;
      // The first call attaches the adapter and click handler; later calls only redraw.
      if (mCategoryAdapter == null) {
          mCategoryAdapter = new FoodCategoryAdapter(this, foodlist);
          mFoodCategoryList.setAdapter(mCategoryAdapter);
          mFoodCategoryList.setOnItemClickListener(new HeaderFooterAdapter.OnItemClickListener() {

              @Override
              public void onItemClick(View vew, int pos) {
                  // Reads from mFoodList rather than the adapter's list; tapping the favorites row
                  // sends id "-1" to FoodListActivity.
                  if (mFoodList.size() > pos) {
                      Bean group = mFoodList.get(pos);
                      Intent intent = new Intent(FoodCategoryActivity.this, FoodListActivity.class);
                      intent.putExtra("CategoryName", group.name);
                      intent.putExtra("FoodCategory", group.id);
                      startActivityForResult(intent, 100);
                  }
              }
              @Override
              public void onItemLongClick(View v, int pos) {

              }

          });
        } else {
            mFoodCategoryList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Handles the category response; onFail is empty, so on failure the category list stays
     * without an adapter.
     */
    ApiResponseListener onSuccessListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject jsonObject, Map<String, String> header) {
            if (TangApi.checkResult(jsonObject)) {
                JSONObject dataObj = jsonObject.optJSONObject("data");
                // If food_groups is missing, the list holds only the favorites row.
                JSONArray foodGroupArray = dataObj.optJSONArray("food_groups");
                mFoodList = new ArrayList<>();

                // The first entry is always the favorites category
                Bean favorite = new Bean();
                favorite.id = "-1";
                favorite.image_url = null;
                favorite.image_url_circle = null;
                favorite.name = "食物收藏";
                mFoodList.add(favorite);

                if (foodGroupArray != null) {
                    for (int i = 0; i < foodGroupArray.length(); i++) {
                        JSONObject obj = foodGroupArray.optJSONObject(i);
                        Bean group;
                        group = new Bean();
                        // optString yields an empty string for a missing key, so absent fields
                        // become "" rather than null.
                        group.id = obj.optString("id");
                        group.image_url = obj.optString("image_url");
                        group.image_url_circle = obj.optString("image_url_circle");
                        group.name = obj.optString("name");
                        mFoodList.add(group);
                    }
                }
                updateViews(mFoodList);
            }
        }

        @Override
        public void onFail(String error) {

        }
    };

    /**
     * Plain holder for one category row; the response handler fills id, both image URLs and name.
     */
    class Bean{
        String id;
        String image_url;
        String image_url_circle;
        String name;
        String weight;
    }

    private class FoodCategoryAdapter extends RecyclerView.Adapter<FoodCategoryAdapter.ViewHolder> {

        private Context mContext;
        private ArrayList<Bean> foodList;

        public FoodCategoryAdapter(Context mContext, ArrayList<Bean> foodList) {
            this.mContext = mContext;
            this.foodList = foodList;
        }

        @Override
        public int getItemCount() {
            return foodList.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
          // Row 0 always shows the favorites drawable and a fixed label, ignoring the Bean stored
          // there.
          if (i == 0){
              viewHolder.imageView.setImageResource(R.drawable.food_favorite);
              viewHolder.name.setText("收藏");
          }else {
              Bean info = foodList.get(i);
              // Glide loads the image only when the URL is non-empty and not the literal text
              // "null", showing food_normal while loading; otherwise food_normal is set directly.
              if (!TextUtils.isEmpty(info.image_url) && !info.image_url.equals("null"))
              Glide.with(mContext).load(info.image_url).placeholder(R.drawable.food_normal).into(viewHolder.imageView);
              else
              viewHolder.imageView.setImageResource(R.drawable.food_normal);
              viewHolder.name.setText(info.name);
          }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup group, int i) {
            View view = LayoutInflater.from(group.getContext()).inflate(R.layout.item_for_food_category_activity, group, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        public class ViewHolder extends RecyclerView.ViewHolder{

            ImageView imageView;
            TextView name;

            public ViewHolder(View v){
                super(v);
                imageView = (ImageView)v.findViewById(R.id.item_0);
                name = (TextView)v.findViewById(R.id.item_1);
            }
        }
    }

    private class TimeAdapter extends RecyclerView.Adapter<TimeAdapter.ViewHolder> {

        private Context mContext;
        private int mSelectColor;
        private int mUnSelectColor;
        /**
         * Row highlighted as selected; starts at 0 and changes only through setSelectPosition.
         */
        private int mSelectPosition = 0;

        public TimeAdapter(Context mContext) {
            this.mContext = mContext;
            // Both colours are resolved once here and reused for every bind.
            mSelectColor = mContext.getResources().getColor(R.color.food_time_list_selected);
            mUnSelectColor = mContext.getResources().getColor(R.color.transparent);
        }

        @Override
        public int getItemCount() {
            return mFoodTimes.length;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            // Only the row equal to mSelectPosition gets the selected colour; every other row is
            // transparent.
            viewHolder.itemView.setBackgroundColor(mSelectPosition == i ? mSelectColor : mUnSelectColor);
            // Positions past the array end get an empty label.
            viewHolder.name.setText(mFoodTimes.length > i ? mFoodTimes[i] : "");
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup group, int i) {
            View view = LayoutInflater.from(group.getContext()).inflate(R.layout.food_time_item_layout, group, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        public class ViewHolder extends RecyclerView.ViewHolder{

            TextView name;

            public ViewHolder(View v){
                super(v);
                name = (TextView)v.findViewById(R.id.food_time);

            }
        }

        /**
         * Only stores the position; the caller must notify the adapter for the highlight to move.
         */
        public void setSelectPosition(int pos){
            mSelectPosition = pos;
        }
    }

}
