/*
 * Shows the signed-in user's weight log as a list grouped by day, with delete and edit actions.
 * Creating the view inflates the layout and calls initData, which first fetches the reference
 * weight range. Only a successful range response triggers doCommandGetLog, which fetches the log,
 * keeps it in list and bulk-inserts the rows into the weight content provider. The cursor loader
 * reads those rows back. loadFinish passes list to updateViews, which groups it into beanTag, and
 * show then builds the adapter from beanTag, the range and the cursor. A successful delete clears
 * the grouped state and starts the whole chain again through initData.
 */
package cn.valrara.tangbang.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.adapter.WeightRecordExpandableAdapter;
import cn.valrara.tangbang.activity.HelpBloodweightActivity;
import cn.valrara.tangbang.activity.NewWeightActivity;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.WeightBean;
import cn.valrara.tangbang.model.WeightBeanTag;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.PopupCalendar;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests and dialogs use the mcontext that newInstance sets, so newInstance must run before the
 * view is created.
 */
public class WeightRecordPageNEW extends BasePage {
    private Context context;
    ArrayList beanTag = new ArrayList();
    ArrayList beans = new ArrayList();
    ArrayList list;
    /**
     * These are static, so every instance of this page shares the last range received; both start
     * at 0 until a response supplies them.
     */
    static float weigh_min;
    static float weigh_max;
    ExpandableListView expandlistView;
    private WeightRecordExpandableAdapter statusAdapter;
    private RelativeLayout tv_date_start;
    private static final String TAG = "weightpage";
    WeightBean curBean;

