// Stand-in for the Universal Tween Engine 5.x API: exponential easing.
package aurelienribon.tweenengine.equations;

import aurelienribon.tweenengine.TweenEquation;

public class Expo {

	/** Slow start and end, fast middle: 2^(10(2t-1))/2, mirrored for the second half. */
	public static final TweenEquation INOUT = new TweenEquation() {
		@Override
		public float compute(float t) {
			if (t <= 0) {
				return 0;
			}
			if (t >= 1) {
				return 1;
			}
			if (t < 0.5f) {
				return 0.5f * (float)Math.pow(2, 20 * t - 10);
			}
			return 1 - 0.5f * (float)Math.pow(2, -20 * t + 10);
		}
	};
}
