/*
 * Shows the terms page in a WebView. On agree, it posts the license picture URL, the name and the
 * description gathered by Protocol2Activity, together with the user's session key, to the
 * doctor-info endpoint. A response whose result.status is "OK" (in any case) ends the flow. From
 * "register" it opens MainActivity. From any other origin it sets result 1000 with finish=true,
 * for Protocol2Activity to relay. Skip behaves as it does in Protocol2Activity, and disagree just
 * closes this screen.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.activity.BaseActivity;
import com.support.libs.config.LibConfig;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Protocol4Activity extends BaseActivity {

    private WebView mWebView;
    private Button mBtnAgree;
    private Button mBtnDisagree;

    private String mURL;
    private String mName;
    private String mContent;
    private String mFrom;

    /**
     * Failures and non-OK statuses do nothing here, so the user stays on the page and can press
     * agree again, which sends a fresh request.
     */
    protected ApiResponseListener mSetDoctorInfoListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject result, Map<String, String> header) {
            if (null != result) {
                JSONObject rst = result.optJSONObject("result");
                String status = rst.optString("status");
                if ("OK".equalsIgnoreCase(status)) {
                    // clickRightButton singles out "role_select", but this branch treats every
                    // origin except "register", null included, as a caller waiting for result
                    // 1000. It also marks both doctor_finish and doctor_success as true.
                    if (!TextUtils.equals(mFrom,"register")){
                        Intent intent = new Intent();
                        intent.putExtra("finish",true);
                        PrefHelper.putBoolean2(Protocol4Activity.this, "doctor_finish", true);
                        PrefHelper.putBoolean2(Protocol4Activity.this, "doctor_success", true);
                        setResult(1000, intent);
                        finish();
                    }else{
                        changeToMainActivity(true);
                    }
                }
            }
        }

        @Override
        public void onFail(String errMsg) {
        }
    };


    @Override
    public int getLayoutResource() {
        return R.layout.regist_prodocol_page4_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected CharSequence getRightButtonText() {
        return "跳过";
    }

    @Override
    protected void clickRightButton() {
        super.clickRightButton();
        if(TextUtils.equals(mFrom,"role_select")){
            Intent intent = new Intent();
            intent.putExtra("finish",false);
            setResult(1000, intent);
            PrefHelper.putBoolean2(Protocol4Activity.this, "doctor_finish", false);
            finish();
        }else{
            changeToMainActivity(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agree:
                Map<String, String> param = new HashMap<String, String>();
                param.put("license_pic", mURL);
                param.put("name", mName);
                param.put("description", mContent);
                // The name, description and picture URL come straight from the extras read in
                // setupView, so a missing extra puts a null value into the map.
                param.put("user_session_key", UserManager.getUserToken());
                TangApi.sendRequest(this, "https://api.prod.service.example/im/api/v1/users/set_doctor_info.json", param, mSetDoctorInfoListener, true);
                break;
            case R.id.disagree:
                finish();
                break;
        }
    }

    @Override
    protected void setupView() {
        mURL = getIntent().getStringExtra("url");
        mName = getIntent().getStringExtra("name");
        mContent = getIntent().getStringExtra("content");
        mFrom = getIntent().getStringExtra("from");
        initView();
    }

    private void initView() {
        mBtnAgree = (Button) findViewById(R.id.agree);
        mBtnAgree.setOnClickListener(this);
        mBtnDisagree = (Button) findViewById(R.id.disagree);
        mBtnDisagree.setOnClickListener(this);
        int height = getResources().getDisplayMetrics().heightPixels;
        // Screens shorter than 900 pixels get the web container cut to the full display height
        // minus R.dimen.doctor_doc_cut_height. For example, an 800px display with a 200px cut
        // gives a 600px container. Taller screens keep the layout's own height.
        if (height < 900) {
            LinearLayout webLayout = (LinearLayout)findViewById(R.id.web_layout);
            int width = getResources().getDisplayMetrics().widthPixels;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webLayout.getLayoutParams();
            height = height - getResources().getDimensionPixelOffset(R.dimen.doctor_doc_cut_height);
            // With no existing params, new ones take the full screen width. Otherwise only the
            // height is replaced and the existing width is kept.
            if (params == null) {
                params = new LinearLayout.LayoutParams(width, height);
            } else {
                params.height = height;
            }
            webLayout.setLayoutParams(params);
        }
        mWebView = (WebView) findViewById(R.id.webView);
        // The page address goes through LibConfig.rewriteUrl before loading, so the host actually
        // fetched depends on that helper.
        mWebView.loadUrl(LibConfig.rewriteUrl("http://api.sit.service.example/im/doctor_escape_clause.html"));
    }

    private void changeToMainActivity(boolean isFinished) {
        // Works like the Protocol2Activity version, but writes the flag to both extras and both
        // preferences. Nothing is stored when a MainActivity instance already exists.
        if (MainActivity.sInstance == null) {
            final Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isFinished", isFinished);
            intent.putExtra("isSuccess", isFinished);
            PrefHelper.putBoolean2(Protocol4Activity.this, "doctor_finish", isFinished);
            PrefHelper.putBoolean2(Protocol4Activity.this, "doctor_success", isFinished);
            startActivity(intent);
        }

        finish();
    }
}
