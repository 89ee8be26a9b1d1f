/*
 * Shows a paged, pull-to-refresh list of cursor rows, fetches pages over the network, and
 * throttles repeat requests using a saved request time and page kept under keys that end in
 * mLoaderId. onCreate derives mLoaderId from the arguments, onCreateView wires the list, empty
 * view, back-to-top view and listeners and then calls createView, and onActivityCreated builds the
 * adapter and starts the loader. Each onResume calls loadData, which asks canRequest whether to
 * call the subclass's requestData or to restore the saved page. Replies go through resolveJson,
 * loader cursors through loadFinish, and an optional banner header is cached in a content provider
 * and shown by GetBannersTask.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.Banner;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.Logger;
import com.support.libs.utils.NetworkUtils;
import com.support.libs.utils.graphics.ImageFetcher;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.widgets.EmptyView;
import com.support.libs.widgets.MyImageSwitcher;
import com.support.libs.widgets.XListView;
import com.support.libs.widgets.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the adapter, extra view setup, JSON parsing, the request itself, item clicks
 * and the no-data view.
 */
public abstract class BaseItemFragment
		extends
			BaseCursorFragment {
	/**
	 * Argument key for the tag, which onCreate also parses as a number to build the loader id.
	 */
	protected static final String ARG_TAG_ID = "tagId";
	protected View mTopView;
	/**
	 * One-based page to request: reset to 1 by refresh, incremented by load-more, saved after a
	 * successful reply and restored when a request is skipped.
	 */
	protected int mPageNo = 1;
	/**
	 * Raw loaderId argument, kept apart from mLoaderId, which may add the numeric tag.
	 */
	protected int mLoadType;
	protected CursorAdapter mAdapter;
	/**
	 * setFooterVisibility offers load-more only when the row count is a whole multiple of this
	 * page size.
	 */
	public static final int ITEMS_NUM_PER_PAGE = 20;
	protected EmptyView mEmptyView;
	protected XListView mListView;
	/**
	 * True from requestData until a reply or error; loadFinish reads it with mInitialize to pick
	 * the no-data view or the loading view for an empty cursor.
	 */
	protected boolean mLoading;
	protected boolean mInitialize;
	protected String mTag;
	protected int mPageNum = 1;
	protected ImageFetcher mImageFetcher;
	/**
	 * When false, the scroll listener leaves the back-to-top view alone.
	 */
	protected boolean mMoveTop = true;
	MyImageSwitcher mSwitcher;
	LinearLayout mDotLayout;
	/**
	 * Banners in the same order as the switcher images, so a click position indexes straight into
	 * it; GetBannersTask refills it.
	 */
	ArrayList mBannerList;
	/**
	 * Packs tag, loader id and layout into the arguments that onCreate reads; a null fragment gets
	 * no arguments and null comes back.
	 */
	public static BaseItemFragment newInstance(int loaderId, String tag,
			int layoutId, BaseItemFragment fragment) {
		if (fragment != null) {
			Bundle args = new Bundle(3);
			args.putString(ARG_TAG_ID, tag);
			args.putInt("loaderId", loaderId);
			args.putInt("layoutResId", layoutId);
			fragment.setArguments(args);
		}
		Log.d("TB.Fragment", "DataItemFragment created " + loaderId
				+ " ,tagId " + tag);
		return fragment;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		createActivity();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Types 10000, 20000, 30000, 5000 and 1000 get a loader id offset by the numeric tag, so
		// each tag keeps its own preference keys; a tag that is no number leaves the id equal to
		// the load type.
		mLoadType = getArguments().getInt("loaderId");
		mLayoutResId = getArguments().getInt("layoutResId");
		mTag = getArguments().getString(ARG_TAG_ID);
		mLoaderId = mLoadType;
		if (mLoadType == 10000 || mLoadType == 20000 || mLoadType == 30000
				|| mLoadType == 5000 || mLoadType == 1000) {
			try {
				// For example, load type 10000 with tag "5" gives loader id 10005.
				mLoaderId = Integer
						.parseInt(mTag) + mLoadType;
			} catch (Exception e) {
				Logger.error("TB.Fragment", "getTagId failed:"
						+ mTag);
			}
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// A null view from the base class skips all binding below.
		if (view == null) {
			return null;
		}
		mListView = (XListView) view.findViewById(R.id.listview);
		mTopView = (View) view.findViewById(R.id.list_top);
		if (mTopView != null) {
			mTopView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListView != null) {
						mListView.setSelection(0);
					}
				}
			});
		}
		mEmptyView = (EmptyView) view.findViewById(R.id.empty_view);
		mEmptyView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A retry tap is ignored while loading or offline; loadData still passes through
				// canRequest, so a tap inside the throttle interval sends no request.
				if (mEmptyView == null
						|| mEmptyView
								.getState() != EmptyView.State.LOADING) {
					boolean connected = NetworkUtils.isNetworkAvailable(getActivity());
					if (connected) {
						setEmptyView(EmptyView.State.LOADING,
								true);
						loadData(false, false);
					}
				}
			}
		});
		mListView.setEmptyView(mEmptyView);
		mListView.setOnScrollListener(new PagedScrollListener(
				this));
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions count list headers such as the banner, so they are shifted before the
				// cursor is moved.
				if (moveCursorIndex(mCursor, position,
						mListView.getHeaderViewsCount())) {
					itemClicked(position, mCursor);
				}
			}
		});
		mListView.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
			@Override
			public void onLoadMore() {
				loadMoreItems();
			}
		});
		// Runs last so subclasses see mListView, mEmptyView and mTopView already bound, which
		// initBanner needs.
		createView(inflater, view);
		return view;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mListView != null) {
			// Detaches the adapter and drops its cursor so the list no longer holds loader data.
			mListView.setAdapter(null);
		}
		if (mAdapter != null) {
			mAdapter.swapCursor(null);
		}
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The banner switcher is paused while the fragment is hidden and resumed when it is shown
		// again.
		if (mSwitcher != null) {
			if (hidden) {
				mSwitcher.dispatchOnPause();
			} else {
				mSwitcher.dispatchOnResume();
			}
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if (mImageFetcher != null) {
			// Set on pause and cleared again in onResume and when the adapter is first created.
			mImageFetcher.setExitTasksEarly(true);
		}
		if (mSwitcher != null) {
			mSwitcher.dispatchOnPause();
		}
	}
	@Override
	protected void onRequestError(String msg) {
		super.onRequestError(msg);
		mLoading = false;
		if (mListView.isRefresh()) {
			mListView.stopRefresh();
		}
		if (mListView.isLoadMore()) {
			mListView.stopLoadMore();
		}
		setEmptyView(EmptyView.State.NETWORK_ERROR, false);
	}
	/**
	 * Returns whether the reply was accepted; only then are the request time and page saved.
	 */
	protected abstract boolean resolveJson(JSONObject json);
	@Override
	protected void onRequestSuccess(JSONObject json) {
		if (mListView != null) {
			if (mListView.isRefresh()) {
				mListView.stopRefresh();
			}
			if (mListView.isLoadMore()) {
				mListView.stopLoadMore();
			}
		}
		mLoading = false;
		// An exception from resolveJson counts as failure, so nothing is saved and the next plain
		// load requests again.
		boolean sucess = false;
		try {
			sucess = resolveJson(json);
		} catch (Exception e) {
		}
		if (mContext != null && sucess) {
			SharedPreferences.Editor editor = PrefHelper
					.getRequestPrefs(mContext).edit();
			// canRequest reads this time and loadData reads the page back when a request is
			// skipped.
			editor.putLong("prefs_topic_list_last_request_"
					+ mLoaderId, System.currentTimeMillis());
			editor.putInt("prefs_topic_list_current_page_"
					+ mLoaderId, mPageNo);
			editor.commit();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume; canRequest keeps this from hitting the network each time.
		loadData(false, false);
		if (mImageFetcher != null) {
			mImageFetcher.setExitTasksEarly(false);
		}
		if (mSwitcher != null) {
			mSwitcher.dispatchOnResume();
		}
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	/**
	 * Drops the retry listener so the no-data message does not trigger a reload when tapped.
	 */
	protected void setEmptyView(String msg) {
		if (mEmptyView != null) {
			mEmptyView
					.setOnClickListener(null);
			mEmptyView.setState(EmptyView.State.NO_DATA, msg);
		}
	}
	protected void setEmptyView(final EmptyView.State state,
			boolean delay) {
		// If the empty view is not yet bound, one retry runs after 2000 ms with no further delay;
		// an empty view that is not shown is left unchanged.
		if (mEmptyView == null && delay) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setEmptyView(state, false);
				}
			}, 2000);
		} else if (mEmptyView != null && mEmptyView.isShown()) {
			// NO_DATA is shown as NETWORK_ERROR while there is no network.
			if (EmptyView.State.NO_DATA == state
					&& !NetworkUtils.isNetworkAvailable(getActivity())) {
				mEmptyView
						.setState(
								EmptyView.State.NETWORK_ERROR,
								null);
			} else {
				mEmptyView.setState(state, null);
			}
		}
	}
	/**
	 * Resets to page 1, and canRequest never throttles refresh.
	 */
	protected void refresh() {
		loadData(true, false);
	}
	/**
	 * Hook that PagedScrollListener calls when the user starts a touch scroll.
	 */
	protected void onScrolled() {
	}
	protected void setTopEnable(boolean enable) {
		mMoveTop = enable;
	}
	protected abstract CursorAdapter createAdapter(int loaderId);
	protected abstract void createView(LayoutInflater inflater, View view);
	protected void createActivity() {
		// The adapter is built once; later calls reuse it on the new list view and run initLoader again.
		if (mAdapter == null) {
			mAdapter = createAdapter(mLoaderId);
			if (mImageFetcher != null) {
				mImageFetcher.setExitTasksEarly(false);
			}
		}
		// Set on each call because the list view is recreated with the fragment's view while the
		// adapter is kept.
		mListView.setAdapter(mAdapter);
		initLoader();
	}
	@Override
	protected void loadFinish(Cursor cursor) {
		if (cursor != null) {
			mAdapter.swapCursor(cursor);
			if (cursor.getCount() == 0) {
				// An empty cursor after a finished first load shows the subclass's no-data view;
				// otherwise loading is still shown.
				if (!mLoading && mInitialize) {
					setEmptyDataView();
				} else {
					setEmptyView(EmptyView.State.LOADING,
							false);
				}
				if (mListView.getEmptyView() == null) {
					setFooterVisibility();
				}
			} else {
				setFooterVisibility();
			}
			if (mListView != null) {
				if (mListView.isRefresh()) {
					mListView.stopRefresh();
				}
				if (mListView.isLoadMore()) {
					mListView.stopLoadMore();
				}
				long refresh_time = PrefHelper
						.getRequestLong(mContext,
								"prefs_topic_list_last_request_"
										+ mLoaderId,
								0L);
				// With no saved request time, the current time is shown instead.
				if (refresh_time == 0) {
					refresh_time = System
							.currentTimeMillis();
				}
				mListView.setRefreshTime(CommonUtils.formatMillis(
						refresh_time, "yyyy-MM-dd HH:mm"));
			}
		}
	}
	@Override
	protected void loadReset() {
		if (mAdapter != null) {
			mAdapter.swapCursor(null);
		}
	}
	protected boolean moveCursorIndex(Cursor cu, int pos, int headerCount) {
		// Positions are offset by the header count, e.g. position 3 with one header is row 2,
		// and a tap on a header maps to no row.
		pos = pos - headerCount;
		return pos >= 0 && cu != null && cu.moveToPosition(pos);
	}
	protected abstract void itemClicked(int position, Cursor cursor);
	protected abstract void setEmptyDataView();
	// Plain loads are skipped while the last successful request is younger than the interval.
	protected boolean canRequest(boolean bRefresh, boolean bLoadMore,
			long interval) {
		boolean request = true;
		if (!bRefresh && !bLoadMore) {
			long lastRequest = PrefHelper.getRequestLong(mContext,
					"prefs_topic_list_last_request_" + mLoaderId, 0L);
			// An interval of 0 picks a default of 3600000 ms (1 hour) or 43200000 ms (12 hours),
			// depending on Wi-Fi.
			if (interval == 0L) {
				if (NetworkUtils.isWifi(mContext)) {
					interval = 3600000L;
				} else {
					interval = 43200000L;
				}
			}
			if (lastRequest != 0L
					&& Math.abs(System.currentTimeMillis() - lastRequest) <= interval) {
				request = false;
			}
		}
		return request;
	}
	/**
	 * Hook for subclasses to stop load-more; setFooterVisibility checks it.
	 */
	protected boolean canLoadMoreItems() {
		return true;
	}
	protected abstract void requestData();
	protected void loadMoreItems() {
		loadData(false, true);
	}
	protected void loadData(boolean bRefresh, boolean bLoadMore) {
		// Page changes happen before requestData, so the subclass reads the new mPageNo, e.g.
		// load-more from page 2 requests page 3.
		if (bRefresh) {
			mPageNo = 1;
		}
		if (bLoadMore) {
			mPageNo++;
		}
		boolean request = canRequest(bRefresh,
				bLoadMore, 0L);
		if (request) {
			mLoading = true;
			requestData();
		}
		// Set even when no request is sent, so an empty cursor then counts as real no-data.
		mInitialize = true;
		if (!request) {
			// A skipped request restores the page last saved for this loader id.
			mPageNo = PrefHelper
					.getRequestPrefs(mContext)
					.getInt("prefs_topic_list_current_page_"
							+ mLoaderId, 1);
			if (bRefresh) {
				mPageNo = 1;
			}
			// Cached but empty results show the no-data view at once.
			if (mCursor != null && mCursor.getCount() == 0) {
				setEmptyDataView();
			}
		} else {
			setEmptyView(EmptyView.State.LOADING, false);
		}
	}
	protected void setFooterVisibility() {
		// Examples: 40 rows gives 40 % 20 == 0 and enables load-more; 35 rows or 0 rows disables
		// it.
		if (mAdapter.getCount() != 0
				&& mAdapter.getCount() % ITEMS_NUM_PER_PAGE == 0
				&& canLoadMoreItems()) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}
		Log.i("TB.Fragment",
				"Footer visible: "
						+ mListView.isLoadMore()
						+ ", mPageNo:"
						+ mPageNo
						+ ", size:"
						+ mAdapter.getCount()
						+ ",canLoadMore:"
						+ canLoadMoreItems());
	}
	/**
	 * An empty place sends nothing; the reply goes to mBannerResponseListener, which reads the
	 * place back from these params.
	 */
	protected void requestBanner(String place) {
		if (!TextUtils.isEmpty(place)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("place", place);
			params.put("platform", String.valueOf("2"));
			TangApi.sendRequest(
					this.mContext,
					"https://api.example/im/api/v1/topics/list_banner.json",
					params, mBannerResponseListener, false);
		}
	}
	/**
	 * Adds a banner header that stays hidden until GetBannersTask has images; needs mListView
	 * bound, so it fits inside createView.
	 */
	protected void initBanner(LayoutInflater inflater) {
		View header = (View) inflater
				.inflate(R.layout.topic_banner_view, null);
		mSwitcher = (MyImageSwitcher) header
				.findViewById(R.id.switcher);
		mSwitcher
				.setImageCache(((TangApp) getActivity()
						.getApplicationContext()).getImageCache());
		mSwitcher.setVisibility(View.GONE);
		mSwitcher.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The switcher's current position picks the banner, since mBannerList and the
					// images share indexes.
					int position = mSwitcher.getPosition();
					if (position >= 0
							&& position < mBannerList
									.size()) {
						Banner banner = (Banner) mBannerList
								.get(position);
						Banner.doAction(mContext, banner);
					}
				} catch (NullPointerException e) {
				}
			}
		});
		mDotLayout = (LinearLayout) header
				.findViewById(R.id.dot_layout);
		mSwitcher
				.setOnChangeListener(new MyImageSwitcher.OnChangeListener() {
					@Override
					public void OnPageSelected(int position) {
						try {
							int count = mDotLayout
									.getChildCount();
							for (int i = 0; i < count; i++) {
								// The dot for the current page is the one disabled, matching how
								// GetBannersTask marks dot 0 at first.
								mDotLayout
										.getChildAt(i)
										.setEnabled(
												i != position);
							}
						} catch (Exception e) {
						}
					}
				});
		mSwitcher.setInterceptTouchEvent(false);
		mSwitcher.setAnimations(R.anim.aari_fade_in,
				R.anim.aari_fade_out);
		mSwitcher.setPadding(0, 0, 0, 0);
		mListView.addHeaderView(header);
		mBannerList = new ArrayList();
	}
	/**
	 * Accepts only a reply whose result status is "OK" in any case, then syncs the banner provider
	 * rows for the request's place and starts GetBannersTask to show them.
	 */
	private ApiResponseListener mBannerResponseListener = new ApiResponseListener() {
		@Override
		public void onResponse(JSONObject json, Map params) {
			if (json != null) {
				String place = (String) params.get("place");
				JSONObject result = json.optJSONObject("result");
				String code = result == null ? null : result
						.optString("status");
				if ("OK".equalsIgnoreCase(code)) {
					JSONArray data = json
							.optJSONArray("data");
					ContentResolver cr = BaseItemFragment.this.mContext
							.getContentResolver();
					// No banners: cached rows for this place are deleted, and the task then finds
					// none and hides the switcher and dots.
					if ((data == null) || (data.length() == 0)) {
						if (cr != null) {
							int num = cr
									.delete(ProviderContract.Banner.contentUri,
											"place =? ",
											new String[] { String
													.valueOf(place) });
							if (num > 0) {
								;
							}
						}
						new GetBannersTask(
								BaseItemFragment.this,
								place)
								.execute();
					} else {
						int obj = data.length();
						ContentValues[] values = new ContentValues[obj];
						for (int i = 0; i < obj; i++) {
							JSONObject item = data
									.optJSONObject(i);
							// Maps reply fields onto provider columns, e.g. the reply's "pic" is
							// stored as "image".
							ContentValues valus = new ContentValues();
							valus.put("banner_id",
									item.optString("id"));
							valus.put("place",
									item.optString("place"));
							valus.put("type",
									item.optString("type"));
							valus.put("data",
									item.optString("data"));
							valus.put("image",
									item.optString("pic"));
							values[i] = valus;
						}
						if (cr != null) {
							int nums = cr.bulkInsert(
									ProviderContract.Banner.contentUri,
									values);
							// The task runs only when at least one row was inserted.
							if (nums > 0) {
								new GetBannersTask(
										BaseItemFragment.this,
										place)
										.execute();
							}
						}
					}
				}
			}
		}
		@Override
		public void onFail(String msg) {
		}
	};
	/**
	 * Static class holding the fragment through a field instead of an implicit outer reference.
	 */
	public static class PagedScrollListener
			implements
				OnScrollListener {
		final BaseItemFragment fragment;
		public PagedScrollListener(BaseItemFragment main) {
			fragment = main;
		}
		@Override
		public void onScroll(AbsListView l, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (fragment.mMoveTop
					&& (fragment.mTopView != null)) {
				// The back-to-top view appears once the first visible item, headers included, is
				// index 2 or later, e.g. 2 shows it and 1 hides it.
				if ((firstVisibleItem > 1)
						&& (totalItemCount > 0)) {
					fragment.mTopView
							.setVisibility(View.VISIBLE);
				} else {
					fragment.mTopView
							.setVisibility(View.GONE);
				}
			}
		}
		@Override
		public void onScrollStateChanged(AbsListView view,
				int scrollState) {
			// onScrolled fires once as a touch scroll begins, not for fling or idle.
			if (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
				fragment.onScrolled();
			}
		}
	}
}
