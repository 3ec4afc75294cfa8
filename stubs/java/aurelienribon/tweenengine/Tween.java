// Stand-in for the Universal Tween Engine 5.x API: moves a Tweenable's values from what they are when the tween
// starts to the target values, over a duration in milliseconds, along an easing equation. Finished tweens go back
// to a pool for reuse when pooling is enabled.
package aurelienribon.tweenengine;

import java.util.ArrayList;

public class Tween {

	private static boolean poolEnabled = false;
	private static final ArrayList<Tween> pool = new ArrayList<Tween>();

	private Tweenable target;
	private int tweenType;
	private int durationMs;
	private TweenEquation equation;
	private float[] targetValues = new float[0];
	private float[] startValues = new float[0];
	private float[] values = new float[0];
	private int valueCount;
	private long elapsedMs;
	private boolean started;
	private boolean finished;

	public static void setPoolEnabled(boolean enabled) {
		poolEnabled = enabled;
		if (!enabled) {
			synchronized (pool) {
				pool.clear();
			}
		}
	}

	public static Tween to(Tweenable target, int tweenType, int durationMs, TweenEquation equation) {
		Tween tween = null;
		if (poolEnabled) {
			synchronized (pool) {
				if (!pool.isEmpty()) {
					tween = pool.remove(pool.size() - 1);
				}
			}
		}
		if (tween == null) {
			tween = new Tween();
		}
		tween.target = target;
		tween.tweenType = tweenType;
		tween.durationMs = durationMs;
		tween.equation = equation;
		tween.targetValues = new float[0];
		tween.elapsedMs = 0;
		tween.started = false;
		tween.finished = false;
		return tween;
	}

	public Tween target(float... targetValues) {
		this.targetValues = targetValues.clone();
		return this;
	}

	public Tween addToManager(TweenManager manager) {
		manager.add(this);
		return this;
	}

	boolean isFinished() {
		return finished;
	}

	/**
	 * Advances the tween; the start values are read on its first update.
	 */
	void update(long deltaMs) {
		if (finished) {
			return;
		}
		if (!started) {
			started = true;
			int size = Math.max(16, targetValues.length);
			startValues = new float[size];
			values = new float[size];
			valueCount = Math.min(target.getTweenValues(tweenType, startValues), targetValues.length);
		}
		elapsedMs += deltaMs;
		float t = durationMs <= 0 ? 1 : Math.min(1f, (float)elapsedMs / durationMs);
		float f = equation != null ? equation.compute(t) : t;
		for (int i = 0; i < valueCount; i++) {
			values[i] = startValues[i] + (targetValues[i] - startValues[i]) * f;
		}
		target.onTweenUpdated(tweenType, values);
		if (t >= 1) {
			finished = true;
		}
	}

	void free() {
		target = null;
		equation = null;
		if (poolEnabled) {
			synchronized (pool) {
				pool.add(this);
			}
		}
	}
}
