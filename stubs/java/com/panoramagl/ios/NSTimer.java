// Stand-in for the panorama viewer library's NSTimer: a one-shot or repeating timer on a Handler of the thread
// that schedules it (the main thread if that thread has no looper).
package com.panoramagl.ios;

import android.os.Handler;
import android.os.Looper;

public class NSTimer {

	public interface Runnable {
		void run(NSTimer target, Object[] userInfo);
	}

	private final Handler handler;
	private final long intervalMs;
	private final Runnable target;
	private final Object[] userInfo;
	private final boolean repeats;
	private boolean valid = true;

	private final java.lang.Runnable tick = new java.lang.Runnable() {
		@Override
		public void run() {
			if (!valid) {
				return;
			}
			if (!repeats) {
				valid = false;
			}
			target.run(NSTimer.this, userInfo);
			// The target may have invalidated the timer.
			if (valid) {
				handler.postDelayed(this, intervalMs);
			}
		}
	};

	private NSTimer(float seconds, Runnable target, Object[] userInfo, boolean repeats) {
		Looper looper = Looper.myLooper();
		this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
		this.intervalMs = Math.max(0, (long)(seconds * 1000));
		this.target = target;
		this.userInfo = userInfo;
		this.repeats = repeats;
	}

	public static NSTimer scheduledTimerWithTimeInterval(float seconds, Runnable target, Object[] userInfo, boolean repeats) {
		NSTimer timer = new NSTimer(seconds, target, userInfo, repeats);
		timer.handler.postDelayed(timer.tick, timer.intervalMs);
		return timer;
	}

	public void invalidate() {
		valid = false;
		handler.removeCallbacks(tick);
	}
}
