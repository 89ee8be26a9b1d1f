/*
 * Shows each food from the shared selection list in FoodChooseFragment as one pager page, with a
 * horizontal gallery kept in step with the pager. Each page has up to six unit buttons, a weight
 * field and a favorite toggle. updateItemView builds or refreshes a page; when a food's units are
 * not loaded it requests the food info, and onSuccessListener fills mUnits and redraws the visible
 * page. Save turns every page into a JSON diet entry with computed energy and posts them in one
 * batch; on success, edit mode also updates the local provider row, then the shared list is
 * dropped and the screen closes. The shared list must be filled before launch, or the activity
 * finishes at once.
 */
package cn.valrara.tangbang.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.adapter.FoodChooseAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.fragment.FoodChooseFragment;
import cn.valrara.tangbang.model.Food;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.StringUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.HorizontalListView;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodDetailActivity extends BaseActivity {

    /**
     * One timestamp in this format is used for every entry of a single save, so a batch shares one
     * inspect_at.
     */
    protected static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private ViewPager mViewPaper;
    private HorizontalListView mGallery;
    private View[] mViews;
    private View[] mDots;
    /**
     * Position of the page now shown; response listeners redraw a page only when it equals this
     * index.
     */
    private int mIndex;
    private FoodChooseAdapter mAdapter;
    /**
     * Meal category from the "category" extra (default 0), sent unchanged as the category of every
     * entry.
     */
    private int mTimeCategory;
    /**
     * Unit lists parallel to mFoods; a null slot means that food's info has not arrived yet, and a
     * loaded list always starts with the default gram unit.
     */
    private List<Unit>[] mUnits;
    /**
     * Marker drawables set to the right of the unit buttons: one for the selected unit and one for
     * the others.
     */
    private Drawable mSelected;
    private Drawable mUnSelect;

    private List<Food> mFoods;
    /**
     * From the "food_id" extra; used only to match the local provider row updated after an edit
     * save.
     */
    private String foodId;
    private boolean mEdit; //编辑饮食记录：true
    /**
     * Integer sum of all entry energies, reset at each save; a zero sum skips the provider update.
     */
    private int allEnergy = 0; //总能量
    /**
     * Columns for the local provider row, filled during an edit save and written only after the
     * server accepts the batch.
     */
    private ContentValues values = new ContentValues();

    @Override
    protected void clickLeftButton() {
        onBackPressed();
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void clickRightButton() {
        // The right button ("如何估算") opens the food category screen with a Flag extra naming this
        // flow.
        startActivity(new Intent(this, DietFoodCategoryActivity.class).putExtra("Flag", "DietFoodWeightDetailActivity"));
    }

    @Override
    protected CharSequence getRightButtonText() {
        return "如何估算";
    }

    @Override
    protected void setupView() {
        setTitleText(getTitleText());
    }

    public String getTitleText() {
        // An empty or missing "title" extra falls back to "添加饮食记录".
        String title = getIntent().getStringExtra("title");
        if (StringUtils.isEmpty(title))
            title = "添加饮食记录";
        return title;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_food_detail_layout;
    }

    @Override
    public void onBackPressed() {
        // mFoods refers to this same list object, so clearing it drops the chosen foods for the
        // next visit as well as for this screen.
        FoodChooseFragment.sFoodList.clear();
        finish();
    }

    /**
     * One measuring unit of a food; unit_weight is text parsed as a float at save time, and id
     * "-1" marks the default gram unit built in onSuccessListener.
     */
    class Unit {
        String unit_name;
        String unit_weight;
        String eat_weight;
        String id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A reference to the static list, not a copy, so changes to Food objects here are seen by
        // the fragment.
        mFoods = FoodChooseFragment.sFoodList;
        mTimeCategory = getIntent().getIntExtra("category", 0);
        foodId = getIntent().getStringExtra("food_id");
        mEdit = getIntent().getBooleanExtra("edit", false);
        // Without foods there are no pages; later code assumes mFoods is non-empty, so it stops
        // before allocating anything.
        if (mFoods == null || mFoods.size() == 0) {
            finish();
            return;
        }

        // Every slot starts null, which makes the first updateItemView of each page request that
        // food's info.
        mUnits = new List[mFoods.size()];
        int dimen = getResources().getDimensionPixelOffset(R.dimen.food_unit_select_height);
        mSelected = getResources().getDrawable(R.drawable.food_list_selected);
        // Bounds are needed because setCompoundDrawables draws with the drawable's own bounds;
        // both markers get the same square size.
        mSelected.setBounds(0, 0, dimen, dimen);

        mUnSelect = getResources().getDrawable(R.drawable.food_list_unselect);
        mUnSelect.setBounds(0, 0, dimen, dimen);

        initViews();
    }

    private void initViews() {
        // All pages are inflated up front and kept for the activity's life; the pager adds and
        // removes these same views.
        mViews = new View[mFoods.size()];
        mDots = new View[mFoods.size()];
        int index = 0;
        for (Food food : mFoods) {
            View view = View.inflate(this, R.layout.activity_food_detail_item_layout, null);
            mViews[index] = view;
            // This first render of every page sends its food-info request, and a favorite query
            // when favorite is -1.
            updateItemView(index);
            index++;
        }

        mViewPaper = (ViewPager) findViewById(R.id.food_view_paper);
        mGallery = (HorizontalListView) findViewById(R.id.food_gallery);
        // The save button, unit buttons and collect icon all go through onClick, which tells them
        // apart by view id.
        findViewById(R.id.food_save).setOnClickListener(this);

        mAdapter = new FoodChooseAdapter(this, mFoods);
        mAdapter.setShowAdd(false);
        // The gallery starts on item 0 to match the pager's first page and mIndex 0.
        mAdapter.setSelectedPosition(0);
        mGallery.setAdapter(mAdapter);

        mViewPaper.setAdapter(new PagerAdapter() {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detached, not discarded, so the holder and typed weight survive for when
                // the page comes back.
                container.removeView(mViews[position]);
            }

            @Override
            public int getCount() {
                return mFoods.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = mViews[position];
                // Redraws on every attach so the page picks up units or favorite state that
                // arrived while it was off screen.
                updateItemView(position);
                container.addView(view);
                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

        });

        mViewPaper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Set before updateItemView so listeners that answer later redraw this page.
                mIndex = position;
                mGallery.scrollTo(position);
                mAdapter.setSelectedPosition(position);
                updateItemView(position);
            }
        });

        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A gallery tap only moves the pager; onPageSelected then updates mIndex and the
                // gallery highlight.
                mViewPaper.setCurrentItem(position);
            }
        });
    }

    /**
     * View holder kept as the page view's tag; lastInputStr holds the typed weight so a redraw can
     * put it back.
     */
    private class FoodHolder {
        ImageView foodImage;
        ImageView foodCollect;
        TextView foodName;
        TextView foodCal;
        TextView[] foodButtons;
        EditText foodEdit;
        TextView foodUnit;
        String lastInputStr;
    }

    private void updateItemView(int index) {
        // Each call rebinds the whole page from mFoods and mUnits, so it can be called freely
        // after any state change.
        View view = mViews[index];
        Food food = mFoods.get(index);
        FoodHolder holder = (FoodHolder) view.getTag();
        // Only the first call for a page looks up its views and attaches listeners.
        if (holder == null) {
            holder = new FoodHolder();
            holder.foodImage = (ImageView) view.findViewById(R.id.food_image);
            holder.foodCollect = (ImageView) view.findViewById(R.id.food_collect);
            holder.foodCollect.setOnClickListener(this);
            holder.foodName = (TextView) view.findViewById(R.id.food_name);
            holder.foodCal = (TextView) view.findViewById(R.id.food_cal);
            holder.foodButtons = new TextView[6];
            holder.foodButtons[0] = (TextView) view.findViewById(R.id.food_unit_1);
            holder.foodButtons[1] = (TextView) view.findViewById(R.id.food_unit_2);
            holder.foodButtons[2] = (TextView) view.findViewById(R.id.food_unit_3);
            holder.foodButtons[3] = (TextView) view.findViewById(R.id.food_unit_4);
            holder.foodButtons[4] = (TextView) view.findViewById(R.id.food_unit_5);
            holder.foodButtons[5] = (TextView) view.findViewById(R.id.food_unit_6);
            holder.foodEdit = (EditText) view.findViewById(R.id.food_edit);
            holder.foodUnit = (TextView) view.findViewById(R.id.food_unit);

            for (TextView tv : holder.foodButtons) {
                tv.setOnClickListener(this);
            }
            view.setTag(holder);
        }

        // Skips empty URLs and the literal text "null", which optString gives for a JSON null.
        if (!TextUtils.isEmpty(food.image_url) && !food.image_url.equals("null"))
            Glide.with(this).load(food.image_url).placeholder(R.drawable.food_normal).into(holder.foodImage);
        for (TextView tv : holder.foodButtons) {
            // The page index on each clickable view lets onClick know which food was touched.
            tv.setTag(index);
        }
        // 隐藏软键盘
        CommonUtils.hideSoftInput(this, holder.foodEdit);

        holder.foodEdit.setTag(index);
        holder.foodCollect.setTag(index);
        holder.foodName.setText(food.name);
        holder.foodCal.setText(food.cal);
        holder.foodUnit.setText(food.weight);
        holder.foodName.setText(food.name);

        List<Unit> units = mUnits[index];
        if (units == null) {
            // Units not loaded yet: ask for food info; onSuccessListener fills mUnits and redraws,
            // and until then the page shows no unit buttons or default weight.
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", food.id);
            params.put("platform", "2");
            TangApi.sendRequest(this, "https://api.diet.example/im/api/v1/tang/info/food_info.json", params, onSuccessListener, false);
        } else {
            // Food.unitIndex picks the unit; buttons past the list's end are hidden, so at most
            // the first six units can be chosen.
            int selected = mFoods.get(index).unitIndex;
            int unitIndex = 0;

            for (TextView tv : holder.foodButtons) {
                if (units != null && units.size() > unitIndex) {
                    tv.setText(units.get(unitIndex).unit_name);
                    tv.setCompoundDrawables(null, null, unitIndex == selected ? mSelected : mUnSelect, null);
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
                unitIndex++;
            }

            // The selected index must lie within the unit list; the default gram unit at position
            // 0 always exists once units are loaded.
            String unitWeight = units.get(selected).unit_name;
            String foodLastInputStr = holder.foodEdit.getText().toString().trim();
            // Keeps what the user typed before the field is refilled below.
            if (!TextUtils.isEmpty(foodLastInputStr))
                holder.lastInputStr = foodLastInputStr;
            // Field text priority: typed text, then food.realWeight (once), then the unit's weight
            // when the unit is named 克, else "1"; for the default gram unit that gives "100".
            if (TextUtils.isEmpty(holder.lastInputStr)) {
                if (!TextUtils.isEmpty(food.realWeight)) {
                    holder.foodEdit.setText(food.realWeight);
                    food.realWeight = null; // 只使用一次
                } else if (unitWeight.equals("克"))
                    holder.foodEdit.setText(units.get(selected).unit_weight);
                else
                    holder.foodEdit.setText("1");
            } else
                holder.foodEdit.setText(holder.lastInputStr);
            // Puts the cursor at the end of the refilled text.
            holder.foodEdit.setSelection(holder.foodEdit.getText().length());

            //设置字符长度不能超过5位
            holder.foodEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});

            // The label beside the field shows the selected unit's name instead of the food's
            // weight text.
            holder.foodUnit.setText(unitWeight);
        }
        // Only favorite == 1 shows the filled icon; 0 and the not-yet-known -1 both show the
        // outline.
        holder.foodCollect.setImageResource(food.favorite == 1 ? R.drawable.food_collect_yes
                : R.drawable.food_collect_no);

        // -1 means the favorite state was never fetched; onFavoriteSuccessListener sets it to 0 or
        // 1.
        if (food.favorite == -1) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("user_session_key", UserManager.getUserToken());
            params.put("id", food.id);
            TangApi.sendRequest(this, "https://api.diet.example/im/api/v1/tang/info/favorite_food.json", params, onFavoriteSuccessListener, false);
        }
    }

    /**
     * Choosing another unit clears the field and lastInputStr so updateItemView fills in that
     * unit's default; tapping the current unit does nothing.
     */
    private void clickTextView(int unitIndex, int index) {
        if (index == -1)
            return;
        // Example: switching from the gram unit (field "100") to a unit with another name leaves
        // the field empty, and the redraw puts "1" in it.
        if (mViews != null && mFoods.get(index).unitIndex != unitIndex) {
            mFoods.get(index).unitIndex = unitIndex;
            FoodHolder holder = (FoodHolder) mViews[index].getTag();
            holder.foodEdit.setText("");
            holder.lastInputStr = null;
            updateItemView(index);
        }
    }

    private void clickEditText(int index) {
        // Does nothing when the tag held no page index.
        if (mViews == null || index == -1)
            return;
        FoodHolder holder = (FoodHolder) mViews[index].getTag();
        holder.foodEdit.setText("");
    }

    @Override
    public void onClick(View v) {
        // Stays -1 when the view has no Integer tag, as for the save button; the failed cast is
        // swallowed.
        int index = -1;
        try {
            index = (Integer) v.getTag();
        } catch (Exception e) {

        }

        switch (v.getId()) {
            case R.id.food_unit_1:
                clickTextView(0, index);
                break;
            case R.id.food_unit_2:
                clickTextView(1, index);
                break;
            case R.id.food_unit_3:
                clickTextView(2, index);
                break;
            case R.id.food_unit_4:
                clickTextView(3, index);
                break;
            case R.id.food_unit_5:
                clickTextView(4, index);
                break;
            case R.id.food_unit_6:
                clickTextView(5, index);
                break;
            case R.id.food_edit:
                clickEditText(index);
                break;
            case R.id.food_collect:
                if (index != -1) {
                    Food food = mFoods.get(index);

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_session_key", UserManager.getUserToken());
                    params.put("id", food.id);
                    // The state flips locally before the request; 0 becomes an add, while 1 (or a
                    // still-unknown -1) becomes a remove, and the add/remove listeners ignore the
                    // reply.
                    if (food.favorite == 0) {
                        food.favorite = 1;
                        params.put("op", "add");
                        TangApi.sendRequest(this, "https://api.diet.example/im/api/v1/tang/info/favorite_food.json", params, onAddFavoriteSuccessListener, false);
                    } else {
                        food.favorite = 0;
                        params.put("op", "remove");
                        TangApi.sendRequest(this, "https://api.diet.example/im/api/v1/tang/info/favorite_food.json", params, onRemoveFavoriteSuccessListener, false);
                    }
                    // Redraws so the collect icon matches the new local state at once.
                    updateItemView(index);
                }
                break;
            case R.id.food_save:
                // 批量生成饮食记录
                String inspectTime = CommonUtils.formatDate(System.currentTimeMillis(), TIME_FORMAT);
                // False after any break, so a single bad page stops the whole batch from being
                // sent.
                boolean save = false;
                allEnergy = 0;
                try {
                    JSONArray array = new JSONArray();
                    // Position shared by mFoods, mUnits and mViews while walking the foods in
                    // order.
                    int i = 0;
                    String weights = "";
                    String unitIds = "";
                    String unitNames = "";
                    String logIds = "";
                    for (Food food : mFoods) {
                        JSONObject json = new JSONObject();
                        // Existing log and record ids are sent when present so the server treats
                        // the entry as an edit.
                        if (food.logId != null) {
                            json.put("diet_log_id", food.logId);
                        }
                        if (food.record_id != null) {
                            json.put("id", food.record_id);
                        }
                        json.put("category", String.valueOf(mTimeCategory));
                        json.put("inspect_at", inspectTime);
                        json.put("food_id", food.id);
                        json.put("food_name", food.name);

                        // One food whose info has not arrived yet blocks the whole save with a
                        // toast.
                        if (mUnits[i] == null) {
                            ToastUtils.show(FoodDetailActivity.this, "食物信息尚未加载完成，请稍后再试");
                            save = false;
                            break;
                        }
                        Unit unit = mUnits[i].get(food.unitIndex);
                        FoodHolder holder = (FoodHolder) mViews[i].getTag();
                        json.put("unit_id", unit.id);
                        json.put("unit_name", unit.unit_name);
                        String foodWeight = holder.foodEdit.getText().toString().trim();
                        // An empty field falls back to realWeight, and for the default gram unit
                        // (id "-1") to "100".
                        if (TextUtils.isEmpty(foodWeight)) {
                            foodWeight = food.realWeight;
                            if (unit.id.equals("-1")) {
                                foodWeight = "100";
                            }
                        }

                        // 判断输入的值是否为1-5位数正整数
                        if (!checkFoodValue(foodWeight)) {
                            // Rejects weights outside 1..99999 (see checkFoodValue) and stops the
                            // save.
                            ToastUtils.show2(FoodDetailActivity.this, R.string.health_manager_food_reminder);
                            save = false;
                            break;
                        }

                        // Stores the weight as the integer CommonUtils.toInt read, the same value
                        // that was just checked.
                        foodWeight = String.valueOf(CommonUtils.toInt(foodWeight));

                        json.put("weight", foodWeight);
                        try {
                            //能量计算
                            float eat_weight = Float.parseFloat(foodWeight);
                            float weight = Float.parseFloat(unit.unit_weight);
                            float cal = Float.parseFloat(food.cal);
                            float energy;
                            if (unit.unit_name.equals("克")) {
                                energy = (cal * eat_weight) / weight;
                            } else {
                                energy = (cal * (weight * eat_weight)) / 100.0f;
                            }
                            json.put("energy", CommonUtils.stripDecimal(String.valueOf(energy)));
                        } catch (Exception ex) {
                            Log.e("dev", "cal energy failed:" + ex.getMessage());
                            // A value that cannot be parsed records "0" energy instead of stopping
                            // the save.
                            json.put("energy", "0");
                        }

                        // Advanced only for entries that passed validation; a break leaves it on
                        // the failing food.
                        ++i;   //索引自增
                        // The total adds each stored energy string as read by CommonUtils.toInt.
                        allEnergy += CommonUtils.toInt(json.get("energy").toString());  //总能量

                        //更新当前饮食记录
                        weights = TextUtils.isEmpty(weights) ? json.getString("weight") : weights + "," + json.getString("weight");
                        unitIds = TextUtils.isEmpty(unitIds) ? json.getString("unit_id") : unitIds + "," + json.getString("unit_id");
                        unitNames = TextUtils.isEmpty(unitNames) ? json.getString("unit_name") : unitNames + "," + json.getString("unit_name");
                        if (mEdit) {
                            // The first non-empty log id starts the list, and later ids are joined
                            // to it with commas.
                            logIds = TextUtils.isEmpty(logIds) ? (TextUtils.isEmpty(json.getString("diet_log_id")) ? logIds : json.getString("diet_log_id")) : logIds + "," + json.getString("diet_log_id");
                        }
                        array.put(json);
                        save = true;
                    }

                    //编辑饮食记录
					if (mEdit) {
						// Only the edit flow fills the provider values; they are written in
						// onCreateSuccessListener after the server accepts the batch.
						values.put("energy", allEnergy);
						values.put("weight", weights);
						values.put("unit_id", unitIds);
						values.put("unit_name", unitNames);
						values.put("diet_log_id", logIds);
					}

                    // Sends only when the loop ended without a break, i.e. every food produced an
                    // entry.
                    if (save) {
                        String dietList = array.toString();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_session_key", UserManager.getUserToken());
                        params.put("diet_list", dietList);
                        TangApi.sendRequest(this, "https://api.diet.example/im/api/v1/evaluate/new_diet_log_batch.json", params, onCreateSuccessListener, false);
                    }
                } catch (Exception ex) {
                    // A JSON error anywhere drops the whole save, leaving only a stack trace.
                    ex.printStackTrace();
                }
                break;
        }
    }


    /**
     * 判断输入的值
     */
    private boolean checkFoodValue(String str) {
        // Accepts 1..99999, the range the five-character field allows; e.g. "0" fails and "250"
        // passes.
        boolean bool = true;
        if (CommonUtils.toInt(str) < 1 || CommonUtils.toInt(str) > 99999) {
            bool = false;
        }
        return bool;
    }

    //生成这些食物的饮食记录
    ApiResponseListener onCreateSuccessListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject response, Map<String, String> params) {
            // When the check fails nothing happens here, so the screen stays open for another try.
            if (TangApi.checkResult(response)) {
                ToastUtils.show(FoodDetailActivity.this, "操作成功");

                //编辑饮食记录
                if (allEnergy != 0 && mEdit && !TextUtils.isEmpty(foodId)) {
                    getContentResolver().update(ProviderContract.Food2.contentUri, values, "food_id=?", new String[]{foodId});
                }

                if (!mEdit) {
                    // Result 100 is set only when adding; FoodListActivity passes 100 up and
                    // closes as well.
                    setResult(100);
                }

                //隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                // Hides the keyboard for the whole window before closing.
                if (imm.isActive()) {

                    imm.hideSoftInputFromWindow(
                            FoodDetailActivity.this.getWindow().getDecorView().getWindowToken(), 0);

                }
                // Sets the static reference to null instead of clearing it, unlike onBackPressed.
                FoodChooseFragment.sFoodList = null;
                finish();

            }
        }

        @Override
        public void onFail(String response) {
        }
    };

    /**
     * Returns every position holding this food id, since one food can appear more than once; the
     * list is empty when nothing matches or mFoods is null.
     */
    private List<Integer> getFoodIndex(String foodId) {
        List<Integer> list = new ArrayList<Integer>();
        int index = 0;
        if (mFoods != null) {
            for (Food food : mFoods) {
                if (food.id.equals(foodId))
                    list.add(index);
                ++index;
            }
        }
        return list;
    }

    /**
     * 查詢指定食物的收藏狀態
     */
    ApiResponseListener onFavoriteSuccessListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject response, Map<String, String> params) {
            if (TangApi.checkResult(response)) {
                // A data value of "0" means not a favorite; any other value is stored as favorite
                // 1.
                String data = response.optString("data");
                String id = params.get("id");
                List<Integer> indexes = getFoodIndex(id);
                for (int index : indexes) {
                    if (index == -1)
                        continue;
                    Food food = mFoods.get(index);
                    food.favorite = data.equals("0") ? 0 : 1;
                    // Only the visible page is redrawn; other pages show the new state when the
                    // pager next attaches them.
                    if (index == mIndex)
                        updateItemView(index);
                }
            }
        }

        @Override
        public void onFail(String response) {
        }
    };

    /**
     * 添加收藏
     */
    ApiResponseListener onAddFavoriteSuccessListener = new ApiResponseListener() {

        // The add and remove replies are ignored, so the local favorite state stays as set in
        // onClick whatever the server answers.
        @Override
        public void onResponse(JSONObject response, Map<String, String> params) {
        }

        @Override
        public void onFail(String response) {
        }
    };

    /**
     * 取消收藏
     */
    ApiResponseListener onRemoveFavoriteSuccessListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject response, Map<String, String> params) {
        }

        @Override
        public void onFail(String response) {
        }
    };

    ApiResponseListener onSuccessListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject response, Map<String, String> params) {
            // Builds the unit list once and gives the same list object to every position holding
            // this food.
            if (TangApi.checkResult(response)) {
                JSONObject data = response.optJSONObject("data");
                JSONObject food = data.optJSONObject("food");
                String foodId = food != null ? food.optString("id") : null;
                List<Integer> indexes = getFoodIndex(foodId);
                JSONArray units = data.optJSONArray("units");

                List<Unit> foodUnits = new ArrayList<Unit>();
                // The default unit (id "-1", 100 g, named 克) is always first, so position 0 is a
                // valid choice for every loaded food.
                Unit def = new Unit();
                def.unit_weight = "100";
                def.unit_name = "克";
                def.id = "-1";
                foodUnits.add(def);

                if (units != null) {
                    for (int i = 0; i < units.length(); i++) {
                        JSONObject unit = units.optJSONObject(i);
                        Unit u = new Unit();
                        u.eat_weight = unit.optString("eat_weight");
                        u.id = unit.optString("id");
                        u.unit_name = unit.optString("name");
                        u.unit_weight = unit.optString("weight");
                        foodUnits.add(u);
                    }
                }

                for (int index : indexes) {
                    if (index == -1)
                        continue;
                    // Guards the write into the parallel array.
                    if (mUnits != null && mUnits.length > index) {
                        mUnits[index] = foodUnits;
                    }
                    Food mFood = mFoods.get(index);
                    // Overwrites the image, weight text and calories with the server's values,
                    // which save later uses in the energy calculation.
                    mFood.image_url = food.optString("image_url");
                    mFood.weight = food.optString("weight");
                    mFood.cal = food.optString("calory");
                    // Selects the unit whose id equals food.unit_id; with no match, unitIndex
                    // keeps its old value.
                    int unitIndex = 0;
                    for (Unit u : foodUnits) {
                        if (u.id.equals(mFood.unit_id)) {
                            mFood.unitIndex = unitIndex;
                            break;
                        }
                        ++unitIndex;
                    }
                    if (index == mIndex)
                        updateItemView(index);
                }
                // Refreshes the gallery so its items show the updated food data.
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFail(String response) {
        }
    };
}
