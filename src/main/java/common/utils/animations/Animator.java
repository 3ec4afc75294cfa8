/*
 * Keeps one lazily created TweenManager, reached through getInstance, with tween pooling switched
 * on. init drives the manager from a Timer that posts an update onto the given activity's UI
 * thread every 50 ms. Tweens added to the manager before init is called do not advance until it
 * is.
 */
package common.utils.animations;

import android.app.Activity;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import java.util.Timer;
import java.util.TimerTask;

public class Animator {
    
    protected static Animator instance = null;
    
    protected TweenManager tweenManager;
    protected Timer anim;        
               
    public static Animator getInstance() {        
        if(instance == null) {
            instance = new Animator();        
        }
    
        return instance;
    }  
    
    protected Animator() {              	                
        // Pooling is enabled before the manager is created, so Tween objects are recycled rather
        // than allocated for each animation.
        Tween.setPoolEnabled(true);
        tweenManager = new TweenManager();
    }
    
    public TweenManager getManager() {
    	return tweenManager;
    }
    
    protected void loop() {                       
    	tweenManager.update();    	
    }        
    
    /**
     * Updates the manager every 50 ms, about 20 times a second, on the UI thread. Each call replaces
     * the previous Timer, which stops once its activity is finishing.
     */
    public void init(final Activity context) {
    	if (anim != null) {
    		anim.cancel();
    	}
    	anim = new Timer();           	                       
    	// The task captures its own Timer, so it cancels the right one even after a later init
    	// call has replaced anim.
    	final Timer timer = anim;
        anim.schedule(new TimerTask() {
            @Override
            public void run() {
            	if (context.isFinishing()) {
            		timer.cancel();
            		return;
            	}
            	// The update is posted to the UI thread because tween callbacks change view
            	// properties such as text color and background.
            	context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loop();
					}
                });
            }
        }, 0, 50);
    }        
}
