/*
 * Handles one request at a time on the IntentService worker thread. It reads the AudioItem and
 * sound type from the intent, opens the track's audio and copies it into the public directory for
 * that type. It then registers the copy in the MediaStore with that type's flag and sets the
 * returned URI as the default sound. Every request ends in exactly one local broadcast:
 * RINGTONE_SET only when the MediaStore insert returned a URI, otherwise ERROR.
 */
package com.renvafen.umtafsir2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track's audio to the public Ringtones, Notifications or Alarms directory, adds it to the
 * MediaStore and makes it the default sound of its type. Reports RINGTONE_SET or ERROR as a local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {

	public static final String AUDIO_ITEM = "com.renvafen.umtafsir2018.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.renvafen.umtafsir2018.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.renvafen.umtafsir2018.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.renvafen.umtafsir2018.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.renvafen.umtafsir2018.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// A request without a type is treated as a ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action = ERROR;
		try {
			// The copy's name is the last path part of the track's cache key, so the same track
			// always lands at the same name and a second copy overwrites the first.
			String name = new File(AudioItem.cacheKey(item.url)).getName();
			// Any type other than notification or alarm, including TYPE_ALL, goes to Ringtones.
			String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
			file.getParentFile().mkdirs();
			// The file is copied before the MediaStore entry is made, so the entry points at
			// complete audio.
			copy(openAudio(item, intent.getStringExtra(AUDIO_FOLDER)), file);

			ContentValues values = new ContentValues();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the MediaStore refuses a DATA path; it takes the directory and name.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/");
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			}
			else {
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Takes the text after the last dot, in lower case. A name without a dot uses the
			// whole name. An unknown extension gives a null MIME type.
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
			// Exactly one of the three flags is true; for a type other than the three, all three
			// are false.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null URI leaves action as ERROR, and the default sound is not changed.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = RINGTONE_SET;
			}
		}
		catch (Exception e) {
			// A missing source, a failed copy or a refused setting: ERROR is sent below.
		}
		// Sent for every request, after success or any caught failure alike.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/** The track's audio: an asset under the folder, a local file, or the cache's copy of an online file. */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset paths are the URL itself at the asset root, or the folder and URL joined by
			// "/".
			return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
		}
		String path = item.url;
		if (item.isOnline()) {
			AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
			// An online track is used only when the cache map "audio_cache.dat" exists and marks
			// it downloaded. Otherwise FileNotFoundException makes the request end in ERROR.
			if (map == null || !map.getItem(item.url).downloaded) {
				throw new FileNotFoundException(item.url);
			}
			path = map.getFilePath(item.url);
		}
		// For a local track the URL is used as a file path directly.
		return new FileInputStream(path);
	}

	/**
	 * Closes both streams, and the input is closed even when opening the output fails.
	 */
	private static void copy(InputStream in, File to) throws IOException {
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
	}
}
