/*
 * Builds the phone-and-password login screen. A tap on the login button reads both fields and
 * registers the host context as the UserManager listener. It then asks TangApi for server info,
 * and only inside that reply hands the credentials and the reply's server_time to
 * UserManager.loginWithPassword. The login call depends on a value from the first request, so it
 * cannot move outside the response handler.
 */
package cn.valrara.tangbang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.Map;

import org.json.JSONObject;

/**
 * Login tab of LoginNewActivity: phone and password. The server time is fetched first, then
 * UserManager.loginWithPassword reports to the activity, which is the LoginCallback.
 */
public class LoginFragment extends BaseFragment {
    private EditText mEtPhone;
    private EditText mEtPassword;

    /**
     * This factory puts R.layout.fragment_login into the arguments under "layoutResId"; nothing
     * here inflates it.
     */
    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutResId", R.layout.fragment_login);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        mEtPhone = (EditText) rootView.findViewById(R.id.login_phone);
        mEtPassword = (EditText) rootView.findViewById(R.id.login_password);
        rootView.findViewById(R.id.login_btn).setOnClickListener(this);
    }

    /**
     * Does nothing until setupViews has run, because mEtPhone is still null before then.
     */
    public void requestFocus() {
        if (mEtPhone != null) {
            mEtPhone.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.login_btn) {
            return;
        }
        // Both values are trimmed, so surrounding spaces never reach the login call; empty fields
        // are not rejected here.
        final String phone = mEtPhone.getText().toString().trim();
        final String password = mEtPassword.getText().toString().trim();
        // Precondition: mContext must implement UserManager.LoginCallback, or this cast throws
        // ClassCastException; it is set before the request so the login result can reach it.
        UserManager.setListener((UserManager.LoginCallback) mContext);
        TangApi.getServerInfo(mContext, new ApiResponseListener() {
            @Override
            public void onResponse(JSONObject result, Map<String, String> responseHeaders) {
                // Skipped when mContext is null or checkResult rejects the reply; a reply without
                // a data object logs in with a null server time.
                if (mContext != null && TangApi.checkResult(result)) {
                    JSONObject data = result.optJSONObject("data");
                    UserManager.loginWithPassword(mContext, phone, password, data == null ? null : data.optString("server_time"));
                }
            }

            @Override
            public void onFail(String error) {
                // The request's error text is shown as a toast, and no login is attempted.
                if (mContext != null) {
                    ToastUtils.show(mContext, error);
                }
            }
        });
    }
}
