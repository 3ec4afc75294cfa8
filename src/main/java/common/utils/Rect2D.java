package common.utils;

/**
 * Axis-aligned rectangle from its top-left origin and its size. Edges count as inside.
 */
public class Rect2D {

	public Point2D origin;
	public double width, height;

	public Rect2D(Point2D pOrigin, double pWidth, double pHeight) {
		origin = pOrigin;
		width = pWidth;
		height = pHeight;
	}

	public boolean contains(double x, double y) {
		return x >= origin.x && x <= origin.x + width && y >= origin.y && y <= origin.y + height;
	}

	public boolean contains(Point2D p) {
		return contains(p.x, p.y);
	}
}
