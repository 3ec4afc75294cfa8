/*
 * Adapts a TextView's text color to the tween engine as four values for TEXT_COLOR: alpha, red,
 * green and blue, each 0-255. It reads the current color as the tween's start and writes each
 * interpolated step back with setTextColor.
 */
package common.utils.animations;

import android.widget.TextView;

import aurelienribon.tweenengine.Tweenable;

public class TweenableHelperForTextView implements Tweenable {

	public static final int TEXT_COLOR = 0;
	
	protected TextView target;
	
	public TweenableHelperForTextView(TextView t) {
		target = t;
	}
	@Override
	public int getTweenValues(int tweenType, float[] returnValues) {
		int i = 0;
		switch (tweenType) {
		case TEXT_COLOR:				
			returnValues[i++] = (target.getCurrentTextColor()>>24)&0xFF;
			returnValues[i++] = (target.getCurrentTextColor()>>16)&0xFF;
			returnValues[i++] = (target.getCurrentTextColor()>>8)&0xFF;
			returnValues[i++] = (target.getCurrentTextColor()>>0)&0xFF;
			break;
		}
		// Returns 4 for TEXT_COLOR and 0 for any other tween type.
		return i;
	}

	@Override
	public void onTweenUpdated(int tweenType, float[] newValues) {
		int newColor;
		switch (tweenType) {
		case TEXT_COLOR:
			newColor = 0;
			
			// Each interpolated value is truncated by the int cast and masked before repacking, so
			// 127.9 becomes 127.
			newColor += ((int)newValues[0] & 0xFF)<<24;
			newColor += ((int)newValues[1] & 0xFF)<<16;
			newColor += ((int)newValues[2] & 0xFF)<<8;
			newColor += ((int)newValues[3] & 0xFF)<<0;
			
			target.setTextColor(newColor);			
			break;
		}
	}

}
