/*
 * Runs the native cocos2d-x image puzzle as a riddle's answer screen. launch stores the answer in
 * Settings before starting the activity, and cocos2dxInit reads it back to build the native
 * arguments.
 */
package com.oblavan.base.components.riddles;

import android.content.Intent;
import android.util.Log;

import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;

import common.utils.eventLogger.EventLogger;

public class PuzzleAnswerActivity extends Cocos2dAnswerActivity
{
	static {
        System.loadLibrary("cocosdenshion");
        System.loadLibrary("game");
    }

    public static void launch( RiddleAnswer ra )
	{
		Intent newIntent = new Intent();
		newIntent.setClass(Settings.getInstance().engineActivity, PuzzleAnswerActivity.class);
        Settings.getInstance().currentAnswer = ra;
        EventLogger.getInstance().addEvent( "Start PuzzleAnswer " + ra.toString() );
		Settings.getInstance().engineActivity.startActivity(newIntent);
	}

	private static native void nativeInit(int w, int h, String imagePath, String size, String state);
	@Override
	public void cocos2dxInit(int w, int h) 
	{
		Log.d("COCOS2DX", "cocos2dxInit w="+w+" h="+h);
		// The first correct answer holds the puzzle image path, resolved against the files
		// directory below; the size string comes from the controller's first description.
		String imagePath = Settings.getInstance().currentAnswer.correctAnswers.get(0);
		
		// make it absolute
		imagePath = Settings.getInstance().getFilesDirectory(imagePath).getPath();
		String size = Settings.getInstance().currentAnswer.controller.getDescriptionFromIndex(0);
		
		nativeInit( w, h, imagePath, size, getStateStr() );
		mGLView.postDelayed( checkCloseRunnable, 1000L );
	}
}
