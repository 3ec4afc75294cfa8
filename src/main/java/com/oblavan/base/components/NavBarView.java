/*
 * Horizontal navigation bar built from an inflated layout: a back button, a menu button, a title,
 * and left and right containers for extra buttons. Once built, the constructor hands the bar to
 * its owner's initNavBar. The owner is a JDPActivity context, or a JDPFragment found through a tag
 * starting with "Fragment". Owners then configure the bar through the public show, hide and add
 * methods. Back clicks reach the activity as a BACK key event first, and go to onBackPressed only
 * when that is not handled; menu clicks open the options menu. Extra buttons carry tags, so later
 * adds can reuse them instead of stacking duplicates.
 */
package com.oblavan.base.components;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.JDPFragment;
import com.oblavan.base.Settings;

import common.utils.GUIUtils;
import common.utils.MeasureUtils;

import java.util.ArrayList;

public class NavBarView extends LinearLayout
{
	@Override
	protected void onAttachedToWindow() {
		
		super.onAttachedToWindow();
		
		// Overrides whatever height the layout gave the bar with NAV_BAR_HEIGHT, converted from
		// dip to pixels.
		ViewGroup.LayoutParams params = this.getLayoutParams();
  		params.height = MeasureUtils.dipToPixel(AppManager.NAV_BAR_HEIGHT);
  		this.setLayoutParams(params);
	}
	
	
	
	protected LinearLayout leftButtons;
	protected LinearLayout rightButtons;
	protected TextView title;
	protected ImageButton back;
	protected ImageButton menu;
	
