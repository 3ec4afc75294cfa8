// Stand-in for the Universal Tween Engine 5.x API: runs its tweens; each update() advances them by the time passed
// since the previous one.
package aurelienribon.tweenengine;

import java.util.ArrayList;

public class TweenManager {

	private final ArrayList<Tween> tweens = new ArrayList<Tween>();
	private long lastUpdateMs = -1;

	void add(Tween tween) {
		tweens.add(tween);
	}

	public void update() {
		long now = System.currentTimeMillis();
		long delta = lastUpdateMs < 0 ? 0 : now - lastUpdateMs;
		lastUpdateMs = now;
		ArrayList<Tween> running = new ArrayList<Tween>(tweens);
		for (Tween tween : running) {
			tween.update(delta);
			if (tween.isFinished()) {
				tweens.remove(tween);
				tween.free();
			}
		}
	}
}
