/*
 * A Point2D carrying an integer ID; the ID-only constructor places it at the origin.
 */
package com.oblavan.base.gamelogic;

import common.utils.Point2D;

public class PointID extends Point2D {
	public int ID = -1;
	public PointID(int pID) {
		super();
		ID = pID;
		this.y = this.x = 0;
	}
	
	public PointID(int pID, double X, double Y) {
		super();
		ID = pID;
		this.x = X;
		this.y = Y;
	}
}
