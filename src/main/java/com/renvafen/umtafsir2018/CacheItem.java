/*
 * Holds one cached audio entry: its file name in the cache folder, its download or play state, and
 * flags and progress for it. A new item starts in NONE with an empty file name.
 */
package com.renvafen.umtafsir2018;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache folder and its state.
 */
public class CacheItem {

	/** Download states set by the cache service and play states set by the activity's sync pass. */
	public enum State {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public State state = State.NONE;
	public boolean downloaded;
	public boolean pinned;
	/** The file's name in the cache folder, or "". */
	public String fileName = "";
	public int progress;

	/** A new item with no file, as returned for a URL the map does not hold. */
	public static CacheItem empty() {
		// Each call builds a fresh instance, so a caller can change the returned item without
		// affecting any other.
		return new CacheItem();
	}
}
