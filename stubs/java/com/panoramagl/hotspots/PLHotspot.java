// Stand-in for the panorama viewer library's PLHotspot: an image placed on the panorama. atv/ath are the vertical
// (90 top .. -90 bottom) and horizontal (-180 .. 180) angles of its centre, in degrees; width and height are
// fractions of the panorama's full width (360 degrees).
package com.panoramagl.hotspots;

import com.panoramagl.PLImage;

public class PLHotspot implements PLIHotspot {

	private final long identifier;
	private final PLImage image;
	private final float atv, ath, width, height;

	public PLHotspot(long identifier, PLImage image, float atv, float ath, float width, float height) {
		this.identifier = identifier;
		this.image = image;
		this.atv = atv;
		this.ath = ath;
		this.width = width;
		this.height = height;
	}

	public PLImage getImage() {
		return image;
	}

	public float getAtv() {
		return atv;
	}

	public float getAth() {
		return ath;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
