/*
 * Shows the clickable image riddle for the answer in Settings.currentAnswer and closes when its
 * riddle or that answer ends. launch() stores the answer in Settings before starting the activity,
 * and onCreate builds a ClickableImageView from the answer's first description, resetting the
 * circuit riddle first when it was already solved at start. Broadcasts about other zones of the
 * same riddle trigger a replay check that sums the points of solved zones and reports a right
 * answer if those points earn a win reward.
 */
package com.oblavan.base.components.riddles;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.FrameLayout;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.NavBarView;
import com.oblavan.base.components.imagezoom.TouchImageViewDelegate;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.RiddleAnswer;

import common.utils.eventLogger.EventLogger;

import java.util.ArrayList;

public class ClickableImageAnswerActivity  extends JDPActivity implements ApplicationNotifiable, TouchImageViewDelegate {
	
	protected ActivityReceiver receiver;
	ClickableImageView clickableImageView;
	FrameLayout layout;

	/**
	 * No availability check is made before starting; the answer ID is logged with the start event.
	 */
	@SuppressWarnings("static-access")
	public static void launch(RiddleAnswer theAnswer) {
			Intent i = new Intent();

			i.setClass(Settings.getInstance().engineActivity, ClickableImageAnswerActivity.class);

	        Settings.getInstance().currentAnswer = theAnswer;    

	    	EventLogger.getInstance().addEvent("Start ClickableImageAnswer "+theAnswer.ID);

	        Settings.getInstance().engineActivity.startActivity(i);
	}
	
	@Override
	public void initNavBar(NavBarView navBar)
	{
		super.initNavBar(navBar);
		
		Settings.initEngineNavBar(navBar);
		
		navBar.hideMenuButton();
	}
	
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
    	boolean ret = false;

    	// Back finishes the screen and is consumed; other keys return false without calling super.
    	if( keyCode == KeyEvent.KEYCODE_BACK )
    	{
    		finish();
    		ret = true;
    	}

    	return ret;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Settings.getLayoutId("jdp_clickableimage"));
        
        registerReceiver();
        
        layout = (FrameLayout) findViewById(Settings.getResourceId("jdp_clickableimageframelayout"));
        
        // A riddle already solved when the circuit started is reset before the view reads its
        // state, so it is played again from its reset state.
        if (Settings.getInstance().currentAnswer.circuitRiddle.controller.wasAlreadySolvedWhenStarted) {
        	//reset this objet
        	Settings.getInstance().currentAnswer.circuitRiddle.controller.resetForReplay();
        }
        
        // The view is built from the description at index 0, the same value checkRetryOver reads
        // as each zone's state.
        clickableImageView = new ClickableImageView(this, Settings.getInstance().currentAnswer.controller.getDescriptionFromIndex(0), null);
        
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER );
        
        clickableImageView.setLayoutParams(params);
        
        // With this activity as delegate, each image update invalidates the frame layout through
        // touchImageViewUpdated.
        clickableImageView.delegate = this;
        
        layout.addView(clickableImageView);
    }
    
    
	@Override
    public void onDestroy()
    {    		                 
    	if( receiver != null )
            unregisterReceiver( receiver );
    	
		// Progress of the played circuit is saved whenever this screen is destroyed.
		Settings.getInstance().savePlayedCircuitProgress();    
    	
    	super.onDestroy(); 
    }
    
    //BROADCAST RECEIVER SETUP
	
    protected void registerReceiver() 
	{
		receiver = new ActivityReceiver( this );
    	// One receiver is registered for both actions, so the single unregisterReceiver in
    	// onDestroy removes both.
    	this.registerReceiver( receiver, new IntentFilter("com.oblavan.base.RIDDLE_OVER_INTENT") );
    	this.registerReceiver( receiver, new IntentFilter("com.oblavan.base.ANSWER_OVER_INTENT") );
	}
    
    public void event(String eventName, Intent intent)
    {
    	if (eventName.equals("com.oblavan.base.RIDDLE_OVER_INTENT")) {
    		finish();
		}
    	else if (eventName.equals("com.oblavan.base.ANSWER_OVER_INTENT")) {
    		// Answer-over broadcasts without extras are ignored. paramInt0 carries the ID of the
    		// answer that ended: the current answer closes this screen, while another zone of the
    		// same riddle triggers the replay check.
    		if (intent.getExtras() != null) {   			
	    		int dynamicIDOfAffected = intent.getExtras().getInt("paramInt0");
	    		
	    		int dynamicIDOfCurrent = Settings.getInstance().currentAnswer.ID;
	    		
	    		if (dynamicIDOfCurrent != dynamicIDOfAffected) {
	    			//recuperer la zone en question 
	    			
	    			ArrayList<RiddleAnswer> zones = Settings.getInstance().currentAnswer.circuitRiddle.controller.getZones(Settings.getInstance().currentAnswer);
	    			
	    			for (RiddleAnswer serialZone : zones) { 	
	    				if (serialZone.ID == dynamicIDOfAffected) {
	    					//voir si on est en retry et mettre la recompense si besoin
	    					checkRetryOver();
	    					
	    					break;
	    				}
	    			}
	    		}
	    		else {    			
		    		finish();
	    		}
    		}	    		
    	}
    }
    
	/**
	 * Runs only during a replay. It totals pointsReward over zones whose state description is "OK"
	 * and whose controller over is non-zero; for example, qualifying zones worth 10 and 20 give
	 * 30. A right answer is reported once for each win-type reward that total earns.
	 */
	private void checkRetryOver() {
		//verifier qu'on est bien entre dans le retry over
		if (Settings.getInstance().currentAnswer.circuitRiddle.controller.wasAlreadySolvedWhenStarted) {
			int totalPointsForNow = 0;

			ArrayList<RiddleAnswer> zones = Settings.getInstance().currentAnswer.circuitRiddle.controller.getZones(Settings.getInstance().currentAnswer);
			
			for (RiddleAnswer serialZone : zones) {
				String eoaState = serialZone.controller.getDescriptionFromIndex(0);
				 
				//on calcul le nombre de points du morceau
				if (eoaState != null) {
					if (eoaState.equals("OK")) {
						if (serialZone.controller.over != 0) {
							//computing points awarded for this riddle. 
							totalPointsForNow += serialZone.pointsReward;
						}
					}
				}
			}
			
			ArrayList<BagObject> rewards = Settings.getInstance().currentAnswer.circuitRiddle.controller.rewardsForPoints(totalPointsForNow,0L);
			
			for (BagObject reward : rewards) {
				if (reward.type == BagObject.OBJECT_TYPE_WIN) {					
					Settings.getInstance().currentAnswer.controller.rightAnswer(this, true, false, -1, true);					
				}
			}
		}
	}
	
	@Override
	public void touchImageViewUpdated(boolean isEngineCallBack) 
	{
		// Redraws the containing layout after the image changes.
		layout.invalidate();
	}

	@Override
	public void unusedTouchMoveOffset(float offset_x, float offset_y) 
	{
		
	}
	
	@Override
	public void click(MotionEvent raw_event) 
	{

	}
	
	@Override
	public void touchMoveOver() 
	{

		
	}
}
