/*
 * Loads a saved cache map on the IntentService worker thread, registers it as the map for its file
 * name, and announces the outcome by local broadcast. The broadcast carries every extra of the
 * request, so a receiver can tell which file it concerns.
 */
package com.renvafen.umtafsir2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService.putCacheMap and
 * broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
		} catch (FileNotFoundException e) {
			// A missing file is reported apart from read errors; in both cases no map is
			// registered.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.renvafen.umtafsir2018.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
