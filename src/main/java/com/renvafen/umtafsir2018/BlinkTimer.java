/*
 * Nothing starts on construction: a caller posts runnable to handler to begin, and each run then
 * schedules itself again 500 ms later on the same handler.
 */
package com.renvafen.umtafsir2018;

import android.os.Handler;

/**
 * Runs a task every interval until its runnable's callbacks are removed from the handler.
 */
final class BlinkTimer {

	final Handler handler = new Handler();
	final long interval = 500;
	boolean running;
	final Runnable runnable;

	BlinkTimer(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, interval);
			}
		};
	}
}
