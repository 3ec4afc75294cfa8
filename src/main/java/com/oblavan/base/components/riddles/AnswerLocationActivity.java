/*
 * Runs the GPS answer screen. launch stores the answer in Settings and starts the activity, and
 * onCreate reads it back, builds the view and asks the network and GPS providers for updates. Each
 * fix goes through newLocation, which refreshes the distance label and passes the controller's
 * verdict to judge. judge ends the answer by setting over, stopping updates, closing any open menu
 * and reporting to the controller. Once over is set, later fixes, menu openings and judgments do
 * nothing. Subclasses change the layout through createContentView and decide whether a fix outside
 * every goal ends the answer through endsWhenClearlyOut.
 */
package com.oblavan.base.components.riddles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;

import common.utils.eventLogger.EventLogger;

import java.util.Locale;

/**
 * GPS answer (type 2). The screen stays awake and follows the device location, showing the
 * distance to the nearest goal. A fix inside a goal gives the right answer; a fix clearly outside
 * every goal gives the wrong answer (jdp_GpsNo unless the riddle has its own message). An
 * uncertain fix waits for the next one. Sliding the bar opens a submit / skip / close / cancel
 * menu; submit judges the last fix at once.
 */
public class AnswerLocationActivity extends Activity implements ApplicationNotifiable {
	
	protected ActivityReceiver receiver;
	protected RiddleAnswer answer;
	protected TextView descLabel;
	protected SeekBar sb;
	protected AlertDialog quitDialog = null;
	protected LocationManager locationManager = null;
	protected LocationListener locationListener;
	/**
	 * Last fix received, null until the first one; submit and the compass subclass read it.
	 */
	protected Location currentLocation = null;
	/**
	 * Set only by judge; after that newLocation, showMenu and judge return at once.
	 */
	protected boolean over = false;
	
	public static void launch(RiddleAnswer theAnswer) {
		launch(theAnswer, AnswerLocationActivity.class);
	}
	
