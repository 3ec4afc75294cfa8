/*
 * Builds map BitmapDescriptors from drawables, scaled to fit a maximum width and height while
 * keeping their aspect ratio, and caches them by key through a lazily created singleton. A
 * BitmapDrawable yields a one-element list, an AnimationDrawable one entry per frame, and any
 * other drawable an empty list. The first call for a key decides what is stored. Later calls with
 * that key return the cached list and ignore the drawable and sizes passed.
 */
package common.utils.animations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResizedBitmapDescriptors {
    
    protected static ResizedBitmapDescriptors instance = null;
        	                
    protected HashMap<String, List<BitmapDescriptor>> bitmaps;
    
    public static ResizedBitmapDescriptors getInstance() {        
        if(instance == null) {
            instance = new ResizedBitmapDescriptors();        
        }
    
        return instance;
    }  
    
    protected ResizedBitmapDescriptors() {              	       
    	bitmaps = new HashMap<String, List<BitmapDescriptor>>();    	    	
    }
    
    /**
     * Uses the smaller of the two ratios, so both sides fit within the limits. For a 200x100
     * bitmap with a 50x50 limit, the ratios are 0.25 and 0.5, and 0.25 gives 50x25. Smaller
     * bitmaps are scaled up the same way. The output size is truncated to whole pixels.
     */
    protected Bitmap resize(Bitmap bitmap, int resizeMaxWidth, int resizeMaxHeiht) {
    	// scale factor that fits the bitmap into the maximum size
		float scale0 = (float)resizeMaxWidth/bitmap.getWidth();
		float scale1 = (float)resizeMaxHeiht/bitmap.getHeight();
		
		float scale = Math.min(scale0, scale1);
		
		float newWidth = bitmap.getWidth()*scale;
		float newHeight = bitmap.getHeight()*scale;
		
		// create a bitmap to scale into
		Bitmap scaledBitmap = Bitmap.createBitmap((int)newWidth, (int)newHeight, Bitmap.Config.ARGB_8888);
		
		// calculate the middle
		float middleX = newWidth / 2.0f;
		float middleY = newHeight / 2.0f;
		
		Matrix scaleMatrix = new Matrix();
		// Scaling is done about the centre of the output bitmap. The source is drawn centred on
		// that point, so it lands exactly inside the output: in the 200x100 case it is drawn at
		// (-75, -37.5), and scaling by 0.25 about (25, 12.5) maps -75 to 0.
		scaleMatrix.setScale(scale, scale, middleX, middleY);
		
		Canvas canvas = new Canvas(scaledBitmap);
		canvas.setMatrix(scaleMatrix);
		// FILTER_BITMAP_FLAG smooths the scaled pixels rather than taking the nearest neighbour.
		canvas.drawBitmap(bitmap, middleX - bitmap.getWidth()/2, middleY - bitmap.getHeight()/2, new Paint(Paint.FILTER_BITMAP_FLAG));
		
		return scaledBitmap;
    }
    
    public List<BitmapDescriptor> getBitmaps(String key, Drawable d, int resizeMaxWidth, int resizeMaxHeiht) {
    	if (!bitmaps.containsKey(key)) {
    		if (d instanceof BitmapDrawable) {
	    		Bitmap b = resize(((BitmapDrawable)d).getBitmap(), resizeMaxWidth, resizeMaxHeiht);
	    		
	    		List<BitmapDescriptor> elem = new ArrayList<BitmapDescriptor>();
	    		elem.add(BitmapDescriptorFactory.fromBitmap(b));    		
	    		
	    		bitmaps.put(key, elem);
    		} else if (d instanceof AnimationDrawable) {
    			List<BitmapDescriptor> elem = new ArrayList<BitmapDescriptor>();
    			AnimationDrawable aD = (AnimationDrawable)d;
    			int nb = aD.getNumberOfFrames();
    			for (int i=0; i<nb; i++) {
    				// Every frame must be a BitmapDrawable, or the cast throws ClassCastException.
    				BitmapDrawable bD = (BitmapDrawable)aD.getFrame(i);
    				elem.add(BitmapDescriptorFactory.fromBitmap(resize(bD.getBitmap(), resizeMaxWidth, resizeMaxHeiht)));
    			}    		
    			
    			bitmaps.put(key, elem);
    			
    		} else {
    			// An empty list is cached too, so a drawable of any other type is not examined
    			// again for this key.
    			bitmaps.put(key, new ArrayList<BitmapDescriptor>());
    		}
    	}
    	
    	return bitmaps.get(key);    	
    }
}
