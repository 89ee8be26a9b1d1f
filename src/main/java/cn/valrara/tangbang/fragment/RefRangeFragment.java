/*
 * Shows an evaluation result screen: a toolbar with a centred title and a back arrow above a list
 * of reference ranges parsed from a server JSON response. The caller must hand over the response
 * with setResponse before the view is set up, because setupViews calls setData once, and setData
 * turns the response into seven RefRange rows for RefAdapter. The adapter lays out each row by its
 * position: the first row is text only, the last one (position 6) adds a button, and the rows
 * between show an icon and a title. Clicks on that button and on the back arrow go to the
 * OnBegainManagerClickListener set through setOnBegainManagerClickListener.
 */
package cn.valrara.tangbang.fragment;

import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.model.RefRange;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.utils.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RefRangeFragment extends BaseFragment {
    private TextView mCenterTitleView;
    /**
     * True from API 19 on; setupViews then pads the toolbar down by the status bar height so its
     * content sits below the status bar.
     */
    private static final boolean IS_IMMERSIVE_STATUS_BAR = Build.VERSION.SDK_INT >= 19;
    private Toolbar mToolbar;

    private ListView refLv;
    private RefAdapter refAdapter;
    /**
     * Receives the last-row button click and the toolbar back click; while it is null, both clicks
     * do nothing.
     */
    private OnBegainManagerClickListener mOnBegainManagerClickListener;




    /**
     * Backs the list with an in-memory list of RefRange; because getView picks each row's layout
     * by index, the adapter only fits the seven-row order that setData builds.
     */
    class RefAdapter extends BaseAdapter {

        private List<RefRange> refList;

        public RefAdapter() {
            refList = new ArrayList<>();
        }

        public void add(RefRange refRange) {
            refList.add(refRange);
            notifyDataSetChanged();
        }

        /**
         * Appends every item and refreshes the list once; setData uses this for its whole built
         * list.
         */
        public void addAll(List<RefRange> refRanges) {
            refList.addAll(refRanges);
            notifyDataSetChanged();
        }

        /**
         * Unlike add and addAll, this does not call notifyDataSetChanged, so the list view only
         * updates on a later add or addAll.
         */
        public void clear() {
            refList.clear();
        }

        @Override
        public int getCount() {
            return refList.size();
        }

        @Override
        public Object getItem(int position) {
            return refList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an id does not stay with an item when the list
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated, and its child views cached in a holder stored as the tag, only
            // when no recycled view is given; recycled rows reuse the holder, so each branch below
            // sets the visibility of every view or a row would keep the state of the row it last
            // showed.
            ViewHodler viewHodler = null;
            if (convertView == null) {
                viewHodler = new ViewHodler();
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView =
                        inflater.inflate(R.layout.item_fragment_ref_value, parent, false);
                viewHodler.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                viewHodler.title = (TextView) convertView.findViewById(R.id.tv_title);
                viewHodler.refValue = (TextView) convertView.findViewById(R.id.tv_ref_value);
                viewHodler.go = (Button) convertView.findViewById(R.id.button_go);
                convertView.setTag(viewHodler);
            } else {
                viewHodler = (ViewHodler) convertView.getTag();
            }
            RefRange refRange = refList.get(position);
            // Position 0 is the intro row built from introduce and summary; it has no icon or
            // title, so only its text shows.
            if (position == 0) {
                viewHodler.icon.setVisibility(View.GONE);
                viewHodler.title.setVisibility(View.GONE);
                viewHodler.go.setVisibility(View.GONE);
            } else if (6 == position) {
                viewHodler.icon.setVisibility(View.GONE);
                viewHodler.title.setVisibility(View.GONE);
                viewHodler.go.setVisibility(View.VISIBLE);
                viewHodler.go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnBegainManagerClickListener != null) {
                            mOnBegainManagerClickListener.OnBegainManagerClick();
                        }

                    }
                });

            } else {
                // Positions 1 to 5 are blood sugar, blood pressure, weight, diet and sport, each
                // shown with its icon and title.
                viewHodler.icon.setVisibility(View.VISIBLE);
                viewHodler.title.setVisibility(View.VISIBLE);
                viewHodler.go.setVisibility(View.GONE);

                // The icon id is applied as the view's background drawable, not as its image
                // source.
                viewHodler.icon.setBackgroundResource(refRange.getIcon());
                viewHodler.title.setText(refRange.getTitle());

            }

            // The text is set on every row, whatever its position.
            viewHodler.refValue.setText(refRange.getRefValue());
            return convertView;
        }

        class ViewHodler {
            ImageView icon;
            TextView title;
            TextView refValue;
            Button go;
        }
    }

    /**
     * Host callback for the two navigation actions on this screen: the last row's button and the
     * toolbar back arrow.
     */
    public interface OnBegainManagerClickListener {
        void OnBegainManagerClick();

        void onBackClick();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_refence_range;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops any items already in the options menu so this screen adds none; the toolbar's own
        // menu is handled in setupViews.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setOnBegainManagerClickListener(
            OnBegainManagerClickListener onBegainManagerClickListener) {
        mOnBegainManagerClickListener = onBegainManagerClickListener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Raw server result, read only by setData; setData runs once during setupViews, so setting
     * this later does not change the list.
     */
    private JSONObject response;

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        // If the layout has no toolbar view, the whole toolbar block is skipped; the list setup
        // below runs either way.
        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setHasOptionsMenu(true);
            if (IS_IMMERSIVE_STATUS_BAR) {//设置沉浸式布局
                int h = StatusBarUtils.getStatusBarHeight(mContext);
                mToolbar.setPadding(0, h, 0, 0);
            }
            mCenterTitleView = (TextView) rootView.findViewById(R.id.toolbar_title);
            mCenterTitleView.setText("评测结果");
            mToolbar.setTitle("");
            mToolbar.setNavigationIcon(R.drawable.back_bk);
            mToolbar.inflateMenu(R.menu.menu_main);
            // Items 1 and 0 of menu_main are hidden so the toolbar shows no actions; getItem(1)
            // needs that menu to hold at least two items.
            MenuItem menuItem1 = mToolbar.getMenu().getItem(1);
            MenuItem menuItem2 = mToolbar.getMenu().getItem(0);
            menuItem1.setVisible(false);
            menuItem2.setVisible(false);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnBegainManagerClickListener != null) mOnBegainManagerClickListener.onBackClick();

                }
            });

        }
        refLv = (ListView) rootView.findViewById(R.id.lv_refence_value);
        refLv.setDividerHeight(0);
        refAdapter = new RefAdapter();
        // setData fills the adapter before it is attached; with a null or failed response the list
        // stays empty.
        setData();
        refLv.setAdapter(refAdapter);

    }

    /**
     * Builds the rows in the fixed order getView relies on: intro (0), blood sugar, blood
     * pressure, weight, diet, sport (1 to 5), ending (6). Each range row joins a profile min and
     * max as "min-max" plus a unit, then a tip from data; optString gives an empty string for a
     * missing key, so a missing pair reads "-mmHg".
     */
    private void setData() {
        if(response!=null&& TangApi.checkResult(response)){
            // Any exception, such as a missing data or profile object dereferenced as null, is
            // printed and leaves the list empty, because addAll is only reached at the end.
            try {
                List<RefRange>ranges=new ArrayList<>();
                JSONObject data=response.optJSONObject("data");
                JSONObject profile=data.optJSONObject("profile");
                RefRange rengeIntro=new RefRange();
                // The intro text is introduce and summary with a line break between them.
                rengeIntro.setRefValue(data.optString("introduce")+"\n"+data.optString("summary"));
                ranges.add(rengeIntro);

                RefRange sugar=new RefRange();
                sugar.setTitle("血糖");
                sugar.setIcon(R.drawable.icon_manage_0);
                StringBuilder sbLevel = new StringBuilder();
                // Example: sugar_percent_min 4 and sugar_percent_max 7 make the HbA1c line end in
                // "4-7%"; the fasting and two-hour glucose lines follow in mmol/L, then a blank
                // line and sugar_tips.
                sbLevel.append("糖化血红蛋白  ").append(profile.optString("sugar_percent_min"))

                        .append("").append("-").append(profile.optString("sugar_percent_max")).append("%\n")
                        .append("空腹血糖/餐前血糖 ").append(profile.optString("before_sugar_min")).append("-").append(profile.optString("before_sugar_max"))
                        .append("mmol/L\n").append("餐后2h血糖 ").append(profile.optString("after_sugar_min")).append("-").append(profile.optString("after_sugar_max")).append("mmol/L\n\n"+data.optString("sugar_tips"));

                sugar.setRefValue(sbLevel.toString());

                ranges.add(sugar);


                RefRange pressure=new RefRange();
                 pressure.setTitle("血压");
                pressure.setIcon(R.drawable.icon_manage_1);

                 sbLevel = new StringBuilder();
                // Systolic and diastolic ranges in mmHg, then a blank line and pressure_tips.
                sbLevel.append("收缩压  ").append(profile.optString("systolic_pressure_min")).append("").append("-").append(profile.optString("systolic_pressure_max")).append("mmHg\n")
                        .append("舒张压 ").append(profile.optString("diastolic_pressure_min")).append("-").append(profile.optString("diastolic_pressure_max")).append("mmHg\n\n").append(data.optString("pressure_tips"));
                pressure.setRefValue(sbLevel.toString());

                ranges.add(pressure);

                RefRange weight=new RefRange();
                weight.setTitle("体重");
                weight.setIcon(R.drawable.icon_manage_2);

                sbLevel = new StringBuilder();
                sbLevel.append("建议体重控制范围  ").append(profile.optString("weigh_min")).append("-").append(profile.optString("weigh_max")).append("KG\n\n").append(data.optString("weight_tips"));
                weight.setRefValue(sbLevel.toString());

                ranges.add(weight);


                 RefRange diet=new RefRange();
                diet.setTitle("饮食");
                diet.setIcon(R.drawable.icon_manage_3);

                sbLevel = new StringBuilder();
                // Total daily energy range in kcal, then food_energy and food_tips, each after a
                // blank line.
                sbLevel.append("一天需要的总热量  ").append(profile.optString("energy_min")).append("-").append(profile.optString("energy_max")).append("大卡\n\n")
                        .append(data.optString("food_energy")).append("\n\n").append(data.optString("food_tips"));
                diet.setRefValue(sbLevel.toString());

                ranges.add(diet);


                // Puts the profile id into the shared static CommonUtils.cachedString; this only
                // happens if parsing gets this far, and it runs before the sport row is built.
                CommonUtils.cachedString=profile.optString("id");



                 RefRange sport=new RefRange();
                sport.setTitle("运动");
                sport.setIcon(R.drawable.icon_manage_4);


                sbLevel = new StringBuilder();
                sbLevel.append("运动量  ").append(profile.optString("sport_min")).append("-").append(profile.optString("sport_max")).append("大卡\n\n")

                        .append(data.optString("sport_energy")).append("\n\n").append(data.optString("sport_tips"));
                sport.setRefValue(sbLevel.toString());

                ranges.add(sport);

                // Hands the whole data object to UserManager.saveUserTips before the rows are
                // shown.
                UserManager.saveUserTips(data);


                RefRange end=new RefRange();
                end.setRefValue(data.optString("ending"));

                ranges.add(end);
                // One addAll gives one list refresh for all seven rows.
                refAdapter.addAll(ranges);


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
