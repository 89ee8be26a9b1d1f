/*
 * Shows a scrolling list of food-portion images read from the app's assets, chosen by the category
 * number passed in the launching intent. setupView first works out one image size from the screen
 * width, then parses the "FoodCategory" extra and calls initViews only when that extra is present.
 * initViews maps the category to an asset folder letter and an image count, and builds one asset
 * URI per image. It then binds the URIs to a list whose rows are sized to the precomputed width
 * and height and filled through Glide.
 */
package cn.valrara.tangbang.activity;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import cn.valrara.tangbang.CommonListAdapter;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.ViewHolder;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;

import java.util.ArrayList;

/**
 * 食物功能
 */
public class FoodWeightActivity extends BaseActivity {

    /**
     * Width-to-height ratio of every image, so a 900 px wide image is shown 600 px tall.
     */
    private static final float SCALE = 1.5f;

    private int category;

    private ListView mListView;
    private ArrayList<String> mFoodDetails;
    private CommonListAdapter<String> mAdapter;
    private int mImageWidth;
    private int mImageHeight;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_diet_food_weight_detail;
    }

    @Override
    protected void setupView() {
        // Image width is the screen width minus the food_weight_margin dimension on both sides.
        // For example, 1080 − 2×24 = 1032 px, which gives a height of 1032 / 1.5 = 688 px.
        mImageWidth = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelOffset(R.dimen.food_weight_margin) * 2;
        mImageHeight = (int) (mImageWidth / SCALE);

        String foodCategory = getIntent().getStringExtra("FoodCategory");
        if (foodCategory != null) {
            // If the extra is absent, initViews never runs and the list gets no adapter. A
            // non-numeric value makes parseInt throw.
            category = Integer.parseInt(foodCategory);
            initViews();
        }

    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onClick(View v) {
    }

    private void initViews() {
        //根据category加载相应的food details
        int count = 0;
        String location = "A";
        // Categories 1 to 10 map to folders A to J, each with its own image count. Any other value
        // keeps count 0, so the list is built empty.
        switch (category) {
            case 1:
                count = 22;
                location = "A";
                break;
            case 2:
                count = 11;
                location = "B";
                break;
            case 3:
                count = 4;
                location = "C";
                break;
            case 4:
                count = 23;
                location = "D";
                break;
            case 5:
                count = 5;
                location = "E";
                break;
            case 6:
                count = 10;
                location = "F";
                break;
            case 7:
                count = 3;
                location = "G";
                break;
            case 8:
                count = 3;
                location = "H";
                break;
            case 9:
                count = 8;
                location = "I";
                break;
            case 10:
                count = 2;
                location = "J";
                break;
            default:
                break;
        }
        mFoodDetails = new ArrayList<>();
        // Numbering starts at 1, so category 3 yields food_estimate_C_1.jpg through
        // food_estimate_C_4.jpg in folder C.
        for (int k = 1; k <= count; k++) {
            mFoodDetails.add("file:///android_asset/" + location + "/food_estimate_" + location + "_" + k + ".jpg");
        }

        mListView = (ListView) findViewById(R.id.food_weight_list);
        mListView.setAdapter(new CommonListAdapter<String>(FoodWeightActivity.this, mFoodDetails, R.layout.item_for_diet_food_weight_detail_activity) {

            @Override
            public void setValues(ViewHolder viewHolder, String item, int i) {
                ImageView imageview = (ImageView) viewHolder.getView(R.id.food_weight_image);
                ViewGroup.LayoutParams lp = imageview.getLayoutParams();
                // Layout params are rewritten only when a row's width differs, so a recycled row
                // that is already sized is left alone.
                if (lp.width != mImageWidth) {
                    lp.width = mImageWidth;
                    lp.height = mImageHeight;
                    imageview.setLayoutParams(lp);
                }

                if (!TextUtils.isEmpty(item)) {
                    Glide.with(mContext).load(item).into(imageview);
                }
            }

            @Override
            public boolean isEnabled(int position) {
                // Returning false for each position makes the rows unselectable and unclickable.
                return false;
            }
        });
    }
}
