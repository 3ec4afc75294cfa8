/*
 * Plays a single media URL full-screen in its own activity. playMedia launches it from the engine
 * activity with the URL as an intent extra. onCreate wires a VideoView to a MediaController and
 * starts playback. The playback position survives recreation through the saved-state bundle under
 * "videopos". Back presses finish the activity, including those the nav bar forwards as a
 * synthetic key event.
 */
package com.oblavan.base.components;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import com.oblavan.base.JDPActivity;
import com.oblavan.base.Settings;

import common.utils.Debug;
import common.utils.eventLogger.EventLogger;

public class MediaPlayerActivity extends JDPActivity
{
	public static void playMedia(String mediaUrl)
	{
		Debug.log("VIDEO", "mediaUrl="+mediaUrl);
		
		Intent intent = new Intent();
		// The intent is built against the engine activity held by Settings, so that activity must
		// exist before this is called.
		intent.setClass(Settings.getInstance().engineActivity, MediaPlayerActivity.class);
		Bundle b = new Bundle();
		b.putString("mediaUrl", mediaUrl);
		intent.putExtras(b);
		
		EventLogger.getInstance().addEvent("Start MediaPlayer");
		Settings.getInstance().engineActivity.startActivity(intent);
	}
	
	VideoView videoView;

	@Override
	public void initNavBar(NavBarView navBar)
	{
		super.initNavBar(navBar);
		
		Settings.initEngineNavBar(navBar);
		// Hides the menu button, so only back is offered on top of the engine's nav bar setup.
		navBar.hideMenuButton();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		
		
		switch (keyCode)
		{
		// Only BACK is consumed, and every other key reports false. Returning true also tells
		// NavBarView.back not to fall through to onBackPressed.
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			handled = true;
			break;
	    }
		
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // This must run before setContentView, which the platform requires for window features.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	    setContentView(Settings.getLayoutId("jdp_mediaplayer"));
	    
	    String mediaUrl = null;
	    
	    if (this.getIntent().getExtras() != null)
	    {
	    	mediaUrl = this.getIntent().getExtras().getString("mediaUrl");
	    }
	    
	    videoView = (VideoView) findViewById(Settings.getResourceId("jdp_videoview"));
	    MediaController mediaController = new MediaController(this);
	    mediaController.setAnchorView(videoView);
	    Uri video = Uri.parse(mediaUrl);
	    videoView.setMediaController(mediaController);
	    videoView.setVideoURI(video);
	    videoView.requestFocus();
	    videoView.seekTo(_startingVideoPos);
	    videoView.start();
	}
	
	@Override
	protected void onDestroy()
	{
		videoView.stopPlayback();
		
		super.onDestroy();
	}
    
    /**
     * Position in milliseconds to seek to. It stays 0 unless onRestoreInstanceState supplies a
     * saved one.
     */
    protected int _startingVideoPos = 0;
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	// This runs after onCreate, so the view is already playing; besides updating the field, it
    	// seeks the view directly.
    	if (savedInstanceState.containsKey("videopos"))
    	{
    		_startingVideoPos = savedInstanceState.getInt("videopos");
    		
    		if (videoView != null)
    		{
    			videoView.seekTo(_startingVideoPos);
    		}
    	}
    	
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	int videopos = 0;
    	
    	if (videoView != null)
    	{
    		// Current position in milliseconds, which onRestoreInstanceState later reads back
    		// under the same key.
    		videopos = videoView.getCurrentPosition();
    	}
    	
    	outState.putInt("videopos", videopos);
    	
    	super.onSaveInstanceState(outState);
    }
}
