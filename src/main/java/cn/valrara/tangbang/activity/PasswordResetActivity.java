/*
 * Drives a password reset by phone. A valid phone number enables the code button; a click asks the
 * server whether the number is registered and, depending on the answer, requests an SMS code and
 * starts a 60-second countdown on the button through a Handler-posted Runnable. Three TextWatchers
 * keep the reset button's look and click listener matched to whether phone, code and password are
 * all filled, and a click validates code and password before sending the reset. A successful reset
 * clears the stored password, fetches server info when it is not loaded, and logs in with the new
 * password, with this activity as the UserManager callback.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重置密码Activity
 */
public class PasswordResetActivity extends BaseActivity implements UserManager.LoginCallback {

    private Button mCodeBtn, mResetBtn;
    private EditText mPhone, mCodeEdit, mPassword;
    /**
     * Seconds left in the resend countdown; the Runnable decrements before displaying, so the
     * first tick shows 59, and the value returns to 60 when it reaches 0.
     */
    private int countDown = 60;
    /**
     * Decides how parseIsRegister reads the registration answer and which type string
     * getVerfiedCode sends; at its initial false the code is requested with type "2".
     */
    private boolean isRegister = false;
    Handler handler = new Handler();
    /**
     * False while the countdown runs, so the phone watcher keeps the code button disabled even for
     * a valid number; the Runnable sets it back to true when the countdown ends.
     */
    private boolean isEnable = true;
    /** Phone sent with the pending is_registered request; the verification code is requested for it. */
    private String mCheckedPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPhone = (EditText) findViewById(R.id.et_phone);
        mCodeEdit = (EditText) findViewById(R.id.et_code);

        // 获取验证码
        mCodeBtn = (Button) findViewById(R.id.btn_code);
        mCodeBtn.setOnClickListener(this);
        // Stays disabled until the phone watcher sees text that passes CommonUtils.isPhoneNumber.
        mCodeBtn.setEnabled(false);


        mPassword = (EditText) findViewById(R.id.et_password);

