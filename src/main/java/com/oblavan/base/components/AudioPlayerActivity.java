/*
 * Shows a full-screen player for one sound file and lets the user route it to the loudspeaker or
 * the earpiece. playSound starts the activity with the file name as an extra. onCreate builds the
 * content URI from it, hands it to an AudioPlayerView and starts playback one second later. The
 * two route buttons switch the view's audio stream, and UpdateButtonState outlines whichever route
 * is active. The receiver registered in onCreate listens for the FORCE_AUDIO_MODE_NORMAL action
 * that event handles; event resets the system audio mode and hides the route buttons.
 */
package com.oblavan.base.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.Settings;

import common.utils.eventLogger.EventLogger;

public class AudioPlayerActivity extends Activity implements ApplicationNotifiable{
	AudioPlayerView audioView;
	ImageButton audioRouteSpeaker, audioRouteEar;
	private AudioManager 						m_amAudioManager;
	private ActivityReceiver 					receiver;

	/**
	 * Registers for the same action string event checks; onDestroy unregisters it, so registration
	 * and unregistration stay paired for each instance.
	 */
	private void registerReceiver() {
		receiver = new ActivityReceiver(this); 
		this.registerReceiver(receiver, new IntentFilter("com.oblavan.base.FORCE_AUDIO_MODE_NORMAL") );
	}
	
	/**
	 * Starts the activity from the engine activity held by Settings, so that activity must already
	 * be set; the URL reaches onCreate as the "soundUrl" extra.
	 */
	public static void playSound(String soundUrl) {
		Intent i = new Intent();
		i.setClass(Settings.getInstance().engineActivity, AudioPlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("soundUrl", soundUrl);
		i.putExtras(bundle); 
		EventLogger.getInstance().addEvent("Start AudioPlayer");
		Settings.getInstance().engineActivity.startActivity(i);
	}
    @Override
    public void onCreate(Bundle si) { 
		super.onCreate(si); 
		registerReceiver();
		
		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(Settings.getLayoutId("jdp_audioplayer")); 
    	m_amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	
		// Keeps the route buttons hidden for new instances once a forced normal mode has been
		// recorded in AppManager.
		if (AppManager.getInstance().forceAudioModeNormal) {
			findViewById(Settings.getResourceId("jdp_audiobuttons")).setVisibility(View.INVISIBLE);
		}
		
		// Stays null when the intent has no extras, and is then passed to getFilesDirectory as is.
		String soundUrl = null;
		if (getIntent().getExtras() != null) {
			soundUrl = getIntent().getExtras().getString("soundUrl");
		}
		audioView = (AudioPlayerView) findViewById(Settings.getResourceId("jdp_audioview"));
		audioView.setImageDrawable(getResources().getDrawable(Settings.getDrawableId("jdp_sound")));
		MediaController mc = new MediaController(this);
		mc.setAnchorView(audioView);
		audioView.setMediaController(mc);
		audioView.changeAudioMode(AppManager.getInstance().defaultAudioMode());
		audioView.setAudioPath("content://"+AppManager.PACKAGE_BASE+Settings.getInstance().getFilesDirectory(soundUrl));
		audioView.requestFocus();
		// Playback starts one second after onCreate rather than as soon as the view is set up.
		audioView.postDelayed(new Runnable() {
			@Override
			public void run() { audioView.start();} }, 1000);
		
			audioRouteSpeaker = (ImageButton)findViewById(Settings.getResourceId("jdp_audiospeakerbutton"));
		 	audioRouteSpeaker.setImageResource(Settings.getDrawableId("jdp_speaker"));
			audioRouteSpeaker.setOnClickListener(new OnClickListener() {
		
				@Override
				public void onClick(View v) {
					// Clicking the already active route does nothing, so the view is not reloaded
					// needlessly.
					if(!audioView.isAudioModeStreamMusic())
					{	
						audioView.changeAudioMode(AudioManager.STREAM_MUSIC);
						UpdateButtonState();
					}
				}
			});
		 	audioRouteEar = (ImageButton)findViewById(Settings.getResourceId("jdp_audioearbutton"));
		 	audioRouteEar.setImageResource(Settings.getDrawableId("jdp_ear"));
		 	audioRouteEar.setOnClickListener(new OnClickListener() {
		 		@Override
		 		public void onClick(View v) {
		 			if(audioView.isAudioModeStreamMusic())
		 			{
		 				audioView.changeAudioMode(AudioManager.STREAM_VOICE_CALL);
		 				UpdateButtonState();
		 			}
		 		}
		 	});
		 	// Sets the initial outline to match the stream chosen from defaultAudioMode.
		 	UpdateButtonState();
    }
    
    
    /**
     * Exactly one of the two buttons gets the highlighted background: the speaker when the stream
     * is STREAM_MUSIC, otherwise the ear button.
     */
    protected void UpdateButtonState()
	{
		if (audioView.isAudioModeStreamMusic()) 
		{
			buttonState(audioRouteSpeaker, 1);
			buttonState(audioRouteEar, 0);
			audioRouteSpeaker.invalidate();
			audioRouteEar.invalidate();
		}
		else
		{
			buttonState(audioRouteSpeaker, 0);
			buttonState(audioRouteEar, 1);
			audioRouteSpeaker.invalidate();
			audioRouteEar.invalidate();
		}
	}
    
    /**
     * Both states use the same grey-to-white gradient; 0 gives a zero-width stroke, and any other
     * value gives a 5-pixel blue outline marking the active route.
     */
    protected void buttonState(ImageButton b, int i)
	{
		if(i==0)
		{
			GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { 0xffdddddd, 0xffffffff });
			gd.setStroke(0, 0xffffffff);
			b.setBackgroundDrawable(gd);
			
		}
		else 
		{
			GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] { 0xffdddddd, 0xffffffff });
			gd.setStroke(5, 0xff3377ff);
			b.setBackgroundDrawable(gd);
		}
	}
    
	@Override
	public void onDestroy() { 
		// Stops playback before calling super so the media player is released while the activity
		// is torn down.
		if (receiver != null) unregisterReceiver(receiver);
		audioView.stopPlayback();
		super.onDestroy();
	}

	@Override
	public void event(String eventName, Intent i) {
		// Besides resetting the system mode, this sets the AppManager flag that onCreate checks,
		// so later player screens also start with the buttons hidden.
		if (eventName.equals("com.oblavan.base.FORCE_AUDIO_MODE_NORMAL")) {
			if (m_amAudioManager.getMode()!=AudioManager.MODE_NORMAL)
				m_amAudioManager.setMode(AudioManager.MODE_NORMAL);
			AppManager.getInstance().forceAudioModeNormal = true; 
			findViewById(Settings.getResourceId("jdp_audiobuttons")).setVisibility(View.INVISIBLE);
		}
	}

}
