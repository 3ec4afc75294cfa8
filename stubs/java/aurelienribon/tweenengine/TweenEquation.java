// Stand-in for the Universal Tween Engine 5.x API: an easing curve.
package aurelienribon.tweenengine;

public abstract class TweenEquation {

	/**
	 * The eased fraction of the change at time fraction t (both 0 at the start and 1 at the end).
	 */
	public abstract float compute(float t);
}
