/*
 * Shows an editable energy goal range (minimum and maximum) and a food tip for the current user.
 * onCreate binds the views, attaches watchers that post each edited bound to the server, and calls
 * setTip. setTip displays the cached tip and fetches the profile text whose food tip replaces it.
 * onCreate then requests the stored energy goal, and its response fills both fields. That setText
 * fires the watchers, so the loaded values are posted back, and each successful save runs setTip
 * again. praiseUserTip copies all tips from the profile JSON onto the current user and writes them
 * to the local content provider.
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
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HelpBloodfoodActivity extends BaseActivity {

    /**
     * food_tips is static so the static praiseUserTip can read it; the views are assigned in
     * onCreate.
     */
    private static String food_tips;
    /**
     * Each change to either field, whether typed or set from a server response, sends one save
     * request.
     */
    private TextView energy_min;
    private TextView energy_max;
    private TextView food_tips_tv;

    /**
     * On success, enableStrictMode records whether the response had a data object. profile_text is
     * then parsed for the food tip, with a fallback prompt when the tip is empty, and is parsed
     * again to store every tip. Parse errors and onFail are ignored, so the view keeps its current
     * text.
     */
    private void getSelfTest(String user_token) {
        TangApi.getProfileText(TangApp.context, user_token, new ApiResponseListener() {
            @Override
            public void onResponse(JSONObject jsonObject, Map<String, String> volleyHeaders) {
                if (TangApi.checkResult(jsonObject)) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (data == null) {
                        TangApp.enableStrictMode = false;
                    } else {
                        TangApp.enableStrictMode = true;
                        String profile_text = data.optString("profile_text");
                        JSONObject jsObject;
                        try {
                            // If profile_text is not valid JSON the exception is caught and
                            // neither the view nor the stored user is updated.
                            jsObject = new JSONObject(profile_text);
                            food_tips = jsObject.optString("food_tips");
                            if (!TextUtils.isEmpty(food_tips)) {
                                food_tips_tv.setText(food_tips);
                            } else {
                                food_tips_tv.setText("做下测试可以得到准确的建议哦！");
                            }
                            // 更新用户提示
                            praiseUserTip(new JSONObject(profile_text));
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
     * Static so it can be called without an instance. It copies five tip fields onto the current
     * user and writes them, keyed by user_id, into the User2 provider. The two
     * update_on_insert_failure entries travel with the values to the provider. Any exception,
     * including one from a missing current user, is printed and swallowed.
     */
    public static void praiseUserTip(JSONObject jsonObject) {
        try {
            NewUser user = UserManager.getCurrentUser();

            user.sugar_tips = jsonObject.optString("sugar_tips");
            user.pressure_tips = jsonObject.optString("pressure_tips");
            user.weight_tips = jsonObject.optString("weight_tips");
            if(!TextUtils.isEmpty(food_tips)) {
                user.food_tips = jsonObject.optString("food_tips");
            }else{
                user.food_tips = jsonObject.optString("food_tips");
            }
            user.sport_tips= jsonObject.optString("sport_tips");

            //本地数据更新
            ContentValues values = new ContentValues(5);
            values.put("user_id", user.userId);
            values.put("sugar_tip", user.sugar_tips);
            values.put("pressure_tip", user.pressure_tips);
            values.put("weight_tip",user.weight_tips);
            values.put("food_tip", user.food_tips);
            values.put("sport_tip",user.sport_tips);

            values.put("update_on_insert_failure", true);
            values.put("update_on_insert_failure_key", "user_id");
            // Without an application context the user object is still updated in memory but
            // nothing is written locally.
            if (TangApp.context != null) {
                TangApp.context.getContentResolver().insert(ProviderContract.User2.contentUri, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fetch is asynchronous, so the cached tip is shown first and later replaced by the
     * server's tip or the fallback prompt.
     */
    private void setTip() {
        getSelfTest(UserManager.getUserToken());

        food_tips = UserManager.getCurrentUser().food_tips;
        if(!TextUtils.isEmpty(food_tips)) {
            food_tips_tv.setText(food_tips);
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_help_food;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    /**
     * Views are looked up after super.onCreate; the watchers are attached before any text is
     * loaded, so the goal response below also triggers them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        food_tips_tv = (TextView) findViewById(R.id.food_tips);
        energy_min =  (TextView)findViewById(R.id.energy_min);
        energy_min.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the edited bound is sent, together with the session key; the other bound is
                // not included.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_session_key", UserManager.getUserToken());
                params.put("energy_min", energy_min.getText().toString());

                TangApi.sendRequest(HelpBloodfoodActivity.this, "https://api.prod.health-app.example/im/api/v1/health/info/set_ref_goal.json", params, onSetRefGoalSuccessListener, false);
            }
        });

        energy_max = (TextView)findViewById(R.id.energy_max);
        energy_max.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_session_key", UserManager.getUserToken());
                params.put("energy_max", energy_max.getText().toString());

                TangApi.sendRequest(HelpBloodfoodActivity.this, "https://api.prod.health-app.example/im/api/v1/health/info/set_ref_goal.json", params, onSetRefGoalSuccessListener, false);
            }
        });

        // Runs before the goal request, so the tip fetch is already under way when the range
        // arrives.
        setTip();

        Map<String, String> params = new HashMap<String, String>();
        params.put("user_session_key", UserManager.getUserToken());
        // The item parameter selects the energy goal, whose data carries energy_min and
        // energy_max.
        params.put("item", "energy");

        TangApi.sendRequest(HelpBloodfoodActivity.this, "https://api.prod.health-app.example/im/api/v1/health/info/ref_goal.json", params, onRefGoalSuccessListener, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_image_left:
                // The keyboard is hidden before finishing so it doesn't stay on screen after the
                // activity closes.
                CommonUtils.hideKeyboard(HelpBloodfoodActivity.this);
                finish();
                break;

            default:
                break;
        }
    }

    ApiResponseListener onSetRefGoalSuccessListener = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject jsonObject, Map<String, String> volleyHeaders) {
            if (TangApi.checkResult(jsonObject)) {
                // A successful save runs setTip again, which repeats the profile fetch and the
                // local tip update.
                setTip();
            }
        }

        @Override
        public void onFail(String message) {

        }
    };

    ApiResponseListener onRefGoalSuccessListener = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject jsonObject, Map<String, String> volleyHeaders) {
            if (TangApi.checkResult(jsonObject)) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data != null) {
                    // Each setText fires that field's watcher, so both loaded values are
                    // immediately posted back as separate save requests.
                    energy_min.setText(data.optString("energy_min"));
                    energy_max.setText(data.optString("energy_max"));
                }
            }
        }

        @Override
        public void onFail(String message) {

        }
    };
}
