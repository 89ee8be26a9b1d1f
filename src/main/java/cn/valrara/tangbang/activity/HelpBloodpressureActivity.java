/*
 * Shows and edits a user's blood pressure reference goals (systolic and diastolic minimum and
 * maximum) next to a pressure tip. onCreate binds the views, puts a watcher on each goal field,
 * shows the cached tip through setTip and requests the stored goals for item "pressure", whose
 * reply fills the four fields. Each edit sends only the changed field with the session key to the
 * goal-setting endpoint, and a successful reply runs setTip again. setTip starts a profile-text
 * request whose reply sets TangApp.enableStrictMode, updates the tip view and the static
 * pressure_tips, and hands the parsed profile to praiseUserTip, which stores all five tips.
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

public class HelpBloodpressureActivity extends BaseActivity {

	/**
	 * These belong to this instance and point at its own views.
	 * The listeners and callbacks below write through these fields.
	 */
	private TextView pressure_tips_tv;
	private TextView systolic_pressure_min;
	private TextView systolic_pressure_max;
	private TextView diastolic_pressure_min;
	private TextView diastolic_pressure_max;

	@Override
	public int getLayoutResource() {
		return R.layout.activity_help_bloodpressure;
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	/**
	 * Only the left action image is handled: it hides the keyboard and then closes the screen;
	 * clicks from any other view id fall through with no effect.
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
	 * Static, so it is shared by every instance and readable from the static praiseUserTip; both
	 * setTip and the profile reply overwrite it.
	 */
	private static String pressure_tips;

	/**
	 * Fetches the profile text for the token and, on a successful result, refreshes the tip view
	 * and the stored tips; nothing is returned to the caller.
	 */
	private void getSelfTest(final String token) {
				TangApi.getProfileText(TangApp.appContext, token, new ApiResponseListener() {
					
					@Override
					public void onResponse(JSONObject response,
							Map<String, String> requestParams) {
						if(TangApi.checkResult(response)){
							JSONObject jsonObject = response.optJSONObject("data");
							// A successful reply without a data object turns the app-wide strict
							// mode flag off and leaves the tip view unchanged; any data object
							// turns it on.
							if(jsonObject == null){
								TangApp.enableStrictMode = false;
							}else{
								TangApp.enableStrictMode = true;
								String profileText = jsonObject.optString("profile_text");
								// profile_text carries a JSON document inside a string, so it is
								// parsed a second time; a missing or invalid value makes the
								// constructor throw, and the empty catch then leaves the view,
								// pressure_tips and the stored tips as they were.
								try {
									JSONObject profileTextObject = new JSONObject(profileText);
									pressure_tips = profileTextObject.optString("pressure_tips");
									// optString yields an empty string for a missing key, so an
									// absent tip shows the fixed prompt instead.
									if(!TextUtils.isEmpty(pressure_tips)){
										pressure_tips_tv.setText(pressure_tips);
									} else {
										pressure_tips_tv.setText("做下测试可以得到准确的建议哦！");
									}
									
									// Called after pressure_tips has been set from this same
									// object, so the value just shown is the one stored.
									praiseUserTip(profileTextObject);
								} catch (Exception e) {
								}
							}
						}
					}
					
					// Failures are ignored; the view keeps whatever setTip showed from the cached
					// user.
					@Override
					public void onFail(String message) {
						
					}
				});
	}

	/**
	 * Copies the five tips from a parsed profile object onto the current user and writes them as
	 * one row to the User2 content provider. The static pressure_tips wins over the object's own
	 * value when non-empty: with pressure_tips "A" and the object holding "B", "A" is stored. Any
	 * exception is printed and stops the remaining steps.
	 */
	public static void praiseUserTip(JSONObject userJSONObject) {
		try {
			NewUser currentUser = UserManager.getCurrentUser();
			currentUser.sugar_tips = userJSONObject.optString("sugar_tips");
			if(!TextUtils.isEmpty(pressure_tips)){
				currentUser.pressure_tips = pressure_tips;
			}else{
				currentUser.pressure_tips = userJSONObject.optString("pressure_tips");
			}
			currentUser.weight_tips = userJSONObject.optString("weight_tips");
			currentUser.food_tips = userJSONObject.optString("food_tips");
			currentUser.sport_tips = userJSONObject.optString("sport_tips");
	
			ContentValues cv = new ContentValues(5);
			// The provider columns use singular names such as sugar_tip, while the JSON keys and
			// user fields use the plural form.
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
	
			// Without an application context the in-memory user is still updated but nothing is
			// persisted.
			if (TangApp.appContext != null) {
				TangApp.appContext.getContentResolver().insert(
						ProviderContract.User2.contentUri, cv);
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	/**
	 * Starts the profile request first, then shows the tip cached on the current user; the
	 * request's reply may later replace both pressure_tips and the view text. An empty cached tip
	 * leaves the view unchanged.
	 */
	private void setTip(){
		getSelfTest(UserManager.getUserToken());
		pressure_tips = UserManager.getCurrentUser().pressure_tips;
		if(!TextUtils.isEmpty(pressure_tips)){
			pressure_tips_tv.setText(pressure_tips);
		} 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every view must be bound before setTip and the listeners below run, since they write
		// through these fields.
		pressure_tips_tv = (TextView) findViewById(R.id.pressure_tips_tv);
		systolic_pressure_min = (TextView) findViewById(R.id.systolic_pressure_min);
		// Each text change sends this one field's current text; the other goal fields are not
		// included in the request.
		systolic_pressure_min.addTextChangedListener(new TextWatcher() {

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
				params.put("systolic_pressure_min", systolic_pressure_min
						.getText().toString());

				TangApi.sendRequest(
						HelpBloodpressureActivity.this,
						"https://api.prod.example/im/api/v1/tang/info/set_ref_goal.json",
						params, onSetRefGoalSuccessListener, false);

			}
		});
		systolic_pressure_max = (TextView) findViewById(R.id.systolic_pressure_max);
		systolic_pressure_max.addTextChangedListener(new TextWatcher() {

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
				params.put("systolic_pressure_max", systolic_pressure_max
						.getText().toString());

				TangApi.sendRequest(
						HelpBloodpressureActivity.this,
						"https://api.prod.example/im/api/v1/tang/info/set_ref_goal.json",
						params, onSetRefGoalSuccessListener, false);

			}
		});
		diastolic_pressure_min = (TextView) findViewById(R.id.diastolic_pressure_min);
		diastolic_pressure_min.addTextChangedListener(new TextWatcher() {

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
				params.put("diastolic_pressure_min",
						diastolic_pressure_min.getText().toString());

				TangApi.sendRequest(
						HelpBloodpressureActivity.this,
						"https://api.prod.example/im/api/v1/tang/info/set_ref_goal.json",
						params, onSetRefGoalSuccessListener, false);

			}
		});
		diastolic_pressure_max = (TextView) findViewById(R.id.diastolic_pressure_max);
		diastolic_pressure_max.addTextChangedListener(new TextWatcher() {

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
				params.put("diastolic_pressure_max",
						diastolic_pressure_max.getText().toString());

				TangApi.sendRequest(
						HelpBloodpressureActivity.this,
						"https://api.prod.example/im/api/v1/tang/info/set_ref_goal.json",
						params, onSetRefGoalSuccessListener, false);

			}
		});
		// Runs only after all four views and their watchers exist, because the profile reply
		// writes to pressure_tips_tv.
		setTip();
		// Requests the stored pressure goals; onRefGoalSuccessListener fills the four fields from
		// the reply.
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		params.put("item", "pressure");

		TangApi.sendRequest(HelpBloodpressureActivity.this,
				"https://api.prod.example/im/api/v1/tang/info/ref_goal.json",
				params, onRefGoalSuccessListener, false);

	}

	/**
	 * Field initializers run at construction, before onCreate, so this listener already exists
	 * when any watcher sends a request. All four watchers share it; a successful save reruns
	 * setTip, and failures are ignored.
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
	 * Fills each field from the matching key of data, where a missing key gives an empty string; a
	 * reply without data leaves the fields as they were.
	 */
	ApiResponseListener onRefGoalSuccessListener = new ApiResponseListener() {

		@Override
		public void onResponse(JSONObject response,
				Map<String, String> requestParams) {
			if (TangApi.checkResult(response)) {
				JSONObject goalData = response.optJSONObject("data");
				if (goalData != null) {
					systolic_pressure_min.setText(goalData
							.optString("systolic_pressure_min"));
					systolic_pressure_max.setText(goalData
							.optString("systolic_pressure_max"));
					diastolic_pressure_min.setText(goalData
							.optString("diastolic_pressure_min"));
					diastolic_pressure_max.setText(goalData
							.optString("diastolic_pressure_max"));

				}

			}

		}

		@Override
		public void onFail(String message) {

		}
	};
}
