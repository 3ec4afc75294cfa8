/*
 * "My games" page shown in a WebView with JavaScript and zoom enabled. Every link stays in the
 * WebView. The back key returns to the start page instead of closing, and options-menu requests
 * are forwarded to the portal activity.
 */
package com.oblavan.townplayers;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.oblavan.base.Settings;

/**
 * In-app "my games" page in a WebView. The options menu is the portal activity's.
 */
public class Furet3MyGamesWebActivity extends Activity  {
	
	/**
	 * Set to true whenever a page finishes loading.
	 */
	protected boolean firstPageDone = false;
	static protected String START_URL = "http://www.gamesite.example/mes-jeux?inapp=true";
	
	private WebView webView;
	private ProgressBar progressBar;

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean returnValue;
		// Returning true consumes back, so the activity stays open and the start page reloads.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			webView.loadUrl(START_URL);
			returnValue = true;
		}
		else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		
		return returnValue;
	}
	
	@Override
	public void openOptionsMenu() {
		Settings.getInstance().portalActivity.openOptionsMenu();
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(Settings.getLayoutId("jdp_web"));
        
        webView = (WebView) findViewById(Settings.getResourceId("jdp_webview"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        
        webView.setWebViewClient(new TabWebViewClient());
        webView.loadUrl(START_URL);
        
        progressBar = (ProgressBar) findViewById(Settings.getResourceId("jdp_webviewwait"));
        // Hidden again by the client's onPageFinished, and never shown afterwards here.
        progressBar.setVisibility(View.VISIBLE);
    }
    
    private class TabWebViewClient extends WebViewClient {
    	
    	@Override
		public void onPageFinished(WebView view, String url) {
			firstPageDone = true;
			progressBar.setVisibility(View.GONE);
	    }
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// False keeps navigation inside this WebView instead of opening an external app.
    		return false;
      	}
    }
}
