/*
 * Runs a native Cocos2d-x game as a riddle answer screen. It loads the native libraries, attaches
 * the GL surface and text field from the layout, and gives subclasses the answer's JSON, saved
 * state and image directory to pass to native code. Closing can start from the back key, a
 * matching answer-over broadcast, or checkClose polling the game's remaining time. Each path goes
 * through finish, which stores the game state in Settings and ends the native side before the
 * activity closes. saveImage has native code write a screenshot file and reads it back as a
 * Bitmap.
 */
package com.oblavan.base.components.riddles;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;

import com.oblavan.base.Settings;
import com.oblavan.base.components.NavBarView;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Cocos2dAnswerActivity extends Cocos2dxActivity {
	
    protected Cocos2dxGLSurfaceView mGLView;
    /**
     * Lets finish run its work once, since several triggers can call it.
     */
    private boolean finishRequested = false;
    
    
    /**
     * Kept in a field so removeCallbacks can cancel a pending poll.
     */
    protected Runnable checkCloseRunnable = new Runnable() {
		@Override
		public void run() {
			checkClose();
		}
	};
     
    static {
         System.loadLibrary("cocosdenshion");
         System.loadLibrary("game");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        registerReceiver();
        
        String packageName = getApplication().getPackageName();
        super.setPackageName(packageName);

        
        setContentView(Settings.getLayoutId("jdp_fullcocos2dx"));
 
        
        mGLView = (Cocos2dxGLSurfaceView) findViewById(Settings.getResourceId("cocos2dx_gl_surfaceview"));
        mGLView.setCocos2dxStarter(this);
        mGLView.setTextField((Cocos2dxEditText) findViewById(Settings.getResourceId("cocos2dx_textfield")));
    }
    
    @Override
    protected void registerReceiver() {
    	super.registerReceiver();
		this.registerReceiver(receiver, new IntentFilter(
				"com.oblavan.base.ANSWER_OVER_INTENT"));
    }
    
  	@Override
  	public void initNavBar(NavBarView navBar) {
  		super.initNavBar(navBar);
  		Settings.initEngineNavBar(navBar);
  		navBar.hideMenuButton();
  	}
    
    /**
     * Resolves a placeholder name in the files directory and strips those nine characters, leaving
     * the directory path for native image loading.
     */
    protected String getImageBasePathStr() {
        String imgName = "dummy.txt";
        File f = Settings.getInstance().getFilesDirectory(imgName);
        String path = f.getPath();
        return path.substring(0, path.length() - imgName.length());
    }
    
    protected String getStateStr() {
        String stateStr = Settings.getInstance().currentAnswer.controller.state;
        // Native code receives an empty string instead of null when nothing was saved.
        if (stateStr == null) {
            stateStr = "";
        }
        return stateStr;
    }

    protected String getJsonStr() {
    	// Only the first correct answer is used.
        return Settings.getInstance().currentAnswer.correctAnswers.get(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mGLView.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	 
    	unregisterReceiver(receiver);
    	// Stops any pending close poll before teardown.
    	mGLView.removeCallbacks(checkCloseRunnable);
    	 
        super.onDestroy();
    }
    
    static private native void nativeEnd();
    static private native int nativeOverRemaining();
    
    /**
     * Counts as solved only while the answer is open and the state has more than one character and
     * starts with "1".
     */
    protected void checkWin() {
    	if (Settings.getInstance().currentAnswer.controller.isOpened() 
    			&& Settings.getInstance().currentAnswer.controller.state != null 
    			&& Settings.getInstance().currentAnswer.controller.state.length() > 1 
    			&& Settings.getInstance().currentAnswer.controller.state.startsWith("1")) {
    		Settings.getInstance().currentAnswer.controller.rightAnswer(true, false, -1);
    	}
    }
    
    static private native String nativeGetState();

    protected String getStateFromGame(boolean exit) {
    	return nativeGetState();
    }
    
    /**
     * Repeated calls return at once. Otherwise state is saved, the pending poll is cancelled,
     * nativeEnd is called, and the real finish runs 100 ms later on the GL view.
     */
    @Override
    public void finish() {
    	if (finishRequested) {
    		return;
    	}
    	finishRequested = true;
    	String state = getStateFromGame(true);
    	Settings.getInstance().currentAnswer.controller.state = state;

    	mGLView.removeCallbacks(checkCloseRunnable);
    	nativeEnd();
        mGLView.postDelayed(new Runnable() {
			@Override
			public void run() {
				Cocos2dAnswerActivity.super.finish();
			}
		}, 100);
    }
    
    protected void checkClose() {
    	// Zero or less ends the game: state is saved and checked for a win before finishing.
    	// Otherwise the value divided by 1000 is the next poll delay in ms; for example, 500000
    	// gives 500 ms.
    	int closeIn = nativeOverRemaining();
    	if (closeIn <=0) {
        	String state = getStateFromGame(true);
        	Settings.getInstance().currentAnswer.controller.state = state;
        	
        	this.checkWin();
         
       		finish();
       	} else {       		
       		mGLView.postDelayed(checkCloseRunnable, (long)(closeIn / 1000.0f));
    	}
    }
    
	@Override
	public void event(String eventType, Intent data) {
		if (eventType
				.equals("com.oblavan.base.ANSWER_OVER_INTENT")) {
			// Only a broadcast carrying the current answer's ID in paramInt0 closes this screen;
			// other IDs are ignored.
			if (data.getExtras() != null) {
				int paramInt0 = data.getExtras().getInt("paramInt0");
				if (paramInt0 == Settings.getInstance().currentAnswer.ID) {
					finish();
				}
			}
		} else {
			super.event(eventType, data);
		}

	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
        int id = keyCode;
        // BACK BUTTON
        if (id == KeyEvent.KEYCODE_BACK) {
        	finish();
        } else {
        	ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
	
	static private native int nativeSaveImage(String name);
	
	public Bitmap saveImage(String name) {
		Bitmap ret = null;
		// A positive result means native code wrote the file; it is decoded and then deleted.
		// Returns null when nothing was written or the file is absent.
		int res = nativeSaveImage(name);
		if (res > 0) {
			String path = Settings.getInstance().getFilesDirectory(name)
					.getPath();
			File imageFile = new File(path);
			if (imageFile != null && imageFile.exists()) {
				ret = BitmapFactory.decodeFile(path);
				imageFile.delete();
			}
		}

		return ret;
	}
}
