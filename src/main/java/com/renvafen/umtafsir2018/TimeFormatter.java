/*
 * Turns milliseconds into whole minutes and zero-padded seconds, e.g. 90000 gives "1:30".
 */
package com.renvafen.umtafsir2018;

final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss"; 0 or less gives "0:00". */
	static String format(int millis) {
		int seconds = Math.max(0, millis) / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}
}
