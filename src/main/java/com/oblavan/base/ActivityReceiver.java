/*
 * Broadcast-based event channel between screens. Callers name an event with one of the action
 * constants and call fireEvent, which broadcasts it through the engine activity, or else through
 * the portal activity. A listener registers an instance with an IntentFilter for the actions it
 * wants. Each received broadcast is then forwarded as its action string plus the intent to the
 * ApplicationNotifiable, which dispatches on the string. If neither activity exists, the event is
 * silently dropped.
 */
package com.oblavan.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import common.utils.Debug;

public class ActivityReceiver extends BroadcastReceiver {

	public static final String OFFLINEMAP_INDEXES_INTENT = "com.oblavan.base.OFFLINEMAP_INDEXES_INTENT";

	public static final String MAP_RECENTER_INTENT = "com.oblavan.base.MAP_RECENTER_INTENT";

	public static final String MAP_SET_MAP_ANNOTATIONS_REGION_INTENT = "com.oblavan.base.MAP_SET_MAP_ANNOTATIONS_REGION_INTENT";

	public static final String LIBRARY_CHANGED_INTENT = "com.oblavan.base.LIBRARY_CHANGED";
	public static final String ANNOTATIONS_CHANGED_INTENT = "com.oblavan.base.ANNOTATIONS_CHANGED";

	public static final String SHOW_ENGINE_TABS_INTENT = "com.oblavan.base.SHOW_ENGINE_TABS_INTENT";

	public static final String RIDDLE_OVER_INTENT = "com.oblavan.base.RIDDLE_OVER_INTENT";
	public static final String ANSWER_OVER_INTENT = "com.oblavan.base.ANSWER_OVER_INTENT";

	public static final String GOLD_CHANGED_INTENT = "com.oblavan.base.GOLD_CHANGED";
	public static final String OBJECTS_CHANGED_INTENT = "com.oblavan.base.OBJECT_CHANGED";
	
	public static final String PLAYED_CIRCUIT_CHANGED_INTENT = "com.oblavan.base.PLAYED_CIRCUIT_CHANGED";
	
	public static final String MAP_TAB_HIDDEN_INTENT = "com.oblavan.base.MAP_TAB_HIDDEN_INTENT";
	public static final String MAP_TAB_SHOWN_INTENT = "com.oblavan.base.MAP_TAB_SHOWN_INTENT";
	
	public static final String SEARCH_CIRCUITS_REFRESH_WITH_DATA = "com.oblavan.base.SEARCH_CIRCUITS_REFRESH_WITH_DATA";

	public static final String FORCE_AUDIO_MODE_NORMAL = "com.oblavan.base.FORCE_AUDIO_MODE_NORMAL";
	
	/**
	 * Receives every matching broadcast; it is set once in the constructor.
	 */
	ApplicationNotifiable notifiable;

	public ActivityReceiver(ApplicationNotifiable notifiable) {
		this.notifiable = notifiable;
	}

	@Override
	public void onReceive(Context context, Intent _intent) {
		// Passes the action name so the listener can compare it against these constants, and the
		// intent so it can read extras.
		notifiable.event(_intent.getAction(), _intent);
	}

	public static void fireEvent(String name) {
		Debug.log("EVENTS", "fireEvent " + name);
		// Prefers the engine activity and falls back to the portal activity; either one can send
		// the broadcast.
		Activity activity = Settings.getInstance().engineActivity;
		if (activity == null) {
			activity = Settings.getInstance().portalActivity;
		}
		if (activity != null) {
			Intent intent = new Intent();
			intent.setAction(name);
			activity.sendBroadcast(intent);
		}
	}

	/**
	 * Same as fireEvent(name), but carries one integer that listeners read with
	 * getIntExtra("paramInt0", default).
	 */
	public static void fireEvent(String name, int paramInt0) {
		Debug.log("EVENTS", "fireEvent " + name + " " + paramInt0);
		Activity activity = Settings.getInstance().engineActivity;
		if (activity == null) {
			activity = Settings.getInstance().portalActivity;
		}
		if (activity != null) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("paramInt0", paramInt0);
			intent.putExtras(bundle);
			intent.setAction(name);
			activity.sendBroadcast(intent);
		}
	}
}
