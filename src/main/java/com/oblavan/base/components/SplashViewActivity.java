/*
 * Shows a splash image for a timed period and then moves on. Without the "gameScreen" extra it is
 * the app splash: when the timer ends, play loads the settings and hands control to AppManager.
 * With the extra, the image and duration come from the circuit being played, and play resets the
 * game and starts EngineActivity. On that screen a tap ends the wait early, first offering to open
 * the circuit author's page when one is set. The timer runs only while the activity is in the
 * foreground.
 */
package com.oblavan.base.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;

import com.oblavan.base.AppManager;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitShort;

import common.utils.eventLogger.EventLogger;

public class SplashViewActivity extends Activity {

	CountDownTimer timer;
	
	/**
	 * In seconds; on the game screen it is replaced by the circuit's opening duration.
	 */
	float duration = AppManager.APP_SPLASHSCREEN_DURATION_SECONDS;
	
	boolean gameScreen=false;
	
	/**
	 * The timer is cancelled first, so when play is reached from a tap or a dialog button the
	 * countdown cannot call it a second time.
	 */
	protected void play() {

		if (timer!=null) {
			timer.cancel();
			timer = null;
		}
		
		if (!gameScreen)
		{
			Settings.getInstance().load();		
			AppManager.getInstance().proceedAfterAppSplashScreen();
		}
		else
		{
			Intent intent = new Intent();
			Settings.getInstance().launchNewGameReset();
			intent.setClass(this, EngineActivity.class);
			EventLogger.getInstance().addEvent("Start EngineActivity from SpashView");
			// Launched from the portal activity, or from here when the process was restored without one.
			(Settings.getInstance().portalActivity != null ? Settings.getInstance().portalActivity : this).startActivity(intent);
		}
		this.finish();
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		boolean ret = true;
		// Only the first touch of a gesture acts. It is consumed even on the app splash, where it
		// does nothing. Every other motion event returns false and never reaches the views.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (gameScreen)
			{
				// The countdown stops as soon as the screen is touched, so it cannot move on while
				// the dialog is open.
				if (timer!=null) {
					timer.cancel();
					timer = null;
				}
				
				CircuitShort c = Settings.getInstance().playedCircuitShort;
				if (c!=null) {
					if (c.authorURL.length()>0) {
						AlertDialog.Builder alert = new AlertDialog.Builder(this);

						alert.setTitle(Settings.getString("jdp_Warning"));
						alert.setMessage(Settings.getString("jdp_VisitAuthor"));
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								play();
							}
						});

						alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								play();
							}
						});

						alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() 
						{
							// Opening the page leaves the splash showing without calling play; on
							// return, onResume finds no timer and starts a fresh countdown.
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(c.authorURL));
								EventLogger.getInstance().addEvent("View author URL from SpashView");
								startActivity(i);
							}
						});			
						alert.show();		

					}
					else {
						play();
					}
					
				}
				else {
					play();
				}
			}
		}
		else {
			ret = false;
		}
		return ret;
	}
	
	 protected void setTimer() {
			// A new countdown starts only while no timer exists, so onCreate and the onResume that
			// follows it create just one.
			if (timer==null) {
				CircuitShort playedCircuitShort = Settings.getInstance().playedCircuitShort;
				// A duration of 1.5 seconds gives 1500 ms, which is raised to the 2000 ms floor;
				// 3.2 seconds gives 3200 ms. The one-second ticks do nothing.
				long delay = (long)(duration*1000);
				if (delay<2000) {
					delay = 2000;
				}
				timer = new CountDownTimer(delay , 1000) {
					public void onTick(long millisUntilFinished) {
					}
					public void onFinish() {
						play();
					}
				};
				timer.start();
			}
	 }
	
	@Override
	public void onResume() {
		super.onResume();
		
		setTimer();
	}
	
	@Override
	 public void onPause() {
	  super.onPause();
	  
	  // The timer stops in the background, and onResume later starts the full delay again rather
	  // than the time that was left.
	  if (timer!=null) {
	   timer.cancel();
	   timer = null;
	  }
	 }
	 
	 @Override
	 public void onDestroy() {
	  super.onDestroy();
	  
	  if (timer!=null) {
	   timer.cancel();
	   timer = null;
	  }
	 }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null) {
			gameScreen = bundle.getBoolean("gameScreen", false);
		}
		
		setContentView(Settings.getLayoutId("jdp_splash"));
		
		ImageView img = (ImageView)findViewById(Settings.getResourceId("jdp_splash"));
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		if (gameScreen)
		{
			CircuitShort c = Settings.getInstance().playedCircuitShort;
			if (c!=null) {
				
				// The circuit's duration and opening image are used only on the game screen; the
				// image file is found through the circuit's files directory.
				duration = c.openingDuration;
				
				if (c.openingImage!=null && !c.openingImage.equals("")) {
			        img.setImageDrawable(Drawable.createFromPath(Settings.getInstance().getFilesDirectory(c, c.openingImage).getPath()));
				}
			}
		}
		setTimer();
	}
}
