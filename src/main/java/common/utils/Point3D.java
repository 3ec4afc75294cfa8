/*
 * Mutable triple of double coordinates, defaulting to the origin.
 */
package common.utils;

public class Point3D {
	public double x,y,z;

	public Point3D(double pX, double pY, double pZ) {
		x = pX;
		y = pY;
		z = pZ;
	}
	
	public Point3D() {
		x = 0D;
		y = 0D;
		z = 0D;
	}
	
}
