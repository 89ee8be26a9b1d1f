/*
 * Shows recommended topics in a waterfall list under a header of five shortcut buttons and a
 * rotating banner. It has a home layout (place 1) and a forum layout (any other place), where the
 * buttons show stored labels. Server replies for topics, banners and labels are first written to
 * the content provider and then read back: topics through the CursorLoader from createLoader,
 * banners through GetBannersTask, and labels through setLabel. createHeadView must build the
 * header before onResume runs, because onResume reads the title bar and list header 1 to place
 * guide overlays. Static avatar fields let setHeadPic refresh the home avatar without a fragment
 * instance.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.adapter.WaterfallTopicAdapter;
import cn.valrara.tangbang.activity.EventsActivity;
import cn.valrara.tangbang.activity.ForumDetailActivity;
import cn.valrara.tangbang.activity.FragmentTitleActivity;
import cn.valrara.tangbang.activity.GuideViewActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.ProductActivity;
import cn.valrara.tangbang.activity.PublishForumActivity;
import cn.valrara.tangbang.activity.SearchActivity;
import cn.valrara.tangbang.activity.TopicMainActivity;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import com.support.libs.volley.listener.ApiResponseListener;
import cn.valrara.tangbang.model.Banner;
import cn.valrara.tangbang.model.Label;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.HttpUtils;
import cn.valrara.tangbang.util.Logger;
import cn.valrara.tangbang.util.ToastUtils;
import com.support.libs.utils.graphics.ImageFetcher;
import com.support.libs.widgets.MyImageSwitcher;

import com.android.volley.Response;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFragment extends BaseWaterFallItemFragment implements AdapterView.OnItemClickListener, WaterfallTopicAdapter.OnPraiseListener{
	/**
	 * Read from the application's resources when the class is first loaded, so TangApp.instance
	 * must already be set by then; its length fixes the button count in ButtonAdapter for both
	 * layouts.
	 */
	static final String[] NAMES = TangApp.instance.getResources().getStringArray(R.array.home_buttons);

	/**
	 * Home-page button icons indexed by grid position; their order matches the onItemClick cases 0
	 * to 4, and there must be at least as many entries as NAMES or getView indexes past the end.
	 */
	static final int[] IMAGE_RES = new int[] { R.drawable.ic_home_qa_selector, R.drawable.ic_home_product_selector,
			R.drawable.ic_home_events_selector, R.drawable.ic_home_forum_selector, R.drawable.ic_home_articles_selector };
	
	/**
	 * Placeholder icons for the label buttons on the forum layout, shown before a label's own
	 * picture loads; also indexed by grid position.
	 */
	static final int[] IMAGE_RES_TOPIC = new int[] { R.drawable.ic_pff_selector, R.drawable.ic_three_selector,
		R.drawable.ic_skin_selector, R.drawable.ic_other_disease_selector, R.drawable.ic_private_doctor_info_selector
		};
	
	GridView mGridView;
	MyImageSwitcher mSwitcher;
	LinearLayout mDotLayout;
	/**
	 * Holds the header's right-button area; its measured height plus the top of list header 1
	 * gives the vertical offset for the guide overlays.
	 */
	View mTitleBar;
	
	/**
	 * Banners whose images are on disk, in the same order as the switcher's images, so a switcher
	 * position indexes straight into this list.
	 */
	ArrayList<Banner> mBannerList;
	/**
	 * Labels read back from the provider by setLabel; null until setLabel first runs, and it
	 * drives the grid on the forum layout.
	 */
	ArrayList<Label> mLabels;

	/**
	 * Packs the layout, the loader id (the type) and the place into the fragment arguments; place
	 * 1 gives the home layout, any other value the forum layout.
	 */
	public static MainFragment newInstance(int place, int type) {
		MainFragment f = new MainFragment();
		Bundle args = new Bundle(1);
		args.putInt("layoutResId", R.layout.fragment_main);
		args.putInt("loaderId", type);
		args.putInt("place", place);
		f.setArguments(args);
		return f;
	}

	@Override
	protected void clickAction(View v) {
		if (v.getId() == R.id.feedback_btn) {
		}
	}

	@Override
	protected void clickLeftButton(View v) {
		// 左边按钮，点击为搜索按钮
		if(mPlace != 1){
			startActivity(new Intent(getActivity(), SearchActivity.class).putExtra("type", 1));
		}
	}

	@Override
	public void clickRightButton(View v) {
		// Publishing needs a logged-in user and loaded labels; the new post is filed under the
		// first label, which has id 0 when setLabel fell back to its resource names.
		if (CommonUtils.checkLogin(getActivity())) {
			if(mLabels != null){
				PublishForumActivity.start(mContext, 1, mLabels.get(0).label_id, null, null, null, null, null);
			}	
		}
	}

	@Override
	protected CursorAdapter createAdapter(int cursor) {
		// Starts with no cursor; topic rows come later from the loader built in createLoader.
		return new WaterfallTopicAdapter(mContext, null);
	}

	/**
	 * Kept static so the static setHeadPic can refresh the avatar without a fragment reference;
	 * set only when a home-layout header is built.
	 */
	private static int sImageWidth;
	private static ImageFetcher sHeadImageFetcher;
	public static ImageView sLeftHeadView;

	@Override
	void createHeadView(LayoutInflater inflater, View headerView) {
		mTitleBar = headerView.findViewById(R.id.exchange_rightbutton);
		if(mPlace == 1){
			Resources res = mContext.getResources();
			// The avatar is fetched at twice this dimension in pixels, used for both width and
			// height.
			sImageWidth = res.getDimensionPixelOffset(R.dimen.home_left_button_Width) * 2;
			sHeadImageFetcher = new ImageFetcher(mContext);
			sHeadImageFetcher.setImageCache(((TangApp) mContext.getApplicationContext()).getImageCache());
			sHeadImageFetcher.setExitTasksEarly(false);
			sLeftHeadView = (ImageView)headerView.findViewById(R.id.feedback_btn);
			if(sLeftHeadView != null){
				sLeftHeadView.setOnClickListener(this);
				sLeftHeadView.setVisibility(View.VISIBLE);
				headerView.findViewById(R.id.delimit).setVisibility(View.VISIBLE);
			}
			TextView title = getTitleView();
			if(title != null){
				title.setText("糖首页");
				title.setVisibility(View.VISIBLE);
			}
			// Stores the current user's avatar URL in preferences each time the home header is
			// built.
			PrefHelper.putString2(mContext, "prefs_head_icon", UserManager.getCurrentUser().head);
		}else{
			RelativeLayout titleLayout = (RelativeLayout) headerView.findViewById(R.id.exchange_rightbutton);  
			titleLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			setRightButton(R.drawable.ic_write_forum);
			setLeftButton(R.drawable.ic_search);
			TextView title = getTitleView();
			if(title != null){
				title.setText("糖论坛");
				title.setVisibility(View.VISIBLE);
			}
			headerView.findViewById(R.id.right_delimit).setVisibility(View.GONE);
		}
		
		// The grid is inflated without a parent and attached as a list header further down.
		mGridView = (GridView) inflater.inflate(R.layout.fragment_main_header_button, null);
		mButtonAdapter = new ButtonAdapter(this);
		mGridView.setAdapter(mButtonAdapter);
		mGridView.setOnItemClickListener(this);
		mListView.setColumnPaddingLeft(getResources().getDimensionPixelOffset(R.dimen.myspace_padding));
		final View switcherView = inflater.inflate(R.layout.fragment_main_header_switcher, null);
        mSwitcher = (MyImageSwitcher) switcherView.findViewById(R.id.switcher);
        mSwitcher.setInterceptTouchEvent(false);
        mSwitcher.setImageCache(((TangApp)getActivity().getApplicationContext()).getImageCache());
        // Hidden until GetBannersTask finds at least one banner image on disk.
        mSwitcher.setVisibility(View.GONE);
        mSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					int p = mSwitcher.getPosition();
					// Bounds are checked against mBannerList, which GetBannersTask fills in step
					// with the switcher images; the catch covers a click before that list exists.
					if(p >= 0 && p< mBannerList.size()){
						Banner b = mBannerList.get(p);
						Banner.doAction(mContext, b);	
					}
				}catch(NullPointerException e){}
			}
		});
        mDotLayout = (LinearLayout) switcherView.findViewById(R.id.dot);
        mSwitcher.setOnChangeListener(new MyImageSwitcher.OnChangeListener() {
			@Override
			public void OnPageSelected(int position) {
				try{
					int j = mDotLayout.getChildCount();
					for (int i = 0; i < j; i++) {
						View view = mDotLayout.getChildAt(i);
						// The selected page's dot is the disabled one and every other dot is
						// enabled, matching how GetBannersTask marks dot 0 at first.
						view.setEnabled(i != position);
					}
				}catch (Exception e){}
			}
		});
       mSwitcher.setAnimations(R.anim.fade_in, R.anim.fade_out);
       // Throttled to once a day, so most header builds reuse the labels already stored.
       requestLabel();
       // Header order differs by layout: home puts the buttons above the banner, and the forum
       // puts the banner first; the handler and onResume both read header index 1 for the guide
       // position.
       if(mPlace == 1){
    	   mListView.addHeaderView(mGridView);
    	   mListView.addHeaderView(switcherView);
       }
       else{
    	   mListView.addHeaderView(switcherView);
    	   mListView.addHeaderView(mGridView);
    	   mSwitcher.setPadding(0, 0, 0, 0);
    	   mGridView.setPadding(0, 0, 0, 0);
    	   // Fills mLabels from whatever is already stored, so the forum grid has names before any
    	   // network reply.
    	   setLabel();
       }
      // Must exist before the task below runs, since its onPostExecute clears and refills this
      // list.
      mBannerList = new ArrayList<Banner>();
      // Asks the server for fresh banners and also shows stored ones at once through
      // GetBannersTask; when the reply changes stored rows, the listener starts another task to
      // redraw.
      requestBanner();
      new GetBannersTask(this).execute();
	}
	
    /**
     * Mirrors the server's banner list into the provider: a non-empty data array is bulk-inserted,
     * and an empty or missing one deletes this place's rows; either way GetBannersTask reruns only
     * if some row changed.
     */
    protected Response.Listener mBannerResponseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if(response != null){
				JSONObject reply = response.optJSONObject("result");
				if("OK".equalsIgnoreCase(reply.optString("status"))){
					JSONArray array = response.optJSONArray("data");
					ContentValues[] cvs;
					ContentResolver resolver = mContext.getContentResolver();
					if(array != null && array.length() != 0){
						int size = array.length();
						cvs = new ContentValues[size];
						for(int i =0; i < size; i++){
							JSONObject j = array.optJSONObject(i);
							ContentValues value = new ContentValues();
							value.put("banner_id", j.optString("id"));
							value.put("place", j.optString("place"));
							value.put("type", j.optString("type"));
							value.put("data", j.optString("data"));
							// The server's pic field is stored as image, which GetBannersTask
							// reads back as the banner's image URL.
							value.put("image", j.optString("pic"));
							cvs[i] = value;
						}		
						if(resolver != null){
							if(resolver.bulkInsert(ProviderContract.Banner.contentUri, cvs) > 0){
								new GetBannersTask(MainFragment.this).execute();
							}
						}	
					}else{
						if(resolver != null){
							if(resolver.delete(ProviderContract.Banner.contentUri, "place =? ",new String[]{String.valueOf(mPlace)}) > 0){
								new GetBannersTask(MainFragment.this).execute();
							}
						}
					}
				}
			}
		}
	};
	
	private void requestBanner(){
		Map<String, String> param = new HashMap<String, String>();
		param.put("place", String.valueOf(mPlace));
		param.put("platform", String.valueOf("2"));
		TangApi.sendJsonRequest(mContext, "https://api.app.example/im/api/v1/topics/list_banner.json", param, mBannerResponseListener);
	}

	/**
	 * Sends the tag request only when more than 24 hours (86,400,000 ms) have passed since the
	 * stored timestamp; with nothing stored, the default of 0 lets the first call through.
	 */
	private void requestLabel(){
		long lastTime = PrefHelper.getRequestLong(mContext, "prefs_request_lable", 0L);
		// 距上次请求超过一天才重新请求标签
		if(System.currentTimeMillis() - lastTime > 24 * 60 * 60 * 1000L){
			Map<String, String> param = new HashMap<String, String>();
			param.put("type", "-1");
			TangApi.sendJsonRequest(mContext, "https://api.app.example/im/api/v1/topics/list_topic_tag.json", param, mTagResponseListener);
		}
	}
	
    /**
     * Stores the server's tags as provider labels of type 3000 and then refreshes mLabels; the
     * daily timestamp is saved as soon as a tags array arrives, before the insert.
     */
    protected Response.Listener mTagResponseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if(response != null){
				JSONObject reply = response.optJSONObject("result");
				if("OK".equalsIgnoreCase(reply.optString("status"))){
					JSONArray array = response.optJSONObject("data").optJSONArray("tags");
					ContentValues[] cvs;
					if(array != null){
						long time = System.currentTimeMillis();
						int size = array.length();	
						PrefHelper.putRequestLong(mContext, "prefs_request_lable", time);
						// With more than three tags, one extra slot is made for a fixed label
						// placed at index 3. For example, 5 tags give 6 slots: tags 0 to 2 go to
						// slots 0 to 2, the fixed label to slot 3, and tags 3 and 4 to slots 4 and
						// 5. With three or fewer tags no fixed label is added.
						cvs = new ContentValues[size > 3 ? size + 1 : size];
						ContentResolver resolver = mContext.getContentResolver();
						for (int i = 0; i < size; i++){
							// Runs once, on the fourth tag, filling the slot that the shift below
							// leaves free.
							if(i == 3){
								//插入涨知识的数据
								ContentValues value1 = new ContentValues();
								value1.put("label_id", "10000");
								value1.put("label_name", "涨知识");
								value1.put("type", "3000");
								cvs[i] = value1;
							}
							ContentValues value = new ContentValues();
							JSONObject j = array.optJSONObject(i);
							value.put("label_id", j.optString("id"));
							value.put("label_name", j.optString("name"));
							value.put("label_pic", j.optString("icon"));
							value.put("type", "3000");
							// Tags from index 3 on move up one slot to make room for the fixed
							// label.
							cvs[i < 3 ? i : i + 1] = value;
						}
				        if(resolver != null){
				        	if(resolver.bulkInsert(ProviderContract.Label.contentUri, cvs) > 0){
								setLabel();
				        	}
				        }
					}
				}
			}
		}
	};
	
	/**
	 * On a successful like, marks the topic as praised in the provider and raises its stored count
	 * by one, so the list updates without a reload; the topic id comes back from the request
	 * parameters set in praise.
	 */
	protected ApiResponseListener mPraiseListener = new ApiResponseListener() {
		@Override
		public void onResponse(JSONObject response, Map param) {
			try{
				TangApi.dismissLoading();
				if(response != null){
					JSONObject reply = response.optJSONObject("result");
					if("OK".equalsIgnoreCase(reply.optString("status"))){
						String topicId = (String)param.get("id");
						ContentValues value = new ContentValues();
						value.put("praised", 1);
						// Read back from the provider; a missing row or failed query gives 0, so
						// the stored count becomes 1.
						int praiseNumber = getPraiseNumber(topicId);
						value.put("praise_size", praiseNumber + 1);
						ContentResolver resolver = mContext.getContentResolver();
						if(resolver != null){
							resolver.update(ProviderContract.Topic.contentUri, value, "topic_id =? ", new String[]{topicId});
							ToastUtils.show(mContext, "点赞成功");
						}
					}
				}
			}catch (Exception e) {
				 e.printStackTrace();
			}
		}

		@Override
		public void onFail(String message) {
			ToastUtils.show(mContext, "点赞失败");
		}
	};
	

	/**
	 * Returns the stored praise_size of the first matching topic row, or 0 when there is no row or
	 * the query throws; the cursor is closed in every case.
	 */
	final int getPraiseNumber(String topicId) {
		Cursor cursor = null;
		int num = 0;
		try {
			ContentResolver resolver = mContext.getContentResolver();
			cursor = resolver.query(ProviderContract.Topic.contentUri, new String[] { "praise_size" }, "topic_id =? ", new String[] { topicId }, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					num = cursor.getInt(0);
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return num;
	}

	@Override
	protected Loader createLoader(int arg0, Bundle args) {
 		// Selects rows whose list_type is 1000 and whose category_type is this fragment's type,
 		// the same two values onRequestSuccess writes.
 		return new CursorLoader(mContext, ProviderContract.TopicIds.contentUri, null, "list_type=? AND category_type=? ", new String[] { String.valueOf(1000), String.valueOf(mType) }, null);
	}
	
	@Override
	protected void refresh() {
		// Besides the base refresh, re-requests banners every time and labels only on place 6,
		// where the daily throttle in requestLabel still applies.
		super.refresh();
		requestBanner();
		if(mPlace == 6){
			requestLabel();
		}
	}

	@Override
	protected void itemClicked(int position, Cursor cursor) {
		 try {
			 // The topic id is read from the clicked row; a missing column or a failed start is
			 // logged instead of thrown.
			 startActivity(new Intent(mContext, ForumDetailActivity.class).putExtra("topic_id", cursor.getString(cursor.getColumnIndex("topic_id"))));
		 } catch (Exception e) {
			 Logger.error("TB.Fragment", "failed to start ForumDetailActivity :" + e.getMessage());
		 }
	}

	@Override
	protected void loadData(boolean deleteAll, boolean dataChanged) {
		super.loadData(deleteAll, dataChanged);
		// When a request may go out, asks for page mPageNo at 10 topics per page for this place;
		// replies arrive in onRequestSuccess through mApiResponseListener.
		if (canRequest(deleteAll, dataChanged, 0L)) {
			mLoading = true;
			Map<String, String> param = new HashMap<String, String>();
			param.put("page", String.valueOf(mPageNo));
			param.put("size", String.valueOf(10));
			param.put("place", String.valueOf(mPlace));
			TangApi.sendRequest(mContext, "https://api.app.example/im/api/v1/topics/list_recommended_topic.json", param, mApiResponseListener, false);
		}else{
			// No request this time, so the page number is restored from the value saved after the
			// last successful insert for this type, defaulting to 1.
			mPageNo = PrefHelper.getRequestPrefs(mContext).getInt("prefs_topic_list_current_page_" + mType, 1);
		}
	}

	@Override
	protected void loadFinish(Cursor cursor) {
		super.loadFinish(cursor);
		// Shows the time of the last successful topic request for this type; before any such
		// request, the current time is shown.
		long latestTime = PrefHelper.getRequestLong(mContext, "prefs_topic_list_last_request_" + mType, 0L);
		if(latestTime == 0){
			latestTime = System.currentTimeMillis();
		}
		mListView.setRefreshTime(CommonUtils.formatMillis(latestTime, "yyyy-MM-dd HH:mm"));
	}


	@Override
	protected void onRequestSuccess(JSONObject response) {
		super.onRequestSuccess(response);
		boolean insertSuccess = false;
		// Each topics entry holds a topic object plus a separate data field with the summary and
		// picture; both are flattened into one provider row.
		JSONObject reply = response.optJSONObject("data");
		if(reply != null){
			JSONArray topics = reply.optJSONArray("topics");
			if(topics != null) {
				int numTopics = topics.length();
				// An empty page counts as success, so the time and page number are still saved.
				if(numTopics == 0) {
					insertSuccess = true;
				}else{
					ContentValues[] cvs = new ContentValues[numTopics];
					ContentResolver resolver = mContext.getContentResolver();
					JSONObject topicObj;
					JSONObject topic;
					ContentValues value;
					for (int i = 0; i < numTopics; i++) {
						topicObj = topics.optJSONObject(i);
						topic = topicObj.optJSONObject("topic");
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
						//话题数据处理
						try {
							// The data field is parsed from its string form. Summary is stored
							// before the picture is read, so a missing pic object keeps the
							// summary but leaves the image fields unset, and the row is still
							// inserted.
							JSONObject topicData = new JSONObject(topicObj.optString("data"));
							JSONObject topicPic = topicData.optJSONObject("pic");
							value.put("summary",topicData.optString("desc"));
							value.put("topic_image",topicPic.optString("url"));
							value.put("image_width",topicPic.optInt("w"));
							value.put("image_height",topicPic.optInt("h"));
						} catch (Exception e) {
							e.printStackTrace();
						}

						JSONObject user = topic.optJSONObject("user");
						if (user != null) {
							value.put("areas_of_expertise", user.optString("areas_of_expertise"));
							value.put("head_icon", user.optString("head_icon"));
							value.put("user_id", user.optString("id"));
							value.put("location", user.optString("location"));
							value.put("nick_name", user.optString("nick_name"));
							value.put("user_title", user.optString("title"));
						}
						// Each row lists its own topic id as its list_ids value.
						value.put("list_ids",
								value.getAsString("topic_id"));
						// Only the first row of a batch carries list_type and category_type, plus
						// first_page on page 1; these are the values createLoader selects on.
						if (i == 0) {
							if(mPageNo == 1) {
								value.put("first_page", true);
							}
							value.put("list_type", 1000);
							value.put("category_type", mType);
						}
						cvs[i] = value;
					}
					Log.d("dev","resolver != null:" +(resolver != null));
					if (resolver != null && resolver.bulkInsert(ProviderContract.TopicIds.contentUri, cvs) > 0) {
						insertSuccess = true;
					}
				}
			} else {
				// A data object without a topics array is not a success, so the saved time and
				// page stay as they were.
				insertSuccess = false;
			}
			Log.d("dev","insertSuccess:" + insertSuccess + ",mContext:" + (mContext == null));
			if(insertSuccess && mContext != null) {
				// Saves the request time and page for this type, which loadFinish reads back, and
				// loadData too when no request is made.
				SharedPreferences.Editor edt = PrefHelper.getRequestPrefs(mContext).edit();
				edt.putLong("prefs_topic_list_last_request_" + mType, System.currentTimeMillis());
				edt.putInt("prefs_topic_list_current_page_" + mType, mPageNo);
				edt.commit();
			}
		}
	}

	private	ButtonAdapter mButtonAdapter;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registers this fragment as the adapter's praise listener before the first load starts.
		if (mAdapter != null && mAdapter instanceof WaterfallTopicAdapter) {
			((WaterfallTopicAdapter) mAdapter).setOnPraiseListener(this);
		}
		loadData(false, false);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// On place 6 a button opens the topic list of the label at that position; buttons past the
		// loaded labels do nothing.
		if(mPlace == 6){
			if(mLabels != null && position < mLabels.size()){
				Label label = mLabels.get(position);
				startActivity(new Intent(mContext, TopicMainActivity.class).putExtra("tagId", String.valueOf(label.label_id)).putExtra("name", label.label_name));
			}
		}else{
			// Other places use fixed targets by grid position, in the same order as IMAGE_RES.
			switch (position) {
			case 0:
				// 首页分类所有话题--偏方论
				startActivity(new Intent(mContext, TopicMainActivity.class)
						.putExtra("tagId", "20").putExtra("name", "偏方论"));
				break;
			case 1:
				// 产品
				startActivity(new Intent(mContext, ProductActivity.class));
				break;
			case 2:
				// 活动
				EventsActivity.start(mContext, "21");
				break;
			case 3:
				// 专家
				if (CommonUtils.checkLogin(mContext)){
					Intent doc_intent = new Intent(mContext, FragmentTitleActivity.class);
					doc_intent.putExtra("ID", 1);
					startActivity(doc_intent);
				}
				break;
			case 4:
				// 文章
				EventsActivity.start(mContext, "23");
				break;
			}
		}
	}
	
	/**
	 * Rebuilds mLabels from the stored type-3000 labels in ascending sort order and redraws the
	 * grid when rows were found; when nothing is stored, it falls back to names from a string
	 * array with id 0 and no picture.
	 */
	public void setLabel(){
		if(mLabels == null){
			mLabels = new ArrayList<Label>();
		}
		mLabels.clear();
		Cursor cursor = null;
		try{
			cursor = mContext.getContentResolver().query(ProviderContract.Label.contentUri, null, "type=? ", new String[]{"3000"}, "sort ASC ");
			if(cursor != null && cursor.getCount() > 0){
				while(cursor.moveToNext()){
					Label l = new Label();
					l.label_id = cursor.getInt(cursor.getColumnIndex("label_id"));
					l.label_name = cursor.getString(cursor.getColumnIndex("label_name"));
					l.label_pic = cursor.getString(cursor.getColumnIndex("label_pic"));
					mLabels.add(l);	
				}
				if(mButtonAdapter != null){
					mButtonAdapter.notifyDataSetChanged();
				}	
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null){
				cursor.close();
				cursor = null;
			}
		}
		// Fallback for an empty or failed query.
		if(mLabels.size() == 0){
			try{
				String[] labels = getResources().getStringArray(R.array.forum_main_buttons);
				for(String s: labels){
					Label l = new Label();
					l.label_name = s;
					l.label_id = 0;
					mLabels.add(l);
				}
			}catch(Exception e){}
		}
	}
	
	/**
	 * Shows at most one guide overlay per message: the first not yet shown, in the order 0, 2, 1,
	 * 3. Any exception, such as a missing view, is swallowed.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// Vertical anchor for the guides: the title bar height plus the top of list header
				// 1.
				int top = mListView.getHeadView(1).getTop()+ mTitleBar.getMeasuredHeight();
				if(!PrefHelper.isGuideShown(mContext, 0)){
					GuideViewActivity.start(mContext, 0,0,top);
				}else if(!PrefHelper.isGuideShown(mContext, 2)){
					GuideViewActivity.start(mContext, 2,0,top);
				}else if(!PrefHelper.isGuideShown(mContext, 1)){
					// Guide 1 is placed one fifth of the way across the grid, the width of one of
					// the five button columns.
					GuideViewActivity.start(mContext, 1,mGridView.getMeasuredWidth() / 5,top);
				}else if(!PrefHelper.isGuideShown(mContext, 3)){
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					// Guide 3 is centred on the screen and anchored to the bottom of
					// MainActivity's radio group.
					GuideViewActivity.start(mContext, 3,metrics.widthPixels / 2,MainActivity.sRadioGroup.getBottom());
				}
			} catch (Exception e) {
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Only the home layout shows the avatar.
		if(mPlace == 1){
			setHeadPic();
		}
        // A zero result means layout has not happened yet, so the guide check is retried once
        // after 300 ms; a negative top posts nothing.
        final int top = mTitleBar.getMeasuredHeight() +  mListView.getHeadView(1).getTop();
        if(top == 0) {
            mHandler.sendEmptyMessageDelayed(1, 300);
        }else if(top > 0) {
            mHandler.sendEmptyMessage(1);
        }
	}
	
	/**
	 * Sets the default figure, then loads the current user's avatar over it when the URL is
	 * neither empty nor the text "null"; does nothing if no home header has been built.
	 */
	public static void setHeadPic(){
		if(sHeadImageFetcher != null && sLeftHeadView != null){
				sLeftHeadView.setImageResource(R.drawable.ic_top_figure);
				String avatarUrl = UserManager.getCurrentUser().head;
				if(!TextUtils.isEmpty(avatarUrl) && !avatarUrl.equals("null")){
					// The avatar is cached on disk under picDir with a name taken from the URL.
					String cacheName = AppConfig.picDir + CommonUtils.extractHeadIconName(avatarUrl);
					sHeadImageFetcher.loadImage(avatarUrl, sLeftHeadView, sImageWidth , sImageWidth, cacheName, 3);
				}
		}
	}
	
	/**
	 * Sends a like for the topic at this cursor position if the user is logged in and the row
	 * exists; a row already marked praised only shows a toast.
	 */
	public void praise(int position){
		try{
			if(CommonUtils.checkLogin(mContext) && mCursor != null && mCursor.moveToPosition(position)){
				boolean isPraised = (mCursor.getInt(mCursor.getColumnIndex("praised")) == 1);
				if(isPraised){
					ToastUtils.show(mContext, "您已经点赞过了");
				}else{
					Map<String, String> param = new HashMap<String, String>();
					param.put("user_session_key", UserManager.getSessionKey());
					String topicId = mCursor.getString(mCursor.getColumnIndex("topic_id"));
					param.put("id", topicId);
					TangApi.sendRequest(mContext, "https://api.app.example/im/api/v1/topics/like_topic.json", param, mPraiseListener, true);
				}
			}
		}catch (Exception e) {
			 e.printStackTrace();
		}
	}

	/**
	 * Supplies the grid's buttons. The count is the length of NAMES in both layouts, so on the
	 * forum layout extra labels are not shown and positions past the labels show an empty button.
	 */
	static class ButtonAdapter extends BaseAdapter {
	    final MainFragment mFragment;
	    private LayoutInflater mInflater;

	    public ButtonAdapter(MainFragment fragment) {
	        super();
	        mFragment = fragment;
	        mInflater = LayoutInflater.from(fragment.getActivity());
	    }

	    public int getCount() {
	        return MainFragment.NAMES.length;
	    }

	    public Object getItem(int position) {
	        return MainFragment.NAMES[position];
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A new view is inflated for every call; convertView is not reused.
	        View convertView1 = mInflater.inflate(R.layout.home_button, null);
	        ImageView imageView = (ImageView) convertView1.findViewById(R.id.home_button_icon);
	        TextView textView = (TextView) convertView1.findViewById(R.id.home_button_name);
	        if (mFragment.mPlace == 1) {
	            imageView.setImageResource(MainFragment.IMAGE_RES[position]);
	            textView.setText(MainFragment.NAMES[position]);
	        }
	        else if (mFragment.mLabels != null && position < mFragment.mLabels.size()) {
	            // Label pictures need the fragment's image fetcher; without it the icon stays
	            // blank and only the name is set.
	            if (mFragment.mImageFetcher != null) {
	                imageView.setImageResource(MainFragment.IMAGE_RES_TOPIC[position]);
	                String imageUrl = mFragment.mLabels.get(position).label_pic;
	                if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals("null")) {
	                    // imageUrl now holds the local cache path, while the original label_pic
	                    // URL is what gets fetched.
	                    imageUrl = AppConfig.picDir + CommonUtils.extractHeadIconName(imageUrl);
	                    mFragment.mImageFetcher.loadImage(mFragment.mLabels.get(position).label_pic, imageView, imageUrl);
	                }
	            }
	            textView.setText(mFragment.mLabels.get(position).label_name);
	        }
	        return convertView1;
	    }
	}

	/**
	 * Off the main thread, loads the stored banners for the fragment's place, makes sure each
	 * image is on disk, then hands the file URIs to the switcher. The fragment is held weakly so a
	 * pending task does not keep it alive.
	 */
	static final class GetBannersTask extends AsyncTask<Void, Void, List> {
	    private final WeakReference mFragmentRef;
	    /**
	     * Banners whose images are available, kept in the same order as the returned URI list.
	     */
	    private final ArrayList mBanners = new ArrayList();

	    public GetBannersTask(MainFragment fragment) {
	        mFragmentRef = new WeakReference(fragment);
	    }

	    /**
	     * Returns the stored banners for the fragment's place, or null when there are none or the
	     * query fails; the cursor is closed in every case.
	     */
	    private ArrayList getBannerList() {
	        Object cursor = null;
	        try {
	            cursor = ((MainFragment)mFragmentRef.get()).mContext.getContentResolver().query(ProviderContract.Banner.contentUri, null, "place=?", new String[] {
	                String.valueOf(((MainFragment)mFragmentRef.get()).mPlace)
	            }, null);
	            if (cursor != null && ((Cursor) (cursor)).getCount() > 0) {
	                ArrayList list = new ArrayList();

	                while (((Cursor) (cursor)).moveToNext()) {
	                    Banner banner = new Banner();
	                    banner.imageUrl = ((Cursor) (cursor)).getString(((Cursor) (cursor)).getColumnIndex("image"));
	                    banner.type = ((Cursor) (cursor)).getInt(((Cursor) (cursor)).getColumnIndex("type"));
	                    banner.data = ((Cursor) (cursor)).getString(((Cursor) (cursor)).getColumnIndex("data"));
	                    list.add(banner);
	                }
	                return list;
	            }
	        } catch (Exception e) {
	            return null;
	        }finally {
	            if (cursor != null) {
	                ((Cursor) (cursor)).close();
	            }
	        }
	        return null;

	    }

	    /**
	     * A banner is kept only if its image file already exists or downloads now, so both lists
	     * can be shorter than the stored rows. For example, with three banners where the second
	     * download fails, the switcher gets two images and position 1 maps to the third banner.
	     */
	    protected List doInBackground(Void params[]) {
	        if (mFragmentRef == null || mFragmentRef.get() == null) {
	            return null;
	        }
	        mBanners.clear();
	        try {
	            ArrayList bannerList = getBannerList();
	            int size;
	            if (bannerList != null) {
	                size = bannerList.size();
	            } else {
	                size = 0;
	            }
	            if (size <= 0) {
	                // Null means no banners, which onPostExecute turns into a hidden switcher.
	                return null;
	            }
	            ArrayList imageList = new ArrayList();
	            Banner b;
	            for (Iterator iterator = bannerList.iterator(); iterator.hasNext();) {
	                b = (Banner) iterator.next();

	                if ((new File(AppConfig.picDir + CommonUtils.extractHeadIconName(b.imageUrl))).exists()
	                        || HttpUtils.downloadFile(((MainFragment)mFragmentRef.get()).mContext, b.imageUrl, AppConfig.picDir + CommonUtils.extractHeadIconName(b.imageUrl))) {
	                    imageList.add(Uri.parse("file://" + AppConfig.picDir + CommonUtils.extractHeadIconName(b.imageUrl)));
	                    mBanners.add(b);
	                }
	            }
	            return imageList;
	        }catch (NullPointerException e) {
	            return null;
	        }
	    }

	    /**
	     * Replaces the fragment's banner list with the kept banners even when no images came back.
	     * It then shows the switcher with one dot per image, or hides switcher and dots when there
	     * are none.
	     */
	    protected void onPostExecute(List list) {
	        if (!isCancelled() && mFragmentRef.get() != null) {
	            try {
	                ((MainFragment)mFragmentRef.get()).mBannerList.clear();
	                ((MainFragment)mFragmentRef.get()).mBannerList.addAll(mBanners);
	                if (list != null && list.size() != 0) {
	                    ((MainFragment)mFragmentRef.get()).mSwitcher.setVisibility(View.VISIBLE);
	                    ((MainFragment)mFragmentRef.get()).mSwitcher.setImages(list);
	                    ((MainFragment)mFragmentRef.get()).mDotLayout.removeAllViews();
	                    ((MainFragment)mFragmentRef.get()).mDotLayout.setVisibility(View.VISIBLE);
	                    int size = list.size();
	                    // Dots are drawn only for two or more images; with one image the dot row
	                    // is visible but empty.
	                    if (size > 1) {
	                        for (int i = 0; i < size; i++) {
	                            View view = new View(((MainFragment)mFragmentRef.get()).mContext);
	                            // Each dot is 10 by 10 pixels with a 10-pixel right margin; dot 0
	                            // starts disabled to mark the first page.
	                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(10, 10);
	                            layoutParams.rightMargin = 10;
	                            view.setLayoutParams(layoutParams);
	                            view.setBackgroundResource(R.drawable.dot_seletor);
	                            view.setEnabled(i != 0);
	                            ((MainFragment)mFragmentRef.get()).mDotLayout.addView(view);
	                            view.setTag(i);
	                        }

	                        return;
	                    }
	                } else {
	                    ((MainFragment)mFragmentRef.get()).mSwitcher.setVisibility(View.GONE);
	                    ((MainFragment)mFragmentRef.get()).mDotLayout.setVisibility(View.GONE);
	                }
	                return;
	            }catch (NullPointerException e) {
	                return;
	            }
	        }
	    }
	}
}
