/*
 * Issues process-wide increasing int ids; the first is 1, and the count starts over when the
 * process restarts.
 */
package com.renvafen.umtafsir2018;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out increasing ids for notifications and pending-intent request codes.
 */
final class NotificationIdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private NotificationIdGenerator() {
	}

	static int next() {
		// Threads calling at once each get a distinct id. After Integer.MAX_VALUE the counter
		// wraps to negative values.
		return lastId.incrementAndGet();
	}
}
