package common.utils;

/* Represents a point on the Earth in latitude/longitude coordinates */
public class PointLocation {

	public double latitude,longitude;
	
	public static double EARTH_RADIUS = 6371000; // meters
	
	public PointLocation(double lat, double lon) {
		latitude = lat;
		longitude = lon;
	}
	
	/* Converts the latitude/longitude in Mercator projection coordinates */
	public Point3D toPoint3D() {
		// latitude and longitude in degrees   
		double mapWidth = 200D ; // mercator projection
		double mapHeight = 100D; // mercator projection
		// Longitude -180..180 maps to x 0..200. For example, longitude 0 gives x = 100.
		double x = (longitude+180.0d)*(mapWidth/360.0d);       
		double latRad = latitude*Math.PI/180.0d;    
		// get y value     
		double mercN = Math.log(Math.tan((Math.PI/4.0d)+(latRad/2.0d)));     
		// Latitude 0 gives mercN = 0, so y = 50. As latitude nears ±90, y grows without bound.
		double y = (mapHeight/2.0d)-(mapWidth*mercN/(2.0d*Math.PI));  
		// z is always 1.
		return new Point3D(x,y,1D);
	}
	
}
