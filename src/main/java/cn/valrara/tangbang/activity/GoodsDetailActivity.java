/*
 * Shows a goods item's web page in a WebView and, when stock allows, lets a logged-in user spend
 * points to exchange it. setupView reads every value from the launching Intent, starts the page
 * load and decides whether the exchange button is enabled. MyWebViewClient switches between the
 * WebView and the EmptyView through the shared mIsSuccess flag. The EmptyView retries a failed
 * load, and a return from GoodsAddressActivity with result 100 reloads the page. The back key
 * walks the WebView history before leaving the screen.
 */
package cn.valrara.tangbang.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.activity.BaseActivity;
import com.support.libs.config.LibConfig;
import com.support.libs.widgets.EmptyView;

public class GoodsDetailActivity extends BaseActivity {
    private WebView mWebView;
    private EmptyView mEmptyView;
    private TextView mExchangeTextView;
    private String mUrl, mImgUrl, mGoodsId, mGoodsName;
    /**
     * mGoodsNumber decides whether exchange is offered, while mAllPoint is compared with
     * mGoodsPoint before the address screen opens.
     */
    private int mGoodsNumber, mGoodsPoint, mAllPoint;
    private Double mDiscount;
    /**
     * Shared by the three client callbacks: onPageStarted sets it true, onReceivedError sets it
     * false, and onPageFinished reveals the page only while it is still true.
     */
    private boolean mIsSuccess = true;
    /**
     * Passed to startActivityForResult in showConfirmDialog and matched in onActivityResult, so
     * the two must stay the same value.
     */
    public static final int GOODS_REQUEST_CODE = 203;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_goods_detail;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void clickLeftButton() {
        // Result 100 is the same code this class treats as "reload" when GoodsAddressActivity
        // returns it.
        setResult(100);
        super.clickLeftButton();
    }

    @Override
    protected void setupView() {
        mEmptyView = (EmptyView) findViewById(R.id.default_load_view);
        mExchangeTextView = (TextView) findViewById(R.id.goods_exchange_text);

        // 参数提取
        mUrl = LibConfig.rewriteUrl(getIntent().getStringExtra("url"));
        mImgUrl = getIntent().getStringExtra("imgUrl");
        mGoodsNumber = getIntent().getIntExtra("number", 0);
        // The extra defaults to 1.0 when absent and is autoboxed into the Double field before
        // being forwarded unchanged.
        mDiscount = getIntent().getDoubleExtra("discount", 1.0);
        mGoodsId = getIntent().getStringExtra("goodsId");
        mGoodsName = getIntent().getStringExtra("name");
        mGoodsPoint = getIntent().getIntExtra("point", 0);
        mAllPoint = getIntent().getIntExtra("allPoint", 0);
        mWebView = (WebView) findViewById(R.id.webview_goods);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        // With no url nothing is loaded and the error state shows straight away; tapping it does
        // nothing, because onClick also requires a url.
        if (mUrl != null) {
            mWebView.loadUrl(mUrl);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setState(EmptyView.State.NETWORK_ERROR, "");
        }

        // EmptyView taps are routed to this activity's onClick, which retries the load.
        mEmptyView.setOnClickListener(this);
        // 是否可以兑换
        if (mGoodsNumber > 0) {
            mExchangeTextView.setSelected(true);
            mExchangeTextView.setBackgroundColor(getResources().getColor(R.color.theme_color));
            mExchangeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The points check in showConfirmDialog runs only when CommonUtils.checkLogin
                    // returns true.
                    if (CommonUtils.checkLogin(GoodsDetailActivity.this)) {
                        showConfirmDialog();
                    }
                }
            });
        } else {
            mExchangeTextView.setSelected(false);
            mExchangeTextView.setBackgroundColor(getResources().getColor(R.color.me_fragment_line_color));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.default_load_view:
                if (mUrl != null) {
                    // The error view is hidden before the result is known; if the retry fails,
                    // onReceivedError shows it again.
                    mWebView.setWebViewClient(new MyWebViewClient());
                    mWebView.loadUrl(mUrl);
                    mEmptyView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only for the exchange request and only when that screen finished with result
        // 100; other results leave the page as it is.
        if (requestCode == GOODS_REQUEST_CODE && resultCode == 100) {
            if (mUrl != null && mWebView != null) {
                mWebView.loadUrl(mUrl);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setState(EmptyView.State.NETWORK_ERROR, "");
            }
        }
    }

    /**
     * 积分足够时进入兑换，否则提示积分不足
     */
    private void showConfirmDialog() {
        // The balance must be nonzero and cover the cost. For example, allPoint 500 and point 300
        // opens the address screen, while allPoint 200 and point 300 shows the dialog. allPoint 0
        // also shows the dialog, even when point is 0.
        if (mAllPoint != 0 && mAllPoint >= mGoodsPoint) {
                    // Only image, cost, name, discount and id are forwarded; stock and balance
                    // stay here.
                    startActivityForResult(new Intent(GoodsDetailActivity.this, GoodsAddressActivity.class).putExtra("imgUrl", mImgUrl).putExtra("point", mGoodsPoint).putExtra("name", mGoodsName).putExtra("discount", mDiscount).putExtra("goodsId", mGoodsId), GOODS_REQUEST_CODE);
        } else {
            DialogHelper.createNoCancelDialog(this, "提示", "亲，您现在的积分还不够换礼品哟，快去赚点积分再来吧！", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through pages the user navigated to inside the WebView; only with no
        // history does the default handling close the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps link clicks inside this WebView, so they pass through the same
            // error and visibility handling.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // onPageFinished also fires after a failed load, so this check keeps the error view
            // from being hidden again.
            if (mIsSuccess) {
                mWebView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Reset at every start so an earlier failure doesn't hide a later successful page.
            mIsSuccess = true;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mIsSuccess = false;
            mWebView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setState(EmptyView.State.NETWORK_ERROR, "");
        }
    }
}
