/*
 * Steps and outcomes of loading, expanding and saving a playlist, including cancellation and
 * errors.
 */
package com.renvafen.umtafsir2018;

/**
 * What Audio455497_PlaylistManager last did with the playlist file.
 */
public enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
