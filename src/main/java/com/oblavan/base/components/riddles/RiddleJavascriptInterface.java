/*
 * Exposes riddle actions to the riddle web page for RiddleView: logging, showing a native button,
 * submitting an answer by index, playing sound or video, and moving on. WebView calls these
 * methods off the UI thread. So each one except Log posts its work to the engine activity's UI
 * thread before calling back into RiddleView or the media classes.
 */
package com.oblavan.base.components.riddles;

import android.webkit.JavascriptInterface;

import com.oblavan.base.Settings;
import com.oblavan.base.components.AudioPlayerManager;
import com.oblavan.base.components.MediaPlayerActivity;

import common.utils.Debug;

public class RiddleJavascriptInterface 
{
	RiddleView riddleView;
	
	public RiddleJavascriptInterface(RiddleView v) {
		riddleView = v;
	}
	
	@JavascriptInterface
	public void Log( String s )
	{
		// Runs directly on the calling thread, tagged UI.
		Debug.log( "UI", s );
	}

	@JavascriptInterface
	public void showButton( final int index, final int offset )
	{
		Settings.getInstance().engineActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				riddleView.showButton( index, offset );
			}
		});
	}

	@JavascriptInterface
	public void answer( final int index )
	{
		Settings.getInstance().engineActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				riddleView.answer(index);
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
				AudioPlayerManager audioPlayerManager = new AudioPlayerManager(false);
				// Unlike the context page bridge, sound here is tied to the engine activity
				// itself.
				audioPlayerManager.playSound(soundUrl, Settings.getInstance().engineActivity, true);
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

	@JavascriptInterface
	public void next()
	{
		Settings.getInstance().engineActivity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				riddleView.next();
			}
		});
	}


}
