package com.dalnemex.tinyterm;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task after a delay and then at a fixed interval, on the looper of the thread that
 * scheduled it, until stopped.
 */
public class CenTimer {

	private Handler handler;
	private Runnable tick;

	/**
	 * Replaces any schedule this timer already runs.
	 */
	public void scheduleWithInterval(long delayMs, final long intervalMs, final Runnable runnable) {
		stop();
		handler = new Handler(Looper.myLooper());
		tick = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				// Checked after the run, so a task that stops its own timer is not rescheduled.
				if (tick == this)
					handler.postDelayed(this, intervalMs);
			}
		};
		handler.postDelayed(tick, delayMs);
	}

	public void stop() {
		if (handler != null)
			handler.removeCallbacks(tick);
		tick = null;
	}
}
