// Stand-in for the panorama viewer library's camera: the horizontal field of view, in degrees.
package com.panoramagl;

public class PLCamera {

	float fov = 90.0f;

	public void setFov(float fov) {
		this.fov = fov;
	}
}