        // 重置密码按钮
        mResetBtn = (Button) findViewById(R.id.button_regist);
        mResetBtn.setOnClickListener(this);

        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Both conditions are needed: a valid number typed during the countdown must not
                // re-enable the button the Runnable has greyed out.
                if (CommonUtils.isPhoneNumber(s.toString()) && isEnable) {
                    mCodeBtn.setEnabled(true);
                    mCodeBtn.setTextColor(getResources().getColor(R.color.white));
                    mCodeBtn.setBackgroundResource(R.drawable.register_code_bg);
                } else {
                    mCodeBtn.setEnabled(false);    // 验证码获取按钮不可点击
                    mCodeBtn.setTextColor(getResources().getColor(R.color.light_grey));
                    mCodeBtn.setBackgroundResource(R.drawable.register_code_grey_bg);
                }
                // Each field's watcher passes its own new text s with the other two fields'
                // current text, so the reset button reflects all three after every edit.
                checkValue(s.toString(), mCodeEdit.getText().toString(), mPassword.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                checkValue(mPhone.getText().toString(), s.toString(), mPassword.getText().toString());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                checkValue(mPhone.getText().toString(), mCodeEdit.getText().toString(), s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_code:     // 获取验证码
                getCode();
                break;
            // Checks run in order and stop at the first failure with its own toast: empty code,
            // non-digit code, empty password, length outside 6 to 20, then
            // CommonUtils.isValidPassword; the phone is not rechecked here.
            case R.id.button_regist:     // 重置密码
                String password = mPassword.getText().toString();
                String code = mCodeEdit.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.show(this, R.string.signin_captchar_empty);
                    return;
                }
                if (!TextUtils.isDigitsOnly(code)) {
                    ToastUtils.show(this, R.string.signin_captchar_unfit);
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    ToastUtils.show(this, R.string.signin_phone_empty);
                    return;
                }
                // Both bounds are inclusive: passwords of 6 or 20 characters pass this check,
                // while 5 or 21 characters fail.
                if (password.length() < 6 || password.length() > 20) {
                    ToastUtils.show(this, R.string.signin_password_unfit);
                    return;
                }
                if (!CommonUtils.isValidPassword(password)) {
                    ToastUtils.show(this, R.string.signin_password_unfit2);
                    return;
                }
                doForgetPW();
                break;
            default:
                break;
        }
    }

    /**
     * Enables the reset button only when no argument is empty; otherwise it removes the click
     * listener rather than disabling the view, so the grey button ignores taps. Whitespace counts
     * as content because nothing is trimmed here.
     */
    private void checkValue(String phone, String code, String password) {
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code) && !TextUtils.isEmpty(password)) {
            mResetBtn.setBackgroundResource(R.drawable.register_code_bg);
            mResetBtn.setTextColor(getResources().getColor(R.color.white));
            mResetBtn.setOnClickListener(this);
        } else {
            mResetBtn.setOnClickListener(null);
            mResetBtn.setTextColor(getResources().getColor(R.color.chat_nickname));
            mResetBtn.setBackgroundResource(R.drawable.register_code_grey_bg);
        }
    }

    /**
     * 重置密码
     */
    private void doForgetPW() {
        // Sends phone and code as typed and the password through CommonUtils.encryptPassword;
        // failures and unsuccessful responses end the flow without any message.
        TangApi.forgetPassword(this, mPhone.getText().toString(), mCodeEdit.getText().toString(),
                CommonUtils.encryptPassword(mPassword.getText().toString()), new ApiResponseListener() {
            @Override
            public void onFail(String errorMsg) {

            }

            @Override
            public void onResponse(JSONObject rs, Map<String, String> responseHeaders) {
                if (TangApi.isSuccess(rs)) {
                    // Overwrites the saved password with an empty string so the old one is no
                    // longer kept in preferences after the reset.
                    PrefHelper.putString(PasswordResetActivity.this, "prefs_password", "");
                    // The login that follows needs the server time, so it is reached through
                    // getServerInfo.
                    getServerInfo();
                }
            }
        });
    }

    /**
     * The trimmed number is both validated and stored in mCheckedPhone, so the later code request
     * uses exactly the number that was checked even if the field changes meanwhile.
     */
    private void getCode() {
        String phone = mPhone.getText().toString().trim();
        if (CommonUtils.isPhoneNumber(phone)) {
            mCheckedPhone = phone;
            TangApi.checkRegistered(this, phone,
                    new ApiResponseListener() {
                        @Override
                        public void onFail(String errorMsg) {

                        }

                        @Override
                        public void onResponse(JSONObject rs, Map<String, String> responseHeaders) {
                            if (TangApi.isSuccess(rs)) {
                                parseIsRegister(rs);
                            }
                        }
                    });
        } else {
            ToastUtils.show(this, R.string.signin_phone_unfit);
        }
    }

    /**
     * Reads the string under "data": "0" leads to a code request only when isRegister is true, any
     * other value only when it is false; the opposite case shows a toast instead. A missing "data"
     * key throws JSONException, which is only printed.
     */
    private void parseIsRegister(JSONObject rs) {
        try {
            String isRegisterString = rs.getString("data");
            if (isRegisterString != null && "0".equals(isRegisterString)) {
                if (isRegister) {
                    getVerfiedCode();
                } else {
                    ToastUtils.show(this, "输入的手机号未注册");
                }
            } else {
                if (isRegister) {
                    ToastUtils.show(this, "输入的手机号已注册");
                } else {
                    getVerfiedCode();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取短信验证码
     */
    private void getVerfiedCode() {
        // The type argument follows isRegister: "1" when true, "2" when false. Only a successful
        // response starts the countdown; otherwise the button is left as it was.
        TangApi.requestVerificationCode(this, mCheckedPhone, isRegister ? "1" : "2", new ApiResponseListener() {
            @Override
            public void onFail(String errorMsg) {

            }

            @Override
            public void onResponse(JSONObject rs, Map<String, String> responseHeaders) {
                if (TangApi.isSuccess(rs)) {
                    // post runs the first tick at once, which immediately disables the button and
                    // shows 59.
                    handler.post(runnable);
                }
            }
        });
    }

    /**
     * Each tick decrements countDown and reschedules itself one second later, so starting from 60
     * the button shows 59 down to 1 over about 59 seconds; the tick that reaches 0 restores the
     * button, resets the counter and does not reschedule.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            countDown--;
            if (countDown == 0) {
                countDown = 60;
                mCodeBtn.setEnabled(true);
                mCodeBtn.setText("获取验证码");
                mCodeBtn.setTextColor(getResources().getColor(R.color.white));
                mCodeBtn.setBackgroundResource(R.drawable.register_code_bg);
                // Drops any other pending post of this Runnable still queued on the handler.
                handler.removeCallbacks(this);
                isEnable = true;
            } else {
                mCodeBtn.setEnabled(false);    // 倒计时期间不可点击
                mCodeBtn.setBackgroundResource(R.drawable.register_code_grey_bg);
                String str = String.format(getResources().getString(R.string.register_resend_captchar), countDown + "");
                mCodeBtn.setText(str);
                mCodeBtn.setTextColor(getResources().getColor(R.color.light_grey));
                handler.postDelayed(this, 1000);
                isEnable = false;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stops a running countdown so no tick touches the button after the activity is destroyed.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * 获取服务器信息
     */
    private void getServerInfo() {
        // A request is made only when TangApi reports the server info as not loaded, and the login
        // starts only from that request's successful response.
        if (!TangApi.isServerInfoLoaded()) {
            TangApi.getServerInfo(this, new ApiResponseListener() {
                @Override
                public void onFail(String errorMsg) {

                }

                @Override
                public void onResponse(JSONObject rs, Map<String, String> responseHeaders) {
                    if (TangApi.isSuccess(rs)) {
                        JSONObject jsonObject = rs.optJSONObject("data");
                        // The "server_time" string from the response's "data" object is handed on
                        // to the login.
                        startLogin(jsonObject.optString("server_time"));
                    } else {
                        // An unsuccessful response clears the cached server info and ends the flow
                        // without logging in.
                        TangApi.clearServerInfo();
                    }
                }
            });
        }
    }

    /**
     * 开始登陆
     */
    private void startLogin(String serverTime) {
        // Reads both fields again, trimmed, and skips the login without a message if either is
        // empty.
        String phone = mPhone.getText().toString().trim();
        String password = mPassword.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            return;
        }

        // The listener is set before loginWithPassword so the result reaches onSuccess, onFail or
        // onUserTimeout of this activity.
        UserManager.setListener(this);
        UserManager.loginWithPassword(this, phone, password, serverTime);
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }
    
    @Override
    public int getLayoutResource() {
        return R.layout.activity_password_reset;
    }

    @Override
    public void onSuccess(JSONObject data) {
        changeToMainActivity();
    }

    @Override
    public void onFail(String code, String errorMessage, boolean fatal) {
        // Shows the failure code string, not errorMessage, and leaves the user on this screen.
        ToastUtils.show(this, code);
    }

    @Override
    public void onUserTimeout() {

    }

    /**
     * Starts MainActivity only when its static sInstance is null, so an existing instance is not
     * launched again; this screen finishes in both cases.
     */
    private void changeToMainActivity() {
        if (MainActivity.sInstance == null) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }
}