	public NavBarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		// Swallows clicks on the bar itself
		this.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			}
		});
		
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot true, so the layout's views become children of this bar and
		// the lookups below find them.
		inflater.inflate(Settings.getLayoutId("jdp_navbar"), this, true);
		
		int resID = Settings.getStringId("jdp_nav_bar_bg_color");
		String bgColor = "#FFFFFF";
		// A zero id means the string resource is absent, and the bar stays white. A value that is
		// found must be a color string that Color.parseColor accepts.
		if (resID != 0)
		{
			bgColor = Settings.getString(resID);
		}
		
		this.setBackgroundColor(Color.parseColor(bgColor));
		
		
		leftButtons = (LinearLayout)this.findViewById(Settings.getResourceId("jdp_navbarleftbuttons"));
		rightButtons = (LinearLayout)this.findViewById(Settings.getResourceId("jdp_navbarrightbuttons"));
		title = (TextView)this.findViewById(Settings.getResourceId("jdp_navbartitle"));
		back = (ImageButton)this.findViewById(Settings.getResourceId("jdp_navbarback"));
		// Back and menu buttons are made square, NAV_BAR_BUTTONS_HEIGHT dip on each side. Views
		// added later with the -666 size copy the back button's size.
		ViewGroup.LayoutParams params = back.getLayoutParams();
		params.height = MeasureUtils.dipToPixel(AppManager.NAV_BAR_BUTTONS_HEIGHT);
		params.width = params.height;
		back.setLayoutParams(params);
		back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				NavBarView.this.back();
			}
		});
		menu = (ImageButton)this.findViewById(Settings.getResourceId("jdp_navbarmenu"));
		params = menu.getLayoutParams();
		params.height = MeasureUtils.dipToPixel(AppManager.NAV_BAR_BUTTONS_HEIGHT);
		params.width = params.height;
		menu.setLayoutParams(params);
		menu.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				NavBarView.this.menu();
			}
		});
		
		// This runs last, once every child field is set, because the owner's initNavBar may call
		// any of the show, hide and add methods.
		if (context instanceof JDPActivity)
			((JDPActivity)context).initNavBar(this);
		else
		{
			Object tag = this.getTag();
			
			if (tag != null && tag instanceof String)
			{
				String tagStr = (String)tag;
				
				// The tag comes from the layout attributes. The fragment must already be
				// registered with the activity's fragment manager under that same tag; otherwise
				// no owner setup happens.
				if (tagStr.startsWith("Fragment") && context instanceof Activity)
				{
					Fragment fragment = ((Activity) context).getFragmentManager().findFragmentByTag(tagStr);
					if (fragment != null && fragment instanceof JDPFragment)
						((JDPFragment)fragment).initNavBar(this);
				}
			}
		}
	}
	
	protected Activity getActivity()
	{
		// Returns null when the bar lives in a non-activity context, which makes back and menu
		// clicks do nothing.
		return (getContext() instanceof Activity) ? (Activity) getContext() : null;
	}
	
	protected void back()
	{
		Activity activity = this.getActivity();
		
		if (activity != null)
		{
			// The synthetic key lets the activity's onKeyDown handle back itself, as
			// MediaPlayerActivity does by finishing. Only a false result falls back to the default
			// back behavior.
			if (!activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
			{
				activity.onBackPressed();
			}
		}
	}
	
	public void setCustomBackgroundDrawable(Drawable drawable)
	{
		// Below API 16, setBackground is not available, so the call is skipped and the background
		// is unchanged.
		if (Build.VERSION.SDK_INT >= 16)
		{
			this.setBackground(drawable);
		}
	}

	
	protected void menu()
	{
		Activity activity = this.getActivity();
		
		if (activity != null)
			activity.openOptionsMenu();
	}
	
	public void hideMenuButton()
	{
		menu.setVisibility(View.GONE);
	}
	
	public void showMenuButton()
	{
		menu.setVisibility(View.VISIBLE);
	}
	
	public void hideBackButton()
	{
		back.setVisibility(View.GONE);
	}
	
	public void showBackButton()
	{
		back.setVisibility(View.VISIBLE);
	}
	
	public void updateBackImage(Drawable d)
	{
		back.setImageDrawable(d);
	}
	
	public void showButtonWithTag(String tag, boolean show)
	{
		int visibility = show ? View.VISIBLE : View.GONE;
		
		View v = this.getFirstButtonWithTag(tag);
		
		if (v != null)
			v.setVisibility(visibility);
	}
	
	/**
	 * Searches the left container before the right, so a tag used on both sides resolves to the
	 * left button. Returns null when neither container has it.
	 */
	public View getFirstButtonWithTag(String tag)
	{
		View v = null;
		{
			ArrayList<View> views = GUIUtils.getViewsByTag(leftButtons, tag);
			
			if (views.size() > 0)
				v = views.get(0);
			else
			{
				views = GUIUtils.getViewsByTag(rightButtons, tag);
				if (views.size() > 0)
					v = views.get(0);
			}
		}
		
		return v;
	}
	
	/**
	 * With a tag, an existing button carrying it is reused: it is made visible, given the new
	 * drawable and listener, and returned without adding a view. That view must be an ImageButton.
	 * Otherwise a new button is created, tagged, and sized like the back button.
	 */
	public ImageButton addImageButton(Drawable drawable, View.OnClickListener clickListener, boolean left, boolean insert, String tag)
	{
		ImageButton ret = null;
		
		if (tag != null)
		{
			View v = this.getFirstButtonWithTag(tag);
			
			if (v != null)
			{
				ret = (ImageButton)v;
				v.setVisibility(View.VISIBLE);
				if (((ImageButton)v).getDrawable() != drawable)
					((ImageButton)v).setImageDrawable(drawable);
				v.setOnClickListener(clickListener);
				
				return ret;
			}
		}
		
		
		ret = new ImageButton(this.getContext());
		
		if (tag != null)
			ret.setTag(tag);
		
		ret.setImageDrawable(drawable);
		ret.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ret.setScaleType(ImageView.ScaleType.FIT_XY);
		if (Build.VERSION.SDK_INT >= 16)
		{
		// getAdjustViewBounds exists only from API 16, hence the guard. The new button follows the
		// back button's setting.
		ret.setAdjustViewBounds(back.getAdjustViewBounds());
		}
		ret.setPadding(0,0,0,0);
		ret.setOnClickListener(clickListener);
		ret.setBackgroundColor(Color.TRANSPARENT);
		// Passing -666 for both sizes copies the back button's width and height.
		if (left)
			addViewOnTheLeft(ret, -666, -666, insert);
		else
			addViewOnTheRight(ret, -666, -666, insert);
		return ret;
	}
	
	public void addViewOnTheLeft(View v, int width, int height, boolean insert)
	{
		addViewOnTheLeft(v, width, height, 0, 0, insert);
	}
	
	// -666 as width or height means "same as the back button"
	public void addViewOnTheLeft(View v, int width, int height, int marginTop, int marginBottom, boolean insert)
	{
		// The -666 sentinel is replaced by the back button's pixel size. Any other value,
		// including MATCH_PARENT or WRAP_CONTENT, goes straight into the layout params.
		width = width == -666 ? back.getLayoutParams().width : width;
		height = height == -666 ? back.getLayoutParams().height : height;
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.gravity = Gravity.CENTER_VERTICAL;
		int hMargin = MeasureUtils.dipToPixel(10);
		// A 10 dip margin goes on the view's left side only; top and bottom margins come from the
		// caller.
		params.setMargins(hMargin, marginTop, 0, marginBottom);
		v.setLayoutParams(params);
		
		// With insert, the view goes first in the left container; otherwise it is appended.
		if (insert)
			leftButtons.addView(v, 0);
		else
			leftButtons.addView(v);
	}
	

	public void addViewOnTheRight(View v, int width, int height, boolean insert)
	{
		addViewOnTheRight(v, width, height, 0, 0, insert);
	}
	
	// -666 as width or height means "same as the back button"
	public void addViewOnTheRight(View v, int width, int height, int marginTop, int marginBottom, boolean insert)
	{
		width = width == -666 ? back.getLayoutParams().width : width;
		height = height == -666 ? back.getLayoutParams().height : height;
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.gravity = Gravity.CENTER_VERTICAL;
		int hMargin = MeasureUtils.dipToPixel(10);
		// Mirror of the left side: the 10 dip margin sits on the view's right.
		params.setMargins(0, marginTop, hMargin, marginBottom);
		v.setLayoutParams(params);
		
		// The insert flag works the reverse of the left side: true appends to the end of the right
		// container, and false puts the view at index 0.
		if (insert)
			rightButtons.addView(v);
		else
			rightButtons.addView(v, 0);
	}
}
