/*
 * Saves the map that AudioCacheService holds under the requested file name on the IntentService
 * worker thread, then sends a local broadcast carrying the request's extras. The service puts
 * itself in the foreground as soon as it is created, which lets it be started with
 * startForegroundService on Android O and later. When no map is registered under the name, nothing
 * is written and the result is ERROR.
 */
package com.renvafen.umtafsir2018;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered in AudioCacheService under FILENAME to that file and broadcasts
 * AudioCacheSaver.broadcast.SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Android O and later ask a service started with startForegroundService to call
	 * startForeground. AudioCacheService created the "audio_cache" channel.
	 */
	static void startInForeground(Service service) {
		// Below O no foreground notification is posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			service.startForeground(NotificationIdGenerator.next(), new NotificationCompat.Builder(service, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.build());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// ERROR is the starting value, so both a missing map and a failed write report it.
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.renvafen.umtafsir2018.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
