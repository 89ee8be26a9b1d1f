/*
 * Shows a user's blood-pressure log as a list grouped by day, and colors each reading against
 * reference ranges fetched from the server. Loading runs in a fixed order. initData requests the
 * reference goals, and their listener stores them in four static thresholds before calling
 * doCommandGetLog. That listener parses the records into Bean objects and hands them to
 * updateViews. updateViews rebuilds the shared beans and beanTag lists with a header entry before
 * each new day, and GroupListAdapter reads the thresholds to color the rows. A long press confirms
 * and deletes a record, which triggers a full reload.
 */
package cn.valrara.tangbang.fragment;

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

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.activity.HelpBloodpressureActivity;
import cn.valrara.tangbang.activity.NewBloodPressureActivity;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.LoadMoreListView;
import cn.valrara.tangbang.widget.PopupCalendar;
import cn.valrara.tangbang.widget.SelfTestDialog;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BloodPressurePage extends BasePage {
    /**
     * Rows the list shows, in display order: each day's header entry, its "normal" copy, then any
     * further records of that day. The adapter is built on this same list, so it must be cleared
     * and refilled in place, never replaced.
     */
    ArrayList beans = new ArrayList();
    /**
     * The header entries only, in the order their days first appeared. The adapter uses identity
     * membership in this list to tell header rows from readings, because Bean does not override
     * equals.
     */
    private ArrayList beanTag = new ArrayList();
    private BloodPressurePage.GroupListAdapter adapter = null;
    /**
     * Handles the reference-goal reply. Each threshold keeps its previous value when its key is
     * missing, and the log request is sent only after a successful reply. The thresholds must
     * therefore be in place before any row is colored.
     */
    Response.Listener<JSONObject> onRefGoalSuccessListener = new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject response) {
            if(BloodPressurePage.this.isSuccess(response)) {
                JSONObject temp = response.optJSONObject("data");
                if(temp != null) {
                    BloodPressurePage.systolic_pressure_min = temp.optInt("systolic_pressure_min", BloodPressurePage.systolic_pressure_min);
                    BloodPressurePage.systolic_pressure_max = temp.optInt("systolic_pressure_max", BloodPressurePage.systolic_pressure_max);
                    BloodPressurePage.diastolic_pressure_min = temp.optInt("diastolic_pressure_min", BloodPressurePage.diastolic_pressure_min);
                    BloodPressurePage.diastolic_pressure_max = temp.optInt("diastolic_pressure_max", BloodPressurePage.diastolic_pressure_max);
                }

                BloodPressurePage.this.doCommandGetLog();
            }

        }
    };
    /**
     * The thresholds are static, so every instance of the page and the static adapter read the
     * same values. They start at 0 until the first successful goal reply.
     */
    static int systolic_pressure_min;
    static int systolic_pressure_max;
    static int diastolic_pressure_min;
    static int diastolic_pressure_max;
    /**
     * Turns the data array into Beans, keeping the server's order, and passes them to updateViews.
     * A missing array gives an empty list, which shows the empty-state tip.
     */
    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject jsonObject) {
            if(BloodPressurePage.this.isSuccess(jsonObject)) {
                JSONArray data = jsonObject.optJSONArray("data");
                ArrayList list = new ArrayList();
                if(data != null) {
                    for(int temp = 0; temp < data.length(); ++temp) {
                        JSONObject item = data.optJSONObject(temp);
                        BloodPressurePage.Bean bean = BloodPressurePage.this.new Bean();
                        bean.created_at = item.optString("created_at");
                        bean.id = item.optString("id");
                        bean.category = item.optString("category");
                        bean.inspect_at = item.optString("inspect_at");
                        bean.diastolic = item.optString("diastolic");
                        bean.systolic = item.optString("systolic");
                        bean.user_id = item.optString("user_id");
                        list.add(bean);
                    }
                }

                BloodPressurePage.this.updateViews(list);
            }

        }
    };
    /**
     * The record chosen for deletion, kept so the delete reply knows which entry to remove.
     */
    BloodPressurePage.Bean curBean;
    private RelativeLayout tv_date_start;
    /**
     * On success, removes the first entry identical to curBean and then reloads goals and log
     * through initData. The list is rebuilt from the server anyway, so the local removal matters
     * only until the reload arrives.
     */
    Response.Listener<JSONObject> onDeleteSuccessListener = new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject jsonObject) {
            if(BloodPressurePage.this.isSuccess(jsonObject) && BloodPressurePage.this.beans != null) {
                BloodPressurePage.this.beans.remove(BloodPressurePage.this.curBean);
                BloodPressurePage.this.initData();
            }

        }
    };

    /**
     * Sends only the session key, so the server decides which records and which order come back.
     */
    final void doCommandGetLog() {
        HashMap conditions = new HashMap();
        CommonUtils.getNextDay(this.currentDate);
        conditions.put("user_session_key", UserManager.getSessionKey());
        TangApi.sendJsonRequest(this.mcontext, "https://api.health.example/im/api/v1/evaluate/get_pressure_log.json", conditions, this.onSuccessListener);
    }

    /**
     * mcontext is assigned inside a static method, so it is a shared field and every page created
     * here uses the latest context passed in. The layout id goes into the arguments for the base
     * class.
     */
    public static BloodPressurePage newInstance(Context context, int layoutResID) {
        BloodPressurePage f = new BloodPressurePage();
        Bundle args = new Bundle(1);
        args.putInt("layoutResId", layoutResID);
        f.setArguments(args);
        mcontext = context;
        return f;
    }

    /**
     * This page does not use a loader. Its data comes through the Volley listeners above, so these
     * callbacks do nothing and createLoader returns null.
     */
    protected void loadReset() {
    }

    protected void loadFinish(Cursor cursor) {
    }

    protected Loader createLoader(int id, Bundle args) {
        return null;
    }

    /**
     * Builds the adapter and list listeners on the first call only. Later calls just notify the
     * existing adapter, which holds the same beans list that updateViews refilled.
     */
    private void notifyDataSetChanged() {
        if(this.adapter == null) {
            this.adapter = new GroupListAdapter(this.mcontext, this.beans, this.beanTag);
            this.listView.setAdapter(this.adapter);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Header entries carry tag "Tag" and open nothing. Reading rows pass their
                    // fields to the edit screen as string extras.
                    if(!TextUtils.equals(((BloodPressurePage.Bean)BloodPressurePage.this.beans.get(position)).tag, "Tag")) {
                        Intent intent = new Intent(BloodPressurePage.this.mcontext, NewBloodPressureActivity.class);
                        intent.putExtra("id", ((BloodPressurePage.Bean)BloodPressurePage.this.beans.get(position)).id);
                        intent.putExtra("category", ((BloodPressurePage.Bean)BloodPressurePage.this.beans.get(position)).category);
                        intent.putExtra("systolic", ((BloodPressurePage.Bean)BloodPressurePage.this.beans.get(position)).systolic);
                        intent.putExtra("diastolic", ((BloodPressurePage.Bean)BloodPressurePage.this.beans.get(position)).diastolic);
                        intent.putExtra("inspect_at", ((BloodPressurePage.Bean)BloodPressurePage.this.beans.get(position)).inspect_at);
                        BloodPressurePage.this.mcontext.startActivity(intent);
                    }

                }
            });
            this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                // The row position is captured as final so that the dialog callback can look up
                // the record after the user confirms. The request is sent only for the positive
                // button.
                public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                    DialogInterface.OnClickListener dialog_listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                HashMap conditions = new HashMap();
                                conditions.put("user_session_key", UserManager.getSessionKey());
                                conditions.put("id", ((BloodPressurePage.Bean)BloodPressurePage.this.beans.get(position)).id);
                                BloodPressurePage.this.curBean = (BloodPressurePage.Bean)BloodPressurePage.this.beans.get(position);
                                TangApi.sendJsonRequest(BloodPressurePage.this.mcontext, "https://api.health.example/im/api/v1/evaluate/delete_pressure_log.json", conditions, BloodPressurePage.this.onDeleteSuccessListener);
                            }

                        }
                    };
                    DialogHelper.createAlertDialog(BloodPressurePage.this.mContext, "\u63d0\u793a", BloodPressurePage.this.getString(2131427532), "\u786e\u5b9a", dialog_listener);
                    return true;
                }
            });
            this.listView.setDividerHeight(0);
            // The page counter only advances and the footer is closed at once. Nothing is fetched
            // here, because the full log already arrives in one response.
            this.listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                public void onLoadMore() {
                    ++BloodPressurePage.this.page;
                    BloodPressurePage.this.listView.onLoadMoreComplete();
                }
            });
        } else {
            this.adapter.notifyDataSetChanged();
        }

    }

    private void refreshListView() {
        this.beans.clear();
        this.beanTag.clear();
    }

    /**
     * Rebuilds the display lists from scratch. Take records A (day 1, 8:00), B (day 1, 9:00) and C
     * (day 2): beans becomes [A as header, copy of A, B, C as header, copy of C] and beanTag
     * becomes [A, C]. Records are compared only with the last header's day, so a day that
     * reappears later in the input gets a second header.
     */
    final void updateViews(Object result) {
        ArrayList resultBeans = (ArrayList)result;
        this.beans.clear();
        this.beanTag.clear();
        FrameLayout tip = (FrameLayout)this.view.findViewById(2131296807);
        // With no records the tip is stretched to the display height and registered as the list's
        // empty view.
        if(resultBeans.size() == 0) {
            tip.setVisibility(View.VISIBLE);
            tip.setMinimumHeight(((WindowManager)this.mcontext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight());
            this.listView.setEmptyView(tip);
        } else {
            tip.setVisibility(View.GONE);
        }

        Iterator iterator = resultBeans.iterator();

        // Each new day gets a header entry ("Tag") followed by a normal copy of the same record
        while(iterator.hasNext()) {
            Bean bean = (Bean)iterator.next();
            // The first record always starts a group, because there is no previous header to
            // compare it with.
            if(this.beanTag.isEmpty()) {
                bean.tag = "Tag";
                this.beans.add(bean);
                Bean b = this.copyBean(bean);
                this.beans.add(b);
                this.beanTag.add(bean);
            } else if(CommonUtils.isSameDay(((Bean)this.beanTag.get(this.beanTag.size() - 1)).inspect_at, bean.inspect_at)) {
                // Records of the same day are added as they are, leaving tag null, so they render
                // as readings.
                this.beans.add(bean);
            } else {
                bean.tag = "Tag";
                this.beans.add(bean);
                Bean b1 = this.copyBean(bean);
                this.beans.add(b1);
                this.beanTag.add(bean);
            }
        }

        this.notifyDataSetChanged();
    }

    /**
     * Makes the reading row that follows a header. A separate object is needed because the header
     * object itself is in beanTag and would render as a header. The copy gets tag "normal", so it
     * is not in beanTag and shows as a reading.
     */
    public Bean copyBean(Bean bean) {
        Bean cBean = this.new Bean();
        cBean.category = bean.category;
        cBean.created_at = bean.created_at;
        cBean.diastolic = bean.diastolic;
        cBean.id = bean.id;
        cBean.inspect_at = bean.inspect_at;
        cBean.systolic = bean.systolic;
        cBean.tag = "normal";
        cBean.user_id = bean.user_id;
        return cBean;
    }

    /**
     * Starts the whole load chain: goals first, then the log from the goal listener. Delete also
     * calls this, so the thresholds are fetched again as well.
     */
    public void initData() {
        HashMap conditions = new HashMap();
        conditions.put("user_session_key", UserManager.getSessionKey());
        conditions.put("item", "pressure");
        TangApi.sendJsonRequest(this.mcontext, "https://api.health.example/im/api/v1/tang/info/ref_goal.json", conditions, this.onRefGoalSuccessListener);
        this.currentDate = CommonUtils.formatToday("yyyy-MM-dd");
        this.startDate = "1970-01-01";
    }

    /**
     * Inflates the page's own layout, wires the date picker and suggestion buttons to onClick, and
     * starts loading.
     */
    public void initView() {
        this.view = View.inflate(this.mcontext, 2130903151, (ViewGroup)null);
        this.listView = (LoadMoreListView)this.view.findViewById(2131296806);
        this.tv_date_start = (RelativeLayout)this.view.findViewById(2131296804);
        this.tv_date_start.setOnClickListener(this);
        this.tv_suggest = (RelativeLayout)this.view.findViewById(2131296802);
        this.tv_suggest.setOnClickListener(this);
        this.initData();
    }

    public void onClick(View v) {
        switch(v.getId()) {
            default:
                break;
            // The strict-mode flag decides between the self-test dialog and the help screen.
            case 2131296802:
                if(!TangApp.enableStrictMode) {
                    new SelfTestDialog(this.mcontext, 2131099670).show();
                } else {
                    Intent l = new Intent(this.mcontext, HelpBloodpressureActivity.class);
                    this.mcontext.startActivity(l);
                }
                break;
            case 2131296804:
                // Jumps to the first row whose date part matches the picked date. Headers come
                // before their day's readings, so a match scrolls to the day header. A toast is
                // shown when no row matches.
                PopupCalendar pc = new PopupCalendar(this.mcontext, new PopupCalendar.OnDateSelectListener() {
                    public void onDateSelect(String date) {
                        int tag = -1;
                        Iterator p = BloodPressurePage.this.beans.iterator();

                        while(p.hasNext()) {
                            Bean bean = (Bean)p.next();
                            if(TextUtils.equals(CommonUtils.getDatePart(bean.inspect_at), date)) {
                                tag = BloodPressurePage.this.beans.indexOf(bean);
                                break;
                            }
                        }

                        if(tag >= 0) {
                            BloodPressurePage.this.listView.setSelection(tag);
                        } else {
                            ToastUtils.show(BloodPressurePage.this.mcontext, "\u672a\u627e\u5230\u8be5\u65e5\u671f\u6570\u636e");
                        }

                    }
                });
                pc.showPopupCalendar(this.tv_date_start);
        }

    }

    /**
     * The view from the base class is replaced by the one initView inflates, and that inflated
     * view is what gets returned.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = super.onCreateView(inflater, container, savedInstanceState);
        this.initView();
        return this.view;
    }

    /**
     * Static, so it reads the page's thresholds only through the static fields. It shares beans
     * and listTag by reference with the page.
     */
    static class GroupListAdapter extends ArrayAdapter<Bean> {
        private List listTag = null;

        public GroupListAdapter(Context context, List bns, List tags) {
            super(context, 0, bns);
            this.listTag = tags;
        }

        /**
         * Header rows are disabled, so they cannot be clicked like a reading.
         */
        public boolean isEnabled(int position) {
            return !this.listTag.contains(this.getItem(position))?super.isEnabled(position):false;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            // A row is drawn as a header only when it is in the tag list and is tagged "Tag". The
            // "normal" copy and same-day records fall through to the reading layout.
            if(this.listTag.contains(this.getItem(position)) && TextUtils.equals(((Bean)this.getItem(position)).tag, "Tag")) {
                view = LayoutInflater.from(this.getContext()).inflate(2130903213, (ViewGroup)null);
                ((TextView)view.findViewById(2131297023)).setText(CommonUtils.getDay(((Bean)this.getItem(position)).inspect_at));
                ((TextView)view.findViewById(2131297016)).setText(CommonUtils.getMonth(((Bean)this.getItem(position)).inspect_at));
                // Only the very first header hides this part of its layout.
                if(position == 0) {
                    view.findViewById(2131297014).setVisibility(View.GONE);
                }
            } else {
                view = LayoutInflater.from(this.getContext()).inflate(2130903208, (ViewGroup)null);
                ((TextView)view.findViewById(2131297013)).setText(CommonUtils.getTimePart(((Bean)this.getItem(position)).inspect_at));
                TextView layout = (TextView)view.findViewById(2131297015);
                TextView tv_status = (TextView)view.findViewById(2131297016);
                ImageView iv = (ImageView)view.findViewById(2131297012);
                // The stored strings go through stripDecimal and then Integer.parseInt, which
                // throws NumberFormatException if the result is not a plain integer.
                int diastolic = Integer.parseInt(CommonUtils.stripDecimal(((Bean)this.getItem(position)).diastolic));
                // Each value gets one of three colors: inside [min, max] inclusive, below min, or
                // above max. The icon first follows the diastolic value.
                if(diastolic >= BloodPressurePage.diastolic_pressure_min && diastolic <= BloodPressurePage.diastolic_pressure_max) {
                    tv_status.setTextColor(TangApp.app.getResources().getColor(2131230783));
                    iv.setImageResource(2130837591);
                } else {
                    if(diastolic < BloodPressurePage.diastolic_pressure_min) {
                        tv_status.setTextColor(TangApp.app.getResources().getColor(2131230782));
                    } else {
                        tv_status.setTextColor(TangApp.app.getResources().getColor(2131230784));
                    }

                    iv.setImageResource(2130838119);
                }

                tv_status.setText(String.valueOf(diastolic));
                int systolic = Integer.parseInt(CommonUtils.stripDecimal(((Bean)this.getItem(position)).systolic));
                // The systolic check can only turn the icon to the out-of-range image. With a
                // diastolic range of 60 to 90, a diastolic of 95 sets that image, and an in-range
                // systolic of 120 leaves it unchanged. So the in-range icon shows only when both
                // values are in range.
                if(systolic >= BloodPressurePage.systolic_pressure_min && systolic <= BloodPressurePage.systolic_pressure_max) {
                    layout.setTextColor(TangApp.app.getResources().getColor(2131230783));
                    if(diastolic >= BloodPressurePage.diastolic_pressure_min && diastolic <= BloodPressurePage.diastolic_pressure_max) {
                        iv.setImageResource(2130837591);
                    }
                } else {
                    if(systolic < BloodPressurePage.systolic_pressure_min) {
                        layout.setTextColor(TangApp.app.getResources().getColor(2131230782));
                    } else {
                        layout.setTextColor(TangApp.app.getResources().getColor(2131230784));
                    }

                    iv.setImageResource(2130838119);
                }

                layout.setText(String.valueOf(systolic));
            }

            return view;
        }
    }

    /**
     * Holds one log record as strings straight from the JSON. tag is "Tag" for a day header,
     * "normal" for a header's copy, and null for other readings of the same day.
     */
    class Bean {
        String id;
        String category;
        String systolic;
        String diastolic;
        String tag;
        String created_at;
        String inspect_at;
        String user_id;
    }
}
