// Stand-in for the Universal Tween Engine 5.x API: an object whose values a Tween animates.
package aurelienribon.tweenengine;

public interface Tweenable {

	/**
	 * Writes the current values of this tween type into returnValues and returns how many were written.
	 */
	int getTweenValues(int tweenType, float[] returnValues);

	void onTweenUpdated(int tweenType, float[] newValues);
}
