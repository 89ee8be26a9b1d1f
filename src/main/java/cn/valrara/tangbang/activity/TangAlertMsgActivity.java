/*
 * Lists alarm reminder messages page by page and opens a detail screen for the one tapped.
 * onCreate binds the empty-state view, sets up listeners and loads page 1. getMsgList asks TangApi
 * for one page, parses "alarm_logs" into Msg objects and hands them to updateViews, which appends
 * them to mMsgList and refreshes MyAdapter. Load-more increments the page, and a failed or
 * data-less reply rolls it back.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import com.support.libs.volley.request.VolleyHelper;
import cn.valrara.tangbang.widget.LoadMoreListView;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 提醒详细列表
 * */

public class TangAlertMsgActivity extends BaseMyActivity {

	private LoadMoreListView listView;
	private MyAdapter adapter;
	private TextView mEmptyView;

	/**
	 * Backing list read directly by MyAdapter for its count, items and rows; the click handler
	 * indexes it by list position.
	 */
	ArrayList<Msg> mMsgList = new ArrayList<TangAlertMsgActivity.Msg>();

	/**
	 * Page number of the most recent request, starting at 1.
	 */
	int page = 1;
	private int size = 20;

	@Override
	public int getLayoutRes() {
		return R.layout.activity_list;
	}

	@Override
	public String getTitleText() {
		return "提醒通知列表";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLeftButton(R.drawable.btn_back);
		mEmptyView = (TextView) findViewById(R.id.empty_view);
		mEmptyView.setText(R.string.no_alert_list);
		initViews();
		getMsgList(page);
	}

	/**
	 * 初始化variables and controls
	 * */
	protected void initViews() {

		listView = (LoadMoreListView) findViewById(R.id.listView);
		listView.setOnLoadMoreListener(new    LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				page++;
				getMsgList(page);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Msg msg = mMsgList.get(position);
				Intent intent = new Intent();
				// Passes the alarm log id and the sender's id to the detail screen.
				intent.putExtra("id", msg.id);
				intent.putExtra("friend_id", msg.friend_id);
				intent.setClass(TangAlertMsgActivity.this, AlertAlarmDetailActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 获取提醒通知列表
	 * */

	void getMsgList(int page) {
		TangApi.getPushAlarmList(this, page, size, TangApi.asApiListener(new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsobj) {
				if (isSuccess(jsobj)) {
					JSONObject data = jsobj.optJSONObject("data");
					// A successful reply without "data" falls through to the same rollback as a
					// failure.
					if (data != null) {
						JSONArray array = data.optJSONArray("alarm_logs");
						ArrayList<TangAlertMsgActivity.Msg> msgList = new ArrayList<TangAlertMsgActivity.Msg>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject itemObj = array.optJSONObject(i);
							// The sender object supplies the friend id, avatar URL and nickname,
							// while the message id and text come from the log item itself.
							JSONObject appObj = itemObj.optJSONObject("sender");
							Msg msg = new Msg();
							msg.id = itemObj.optString("id");
							msg.friend_id = appObj.optString("id");
							msg.content = itemObj.optString("content");
							msg.url = appObj.optString("head_icon");
							msg.title = appObj.optString("nick_name");
							msgList.add(msg);
						}
						updateViews(msgList);
						// Returning here skips the rollback below, which is only for failures.
						return;
					}
				}
				listView.onLoadMoreComplete();
				// Qualified because the method parameter page shadows the field.
				if (TangAlertMsgActivity.this.page > 1) {
					TangAlertMsgActivity.this.page--;
				}
			}
		}));
	}

	/**
	 * An empty page installs the empty-state view and stops further load-more; the list is still
	 * notified so the adapter exists and the empty view can show when nothing was ever loaded.
	 */
	void updateViews(Object msgList) {
		listView.onLoadMoreComplete();
		ArrayList<Msg> msgs = (ArrayList<Msg>) msgList;
		if (msgs.size() == 0) { // an empty page means there is nothing more to load
			listView.setEmptyView(mEmptyView);
			listView.removeLoadMoreListener();
		}
		mMsgList.addAll(msgs);
		notifyDataSetChanged();
	}

	/**
	 * Creates and binds the adapter on first use; later calls only notify it.
	 */
	private void notifyDataSetChanged() {
		if (adapter == null) {
			adapter = new MyAdapter();
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Restarts paging at page 1 with an empty list; it does not itself fetch anything.
	 */
	private void refreshListView() {
		listView.resetLoadMoreListener();
		page = 1;
		mMsgList.clear();
		notifyDataSetChanged();

	}

	class Msg {

		String id, friend_id, url, title, content;
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMsgList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMsgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHodler hodler = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(TangAlertMsgActivity.this).inflate(
						R.layout.item_msg_list, null);
				hodler = new ViewHodler();
				hodler.item_0 = (NetworkImageView) convertView
						.findViewById(R.id.item_0);
				hodler.item_1 = (TextView) convertView
						.findViewById(R.id.item_1);
				// The content text view is the layout's item_3, kept in the holder as item_2.
				hodler.item_2 = (TextView) convertView
						.findViewById(R.id.item_3);
				convertView.setTag(hodler);
			} else {
				hodler = (ViewHodler) convertView.getTag();
			}
			Msg msg = mMsgList.get(position);
			// The default avatar shows while the image loads or when the URL is empty.
			hodler.item_0.setDefaultImageResId(R.drawable.head_img);
			hodler.item_0.setImageUrl(msg.url, VolleyHelper.getImageLoader());
			hodler.item_1.setText(msg.title);
			hodler.item_2.setText(msg.content);
			return convertView;
		}

		class ViewHodler {

			NetworkImageView item_0;
			TextView item_1;
			TextView item_2;
		}

	}
}
