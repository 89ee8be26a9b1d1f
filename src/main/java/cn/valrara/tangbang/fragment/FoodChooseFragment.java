/*
 * Shows a horizontal strip of the foods picked so far, backed by a static list that all instances
 * share. Tapping an item opens a small popup delete button above it. changeFood toggles a food in
 * or out by id, and notifyChange copies the static list into the adapter's own list and hides the
 * strip when it is empty. The confirm button opens the food detail screen for the shared category.
 * A delete listener, if set, is told the id of each food removed through the popup.
 */
package cn.valrara.tangbang.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.FoodDetailActivity;
import cn.valrara.tangbang.adapter.FoodChooseAdapter;
import cn.valrara.tangbang.model.Food;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.HorizontalListView;

import com.support.libs.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class FoodChooseFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Category shared by all instances and sent as the category extra when confirm is pressed.
     */
    public static int sCategoryTime;

    /**
     * Picked foods shared by every instance and kept when a new fragment is made; mFoods mirrors
     * it for the adapter.
     */
    public static List<Food> sFoodList;

    private HorizontalListView mListView;

    private View mListLayout;

    private FoodChooseAdapter mAdapter;

    private IFoodDeleteListener mDeleteListener;

    /**
     * The adapter's own copy of sFoodList, refreshed only by notifyChange.
     */
    public List<Food> mFoods = new ArrayList<>();

    private PopupWindow mItemWindow;

    /**
     * The first instance creates the shared list; later instances start with a copy of what is
     * already picked.
     */
    public FoodChooseFragment() {
        if (sFoodList == null) {
            sFoodList = new ArrayList<>();
        } else {
            mFoods.addAll(sFoodList);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_food_choose_layout;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        mListView = (HorizontalListView) rootView.findViewById(R.id.food_choose_list);
        mListLayout = rootView.findViewById(R.id.food_choose_layout);
        mAdapter = new FoodChooseAdapter(getActivity(), mFoods);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListLayout.setVisibility(sFoodList.size() > 0 ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.food_choose_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 10 tags this launch of the detail screen.
                startActivityForResult(new Intent(getActivity(), FoodDetailActivity.class).putExtra("category", sCategoryTime), 10);
            }
        });
    }

    /**
     * Relies on setupViews having run, since it uses the layout and the adapter built there.
     */
    public void notifyChange() {
        mFoods.clear();
        mFoods.addAll(sFoodList);
        mListLayout.setVisibility(sFoodList.size() > 0 ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    public void changeFood(Food food) {
        // Two calls with the same id first add the food with select 1, then remove the stored
        // entry and set select 0 on the passed object. Returning right after remove means the
        // iterator is never advanced past the removal.
        for (Food tempFood : sFoodList) {
            if (tempFood.id.equals(food.id)) {
                sFoodList.remove(tempFood);
                food.select = 0;
                notifyChange();
                return;
            }
        }
        sFoodList.add(food);
        food.select = 1;
        notifyChange();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showItemWindow(view, position);
    }

    private void showItemWindow(View view, int position) {
        if (view != null) {
            TextView tv_delete = new TextView(getActivity());
            tv_delete.setText("删除");
            // The tag carries the position into the click handler, where it indexes sFoodList;
            // after notifyChange that list matches the adapter order.
            tv_delete.setTag(position);
            int restrainWidth = CommonUtils.dpToPx(getActivity(), 60.0F);
            int restrainHeight = CommonUtils.dpToPx(getActivity(), 40.0F);
            tv_delete.setWidth(restrainWidth);
            tv_delete.setHeight(restrainHeight);
            tv_delete.setGravity(Gravity.CENTER);
            tv_delete.setBackgroundColor(getResources().getColor(R.color.default_text_night));
            tv_delete.setTextColor(getResources().getColor(R.color.white));
            tv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int mPosition = (Integer) v.getTag();
                        Food mFood = sFoodList.get(mPosition);
                        if (mDeleteListener != null) {
                            // The listener hears the id before the food is removed from the list.
                            mDeleteListener.onDelete(mFood.id);
                        }
                        sFoodList.remove(mPosition);
                        notifyChange();
                        mItemWindow.dismiss();
                    } catch (Exception e) {

                    }

                }
            });
            // Focusable popup wrapping the 60x40 dp button.
            mItemWindow = new PopupWindow(tv_delete, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mItemWindow.setTouchable(true);
            mItemWindow.setBackgroundDrawable(new BitmapDrawable());

            // 获取当前点击的view的坐标
            int[] Weizhi = new int[2];
            view.getLocationOnScreen(Weizhi);
            // Centers the button over the item, shifted 10 dp right, and lifts it by its height
            // plus a fifth. At 2 px per dp, a 200 px wide item at (100, 500) gives x =
            // (200-120)/2+100+20 = 160 and y = 500-80-16 = 404.
            mItemWindow.showAtLocation(view, Gravity.NO_GRAVITY, (view.getWidth() - restrainWidth) / 2 + Weizhi[0] + CommonUtils.dpToPx(getActivity(), 10.0F), Weizhi[1] - restrainHeight - (restrainHeight / 5));
        }
    }

    /**
     * The listener stays in place until replaced; passing null turns off delete notices.
     */
    public void setDeleteListener(IFoodDeleteListener deleteListener) {
        this.mDeleteListener = deleteListener;
    }

    public interface IFoodDeleteListener {
        void onDelete(String foodId);
    }

}
