// Stand-in for the cocos2d-x Java glue's Cocos2dxActivity (the project's customised fork): the host activity of a
// native cocos2d-x game. It is a JDPActivity (nav bar, help button) and receives the app's broadcasts. Subclasses
// start their native game in cocos2dxInit, which the surface view calls once it is laid out and has a size.
package org.cocos2dx.lib;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.JDPActivity;

public class Cocos2dxActivity extends JDPActivity implements ApplicationNotifiable {

	protected ActivityReceiver receiver;
	protected String packageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The package whose files the game reads.
	 */
	protected void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Creates the receiver and registers it for the end of the riddle. Subclasses call it (it is not called
	 * here) and unregister the receiver themselves.
	 */
	protected void registerReceiver() {
		receiver = new ActivityReceiver(this);
		registerReceiver(receiver, new IntentFilter(ActivityReceiver.RIDDLE_OVER_INTENT));
	}

	/**
	 * The riddle is over: the game closes.
	 */
	public void event(String eventName, Intent intent) {
		if (ActivityReceiver.RIDDLE_OVER_INTENT.equals(eventName)) {
			finish();
		}
	}

	/**
	 * The game's surface is ready, width x height pixels.
	 */
	public void cocos2dxInit(int width, int height) {
	}
}
