// Stand-in for the panorama viewer library's PLPosition: a point of the 3D scene (here the unit direction tapped:
// y up, z straight ahead at horizontal angle 0).
package com.panoramagl.structs;

public class PLPosition {

	public float x, y, z;

	public PLPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
