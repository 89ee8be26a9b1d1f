/*
 * Shows a user's sport log as a list grouped by day, with one header row per day, a colour for
 * each entry's energy against a goal range, a calendar jump to a date, and deletion by long press.
 * initView wires the list and buttons and calls initData, which first requests the goal range. Its
 * listener stores sport_min and sport_max and only then calls doCommandGetLog. That request's
 * listener parses entries into Bean objects and hands them to updateViews, which fills the shared
 * beans and beanTag lists that the adapter reads. A successful delete clears both lists and
 * restarts the same request chain.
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

import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.HelpBloodsportsActivity;
import cn.valrara.tangbang.activity.SportDetailActivity;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.util.CommonUtils;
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
import java.util.Map;

public class SportsRecordPage extends BasePage {

    /**
     * Created on the first data arrival by notifyDataSetChanged and reused after that.
     */
    private GroupListAdapter adapter = null;
    /**
     * Rows in display order, holding both header beans (tag "Tag") and item beans; the adapter
     * wraps this same list object, so it must be cleared and refilled in place, never reassigned.
     */
    ArrayList beans = new ArrayList<>();
    /**
     * One header bean per day in insertion order; updateViews compares new entries only with the
     * last one, and the adapter uses membership here to tell header rows from item rows.
     */
    private ArrayList beanTag = new ArrayList();
    Bean curBean;
    RelativeLayout tv_date_start;
    /**
     * Goal range shared with the static adapter; both stay 0 until a goal response sets them, and
     * then only an energy of exactly 0 counts as in range.
     */
    static int sport_max;
    static int sport_min;
    
    /**
     * Sends only the session key; the response is parsed by onSuccessListener. It is called from
     * the goal listener, so the thresholds are set before any row is drawn.
     */
    final void doCommandGetLog() {
        Map params = new HashMap();
        CommonUtils.getNextDay(currentDate);

        params.put("user_session_key", UserManager.getSessionKey());

        TangApi.sendJsonRequest(mcontext, "https://api.healthapp.example/im/api/v1/evaluate/get_sport_log.json", params, onSuccessListener);
    }
    
    
    
    /**
     * Assigns the static mcontext field, which every instance shares, so all pages use the context
     * passed to the most recent call.
     */
    public static SportsRecordPage newInstance(Context context, int layoutResId) {
        Bundle args = new Bundle(1);
        args.putInt("layoutResId", layoutResId);
        SportsRecordPage f = new SportsRecordPage();
        f.setArguments(args);
        mcontext = context;
        return f;
    }

    private void notifyDataSetChanged() {
        if (adapter == null) {
            adapter = new GroupListAdapter(mcontext, beans, beanTag);
            listView.setAdapter(adapter);
            listView.setDividerHeight(0);
            listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                public void onLoadMore() {
                    SportsRecordPage.this.page += 1;
                    listView.onLoadMoreComplete();
                }
            });
        } else {
            // Later batches only need a notify, because the adapter already holds the beans list
            // and sees the appended rows.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears in place so the adapter's reference to beans stays valid.
     */
    private void refreshListView() {
        beans.clear();
        beanTag.clear();
    }

    /**
     * Expects tag to be an ArrayList of Bean. Entries must arrive with each day's entries next to
     * each other, because each bean is compared only with the latest header. For entries A1, A2 on
     * one day and B1 on the next, beans becomes A1 (Tag), A1 copy, A2, B1 (Tag), B1 copy, which is
     * five rows. If the days are interleaved, the same day gets a second header.
     */
    final void updateViews(Object tag) {
    	ArrayList<Bean> info = (ArrayList<Bean>) tag;
    	WindowManager wm = (WindowManager) mcontext.getSystemService(Context.WINDOW_SERVICE);
        FrameLayout empty_default = (FrameLayout) view.findViewById(R.id.empty_default);
        
        // An empty batch shows the placeholder, stretched to the full display height so it fills
        // the page.
        if(info.size() == 0){
        	empty_default.setVisibility(View.VISIBLE);
        	empty_default.setMinimumHeight(wm.getDefaultDisplay().getHeight());
        	listView.setEmptyView(empty_default);
        }else{
        	empty_default.setVisibility(View.GONE);
        }
        	
        // A bean starting a new date is added as a header ("Tag") followed by a normal copy of itself
        for (Bean localInfoBean : info) {
        	if(beanTag.isEmpty()){
        		localInfoBean.tag = "Tag";
        		beans.add(localInfoBean);
                beans.add(copyBean(localInfoBean));
                beanTag.add(localInfoBean);
        	} else {
        		if(CommonUtils.isSameDay(((Bean) beanTag.get(beanTag.size()-1)).inspect_at, localInfoBean.inspect_at)){
        			beans.add(localInfoBean);
        		} else {
        			localInfoBean.tag = "Tag";
            		beans.add(localInfoBean);
                    beans.add(copyBean(localInfoBean));
                    beanTag.add(localInfoBean);
        		}
        	}
        }
        notifyDataSetChanged();
    }

    /**
     * Gives the header its own item row. The copy is a separate object tagged "normal", so
     * beanTag.contains never matches it and the adapter renders it as an entry. New Bean fields
     * must be added here too.
     */
    public Bean copyBean(Bean paramLocalInfo) {
        Bean localInfo = new Bean();
        localInfo.created_at = paramLocalInfo.created_at;
        localInfo.energy = paramLocalInfo.energy;
        localInfo.id = paramLocalInfo.id;
        localInfo.inspect_at = paramLocalInfo.inspect_at;
        localInfo.name = paramLocalInfo.name;
        localInfo.sport_id = paramLocalInfo.sport_id;
        localInfo.user_id = paramLocalInfo.user_id;
        localInfo.value = paramLocalInfo.value;
        localInfo.tag = "normal";
        return localInfo;
    }

    @Override
    protected Loader createLoader(int i, Bundle bundle) {
        return null;
    }

    @Override
    public void initData() {
        Map params = new HashMap();
        params.put("user_session_key", UserManager.getSessionKey());
        params.put("item", "sport");
        TangApi.sendJsonRequest(mcontext, "https://api.healthapp.example/im/api/v1/tang/info/ref_goal.json", params, onRefGoalSuccessListener);
        
        currentDate = CommonUtils.formatToday("yyyy-MM-dd");
        startDate = "1970-01-01";

    }

    @Override
    public void initView() {
        this.view = View.inflate(mcontext, R.layout.sportsrecordpage, null);
        this.listView = ((LoadMoreListView) this.view.findViewById(R.id.listView));
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are skipped; item rows open the detail screen, with the entry's
                // fields passed as extras.
                if (!TextUtils.equals(((Bean) SportsRecordPage.this.beans.get(position)).tag, "Tag")) {
                    Intent intent = new Intent(SportsRecordPage.this.mcontext, SportDetailActivity.class);
                    intent.putExtra("SportId", ((Bean) SportsRecordPage.this.beans.get(position)).sport_id);
                    intent.putExtra("id", ((Bean) SportsRecordPage.this.beans.get(position)).id);
                    intent.putExtra("value", ((Bean) SportsRecordPage.this.beans.get(position)).value);
                    intent.putExtra("energy", ((Bean) SportsRecordPage.this.beans.get(position)).energy);
                    intent.putExtra("inspect_at", ((Bean) SportsRecordPage.this.beans.get(position)).inspect_at);
                    SportsRecordPage.this.mcontext.startActivity(intent);
                }
            }
        });
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // position is final so that the dialog callback can read it later; returning true
            // consumes the long press.
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface param1DialogInterface, int param1Int) {
                        param1DialogInterface.cancel();
                        // -1 is the positive button
                        if (param1Int == -1) {
                            Map params = new HashMap();
                            params.put("user_session_key", UserManager.getSessionKey());
                            params.put("id", ((Bean) beans.get(position)).id);
                            // Keeps the bean being deleted; the success listener reloads
                            // everything rather than removing this one row.
                            curBean = (Bean) SportsRecordPage.this.beans.get(position);
                            TangApi.sendJsonRequest(mcontext, "https://api.healthapp.example/im/api/v1/evaluate/delete_sport_log.json", params, onDeleteSuccessListener);
                        }
                    }
                };
                DialogHelper.createAlertDialog(mContext, "提示", "确定要删除吗", "确定", listener);
                return true;
            }
        });
        this.tv_date_start = ((RelativeLayout) this.view.findViewById(R.id.tv_date_start));
        this.tv_date_start.setOnClickListener(this);
        this.tv_suggest = ((RelativeLayout) this.view.findViewById(R.id.tv_suggest));
        this.tv_suggest.setOnClickListener(this);
        initData();
    }

    @Override
    protected void loadFinish(Cursor paramCursor) {
    }

    @Override
    protected void loadReset() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.tv_date_start:
            new PopupCalendar(mcontext, new PopupCalendar.OnDateSelectListener(){
                // Scans beans in order for the first bean whose date part equals the chosen date.
                // Each day's header comes before its items, so a match scrolls to that day's
                // header row. If no bean matches, the loop ends and a toast says no data was found
                // for that date.
                public void onDateSelect(String paramString)
                {
                    int i = -1;
                    Iterator localIterator = beans.iterator();
                    while (true)
                    {
                        if (!localIterator.hasNext())
                        {
                            if (i < 0)
                                break;
                            listView.setSelection(i);
                            return;
                        }
                        Bean localInfoBean = (Bean)localIterator.next();
                        if (!TextUtils.equals(CommonUtils.getDatePart(localInfoBean.inspect_at), paramString))
                            continue;
                        i = beans.indexOf(localInfoBean);
                        listView.setSelection(i);
                        return;
                    }
                    cn.valrara.tangbang.util.ToastUtils.show(mcontext, "未找到该日期数据");
                }
            }).showPopupCalendar(tv_date_start);
            break;
        case R.id.tv_suggest:
            // The strict-mode flag decides between the self-test dialog and the help activity.
            if (!TangApp.enableStrictMode) {
                SelfTestDialog dialog = new SelfTestDialog(mcontext, R.style.self_dialog_style);
                dialog.show();
            } else {
                Intent intent = new Intent(mcontext, HelpBloodsportsActivity.class);
                mcontext.startActivity(intent);
            }
        default:
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        this.view = super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
        return this.view;
    }

    static class Bean {
        String created_at;
        String energy;
        String id;
        String inspect_at;
        String name;
        String sport_id;
        String tag;
        String user_id;
        String value;
    }

    static class GroupListAdapter extends ArrayAdapter {
        private List listTag = null;

        public GroupListAdapter(Context context, List objects, List groupTag) {
            super(context, 0, objects);
            this.listTag = groupTag;
        }

        /**
         * Inflates a new view on every call and ignores convertView. A row is a header only if it
         * is both in listTag and tagged "Tag". The first header hides its separator view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Bean item = (Bean) getItem(position);
            if ((this.listTag.contains(item)) && (TextUtils.equals(item.tag, "Tag"))) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.sportsrecordtitle, null);
                if (position == 0) {
                    convertView.findViewById(R.id.view).setVisibility(View.GONE);
                }
                ((TextView) convertView.findViewById(R.id.tv_month)).setText(CommonUtils.getDay(item.inspect_at));
                ((TextView) convertView.findViewById(R.id.tv_total_bu)).setText(CommonUtils.getMonth(item.inspect_at));
                return convertView;
            } else {
            	convertView = LayoutInflater.from(getContext()).inflate(R.layout.sportsrecorditem, null);
                ((TextView) convertView.findViewById(R.id.sportDate)).setText(CommonUtils.getTimePart(item.inspect_at));
                ((TextView) convertView.findViewById(R.id.sportName)).setText(item.name);
                ImageView iv_tag= (ImageView) convertView.findViewById(R.id.iv_tag);
                TextView mSteps = (TextView) convertView.findViewById(R.id.tv_total_bu);
                // energy must be an integer string; optString yields "" for a missing key, and
                // parseInt then throws NumberFormatException.
                int nowSteps = Integer.parseInt(item.energy);
                // With sport_min 100 and sport_max 300, an energy of 200 is green with the normal
                // icon, 50 is blue and 400 uses the warning colour; both out-of-range cases show
                // the exception icon.
                if(nowSteps>=sport_min && nowSteps<=sport_max){
                	mSteps.setTextColor(TangApp.context.getResources().getColor(R.color.text_log_green));
                    iv_tag.setImageResource(R.drawable.ic_measure_normal);
                }else{
                	if(nowSteps<sport_min){
                		mSteps.setTextColor(TangApp.context.getResources().getColor(R.color.text_log_blue));
                	}else{
                		mSteps.setTextColor(TangApp.context.getResources().getColor(R.color.text_log_high_waring));
                	}
                	iv_tag.setImageResource(R.drawable.ic_measure_exception);
                }
                mSteps.setText(String.valueOf(nowSteps));
                
                return convertView;
            }
        }

        /**
         * Header rows are disabled, so they take no clicks and show no selection.
         */
        public boolean isEnabled(int position) {
            Object item = getItem(position);
            return (this.listTag.contains(item)) ? false : super.isEnabled(position);
        }
    }

    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject jsonObject) {
            // An unsuccessful response is dropped and the current list stays as it is.
            if (!SportsRecordPage.this.isSuccess(jsonObject)) {
                return;
            }
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            ArrayList updatelist = new ArrayList();
            // Inside this branch the loop ends by calling updateViews and returning; when the data
            // array is missing, the call below passes an empty list, which shows the empty view.
            if (jsonArray!=null) {
                for (int i = 0; ; i++) {
                    if (i >= jsonArray.length()) {
                        updateViews(updatelist);
                        return;
                    }
                    JSONObject jsonItem = jsonArray.optJSONObject(i);
                    Bean info = new Bean();
                    info.created_at = jsonItem.optString("created_at");
                    info.id = jsonItem.optString("id");
                    info.energy = jsonItem.optString("energy");
                    info.value = jsonItem.optString("value");
                    info.inspect_at = jsonItem.optString("inspect_at");
                    info.name = jsonItem.optString("name");
                    info.sport_id = jsonItem.optString("sport_id");
                    info.user_id = jsonItem.optString("user_id");
                    updatelist.add(info);
                }
            }
            updateViews(updatelist);
        }
    };

    Response.Listener<JSONObject> onDeleteSuccessListener = new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject response) {
            if (SportsRecordPage.this.isSuccess(response)) {
                // Clears both lists in place and reruns the whole chain, including the goal
                // request, so rows come back only when the new log response arrives.
                if (SportsRecordPage.this.beans != null) {
                    SportsRecordPage.this.beans.clear();
                    SportsRecordPage.this.beanTag.clear();
                    initData();
                }
            }
        }
    };
    
    Response.Listener<JSONObject> onRefGoalSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (isSuccess(response)) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    // optInt with the current value as fallback keeps the old bound when the key
                    // is missing or not numeric.
                    sport_min = data.optInt("sport_min", sport_min);
                    sport_max = data.optInt("sport_max", sport_max);
                }
                // The log is requested only after a successful goal response, so a failed goal
                // request leaves the list unfilled.
                doCommandGetLog();
            }

        }
    };
}