	/**
	 * When location is unavailable, this only warns and starts nothing. currentAnswer must be set
	 * before startActivity because onCreate reads it.
	 */
	protected static void launch(RiddleAnswer theAnswer, Class<?> activityClass) {
		if (!AppManager.getInstance().isLocationAvailable()) {
			AppManager.getInstance().warnLocation(Settings.getInstance().engineActivity);
		}
		else {
			Intent i = new Intent();
			i.setClass(Settings.getInstance().engineActivity, activityClass);
			
			Settings.getInstance().currentAnswer = theAnswer;
			
			// The event name uses the launched class's simple name, so subclasses are logged under
			// their own name.
			EventLogger.getInstance().addEvent("Start " + activityClass.getSimpleName() + " " + theAnswer.ID);
			
			Settings.getInstance().engineActivity.startActivity(i);
		}
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		answer = Settings.getInstance().currentAnswer;
		registerReceiver();
		
		// answer is read first because overrides of createContentView use it. Any layout they
		// return must still hold the views looked up by id below.
		setContentView(createContentView());
		
		findViewById(Settings.getResourceId("jdp_root")).setKeepScreenOn(true);
		
		descLabel = (TextView) findViewById(Settings.getResourceId("jdp_bigmessage"));
		descLabel.setText(Settings.getString("jdp_Wait"));
		
		// Consumes every touch so the views underneath never receive it.
		findViewById(Settings.getResourceId("jdp_touchgrabber")).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		((TextView) findViewById(Settings.getResourceId("jdp_slidetext"))).setText(Settings.getString("jdp_Close"));
		
		sb = (SeekBar) findViewById(Settings.getResourceId("jdp_seek"));
		sb.setMax(100);
		sb.setProgress(0);
		sb.setVisibility(View.VISIBLE);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Letting go before the end of the bar snaps it back to 0.
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBar.setProgress(0);
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only a user slide past 90 of 100 opens the menu. The reset to 0 reports fromUser
				// as false, so it cannot trigger the menu again.
				if (progress > 90 && fromUser) {
					seekBar.setProgress(0);
					showMenu();
				}
			}
		});
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				newLocation(location);
			}
			
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			
			public void onProviderEnabled(String provider) {}
			
			public void onProviderDisabled(String provider) {}
		};
		
		// Both providers send every update (0 ms, 0 m) to the same listener, so newLocation gets
		// fixes from both. A provider missing from the device is not requested.
		if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		
		if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}
	
	protected View createContentView() {
		return getLayoutInflater().inflate(Settings.getLayoutId("jdp_locationunlock"), null);
	}
	
	protected void showMenu() {
		// A non-null quitDialog means the menu is already showing, so a second slide does not
		// stack another one.
		if (quitDialog != null || over)
			return;
		
		CharSequence tabBut[] = new CharSequence[4];
		tabBut[0] = Settings.getString("jdp_Submit");
		tabBut[1] = Settings.getString("jdp_Skip");
		tabBut[2] = Settings.getString("jdp_Close");
		tabBut[3] = Settings.getString("jdp_Cancel");
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("");
		alert.setItems(tabBut, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Cancel (item 3) only closes the menu. cancel() also runs the cancel listener,
				// which clears quitDialog as well.
				dialog.cancel();
				quitDialog = null;
				
				if (item == 0) {
					// Without any fix yet there is nothing to judge.
					if (currentLocation != null)
						judge(answer.controller.isCorrectLocation(currentLocation) == 1 ? 1 : -1);
				}
				else if (item == 1) {
					answer.circuitRiddle.controller.skipDialog(AnswerLocationActivity.this);
				}
				else if (item == 2) {
					finish();
				}
			}
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				quitDialog = null;
			}
		});
		// Kept so that judge can dismiss the menu if a fix ends the answer while it is open.
		quitDialog = alert.show();
	}
	
	/**
	 * Shows the distance to the nearest goal and judges the fix.
	 */
	protected void newLocation(Location l) {
		if (over)
			return;
		currentLocation = l;
		
		// Without any goal the label keeps its current text, first jdp_Wait and later the last
		// distance shown.
		Location goal = nearestGoal(l);
		if (goal != null)
			descLabel.setText(distanceText(l.distanceTo(goal)));
		
		int result = answer.controller.isCorrectLocation(l);
		// judge ignores 0, so an uncertain fix always waits. In this class -1 ends the answer,
		// while a subclass returning false only ends on 1.
		if (result == 1 || endsWhenClearlyOut())
			judge(result);
	}
	
	/**
	 * Whether a fix clearly outside every goal ends the answer as wrong.
	 */
	protected boolean endsWhenClearlyOut() {
		return true;
	}
	
	/**
	 * 1 gives the right answer, -1 the wrong one, 0 waits for another fix.
	 */
	protected void judge(int result) {
		if (result == 0 || over)
			return;
		over = true;
		// Updates stop before finish so no later fix reaches newLocation. stopListening clears
		// locationManager, so the call in onDestroy then does nothing.
		stopListening();
		if (quitDialog != null) {
			quitDialog.dismiss();
			quitDialog = null;
		}
		
		if (result == 1)
			answer.controller.rightAnswer(true, false, -1);
		else
			answer.controller.wrongAnswer(true, -1);
		
		finish();
	}
	
	protected Location nearestGoal(Location l) {
		Location nearest = null;
		for (Location goal : answer.controller.getGoalLocations()) {
			// Ties keep the earlier goal. With no goals the result is null.
			if (nearest == null || l.distanceTo(goal) < l.distanceTo(nearest))
				nearest = goal;
		}
		return nearest;
	}
	
	protected static String distanceText(float meters) {
		// For example, 742.6 gives "743 m" and 1234 gives "1.2 km". Locale.US keeps a dot as the
		// decimal separator.
		if (meters < 1000)
			return String.format(Locale.US, "%d m", Math.round(meters));
		return String.format(Locale.US, "%.1f km", meters / 1000);
	}
	
	protected void stopListening() {
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		locationManager = null;
	}
	
	@Override
	public void onDestroy() {
		if (receiver != null)
			unregisterReceiver(receiver);
		
		stopListening();
		
		super.onDestroy();
	}
	
	//BROADCAST RECEIVER SETUP
	
	protected void registerReceiver() {
		receiver = new ActivityReceiver(this);
		this.registerReceiver(receiver, new IntentFilter("com.oblavan.base.RIDDLE_OVER_INTENT"));
		this.registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANSWER_OVER_INTENT"));
	}
	
	public void event(String eventName, Intent intent) {
		if (eventName.equals("com.oblavan.base.RIDDLE_OVER_INTENT")) {
			finish();
		}
		else if (eventName.equals("com.oblavan.base.ANSWER_OVER_INTENT")) {
			// Only an answer-over broadcast whose paramInt0 equals this answer's ID closes the
			// screen. The end of another answer leaves it open.
			if (intent.getExtras() != null && intent.getExtras().getInt("paramInt0") == answer.ID)
				finish();
		}
	}
}
