package com.oblavan.base;

import android.content.Intent;

/**
 * Receives the broadcasts an ActivityReceiver forwards: the action name and the intent itself.
 */
public interface ApplicationNotifiable {
	public void event(String eventName, Intent intent);
}
