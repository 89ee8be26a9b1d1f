/*
 * Shows the user's tasks in a cursor-backed list, with an optional header holding the nickname,
 * avatar, point balance and a link to the exchange record screen. requestData posts the session
 * key to the task list endpoint. resolveJson writes each entry of a response's data.tasks into the
 * Mission content provider. The CursorLoader on Mission.contentUri reads those rows back for
 * MissionAdapter. The point balance is requested on every onResume and the discount once per
 * createView; both land in mPoint and mDiscount, which the header link passes on. A task's sign
 * action calls the execute endpoint and refreshes the list when the reply status is OK.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.activity.FragmentTitleActivity;
import cn.valrara.tangbang.adapter.MissionAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract.Mission;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MissionProcessFragment extends BaseCursorListFragment implements MissionAdapter.OnSignItemClickListener {
    /**
     * Created in createView but never posted to by any method here.
     */
    private Handler mHandler;
    
    private ImageView mHeadImage;
    private TextView mName;
    private TextView mCurrentPoint;
    private TextView mRightText;
    
    /**
     * Last balance from the points endpoint; zero or below makes the header link fall back to the
     * cached user's userPoints.
     */
    private int mPoint;
    private boolean isShowHeadView;
    
    /**
     * Stays 1 until a discount reply arrives, including when no token is stored and the request is
     * skipped.
     */
    private double mDiscount = 1;
    
    /**
     * The "isShow" flag is read back in onCreate and decides whether the header is attached to the
     * list.
     */
    public static BaseCursorListFragment newInstance(boolean isShowHead){
        BaseCursorListFragment fg = new MissionProcessFragment();
        
        Bundle bundle = new Bundle(4);
        bundle.putString("tagId", null);
        bundle.putInt("load_id", 14);
        bundle.putInt("layoutResId", R.layout.base_fragment_item_layout1);
        bundle.putBoolean("isShow", isShowHead);
        
        fg.setArguments(bundle);
        
        return fg;
    }
    
    @Override
    protected boolean canRequest(boolean refresh, boolean loadMore, long time) {
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments bundle, which only newInstance sets; a fragment built another way
        // has null arguments here.
        isShowHeadView = getArguments().getBoolean("isShow");
    }
    
    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        // Starts with no cursor; registering this fragment routes each sign tap to
        // onSignItemClicked.
        MissionAdapter adapter = new MissionAdapter(mContext,null);
        adapter.setSignListener(this);
        return adapter;
    }
    
    @Override
    protected Loader<Cursor> createLoader(int loadId, Bundle args) {
        // No projection, selection or sort order, so every Mission row is listed in the provider's
        // default order.
        return new CursorLoader(mContext, Mission.contentUri, null, null, null, null);
    }
    
    @Override
    protected void createView(LayoutInflater inflater, View view) {
        // Every header view is bound even when the header is not attached, so the point listener
        // always has a non-null mCurrentPoint after this runs.
        View headView = inflater.inflate(R.layout.activity_point_mission_layout, null);
        mName = (TextView) headView.findViewById(R.id.tv_nick_name);
        mCurrentPoint = (TextView) headView.findViewById(R.id.tv_point_no);
        mHeadImage = (ImageView)headView.findViewById(R.id.person_icon);
        mRightText = (TextView)headView.findViewById(R.id.point_detail_iv);
        mRightText.setText("兑换记录");
        mRightText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, FragmentTitleActivity.class);
				intent.putExtra("ID", 11);
				// Before the points reply arrives mPoint is 0, so the cached userPoints string is
				// parsed instead; with userPoints "120" the extra becomes 120.
				if(mPoint < 0 || mPoint == 0){
					mPoint = CommonUtils.toInt(UserManager.getCurrentUser().userPoints);
				}
				intent.putExtra("allPoint",mPoint);
				intent.putExtra("discount", mDiscount);

				// Request code 203 is not handled anywhere in this fragment.
				startActivityForResult(intent, 203);
			}
		});
        if(!TextUtils.isEmpty(UserManager.getCurrentUser().nick_name)){
        	mName.setText(UserManager.getCurrentUser().nick_name);
        }
        // Only a gender that parses to 1 gets the male default; any other value, including one
        // that does not parse, gets the female default.
        int defaultImage = CommonUtils.toInt(UserManager.getCurrentUser().gender) == 1
                ? R.drawable.user_default_head_man
                : R.drawable.user_default_head_woman;
        String head = UserManager.getCurrentUser().head;
        // The literal text "null" is treated like an empty URL and shows the default image.
        if(!TextUtils.isEmpty(head) && !head.equals("null")){
        	Glide.with(TangApp.appContext).load(head).centerCrop().placeholder(defaultImage).into(mHeadImage);
        }else{
        	mHeadImage.setImageResource(defaultImage);
    	}
        if(isShowHeadView){
        	mListView.addHeaderView(headView);
        }
        mListView.setBackgroundColor(getResources().getColor(R.color.white));
        mHandler = new Handler();
        String mDisCountUrl = "https://api.example/im/api/v1/badge/query_user_discount.json";
        // Runs once per view creation, unlike the points request, which repeats on each resume.
        request(mDisCountUrl, mDiscountResponseListener);
    }
    
    @Override
    public void onResume() {
    	String url = "https://api.example/im/api/v1/points/query_points.json";
    	// Repeating this on each resume refreshes the balance after returning from the exchange
    	// record screen.
    	request(url, mPointResponseListener);
    	super.onResume();
    }
    
    @Override
    protected void refresh(){
    	super.refresh();
    }
    
    @Override
    protected void itemClicked(Cursor cursor) {
        
    }

    @Override
    public void onSignItemClicked(int item) {
    	Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		params.put("id", item+"");
        TangApi.sendRequest(mContext, "https://api.example/im/api/v1/tasks/execute_task.json", 
                params, mSignListener, false);
    }
    
    @Override
    protected void requestData() {
        Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
        TangApi.sendRequest(mContext, "https://api.example/im/api/v1/tasks/list_user_task.json", 
                params, mApiResponseListener, false);
    }
    
    /**
     * With no stored token nothing is sent and the listener is never called, so the fields keep
     * their old values.
     */
    private void request (String urlPath, ApiResponseListener listener){
    	if(!TextUtils.isEmpty(UserManager.getUserToken())){
	    	Map<String, String> params = new HashMap<String, String>();
			params.put("user_session_key", UserManager.getUserToken());
			
			TangApi.sendRequest(mContext, urlPath, 
					params, listener, false);
	    }
    }
    
    @Override
    protected void setEmptyDataView() {
    }

    @Override
    protected boolean resolveJson(JSONObject obj) {
    	// If mContext is null the resolver stays null; the tasks are still parsed, but the method
    	// returns false without writing anything.
    	ContentResolver resolver = null;
		try{
			resolver = mContext.getContentResolver();
		}catch(NullPointerException e){
		}
        JSONObject dataObj = obj.optJSONObject("data");
        if(dataObj == null){
        	return false;
        }
        JSONArray array = dataObj.optJSONArray("tasks");
        // A missing tasks array gives a zero-length batch, so nothing is inserted.
        ContentValues[] missionValues = new ContentValues[array == null ? 0 : array.length()];
        for(int i = 0; i < missionValues.length; i++){
        	 JSONObject mission = array.optJSONObject(i);
             ContentValues cv = new ContentValues();
             // Values are stored as strings; a missing key is stored as an empty string.
             cv.put("id", mission.optString("task_id"));
             cv.put("current_times", mission.optString("times"));
             cv.put("status", mission.optString("status"));
             // Only the first row of each batch carries update=true.
             if(i == 0){
            	 cv.put("update", true);
             }
             missionValues[i] = cv;
        }
        // True only when the provider reports at least one inserted row.
        if(resolver != null && resolver.bulkInsert(Mission.contentUri, missionValues) > 0){
            return true;
        }
        
        return false;
    }
    
	/**
	 * Acts only when result.status equals "OK" in any letter case; other statuses are ignored
	 * silently.
	 */
	protected ApiResponseListener mPointResponseListener = new ApiResponseListener() {
		
		@Override
		public void onResponse(JSONObject response, Map<String, String> headers) {
			if(response != null && response.optJSONObject("result") != null && "OK".equalsIgnoreCase(response.optJSONObject("result").optString("status"))){
				JSONObject jsonObject = response.optJSONObject("data");
				mContext.getContentResolver();
				if(jsonObject == null || jsonObject.length() == 0){
				    ToastUtils.show(mContext, "获取积分信息失败，稍后重试");
				    return;
				}
				// optInt gives 0 when "points" is absent. Only -1 skips the display and cache
				// update.
				mPoint = jsonObject.optInt("points");
				
				if(mPoint != -1 && mCurrentPoint != null){
					// Caching the balance on the current user keeps the header link's fallback in
					// step with the last reply.
					UserManager.getCurrentUser().userPoints = mPoint + "";
					mCurrentPoint.setVisibility(View.VISIBLE);
					mCurrentPoint.setText(String.valueOf(mPoint));
				}
			}
		}
		
		@Override
		public void onFail(String errorMsg) {
			// Shows the point view with whatever text it already had.
			mCurrentPoint.setVisibility(View.VISIBLE);
			ToastUtils.show(mContext, "获取积分信息失败，稍后重试");
		}
	};
    
	protected ApiResponseListener mDiscountResponseListener  = new ApiResponseListener() {
		
		@Override
		public void onResponse(JSONObject response, Map<String, String> headers) {
			if(response != null && "OK".equalsIgnoreCase(response.optJSONObject("result").optString("status"))){
				// Reads "data" as a plain number at the top level, not as an object; the value
				// goes to the exchange screen as the "discount" extra.
				mDiscount = response.optDouble("data");
			}
		}
		
		@Override
		public void onFail(String errorMsg) {}
	};
	
    /**
     * Failures are ignored. An OK reply re-runs refresh so the task list shows the executed task's
     * new state.
     */
    protected ApiResponseListener mSignListener = new ApiResponseListener() {
        @Override
        public void onFail(String errorMsg) {

        }

        @Override
        public void onResponse(JSONObject response, Map<String, String> headers) {
            if(response != null && "OK".equalsIgnoreCase(response.optJSONObject("result").optString("status"))){
                refresh();
            }
        }
    };
}
