/*
 * Mutable pair of double coordinates, defaulting to the origin, with a NaN check.
 */
package common.utils;

public class Point2D {

	public double x,y;
	
	public Point2D(double pX, double pY) {
		x = pX;
		y = pY;
	}
	
	public Point2D() {
		x = 0D;
		y = 0D;
	}
	
	public boolean isNan(){
		return (Double.isNaN(x)||Double.isNaN(y));
	}

	public String toString() {
		return "Point2D("+x+","+y+")";
	}
	
}
