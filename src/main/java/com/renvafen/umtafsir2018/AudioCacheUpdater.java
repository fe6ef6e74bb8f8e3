/*
 * Handles a single action, SET_DOWNLOADED, on the IntentService worker thread, and ignores any
 * other action without sending a broadcast. It prefers the map that AudioCacheService holds for
 * the file, so that the map in memory and the file agree. Without a registered map it loads the
 * file, or starts an empty map when the file does not exist; that map is used for this save only
 * and is not registered.
 */
package com.renvafen.umtafsir2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and saves it; broadcasts AudioCacheUpdater.broadcast.SAVED or
 * ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = "com.renvafen.umtafsir2018.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.renvafen.umtafsir2018.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// Path, flag and state are all set before the save so the file holds all three;
			// setStatus also tells the map's statusListener when the state changes.
			map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.State.DOWNLOADED);
			map.save(this, fileName);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.renvafen.umtafsir2018.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