    /**
     * 获取体重参考范围
     */
    Response.Listener onRefGoalSuccessListener = new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject response) {
            if (isSuccess(response)) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    // optDouble falls back to the current value, so a missing key keeps the
                    // previous bound instead of resetting it.
                    weigh_min = (float) data.optDouble("weigh_min", weigh_min);
                    weigh_max = (float) data.optDouble("weigh_max", weigh_max);
                }

                // Chaining the log request here means the log is only fetched after the range
                // request succeeds; a failed range response leaves the list unloaded.
                doCommandGetLog();
            }
        }
    };

    /**
     * 成功获取体重记录
     */
    Response.Listener onSuccessListener = new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject response) {
            if (isSuccess(response)) {
                JSONArray array = response.optJSONArray("data");
                // A new list replaces the old one on every response; it stays null until the first
                // successful response, which loadFinish relies on.
                list = new ArrayList();
                WeightBean bean;
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        bean = new WeightBean();
                        bean.created_at = obj.optString("created_at");
                        bean.id = obj.optString("id");
                        bean.inspect_at = obj.optString("inspect_at");
                        bean.user_id = obj.optString("user_id");
                        bean.value = obj.optString("value");
                        list.add(bean);
                    }
                }

                // 更新体重数据
                ContentValues[] scontentValues = new ContentValues[list.size()];
                // One ContentValues is built per array element, the same count as list, so the
                // array is filled exactly; when data is null, an empty array is inserted.
                if (array != null) {
                    setContentValue(scontentValues, 0, array, true);// 设置value
                }
                try {
                    // 更新
                    mcontext.getContentResolver().bulkInsert(ProviderContract.Weight.contentUri, scontentValues);
                } catch (Exception e) {
                    // Any provider failure is printed and swallowed, so the list in memory is
                    // still used by the next loadFinish.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sends only the session key; the server decides which records belong to the user.
     */
    final void doCommandGetLog() {
        Map map = new HashMap();
        CommonUtils.getNextDay(currentDate);
        map.put("user_session_key", UserManager.getSessionKey());
        String url = "https://api.healthlog.example/im/api/v1/evaluate/get_weight_log.json";
        TangApi.sendJsonRequest(mcontext, url, map, onSuccessListener);
    }

    public static WeightRecordPageNEW newInstance(Context context, int layoutResId) {
        WeightRecordPageNEW pageFragment = new WeightRecordPageNEW();
        Bundle bundle = new Bundle(1);
        bundle.putInt("layoutResId", layoutResId);
        pageFragment.setArguments(bundle);

        // The context is stored in the shared mcontext field, not in the fragment arguments, so it
        // is set on every instance from this one call.
        mcontext = context;
        return pageFragment;
    }

    /**
     * 将体重记录转换为ContentValues
     */
    final void setContentValue(ContentValues[] scontentValues, int start, JSONArray array, boolean is_msg) {
        // The start argument offsets where rows land in the target array; with start 0 and three
        // records, slots 0 to 2 are filled with sort values 1 to 3.
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            ContentValues contentValues = new ContentValues();
            contentValues.put("weight_id", obj.optString("id"));
            contentValues.put("weight_user_id", obj.optString("user_id"));
            contentValues.put("created_at", obj.optString("created_at"));
            contentValues.put("inspect_at", obj.optString("inspect_at"));
            contentValues.put("value", obj.optString("value"));
            // sort is the 1-based position in server order, and the loader orders by it ascending,
            // so cursor rows follow the order the server returned.
            contentValues.put("sort", i + 1);
            scontentValues[i + start] = contentValues;
        }
    }

    /**
     * 更新主页面的视图
     */
    private void updateViews(Object data) {
        // Rebuilds beanTag from scratch on each call; beans is replaced with a new list so groups
        // from an earlier pass do not receive new records.
        ArrayList list = (ArrayList) data;
        beanTag.clear();
        beans = new ArrayList();

        FrameLayout empty = (FrameLayout) view.findViewById(R.id.empty);
        if (list.size() == 0) {
            empty.setVisibility(View.VISIBLE);
            WindowManager wm = (WindowManager) mcontext.getSystemService(Context.WINDOW_SERVICE);
            // Uses the screen height as the empty view's minimum height so the placeholder fills
            // the page.
            int w_screen = wm.getDefaultDisplay().getHeight();
            empty.setMinimumHeight(w_screen);
            expandlistView.setEmptyView(empty);
        } else {
            empty.setVisibility(View.GONE);
        }

        // Example with days A, A, B: record 0 opens the group, record 1 joins it, and record 2
        // closes a tag labelled with day A and opens a new group. Because record 2 is last, a
        // second tag for day B is added.
        for (int i = 0; i < list.size(); i++) {
            WeightBeanTag WeightBeanTag = new WeightBeanTag();
            WeightBean weight = (WeightBean) list.get(i);

            // Records are grouped by adjacency: CommonUtils.isSameDay on the previous and current inspect_at decides
            // whether the record joins the open group or closes it.
            if (beans.isEmpty()) {
                beans.add(weight);
            } else {
                WeightBean weight1 = (WeightBean) beans.get(beans.size() - 1);
                if (CommonUtils.isSameDay(weight1.inspect_at, weight.inspect_at)) {
                    beans.add(weight);
                } else {
                    // The closed tag takes its day, month and inspect_at from the previous record,
                    // which belongs to the group being closed, not from the record that starts the
                    // next one.
                    WeightBeanTag.setDay(CommonUtils.getDay(weight1.inspect_at));
                    WeightBeanTag.setMoonth(CommonUtils.getMonth(weight1.inspect_at));
                    WeightBeanTag.setinspect_at(weight1.inspect_at);
                    WeightBeanTag.setTwoList(beans);
                    beanTag.add(WeightBeanTag);
                    beans.clear();
                    beans.add(weight);
                }
            }

            // The last record never meets a different day, so its open group is closed here; a
            // single record produces exactly one tag.
            if (i == list.size() - 1) {
                WeightBeanTag WeightBeanTag1 = new WeightBeanTag();
                WeightBeanTag1.setDay(CommonUtils.getDay(weight.inspect_at));
                WeightBeanTag1.setMoonth(CommonUtils.getMonth(weight.inspect_at));
                WeightBeanTag1.setinspect_at(weight.inspect_at);
                WeightBeanTag1.setTwoList(beans);
                beanTag.add(WeightBeanTag1);
            }
        }

        show();
    }

    /**
     * 创建loader
     */
    @Override
    protected Loader<Cursor> createLoader(int paramInt, Bundle paramBundle) {
        Uri uri = ProviderContract.Weight.contentUri;
        // Only rows whose weight_user_id equals the user id are loaded, in sort order.
        return new CursorLoader(getActivity(), uri, null, "weight_user_id=? ", new String[]{UserManager.getUserId()}, "sort ASC ");
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        // Only the ref_goal request starts here; the log request follows in its listener.
        Map map = new HashMap();
        map.put("user_session_key", UserManager.getSessionKey());
        map.put("item", "weight");

        String url = "https://api.healthlog.example/im/api/v1/tang/info/ref_goal.json";
        TangApi.sendJsonRequest(mcontext, url, map, onRefGoalSuccessListener);

        // currentDate is today in yyyy-MM-dd form and startDate is fixed at 1970-01-01; both are
        // stored on the page for later use.
        currentDate = CommonUtils.formatToday("yyyy-MM-dd");
        startDate = "1970-01-01";
    }

    /**
     * 初始化view中的控件
     */
    @Override
    public void initView() {
        // The layout is inflated with mcontext, and the same context is kept in context for the
        // adapter built in show.
        view = View.inflate(mcontext, R.layout.page_weight, null);
        context = mcontext;
        expandlistView = (ExpandableListView) view.findViewById(R.id.expand_listview);
        initData();
    }

    /**
     * loader加载数据完成后回调函数
     */
    @Override
    protected void loadFinish(Cursor data) {
        // The cursor is always kept, but the list is only redrawn once the log response has set
        // list; an earlier load just stores the cursor.
        mCursornew = data;
        if (list != null) {
            updateViews(list);
        }
    }

    /**
     * loader重置回调函数
     */
    @Override
    protected void loadReset() {
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View paramView) {
        switch (paramView.getId()) {
            case R.id.tv_suggest:
                Intent intent = new Intent(mcontext, HelpBloodweightActivity.class);
                mcontext.startActivity(intent);
                break;
            case R.id.tv_date_start:
                PopupCalendar popupCalendar = new PopupCalendar(mcontext, new PopupCalendar.OnDateSelectListener() {
                    public void onDateSelect(String date) {
                        // pos stays -1 when no group matches, which selects the toast branch
                        // below.
                        int pos = -1;

                        // 遍历 beanTag 找出匹配的位置
                        for (Iterator iteratorc = beanTag.iterator(); iteratorc.hasNext(); ) {
                            WeightBeanTag tag = (WeightBeanTag) iteratorc.next();
                            // A group is matched by its first record only, after formatting its
                            // inspect_at with CommonUtils.getDatePart.
                            WeightBean foodrecord = (WeightBean) tag.getTwoList().get(0);
                            String day = foodrecord.inspect_at;
                            String day1 = CommonUtils.getDatePart(day);
                            if (TextUtils.equals(day1, date)) {
                                pos = beanTag.indexOf(tag);
                                break;
                            }
                        }

                        // setSelectedGroup scrolls the list to the matched day's group.
                        if (pos >= 0) {
                            expandlistView.setSelectedGroup(pos);
                        } else {
                            cn.valrara.tangbang.util.ToastUtils.show(mcontext, "未找到该日期数据");
                        }
                    }
                });

                popupCalendar.showPopupCalendar(tv_date_start);
                break;
            default:
                break;
        }
    }

    /**
     * 视图创建
     */
    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater,
                             ViewGroup paramViewGroup, Bundle paramBundle) {
        view = super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
        initView();
        return view;
    }


    /**
     * 填充listview的值
     */
    @SuppressWarnings("deprecation")
    public void show() {
        // The adapter gets the grouped list, the current static range and the latest loader
        // cursor, so show must follow updateViews and loadFinish.
        statusAdapter = new WeightRecordExpandableAdapter(context, beanTag, weigh_min, weigh_max, mCursornew);
        expandlistView.setDividerHeight(0);
        expandlistView.setAdapter(statusAdapter);
        expandlistView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition,
                                        final int childPosition, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
                builder.setMessage("您希望如何操作呢？").setCancelable(false).setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Map map = new HashMap();
                        map.put("user_session_key", UserManager.getSessionKey());
                        // The record is looked up again by the group and child positions captured
                        // when the dialog opened, so beanTag must not be rebuilt while the dialog
                        // is showing.
                        map.put("id", ((WeightBean) ((WeightBeanTag) beanTag.get(groupPosition)).getTwoList().get(childPosition)).id);
                        // 记录待删除项
                        curBean = (WeightBean) ((WeightBeanTag) beanTag.get(groupPosition)).getTwoList().get(childPosition);
                        String url = "https://api.healthlog.example/im/api/v1/evaluate/delete_weight_log.json";
                        TangApi.sendJsonRequest(mcontext, url, map, onDeleteSuccessListener);
                    }
                }).setNeutralButton("编辑", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // 进入编辑界面
                        Intent intent = new Intent(mcontext, NewWeightActivity.class);
                        // The editor receives the record's id, value and inspect_at as string
                        // extras.
                        intent.putExtra("id", ((WeightBean) ((WeightBeanTag) beanTag.get(groupPosition)).getTwoList().get(childPosition)).id);
                        intent.putExtra("value", ((WeightBean) ((WeightBeanTag) beanTag.get(groupPosition)).getTwoList().get(childPosition)).value);
                        intent.putExtra("inspect_at", ((WeightBean) ((WeightBeanTag) beanTag.get(groupPosition)).getTwoList().get(childPosition)).inspect_at);
                        mcontext.startActivity(intent);
                        dialog.cancel();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                // Returning false leaves the child click unconsumed after showing the dialog.
                return false;
            }
        });
        expandlistView.setGroupIndicator(null);
        // With a new adapter set, the count is taken before any group is expanded, and the bound
        // stays fixed while expandGroup adds child rows.
        int count = expandlistView.getCount();
        for (int i = 0; i < count; i++) {
            expandlistView.expandGroup(i);
        }
        expandlistView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming every group click keeps the expanded groups from being collapsed.
                return true;
            }
        });
        // The two header buttons are looked up and bound on every show call; their clicks are
        // handled by onClick above.
        tv_date_start = (RelativeLayout) view.findViewById(R.id.tv_date_start);
        tv_date_start.setOnClickListener(this);
        tv_suggest = (RelativeLayout) view.findViewById(R.id.tv_suggest);
        tv_suggest.setOnClickListener(this);
    }

    /**
     * 删除成功回调函数
     */
    Response.Listener onDeleteSuccessListener = new Response.Listener<JSONObject>() {
        // After a successful delete, clearing beans and beanTag and calling initData refetches the
        // range and the log, which redraws the page through the loader.
        public void onResponse(JSONObject response) {
            if (isSuccess(response)) {
                if (beans != null || beanTag != null) {
                    beans.clear();
                    beanTag.clear();
                    initData();
                }
            }
        }
    };
}
