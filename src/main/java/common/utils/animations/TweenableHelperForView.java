/*
 * Adapts a view's BicolorBackgroundDrawable to the tween engine as nine values for
 * BACKGROUND_BICOLOR: the alpha, red, green and blue of color0, the same four for color1, then the
 * gradient offset. Reading the values installs a blank bicolor background if the view has any
 * other kind. The tween then starts from both colors 0 and offset 0.5. Each update replaces the
 * background with a fresh BicolorBackgroundDrawable built from the interpolated values.
 */
package common.utils.animations;

import android.graphics.drawable.Drawable;
import android.view.View;

import aurelienribon.tweenengine.Tweenable;

public class TweenableHelperForView implements Tweenable {

	public static final int BACKGROUND_BICOLOR = 0;
	
	protected View target;			
	
	public TweenableHelperForView(View t) {
		target = t;
		
		target.getBackground();
	}
	@Override
	public int getTweenValues(int tweenType, float[] returnValues) {
		int i = 0;
		switch (tweenType) {
		case BACKGROUND_BICOLOR:
		{
			BicolorBackgroundDrawable bicolor;
			Drawable d = target.getBackground();
			if (d instanceof BicolorBackgroundDrawable) 
				bicolor = (BicolorBackgroundDrawable)d;
			else {
				// The no-argument drawable reports both colors as 0 and offset 0.5, and these
				// become the tween's starting values.
				bicolor = new BicolorBackgroundDrawable();
				target.setBackgroundDrawable(bicolor);
			}
			
			int color0 = bicolor.getColor0();			
			int color1 = bicolor.getColor1();
			
			returnValues[i++] = (color0>>24)&0xFF;
			returnValues[i++] = (color0>>16)&0xFF;
			returnValues[i++] = (color0>>8)&0xFF;
			returnValues[i++] = (color0>>0)&0xFF;
			
			returnValues[i++] = (color1>>24)&0xFF;
			returnValues[i++] = (color1>>16)&0xFF;
			returnValues[i++] = (color1>>8)&0xFF;
			returnValues[i++] = (color1>>0)&0xFF;
			
			// The offset is the ninth value and is tweened alongside the colors. Targets must be
			// given in this same order of nine values.
			returnValues[i++] = bicolor.getGradientOffset();			
		}
			break;			
		}
		// Returns 9 for BACKGROUND_BICOLOR and 0 for any other type.
		return i;
	}

	@Override
	public void onTweenUpdated(int tweenType, float[] newValues) {
		int newColor0, newColor1;
		switch (tweenType) {
		case BACKGROUND_BICOLOR:
			
			newColor0 = 0;
			newColor1 = 0;
			
			newColor0 += ((int)newValues[0] & 0xFF)<<24;
			newColor0 += ((int)newValues[1] & 0xFF)<<16;
			newColor0 += ((int)newValues[2] & 0xFF)<<8;
			newColor0 += ((int)newValues[3] & 0xFF)<<0;
			
			newColor1 += ((int)newValues[4] & 0xFF)<<24;
			newColor1 += ((int)newValues[5] & 0xFF)<<16;
			newColor1 += ((int)newValues[6] & 0xFF)<<8;
			newColor1 += ((int)newValues[7] & 0xFF)<<0;
			
			// Channels are truncated and masked as they are read, and newValues[8] passes through
			// unchanged as the new gradient offset.
			BicolorBackgroundDrawable bicolor = new BicolorBackgroundDrawable(newColor0, newColor1, newValues[8]);
			
			target.setBackgroundDrawable(bicolor);			
			break;
		}
	}

}
