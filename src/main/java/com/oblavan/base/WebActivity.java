/*
 * Shows a web page in a WebView with JavaScript on, and hands the back key, menu creation and
 * later link handling to the engine activity held by Settings. The back key selects the riddles
 * screen instead of stepping through page history. Links load inside the view until the first page
 * finishes, and after that each navigation is decided by Misc.
 */
package com.oblavan.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import common.utils.Misc;

public class WebActivity extends Activity {

	private WebView webView;

	/**
	 * Set by the first onPageFinished and never reset, so redirects during the first load stay in
	 * the view.
	 */
	protected boolean firstPageDone = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back is reported as handled and super is skipped, so this activity does not
				// finish on its own.
				Settings.getInstance().engineActivity.selectRiddles(true);
				break;

			default:
				result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { return Settings.getInstance().engineActivity.onCreateOptionsMenu(menu); }
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) { return Settings.getInstance().engineActivity.onPrepareOptionsMenu(menu); }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { return Settings.getInstance().engineActivity.onOptionsItemSelected(item); }
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(Settings.getLayoutId("jdp_web")); 
		
		webView = (WebView)findViewById(Settings.getResourceId("jdp_webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new TabWebViewClient());
		
		webView.loadUrl("http://www.google.com");
	}
	
	// On screens larger than "large", pretend to be "large" while opening the menu
	@Override
	public void openOptionsMenu() {	
		Configuration config = getResources().getConfiguration();
		if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > 
		Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// The whole screenLayout value is replaced for the call and then restored from the
			// saved copy, so only this menu opening sees the large size.
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}
	
	
	private class TabWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	if (!firstPageDone)
	    		return false;

	    	// True from this means the WebView does not load the URL itself.
	    	return (Misc.shouldOverrideUrlLoading(Settings.getInstance().engineActivity, view, url));
	    }
	    

	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	firstPageDone = true;
	    }
	}

}
