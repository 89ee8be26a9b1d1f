/*
 * Shows and edits a user's blood sugar reference ranges and a blood sugar tip on one screen. On
 * creation it binds ten range fields and attaches a watcher to each; the watcher posts that one
 * field's new value, with the session key, to the set-goal endpoint. It then shows the tip and
 * loads all saved ranges into the fields. A save the server accepts reruns the tip refresh, which
 * shows the current user's cached tip at once and then fetches profile text. The tips in that text
 * replace the view and are written to the current user and the content provider.
 */
package cn.valrara.tangbang.activity;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Ranges are sent and shown as plain strings, exactly as typed or as returned; nothing here parses
 * them or checks min against max.
 */
public class HelpBloodsugarActivity extends BaseActivity{
	// 血糖提示
	private static String sugar_tips;
	/**
	 * The tip is static, so all instances share it. The views belong to each instance and its
	 * onCreate points them at its own layout. praiseUserTip is static, so it can only read the static tip.
	 */
	private TextView sugar_tips_tv;

	// 血糖设置
	private TextView before_sugar_min;
	private TextView before_sugar_max;

	private TextView after_sugar_min;
	private TextView after_sugar_max;

	private TextView after_sugar1_min;
	private TextView after_sugar1_max;

	private TextView after_sugar3_min;
	private TextView after_sugar3_max;

	private TextView sugar_percent_min;
	private TextView sugar_percent_max;
	
	@Override
	public int getLayoutResource() {
		return R.layout.activity_help_bloodsugar;
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}
	
      /**
       * Created with the instance, so it already exists when the watchers set up in onCreate first
       * fire. An accepted save calls setTip, so every single-field save also starts a new
       * profile-text fetch; failures are ignored and the field keeps what was typed.
       */
      ApiResponseListener onSetRefGoalSuccessListener = new ApiResponseListener() {

		@Override
		public void onResponse(JSONObject response, Map<String, String> headers) {
			if (TangApi.checkResult(response)) {
				setTip();
			}
		}

		@Override
		public void onFail(String error) {

		}
	};
	
	
      /**
       * Fills all ten fields from the response's data object; a missing key becomes an empty
       * string through optString, and a missing data object leaves the fields untouched.
       */
      ApiResponseListener onRefGoalSuccessListener = new ApiResponseListener() {

		@Override
		public void onResponse(JSONObject response, Map<String, String> headers) {
			if (TangApi.checkResult(response)) {
			JSONObject object = response.optJSONObject("data");
				if (object != null) {
					// The watchers are already attached, so each setText here fires that field's
					// afterTextChanged and posts the loaded value back to the set endpoint, with a
					// setTip for every accepted reply.
					before_sugar_min.setText(object.optString("before_sugar_min"));
					before_sugar_max.setText(object.optString("before_sugar_max"));
					after_sugar1_min.setText(object.optString("after_sugar1_min"));
					after_sugar1_max.setText(object.optString("after_sugar1_max"));
					after_sugar_min.setText(object.optString("after_sugar_min"));
					after_sugar_max.setText(object.optString("after_sugar_max"));
					after_sugar3_min.setText(object.optString("after_sugar3_min"));
					after_sugar3_max.setText(object.optString("after_sugar3_max"));
					sugar_percent_min.setText(object.optString("sugar_percent_min"));
					sugar_percent_max.setText(object.optString("sugar_percent_max"));
				}
			}
		}

		@Override
		public void onFail(String error) {

		}
	};
	
	
	/**
	 * 获取血糖测试文案
	 */
	private void getSelfTest(String user_session_key){
        TangApi.getProfileText(TangApp.context, user_session_key, new ApiResponseListener() {

            @Override
            public void onResponse(JSONObject response, Map<String, String> headers) {
                if (TangApi.checkResult(response)) {
                    JSONObject object = response.optJSONObject("data");
                    // A reply without a data object clears TangApp.enableStrictMode and a reply
                    // with one sets it, before any tip is read.
                    if (object == null) {
                        TangApp.enableStrictMode = false;
                    } else {
                        TangApp.enableStrictMode = true;
                        String profileTextStr = object.optString("profile_text");
                        try {
                            // profile_text is itself a JSON string; if it does not parse, the
                            // empty catch leaves the view and the stored tips as they were.
                            JSONObject jso = new JSONObject(profileTextStr);
                            sugar_tips = jso.optString("sugar_tips");
                            // An empty or absent sugar_tips shows the fixed prompt asking the user
                            // to take the test, replacing any cached tip that setTip showed.
                            if(!TextUtils.isEmpty(sugar_tips)){
                            	sugar_tips_tv.setText(sugar_tips);
                            }else{
                            	sugar_tips_tv.setText("做下测试可以得到准确的建议哦！");
                            }
                            // Parses the string again so the save gets its own object; it stores
                            // all five tips, not only the sugar one.
                            praiseUserTip(new JSONObject(profileTextStr));
                        } catch (Exception e) {
                        }
                    }
                }
            }

			@Override
			public void onFail(String error) {
				
			}
        });
    }
	
