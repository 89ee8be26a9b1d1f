/*
 * Shows and edits a user's weight reference range and a weight tip on one screen. onCreate binds
 * the min and max fields and attaches watchers that post each edited value alone, with the session
 * key, to the set-goal endpoint. It then requests the weight range to fill them. onCreate does not
 * call setTip itself; the tip first appears after a save is accepted. setTip shows the cached
 * weight tip and fetches profile text whose tips update the view, the current user and the content
 * provider.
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

public class HelpBloodweightActivity extends BaseActivity{
	
	/**
	 * Last weight tip from setTip or the profile response, whichever ran last; static so the
	 * static save method can read it.
	 */
	private static String weight_tips;
	/**
	 * Per-instance views, set in onCreate.
	 */
	private TextView weight_tips_tv;
	
	private TextView weigh_min;
	private TextView weigh_max;
	
	@Override
	public int getLayoutResource() {
		return R.layout.activity_help_weight;
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}
	
	/**
	 * An accepted save reruns setTip, the only path by which this screen refreshes its tip;
	 * failures are ignored.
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
	 * Fills both fields from the data object, with absent keys becoming empty strings; setting
	 * them fires the watchers, which post the values back and call setTip on each accepted reply.
	 */
	ApiResponseListener onRefGoalSuccessListener = new ApiResponseListener() {

		@Override
		public void onResponse(JSONObject response, Map<String, String> headers) {
			if (TangApi.checkResult(response)) {
			JSONObject object = response.optJSONObject("data");
				if (object != null) {
					weigh_min.setText(object.optString("weigh_min"));
					weigh_max.setText(object.optString("weigh_max"));
				}
			}
		}

		@Override
		public void onFail(String error) {

		}
	};
	
	
	/**
	 * 获取体重测试文案
	 */
	private void getSelfTest(String user_session_key){
        TangApi.getProfileText(TangApp.context,user_session_key, new ApiResponseListener() {

            @Override
            public void onResponse(JSONObject response, Map<String, String> headers) {
                if (TangApi.checkResult(response)) {
                    JSONObject object = response.optJSONObject("data");
                    // A reply without a data object clears TangApp.enableStrictMode and a reply
                    // with one sets it.
                    if (object == null) {
                        TangApp.enableStrictMode = false;
                    } else {
                        TangApp.enableStrictMode = true;
                        String profileTextStr = object.optString("profile_text");
                        try {
                            JSONObject jso = new JSONObject(profileTextStr);
                            // An empty or absent weight_tips shows the fixed test prompt; a
                            // profile_text that does not parse leaves view and stored tips
                            // unchanged through the empty catch.
                            weight_tips = jso.optString("weight_tips");
                            if(!TextUtils.isEmpty(weight_tips)){
                            	weight_tips_tv.setText(weight_tips);
                            }else{
                            	weight_tips_tv.setText("做下测试可以得到准确的建议哦！");
                            }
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
	 * Copies all five tips into the current user and stores them as one row keyed by user_id; a
	 * missing context skips only the insert, and any exception is printed and swallowed.
	 */
	public static void praiseUserTip(JSONObject profileTextObject) {
        try {
            NewUser newUser = UserManager.getCurrentUser();
            newUser.sugar_tips = profileTextObject.optString("sugar_tips");
            newUser.pressure_tips = profileTextObject.optString("pressure_tips");
            if(!TextUtils.isEmpty(weight_tips)){
            	newUser.weight_tips = profileTextObject.optString("weight_tips");
            }else{
            	newUser.weight_tips = profileTextObject.optString("weight_tips");
            }
            newUser.food_tips = profileTextObject.optString("food_tips");
            newUser.sport_tips = profileTextObject.optString("sport_tips");

            ContentValues values = new ContentValues(5);
            values.put("user_id", newUser.userId);
            values.put("sugar_tip", newUser.sugar_tips);
            values.put("pressure_tip", newUser.pressure_tips);
            values.put("weight_tip", newUser.weight_tips);
            values.put("food_tip", newUser.food_tips);
            values.put("sport_tip", newUser.sport_tips);
            values.put("update_on_insert_failure", true);
            values.put("update_on_insert_failure_key", "user_id");
            if (TangApp.context != null) {
                TangApp.context.getContentResolver().insert(ProviderContract.User2.contentUri, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	private void setTip(){
        getSelfTest(UserManager.getUserToken());
        // Shown right away from the current user while the fetch started above is pending; the
        // fetched text replaces it on reply.
        weight_tips = UserManager.getCurrentUser().weight_tips;
        if(!TextUtils.isEmpty(weight_tips)){
        	weight_tips_tv.setText(weight_tips);
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		weight_tips_tv = (TextView) findViewById(R.id.weight_tips_tv);
		
		weigh_min = (TextView) findViewById(R.id.weigh_min);
		weigh_min.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {

				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// One request per edit carrying only weigh_min; typing 65 sends 6 and then 65.
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_session_key", UserManager.getUserToken());
				params.put("weigh_min", weigh_min.getText().toString());
				TangApi.sendRequest(HelpBloodweightActivity.this,
						"https://api.example/im/api/v1/info/set_ref_goal.json", params,
						onSetRefGoalSuccessListener, false);
			}
		});

		weigh_max = (TextView) findViewById(R.id.weigh_max);
		weigh_max.addTextChangedListener(new TextWatcher() {
			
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
				params.put("weigh_max", weigh_max.getText().toString());
				TangApi.sendRequest(HelpBloodweightActivity.this,
						"https://api.example/im/api/v1/info/set_ref_goal.json", params,
						onSetRefGoalSuccessListener, false);
			}
		});
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_session_key", UserManager.getUserToken());
		// Requests the weight item; the listener reads only weigh_min and weigh_max from the
		// reply.
		params.put("item", "weight");
		TangApi.sendRequest(this,
				"https://api.example/im/api/v1/info/ref_goal.json", params,
				onRefGoalSuccessListener, false);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Hides the keyboard before finishing; clicks on other ids are ignored.
		case R.id.action_image_left:
			CommonUtils.hideKeyboard(this);
			finish();
			break;
		}
	}
}
