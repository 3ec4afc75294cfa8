/*
 * Keeps a fragment's stack of views on a ViewFlipper. push adds a view and flips forward;
 * backToIndex flips back to a lower index and drops views between the target and the last child.
 * topLevel records the settled index: without animation it is set at once, with animation from the
 * animation-end listener, so isStable is false mid-transition. A view pushed before the flipper
 * exists is held in _startingView until checkStartngView pushes it. After each push and back, the
 * navigation bar saved by initNavBar is refreshed through the updateNavBarButtons hook.
 */
package com.oblavan.base;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.oblavan.base.components.NavBarView;

import common.utils.animations.AnimationHelper;

import java.util.HashMap;

public class FlipperFragment extends JDPFragment {

	protected ViewFlipper flipper;
	
	protected int topLevel;
	protected boolean flipperAnimating = false;
	protected HashMap<View,ImageView> tmpAnimationImageViews = new HashMap<View,ImageView>();

	/**
	 * Set by initNavBar; until then updateNavBarButtons() does nothing.
	 */
	NavBarView _navBar;
	@Override
	public void initNavBar(NavBarView navBar) {
		super.initNavBar(navBar);
		
		_navBar = navBar;
	}
	
	/**
	 * Empty hook for subclasses, called after every push and every successful backToIndex.
	 */
	protected void updateNavBarButtons(NavBarView navBar) {};
	
	public void updateNavBarButtons() {
		if (_navBar != null)
			updateNavBarButtons(_navBar);
	}
	
	protected void updateTopLevel()
	{
		// Example: 3 children with child 0 displayed gives removeCount 2, so indexes 1 and 2 are
		// freed and removed.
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
		// False while a flip has moved the displayed child but topLevel has not caught up, e.g.
		// during an animated push.
		return flipper.getDisplayedChild() == topLevel;
	}
	
	public boolean isFlipperAnimating()
	{
		return flipperAnimating;
	}
	
	protected void freeTmpAnimationImageView(View v) {
		// Detaches the snapshot, recycles its bitmap and drops the entry; views without an entry
		// are ignored.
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

		// Any earlier snapshot on this view is freed first, so only one is kept per view.
		freeTmpAnimationImageView(view);

		ImageView v = new ImageView(getActivity());
		v.setImageBitmap(bitmap);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		v.setLayoutParams(lp);
		v.setScaleType(ImageView.ScaleType.CENTER_CROP);

		view.addView(v);
		tmpAnimationImageViews.put(view, v);
	}

	protected void checkStartngView()
	{
		// Pushes the held view without animation and clears it so it is added once; only the last
		// view held before the flipper existed is kept.
		if (_startingView != null)
		{
			push(_startingView, false);
			_startingView = null;
		}
	}
	
	protected View _startingView = null;
	public void push(View addView, boolean animated)
	{
		// flipper pas encore cree : la vue sera ajoutee par checkStartngView
		if (flipper == null)
		{
			// Only this one view is remembered; a later call before the flipper exists replaces
			// it.
			_startingView = addView;
			return;
		}
		
		addView.setClickable(true);
		View curView = flipper.getCurrentView();
		// The outgoing view stops taking clicks while the new one slides in.
		if (curView != null) curView.setClickable(false);
		flipper.addView(addView);
		
		if (animated) {
 			flipperAnimating = true;
 			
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
			
			// Example: 4 children, target 0, so two views at index 1 are removed, leaving the last
			// view at index 1, from which showPrevious flips back to 0.
			if (flipper.getChildCount() >  backToIndex + 2)
			{
				flipper.removeViews(backToIndex + 1, flipper.getChildCount() - (backToIndex + 2));
				flipper.setDisplayedChild(backToIndex + 1);
			}
				
			flipper.showPrevious();

			curView = flipper.getCurrentView();
			// The view now displayed takes clicks again.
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
}
