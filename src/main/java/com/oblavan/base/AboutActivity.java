/*
 * Shows an about page: an HTML string resource, filled with the app version, is loaded into a web
 * view with JavaScript on. Link clicks inside the page go to a shared URL handler, and the menu is
 * delegated to the portal activity.
 */
package com.oblavan.base;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblavan.base.components.NavBarView;

import common.utils.Misc;
import common.utils.eventLogger.EventLogger;

public class AboutActivity extends JDPActivity {

	private WebView webView;

	@Override
	public void initNavBar(NavBarView navBar) {
		super.initNavBar(navBar);
		Settings.initPortalNavBar(navBar);
		navBar.hideMenuButton();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean didReact = false;
	 	// Back steps through the web view's own history; any other key, or back with no history,
	 	// is passed on to the default handling.
	 	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	 		EventLogger.getInstance().addEvent("Go back from about activity to portal activity");
	 		webView.goBack();
	 		didReact = true;
	 	}
	 	return didReact || super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void openOptionsMenu() {
		// Delegates to the portal activity, which must be alive at this point, or this throws a
		// NullPointerException.
		Settings.getInstance().portalActivity.openOptionsMenu();
	}

	
	/**
	 * Hands every link click to Misc.shouldOverrideUrlLoading, whose return value decides whether
	 * the web view loads the URL itself.
	 */
	private class TabWebViewClient extends WebViewClient {
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {		
			return Misc.shouldOverrideUrlLoading(AboutActivity.this, view, url);
	    }
	}
	
	private void displayFirstPage() {
		// The about text is a format string whose first placeholder receives the app version.
		String html = String.format(Settings.getString(
				"jdp_AboutText"
		),
		Settings.getInstance().getVersion()
		);
		
		webView.loadDataWithBaseURL("content://" + AppManager.PACKAGE_BASE + "/", html, "text/html", "utf-8","");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires this before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		setContentView(Settings.getLayoutId("jdp_web"));

		webView = (WebView) findViewById(Settings.getResourceId("jdp_webview"));

		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new TabWebViewClient());

		displayFirstPage();
	}
}
