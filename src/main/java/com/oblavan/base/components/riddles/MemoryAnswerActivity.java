/*
 * Runs the native cocos2d-x memory game as a riddle's answer screen. launch puts the answer in the
 * shared Settings field and starts the activity. cocos2dxInit then passes the screen size, the
 * riddle JSON, the saved state and the image base path to native code, and schedules the base
 * class's close check one second later.
 */
package com.oblavan.base.components.riddles;

import android.content.Intent;
import android.util.Log;

import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;

import common.utils.eventLogger.EventLogger;

public class MemoryAnswerActivity extends Cocos2dAnswerActivity
{
	static {
        System.loadLibrary("cocosdenshion");
        System.loadLibrary("game");
    }

    public static void launch( RiddleAnswer ra )
	{
		Intent newIntent = new Intent();
		newIntent.setClass(Settings.getInstance().engineActivity, MemoryAnswerActivity.class);
        Settings.getInstance().currentAnswer = ra;
        EventLogger.getInstance().addEvent( "Start MemoryAnswer " + ra.ID );
		Settings.getInstance().engineActivity.startActivity(newIntent);
	}

	private static native void nativeInit(int w, int h, String jsonStr, String state, String imageBasePath);     
	@Override
	public void cocos2dxInit(int w, int h) {
		Log.d("COCOS2DX", "cocos2dxInit w="+w+" h="+h);
		nativeInit(w, h, getJsonStr(), getStateStr(), getImageBasePathStr());
		mGLView.postDelayed( checkCloseRunnable, 1000L );
	}
}
