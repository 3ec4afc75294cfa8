/*
 * Static helpers for view animation: fading views in and out, tweening a TextView's text color,
 * cross-fading a view's background, building 350 ms slide animations, and loading a frame
 * animation from a JSON description. The text color tween goes to the shared Animator's tween
 * manager, so it only moves while Animator.init is driving that manager. Background cross-fades
 * take the last layer of any TransitionDrawable already on the view as their starting image, so
 * repeated calls chain from one to the next instead of nesting transitions.
 */
package common.utils.animations;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.equations.Expo;

import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimationHelper {
	
	/**
	 * Fade length in milliseconds. It is not final, so assigning it changes every later
	 * one-argument fadeIn and fadeOut call.
	 */
	public static long DEFAULT_FADE_DURATION = 300;
	
    // fade in a view
    public static void fadeIn(View view) {
    	fadeIn(view, DEFAULT_FADE_DURATION);
    }
    public static void fadeIn(View view, long duration) {
        Animation a = new AlphaAnimation(0, 1);
        a.setDuration(duration);
        view.setAnimation(a);
        a.start();
        // The view becomes visible at once, and the attached alpha animation draws it rising from
        // fully transparent.
        view.setVisibility(View.VISIBLE);
        view.invalidate();
    }
 
    // fade out a view
    public static void fadeOut(View view) {
    	fadeOut(view, DEFAULT_FADE_DURATION);
    }
    public static void fadeOut(View view, long duration) {
        Animation a = new AlphaAnimation(1, 0);
        a.setDuration(duration);
        view.setAnimation(a);
        a.start();
        // INVISIBLE rather than GONE keeps the view's layout space, so neighbouring views do not
        // shift when it fades.
        view.setVisibility(View.INVISIBLE);
        view.invalidate();
    }
    
    /**
     * Splits the target ARGB color into alpha, red, green and blue values of 0-255, in the order
     * that TweenableHelperForTextView reports them, and eases them exponentially. For example,
     * 0x80FF0000 gives targets 128, 255, 0, 0.
     */
    public static void animateToTextColor(TextView view, int color, long duration) {
    	TweenableHelperForTextView tweenable = new TweenableHelperForTextView(view);
    	Tween.to(tweenable, TweenableHelperForTextView.TEXT_COLOR, (int)duration, Expo.INOUT)
		    .target(
		    	(color >> 24) & 0x0FF,
		    	(color >> 16) & 0x0FF,
		    	(color >> 8) & 0x0FF,
		    	(color >> 0) & 0x0FF
		    ).addToManager(Animator.getInstance().getManager());
    }

    /**
     * With no current background, the new drawable is set directly without any fade. Otherwise the
     * old and new drawables become the two layers of a cross-fading TransitionDrawable.
     */
    public static void animateToBackgroundDrawabe(View view, Drawable newDrawable, long duration) {
    	
    	Drawable currentDrawable = view.getBackground();
    	if (currentDrawable == null)
    		view.setBackgroundDrawable(newDrawable);
    	else {
    		// For A to B followed by B to C, the first call leaves layers {A, B}. The second call
    		// takes B, the last layer, and builds {B, C}. A call made mid-transition therefore
    		// starts from the previous target.
    		if (currentDrawable instanceof TransitionDrawable) {
    			TransitionDrawable tD = (TransitionDrawable)currentDrawable;
    			int nb = tD.getNumberOfLayers();
    			currentDrawable = tD.getDrawable(nb-1);
    		}
    		Drawable[] drawables = { currentDrawable, newDrawable };
	    	TransitionDrawable tD = new TransitionDrawable(drawables);
	    	// With cross-fade on, the first layer fades out while the second fades in. Without it,
	    	// the second layer would be drawn over a first layer that stays opaque.
	    	tD.setCrossFadeEnabled(true);
	    	view.setBackgroundDrawable(tD);
	    	tD.startTransition((int)duration);
    	}
    }
    
    /**
     * The new background is a vertical two-color gradient whose blended midpoint sits at
     * gradientOffset.
     */
    public static void animateBackgroundBicolorToColors(View view, int color0, int color1, float gradientOffset, long duration) {
    	animateToBackgroundDrawabe(view, new BicolorBackgroundDrawable(color0, color1, gradientOffset), duration);
    }
    
    /**
     * Uses only colors[0] and colors[1], so the array needs at least two entries.
     */
    public static void animateBackgroundBicolorToColors(View view, int [] colors, float gradientOffset, long duration) {
    	animateBackgroundBicolorToColors(view, colors[0], colors[1], gradientOffset, duration);
    }
    
    /**
     * All eight slide helpers use RELATIVE_TO_PARENT, so 1.0 means one full parent width or
     * height. Each lasts 350 ms with an accelerating interpolator and is returned unstarted for
     * the caller to attach.
     */
    public static Animation inFromRightAnimation() {
		// Starts one parent width to the right (x = +1.0) and ends in place; y stays 0.
		Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(350);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}
	public static Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoLeft.setDuration(350);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}		
	public static Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromLeft.setDuration(350);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}
	public static Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoRight.setDuration(350);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}		
	/**
	 * The vertical helpers move only along y. inFromBottom and inFromTop start at +1.0 and -1.0
	 * parent heights; outToTop and outToBottom end at -1.0 and +1.0.
	 */
	public static Animation inFromBottomAnimation() {
		Animation inFromBottom = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  1.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromBottom.setDuration(350);
		inFromBottom.setInterpolator(new AccelerateInterpolator());
		return inFromBottom;
	}
	public static Animation outToTopAnimation() {
		Animation outtoTop = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f
		);
		outtoTop.setDuration(350);
		outtoTop.setInterpolator(new AccelerateInterpolator());
		return outtoTop;
	}		
	public static Animation inFromTopAnimation() {
		Animation inFromBottom = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromBottom.setDuration(350);
		inFromBottom.setInterpolator(new AccelerateInterpolator());
		return inFromBottom;
	}
	public static Animation outToBottomAnimation() {
		Animation outtoTop = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f
		);
		outtoTop.setDuration(350);
		outtoTop.setInterpolator(new AccelerateInterpolator());
		return outtoTop;
	}
	
	/**
	 * Reads the JSON from the circuit's own files when a circuit is given. It falls back to the
	 * asset at the same path when c is null or the circuit lookup returns null. Frames come from
	 * whichever source supplied the JSON. Bounds are centred on the origin at half the first
	 * frame's intrinsic size: a 40x30 frame gives (-20, -15, 20, 15).
	 */
	public static AnimationDrawable getCircuitAnimation(Circuit c, String circuitPath) {
		AnimationDrawable animation = new AnimationDrawable();
		
		boolean local = false;
		String jsonStr = null;
		if (c != null)
			jsonStr = Settings.getInstance().getCircuitTextFile(c, circuitPath);
		if (jsonStr == null) {
			local = true;
			jsonStr = Settings.getInstance().getAssetTextFile(circuitPath);
		}
		try {
			JSONObject jsonRoot = new JSONObject(jsonStr);
	        JSONArray jsonFrames = jsonRoot.getJSONArray("frames");
	        // The default frame time is 100 ms when the root has no "duration".
	        int duration = 100;
	        if (jsonRoot.has("duration")) {
	        	// Durations in the JSON are in seconds and are converted to milliseconds: 0.25
	        	// becomes 250.
	        	duration = (int)(jsonRoot.getDouble("duration")*1000);
	        }
	        int loop = 0;
	        if (jsonRoot.has("loop")) {
	        	loop = jsonRoot.getInt("loop");
	        }
	        // Only a "loop" value of exactly 1 plays once. A missing "loop" or any other value
	        // keeps repeating.
	        animation.setOneShot(loop == 1);
	        
	        for (int i=0; i<jsonFrames.length(); i++) {
	        	JSONObject jsonFrame = jsonFrames.getJSONObject(i);
	        	String src = jsonFrame.getString("src");
	        	
	        	// A frame's own "duration" overrides the root default, so a frame with 0.5 lasts
	        	// 500 ms.
	        	int d = duration;
	        	if (jsonFrame.has("duration"))
	        		d = (int)(jsonFrame.getDouble("duration")*1000);
	        	
	        	if (local)
	        		animation.addFrame(Settings.getDrawable(src), d);
	        	else
	        		animation.addFrame(Settings.getInstance().getCircuitDrawable(c, src), d);
	        }
	        
	        // Careful with AnimationDrawable bounds !
	        animation.setBounds(-(int)(animation.getFrame(0).getIntrinsicWidth()*.5f), -(int)(animation.getFrame(0).getIntrinsicHeight()*.5f), (int)(animation.getFrame(0).getIntrinsicWidth()*.5f), (int)(animation.getFrame(0).getIntrinsicHeight()*.5f));
		} catch (JSONException e) {
			// Any JSONException, such as a missing "frames" array or a frame without "src", makes
			// the method return null rather than a partly built animation.
			e.printStackTrace();
			animation = null;
		}
		return animation;
	}
}
