/*
 * Runs a native cocos2d-x piece-placement puzzle as a riddle's answer screen and turns the game's
 * JSON state into a right or wrong answer. launch stores the answer in the Settings singleton and
 * passes the validate flag in the intent. onCreate reads that flag, initNavBar adds a check button
 * only when it is set, and cocos2dxInit hands the puzzle data to native code. Both checkWin and
 * validate read pieces_count, pieces_match and pieces_total from nativeGetStateBool and store the
 * raw state on the answer's controller.
 */
package com.oblavan.base.components.riddles;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.oblavan.base.Settings;
import com.oblavan.base.components.NavBarView;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.RiddleAnswerController;

import common.utils.eventLogger.EventLogger;

import org.json.JSONObject;

public class DynPuzzleAnswerActivity extends Cocos2dAnswerActivity
{
	Button button0;
	Button button1;
	/**
	 * Stays false when the intent carries no extras; when true, the nav bar offers a check button
	 * that calls validate.
	 */
	Boolean validate = false;

	static {
        System.loadLibrary("cocosdenshion");
        System.loadLibrary("game");
    }

    public static void launch( RiddleAnswer ra, Boolean validate )
	{
		Intent newIntent = new Intent();
		newIntent.setClass(Settings.getInstance().engineActivity, DynPuzzleAnswerActivity.class);
		Bundle mBundle = new Bundle(); 
		mBundle.putBoolean("validate", validate);
        newIntent.putExtras(mBundle);
        // The activity reads its riddle from this shared field, not from the intent, so the field
        // is set before startActivity.
        Settings.getInstance().currentAnswer = ra;
		EventLogger.getInstance().addEvent( "Start DynPuzzleAnswer " + ra.ID );
		Settings.getInstance().engineActivity.startActivity(newIntent);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		// Read before super.onCreate so that anything the base class runs during creation already
		// sees the flag.
		if ( getIntent().getExtras() != null )
			validate = ( getIntent().getExtras().getBoolean("validate"));

		super.onCreate( savedInstanceState );
    }

	@Override
	public void initNavBar( NavBarView navBar )
	{
		super.initNavBar(navBar);
		if ( validate )
		{
			navBar.addImageButton(Settings.getDrawable("jdp_navbarcheck"), new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							validate();
						}
					});
				}
			}, false, false, "check");
			
			updateNavbarAnswerHelpButton(navBar);
		}
	}

	private static native void nativeInit( int w, int h, String jsonStr, String status, String imageBasePath, String reservedPuzzlesInfo );     
	private static native String nativeGetStateBool(boolean running);
	
	@Override
	protected String getStateFromGame( boolean exit )
	{
		// Inverts the flag: exit true asks native code for the state with running false.
		return nativeGetStateBool( !exit );
	}
	
	@Override
	public void cocos2dxInit(int w, int h) {
		Log.d("COCOS2DX", "cocos2dxInit w="+w+" h="+h);
		// Piece ids reserved by the circuit controller, joined with | for the native side.
		String reservedPuzzlesInfo = Settings.getInstance().currentAnswer.circuitRiddle.circuit.controller.getDynPuzzlePieceObjectIds("|");
		nativeInit( w, h, getJsonStr(), getStateStr(), getImageBasePathStr(), reservedPuzzlesInfo );
		
		mGLView.postDelayed( checkCloseRunnable, 1000L );
	}

	@Override
	protected void checkWin() {
		// Acts only when the native state reports won equal to 1. A state where some placed pieces
		// don't match, or a parse error, leaves the answer untouched, and null is passed where
		// validate passes this.
		if ( Settings.getInstance().currentAnswer.controller.isOpened() )
		{
			String state = getStateFromGame(false);
			Settings.getInstance().currentAnswer.controller.state = state;
			
			if ( Settings.getInstance().currentAnswer.controller.state != null )
			{
				try
				{
					JSONObject jo = new JSONObject(state);
					
					if ( jo.has("won") && jo.getInt("won") == 1 )
					{
						int piecesAdded = jo.getInt("pieces_count");
						int piecesMatch = jo.getInt("pieces_match");
						int piecesNeeded = jo.getInt("pieces_total");

						if ( piecesMatch >= piecesAdded ) 
						{
							if ( piecesAdded >= piecesNeeded ) // win
							{
								Settings.getInstance().currentAnswer.controller.rightAnswer(null, true, false, -1, true);
							}
							else 
								Settings.getInstance().currentAnswer.controller.rightAnswer(null, true, false, 2, true); // Won on this try
						}
					}
				}
				catch (Exception e) {}
			}
		}
	}
	
	public void validate() 
	{
		String state = getStateFromGame(false);
		Settings.getInstance().currentAnswer.controller.state = state;
		
		try
		{
			JSONObject jo = new JSONObject(state);
			
			int piecesAdded = jo.getInt("pieces_count");
			int piecesMatch = jo.getInt("pieces_match");
			int piecesNeeded = jo.getInt("pieces_total");

			// Every placed piece must match. With count 5, match 5 and total 8 the call passes 2;
			// with 8, 8, 8 it passes -1; with count 5 and match 4 it reports a wrong answer as a
			// popup.
			if ( piecesMatch >= piecesAdded ) 
			{
				if ( piecesAdded >= piecesNeeded ) // win
					Settings.getInstance().currentAnswer.controller.rightAnswer(this, true, false, -1, true);
				else
					Settings.getInstance().currentAnswer.controller.rightAnswer(this, true, false, 2, true); // Won on this try
			}
			else 
				Settings.getInstance().currentAnswer.controller.wrongAnswer(this, RiddleAnswerController.WrongUserInterfaceType.POPUP_INFO, -1, null);
			
		}
		catch (Exception e) {}
	}
	
}
