/*
 * Loads an article from the "url" extra into a WebView with a loading dialog and an error view,
 * and shares it through the OnekeyShare panel. setupView loads only when both the "url" and
 * "article_id" extras exist. MyWebViewClient keeps links inside the WebView and records failures
 * in mIsSuccess. After each page it has the page's script pass the first div's text to
 * JavaScriptInterface, which stores it in mContent for share. Tapping the error view reloads, and
 * the back key walks the WebView history first.
 */
package cn.valrara.tangbang.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.activity.BaseActivity;
import com.support.libs.widgets.EmptyView;

/**
 * 文章详情页
 */
public class ArticleDetailActivity extends BaseActivity {

    /**
     * 内容WebView
     */
    private WebView webView;

    private String mUrl;
    private String mTitle;
    private String mArticleId;
    private String mImage;
    private String mContent;
    /**
     * Reset on every page start and cleared by onReceivedError; onPageFinished reveals the WebView
     * only while it is still true.
     */
    private boolean mIsSuccess = true;
    private EmptyView mEmptyView;
    /**
     * Replaced by a new loading dialog on each load; onPageFinished dismisses whichever one is
     * current.
     */
    protected Dialog mProgressDialog;

    @SuppressLint("JavaScriptInterface")
	private void initViews() {
        webView = (WebView) findViewById(R.id.webView);
        webView.requestFocus();
        WebSettings webSettings = webView.getSettings();

        // JavaScript must stay enabled for the showSource call that onPageFinished injects. The
        // name "local_function" here must match the name used in that injected script.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);//设置支持缩放
        webSettings.setUseWideViewPort(true);//将图片调整到适合webview大小
        webSettings.setLoadWithOverviewMode(true);//缩放至屏幕大小
        webSettings.setBuiltInZoomControls(true);//显示放大缩小controller

        webSettings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new JavaScriptInterface(), "local_function");
        webView.setWebViewClient(new MyWebViewClient());
        // Returning false lets every touch continue to the WebView's own scrolling and zooming.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Cancelable, so the user can dismiss the dialog while the page is still loading.
        mProgressDialog = DialogHelper.createLoadingDialog(this);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        webView.loadUrl(mUrl);
    }

    final class JavaScriptInterface {
        @JavascriptInterface
        public void showSource(final String html) {
            // Empty or null text keeps the previously captured content.
            if (TextUtils.isEmpty(html)) return;
            // Strips every newline, trims, then keeps the first half by length. For example,
            // "abcdefghij" becomes "abcde".
            mContent = html.replaceAll("\n", "").trim();
            mContent = mContent.substring(0, mContent.length() / 2);
        }
    }

    private void share() {
        final OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // With no page text captured, the title becomes the share text and a fixed label becomes
        // the title. Because both fields are overwritten, later shares keep the fixed label as the
        // title and the old title as the text.
        if (TextUtils.isEmpty(mContent)) {
            mContent = mTitle;
            mTitle = "涨知识";
        }

        oks.setTitle(mTitle);
        oks.setText(mContent);
        oks.setUrl(mUrl);
        
        // Uses the remote image from the "image" extra when given, otherwise the local file at
        // AppConfig.shareImagePath.
        if (!TextUtils.isEmpty(mImage)) {
            oks.setImageUrl(mImage);
        } else {
            oks.setImagePath(AppConfig.shareImagePath);
        }
        
        // Decoding the logo bitmap can run out of memory; the catch drops only the custom entry,
        // and the panel is still shown.
        try {
			oks.setCustomerLogo(BitmapFactory.decodeResource(getResources(), R.drawable.valrara), "糖大大好友", new View.OnClickListener() {
			    @Override
			    public void onClick(View view) {
			        // The custom entry opens ShareActivity only after checkLogin passes, passing
			        // the article's fields as they stand at click time with type "article".
			        if (CommonUtils.checkLogin((Context) ArticleDetailActivity.this)) {
			            Intent intent = new Intent(ArticleDetailActivity.this, ShareActivity.class);
			            intent.putExtra("id", mArticleId);
			            intent.putExtra("url", mUrl);
			            intent.putExtra("type", "article");
			            intent.putExtra("title", mTitle);
			            intent.putExtra("image", mImage);
			            intent.putExtra("content", mContent);
			            startActivity(intent);
			        }
			    }
			});
		} catch (OutOfMemoryError e) {
		}
        oks.show(ArticleDetailActivity.this);
    }
    
    @Override
	protected void clickRightButton() {
    	// The right toolbar button, drawn with the share icon, opens the share panel.
    	share();
	}

    @Override
    protected void setupView() {
        mEmptyView = (EmptyView) findViewById(R.id.default_load_view);
        mUrl = getIntent().getStringExtra("url");
        mTitle = getIntent().getStringExtra("article_title");
        mImage = getIntent().getStringExtra("image");
        // Both extras are required. Without them the WebView is never set up or loaded, and the
        // error view gets no click listener.
        if (mUrl != null) {
            mArticleId = getIntent().getStringExtra("article_id");
            if (mArticleId != null) {
                initViews();
                mEmptyView.setOnClickListener(this);
            }
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_article_detail;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.default_load_view:
        	    // Reloads only while the error view is visible and a URL exists, so taps on a
        	    // hidden view do nothing.
        	    if (mEmptyView == null || mEmptyView.getVisibility() != View.VISIBLE || mUrl == null) break;
        	    webView.setWebViewClient(new MyWebViewClient());
                mProgressDialog = DialogHelper.createLoadingDialog(this);
                mProgressDialog.setCancelable(true);
                mProgressDialog.show();
        	    webView.loadUrl(mUrl);
        	    // Hidden at once; onReceivedError shows it again if the reload fails.
        	    mEmptyView.setVisibility(View.GONE);
                break;
        }
    }

    //拦截WebView的键盘事件，点击返回按钮时，不直接关闭该页面，而是先看是否需要关闭该WebView里层的页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the WebView has earlier pages, back dismisses a showing loading dialog and steps
        // back one page. Only on the first page does the key reach the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            if(mProgressDialog != null & mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected int getLeftButtonResId() {
    	return R.drawable.back_bk;
    }
    
    @Override
    protected int getRightButtonResId() {
    	return R.drawable.icon_share_white;
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same WebView rather than another app, which builds the
            // history that onKeyDown walks back through.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mIsSuccess = true;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Passes the innerText of the page's first div to showSource; a page with no div makes
            // the script fail, and mContent keeps its previous value.
            view.loadUrl("javascript:window.local_function.showSource(document.getElementsByTagName('div')[0].innerText);");
            // The dialog closes on both success and failure.
            mProgressDialog.dismiss();
            // After a failure the WebView stays invisible and the error view stays up.
            if (mIsSuccess) {
                view.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            view.setVisibility(View.INVISIBLE);
            mIsSuccess = false;
            mEmptyView.setVisibility(View.VISIBLE);
            // Switches the error view to its network-error state with an empty message.
            mEmptyView.setState(EmptyView.State.NETWORK_ERROR, "");
        }
    }
}
