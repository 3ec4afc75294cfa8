/*
 * Displays one message in a flipper fragment whose layout holds a large text view. The text comes
 * in through the fragment arguments and is put into the view in onActivityCreated, once
 * onCreateView has inflated the layout. AppManager flags decide whether the options and
 * riddles-list nav bar buttons appear.
 */
package com.oblavan.base.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.oblavan.base.AppManager;
import com.oblavan.base.EngineFlipperFragment;
import com.oblavan.base.Settings;

public class SimpleMessageFragment extends EngineFlipperFragment {

	/**
	 * Filled from the arguments in onActivityCreated and empty until then.
	 */
	String message = "";
	
	public SimpleMessageFragment() {
	}

	public SimpleMessageFragment(String msg) {
		// Kept in the arguments, read when the view is built: a recreated activity rebuilds the fragment with the
		// constructor above, and the fragment manager hands it the same arguments.
		Bundle args = new Bundle();
		args.putString("message", msg);
		setArguments(args);
	}
	
	@Override
	public boolean canShowNavBarRiddlesList() {
		return AppManager.SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP;
	}
	
	public boolean canShowNavBarOptions() {
		return AppManager.SHOW_NAVBAR_OPTIONS_BUTTON_IN_MAP;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(Settings.getLayoutId("jdp_message"), container, false);
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Binds the base fragment's flipper field to this layout's message flipper.
		flipper = (ViewFlipper)getView().findViewById(Settings.getResourceId("jdp_messageflipper"));
		TextView bigMessage = (TextView)getView().findViewById(Settings.getResourceId("jdp_bigmessage"));
		message = getArguments().getString("message");
		bigMessage.setText(message);	
	}
}