	/**
	 * Copies the five tips from a parsed profile text into the current user and saves them as one
	 * row keyed by user_id through the content resolver. optString turns absent keys into empty
	 * strings, so a profile without some tip clears that stored tip.
	 */
	public static void praiseUserTip(JSONObject profileTextObject) {
        try {
            NewUser newUser = UserManager.getCurrentUser();
            if(!TextUtils.isEmpty(sugar_tips)){
            	newUser.sugar_tips = profileTextObject.optString("sugar_tips");
            }else{
            	newUser.sugar_tips = profileTextObject.optString("sugar_tips");
            }
            newUser.pressure_tips = profileTextObject.optString("pressure_tips");
            newUser.weight_tips = profileTextObject.optString("weight_tips");
            newUser.food_tips = profileTextObject.optString("food_tips");
            newUser.sport_tips = profileTextObject.optString("sport_tips");

            // The row holds user_id, the five tip columns and the two update_on_insert_failure
            // entries, which reach the provider together with the data.
            ContentValues values = new ContentValues(5);
            values.put("user_id", newUser.userId);
            values.put("sugar_tip", newUser.sugar_tips);
            values.put("pressure_tip", newUser.pressure_tips);
            values.put("weight_tip", newUser.weight_tips);
            values.put("food_tip", newUser.food_tips);
            values.put("sport_tip", newUser.sport_tips);
            values.put("update_on_insert_failure", true);
            values.put("update_on_insert_failure_key", "user_id");
            // Without an application context, the user object is still updated in memory but
            // nothing is saved.
            if (TangApp.context != null) {
                TangApp.context.getContentResolver().insert(ProviderContract.User2.contentUri, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * The fetch is asynchronous, so the current user's cached tip is shown first and the fetched
	 * text replaces it when the reply arrives; an empty cached tip leaves whatever the view
	 * already shows.
	 */
	private void setTip(){
        getSelfTest(UserManager.getUserToken());
        sugar_tips = UserManager.getCurrentUser().sugar_tips;
        if(!TextUtils.isEmpty(sugar_tips)){
        	sugar_tips_tv.setText(sugar_tips);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every view must be bound before setTip and the ref-goal fetch at the end, since both
		// write to these views.
		sugar_tips_tv = (TextView) findViewById(R.id.sugar_tips);
		
		before_sugar_min = (TextView) findViewById(R.id.before_sugar_min);
		// Each watcher sends only its own field, so every edit makes one request with a single
		// key; typing 5.6 sends three requests, for 5, 5. and 5.6.
		before_sugar_min.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

				
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_session_key", UserManager.getUserToken());
				params.put("before_sugar_min", before_sugar_min.getText().toString());
				TangApi.sendRequest(HelpBloodsugarActivity.this,
						"https://api.example/im/api/v1/info/set_ref_goal.json", params,
						onSetRefGoalSuccessListener, false);
			}
		});

		before_sugar_max = (TextView) findViewById(R.id.before_sugar_max);
		before_sugar_max.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_session_key", UserManager.getUserToken());
				params.put("before_sugar_max", before_sugar_max.getText().toString());
				TangApi.sendRequest(HelpBloodsugarActivity.this,
						"https://api.example/im/api/v1/info/set_ref_goal.json", params,
						onSetRefGoalSuccessListener, false);
			}
		});

