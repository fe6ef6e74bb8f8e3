/*
 * Callback for cache entry state changes, given path and state.
 */
package com.renvafen.umtafsir2018;

/**
 * Told by an AudioCacheMap when an entry's state changes.
 */
public interface StatusListener {
	void onStatusChanged(String path, CacheItem.State status);
}
