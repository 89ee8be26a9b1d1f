/*
 * Shows and edits a user's sport reference goals (minimum and maximum) next to a sport tip,
 * following the same flow as the blood pressure screen but with item "sport". onCreate binds the
 * views, sends each edit of one field alone with the session key to the goal-setting endpoint, and
 * requests the stored goals, whose reply fills both fields. onCreate does not call setTip, so the
 * tip view is first filled after a successful save, which runs setTip. That refetches the profile
 * text, sets TangApp.enableStrictMode, updates the static sport_tips and the view, and passes the
 * parsed profile to praiseUserTip.
 */
package cn.valrara.tangbang.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HelpBloodsportsActivity extends BaseActivity {
	
	/**
	 * These point at the views of this instance.
	 */
	private TextView sport_tips_tv;
	private TextView sport_min;
	private TextView sport_max;
	
	@Override
	public int getLayoutResource() {
		return R.layout.activity_help_sports;
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	/**
	 * Only the left action image is handled: it hides the keyboard and then closes the screen;
	 * other view ids do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_image_left:
			CommonUtils.hideKeyboard(this);
			finish();
			break;
		}
	}

	/**
	 * Static, so it is shared by every instance and readable from the static praiseUserTip; setTip
	 * and the profile reply both overwrite it.
	 */
	private static String sport_tips;
	private void getSelfTest(final String token) {
		TangApi.getProfileText(TangApp.appContext, token, new ApiResponseListener() {
			
			@Override
			public void onResponse(JSONObject response,
					Map<String, String> requestParams) {
				if(TangApi.checkResult(response)){
					JSONObject jsonObject = response.optJSONObject("data");
					// A successful reply without a data object turns the app-wide strict mode flag
					// off and leaves the view unchanged; a data object turns it on.
					if(jsonObject == null){
						TangApp.enableStrictMode = false;
					}else{
						TangApp.enableStrictMode = true;
						String profileText = jsonObject.optString("profile_text");
						// The profile text is a JSON document inside a string; if it is missing or
						// invalid, the constructor throws and the empty catch leaves the view and
						// the stored tips unchanged.
						try {
							JSONObject profileTextObject = new JSONObject(profileText);
							sport_tips = profileTextObject.optString("sport_tips");
							// An empty or missing sport_tips shows the fixed prompt instead.
							if (!TextUtils.isEmpty(sport_tips)) {
								sport_tips_tv.setText(sport_tips);
							} else {
								sport_tips_tv.setText("做下测试可以得到准确的建议哦！");
							}
							
							// sport_tips has just been set from this object, so praiseUserTip
							// stores the value shown.
							praiseUserTip(profileTextObject);
						} catch (Exception e) {
						}
					}
				}
			}
			
			@Override
			public void onFail(String message) {
				
			}
		});
	}

	/**
	 * Copies the five tips onto the current user and writes them as one row keyed by user_id to
	 * the User2 provider. Here sport_tips is the tip that prefers the static value: with
	 * sport_tips "A" and the object holding "B", "A" is stored. Any exception is printed and ends
	 * the write.
	 */
	public static void praiseUserTip(JSONObject userJSONObject) {
		try {
			NewUser currentUser = UserManager.getCurrentUser();
			currentUser.sugar_tips = userJSONObject.optString("sugar_tips");
			currentUser.pressure_tips = userJSONObject
					.optString("pressure_tips");
			currentUser.weight_tips = userJSONObject.optString("weight_tips");
			currentUser.food_tips = userJSONObject.optString("food_tips");
			if(!TextUtils.isEmpty(sport_tips)){
				currentUser.sport_tips = sport_tips;
			}else{
				currentUser.sport_tips = userJSONObject.optString("sport_tips");
			}
	
			ContentValues cv = new ContentValues(5);
			cv.put("user_id", currentUser.userId);
			cv.put("sugar_tip", currentUser.sugar_tips);
			cv.put("pressure_tip", currentUser.pressure_tips);
			cv.put("weight_tip", currentUser.weight_tips);
			cv.put("food_tip", currentUser.food_tips);
			cv.put("sport_tip", currentUser.sport_tips);
	
			// update the existing row when the insert fails on the same user_id
			cv.put("update_on_insert_failure", true);
			cv.put("update_on_insert_failure_key",
					"user_id");
	
			// Without an application context the user object is updated in memory only.
			if (TangApp.appContext != null) {
				TangApp.appContext.getContentResolver().insert(
						ProviderContract.User2.contentUri, cv);
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	/**
	 * Starts the profile request, then shows the sport tip cached on the current user; the reply
	 * may later overwrite both sport_tips and the view, and an empty cached tip leaves the view as
	 * it is.
	 */
	private void setTip(){
		getSelfTest(UserManager.getUserToken());
		sport_tips = UserManager.getCurrentUser().sport_tips;
		if(!TextUtils.isEmpty(sport_tips)){
			sport_tips_tv.setText(sport_tips);
		} 
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views are bound before the watchers and the goal request below, whose callbacks write to
		// them.
		sport_tips_tv = (TextView) findViewById(R.id.sport_tips_tv);
		sport_min = (TextView) findViewById(R.id.sport_min);
		// Each text change sends only sport_min; sport_max is not included in the request.
		sport_min.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_session_key", UserManager.getUserToken());
				params.put("sport_min", sport_min
						.getText().toString());

				TangApi.sendRequest(
						HelpBloodsportsActivity.this,
						"https://api.prod.example/im/api/v1/tang/info/set_ref_goal.json",
						params, onSetRefGoalSuccessListener, false);

			}
		});
		sport_max = (TextView) findViewById(R.id.sport_max);
		sport_max.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_session_key", UserManager.getUserToken());
				params.put("sport_max", sport_max
						.getText().toString());

				TangApi.sendRequest(
						HelpBloodsportsActivity.this,
						"https://api.prod.example/im/api/v1/tang/info/set_ref_goal.json",
						params, onSetRefGoalSuccessListener, false);

			}
		});

		// Requests the stored sport goals; onRefGoalSuccessListener fills both fields from the
		// reply.
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		params.put("item", "sport");

		TangApi.sendRequest(HelpBloodsportsActivity.this,
				"https://api.prod.example/im/api/v1/tang/info/ref_goal.json",
				params, onRefGoalSuccessListener, false);

	}
	
	/**
	 * Created at construction, before onCreate, so it exists when the watchers send requests; a
	 * successful save reruns setTip, and failures are ignored.
	 */
	ApiResponseListener onSetRefGoalSuccessListener = new ApiResponseListener() {

		@Override
		public void onResponse(JSONObject response,
				Map<String, String> requestParams) {
			if (TangApi.checkResult(response)) {
				setTip();
			}

		}

		@Override
		public void onFail(String message) {

		}
	};

	/**
	 * Fills both fields from data, where a missing key gives an empty string; a reply without data
	 * leaves the fields unchanged.
	 */
	ApiResponseListener onRefGoalSuccessListener = new ApiResponseListener() {

		@Override
		public void onResponse(JSONObject response,
				Map<String, String> requestParams) {
			if (TangApi.checkResult(response)) {
				JSONObject goalData = response.optJSONObject("data");
				if (goalData != null) {
					sport_min.setText(goalData.optString("sport_min"));
					sport_max.setText(goalData.optString("sport_max"));
				}

			}

		}

		@Override
		public void onFail(String message) {

		}
	};


	
}
