package com.oblavan.argame.engine;

/**
 * One touch on a target, in the target's own coordinates: 0..1, origin at the top left, y down.
 */
public class TargetTap {

	public int target_index;
	public float x;
	public float y;

	public TargetTap(int target_index, float x, float y) {
		this.target_index = target_index;
		this.x = x;
		this.y = y;
	}
}
