// Stand-in for the panorama viewer library's CGPoint: a point on the screen, in pixels.
package com.panoramagl.ios.structs;

public class CGPoint {

	public float x, y;

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
