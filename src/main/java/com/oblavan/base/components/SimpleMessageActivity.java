/*
 * Shows a text message full screen in a SimpleMessageFragment. The message travels as the
 * "message" extra of the intent built by getShowMessageIntent. showMessage starts that intent from
 * the engine activity held in Settings.
 */
package com.oblavan.base.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.oblavan.base.JDPActivity;
import com.oblavan.base.Settings;

import common.utils.eventLogger.EventLogger;

public class SimpleMessageActivity extends JDPActivity {
	
	public static Intent getShowMessageIntent(Context ctx, String msg) {
        Intent intent = new Intent();
        intent.setClass(ctx, SimpleMessageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("message", msg);  
		intent.putExtras(bundle);
		return intent;
	}
	
	/**
	 * Settings must hold an engine activity here; it is both the intent's context and the activity
	 * that starts it.
	 */
	public static void showMessage(String msg) {
		EventLogger.getInstance().addEvent("Start SimpleMessage");
		Settings.getInstance().engineActivity.startActivity(getShowMessageIntent(Settings.getInstance().engineActivity, msg));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The message stays empty when the intent has no extras; a bundle without the key yields
		// null instead.
		String message = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null) {
        	message = getIntent().getExtras().getString("message");
        }
		fragment = new SimpleMessageFragment(message);
		this.addFragment(android.R.id.content, fragment, "");
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	}
	
}
