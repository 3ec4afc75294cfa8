/*
 * Keeps an activity-level stack of views on a ViewFlipper. push adds a view and flips forward;
 * backToIndex flips back and drops views between the target and the last child. topLevel records
 * the index the stack settled on. With animation, updateTopLevel runs from the animation-end
 * listener, so isStable stays false until the transition ends; without animation it runs at once.
 * updateTopLevel also removes views above topLevel and frees the snapshot images that
 * setAnimationBitmapBeforeAnimation lays over RelativeLayout children.
 */
package com.oblavan.base;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import common.utils.animations.AnimationHelper;

import java.util.HashMap;

public class FlipperActivity extends JDPActivity {

	protected ViewFlipper flipper;
	
	protected int topLevel;
	protected boolean flipperAnimating = false;
	/**
	 * Maps a RelativeLayout child to the snapshot ImageView laid over it; each entry's bitmap is
	 * recycled when freed.
	 */
	protected HashMap<View,ImageView> tmpAnimationImageViews = new HashMap<View,ImageView>();

	protected void updateTopLevel()
	{
		// Example: 5 children with child 2 displayed gives removeCount 2, so indexes 3 and 4 are
		// freed, then removed, and finally the top view's own snapshot is freed.
		topLevel = flipper.getDisplayedChild();

		// si besoin nettoyage des vues actuelles au dessus de la toplevel
		if (topLevel < flipper.getChildCount() - 1)
		{
			int removeCount = flipper.getChildCount() - (topLevel + 1);
			for (int i = 0; i < removeCount; i++) {
				View v = flipper.getChildAt(topLevel + 1 + i);
				freeTmpAnimationImageView(v);
			}

			flipper.removeViews(topLevel + 1, removeCount);
		}

		freeTmpAnimationImageView(flipper.getChildAt(topLevel));
	}

	public boolean isStable()
	{
		return flipper.getDisplayedChild() == topLevel;
	}
	
	public boolean isAnimating()
	{
		return flipperAnimating;
	}
	
	protected void freeTmpAnimationImageView(View v) {
		// Only RelativeLayouts with an entry are handled: the image is detached, its bitmap
		// recycled and the entry dropped, so that bitmap must not be drawn afterwards.
		if (v instanceof RelativeLayout) {
			RelativeLayout rL = (RelativeLayout) v;
			if (tmpAnimationImageViews.containsKey(rL)) {
				ImageView iV = tmpAnimationImageViews.get(rL);

				ViewParent vP = iV.getParent();
				if (vP != null) {
					((ViewGroup) vP).removeView(iV);
				}

				Bitmap bitmap = ((BitmapDrawable) iV.getDrawable()).getBitmap();
				bitmap.recycle();

				tmpAnimationImageViews.remove(rL);
			}
		}

	}

	protected void setAnimationBitmapBeforeAnimation(RelativeLayout view,
			Bitmap bitmap) {

		// Freeing first keeps a second call on the same view from leaving the earlier image and
		// bitmap behind.
		freeTmpAnimationImageView(view);

		ImageView v = new ImageView(this);
		v.setImageBitmap(bitmap);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		v.setLayoutParams(lp);
		v.setScaleType(ImageView.ScaleType.CENTER_CROP);

		view.addView(v);
		tmpAnimationImageViews.put(view, v);
	}

	public void push(View addView, boolean animated)
	{
		// The incoming view becomes clickable and the outgoing one does not, so taps during the
		// flip reach only the new view.
		addView.setClickable(true);
		View curView = flipper.getCurrentView();
		if (curView != null) curView.setClickable(false);
		flipper.addView(addView);
		
		if (animated) {
 			flipperAnimating = true;
 			
			// The in-animation's end marks the push finished and settles topLevel.
			flipper.setInAnimation(AnimationHelper.inFromRightAnimation());
			flipper.setOutAnimation(AnimationHelper.outToLeftAnimation());
			
			// pour le détecter la fin de l'animation
			flipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) { }
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation anim) {
					flipperAnimating = false;
					updateTopLevel();
				}
			});
		}
		else
		{
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
		}

		flipper.showNext();

		if (!animated)
		{
			updateTopLevel();			
		}
		
		updateNavBarButtons();
	}

	public boolean canPop()
	{
		return flipper.getDisplayedChild() > 0;
	}
	
	public boolean pop(boolean animated)
	{
		// False at index 0, where there is nothing to pop.
		return (canPop() && backToIndex(flipper.getDisplayedChild() - 1, animated));
	}
	
	public boolean root(boolean animated)
	{
		return backToIndex(0, animated);
	}
	
	public boolean backToIndex(int backToIndex, boolean animated)
	{
		// Returns false unless the displayed child is above the target.
		if (flipper.getDisplayedChild() > backToIndex)
		{
			View curView = flipper.getCurrentView();
			if (curView != null) curView.setClickable(false);

			if (animated) {
	 			flipperAnimating = true;
	 			
				flipper.setInAnimation(AnimationHelper.inFromLeftAnimation());
				flipper.setOutAnimation(AnimationHelper.outToRightAnimation());
				
				// pour le détecter la fin de l'animation
				flipper.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) { }
					
					@Override
					public void onAnimationRepeat(Animation animation) { }
					
					@Override
					public void onAnimationEnd(Animation anim) {
						flipperAnimating = false;
						updateTopLevel();
					}
				});
			}
			else
			{
				flipper.setInAnimation(null);
				flipper.setOutAnimation(null);
			}
			
			// Example: 5 children, target 1, so two views at index 2 are removed, the former last
			// view becomes index 2 and is displayed, and showPrevious flips one step to index 1.
			if (flipper.getChildCount() >  backToIndex + 2)
			{
				flipper.removeViews(backToIndex + 1, flipper.getChildCount() - (backToIndex + 2));
				flipper.setDisplayedChild(backToIndex + 1);
			}
				
			flipper.showPrevious();

			curView = flipper.getCurrentView();
			if (curView != null) curView.setClickable(true);
			
			if (!animated)
			{
				updateTopLevel();			
			}
			
			updateNavBarButtons();
			return true;
		}
		
		return false;
	}

	@Override
	public void openOptionsMenu() {
	    Configuration config = getResources().getConfiguration();
	    // Screen-size values above 3, the value of SCREENLAYOUT_SIZE_LARGE (such as XLARGE), are
	    // reported as LARGE only while the superclass opens the menu, then restored.
	    if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > 3) {
	        int originalScreenLayout = config.screenLayout;
	        config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
	        super.openOptionsMenu();
	        config.screenLayout = originalScreenLayout;
	    } else {
	        super.openOptionsMenu();
	    }
	}
}
