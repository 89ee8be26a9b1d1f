/*
 * Shows a "system messages" screen as a LoadMoreListView backed by a SimpleAdapter over mList.
 * mList starts empty and initData only notifies the adapter, so the list shows whatever maps mList
 * holds.
 */
package cn.valrara.tangbang.activity;

import android.os.Bundle;
import android.widget.SimpleAdapter;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.widget.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;

public class TangNotifyActivity extends BaseMyActivity {

	private SimpleAdapter mAdapter;
	/**
	 * Raw list of maps for SimpleAdapter; each map needs the "content" and "date" keys to fill a
	 * row.
	 */
	private List mList = new ArrayList();

	@Override
	public int getLayoutRes() {
		return R.layout.activity_list;
	}

	@Override
	public String getTitleText() {
		return "系统消息";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLeftButton(R.drawable.icon_back);
		LoadMoreListView mListView = (LoadMoreListView) findViewById(R.id.list_view);

		// The from keys and to view ids pair by position: "content" goes to content_tx and "date"
		// goes to date_tx.
		mAdapter = new SimpleAdapter(this, mList,R.layout.item_tang_notify, new String[] {"content", "date"}, new int[] { R.id.content_tx, R.id.date_tx });

		mListView.setAdapter(mAdapter);

		initData();

	}
	
	private void initData() {
		mAdapter.notifyDataSetChanged();
	}
}
