/*
 * Colouring riddle built on Cocos2dAnswerActivity. launch stores the answer in Settings and starts
 * this activity from the engine activity; once the GL surface reports its size, the native game is
 * initialised with the answer JSON, saved state and image directory. The nav bar gains a check
 * button, which marks the answer right and closes, and a save button, which copies the current
 * drawing to the picture library.
 */
package com.oblavan.base.components.riddles;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.oblavan.base.PopupManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.NavBarView;
import com.oblavan.base.data.RiddleAnswer;

import common.utils.Misc;
import common.utils.eventLogger.EventLogger;

public class ColouringAnswerActivity extends Cocos2dAnswerActivity {
	
    static {
    	System.loadLibrary("cocosdenshion");
        System.loadLibrary("game");
    }
    
    public static void launch(RiddleAnswer ans) {
    	Intent i = new Intent();
		i.setClass(Settings.getInstance().engineActivity,
				ColouringAnswerActivity.class);
		// cocos2dxInit and the close checks read currentAnswer, so it is set before startActivity.
		Settings.getInstance().currentAnswer = ans;
		EventLogger.getInstance().addEvent("Start ColouringAnswer " + ans.ID);
		Settings.getInstance().engineActivity.startActivity(i);
    }

  	@Override
  	public void initNavBar(NavBarView navBar) {
  		super.initNavBar(navBar);
		navBar.addImageButton(Settings.getDrawable("jdp_navbardrawingok"),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
									// The drawing is accepted as right without any check of its
									// content.
									Settings.getInstance().currentAnswer.controller.rightAnswer(true, false, -1);
									finish();
						    }
						});
					}
				}, false, false, "drawingcheck");
		
		navBar.addImageButton(Settings.getDrawable("jdp_navbardrawingsave"),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						runOnUiThread(new Runnable() {
						    @Override
						    public void run() {
									saveAction();
						    }
						});
					}
				}, false, false, "drawingsave");
  	}
  	
	protected void saveAction() {
		// The native screenshot goes through a temporary file, which saveImage deletes after
		// decoding.
		Bitmap res = this.saveImage("tmpimage.png");
		if (res != null) {
			Throwable error = null;
			try {
				// The first element of the returned array holds any error; an OutOfMemoryError
				// while saving is reported the same way.
				Object[] errors = Misc.savePictureToLibrary(ColouringAnswerActivity.this, res, "", false);
				error = (Throwable) errors[0];
			} catch (OutOfMemoryError e) {
				error = e;
			}
			
			if (error != null) {
				Log.d("DEBUG", "error=" + error);
				PopupManager.getInstance().Info(ColouringAnswerActivity.this, null, Settings.getString("jdp_PictureNotSaved"), null);
			} else {
				PopupManager.getInstance().Info(ColouringAnswerActivity.this, null, Settings.getString("jdp_PictureSaved"), null);
			}
			// The bitmap is freed whether or not saving succeeded.
			res.recycle();
		}
	}
  	
     
    @Override
    public void cocos2dxInit(int width, int height) {
        Log.d("COCOS2DX", "cocos2dxInit w=" + width + " h=" + height);
        nativeInit(width, height, getJsonStr(), getStateStr(), getImageBasePathStr());
    }

    static private native void nativeInit(int width, int height, String jsonStr, String stateStr, String imageBasePath);
}
