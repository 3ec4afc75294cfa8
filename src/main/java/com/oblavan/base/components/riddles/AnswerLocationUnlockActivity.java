/*
 * Runs a location-unlock screen for the riddle answer held in Settings.currentAnswer: it listens
 * to network and GPS fixes, and when one matches an opened goal zone it plays that zone's audio,
 * shows its text, records an unlock reward naming the zone's riddle, then reports a right answer
 * and finishes. launch() must store the answer in Settings before starting the activity, since
 * onCreate and every later step read it from there. A slide-to-close seek bar opens a
 * skip/close/cancel dialog while no zone has been found. The shared index indexFound stays -1
 * until a match and decides both whether that dialog may open and whether a reward is added.
 */
package com.oblavan.base.components.riddles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.LocationUnlockZone;
import com.oblavan.base.gamelogic.RiddleAnswerController;

import common.utils.eventLogger.EventLogger;

import java.util.ArrayList;

public class AnswerLocationUnlockActivity extends Activity implements ApplicationNotifiable {	
	/**
	 * Opened goal zones read once in onCreate; makeUseOfNewLocation searches them and indexFound
	 * points into this list.
	 */
	ArrayList<LocationUnlockZone> goals;
	TextView descLabel;
	
	protected ActivityReceiver receiver;  	
	boolean over;
	
	SeekBar sb;
	TextView sbText;
	
	/**
	 * Seek bar bounds in parent coordinates, captured on each ACTION_DOWN and used to cancel the
	 * slide when a move leaves them.
	 */
	protected Rect sbRect;
	/**
	 * Rest position of the thumb, recomputed on every layout pass as 3000 divided by the root view
	 * width.
	 */
	protected int minProgress = 0;
	/**
	 * Set when the user starts dragging, so only a user drag, not a programmatic progress change,
	 * can open the quit dialog; cleared once it does.
	 */
	protected boolean sbUnlockActive = false;
	MediaPlayer mp = null;
	/**
	 * The open skip/close/cancel dialog, or null; while non-null it blocks a second dialog, and it
	 * is dismissed when a zone is found.
	 */
	protected AlertDialog quitDialog = null;
	protected ImageView bgView = null; 
	LocationManager locationManager;
	LocationListener locationListener;
	Location currentLocation = null;
	/**
	 * Index in goals of the matched zone, -1 until a fix matches.
	 */
	int indexFound;

	/**
	 * When location is unavailable only a warning is shown on the engine activity and nothing is
	 * started. The answer is stored in Settings before startActivity because onCreate reads it
	 * from there.
	 */
	public static void launch(RiddleAnswer theAnswer) {
    	if (!AppManager.getInstance().isLocationAvailable()) {
    		AppManager.getInstance().warnLocation(Settings.getInstance().engineActivity);
    	}
    	else {    		    	
	    	Intent i = new Intent();
	
	    	i.setClass(Settings.getInstance().engineActivity, AnswerLocationUnlockActivity.class);

	        Settings.getInstance().currentAnswer = theAnswer;

	    	EventLogger.getInstance().addEvent("Start AnswerLocationUnlock");

	        Settings.getInstance().engineActivity.startActivity(i);
    	}
	}
	
    public void onBackPressed()
    {
       // back is disabled here
    }	

