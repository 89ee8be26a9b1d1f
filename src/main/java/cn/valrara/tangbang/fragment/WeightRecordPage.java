/*
 * Shows the user's weight log as a day-grouped list inside a BasePage fragment. initView calls
 * initData, which first requests the weight reference range; only when that succeeds are the
 * static weigh_min and weigh_max updated and the log requested, so rows are coloured against the
 * new range. The log response is parsed into beans, and updateViews flattens them into header
 * entries, header copies and plain rows, with headers also kept in beanTag; the adapter shares
 * both lists. A click opens the edit screen, a long press deletes the record and reloads
 * everything, and the date button scrolls to a picked day.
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
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.HelpBloodweightActivity;
import cn.valrara.tangbang.activity.NewWeightActivity;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.DatePickerDialog;
import cn.valrara.tangbang.widget.LoadMoreListView;
import cn.valrara.tangbang.widget.SelfTestDialog;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WeightRecordPage extends BasePage {
	ArrayList<WeightRecordBean> beans = new ArrayList<WeightRecordBean>();
	/**
	 * Record chosen for deletion: set when the delete request is sent, removed from beans when it
	 * succeeds.
	 */
	WeightRecordBean curBean;
	private ArrayList<WeightRecordBean> beanTag = new ArrayList<WeightRecordBean>();
	private WeightRecordGroupListAdapter adapter = null;
	private RelativeLayout tv_date_start;
    /**
     * Static so the adapter reads them directly. They start at 0 and keep their last values when
     * the server omits either key, because the current value is the optDouble fallback.
     */
    static float weigh_max;
    static float weigh_min;

	public WeightRecordPage() {
	}

    Response.Listener<JSONObject> onRefGoalSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject object) {
            // A failed response stops here, so the log is not fetched either.
            if (isSuccess(object)) {
                JSONObject data_object = object.optJSONObject("data");
                if (data_object != null) {
                    weigh_min = (float) data_object.optDouble("weigh_min", weigh_min);
                    weigh_max = (float) data_object.optDouble("weigh_max", weigh_max);
                }
                doCommandGetLog();
            }
        }
    };
	Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject object) {
			if (isSuccess(object)) {
                JSONArray arr = object.optJSONArray("data");
				ArrayList list = new ArrayList();
				// A missing data array yields an empty list, which updateViews shows through the
				// empty view.
				if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject bean_obj = arr.optJSONObject(i);
						WeightRecordBean bean = new WeightRecordBean(WeightRecordPage.this);
						bean.created_at = bean_obj.optString("created_at");
						bean.id = bean_obj.optString("id");
						bean.inspect_at = bean_obj.optString("inspect_at");
						bean.user_id = bean_obj.optString("user_id");
						bean.value = bean_obj.optString("value");
						list.add(bean);
					}
				}
				updateViews(list);
			}
		}
	};
	/**
	 * Sends only the session key; the response goes to onSuccessListener.
	 */
	final void doCommandGetLog() {
		Map map = new HashMap();
		CommonUtils.getNextDay(currentDate);
		map.put("user_session_key", UserManager.getSessionKey());
		TangApi.sendJsonRequest(mcontext, "https://api.prod.example/im/api/v1/evaluate/get_weight_log.json", map, onSuccessListener);
	}
	
	// Each new day gets a header entry (tag "Tag") followed by a copy of the same record shown as a row.
	final void updateViews(final Object object) {
		// Both lists are rebuilt from scratch on each call, so entries from an earlier load do not
		// survive.
		ArrayList list = (ArrayList) object;
		beans.clear();
		beanTag.clear();
		if(list.size()==0)listView.setEmptyView(view.findViewById(R.id.tv_empty));
		// Example: records A, B, C where CommonUtils.isSameDay pairs A with B but not with C give beans [A(Tag),
		// copy of A, B, C(Tag), copy of C] and beanTag [A, C]. B keeps a null tag.
		for (WeightRecordBean b : (ArrayList<WeightRecordBean>) list) {
			if (beanTag.isEmpty()) {
				b.tag = "Tag";
				beans.add(b);
				WeightRecordBean item = copyBean(b);
				beans.add(item);
				beanTag.add(b);
			} else {
				// Compares against the last header, which is the first record of the current day.
				// Grouping therefore assumes records of one day arrive next to each other, and a
				// day that reappears later gets a new header.
				if (CommonUtils.isSameDay(
						beanTag.get(beanTag.size() - 1).inspect_at, b.inspect_at)) {
					beans.add(b);
				} else {
					b.tag = "Tag";
					beans.add(b);
					WeightRecordBean item = copyBean(b);
					beans.add(item);
					beanTag.add(b);
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * mcontext is static, so the context passed for the newest instance is the one every instance
	 * uses.
	 */
	public static WeightRecordPage newInstance(Context context, int layoutResId) {
		WeightRecordPage dietRecordPage = new WeightRecordPage();
		Bundle args = new Bundle(1);
		args.putInt("layoutResId", layoutResId);
		dietRecordPage.setArguments(args);
		WeightRecordPage.mcontext = context;
		return dietRecordPage;
	}

	private void notifyDataSetChanged() {
		// The adapter is built once around the beans and beanTag lists themselves. Later refills
		// of those lists only need a notify.
		if (adapter == null) {
			adapter = new WeightRecordGroupListAdapter(mcontext, beans, beanTag);
			this.listView.setAdapter(adapter);

			this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Header entries are skipped. Copies and plain rows open NewWeightActivity
					// with the record's id, value and time.
					if (!TextUtils.equals(beans.get(position).tag, "Tag")) {
						Intent intent = new Intent(mcontext,
								NewWeightActivity.class);
						intent.putExtra("id", beans.get(position).id);
						intent.putExtra("value", beans.get(position).value);
						intent.putExtra("inspect_at",
								beans.get(position).inspect_at);
						mcontext.startActivity(intent);
					}
				}
			});
			this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						final int position, long arg3) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// Only the positive button sends the delete. A header and its copy
							// carry the same id, so pressing either deletes that record.
							if (which == DialogInterface.BUTTON_POSITIVE){
								Map map = new HashMap();
								map.put("user_session_key", UserManager.getSessionKey());
								map.put("id", beans.get(position).id);
								curBean = beans.get(position);
								TangApi.sendJsonRequest(mcontext, "https://api.prod.example/im/api/v1/evaluate/delete_weight_log.json", map, onDeleteSuccessListener);
							}
						}
					};
					DialogHelper.createAlertDialog(mContext, "提示","确定要删除吗", "确定", listener);
					return true;
				}
			});
			this.listView.setDividerHeight(0);
			this.listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

				@Override
				public void onLoadMore() {
					page++;
					listView.onLoadMoreComplete();
				}
			});

		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void refreshListView() {
		beans.clear();
		beanTag.clear();
	}

    Response.Listener<JSONObject> onDeleteSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject object) {
            if (isSuccess(object))
                if (beans != null) {
                    beans.remove(curBean);
                    // After the local removal, this fetches the range and the log again.
                    initData();
                }
        }
    };
    /**
     * Builds a header's visible row: same fields but tag "normal", so neither the adapter nor the
     * click handler treats it as a header. As a distinct object it is also absent from beanTag.
     */
    public WeightRecordBean copyBean(WeightRecordBean bean) {
		final WeightRecordBean b = new WeightRecordBean(this);
		b.id = bean.id;
		b.created_at = bean.created_at;
		b.inspect_at = bean.inspect_at;
		b.user_id = bean.user_id;
		b.value = bean.value;
		b.tag = "normal";
		return b;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView reassigns view, so the returned view is the one inflated there, not the one
		// from super.
		view = super.onCreateView(inflater, container, savedInstanceState);
		initView();
		return view;
	}

	@Override
	protected Loader<Cursor> createLoader(int id, Bundle args) {
		return null;
	}

	@Override
	protected void loadFinish(Cursor data) {
	}

	@Override
	protected void loadReset() {
	}

	@Override
	public void initView() {
		// The date and suggestion rows both send their clicks to onClick; initData then starts
		// loading.
		view = View.inflate(mcontext, R.layout.fragment_staple_page, null);
		listView = (LoadMoreListView) view.findViewById(R.id.lv_food);
		tv_date_start = (RelativeLayout) view.findViewById(R.id.rl_date_start);
		tv_date_start.setOnClickListener(this);
		tv_suggest= (RelativeLayout) view.findViewById(R.id.rl_suggest);
		tv_suggest.setOnClickListener(this);
		initData();
	}

	@Override
	public void initData() {
		Map map = new HashMap();
		map.put("user_session_key", UserManager.getSessionKey());
		map.put("item", "weight");
		TangApi.sendJsonRequest(mcontext, "https://api.prod.example/im/api/v1/tang/info/ref_goal.json", map, onRefGoalSuccessListener);
		// Set right after the request is queued. currentDate is also the date the date picker
		// opens at.
		currentDate = CommonUtils.formatToday("yyyy-MM-dd");
		startDate = "1970-01-01";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_suggest:
            if(!TangApp.enableStrictMode){
                SelfTestDialog selfTestDialog = new SelfTestDialog(mcontext,R.style.self_dialog);
                selfTestDialog.show();
            }else{
                Intent intent=new Intent(mcontext, HelpBloodweightActivity.class);
                mcontext.startActivity(intent);
            }
            break;
		case R.id.rl_date_start:
			// On OK, the list jumps to the picked day's first entry in beans, or a toast appears
			// when no entry has that date.
			DatePickerDialog dialog = new DatePickerDialog(
					mcontext, 2131099668, currentDate);
			dialog.setOnOKClickListener(new DatePickerDialog.OnOKClickListener() {

				@Override
				public void onOKClick(String year, String month, String day) {
					int position = -1;
					// Scans in list order and stops at the first bean whose CommonUtils.getDatePart(inspect_at) equals
					// the picked "year-month-day" text. Position stays -1 when nothing matches.
					for (WeightRecordBean bean : beans) {
						if (TextUtils.equals(CommonUtils.getDatePart(bean.inspect_at), year
								+ "-" + month + "-" + day)) {
							position = beans.indexOf(bean);
							break;
						}
					}
					if (position >= 0) {
						listView.setSelection(position);
					} else {
						cn.valrara.tangbang.util.ToastUtils.show(mcontext, "未找到该日期数据");
					}
				}
			});
			dialog.show();
			break;
		default:
			break;
		}

	}
}
