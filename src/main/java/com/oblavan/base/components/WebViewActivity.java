/*
 * Opens a URL in an in-app web view with JavaScript and zoom enabled, launched from whichever
 * activity is on top; a progress bar shows while each page loads.
 */
package com.oblavan.base.components;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.oblavan.base.JDPActivity;
import com.oblavan.base.Settings;

/**
 * In-app web page. Links open in the same view; back steps through the page history, then closes
 * the screen.
 */
public class WebViewActivity extends JDPActivity {

	private WebView webView;
	private ProgressBar progressBar;

	/**
	 * Opens url over the engine screen, or over the portal when no game runs.
	 */
	public static void showUrl(String url) {
		// topActivity supplies the context for the intent, and the URL travels as the "url" extra
		// that onCreate reads back.
		Activity from = Settings.getInstance().topActivity();
		Intent intent = new Intent(from, WebViewActivity.class);
		intent.putExtra("url", url);
		from.startActivity(intent);
	}

	@Override
	public void initNavBar(NavBarView navBar) {
		super.initNavBar(navBar);
		Settings.initPortalNavBar(navBar);
		navBar.hideMenuButton();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) webView.goBack();
			else finish();
			// Returning true consumes back in both cases, so the default handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Settings.getLayoutId("jdp_web"));

		progressBar = (ProgressBar) findViewById(Settings.getResourceId("jdp_webviewwait"));
		webView = (WebView) findViewById(Settings.getResourceId("jdp_webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// With a client set, links load in this view rather than in a browser, and each page's
		// start and finish toggle the progress bar.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		});
		// The load comes after the client is set, so the first page's start and finish also reach
		// the progress bar.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
