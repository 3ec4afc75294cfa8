/*
 * Exposes methods to the riddle context web page, which RiddleContextView registers under the name
 * JeuDePiste. WebView invokes these methods off the UI thread. So each one that touches views or
 * media posts its work to the engine activity's UI thread before calling back into
 * RiddleContextView or the media players.
 */
package com.oblavan.base.components.riddles;

import android.webkit.JavascriptInterface;

import com.oblavan.base.Settings;
import com.oblavan.base.components.AudioPlayerManager;
import com.oblavan.base.components.MediaPlayerActivity;

public class RiddleContextJavascriptInterface 
{
	RiddleContextView riddleContextView;
	
	public RiddleContextJavascriptInterface(RiddleContextView v) {
		riddleContextView = v;
	}

	@JavascriptInterface
	public void Log( String s )
	{
	}

	@JavascriptInterface
	public void showButton( final int index, final int offset )
	{
		Settings.getInstance().engineActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				riddleContextView.showButton( index, offset );
			}
		});
	}

	@JavascriptInterface
	public void next()
	{
		Settings.getInstance().engineActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				riddleContextView.next();
			}
		});
	}

	@JavascriptInterface
	public void playSound( final String soundUrl )
	{
        Settings.getInstance().engineActivity.runOnUiThread(new Runnable() 
        {                           
            public void run() 
            {
        		// A fresh manager is made per call and tied to whichever activity is currently
        		// selected, not to the engine activity.
        		AudioPlayerManager audioPlayerManager = new AudioPlayerManager(false);
        		audioPlayerManager.playSound(soundUrl, Settings.getInstance().engineActivity.getCurrentlySelectedActivity(), true);
            }
        });
	}

	@JavascriptInterface
	public void video( final String src )
	{
		Settings.getInstance().engineActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
	    	{
				MediaPlayerActivity.playMedia( src );
	    	}
		});
	}
}