		after_sugar_min = (TextView) findViewById(R.id.after_sugar_min);
		after_sugar_min.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

				
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_session_key", UserManager.getUserToken());
				params.put("after_sugar_min", after_sugar_min.getText().toString());
				TangApi.sendRequest(HelpBloodsugarActivity.this,
						"https://api.example/im/api/v1/info/set_ref_goal.json", params,
						onSetRefGoalSuccessListener, false);
			}
		});

		after_sugar1_min = (TextView) findViewById(R.id.after1hour_sugar_min);
		after_sugar1_min.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {


			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_session_key", UserManager.getUserToken());
				params.put("after_sugar1_min", after_sugar1_min.getText().toString());
				TangApi.sendRequest(HelpBloodsugarActivity.this,
						"https://api.example/im/api/v1/info/set_ref_goal.json", params,
						onSetRefGoalSuccessListener, false);
			}
		});

		after_sugar3_min = (TextView) findViewById(R.id.after3hour_sugar_min);
		after_sugar3_min.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_session_key", UserManager.getUserToken());
				params.put("after_sugar3_min", after_sugar3_min.getText().toString());
				TangApi.sendRequest(HelpBloodsugarActivity.this,
						"https://api.example/im/api/v1/info/set_ref_goal.json", params,
						onSetRefGoalSuccessListener, false);
			}
		});

		after_sugar_max = (TextView) findViewById(R.id.after_sugar_max);
		after_sugar_max.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_session_key", UserManager.getUserToken());
				params.put("after_sugar_max", after_sugar_max.getText().toString());
				TangApi.sendRequest(HelpBloodsugarActivity.this,
						"https://api.example/im/api/v1/info/set_ref_goal.json", params,
						onSetRefGoalSuccessListener, false);
			}
		});

		after_sugar1_max = (TextView) findViewById(R.id.after1hour_sugar_max);
		after_sugar1_max.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {


			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {


			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_session_key", UserManager.getUserToken());
				params.put("after_sugar1_max", after_sugar1_max.getText().toString());
				TangApi.sendRequest(HelpBloodsugarActivity.this,
						"https://api.example/im/api/v1/info/set_ref_goal.json", params,
						onSetRefGoalSuccessListener, false);
			}
		});

		after_sugar3_max = (TextView) findViewById(R.id.after3hour_sugar_max);
		after_sugar3_max.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {


			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_session_key", UserManager.getUserToken());
				params.put("after_sugar3_max", after_sugar3_max.getText().toString());
				TangApi.sendRequest(HelpBloodsugarActivity.this,
						"https://api.example/im/api/v1/info/set_ref_goal.json", params,
						onSetRefGoalSuccessListener, false);
			}
		});

		sugar_percent_min = (TextView) findViewById(R.id.sugar_percent_min);
		sugar_percent_min.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {


			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_session_key", UserManager.getUserToken());
				params.put("sugar_percent_min", sugar_percent_min.getText().toString());
				TangApi.sendRequest(HelpBloodsugarActivity.this,
						"https://api.example/im/api/v1/info/set_ref_goal.json", params,
						onSetRefGoalSuccessListener, false);
			}
		});

		sugar_percent_max = (TextView) findViewById(R.id.sugar_percent_max);
		sugar_percent_max.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {


			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_session_key", UserManager.getUserToken());
				params.put("sugar_percent_max", sugar_percent_max.getText().toString());
				TangApi.sendRequest(HelpBloodsugarActivity.this,
						"https://api.example/im/api/v1/info/set_ref_goal.json", params,
						onSetRefGoalSuccessListener, false);
			}
		});
		
		// Shows the cached tip and starts the profile fetch before the ranges load.
		setTip();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		// Asks for every range item at once, matching the ten keys read by
		// onRefGoalSuccessListener.
		params.put("item", "all");
		TangApi.sendRequest(this,
				"https://api.example/im/api/v1/info/ref_goal.json", params,
				onRefGoalSuccessListener, false);
	}
	
	@Override
	public void onBackPressed() {
		// The keyboard is hidden after super runs, and only when the input method reports it is
		// active.
		super.onBackPressed();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the left action image is handled: the keyboard is hidden before finish so it does
		// not stay up over the next screen; other ids do nothing.
		case R.id.action_image_left:
			CommonUtils.hideKeyboard(this);
			finish();
			break;
		}
	}
}
