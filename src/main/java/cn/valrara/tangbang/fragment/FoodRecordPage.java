/*
 * Shows the user's diet log as a list grouped by day, with a date header above each day's meal
 * rows and each energy value coloured against the user's energy goal. Loading runs as a chain:
 * initData requests the energy goal, and its listener stores the static bounds and calls
 * doCommandGetLog. That request's listener parses the records into Bean rows plus a Food map keyed
 * by record id, then passes the rows to updateViews. updateViews rebuilds the shared lists beans,
 * beanTag and beanBank, and notifyDataSetChanged creates GroupListAdapter over beans and beanTag
 * on its first call and refreshes it afterwards. Clicking a row opens the food editor with the
 * Food objects behind the row's ids, and long-clicking asks for confirmation, deletes those ids on
 * the server and reloads.
 */
package cn.valrara.tangbang.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.FoodDetailActivity;
import cn.valrara.tangbang.activity.HelpBloodfoodActivity;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.model.Food;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.LoadMoreListView;
import cn.valrara.tangbang.widget.PopupCalendar;
import cn.valrara.tangbang.widget.SelfTestDialog;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoodRecordPage extends BasePage implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Rows handed to the adapter, in display order: each day's header bean followed by its meal
     * rows. ListView positions index directly into this list.
     */
    ArrayList beans = new ArrayList();
    /**
     * Header beans, one per day. The adapter receives this same list object and uses membership in
     * it to choose the header layout and to disable clicks.
     */
    private ArrayList beanTag = new ArrayList();
    /**
     * Every bean added in updateViews except merged records. Its last element is the row that a
     * following record of the same day and category is merged into.
     */
    private ArrayList beanBank = new ArrayList();
    /**
     * Energy goal bounds set from the ref_goal response. Both start at 0, so until that response
     * arrives only an energy of 0 falls inside the range.
     */
    static int energy_max;
    static int energy_min;
    /**
     * The bean being deleted through the dialog set up in initView; it is removed from beans when
     * the delete succeeds.
     */
    Bean curBean;
    RelativeLayout tv_date_start;

    /**
     * Food objects keyed by record id, rebuilt on each get_diet_log response; onItemClick looks up
     * each id of a row here.
     */
    Map mFoodList;
    private GroupListAdapter adapter = null;

    @Override
    protected Loader createLoader(int id, Bundle arg1) {
        return null;
    }

    Response.Listener<JSONObject> onDeleteSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            // On success the page is inflated again, and the initData call inside initView fetches
            // the goal and the log anew.
            if (isSuccess(jsonObject)) {
                if (beans != null) {
                    beans.remove(curBean);
                    initView();
                }
            }
        }
    };

    Response.Listener<JSONObject> onRefGoalSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            if (isSuccess(jsonObject)) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data != null) {
                    // A missing, null or non-numeric bound keeps its current value. They are static
                    // and shared by every instance of this page.
                    energy_min = data.optInt("energy_min", energy_min);
                    energy_max = data.optInt("energy_max", energy_max);
                }
                // The log is requested only after the bounds are stored, so rows are coloured with
                // the fetched goal; a failed goal response leaves the list unloaded.
                doCommandGetLog();
            }
        }
    };


    @Override
    public void initData() {
        // Start of the load chain; the response is handled by onRefGoalSuccessListener.
        Map map = new HashMap();
        //get user ref
        map.put("user_session_key", UserManager.getSessionKey());
        map.put("item", "energy");
        TangApi.sendJsonRequest(mcontext, "https://api.example/im/api/v1/tang/info/ref_goal.json",
                map, onRefGoalSuccessListener
        );

        this.currentDate = CommonUtils.formatToday("yyyy-MM-dd");
        this.startDate = "1970-01-01";


    }

    @Override
    public void initView() {
        // A new view and list are inflated on every call, including after a delete, so all
        // listeners are attached again here.
        view = View.inflate(mcontext, R.layout.fragment_foodrecord, null);
        listView = (LoadMoreListView) view.findViewById(R.id.listview);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                // When notifyDataSetChanged first creates the adapter, it replaces this listener
                // with the page's own onItemLongClick.
                DialogHelper.createAlertDialog(mContext, "提示", "确定要删除吗", "确定", new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Map map = new HashMap();
                            map.put("user_session_key", UserManager.getSessionKey());
                            // For a merged row this id holds several comma-joined ids, sent as one
                            // string.
                            map.put("id", ((Bean) beans.get(position)).id);
                            curBean = (Bean) beans.get(position);
                            TangApi.sendJsonRequest(mcontext, "https://api.example/im/api/v1/evaluate/delete_diet_log.json",
                                    map, onDeleteSuccessListener
                            );
                        }
                    }
                });
                return true;

            }
        });
        listView.setOnItemClickListener(this);

        tv_date_start = (RelativeLayout) view.findViewById(R.id.btn_date_start);
        tv_date_start.setOnClickListener(this);
        tv_suggest = (RelativeLayout) view.findViewById(R.id.btn_suggest);
        tv_suggest.setOnClickListener(this);
        // initData starts the network chain that fills the list.
        initData();

    }


    // Each new date gets a header row and a copy of its first record; later records of the
    // same date and category are merged into the previous row.
    final void updateViews(ArrayList List) {
        // All three lists are cleared first, so each call rebuilds the grouping from the full
        // response.
        beanTag.clear();
        beans.clear();
        beanBank.clear();
        FrameLayout FL = (FrameLayout) view.findViewById(R.id.frame_no_Data);
        // With no records, the no-data frame is shown at full screen height and set as the list's
        // empty view.
        if (List.size() == 0) {
            FL.setVisibility(View.VISIBLE);
            FL.setMinimumHeight(((WindowManager) mcontext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight());
            listView.setEmptyView(FL);
        } else {
            FL.setVisibility(View.GONE);
        }
        for (Object object : List) {
            Bean bean = (Bean) object;
            // The first record always starts a day: the bean itself becomes the header (tag Tag)
            // and its copy becomes the first meal row.
            if (beanTag.isEmpty()) {
                bean.tag = "Tag";
                beans.add(bean);
                beanBank.add(bean);
                Bean copy = copyBean(bean);
                beans.add(copy);
                beanTag.add(bean);
                beanBank.add(copy);
            } else {
                Bean preBeanTag = (Bean) beanTag.get(beanTag.size() - 1);
                Bean preBeanBank = (Bean) beanBank.get(beanBank.size() - 1);
                boolean settag = true;

                // Only the latest header's day is compared, so records must arrive grouped by day
                // to get one header per day.
                if (CommonUtils.isSameDay(preBeanTag.inspect_at, bean.inspect_at)) {
                    settag = false;

                    // Merging compares with the last row only, so two records of the same category
                    // merge only when no other category lies between them. Example: ids 7 and 9,
                    // names rice and egg, energies 120 and 80 become id "7,9", name "rice,egg" and
                    // energy "200". An empty energy counts as 0, and a non-numeric one makes
                    // parseInt throw.
                    if (TextUtils.equals(preBeanBank.category, bean.category)) {
                        preBeanBank.id += "," + bean.id;
                        preBeanBank.food_name += "," + bean.food_name;
                        int energy1 = TextUtils.isEmpty(preBeanBank.energy) ? 0 : Integer.parseInt(preBeanBank.energy);
                        int energy2 = TextUtils.isEmpty(bean.energy) ? 0 : Integer.parseInt(bean.energy);
                        preBeanBank.energy = (energy1 + energy2) + "";
                    } else {
                        // A new category on the same day adds the record itself as a row. Its tag
                        // stays null and it is not in beanTag, so the adapter draws it as a meal
                        // row.
                        beanBank.add(bean);
                        beans.add(bean);
                    }
                }
                // A new day gets the same header-plus-copy pair as the first record.
                if (settag) {
                    bean.tag = "Tag";
                    beans.add(bean);
                    beanBank.add(bean);
                    Bean copy = copyBean(bean);
                    beans.add(copy);
                    beanTag.add(bean);
                    beanBank.add(copy);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The copy is the meal row shown under the header. Because it is a separate object, merging
     * into it leaves the header's fields unchanged, and it is never found in beanTag.
     */
    public Bean copyBean(Bean bean) {
        Bean bean1 = new Bean();
        bean1.id = bean.id;
        bean1.category = bean.category;
        bean1.created_at = bean.created_at;
        bean1.diet_log_id = bean.diet_log_id;
        bean1.energy = bean.energy;
        bean1.food_id = bean.food_id;
        bean1.food_name = bean.food_name;
        bean1.unit_id = bean.unit_id;
        bean1.unit_name = bean.unit_name;
        bean1.weight = bean.weight;
        bean1.inspect_at = bean.inspect_at;
        bean1.tag = "normal";
        return bean1;
    }

    public static FoodRecordPage newInstance(Context context, int layoutResId) {
        FoodRecordPage BP = new FoodRecordPage();
        Bundle b = new Bundle(1);
        b.putInt("layoutResId", layoutResId);
        BP.setArguments(b);
        // The context is assigned inside a static factory, so the last page created sets it for
        // all pages, until a page resumes and sets its own activity (BasePage.onResume).
        mcontext = context;
        return BP;
    }

    @Override
    public View onCreateView(LayoutInflater arg0, final ViewGroup arg1, Bundle arg2) {
        view = super.onCreateView(arg0, arg1, arg2);
        return view;
    }

    @Override
    protected void loadFinish(Cursor arg0) {

    }

    @Override
    protected void loadReset() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_suggest:
                // With strict mode on, the food help screen opens; otherwise a self-test dialog is
                // shown.
                if (TangApp.enableStrictMode) {
                    Intent foodSug = new Intent(mcontext, HelpBloodfoodActivity.class);
                    mcontext.startActivity(foodSug);
                } else {
                    new SelfTestDialog(mcontext, R.style.self_test_dialog).show();
                }
                break;

            case R.id.btn_date_start:
                PopupCalendar pc = new PopupCalendar(mcontext, new PopupCalendar.OnDateSelectListener() {
                    @Override
                    public void onDateSelect(String date) {
                        // The first bean with the chosen date is that day's header, since a header
                        // is always added before its rows; the list scrolls to it, and a toast
                        // appears when no bean matches.
                        int i = -1;
                        for (Object b : beans) {
                            Bean bean = (Bean) b;
                            if (TextUtils.equals(CommonUtils.getDatePart(bean.inspect_at), date)) {
                                i = beans.indexOf(b);
                                break;
                            }
                        }
                        if (i >= 0) {
                            listView.setSelection(i);
                        } else {
                            ToastUtils.show(mcontext, "未找到该日期数据");
                        }
                    }
                });
                pc.showPopupCalendar(tv_date_start);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (beans != null && beans.size() > i) {
            Bean bean = (Bean) beans.get(i);
            // A row's id may be a comma-joined list from merging. Each id is mapped back to its
            // Food, and ids without one are skipped.
            String[] split = bean.id.split(",");
            if (split != null) {
                List<Food> mFoods = new ArrayList<Food>();
                for (String s : split) {
                    Food f = (Food) mFoodList.get(s);
                    if (f != null)
                        mFoods.add(f);
                }

                if (mFoods.size() > 0) {
                    // The foods reach the editor through a static field on FoodChooseFragment, not
                    // the intent. The editor opens with request code 100, the row's category
                    // parsed as an integer, and edit set to true.
                    FoodChooseFragment.sFoodList = mFoods;
                    ((Activity) mcontext).startActivityForResult(new Intent(mcontext, FoodDetailActivity.class)
                            .putExtra("category", Integer.parseInt(bean.category))
                            .putExtra("edit", true)
                            , 100);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
        // Deletes every record merged into the row in one request, then reloads the whole log on
        // success instead of editing the lists in place.
        DialogHelper.createAlertDialog(mContext, "提示", getString(R.string.are_you_sure_to_delete_duplicate_record), "确定", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                    if (beans != null && beans.size() > position) {
                        Bean bean = (Bean) beans.get(position);
                        // A row with an empty id sends no request.
                        if (!TextUtils.isEmpty(bean.id)) {
                            Map map = new HashMap();
                            map.put("user_session_key", UserManager.getSessionKey());
                            map.put("id", bean.id);
                            TangApi.sendJsonRequest(mcontext, "https://api.example/im/api/v1/evaluate/delete_diet_log.json",
                                    map, onGroupDeleteSuccessListener
                            );
                        }
                    }
                }

            }
        });
        return true;
    }

    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            if (isSuccess(jsonObject)) {
                // The map is replaced rather than cleared, so foods of deleted records drop out.
                // optString yields an empty string for a missing field.
                mFoodList = new HashMap();
                JSONArray data = jsonObject.optJSONArray("data");
                ArrayList foods = new ArrayList();
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject o = data.optJSONObject(i);
                        Bean bean = new Bean();
                        bean.created_at = o.optString("created_at");
                        bean.diet_log_id = o.optString("diet_log_id");
                        bean.id = o.optString("id");
                        bean.energy = o.optString("energy");
                        bean.category = o.optString("category");
                        bean.food_id = o.optString("food_id");
                        bean.food_name = o.optString("food_name");
                        bean.unit_id = o.optString("unit_id");
                        bean.unit_name = o.optString("unit_name");
                        bean.weight = o.optString("weight");
                        bean.inspect_at = o.optString("inspect_at");
                        foods.add(bean);

                        //food
                        Food food = new Food();
                        food.id = bean.food_id;
                        food.record_id = bean.id;
                        food.logId = bean.diet_log_id;
                        food.realWeight = bean.weight;
                        food.unit_id = bean.unit_id;
                        food.name = bean.food_name;
                        food.cal = bean.energy;
                        // Keyed by record id, the same ids that merged rows join with commas; a
                        // repeated id keeps the later record.
                        mFoodList.put(food.record_id, food);
                    }
                }
                updateViews(foods);
            }
        }
    };

    Response.Listener<JSONObject> onGroupDeleteSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            if (isSuccess(jsonObject)) {
                // Reloads only the log; the goal bounds stay as already fetched.
                doCommandGetLog();
            }
        }
    };

    private void notifyDataSetChanged() {
        // The adapter is created once and wraps the beans and beanTag lists themselves, so later
        // calls only need notifyDataSetChanged after updateViews refills them.
        if (adapter == null) {
            adapter = new GroupListAdapter(mcontext, beans, beanTag);
            listView.setAdapter(adapter);
            listView.setDividerHeight(0);
            listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

                @Override
                public void onLoadMore() {
                    page = page + 1;
                    listView.onLoadMoreComplete();
                }
            });
            listView.setOnItemLongClickListener(this);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshListView() {
        beans.clear();
        beanTag.clear();
    }

    final void doCommandGetLog() {
        Map map = new HashMap();
        CommonUtils.getNextDay(currentDate);
        map.put("user_session_key", UserManager.getSessionKey());
        map.put("type", "1");
        TangApi.sendJsonRequest(mcontext, "https://api.example/im/api/v1/evaluate/get_diet_log.json",
                map, onSuccessListener
        );
    }

    /**
     * One diet log record, with every field held as a string from the JSON. tag is Tag for a day
     * header, normal for its copied first row, and null for other rows.
     */
    static class Bean {
        String category;
        String created_at;
        String diet_log_id;
        String food_id;
        String food_name;
        String energy;
        String id;
        String unit_id;
        String weight;
        String unit_name;
        String inspect_at;
        String tag;
    }

    /**
     * Draws header and meal rows from one list, telling them apart by membership in the header
     * list it shares with the page.
     */
    static class GroupListAdapter extends ArrayAdapter {

        private List listTag = null;// 标志头部日期对象

        public GroupListAdapter(Context context, List objects, List bT) {
            super(context, 0, objects);
            this.listTag = bT;
        }

        @Override
        public boolean isEnabled(int position) {
            Object o = getItem(position);
            // contains compares with equals, which Bean does not override, so only the header
            // objects themselves match, never their copies.
            if (listTag.contains(o)) {
                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bean bean = (Bean) this.getItem(position);
            final View view;
            if (listTag.contains(bean) && TextUtils.equals(bean.tag, "Tag")) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_time, null);
                // The first header hides its blackhole view.
                if (position == 0) {
                    view.findViewById(R.id.blackhole).setVisibility(View.GONE);
                }
                TextView tv_day = ((TextView) view.findViewById(R.id.tv_day));
                tv_day.setText(CommonUtils.getDay(bean.inspect_at));

                TextView tv_month = ((TextView) view.findViewById(R.id.tv_month));
                tv_month.setText(CommonUtils.getMonth(bean.inspect_at));
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_food_record, null);
                ((TextView) view.findViewById(R.id.blood_food_listview_time)).setText(CommonUtils.getTimePart(bean.inspect_at));
                TextView tv_type = (TextView) view.findViewById(R.id.blood_food_listview_type);
                String category = "";
                // The category must parse as an integer. Values 0 to 5 map to breakfast, morning
                // snack, lunch, afternoon snack, dinner and late-night snack; any other value
                // leaves the label empty.
                switch (Integer.parseInt(bean.category)) {
                    case 0:
                        category = "早餐";
                        break;
                    case 1:
                        category = "上午加餐";
                        break;
                    case 2:
                        category = "中餐";
                        break;
                    case 3:
                        category = "下午加餐";
                        break;
                    case 4:
                        category = "晚餐";
                        break;
                    case 5:
                        category = "宵夜";
                        break;
                }
                tv_type.setText(category);
                ((TextView) view.findViewById(R.id.blood_food_listview_foodname)).setText(bean.food_name);
                ImageView iv = (ImageView) view.findViewById(R.id.blood_food_listview_tag);

                TextView textView = (TextView) view.findViewById(R.id.blood_food_listview_glucose_value);

                int energy = TextUtils.isEmpty(bean.energy) ? 0 : Integer.parseInt(bean.energy);
                // The range is inclusive at both ends. With bounds 100 and 500, an energy of 300
                // is green, 80 gets grey text and 600 gets red text, and both out-of-range values
                // show a red circle.
                if (energy >= energy_min && energy <= energy_max) {
                    textView.setTextColor(TangApp.context.getResources().getColor(R.color.common_gray_green));
                    iv.setImageResource(R.drawable.green_circle);
                } else {
                    if (energy < energy_min) {
                        textView.setTextColor(TangApp.context.getResources().getColor(R.color.common_grey));
                    } else {
                        textView.setTextColor(TangApp.context.getResources().getColor(R.color.common_red));
                    }
                    iv.setImageResource(R.drawable.red_circle);
                }

                textView.setText(bean.energy);

            }

            return view;
        }
    }
}
