/*
 * Wraps one circuit summary for the UI and chooses a play or a download label, icon and click
 * action from whether the circuit is owned and downloaded when the call is made. Downloads run
 * asynchronously with this object as the callback. A non-null result replaces the summary with the
 * full circuit, broadcasts a library-change intent and launches the game.
 */
package com.oblavan.base.gamelogic;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitDownloader;

import common.utils.eventLogger.EventLogger;

public class CircuitActions  implements CircuitDownloader.ResultCircuit{
	public CircuitShort	circuit;
	/**
	 * Passed unchanged to every CircuitDownloader this object creates.
	 */
	int fromPlayerId = -1;
	
	public CircuitActions(CircuitShort c, int fromId) {
		circuit = c;
		fromPlayerId = fromId;
	}
	
	public String getActionText() {
		String result = "";
		
		if (Settings.getInstance().isCircuitOwnedAndDownloaded(this.circuit.ID))
			result = Settings.getString("jdp_Play");
		else
			result = Settings.getString("jdp_Download");
		return result;
	}
	
	/**
	 * asCell picks the cell-sized button over the circuit-screen one.
	 */
	public Drawable getActionDrawable(boolean asCell) {
		Drawable result;
		if (Settings.getInstance().isCircuitOwnedAndDownloaded(this.circuit.ID))
			result = asCell ? Settings.getDrawable("jdp_cellplaybutton") : Settings.getDrawable("jdp_circuitplaybutton");
		else
			result = asCell ? Settings.getDrawable("jdp_celldownloadbutton") : Settings.getDrawable("jdp_circuitdownloadbutton");
		return result;
	}
	
	public void actionPlay() {
		EventLogger.getInstance().addEvent("Launch game : " + circuit.ID);
		Settings.getInstance().launchGame(this.circuit.ID, null, false);
	}
	
	/**
	 * Differs from actionDownload only in the logged text and in passing mode value 2 instead of
	 * 1.
	 */
	public void actionRestart() {
		EventLogger.getInstance().addEvent("Restart download : " + circuit.ID);
		CircuitDownloader downloader = 
				new CircuitDownloader(Settings.getInstance().applicationContext,
						circuit.ID, circuit.test, fromPlayerId);
		downloader.asyncCircuitDownload(Settings.getInstance().topActivity(), 2, this);
	}
	
	public void actionDownload() {
		EventLogger.getInstance().addEvent("Download game : " + circuit.ID);
		CircuitDownloader downloader = 
				new CircuitDownloader(Settings.getInstance().applicationContext,
						circuit.ID, circuit.test, fromPlayerId);
		downloader.asyncCircuitDownload(Settings.getInstance().topActivity(), 1, this);
	}
	
	@Override
	public void resultCircuit(Circuit c) {
		if (c != null) {
			circuit = c;
			//inform about update
			{
	    		Intent intent = new Intent();
				intent.setAction("com.oblavan.base.LIBRARY_CHANGED");
	    		Settings.getInstance().topActivity().sendBroadcast(intent);
			}
			
			actionPlay();
		}
	}
	
	/**
	 * The ownership check runs at click time, so the same listener downloads the circuit first and
	 * plays it on a later click.
	 */
	public View.OnClickListener getActionClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if (Settings.getInstance().isCircuitOwnedAndDownloaded(circuit.ID))
						actionPlay();
					else
						actionDownload();
				}
		};
	}

	
}
