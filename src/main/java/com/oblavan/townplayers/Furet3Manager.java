/*
 * Singleton that exchanges objects with the server for Furet3 games. After init, a one-shot
 * 60-second timer runs tick. If a Furet3 game is being played with a positive player id, a
 * confirmed player and an open riddles activity, tick sends the controller's pending objects to
 * Furet3WebServices; otherwise it just reschedules. The service answers through
 * requestForObjectsResult and requestForObjectsCompleted, and the latter schedules the next tick.
 */
package com.oblavan.townplayers;

import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.townplayers.api.Furet3WebServices;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Furet3Manager {
	
	private boolean inited = false;
	Timer tickTimer;
	
	private final static Furet3Manager INSTANCE = new Furet3Manager();

	private Furet3Manager() {}
	public static Furet3Manager getInstance() {
		return INSTANCE;
	}
	
	
	public void init() {
		// Only the first call starts the timer; later calls do nothing.
		if (!inited) {
			inited = true;
			scheduleNextTick();
		}
	}
	
	
	protected void scheduleNextTick() {
		// Cancelling any earlier timer keeps at most one pending tick.
		if (tickTimer != null) {
			tickTimer.cancel();
			tickTimer.purge();
			tickTimer = null;
		}
		
		tickTimer = new Timer();
		tickTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				tick();
			}
		}, 60000);
	}
	
	protected void tick() {
		// The timer has already fired; cancelling it ends its background thread.
		if (tickTimer != null) {
			tickTimer.cancel();
			tickTimer.purge();
			tickTimer = null;
		}
		
		if (isCurrentGameFuret3AndCanRunRequest()) {
			final Circuit circuit = Settings.getInstance().playedCircuit;
			requestForObjects(circuit.controller.f3RemoteObjectsToSend, 0);
		}
		else {
			scheduleNextTick();
		}
	}
	
	protected boolean isCurrentGameFuret3AndCanRunRequest() {
		boolean result = false;
		
		if (Settings.getInstance().playedCircuit != null) {
			final Circuit circuit = Settings.getInstance().playedCircuit;
			
			if (circuit.controller.isFuret3() && circuit.controller.f3PlayerId > 0 && Settings.getInstance().riddlesActivity != null &&
					circuit.controller.f3PlayerConfirmed > 0) {
				result = true;
			}
		}
	
		return result;
	}
	
	
	protected ArrayList<BagObject> currentlySentObjects;
	/**
	 * With ack 0 the objects are remembered as being sent; with ack 1 the list stays empty, so
	 * that request's result marks nothing sent.
	 */
	protected void requestForObjects(final ArrayList<BagObject> objects, int ack) {
		currentlySentObjects = new ArrayList<BagObject>();
		
		if (ack == 0) {
			for (final BagObject o : objects) {
				currentlySentObjects.add(o);
			}
		}
		
		Furet3WebServices.requestForObjects(Settings.getInstance().playedCircuit, objects, ack);
	}
	public void requestForObjectsResult(final Circuit circuit, final ArrayList<BagObject> objects, final String response) {
		// Only an empty response counts as success; any other text leaves the objects unmarked.
		if (response.length() == 0) {
			for (final BagObject o : currentlySentObjects) {
				circuit.controller.f3SentObject(o);
			}
			
			// For example, two received objects are handed to the controller, then acknowledged
			// with ack 1.
			if (objects.size() > 0 && Settings.getInstance().playedCircuit == circuit && isCurrentGameFuret3AndCanRunRequest()) {
				circuit.controller.f3ReceivedObjects(objects);
				
				requestForObjects(objects, 1);
			}
		}
	}
	public void requestForObjectsCompleted(final Circuit circuit) {
		scheduleNextTick();
	}
}
