/*
 * Null-aware equality check used to compare playlist ids.
 */
package com.renvafen.umtafsir2018;

final class ObjectUtils {

	private ObjectUtils() {
	}

	/** Whether both are null or a equals b. */
	static boolean equal(Object a, Object b) {
		// Uses a's equals, so a non-null a decides the comparison.
		return a == null ? b == null : a.equals(b);
	}
}
