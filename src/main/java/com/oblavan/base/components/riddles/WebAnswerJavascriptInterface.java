/*
 * Receives calls made by page JavaScript through the bridge that WebAnswerActivity registers.
 * webResult moves to the UI thread, because bridge methods run off it. It then hands the result to
 * the current answer's controller and closes the activity when the controller returns true.
 */
package com.oblavan.base.components.riddles;

import android.webkit.JavascriptInterface;

import com.oblavan.base.Settings;

public class WebAnswerJavascriptInterface {
    WebAnswerActivity webAnswerActivity;

    public WebAnswerJavascriptInterface(WebAnswerActivity webAnswerActivity) {
        this.webAnswerActivity = webAnswerActivity;
    }

    @JavascriptInterface
    public void Log(String value) {
    }

    @JavascriptInterface
    public void webResult(final String result) {
        webAnswerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Settings.getInstance().currentAnswer.controller.webResult(result)) {
                    webAnswerActivity.finish();
                }
            }
        });
    }
}
