package com.oblavan.base.gamelogic;

import android.graphics.drawable.Drawable;

/**
 * One row of the rewards list: its text, an optional icon and the object it opens (-1 for the
 * closing row). The list shows toString.
 */
public class RewardItem {
	public String text;
	public Drawable drawable;
	public int objectID;

	public RewardItem(String text, Drawable drawable, int objectID) {
		this.text = text;
		this.drawable = drawable;
		this.objectID = objectID;
	}

	@Override
	public String toString() {
		return text;
	}
}
