/*
 * Shows a two-column grid of shop goods, with a header holding the user's nickname, avatar and
 * point balance, and a toolbar entry for exchange records. requestData fetches a page of goods and
 * resolveJson bulk-inserts them into the ShopItem provider. The CursorLoader on that URI then
 * feeds ShopGoodsAdapter through a grid wrapper. Two listeners, fed by separate requests, fill the
 * shared point and discount fields, which are passed along when opening goods detail or the record
 * screen. Both screens use request code 203, and any result re-requests the discount and
 * refreshes. The header and the menu entry appear only for a logged-in user.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.activity.FragmentTitleActivity;
import cn.valrara.tangbang.activity.GoodsDetailActivity;
import cn.valrara.tangbang.activity.MissionProcessActivity;
import cn.valrara.tangbang.adapter.ShopGoodsAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract.ShopItem;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.StringUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.adapter.GridRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.utils.StatusBarUtils;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* 类描述：积分商城
*/
public class PointShopFragment extends BaseCursorListFragment {

	private static final String PLACE = "8";
	private View mHeadView;

	private static final boolean IS_IMMERSIVE_STATUS_BAR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	private RelativeLayout mCurrentPoint;
	/**
	 * Point balance, filled from the points response or from the cached user points in refresh; it
	 * is sent to other screens as "allPoint".
	 */
	private int point;
	/**
	 * Discount multiplier, defaulting to 1; the adapter is only told about it when the server
	 * returns a value other than 1.
	 */
	private double discount = 1d;
	private TextView tv_point_no, tv_nick_name, tv_discount;
	private ImageView person_icon;
	/**
	 * Second item of menu_main, which becomes the exchange-records entry; it stays hidden until
	 * setLoginVisible sees a logged-in user.
	 */
	private MenuItem menuItem;
	private Toolbar mToolbar;
	private TextView mCenterTitleView;
	private EditText addressEdit, contactEdit, phoneEdit;
	private ShopGoodsAdapter pointShopAdapter;

	public static BaseCursorListFragment newInstance() {
		return newInstance(12, null, R.layout.fragment_tang_store_layout, new PointShopFragment());
	}

	/**
	 * Does nothing unless checkLogin passes; otherwise it opens FragmentTitleActivity with ID 11
	 * plus the current point and discount, and request code 203 makes onActivityResult reload
	 * discount and list afterwards.
	 */
	private void clickRightButton() {
		if (CommonUtils.checkLogin((Context) getActivity())) {
			Intent intent = new Intent(mContext, FragmentTitleActivity.class);
			intent.putExtra("ID", 11);
			intent.putExtra("allPoint", point);
			intent.putExtra("discount", discount);
			this.startActivityForResult(intent, 203);
		}
	}

