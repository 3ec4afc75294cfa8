package com.oblavan.base.gamelogic;

import android.location.Location;

/**
 * One zone of a type 16 answer: reaching location (its accuracy is the radius) unlocks riddleId,
 * plays audio (a circuit file, empty for none) and shows text.
 */
public class LocationUnlockZone {
	public Location location;
	public int riddleId;
	public String audio;
	public String text;
}
