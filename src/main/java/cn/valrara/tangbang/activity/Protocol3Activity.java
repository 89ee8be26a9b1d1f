/*
 * Shows a commitment page in a WebView with agree and disagree buttons. Agree passes the url,
 * name, content and from extras on to Protocol4Activity and waits for its result; disagree just
 * closes. A result code of 1000 coming back is handed up unchanged and this screen closes. The
 * skip button either returns 1000 to a role-selection caller or moves on to the main screen.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.SysApplication;
import com.support.libs.config.LibConfig;

public class Protocol3Activity extends BaseMyActivity {

    private String mURL;
    private String mName;
    private String mContent;
    private String mFrom;

    private WebView mWebView;

    private Button mBtnAgree;
    private Button mBtnDisagree;

    private boolean agreeFirst = false;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_protocol3;
    }

    @Override
    public String getTitleText() {
        return "诚信承诺";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1000 is forwarded, with its data untouched; any other result leaves
        // this screen open.
        if (resultCode == 1000) {
            setResult(1000, data);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so that finishAll in changeToMainActivity closes it together with the other
        // registered screens.
        SysApplication.getInstance().addActivity(this);
        setLeftButton(R.drawable.back);
        setRightButton("跳过");
        mURL = getIntent().getStringExtra("url");
        mName = getIntent().getStringExtra("name");
        mContent = getIntent().getStringExtra("content");
        mFrom = getIntent().getStringExtra("from");
        initView();
    }

    private void initView() {
        mBtnAgree = (Button)findViewById(R.id.btn_agree);
        mBtnAgree.setOnClickListener(this);
        mBtnDisagree = (Button)findViewById(R.id.btn_disagree);
        mBtnDisagree.setOnClickListener(this);
        mWebView = (WebView)findViewById(R.id.webview);
        mWebView.loadUrl(LibConfig.rewriteUrl("http://api.sit.healthapp.example/im/doctor_honesty_commitment.html"));
    }

    @Override
    protected void clickAction(View v) {
        switch (v.getId()) {
            case R.id.btn_agree:
                Intent intent2 = new Intent();
                intent2.putExtra("url", mURL);
                intent2.putExtra("name", mName);
                intent2.putExtra("content", mContent);
                intent2.putExtra("from", mFrom);
                intent2.setClass(this, Protocol4Activity.class);
                startActivityForResult(intent2, 100);
                break;
            case R.id.btn_disagree:
                finish();
                break;
        }
    }

    @Override
    protected void clickRightButton(View v) {
        super.clickRightButton(v);
        // When opened from role selection, skip clears the exiting flag before returning 1000 with
        // finish=false, so RoleSelectActivity's handling of 1000 sees isExiting() as false.
        if (TextUtils.equals(mFrom, "role_select")) {
            Intent intent = new Intent();
            intent.putExtra("finish", false);
            SysApplication.getInstance().setExiting(false);
            setResult(1000, intent);
            finish();
        } else {
            changeToMainActivity(false);
        }
    }

    /**
     * 切换到首页
     */
    private void changeToMainActivity(boolean b) {

        // MainActivity is started only when no instance exists, with the flag given both as an
        // extra and as the exiting state; in every case all activities registered with
        // SysApplication are finished, then this one.
        if (MainActivity.sInstance == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isFinished", b);
            SysApplication.getInstance().setExiting(b);
            startActivityForResult(intent, 100);
        }
        SysApplication.getInstance().finishAll();
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
