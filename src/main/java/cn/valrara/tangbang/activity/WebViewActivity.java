/*
 * Shows one web page chosen by the "content_id" extra. getUrlByType maps the type to a fixed page,
 * or for 1004 to the "result" extra. setupView loads that page, passing fixed pages through
 * LibConfig.rewriteUrl, and shows a cancelable loading dialog that MyWebViewClient dismisses when
 * a page finishes. The back key walks WebView history before leaving, and type 1005 also shows a
 * toolbar item that opens FragmentTitleActivity with ID 9.
 */
package cn.valrara.tangbang.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;

import com.support.libs.activity.BaseActivity;
import com.support.libs.config.LibConfig;

/**
 * type:1000帮助,1001安全,1002问题,1003协议,1004(需要传result),1005我的徽章
 * 
 */
public class WebViewActivity extends BaseActivity {

    private WebView mWebView;
    private int mType;
    protected Dialog mProgressDialog;
    private String result;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_web_layout;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key only while the WebView has history; otherwise the default handling
        // closes the screen.
        if(keyCode ==  KeyEvent.KEYCODE_BACK && mWebView.canGoBack()){
            if(mProgressDialog != null& mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void setupView() {
        // Falls back to type 1000 when the extra is missing.
        mType = getIntent().getIntExtra("content_id", 1000);
        result = getIntent().getStringExtra("result");
        String url = getUrlByType(mType);

        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        // url is null for unknown types, or for 1004 without a "result" extra; then nothing loads
        // and the loading dialog stays until the user cancels it.
        if (null != url) {
            // 1004 is a scanned link, not a page of the app's server.
            mWebView.loadUrl(mType == 1004 ? url : LibConfig.rewriteUrl(url));
        }

        mProgressDialog = DialogHelper.createLoadingDialog(this);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });

        setTitleText(getIntent().getStringExtra("name"));
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView follow links itself instead of handing them to
            // another app.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressDialog.dismiss();
        }

    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void setupToolBarRight() {
        // Uses the menu item at index 1 as the right button and shows it only for type 1005.
        MenuItem menuItem = mToolbar.getMenu().getItem(1);
        if(1005 ==mType){
            menuItem.setTitle("我的徽章  ");
            menuItem.setVisible(true);
        }else {
            menuItem.setVisible(false);
        }
    }

    @Override
    protected void clickRightButton() {
        // Runs the base handling first, then opens the badge screen only for type 1005.
        super.clickRightButton();
        if(1005 ==mType){
            startActivity(new Intent(this,FragmentTitleActivity.class).putExtra("ID",9));
        }
    }

    /**
     * Returns null for any type other than 1000 to 1005.
     */
    private String getUrlByType(int type) {
        String url = null;
        switch (type) {
            case 1000:
                url = "http://api.prod.example/im/help.html";
                break;
            case 1001:
                url = "http://api.prod.example/im/safe.html";
                break;
            case 1002:
                url = "http://api.prod.example/im/problem.html";
                break;
            case 1003:
                url = "http://api.prod.example/im/agreement.html";
                break;
            case 1004:
                url = result;
                break;
            case 1005:
                url = "http://api.prod.example/im/item/integral_rule.html";
                break;

        }
        return url;
    }

}