	private void initFragmentToolbar(View v) {
		mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
		this.mToolbar.setTitle("");
		this.setHasOptionsMenu(true);
		// Pads the toolbar top by the status bar height on KitKat and later, so its content starts
		// below the status bar.
		if (IS_IMMERSIVE_STATUS_BAR) {
			int statusBarHeight = StatusBarUtils.getStatusBarHeight(mContext);
			mToolbar.setPadding(0, statusBarHeight, 0, 0);
		}
		mCenterTitleView = (TextView) v.findViewById(R.id.toolbar_title);
		mToolbar.inflateMenu(R.menu.menu_main);
		// Both menu items start hidden; index 0 is never shown, and index 1 is made visible only
		// by setLoginVisible, which runs right after.
		menuItem = mToolbar.getMenu().getItem(1);
		MenuItem menuItem2 = mToolbar.getMenu().getItem(0);
		menuItem2.setVisible(false);
		menuItem.setVisible(false);
		setLoginVisible();
		mCenterTitleView.setText("糖商城");
		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.action_right:
					clickRightButton();
					break;
				default:
					break;
				}
				// Returns true for every item, so each click counts as handled even when it does
				// nothing.
				return true;
			}
		});
	}

	protected ApiResponseListener mPointResponseListener = new ApiResponseListener() {

		@Override
		public void onFail(String errorMessage) {
			tv_point_no.setVisibility(View.VISIBLE);
			ToastUtils.show(mContext, "获取积分信息失败，稍后重试");
		}

		@Override
		public void onResponse(JSONObject response, Map<String, String> headers) {
			if (response != null) {
				JSONObject resultObject = response.optJSONObject("result");
				// Only an "OK" status changes anything; any other status is ignored without a
				// message.
				String status = resultObject.optString("status");
				if ("OK".equalsIgnoreCase(status)) {
					JSONObject dataObject = response.optJSONObject("data");
					ContentResolver cr = mContext.getContentResolver();
					if (dataObject != null && dataObject.length() != 0) {
						/**
						 * {"data":{"points": 2520}, "result": {"status": "OK"}}
						 */
						point = dataObject.optInt("points");
						if (point != -1 && tv_point_no != null) {
							UserManager.getCurrentUser().userPoints = "" + point;
							tv_point_no.setVisibility(View.VISIBLE);
							tv_point_no.setText(String.valueOf(point));
						}
					} else {
						ToastUtils.show(mContext, "获取积分信息失败，稍后重试");
					}
				}
			}

		}
	};

	/**
	 * Failures are ignored here, so discount keeps its last value, starting at 1.
	 */
	protected ApiResponseListener mDiscountResponseListener = new ApiResponseListener() {

		@Override
		public void onFail(String errorMessage) {
		}

		@Override
		public void onResponse(JSONObject response, Map<String, String> headers) {
			if (response != null) {
				JSONObject resultObject = response.optJSONObject("result");
				String status = resultObject.optString("status");
				if ("OK".equalsIgnoreCase(status)) {
					// The whole "data" value is read as a number, e.g. data 0.8 makes the adapter
					// apply 0.8, while exactly 1 leaves the adapter unchanged.
					discount = response.optDouble("data");
					if (discount != 1 && pointShopAdapter != null) {
						pointShopAdapter.setDiscount(discount);
					}
				}
			}

		}
	};

	/**
	 * Sends nothing when there is no user token, so the listener is never called for logged-out
	 * users.
	 */
	private void request(String path, ApiResponseListener responseListener) {
		if (!TextUtils.isEmpty(UserManager.getUserToken())) {
			Map<String, String> params = new HashMap<>();
			params.put("user_session_key", UserManager.getUserToken());
			TangApi.sendRequest(mContext, path, params, responseListener, false);
		}
	}

	/**
	 * Wraps the cursor adapter in a two-column grid. Item width is (screen width - 2*mid margin -
	 * horizontal margin) / 2, e.g. 1080 px with margins 20 and 30 gives (1080-40-30)/2 = 505 px.
	 */
	@Override
	protected RecyclerView.Adapter createAdapter() {
		mCursorAdapter = createCursorAdapter();
		GridRecyclerAdapter adapter = new GridRecyclerAdapter(mContext, 2, mCursorAdapter);
		Resources resources = mContext.getResources();
		int windowWidth = resources.getDisplayMetrics().widthPixels;
		int cxt = resources.getDimensionPixelOffset(R.dimen.medal_detail_mid_margin);
		int cxt2 = resources.getDimensionPixelOffset(R.dimen.water_horizontal_margin);

		adapter.setItemSize((windowWidth - 2 * cxt - cxt2) / 2, RecyclerView.LayoutParams.WRAP_CONTENT);
		adapter.setItemPadding(cxt, 0, cxt2, 0, cxt2);

		return adapter;
	}

	@Override
	protected CursorRecyclerAdapter createCursorAdapter() {
		pointShopAdapter = new ShopGoodsAdapter(mContext, null);
		return pointShopAdapter;
	}

	/**
	 * No selection or sort, so the grid shows every row in the ShopItem table.
	 */
	@Override
	protected Loader<Cursor> createLoader(int arg0, Bundle arg1) {
		return new CursorLoader(mContext, ShopItem.contentUri, null, null, null, null);
	}

	/**
	 * Builds the toolbar first, then the header views that the listeners and setPersonHead later
	 * fill in; the discount is requested once here.
	 */
	@Override
	protected void createView(LayoutInflater inflater, View v) {
		this.initFragmentToolbar(v);
		mHeadView = inflater.inflate(R.layout.activity_point_mission_layout, null);
		tv_nick_name = (TextView) mHeadView.findViewById(R.id.tv_nick_name);
		tv_point_no = (TextView) mHeadView.findViewById(R.id.tv_point_no);
		tv_discount = (TextView) mHeadView.findViewById(R.id.tv_point_discount);
		person_icon = (ImageView) mHeadView.findViewById(R.id.person_icon);
		mCurrentPoint = (RelativeLayout) mHeadView.findViewById(R.id.expert_info_rl);
		mCurrentPoint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, MissionProcessActivity.class));
			}
		});
		this.setPersonHead();
		if (UserManager.getCurrentUser().isLogin()) {
			// setLoginVisible can also add this header, so the header-count check keeps it from
			// being added twice.
			if (mListView.getHeaderSize() < 1)
				mListView.addHeaderView(mHeadView);
		}
		mListView.setPadding(0, 0, 0, 0);
		mEmptyView.setVisibility(View.GONE);
		mListView.setClickable(true);
		mListView.setBackgroundColor(getResources().getColor(R.color.white));
		request("https://api.example/im/api/v1/badge/query_user_discount.json", mDiscountResponseListener);

	}

	// 点击兑换商品
	@Override
	protected void itemClicked(Cursor cursor) {
		if (cursor != null) {
			String itemId = cursor.getString(cursor.getColumnIndex("item_id"));
			String itemName = cursor.getString(mCursor.getColumnIndex("item_name"));
			String picUrl = cursor.getString(mCursor.getColumnIndex("item_pic"));
			int number = cursor.getInt(mCursor.getColumnIndex("item_surplus"));
			int need = cursor.getInt(mCursor.getColumnIndex("item_point"));

			mContext.startActivityForResult(
					new Intent(mContext, GoodsDetailActivity.class)
							.putExtra("url", "http://api.example/im/item/item_details.html?id=" + itemId)
							.putExtra("discount", discount)
							.putExtra("imgUrl", picUrl)
							.putExtra("point", need)
							.putExtra("number", number)
							.putExtra("name", itemName)
							.putExtra("allPoint", point)
							.putExtra("goodsId", itemId), 203);

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any request and result code, re-reading the discount and reloading the list and
		// points.
		request("https://api.example/im/api/v1/badge/query_user_discount.json", mDiscountResponseListener);
		refresh();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume() {
		// Points are fetched on every resume, and login visibility is re-applied, so a login made
		// on another screen shows the menu and header on return.
		request("https://api.example/im/api/v1/points/query_points.json", mPointResponseListener);
		setLoginVisible();
		super.onResume();
	}

	/**
	 * Prefers the cached user points when present, e.g. "300" sets point to 300 and shows it. Only
	 * when the cache is empty does it ask the server.
	 */
	@Override
	protected void refresh() {
		super.refresh();
		if (!TextUtils.isEmpty(UserManager.getUserPoints())) {
			if (point != -1 && tv_point_no != null) {
				point = CommonUtils.toInt(UserManager.getUserPoints());
				tv_point_no.setText(String.valueOf(UserManager.getUserPoints()));
			}
		} else {
			request("https://api.example/im/api/v1/points/query_points.json", mPointResponseListener);
		}
	}

	@Override
	protected void requestData() {
		// Fills the header again if the nickname is still blank, e.g. when user data arrived after
		// createView.
		if (tv_nick_name != null && StringUtils.isEmpty(tv_nick_name.getText().toString())) {
			setPersonHead();
		}
		// Requests page mPageNo with ITEMS_NUM_PER_PAGE items; the base class's listener passes
		// the reply to resolveJson.
		Map<String, String> params = new HashMap<>();
		String pageNo = String.valueOf(mPageNo);
		params.put("page", pageNo);
		params.put("size", String.valueOf(ITEMS_NUM_PER_PAGE));
		TangApi.sendRequest(mContext, "https://api.example/im/api/v1/store/list_item.json", params, mApiResponseListener, false);
	}

	/**
	 * Maps each item to provider columns, storing every value as a string. An empty list shows the
	 * empty view and returns false, and success requires bulkInsert to report at least one row.
	 */
	@Override
	protected boolean resolveJson(JSONObject response) {
		boolean isSucess = false;
		JSONObject dataJSONObject = response.optJSONObject("data");
		JSONArray dataArray = dataJSONObject.optJSONArray("items");
		if (dataArray != null) {
			ContentResolver cr = mContext.getContentResolver();
			int dataLength = dataArray.length();
			ContentValues[] cvValues = new ContentValues[dataLength];
			int i = 0;
			if (dataLength <= 0) { // 无数据
				setEmptyDataView();

			} else {

				for (; i < dataLength; i++) {
					JSONObject objectItem = dataArray.optJSONObject(i);
					ContentValues cv = new ContentValues();
					try {
						cv.put("item_id", objectItem.optString("id"));
						cv.put("item_name", objectItem.optString("name"));
						cv.put("item_pic", objectItem.optString("pic"));
						cv.put("item_point", objectItem.optString("points"));
						cv.put("item_surplus", objectItem.optString("surplus"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The row is stored even if a put threw, keeping the columns set before the
					// failure.
					cvValues[i] = cv;
				}

				isSucess = cr != null ? cr.bulkInsert(ShopItem.contentUri, cvValues) > 0 : false;
			}
		}
		return isSucess;
	}
	@Override
	protected void setEmptyDataView() {
		setEmptyView("暂无数据");
	}

	// 已登录时显示兑换记录菜单和头部信息
	public void setLoginVisible() {
		if (UserManager.getCurrentUser().isLogin() && menuItem != null) {
			menuItem.setVisible(true);
			menuItem.setTitle("兑换记录  ");
			if (mHeadView != null && mListView != null) {
				if (mListView.getHeaderSize() < 1)
					mListView.addHeaderView(mHeadView);
				setPersonHead();
			}
		}
	}

	/**
	 * Gender "1" picks the male default head and anything else the female one. A remote head is
	 * loaded with that default as placeholder, and an empty head or the text "null" just shows the
	 * default.
	 */
	public void setPersonHead() {
		String name = UserManager.getCurrentUser().nick_name;
		if (!TextUtils.isEmpty(name)) {
			tv_nick_name.setText(name);
		}
		if (person_icon != null) {
			int popleHead;
			if (CommonUtils.toInt(UserManager.getCurrentUser().gender) == 1) { // 男
				popleHead = R.drawable.user_default_head_man;
			} else {
				popleHead = R.drawable.user_default_head_woman;
			}
			String head = UserManager.getCurrentUser().head;
			if (!TextUtils.isEmpty(head) && !head.equals("null")) {
				Glide.with(TangApp.appContext).load(head).centerCrop().placeholder(popleHead).into(person_icon);
			} else {
				person_icon.setImageResource(popleHead);
			}
		}
	}
}
