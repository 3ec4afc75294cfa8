/*
 * Shows one caller-supplied view as the whole content of an activity with no title bar. showView
 * parks the view in the static theView and starts the activity, and onCreate adopts it.
 * onRetainNonConfigurationInstance hands the same view object to the activity that replaces this
 * one after a configuration change.
 */
package com.oblavan.base.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import common.utils.eventLogger.EventLogger;

public class ShowViewAcitivity extends Activity {
	
	/**
	 * Implemented by views that need to know which activity is showing them.
	 */
	public static interface EnclosingActivitySettable {
		void setEnclosingActivity(Activity activity);
	}
	
	public static View theView;

	private View view;
	
	public static void showView(View v, Activity fromActivity) {
        theView = v;

		Intent intent = new Intent();
		intent.setClass(fromActivity, ShowViewAcitivity.class);
		EventLogger.getInstance().addEvent("Start ShowView");
		fromActivity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A recreated screen (e.g. turned) takes back the view of the one it replaces.
		view = getLastNonConfigurationInstance() != null ? (View) getLastNonConfigurationInstance() : theView;
		if (view instanceof EnclosingActivitySettable) {
			((EnclosingActivitySettable) view).setEnclosingActivity(this);
		}

		// A view can have only one parent, and setContentView would throw if the view were still
		// attached to the content of the activity it came from.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		setContentView(view);
		theView = null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return view;
	}

}
