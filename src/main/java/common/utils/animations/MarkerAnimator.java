/*
 * Cycles a map Marker's icon through a list of BitmapDescriptors. The interval comes from the
 * first frame of an AnimationDrawable. start schedules a Timer whose ticks run loop on the
 * activity's UI thread, and each tick advances and wraps the frame index. stop cancels the timer.
 * loop also calls stop if the timer is already gone or if setting the icon throws.
 */
package common.utils.animations;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MarkerAnimator {
    
    protected static MarkerAnimator instance = null;
        	                
    protected List<BitmapDescriptor> bitmaps;
    protected Marker marker;
    protected Timer anim;
    /**
     * The interval in milliseconds between icon changes. It stays 0 when no AnimationDrawable is
     * supplied.
     */
    protected long period = 0;
    
    int animIndex = 0;
            
    public MarkerAnimator(Marker m, List<BitmapDescriptor> b, AnimationDrawable a) {
    	if (a != null)
    		period = a.getDuration(0);
    	 	
    	bitmaps = b;
    	setMarker(m);
    }
    
    public void setMarker(Marker m) {
    	marker = m;
    	// A new non-null marker restarts the cycle at frame 0. A null marker keeps the old index,
    	// and loop then does nothing.
    	if (marker != null)
    		animIndex = 0;
    }
    
    public boolean isAnimation() {
    	return bitmaps.size() > 1;
    }
    
    protected void loop() {
    	if (marker == null)
    		return;
    	
    	// A tick that was already posted before stop finds anim null and changes nothing.
    	if (anim == null)
    		stop();
    	else {
	    	// The index advances before the icon is set, so with three bitmaps the icons shown are
	    	// 1, 2, 0, 1, and so on. Frame 0 is expected to be set beforehand through
	    	// getInitialBitmapDescriptor.
	    	if (++animIndex >= bitmaps.size())
	    		animIndex = 0;
	    	try {
	    		marker.setIcon(bitmaps.get(animIndex));
	    	} catch (Exception e) {
	    		stop();
	    	}
    	}
    }
    
    public BitmapDescriptor getInitialBitmapDescriptor() {
    	return bitmaps.get(0);
    }
    
    public void stop() {
    	if (anim != null) {
			anim.cancel();
			// purge drops the cancelled tasks from the timer's queue.
			anim.purge();
			anim = null;
		}
    }
    
    public void start(final Activity context) {
    	anim = new Timer();           	                       
        anim.schedule(new TimerTask() {
            @Override
            public void run() {
            	context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loop();
					}
                });
            }
        }, 0, period);
    }        
}
