/*
 * Builds the home recommendation screen: a pull-to-refresh list whose headers are a four-button
 * entry grid and a banner switcher, followed by plate rows from HomePlateAdapter. onCreateView
 * wires the views and sends requests for tags (at most once a day), recommended topics and
 * banners. A topic response goes through resolveJson, which writes each plate's rows into the
 * content provider and adds one metadata map per plate to mPlates. A banner response is stored in
 * the provider and then shown by GetBannersTask, which fills mBannerList in the same order as the
 * switcher's images.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.adapter.HomePlateAdapter;
import cn.valrara.tangbang.activity.ExpertActivity;
import cn.valrara.tangbang.activity.FragmentTitleActivity;
import cn.valrara.tangbang.activity.MyRecordTypeActivity;
import cn.valrara.tangbang.activity.SearchActivity;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.common.SysApplication;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.Banner;
import com.support.libs.volley.listener.ApiResponseListener;
import cn.valrara.tangbang.TangApi;
import com.support.libs.utils.NetworkUtils;
import cn.valrara.tangbang.util.CommonUtils;
import com.support.libs.widgets.EmptyView;
import com.support.libs.widgets.MyImageSwitcher;
import com.support.libs.widgets.XListView;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 
 * 首页（推荐）
 * 
 */
public class HomeFragment2 extends MyBaseFragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
	/**
	 * 推荐内容标签#ID
	 */
	public static final String HOME_TAG_ID = "1";

	/**
	 * 首页推荐版块标签#ID
	 */
	public static final String HOME_RECOMMEND_TAG = "10";

	// 头部按钮
	static final String[] NAMES = TangApp.instance.getResources().getStringArray(R.array.home_enter_names);

	/**
	 * Evaluated when the class is first loaded, so TangApp.instance must already be set by then;
	 * NAMES and the static block that fills sImages depend on it in the same way.
	 */
	private static Resources sResources = TangApp.instance.getResources();

	/**
	 * Four entry icons; their order matches NAMES and the positions handled in onItemClick, and
	 * ButtonAdapter takes its item count from this length.
	 */
	static final Drawable[] sImages = new Drawable[4];

	static {
		sImages[0] = sResources.getDrawable(R.drawable.ic_enter_my_follow);
		sImages[1] = sResources.getDrawable(R.drawable.ic_enter_my_record);
		sImages[2] = sResources.getDrawable(R.drawable.ic_enter_find_record);
		sImages[3] = sResources.getDrawable(R.drawable.ic_enter_find_expert);
	}

	/**
	 * 推荐版块标签
	 */
	public static final String[] HOME_PLATE_TAG_IDS = new String[] { "11", HOME_RECOMMEND_TAG, "4", "3", "7" };

	private GridView mGridView;
	private XListView mListView;

	private HomePlateAdapter mHomeItemAdapter;
	private ButtonAdapter mButtonAdapter;
	/**
	 * Holds one map per parsed plate, keyed id, name, icon_url and tag_id, in HOME_PLATE_TAG_IDS
	 * order. The same list object is passed to HomePlateAdapter, so onRequestSuccess clears and
	 * refills it in place rather than replacing it.
	 */
	private ArrayList mPlates;

	private int mButtonHeight;
	private int mButtonWidth;
	private RelativeLayout mMainEnterLayout;

	private static final float SCALE = 0.9f;

	/* Banner section */
	View mBannerContainer; // banner container
	MyImageSwitcher mSwitcher; // banner view
	LinearLayout mDotLayout;
	/**
	 * Banners shown by the switcher, index-aligned with its images; replaced as a whole by
	 * GetBannersTask on the main thread and read by BannerClickListener at the switcher's current
	 * position.
	 */
	ArrayList mBannerList;

	protected EmptyView mEmptyView;

	protected Response.Listener mTagResponseListener = new TagResponseListener(this);

	private ApiResponseListener mBannerResponseListener = new BannerResponseListener(this);

	/**
	 * Formats the time of the last successful topic load, which onRequestSuccess saves under the
	 * same key; when nothing is stored (0), the current time is shown instead.
	 */
	private String getLastRefreshTime() {
		long time = PrefHelper.getRequestLong(mContext, "prefs_topic_list_last_request_" + HomeFragment2.HOME_RECOMMEND_TAG, 0L);
		if (time == 0) {
			time = System.currentTimeMillis();
		}
		return CommonUtils.formatMillis(time, "yyyy-MM-dd HH:mm");
	}

	public static HomeFragment2 newInstance() {
		return newInstance(R.layout.fragment_home_2, new HomeFragment2());
	}

	/**
	 * Stores the layout id under "layoutResId" in a new arguments Bundle; a null fragment is
	 * returned unchanged, with no arguments set.
	 */
	public static HomeFragment2 newInstance(int layoutResId, HomeFragment2 frag) {
		if (frag != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("layoutResId", layoutResId);
			frag.setArguments(bundle);
		}
		return frag;
	}

	/**
	 * Limits the tag request to once per 86,400,000 ms (24 hours). Only TagResponseListener writes
	 * the timestamp, and only when a tags array arrives, so a failed or tagless response lets the
	 * next view creation try again.
	 */
	private void requestLabel() {
		long time = PrefHelper.getRequestLong(mContext, "prefs_request_lable", 0L);
		long currentTime = System.currentTimeMillis();
		if ((currentTime - time > 24 * 60 * 60 * 1000)) {// 时间限制
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "-1");// 动态 话题标签
			String SEARCH_TAGS_API = "https://api.example/im/api/v1/topics/list_topic_tag.json";
			TangApi.sendJsonRequest(mContext, SEARCH_TAGS_API, params, mTagResponseListener);
		}
	}

	/**
	 * Converts an array of recommended articles into TopicIds rows and bulk-inserts them. An empty
	 * array returns true. A null array, any exception, or an insert reporting zero rows returns
	 * false.
	 */
	private boolean resolveArticles(JSONArray data, String tagId) {
		boolean ok = false;
		try {
			if (data != null) {
				int len = data.length();
				if (data == null || len == 0) {
					return true;
				}
				ContentValues[] values = new ContentValues[len];
				JSONObject obj = null;
				ContentValues value = null;
				final ContentResolver resolver = mContext.getContentResolver();
				for (int i = 0; i < len; i++) {
					obj = data.optJSONObject(i);
					value = new ContentValues();
					value.put("category", obj.optString("tag_id"));
					value.put("category_id", obj.optString("category_id"));
					value.put("create_time", obj.optString("created_at"));
					value.put("topic_id", obj.optString("id"));
					value.put("reply_size", obj.optString("order_num"));
					value.put("title", obj.optString("title"));
					value.put("url", obj.optString("url"));
					value.put("type", obj.optString("type"));
					value.put("view_size", obj.optString("view_size"));
					value.put("request_time", System.currentTimeMillis());
					// The summary and picture are inside a JSON string under
					// recommended_article.data. If any part is missing, the exception is only
					// logged and the row is kept without the summary and image columns.
					try {
						JSONObject recommendData = obj.optJSONObject("recommended_article");
						JSONObject dataObject = new JSONObject(recommendData.optString("data"));
						JSONObject pic = dataObject.optJSONObject("pic");
						value.put("summary", dataObject.optString("desc"));
						value.put("topic_image", pic.optString("url"));
						value.put("image_width", pic.optInt("w"));
						value.put("image_height", pic.optInt("h"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					value.put("list_ids", value.getAsString("topic_id"));
					// Only the first row of each plate gets first_page, list_type 1000 and
					// category_type. category_type is HOME_RECOMMEND_TAG followed by the plate id,
					// so plate "11" gives "1011".
					if (i == 0) {
						value.put("first_page", true);
						value.put("list_type", 1000);
						value.put("category_type", HOME_RECOMMEND_TAG + tagId);
					}
					values[i] = value;
				}
				int num = 0;
				if (resolver != null) {
					num = resolver.bulkInsert(ProviderContract.TopicIds.contentUri, values);
					if (num > 0) {
						ok = true;
					}
				}
			}
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Follows the same return contract as resolveArticles but reads data.topics; each element
	 * holds a topic object, a JSON string under data, and an optional user. A null data object or
	 * a missing topics array returns false. An element without a topic object throws inside the
	 * loop, so the outer catch returns false and nothing from that plate is inserted.
	 */
	private boolean resolveTopics(JSONObject data, String tagId) {
		boolean ok = false;
		try {
			if (data == null) {
				return ok;
			}
			JSONArray dataJArray = data.optJSONArray("topics");
			if (dataJArray != null) {
				final int len = dataJArray.length();
				if (dataJArray == null || len == 0) {
					return true;
				}
				ContentValues[] values = new ContentValues[len];
				JSONObject obj = null;
				JSONObject object = null;
				ContentValues value = null;
				final ContentResolver resolver = mContext.getContentResolver();
				for (int i = 0; i < len; i++) {
					obj = dataJArray.optJSONObject(i);
					JSONObject topic = obj.optJSONObject("topic");
					value = new ContentValues();
					value.put("category", topic.optString("tag_id"));
					value.put("category_id", topic.optString("category_id"));
					value.put("channel", topic.optString("channel"));
					value.put("create_time", topic.optString("created_at"));
					value.put("topic_id", topic.optString("id"));
					value.put("reply_size", topic.optString("reply_size"));
					value.put("title", topic.optString("title"));
					value.put("type", topic.optString("type"));
					value.put("praise_size", topic.optString("like_num"));
					value.put("update_time", topic.optString("updated_at"));
					value.put("view_size", topic.optString("view_size"));
					value.put("request_time", System.currentTimeMillis());
					try {
						JSONObject dataObject = new JSONObject(obj.optString("data"));
						JSONObject pic = dataObject.optJSONObject("pic");
						value.put("summary", dataObject.optString("desc"));
						value.put("topic_image", pic.optString("url"));
						value.put("image_width", pic.optInt("w"));
						value.put("image_height", pic.optInt("h"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// User columns are filled only when the topic has a user object; otherwise
					// they stay unset for that row.
					object = topic.optJSONObject("user");
					if (object != null) {
						value.put("areas_of_expertise", object.optString("areas_of_expertise"));
						value.put("head_icon", object.optString("head_icon"));
						value.put("user_id", object.optString("id"));
						value.put("location", object.optString("location"));
						value.put("nick_name", object.optString("nick_name"));
						value.put("voice_length", object.optString("gender"));
						value.put("user_title", object.optString("title"));
					}
					value.put("list_ids", value.getAsString("topic_id"));
					if (i == 0) {
						value.put("first_page", true);
						value.put("list_type", 1000);
						value.put("category_type", HOME_RECOMMEND_TAG + tagId);
					}
					values[i] = value;
				}
				int num = 0;
				if (resolver != null) {
					num = resolver.bulkInsert(ProviderContract.TopicIds.contentUri, values);
					if (num > 0) {
						ok = true;
					}
				}
			}
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	@Override
	protected String getTitle() {
		return "糖首页";
	}

	@Override
	protected void clickLeftButton(View v) {
		startActivity(new Intent(getActivity(), SearchActivity.class).putExtra("type", 1));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The dialog is shown with true only when the activity intent says finished and
		// successful, and with false when it says not finished. A finished but unsuccessful flow
		// shows nothing. Missing extras count as finished and unsuccessful.
		boolean isFinished = mContext.getIntent().getBooleanExtra("isFinished", true);
		boolean isSuccess = mContext.getIntent().getBooleanExtra("isSuccess", false);
		if (isFinished) {
			if (isSuccess) {
				CommonUtils.showIdentityDialog(mContext, true);
			}
		} else {
			CommonUtils.showIdentityDialog(mContext, false);
		}

		SysApplication.getInstance();
		SysApplication.setForeground(false);

		// Each entry button is a quarter of the screen wide and width divided by SCALE tall: on a
		// 1080 px wide screen that is 270 by 300.
		mButtonWidth = AppConfig.screenWidth / 4;
		mButtonHeight = (int) (mButtonWidth / SCALE);
		// Inflated without a parent because it is attached to the list as a header below.
		mMainEnterLayout = (RelativeLayout) inflater.inflate(R.layout.main_enter_layout, null);
		mGridView = (GridView) mMainEnterLayout.findViewById(R.id.button_grid_view);
		mButtonAdapter = new ButtonAdapter(this);
		mGridView.setAdapter(mButtonAdapter);
		mGridView.setOnItemClickListener(this);

		requestLabel();

		mListView = new HomeXListView(getActivity());
		// Runs after the HomeXListView constructor enabled the scroll bar, so the bar ends up
		// disabled.
		mListView.setVerticalScrollBarEnabled(false);
		FrameLayout frame = (FrameLayout) view.findViewById(R.id.fl_listview);
		frame.addView(mListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mEmptyView = (EmptyView) view.findViewById(R.id.empty_view);
		mEmptyView.setOnClickListener(new EmptyViewClickListener(this));
		mListView.setEmptyView(mEmptyView);
		// The entry grid is the first header; initBanner adds the banner container later, so the
		// banner appears below the grid.
		mListView.addHeaderView(mMainEnterLayout);
		mListView.setDivider(null); // 分割线
		mListView.setDividerHeight(0);// 分割线高度
		mListView.setPullLoadEnable(false);// 加载更多
		mListView.setPullRefreshEnable(true);// 下拉刷新
		mListView.setClickable(false);
		mListView.setOnItemClickListener(null);
		mListView.setRefreshTime(getLastRefreshTime());// 初始化刷新时间
		mListView.setXListViewListener(this);
		// 清空数据
		if (mPlates != null) {
			mPlates.clear();
			mPlates = null;
		}
		mPlates = new ArrayList();
		mHomeItemAdapter = new HomePlateAdapter(getActivity(), mPlates);
		mListView.setAdapter(mHomeItemAdapter);
		// 请求内容
		requestData();
		requestBanner(HOME_TAG_ID);
		// Has to follow the assignment of mListView, because initBanner adds the banner container
		// to it as a header.
		initBanner(inflater);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The positions follow the order of sImages and NAMES. Entries 1 and 2 open only when
		// CommonUtils.checkLogin(mContext) returns true.
		switch (position) {
		case 0: // 我的关注
			// Opens the follow list without a login check, unlike entries 1 and 2.
			final Intent followIntent = new Intent(getActivity(), FragmentTitleActivity.class);
			followIntent.putExtra("ID", 2);
			followIntent.putExtra("FollowOrFans", "follow");
			startActivity(followIntent);
			break;
		case 1:
			if (CommonUtils.checkLogin(mContext)) {
				final Intent intent = new Intent(mContext, FragmentTitleActivity.class);
				intent.putExtra("ID", 1);
				startActivity(intent);
			}
			break;
		case 2: // 查找记录
			if (CommonUtils.checkLogin(mContext)) {
				startActivity(new Intent(mContext, MyRecordTypeActivity.class).putExtra("userId", UserManager.getUserId()));
			}
			break;
		case 3: // 查找专家
			startActivity(new Intent(mContext, ExpertActivity.class).putExtra("data", "1"));
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHomeItemAdapter != null) {
			mHomeItemAdapter.clearTopics();
		}
	}

	/**
	 * Showing or hiding a fragment does not pass through onPause or onResume, so the switcher is
	 * paused and resumed here as well.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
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
		if (mSwitcher != null)
			mSwitcher.dispatchOnPause();
	}

	/**
	 * Pull-to-refresh reloads topics and banners; tags keep their daily limit and are not
	 * requested here.
	 */
	@Override
	public void onRefresh() {
		requestData();
		requestBanner(HOME_TAG_ID);
	}

	@Override
	protected void onRequestError(String error) {
		super.onRequestError(error);
		mListView.stopRefresh();
	}

	/**
	 * Plates are cleared before parsing, so a response with no usable plate leaves the list empty
	 * and switches to the no-data state. stopRefresh ends the pull indicator here, just as the
	 * error and timeout handlers do.
	 */
	@Override
	protected void onRequestSuccess(JSONObject result) {
		if (mPlates != null) {
			mPlates.clear();
		}
		resolveJson(result);
		// getLastRefreshTime reads this the next time the view is created; it is saved even when
		// no plate was parsed.
		PrefHelper.getRequestPrefs(mContext).edit().putLong("prefs_topic_list_last_request_" + HomeFragment2.HOME_RECOMMEND_TAG, System.currentTimeMillis()).commit();
		if (mPlates != null && mPlates.size() > 0) {
			mHomeItemAdapter.notifyDataSetChanged();
		} else {
			setEmptyView(EmptyView.State.NO_DATA, false);
		}
		mListView.stopRefresh();
	}

	@Override
	protected void onRequestUseTimeOut() {
		super.onRequestUseTimeOut();
		mListView.stopRefresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mSwitcher != null)
			mSwitcher.dispatchOnResume();
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * An empty or null place sends nothing. BannerResponseListener reads place back from the
	 * params it receives and uses it to clear and reload that place's banners.
	 */
	protected void requestBanner(String place) {
		if (TextUtils.isEmpty(place)) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("place", place);
		params.put("platform", String.valueOf("2"));
		String TOPIC_LIST_BANNER = "https://api.example/im/api/v1/topics/list_banner.json";
		TangApi.sendRequest(mContext, TOPIC_LIST_BANNER, params, mBannerResponseListener, false);
	}

	/**
	 * Always requests page 1 with 5 items at place 0; loading more is switched off in
	 * onCreateView, and onLoadMore is empty.
	 */
	protected void requestData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", String.valueOf(1));// 当前第几页内容
		params.put("size", String.valueOf(5));// 每页多少条内容
		params.put("place", String.valueOf(0));// 第几个位置
		String TOPIC_LIST_BANNER = "https://api.example/im/api/v1/topics/list_recommended_topic.json";
		TangApi.sendRequest(mContext, TOPIC_LIST_BANNER, params, mApiResponseListener, false);
	}

	/**
	 * 解析Json数据
	 * 
	 * @param json
	 */
	protected void resolveJson(JSONObject json) {
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			int len = HOME_PLATE_TAG_IDS.length;
			for (int i = 0; i < len; i++) {
				JSONObject plateData;
				JSONObject resData;
				try {
					plateData = data.optJSONObject(HOME_PLATE_TAG_IDS[i]);
					if (i == 0) {
						JSONArray resArray = plateData.optJSONArray("data");
						resolveArticles(resArray, HOME_PLATE_TAG_IDS[i]);
					} else {
						resData = plateData.optJSONObject("data");
						resolveTopics(resData, HOME_PLATE_TAG_IDS[i]);
					}
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", HOME_PLATE_TAG_IDS[i]);
					map.put("name", plateData.optString("name"));
					map.put("icon_url", plateData.optString("icon_url"));
					map.put("tag_id", plateData.optString("tag_id"));
					mPlates.add(map);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Given a null view and longDelay, this retries once after 2000 ms with longDelay false.
	 * Otherwise the state is applied only when the view exists and is shown, and NO_DATA becomes
	 * NETWORK_ERROR when there is no network. A view that exists but is not shown is left
	 * unchanged.
	 */
	protected void setEmptyView(final EmptyView.State state, boolean longDelay) {
		if (mEmptyView == null && longDelay) {
			Handler handler = new Handler();
			handler.postDelayed(new SetEmptyViewRunnable(this, state), 2000);
		} else if (mEmptyView != null && mEmptyView.isShown()) {
			if (EmptyView.State.NO_DATA == state && !NetworkUtils.isNetworkAvailable(getActivity())) {
				mEmptyView.setState(EmptyView.State.NETWORK_ERROR, null);
			} else {
				mEmptyView.setState(state, null);
			}
		}
	}

	/**
	 * The switcher starts hidden and is shown only when GetBannersTask has at least one image.
	 * mBannerList is created here, so banner callbacks that run before this see it as null.
	 */
	protected void initBanner(LayoutInflater inflater) {
		mBannerContainer = inflater.inflate(R.layout.banner_pager, null);
		mSwitcher = (MyImageSwitcher) mBannerContainer.findViewById(R.id.set_image_switcher);
		mSwitcher.setImageCache(((TangApp) getActivity().getApplicationContext()).getImageCache());
		mSwitcher.setVisibility(View.GONE);
		mSwitcher.setOnClickListener(new BannerClickListener(this));
		mDotLayout = (LinearLayout) mBannerContainer.findViewById(R.id.set_image_dots);
		mSwitcher.setOnChangeListener(new BannerPageChangeListener(this));
		mSwitcher.setInterceptTouchEvent(false);
		mSwitcher.setAnimations(R.anim.zoom_out_enter, R.anim.zoom_out_exit);
		mSwitcher.setPadding(1, 1, 1, 1);
		mListView.addHeaderView(mBannerContainer);
		mBannerList = new ArrayList();
	}

	static class EmptyViewClickListener implements View.OnClickListener {
		final HomeFragment2 fragment;

		EmptyViewClickListener(HomeFragment2 fragment) {
			this.fragment = fragment;
		}

		/**
		 * Ignores clicks while loading or when offline; otherwise it shows the loading state and
		 * reloads topics only, not banners.
		 */
		public void onClick(View view) {
			if (((fragment.mEmptyView != null) && (fragment.mEmptyView.getState() == EmptyView.State.LOADING)) || (!NetworkUtils.isNetworkAvailable(fragment.getActivity())))
				return;
			fragment.setEmptyView(EmptyView.State.LOADING, true);
			fragment.requestData();
		}
	}

	static class SetEmptyViewRunnable implements Runnable {
		final HomeFragment2 fragment;
		final EmptyView.State state;

		SetEmptyViewRunnable(HomeFragment2 fragment, EmptyView.State state) {
			this.fragment = fragment;
			this.state = state;
		}

		public void run() {
			// Runs the deferred update with longDelay false, so it cannot schedule itself again.
			fragment.setEmptyView(state, false);
		}
	}

	static class TagResponseListener implements Response.Listener {
		final HomeFragment2 fragment;

		TagResponseListener(HomeFragment2 fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onResponse(Object response) {
			// Bridges the raw Listener signature to the JSONObject overload below; a
			// non-JSONObject response throws ClassCastException.
			onResponse((JSONObject) response);
		}

		public void onResponse(JSONObject response) {
			if (response == null)
				return;
			String status = response.optJSONObject("result").optString("status");
			if (status == null)
				return;
			if ("OK".equalsIgnoreCase(status)) {
				JSONArray tags = response.optJSONObject("data").optJSONArray("tags");
				if (tags != null) {
					// Saved before the rows are built, so the daily limit in requestLabel applies
					// from here on even if the insert adds nothing.
					PrefHelper.putRequestLong(fragment.mContext, "prefs_request_lable", System.currentTimeMillis());
					int length = tags.length();
					// With three or more tags, one extra slot holds a fixed label with id 10000 at
					// index 3: 5 tags give 6 rows, and 2 tags give 2 rows with no extra.
					int count = length < 3 ? length : length + 1;
					ContentValues[] values = new ContentValues[count];
					ContentResolver resolver = fragment.mContext.getContentResolver();
					for (int i = 0; i < length; i++) {
						if (i == 3 || (length == 3 && i == 2)) {
							ContentValues extra = new ContentValues();
							extra.put("label_id", "10000");
							extra.put("label_name", "\u6da8\u77e5\u8bc6");
							extra.put("type", "3000");
							values[3] = extra;
						}
						ContentValues value = new ContentValues();
						JSONObject item = tags.optJSONObject(i);
						value.put("label_id", item.optString("id"));
						value.put("label_name", item.optString("name"));
						value.put("label_pic", item.optString("icon"));
						value.put("type", "3000");
						// 标签位置调整
						if (i == 2 && length >= 5) {
							values[4] = value;
						} else {
							if (i == 3 && length >= 5) {
								values[5] = value;
								continue;
							}
							if (i == 4) {
								values[2] = value;
								continue;
							}
							int position = i < 3 ? i : i + 1;
							values[position] = value;
						}

					}
					if (resolver != null) {
						int inserted = resolver.bulkInsert(ProviderContract.Label.contentUri, values);
						if (inserted > 0) {
						}
					}
				}
			}
		}
	}

	static class BannerClickListener implements View.OnClickListener {
		final HomeFragment2 fragment;

		BannerClickListener(HomeFragment2 fragment) {
			this.fragment = fragment;
		}

		/**
		 * The switcher position indexes mBannerList directly, which relies on GetBannersTask
		 * keeping both in the same order. Out-of-range positions do nothing, and a
		 * NullPointerException from a missing field is swallowed.
		 */
		public void onClick(View view) {
			try {
				int position = fragment.mSwitcher.getPosition();
				if (position >= 0 && position < fragment.mBannerList.size()) {
					Banner banner = (Banner) fragment.mBannerList.get(position);
					Banner.doAction(fragment.mContext, banner);
				}
			} catch (NullPointerException e) {
			}
		}
	}

	static class BannerPageChangeListener implements MyImageSwitcher.OnChangeListener {
		final HomeFragment2 fragment;

		BannerPageChangeListener(HomeFragment2 fragment) {
			this.fragment = fragment;
		}

		/**
		 * The selected dot is disabled and all others are enabled, matching the initial state set
		 * by GetBannersTask, where dot 0 starts disabled.
		 */
		public void OnPageSelected(int position) {
			try {
				int count = fragment.mDotLayout.getChildCount();
				for (int i = 0; i < count; i++)
					fragment.mDotLayout.getChildAt(i).setEnabled(i != position);
			} catch (Exception e) {
			}
		}
	}

	static class BannerResponseListener implements ApiResponseListener {
		final HomeFragment2 fragment;

		BannerResponseListener(HomeFragment2 fragment) {
			this.fragment = fragment;
		}

		/**
		 * On an OK status, an empty data array deletes that place's cached banners and still runs
		 * GetBannersTask, which then finds no rows and hides the switcher. A non-empty array is
		 * bulk-inserted, and the task runs only if at least one row was inserted. Each row stores
		 * the item's own place value, while the delete and the task use the place from the request
		 * params.
		 */
		public void onResponse(JSONObject result, Map params) {
			if (result == null)
				return;
			String place = (String) params.get("place");
			JSONObject resultObj = result.optJSONObject("result");
			String status = resultObj == null ? null : resultObj.optString("status");
			if (status == null)
				return;
			if ("OK".equalsIgnoreCase(status)) {
				JSONArray data = result.optJSONArray("data");
				ContentResolver resolver = fragment.mContext.getContentResolver();
				if ((data == null) || (data.length() == 0)) {
					if (resolver != null) {
						int deleted = resolver.delete(ProviderContract.Banner.contentUri, "place =? ", new String[] { place + "" });
						if (deleted > 0)
							;
					}
					new HomeFragment2$GetBannersTask(fragment, place).execute();
				} else {
					int length = data.length();
					ContentValues[] values = new ContentValues[length];
					for (int i = 0; i < length; i++) {
						JSONObject item = data.optJSONObject(i);
						ContentValues value = new ContentValues();
						value.put("banner_id", item.optString("id"));
						value.put("place", item.optString("place"));
						value.put("type", item.optString("type"));
						value.put("data", item.optString("data"));
						value.put("image", item.optString("pic"));
						values[i] = value;
					}
					if (resolver != null) {
						int inserted = resolver.bulkInsert(ProviderContract.Banner.contentUri, values);
						if (inserted > 0)
							new HomeFragment2$GetBannersTask(fragment, place).execute();
					}
				}
			}
		}

		/**
		 * Failures are ignored, so the banner header keeps whatever it showed before.
		 */
		public void onFail(String error) {
		}

	}

	static class ButtonAdapter extends BaseAdapter {
		final HomeFragment2 fragment;

		ButtonAdapter(HomeFragment2 fragment) {
			this.fragment = fragment;
		}

		public int getCount() {
			return HomeFragment2.sImages.length;
		}

		public Object getItem(int position) {
			return Integer.valueOf(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Standard view holder reuse: a recycled row keeps its holder in the tag, and only the
			// icon and name are reset for the new position.
			if (convertView == null) {
				holder = new ViewHolder(this);
				convertView = fragment.mContext.getLayoutInflater().inflate(R.layout.home_enter_layout_item, parent, false);
				convertView.setTag(holder);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.name = (TextView) convertView.findViewById(R.id.name);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.image.setImageDrawable(HomeFragment2.sImages[position]);
			holder.name.setText(HomeFragment2.NAMES[position]);

			return convertView;
		}

		static final class ViewHolder {
			public ImageView image;
			public TextView name;

			final ButtonAdapter adapter;

			ViewHolder(final ButtonAdapter adapter) {
				this.adapter = adapter;
			}
		}
	}

	/**
	 * List used by the home screen. It gives vertical drags to the list and leaves horizontal
	 * swipes to children such as the banner switcher.
	 */
	public static class HomeXListView extends XListView {

		private float mLastX;
		private float mLastY;

		public HomeXListView(Context context) {
			super(context);
			init();
		}

		public HomeXListView(Context context, AttributeSet a) {
			super(context, a);
			init();
		}

		public HomeXListView(Context context, AttributeSet a, int defStyle) {
			super(context, a, defStyle);
			init();
		}

		private void init() {
			setVerticalScrollBarEnabled(true);
			// A cache colour hint of 0 makes the hint transparent, and over-scroll effects are
			// turned off.
			setCacheColorHint(0);
			setOverScrollMode(OVER_SCROLL_NEVER);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLastX = ev.getX();
					mLastY = ev.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					int delX = (int) Math.abs(ev.getX() - mLastX);
					int delY = (int) Math.abs(ev.getY() - mLastY);
					// Intercepts only moves that are more vertical than horizontal and longer than
					// 10 px: dx 5 and dy 20 intercepts, while dx 30 and dy 20 does not. Move
					// events return here without consulting XListView's own check, and other
					// actions still go to super.
					return delX < delY && delY > 10;
			}
			return super.onInterceptTouchEvent(ev);
		}

	}
}
