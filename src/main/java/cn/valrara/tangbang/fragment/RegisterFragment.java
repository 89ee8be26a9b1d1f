/*
 * Runs a phone registration form with phone, verification code and password fields, a get-code
 * button with a 60-step countdown, and a submit button. Getting a code takes two requests: getCode
 * asks whether the phone is registered, parseIsRegister decides what to do, and getVerfiedCode
 * asks for a code for the phone saved in mCheckedPhone, while mGetCode stops a second chain from
 * starting before the first finishes. Text watchers on all three fields keep the get-code button's
 * enabled state and the submit button's selected flag current, and submit only acts while it is
 * selected. On submit the code is checked with the server, and a passing check opens
 * NicknameActivity with phone, code and password.
 */
package cn.valrara.tangbang.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.NicknameActivity;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.ViewableTextView;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {
    private EditText mEtPhone;
    private EditText mEtCode;
    private ViewableTextView mPassword;
    /**
     * False while the countdown runs; the watchers only enable the get-code button while this is
     * true, so typing cannot re-enable it during the countdown.
     */
    private boolean isEnable = true;
    /**
     * Set when an is_registered request starts; cleared on request failures, on a rejected result,
     * on a negative registration answer and after the code request answers.
     */
    private boolean mGetCode = false;
    /**
     * Phone sent with the pending is_registered request; the verification code is requested for it.
     */
    private String mCheckedPhone;
    /**
     * Never changed in this class, so a phone is only usable here when the server reports it as
     * not yet registered.
     */
    private boolean mIsRegister = true;
    private Button mBtnGetCode;
    private Button mBtnSubmit;
    private Handler mHandler = new Handler();

    //验证验证码是否正确的监听
    protected ApiResponseListener mCheckResponseListener = new ApiResponseListener() {
        @Override
        public void onFail(String reason) {
            ToastUtils.show(mContext, reason);
        }

        @Override
        public void onResponse(JSONObject jsonObject, Map<String, String> params) {

            // Nothing happens unless the outer result status is OK (any case). The check then
            // passes only if data is present, non-empty and its own result status is not "Fail"; a
            // failed check shows a toast.
            if (jsonObject != null && "OK".equalsIgnoreCase(jsonObject.optJSONObject("result").optString("status"))) {
                JSONObject data = jsonObject.optJSONObject("data");
                JSONObject dataResult = data != null ? data.optJSONObject("result") : null;
                String status = dataResult != null ? dataResult.optString("status") : null;
                if (data == null || data.length() == 0 || TextUtils.equals(status, "Fail")) {
                    ToastUtils.show(mContext, "验证失败，请检查验证码稍后重试");
                } else {
                    // The fields are read again when the response arrives, so edits made while the
                    // request was in flight are what get passed on.
                    String phone = mEtPhone.getText().toString().trim();
                    String code = mEtCode.getText().toString().trim();
                    String password = mPassword.getText().toString().trim();
                    Intent intent = new Intent();
                    intent.setClass(mContext, NicknameActivity.class);
                    intent.putExtra("phone", phone);
                    intent.putExtra("code", code);
                    intent.putExtra("password", password);
                    startActivity(intent);
                }
            }

        }
    };

    /**
     * Returns true when the password is unacceptable: empty, under 6 or over 20 characters, or
     * rejected by CommonUtils.isAlphanumeric; so callers negate it. Example: "abc12" has 5
     * characters, so the result is true.
     */
    private boolean checkPassWord(String password) {
        return (TextUtils.isEmpty(password) || password.length() < 6 || password.length() > 20|| !CommonUtils.isAlphanumeric(password));
    }

    private int countDown = 60;
    /**
     * Each run decrements before it checks, so the first post shows 59; it reposts itself every
     * 1000 ms, and when the count reaches 0 it restores the button, resets the count to 60 for the
     * next use and stops, which keeps the button disabled for about 59 seconds.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            countDown--;
            if (countDown == 0) {
                countDown = 60;
                mBtnGetCode.setEnabled(true);
                mBtnGetCode.setBackgroundResource(R.drawable.register_code_bg);
                mBtnGetCode.setTextColor(getResources().getColor(R.color.white));
                mBtnGetCode.setText("获取验证码");
                mHandler.removeCallbacks(this);
                isEnable = true;
            } else {
                mBtnGetCode.setBackgroundResource(R.drawable.register_code_grey_bg);
                mBtnGetCode.setTextColor(getResources().getColor(R.color.light_grey));
                mBtnGetCode.setEnabled(false);
                String content = String.format(getResources().getString(R.string.register_resend_captchar), countDown + "");
                mBtnGetCode.setText(content);
                mHandler.postDelayed(this, 1000);
                isEnable = false;
            }

        }
    };

    //是否注册
    private void parseIsRegister(JSONObject jsonobject) {
        try {
            // A data value of "0" means the phone is not registered, and since mIsRegister is true
            // that goes on to request the code; any other value shows an already-registered toast
            // and clears mGetCode. getString throws if data is missing, and that exception is only
            // printed.
            String data = jsonobject.getString("data");
            if (data != null && "0".equals(data)) {
                if (mIsRegister) {
                    getVerfiedCode();
                } else {
                    ToastUtils.show(mContext, "输入的手机号未注册");
                    mGetCode = false;
                }
            } else {
                if (mIsRegister) {
                    ToastUtils.show(mContext, "输入的手机号已注册");
                    mGetCode = false;
                } else {
                    getVerfiedCode();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_code:
                //获取验证码
                String phone = mEtPhone.getText().toString().trim();
                // Only a phone that CommonUtils.isPhoneNumber accepts starts the chain; otherwise
                // a toast asks the user to check the number.
                if (CommonUtils.isPhoneNumber(phone)) {
                    getCode(phone);
                } else {
                    ToastUtils.show(mContext, "请检查手机号码是否输入正确");
                }
                break;
            case R.id.register_btn:
                // The selected state, set by checkEditText, gates the submit; phone and a
                // non-empty code are checked again before the request is sent.
                if (mBtnSubmit.isSelected()) {
                    phone = mEtPhone.getText().toString().trim();
                    String code = mEtCode.getText().toString().trim();
                    if (CommonUtils.isPhoneNumber(phone) && !TextUtils.isEmpty(code)) {
                        checkCode(phone, code);
                    }
                }
                break;
        }
    }

    //判断EditText内容完整性
    private void checkEditText(String phone, String password, String code) {
        // The second argument must be exactly 4 characters and the third must pass checkPassWord;
        // every caller passes the code second and the password third. So submit is selected for a
        // valid phone, a 4-character code and a 6 to 20 character password that isAlphanumeric
        // accepts, and a code such as "123" clears it.
        if (CommonUtils.isPhoneNumber(phone) && !TextUtils.isEmpty(password) &&
                password.length() == 4 && !checkPassWord(code)) {
            mBtnSubmit.setSelected(true);
        } else {
            mBtnSubmit.setSelected(false);
        }
    }

    //检查是否注册
    private void getCode(String phone) {
        // Taps are ignored while a chain is pending; the phone is saved so the code request goes
        // to the number that was checked.
        if (!mGetCode) {
            mGetCode = true;
            mCheckedPhone = phone;
            Map<String, String> params = new HashMap<>();
            params.put("phone", phone);
            params.put("platform", "2");
            //手机是否已被注册响应监听
            TangApi.sendRequest(mContext, "https://api.service.example/im/api/v1/users/is_registered.json", params, new ApiResponseListener() {
                @Override
                public void onFail(String reason) {
                    mGetCode = false;
                }

                @Override
                public void onResponse(JSONObject jsonObject, Map<String, String> params) {
                    if (TangApi.checkResult(jsonObject)) {
                        parseIsRegister(jsonObject);
                    } else {
                        mGetCode = false;
                    }
                }
            }, true);
        }
    }

    //发送验证码请求
    private void getVerfiedCode() {
        // Type "1" matches the type sent in checkCode. On success the countdown starts; mGetCode
        // is cleared either way, so once the button is enabled again a new chain can start.
        Map<String, String> params = new HashMap<>();
        params.put("phone", mCheckedPhone);
        params.put("type", "1");
        params.put("platform", "2");
        //发送验证码响应监听
        TangApi.sendRequest(mContext, "https://api.service.example/im/api/v1/others/verification_code.json", params,
                new ApiResponseListener() {
                    @Override
                    public void onFail(String reason) {
                        mGetCode = false;
                    }

                    @Override
                    public void onResponse(JSONObject jsonObject, Map<String, String> params) {
                        if (TangApi.checkResult(jsonObject)) {
                            // Posting without delay starts the countdown at once, which disables
                            // the button.
                            mHandler.post(runnable);
                        }
                        mGetCode = false;
                    }
                }, true);
    }

    //验证验证码是否正确
    private void checkCode(String phone, String code) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("type", "1");
        params.put("code", code);
        // Uses the phone passed in, the field's text at submit time, not mCheckedPhone.
        TangApi.sendRequest(mContext, "https://api.service.example/im/api/v1/others/check_verification_code.json", params,
                mCheckResponseListener, false);
    }

    @Override
    public void onDestroy() {
        // Stops the self-reposting countdown so it stops updating the button and calling
        // getResources once the fragment is destroyed.
        mHandler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * 构造方法
     */
    public static RegisterFragment newInstance() {
        RegisterFragment fragment = new RegisterFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutResId", R.layout.fragment_register_layout);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        mEtPhone = (EditText) rootView.findViewById(R.id.register_phone);
        mEtCode = (EditText) rootView.findViewById(R.id.register_code);
        mPassword = (ViewableTextView) rootView.findViewById(R.id.register_password);
        mPassword.setHintColor(getResources().getColor(R.color.light_grey));
        mPassword.setHintText(getString(R.string.pls_entry_pwd));
        mPassword.setTextColor(getResources().getColor(R.color.message_content_color));
        mPassword.setMaxlength(20);
        mPassword.setCheck(true);
        mPassword.setNeedFocusChangeListener(null);
        mBtnGetCode = (Button) rootView.findViewById(R.id.btn_code);
        mBtnSubmit = (Button) rootView.findViewById(R.id.register_btn);
        // Starts disabled; only the phone or password watcher enables it, once both fields
        // qualify.
        mBtnGetCode.setEnabled(false);
        mBtnGetCode.setOnClickListener(this);
        mBtnSubmit.setOnClickListener(this);
        // Sets the submit state for any prefilled text, with the arguments in the same order the
        // watchers use: phone, code, password.
        checkEditText(mEtPhone.getText().toString(), mEtCode.getText().toString(), mPassword.getText().toString());
        mEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String code = mPassword.getText().toString();
                // The get-code button needs a valid phone, a password of 6 to 20 characters (no
                // alphanumeric check here) and no running countdown.
                if (CommonUtils.isPhoneNumber(s.toString()) && !TextUtils.isEmpty(code) && code.length() >= 6
                        && code.length() <= 20 && isEnable) {
                    mBtnGetCode.setEnabled(true);
                    mBtnGetCode.setTextColor(getResources().getColor(R.color.white));
                    mBtnGetCode.setBackgroundResource(R.drawable.register_code_bg);
                } else {
                    mBtnGetCode.setBackgroundResource(R.drawable.register_code_grey_bg);
                    mBtnGetCode.setTextColor(getResources().getColor(R.color.light_grey));
                    mBtnGetCode.setEnabled(false);
                }
                checkEditText(s.toString(), mEtCode.getText().toString(), mPassword.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEtCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEditText(mEtPhone.getText().toString(), s.toString(), mPassword.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        mPassword.setOnChangeListener(new ViewableTextView.OnTextChangedListener() {
            @Override
            public void onChangeClick(View v, String content) {
                String code = content.toString();
                // Same rule as the phone watcher, using the new password from content.
                if (CommonUtils.isPhoneNumber(mEtPhone.getText().toString()) && !TextUtils.isEmpty(code) && code.length() >= 6
                        && code.length() <= 20 && isEnable) {
                    mBtnGetCode.setEnabled(true);
                    mBtnGetCode.setTextColor(getResources().getColor(R.color.white));
                    mBtnGetCode.setBackgroundResource(R.drawable.register_code_bg);
                } else {
                    mBtnGetCode.setBackgroundResource(R.drawable.register_code_grey_bg);
                    mBtnGetCode.setTextColor(getResources().getColor(R.color.light_grey));
                    mBtnGetCode.setEnabled(false);
                }
                checkEditText(mEtPhone.getText().toString(), mEtCode.getText().toString(), content);
            }

            @Override
            public void onChecked(boolean isCheck) {

            }
        });
    }
}
