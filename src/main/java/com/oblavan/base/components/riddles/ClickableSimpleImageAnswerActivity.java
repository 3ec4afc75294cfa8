/*
 * Full-screen activity that hosts a ClickableSimpleImageView for the riddle answer that launch()
 * stores in Settings as currentAnswer. onCreate reads that answer, first resetting its riddle for
 * replay when it was already solved at start. A broadcast receiver closes the activity when the
 * riddle ends or when this answer ends, and onDestroy unregisters it and saves circuit progress.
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
import com.oblavan.base.data.RiddleAnswer;

import common.utils.eventLogger.EventLogger;

public class ClickableSimpleImageAnswerActivity extends JDPActivity implements ApplicationNotifiable,
															TouchImageViewDelegate{

	ClickableSimpleImageView clickableImageView;

	/**
	 * Sets currentAnswer before starting the activity, because onCreate reads it from Settings;
	 * the intent carries no extras.
	 */
	public static void launch(RiddleAnswer answer){
		Intent actIntent	= new Intent();
		actIntent.setClass(Settings.getInstance().engineActivity, ClickableSimpleImageAnswerActivity.class);
		
		Settings.getInstance().currentAnswer = answer;
		EventLogger.getInstance().addEvent("Start ClickableSimpleImageAnswer "+answer.ID);
		Settings.getInstance().engineActivity.startActivity(actIntent);
	}
	@Override
	public void initNavBar(NavBarView nav){
		super.initNavBar(nav);
		Settings.initEngineNavBar(nav);
		nav.hideMenuButton();
		updateNavbarAnswerHelpButton(nav);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back finishes the activity; any other key returns false, reporting it as not handled,
		// without passing it to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}	

	FrameLayout layout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the window feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Settings.getLayoutId("jdp_clickableimage"));
		registerReceiver();
		layout = (FrameLayout) findViewById(Settings.getResourceId("jdp_clickableimageframelayout"));
		if(Settings.getInstance().currentAnswer.circuitRiddle.controller.wasAlreadySolvedWhenStarted)
			Settings.getInstance().currentAnswer.circuitRiddle.controller.resetForReplay();
		
		clickableImageView = new ClickableSimpleImageView(this, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		clickableImageView.setLayoutParams(params);
		clickableImageView.delegate = this;

		layout.addView(clickableImageView);
	}
	@Override
	public void onDestroy() {
		// receiver stays null if onCreate did not reach registerReceiver.
		if(receiver!=null)
			unregisterReceiver(receiver);
		Settings.getInstance().savePlayedCircuitProgress();
		super.onDestroy();
	}


	// TAG: RECEIVER		
	protected ActivityReceiver receiver;
	protected void registerReceiver() {
		// prendre les messages nécessaires
		receiver = new ActivityReceiver(this);
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.RIDDLE_OVER_INTENT"));
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANSWER_OVER_INTENT"));
	}

	@Override
	public void event(String eventName, Intent intent) {
		if (eventName.equals("com.oblavan.base.RIDDLE_OVER_INTENT")){
			finish();
		}
		else if (eventName.equals("com.oblavan.base.ANSWER_OVER_INTENT")){
			// check if the answer is ours
			if(intent.getExtras() != null){
				// paramInt0 carries the ID of the answer that ended; other answers ending leave
				// this screen open, and an intent without extras is ignored.
				int ID = intent.getExtras().getInt("paramInt0");
				if (Settings.getInstance().currentAnswer.ID == ID)
					finish();
			}
		}
	}
	// TAG: END RECEIVER
	// TAG: TOUCHIMAGEVIEWDELEGATE
	@Override
	public void touchImageViewUpdated(boolean pinch) {
		// Redraws the frame so moved marks appear.
		layout.invalidate();
	}

	@Override
	public void unusedTouchMoveOffset(float ox, float oy) {
	}

	@Override
	public void touchMoveOver() {

	}
	
	@Override
	public void click(MotionEvent e) {
		
	}
	// TAG: END TOUCHIMAGEVIEWDELEGATE

}
