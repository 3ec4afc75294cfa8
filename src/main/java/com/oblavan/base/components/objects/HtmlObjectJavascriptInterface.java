/*
 * A bridge object that page JavaScript can call inside HtmlObjectView's WebView. Each annotated
 * method can be called from script. Since those calls do not arrive on the UI thread, each one
 * posts its work to the engine activity's UI thread. Log ignores its message.
 */
package com.oblavan.base.components.objects;

import android.webkit.JavascriptInterface;

import com.oblavan.base.Settings;
import com.oblavan.base.components.AudioPlayerManager;
import com.oblavan.base.components.MediaPlayerActivity;

public class HtmlObjectJavascriptInterface {
    
    HtmlObjectView htmlObjectView;
    
    public HtmlObjectJavascriptInterface(HtmlObjectView view) {
        htmlObjectView = view;
    }
   
    @JavascriptInterface
    public void playSound(final String soundUrl) {
        Settings.getInstance().engineActivity.runOnUiThread(new Runnable() {
            public void run() {
                // A new AudioPlayerManager is created for each call, and the currently selected
                // activity is passed in.
                new AudioPlayerManager(false).playSound(soundUrl, Settings.getInstance().engineActivity.getCurrentlySelectedActivity(), true);
            }
        });
    }
    
    @JavascriptInterface
    public void Log(String message) {
    }
    
    @JavascriptInterface
    public void video(final String src) {
        Settings.getInstance().engineActivity.runOnUiThread(new Runnable() {
            public void run() {
                MediaPlayerActivity.playMedia(src);
            }
        });
    }
    
    @JavascriptInterface
    public void consume() {
        Settings.getInstance().engineActivity.runOnUiThread(new Runnable() {
            public void run() {
                // This only shows the confirmation dialog; the object is consumed only after the
                // user presses OK.
                htmlObjectView.consumeDialog();
            }
        });
    }

}
