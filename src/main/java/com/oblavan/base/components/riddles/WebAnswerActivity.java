/*
 * Shows one riddle answer as a web page. launch stores the answer in the shared Settings singleton
 * and starts this activity from the engine activity, and onCreate reads that stored answer back to
 * build the start URL, so launch must run first. The WebView runs JavaScript and exposes a bridge
 * object under the name "JeuDePiste". After each page loads, the client injects a script that
 * passes the page's answer value to that bridge.
 */
package com.oblavan.base.components.riddles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;

import common.utils.eventLogger.EventLogger;

public class WebAnswerActivity extends Activity {
    private WebView webView;

    /**
     * The answer travels through Settings.currentAnswer rather than intent extras, so it is set
     * before startActivity, and a later launch overwrites it.
     */
    public static void launch(RiddleAnswer answer) {
        Intent intent = new Intent();
        intent.setClass(Settings.getInstance().engineActivity, WebAnswerActivity.class);
        Settings.getInstance().currentAnswer = answer;

        EventLogger.getInstance().addEvent("Start WebAnswer " + answer.ID);
        Settings.getInstance().engineActivity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(Settings.getLayoutId("jdp_webanswer"));

        webView = (WebView) findViewById(Settings.getResourceId("jdp_webanswerview"));

        webView.getSettings().setJavaScriptEnabled(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLightTouchEnabled(false);

        // The name "JeuDePiste" must match the object called in the script injected by
        // onPageFinished.
        webView.addJavascriptInterface(new WebAnswerJavascriptInterface(this), "JeuDePiste");

        webView.setWebViewClient(new TabWebViewClient());

        // The answer controller's description at index 0 serves as the page URL.
        String startUrl = Settings.getInstance().currentAnswer.controller.getDescriptionFromIndex(0);
        // replace the tags of the url
        startUrl = Settings.getInstance().currentAnswer.circuitRiddle.circuit.controller.replaceTags(startUrl);
        webView.loadUrl(startUrl);
    }

    private class TabWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load every link itself, keeping navigation inside
            // this activity.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // hand the page's answer field value back to the app
            String script = "javascript:JeuDePiste.webResult(document.getElementById(\"answerResult\").value);";
            // Loading a javascript: URL evaluates the script in the current page, and this happens
            // after every finished page, not only the first.
            view.loadUrl(script);
        }

    }
}
