package common.utils;

public class M
{
	// Shorthand for MeasureUtils.dipToPixel
	public static int d( float dp ) {
		// Rounds to the nearest pixel; MeasureUtils.init must run first.
		return MeasureUtils.dipToPixel( dp );
	}
}