    /**
     * Called when the slider passes its end; does nothing while a dialog is already open or after
     * a zone was found. The third item, Cancel, has no branch, so picking it only closes the
     * dialog.
     */
    protected  void unlocked() {
    
    	if (quitDialog == null && indexFound < 0) {	    
		    CharSequence tabBut[] = new CharSequence[3];
		    tabBut[0] = Settings.getString("jdp_Skip");
		    tabBut[1] = Settings.getString("jdp_Close");		    
		    tabBut[2] = Settings.getString("jdp_Cancel");		    
		    
		    AlertDialog.Builder alert = new AlertDialog.Builder(this);

		    alert.setTitle("");
		    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// The identity check keeps a newer dialog's reference from being cleared by an
					// older dialog's cancel.
					if (quitDialog == dialog)
						quitDialog = null;
				}
		    });
		    alert.setItems(tabBut, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// cancel() fires the cancel listener as well; quitDialog is reset here too
					// before the choice is acted on.
					dialog.cancel();
					quitDialog = null;

					if(item == 0) {
						Settings.getInstance().currentAnswer.circuitRiddle.controller.skipDialog(AnswerLocationUnlockActivity.this);
					}		    			
					else if(item == 1) {
						AnswerLocationUnlockActivity.this.finish();
					}
				}
		    });
		    
		    quitDialog = alert.show();
    	}    	
    }
    
	@Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        registerReceiver();
        // requestWindowFeature must come before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
 
        setContentView(Settings.getLayoutId("jdp_locationunlock"));
        
        final View backView = findViewById(Settings.getResourceId("jdp_root"));
        backView.setKeepScreenOn(true);
                
        descLabel = (TextView) findViewById(Settings.getResourceId("jdp_bigmessage"));
     	descLabel.setText(Settings.getString("jdp_NoSleep"));
     	
     	boolean backgroundImagePresent = false;
     	bgView = (ImageView) findViewById(Settings.getResourceId("jdp_locunlockimg"));
     	
     	backView.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {			
    			AnswerLocationUnlockActivity.this.onBackPressed();
    		}
		});
     	
     	// The first choice, when non-empty, names a background image file resolved through
     	// getFilesDirectory; when an image is shown the text label is hidden.
     	if (Settings.getInstance().currentAnswer.choices.size() > 0 && !Settings.getInstance().currentAnswer.choices.get(0).equals("")) {
     		backgroundImagePresent = true;
     		bgView.setImageDrawable(Drawable.createFromPath(Settings.getInstance().getFilesDirectory(Settings.getInstance().currentAnswer.choices.get(0)).getPath()));
     	}
     	
     	if (backgroundImagePresent)
     		descLabel.setVisibility(View.INVISIBLE);
     	
		goals = Settings.getInstance().currentAnswer.controller.getOpenedGoalLocations();
		
		indexFound = -1;
		
		// With at least one goal, the network and GPS providers are each used when the device has
		// them, with zero minimum time and distance so every fix reaches makeUseOfNewLocation.
		if (goals.size() > 0) {
			over = false;
			
			 locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			 locationListener = new LocationListener() {
		    
				    public void onLocationChanged(Location location) {
				          // Called when a new location is found.
				          makeUseOfNewLocation(location);
				    }
		
				    public void onStatusChanged(String provider, int status, Bundle extras) {}
		
				    public void onProviderEnabled(String provider) {}
		
				    public void onProviderDisabled(String provider) {}
			  };
		
			  // Register the listener with the Location Manager to receive location updates
			  if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				  locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			  
			  if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
				  locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		}
		else {
			// With no goals, proceedFoundZone runs after one second with indexFound still -1, so
			// no unlock reward is added but the answer is still reported right. locationManager
			// stays null so stopListening skips it.
			over = true;
			locationManager = null;
			
			findViewById(android.R.id.content).getRootView().postDelayed(new Runnable() {
                public void run() {
                    proceedFoundZone();
                }
            }, 1000);
		}
     	
     	View touchGrabber = findViewById(Settings.getResourceId("jdp_touchgrabber"));
    	
    	// Consumes every touch on this view so it never reaches the views beneath it.
    	touchGrabber.setOnTouchListener(new View.OnTouchListener() {
    		@Override
            public boolean onTouch(View v, MotionEvent event) {        	
            	return true;
            }
		});   
    	
    	sb = (SeekBar) findViewById(Settings.getResourceId("jdp_seek"));
    	// Hidden until the first layout pass, when the root width needed for minProgress is known.
    	sb.setVisibility(View.INVISIBLE);
    	
        ViewTreeObserver vto = sb.getViewTreeObserver();         
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    	    public void onGlobalLayout() {
    	    	// The result is truncated: a 1000 px root gives 3, a 1080 px root gives 2.77,
    	    	// stored as 2. The listener is never removed, so each layout pass resets the
    	    	// thumb.
    	    	AnswerLocationUnlockActivity.this.minProgress = (int) (3000.0f / backView.getWidth());

    	    	sb.setProgress(minProgress);
    	    	
    	    	sb.setVisibility(View.VISIBLE);                
    	    }
    	});    		       
        
    	sbText = (TextView) findViewById(Settings.getResourceId("jdp_slidetext"));
    	sbText.setText(Settings.getString("jdp_Close"));
    	
    	Log.d("UNLOCK", "Settings.getResourceId(\"jdp_seek\")="+Settings.getResourceId("jdp_seek"));
    	Log.d("UNLOCK", "sb="+sb);
    	
		sb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {            	
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                	// Bounds are kept in the parent's coordinates, the same space the move check
                	// builds by adding the view's left and top to the event's local x and y.
                	sbRect = new Rect(v.getLeft(), v.getTop(), v.getRight(),
                            v.getBottom());
                }
            	
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!sbRect.contains(v.getLeft() + (int) event.getX(), v.getTop()
                            + (int) event.getY())) {
                    	//cancel the touch event
                    	Log.d("UNLOCK", "Touch OUT OUT OUT");
                    	cancelUnlock();
                    }
                }
                
                // Returning false lets the SeekBar still handle the event and move its thumb.
                return false;
            }
        });
		
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        
			public void onStopTrackingTouch(SeekBar seekBar)
	        {                    
				seekBar.setProgress(minProgress);
			}
	        
			public void onStartTrackingTouch(SeekBar seekBar)
	        {                    
	        	sbUnlockActive = true;
	        }
	        
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	        {            	
	        	// Past 90 the slide counts as complete: cancelUnlock snaps the thumb back, whose
	        	// setProgress re-enters this method with minProgress, and the dialog opens only if
	        	// a user drag started this change.
	        	if (progress > 90) {      
                	cancelUnlock();
                	
                	if (sbUnlockActive) {
	                	unlocked();             
	                	sbUnlockActive = false;                	
                	}                		                	
            	}     	
	        }
	    });    	        
    }
	
	protected void cancelUnlock() {
    	sb.setProgress(minProgress);
    	
    	// Disabling for 250 ms ends the current drag, so the thumb cannot be pushed on until the
    	// delayed runnable enables it again.
    	sb.setClickable(false);
    	sb.setFocusable(false);
    	sb.setEnabled(false);
    	
    	sb.postDelayed(new Runnable() {
			@Override
			public void run() {
				sb.setClickable(true);
				sb.setFocusable(true);
				sb.setEnabled(true);
			}
		}, 250);
	}
	
	protected void stopSound() {
		// mp is set to null after release, so later calls from onPause and onStop do nothing.
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
				mp.release();
				mp = null;
			}
		}
	}
	
	/**
	 * Closes any quit dialog and audio and, when a zone was found, replaces the circuit riddle's
	 * unlock rewards with one for that zone's riddle. It then reports a right answer, whose first
	 * argument follows whether the answer has an advanced bravo popup, and finishes.
	 */
	protected void proceedFoundZone() {
		if (quitDialog != null) {
			quitDialog.dismiss();
			quitDialog = null;
		}  
		
		stopSound();
		
		if (indexFound >= 0) {
			LocationUnlockZone zone = goals.get(indexFound);
			
			String code1 = "engine unlock id " + zone.riddleId;
			
			BagObject unlockReward = new BagObject(Settings.getInstance().currentAnswer.circuitRiddle.circuit, BagObject.OBJECT_TYPE_UNLOCK, 0, code1, code1, "");
	
			// The ID is set to -1 before createInternalID runs; referenceID carries the riddle id
			// that the code string also embeds.
			unlockReward.ID = -1;
			unlockReward.createInternalID();		   
			unlockReward.referenceID = zone.riddleId;
			
			//remove all
			Settings.getInstance().currentAnswer.circuitRiddle.controller.removeAllUnlockRewards();
			
			//add the riddle to unlock to the bag
			Settings.getInstance().currentAnswer.circuitRiddle.rewards.add(unlockReward);
		}
		
		if(Settings.getInstance().currentAnswer.controller.hasAnAdvancedBravoPopup())
			Settings.getInstance().currentAnswer.controller.rightAnswer(true, false, -1);
		else
			Settings.getInstance().currentAnswer.controller.rightAnswer(false, false, -1);
		
		AnswerLocationUnlockActivity.this.finish();
	}
	
	private void stopListening() {
		// locationManager is null when there were no goals, in which case no listener was
		// registered.
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
	}
	
	@Override
    public void onDestroy()
    {    		                 
    	if( receiver != null )
            unregisterReceiver( receiver );
    	
		stopListening();
    	
    	super.onDestroy(); 
    }
	
	@Override
    protected void onStop() {
		super.onStop();
		
		// Stopping audio in both onPause and onStop ends the looping zone sound whenever the
		// screen leaves the foreground.
		stopSound();
    }	
	
	@Override
    protected void onPause() {
		super.onPause();
		
		stopSound();
    }	
	
    //BROADCAST RECEIVER SETUP
	
    protected void registerReceiver() 
	{
		receiver = new ActivityReceiver( this );
    	this.registerReceiver( receiver, new IntentFilter("com.oblavan.base.RIDDLE_OVER_INTENT") );
	}
    
    public void event(String eventName, Intent intent)
    {
    	if (eventName.equals("com.oblavan.base.RIDDLE_OVER_INTENT")) {
    		AnswerLocationUnlockActivity.this.finish();
		}    	
    }	
    
    /**
     * Goals are checked in list order and the first one for which match returns 1 wins, after
     * which the loop breaks. Listening stops at once so no later fix can trigger a second match.
     */
    private void makeUseOfNewLocation(Location l) {
		currentLocation = l;		
		
		//calculer si l'emplacement corresond a l'un de ceux qu'on a.
		
		for (LocationUnlockZone lz : goals) {
			if (RiddleAnswerController.match(lz.location, l) == 1) { 
				 indexFound = goals.indexOf(lz);
				 
				 stopListening();
				 
				 if (lz.audio.length() > 0) {
				 	  // The zone audio loops from a content URI built from the package base and
				 	  // the file's path until stopSound runs.
				 	  mp = MediaPlayer.create(AnswerLocationUnlockActivity.this, Uri.parse("content://"+AppManager.PACKAGE_BASE+Settings.getInstance().getFilesDirectory(lz.audio)));
				 		
				 	  mp.setLooping(true);
				 	  
				 	  mp.start();
				 }
				 
				 // An open quit dialog is dismissed so it cannot skip or close after the find;
				 // indexFound >= 0 also stops unlocked from opening a new one.
				 if (quitDialog != null) {
			 			quitDialog.dismiss();
			 			quitDialog = null;
			 	 }
				 
				 //si on est en bravo avance on affiche pas la popup
				 if(Settings.getInstance().currentAnswer.controller.hasAnAdvancedBravoPopup()) {
					 proceedFoundZone();
				 }
				 else {
					// Without an advanced bravo popup the zone's text is shown first and OK
					// proceeds; this dialog is not kept in quitDialog.
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
					alert.setTitle("");								
					
					alert.setMessage(lz.text);
					
					alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						proceedFoundZone();
					  
						dialog.cancel();
					  }
					});
					
					alert.show();
				 }

				
				 break;
			}
		}
	}
}
