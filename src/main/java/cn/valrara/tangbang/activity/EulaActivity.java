/*
 * Shows the service agreement by loading a bundled HTML asset into a WebView with JavaScript
 * enabled, with layout and title given through the BaseMyActivity hooks.
 */
package cn.valrara.tangbang.activity;

import android.os.Bundle;
import android.webkit.WebView;

import cn.valrara.tangbang.R;

public class EulaActivity extends BaseMyActivity {
	@Override
	public int getLayoutRes() {
		return R.layout.activity_eula;
	}
	
	@Override
	public String getTitleText() {
		return "示例应用服务协议";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView;
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("file:///android_asset/agreement.html");
	}
}
