/*
 * Keeps an audio cache map for the open cache file and runs the work on it through other services
 * started by intent: FileDownloader fetches audio, AudioCacheSaver and AudioCacheLoader write and
 * read map files, and AudioCacheUpdater records downloads meant for a cache file that is not open.
 * Their local broadcasts come back to four inner receivers, which update the map and re-broadcast
 * results under the AudioCache actions. Maps pass between services by cache file name through a
 * static registry filled by putCacheMap and read by getCacheMap. Unsaved changes are found by
 * comparing the time of the last map status change with the start time of the last confirmed save.
 * A count of active downloads keeps the service in the foreground, and when it drops to zero the
 * map is saved if it changed.
 */
package com.renvafen.umtafsir2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call it through the CacheServiceBinding returned by onBind, while onStartCommand
 * handles the same operations sent as intent actions.
 */
public class AudioCacheService extends Service implements CacheServiceBinding {

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Wall-clock time of the last change to the map, set by the map's status listener and after
	 * each load or merge; hasUnsavedChanges compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * When the save that the saver last reported SAVED started; changes after it still need saving.
	 */
	private long lastSaveTime;
	/**
	 * Taken when saveCache starts the saver and copied into lastSaveTime only when SAVED arrives
	 * for the same file, so a save that fails or is cancelled leaves the changes counted as
	 * unsaved.
	 */
	private long saveStartTime;
	/**
	 * Name of the cache file the saver is writing, or empty; saveCache drops a second request for
	 * this name until a saver result clears it.
	 */
	private String savingFileName;
	/**
	 * Name of the cache file the loader is reading, or empty; it blocks a duplicate loadFile for
	 * the same name and lets loader results for other names be ignored.
	 */
	private String loadingFileName;
	/**
	 * Name of a cache file to load once the running save reports back; each saver result for the
	 * saving file starts that load and clears the name.
	 */
	private String pendingLoadFileName;
	/**
	 * Map of the open cache file; replaced by setCurrentFile and mergeCache and set to null in
	 * onDestroy, which is why the public accessors check it for null.
	 */
	AudioCacheMap cacheMap;
	/**
	 * Empty when no file is open; a downloader broadcast whose cache file name equals it is
	 * treated as belonging to the open cache.
	 */
	String currentFileName = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads started and not yet finished; raised in download and lowered by
	 * decrementActiveDownloads, which never lets it go below zero.
	 */
	private int activeDownloads;
	/**
	 * URLs whose result this service still waits for; null rather than empty, since
	 * removePendingDownload drops the set when its last URL goes.
	 */
	private Set<String> pendingDownloads;
	private StatusListener statusListener;
	/**
	 * Shared by all instances and by the services that receive only a file name; created on first
	 * put as a ConcurrentHashMap and it outlives any instance of this service.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	LocalBroadcastManager broadcastManager;

	/**
	 * The status listener uses broadcastManager, which is first set in onCreate, so it is attached
	 * to the map there rather than here.
	 */
	public AudioCacheService() {
		pendingLoadFileName = "";
		// Reports a deletion done by the map itself, with a DELETED broadcast on success or an
		// ERROR broadcast naming the path on failure.
		deleteListener = (String fileName, String filePath, boolean success) -> {
			if (success) {
				sendDeleted(fileName, filePath);
			}
			else {
				sendErrorFor(fileName, getString(R.string.unable_to_delete_file, filePath));
			}
		};
		cacheMap = new AudioCacheMap(deleteListener);
		// Any status change of any entry marks the map as changed, so even a transient state such
		// as DOWNLOADING makes the next saveCacheIfChanged write the file.
		mapStatusListener = (String path, CacheItem.State status) -> {
			lastChangeTime = System.currentTimeMillis();
			// broadcast status change
			Intent intent = new Intent();
			intent.setAction("com.renvafen.umtafsir2018.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.renvafen.umtafsir2018.extra.STATUS", status.name());
			intent.putExtra("com.renvafen.umtafsir2018.extra.FILE", path);
			broadcastManager.sendBroadcast(intent);

			// notify status listener
			if (statusListener != null) {
				statusListener.onStatusChanged(path, status);
			}
		};
	}

	/**
	 * Declared after the constructor but without initializers, so the values the constructor
	 * assigns are not overwritten.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener;

	private StatusListener mapStatusListener;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// These static fields are set before any download or map path is used: ConnectivityUtils
		// gets the app context for the online check, and AudioCacheMap gets its directory under
		// the app's external files dir.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityUtils.context = getApplicationContext();
		AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from Android O on; the id must match the one getNotificationBuilder
		// uses, and the channel is low importance, silent and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String notificationChannelId = "audio_cache";
			NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// After onDestroy the map is null; EMPTY is also swapped for a fresh map before the status
		// listener is attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = mapStatusListener;

		// register to file downloader broadcasts
		if (downloaderReceiver == null) {
			// Each receiver is registered only if null; onDestroy unregisters it and sets it back
			// to null, so a later onCreate registers it again.
			IntentFilter intentFilter = new IntentFilter("com.renvafen.umtafsir2018.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.renvafen.umtafsir2018.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.renvafen.umtafsir2018.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.renvafen.umtafsir2018.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.renvafen.umtafsir2018.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		// register to cache saver broadcasts
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renvafen.umtafsir2018.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.renvafen.umtafsir2018.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.renvafen.umtafsir2018.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, intentFilter);
			// No save can be under way for a receiver that was just registered, so the saving
			// marker starts empty.
			savingFileName = "";
		}

		// register to cache loader broadcasts
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renvafen.umtafsir2018.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.renvafen.umtafsir2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.renvafen.umtafsir2018.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.renvafen.umtafsir2018.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFileName = "";
		}

		// register to cache updater broadcasts
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renvafen.umtafsir2018.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.renvafen.umtafsir2018.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.renvafen.umtafsir2018.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		// unregister broadcast receivers
		if (downloaderReceiver != null) {
			// Receivers are removed first so no late result changes state while the service shuts
			// down.
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The save is requested before the map is dropped; saveCache keeps the map in the static
		// registry under its file name after this instance is gone.
		saveCacheIfChanged();
		if (cacheMap != null) {
		  // The map may stay in the static registry, so its listeners are cleared to stop it
		  // calling back into a destroyed service.
		  cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
		if (action.equals("com.renvafen.umtafsir2018.AudioCache.action.START")) {
			// nothing to do
		}
		else if (action.equals("com.renvafen.umtafsir2018.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FILENAME");
			// A missing or empty FILENAME falls back to the open cache file; if neither is set,
			// saveFile and loadFile get an empty or null name and do nothing.
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null) && (currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED the save is skipped unless a status change came after the start
			// of the last confirmed save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.renvafen.umtafsir2018.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveFile(fileName);
			}
		}
		else if (action.equals("com.renvafen.umtafsir2018.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null) && (currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		}
		else if (action.equals("com.renvafen.umtafsir2018.AudioCache.action.SET_ITEM")) {
			// nothing to do
		}
		else if (action.equals("com.renvafen.umtafsir2018.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.renvafen.umtafsir2018.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.renvafen.umtafsir2018.extra.AUTOPLAY", false);
			// The autoplay PendingIntent goes to the downloader with the request; the DOWNLOADED
			// handler reads it from the broadcast.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.umtafsir2018.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.renvafen.umtafsir2018.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FROM_URI");
			delete(url);
		}
    // START_NOT_STICKY: if the process is killed, the service is not recreated until another
    // intent arrives.
    return Service.START_NOT_STICKY;
  }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	// ====================== IMPLEMENTATION

	private static String fileNameOf(String fileNameWDir) {
		// Keeps the text after the last '/', or after the last backslash when there is no '/';
		// "/a/b/x.mp3" gives "x.mp3", "C:\d\y.mp3" gives "y.mp3", "a\b/c" gives "c" because a
		// slash is present, and null gives "".
		String fileName = fileNameWDir;
		if (fileName == null) fileName = "";
		int last = fileName.lastIndexOf('/');
		if (last < 0) {
			last = fileName.lastIndexOf('\\');
		}
		if (last >= 0) {
			fileName = fileName.substring(last + 1);
		}
		return fileName;
	}

	/**
	 * Starts the updater to record, in the cache file named cacheFileName, that key was downloaded
	 * to cachedFilePath; a null or empty argument drops the request.
	 */
	private void startUpdater(String cacheFileName, String key, String cachedFilePath, Intent broadcastIntent) {

		if ((cacheFileName == null) || (cacheFileName.isEmpty()) || (key == null) || (key.isEmpty()) || (cachedFilePath == null) || (cachedFilePath.isEmpty())) {
			return;
		}

		Intent intent = new Intent("com.renvafen.umtafsir2018.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

		// Carry over extras from the downloader's broadcast
		if (broadcastIntent != null) {
			// All downloader extras, AUTOPLAY and AUTOPLAY_INTENT among them, are copied first and
			// the three cache extras put after them, so these win over any same-named extra.
			Bundle extras = broadcastIntent.getExtras();
			intent.putExtras(extras);
		}

		intent.putExtra("com.renvafen.umtafsir2018.extra.AUDIO_CACHE_FILENAME", cacheFileName);
		intent.putExtra("com.renvafen.umtafsir2018.extra.KEY", key);
		intent.putExtra("com.renvafen.umtafsir2018.extra.PATH", cachedFilePath);
		// From Android O this starts the updater as a foreground service, which must then call
		// startForeground promptly; before O it is a plain startService.
		ContextCompat.startForegroundService(this, intent);
	}

	private void saveCacheIfChanged() {

		// Writes the open map under currentFileName; with no file open, saveCache rejects the
		// empty name.
		if (hasUnsavedChanges()) {
			saveCache(currentFileName, cacheMap);
		}
	}

	private boolean hasUnsavedChanges() {
		// Strictly greater: with lastChangeTime 1500 and lastSaveTime 1000 this is true, while a
		// change in the same millisecond as the save start counts as saved.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Called once for each counted download that finishes, fails, is cancelled or is refused in
	 * download.
	 */
	private void decrementActiveDownloads() {
		// pass a cache save request
		activeDownloads--;
		// With two downloads the count goes 2, 1, 0, and only at zero is the map saved if changed
		// and the foreground notification removed; a count already at zero is clamped back to
		// zero.
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCacheIfChanged();
			stopForeground(true);
		}
	}

	void saveCache(String fileName, AudioCacheMap map) {

		// A second request for the file already being saved is dropped until the saver reports
		// SAVED, CANCELLED or ERROR; its newer changes stay unsaved because lastSaveTime is not
		// moved past them.
		if ((fileName == null) || (fileName.length() == 0) || (map == null) || (fileName.equals(savingFileName))) {
			return;
		}

		// start audio cache saver

    Intent intent = new Intent(this, AudioCacheSaver.class);
    // The saver gets only the file name in the intent; the map itself is placed in the static
    // registry under that name.
    putCacheMap(fileName, map);
    intent.putExtra("com.renvafen.umtafsir2018.extra.FILENAME", fileName);
    savingFileName = fileName;
    // Taken before the saver starts, so any change from now on is newer than this save and will be
    // written again.
    saveStartTime = System.currentTimeMillis();
    ContextCompat.startForegroundService(this, intent);
	}

	public static void putCacheMap(String fileName, AudioCacheMap map) {
		// Empty names are ignored; a null map removes the entry and a new map replaces any map
		// under the same name.
		if ((fileName == null) || (fileName.length() <= 0)) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (map != null) {
			cacheMaps.put(fileName, map);
		}
		else {
			cacheMaps.remove(fileName);
		}
	}
	public static AudioCacheMap getCacheMap(String fileName) {
		// Null for an empty name, before anything was registered, or when no map is registered
		// under the name.
		if ((fileName == null) || (fileName.length() <= 0) || (cacheMaps == null)) {
			return null;
		}
		return cacheMaps.get(fileName);
	}

	private static final String PREF_NAME = "AudioCacheService";

	/**
	 * True only if markNotFound stored the flag for this key in the service's private preferences;
	 * an empty key gives false.
	 */
	static boolean isNotFound(Context context, String key) {
		boolean retVal = false;
		if (key.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				retVal = sharedPreferences.getBoolean("notfound_" + key, false);
			}
		}
		return retVal;
	}

	private static void markNotFound(Context context, String key) {
		if ((key != null) && (key.length() > 0)) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
				if (sharedPreferencesEditor != null) {
					sharedPreferencesEditor.putBoolean("notfound_" + key, true);
					// apply writes to disk in the background, but the in-memory preferences see
					// the flag at once, so a following isNotFound in this process returns true.
					sharedPreferencesEditor.apply();
				}
			}
		}
	}

	/**
	 * Takes a map loaded with MERGE_AND_DELETE from the registry, folds the open map's entries
	 * into it and makes it the open map under currentFileName, then deletes the merged file and
	 * forgets it. Returns false, changing nothing, when the name is empty, is the open file, or
	 * has no registered map.
	 */
	private boolean mergeCache(String fileName) {
		if ((fileName == null) || (fileName.length() <= 0) || (fileName.equals(currentFileName))) {
			return false;
		}
		AudioCacheMap map = getCacheMap(fileName);
		if (map == null) {
			// loaded map was not found
			return false;
		}
		// The loaded map gets this service's listeners, so its later changes are broadcast and
		// mark it as changed.
		map.deleteListener = deleteListener;
		map.statusListener = mapStatusListener;
		// merge anything that was added since loading
		if ((map != cacheMap) && (cacheMap != null)) {
			// Direction matters: entries of the open map go into the loaded map, which then
			// replaces it.
			map.mergeFrom(cacheMap);
		}
		cacheMap = map;
		putCacheMap(currentFileName, cacheMap);
		// getFileStreamPath resolves the name in the app's private files directory; the delete
		// result is not used.
		File previousCacheFile = getFileStreamPath(fileName);
		String previousFilePath = previousCacheFile.getAbsolutePath();
		if (previousCacheFile.exists()) {
		  // delete previous file
      final FileDeleteTask.DeleteResultCallback callback = new FileDeleteTask.DeleteResultCallback() {
          @Override
          public void onResult(boolean success) {
          }
      };
      // Deletion will be done asynchronously
      FileDeleteTask deleter = new FileDeleteTask(callback);
      deleter.execute(previousFilePath);
		}
		// The merged file is flagged so isNotFound reports it from now on, and its registry entry
		// is removed.
		markNotFound(this, fileName);
		if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
			cacheMaps.remove(fileName);
		}

		return true;
	}

	/**
	 * Makes the map registered under fileName the open one. With no registered map it opens a new
	 * empty map, registers it and asks the loader for the file; with loadMap the open map's
	 * entries are first merged into the registered map.
	 */
	final void setCurrentFile(String fileName, boolean loadMap) {

		AudioCacheMap map = getCacheMap(fileName);
		if (map == null) {
			// create new map
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = mapStatusListener;
			putCacheMap(fileName, cacheMap);
			// loadFile returns at once if the loader is already reading this name, for example
			// when the LOADED handler calls here before clearing loadingFileName.
			loadFile(fileName);
		}
		else {
			// existing map
			map.deleteListener = deleteListener;
			map.statusListener = mapStatusListener;
			// merge anything that was added since loading
			if ((loadMap) && (cacheMap != null) && (map != cacheMap)) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFileName = fileName;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so each progress update changes the same builder and the
		// notification under R.id.audio_download_notification is updated in place;
		// setOnlyAlertOnce keeps those updates from alerting again.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// ====================== SEND RESULTS

	final void sendLoaded(String cacheFileName) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.umtafsir2018.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.umtafsir2018.extra.FILENAME", cacheFileName);
		// LocalBroadcastManager delivers only to receivers registered with it in this process.
		broadcastManager.sendBroadcast(intent);
	}

	final void sendCancelled(String cacheFileName) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.umtafsir2018.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.umtafsir2018.extra.FILENAME", cacheFileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void saveFile(String cacheFileName) {
		// Always saves the open map, under whatever name is given; the name need not be
		// currentFileName.
		saveCache(cacheFileName, cacheMap);
	}

	final void loadFile(String cacheFileName) {

		// Skips empty names and the name the loader is already reading; its results come back as
		// the AudioCacheLoader broadcasts registered in onCreate.
		if ((cacheFileName == null) || (cacheFileName.length() == 0) || (cacheFileName.equals(loadingFileName))) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.renvafen.umtafsir2018.extra.FILENAME", cacheFileName);
		loadingFileName = cacheFileName;
		// Unlike the saver and updater, the loader is started as a plain service.
		startService(intent);
		// A load started here satisfies a waiting load of the same name.
		if (cacheFileName.equals(pendingLoadFileName)) {
			pendingLoadFileName = "";
		}
	}

	final void sendDeleted(String path, String cachedFilePath) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.umtafsir2018.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.umtafsir2018.extra.FROM_URI", path);
		intent.putExtra("com.renvafen.umtafsir2018.extra.TO_PATH", cachedFilePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDownloaded(String path, String cachedFilePath) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.umtafsir2018.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.umtafsir2018.extra.FROM_URI", path);
		intent.putExtra("com.renvafen.umtafsir2018.extra.TO_PATH", cachedFilePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendError() {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.umtafsir2018.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The FILE extra is empty because no single file can be named.
		intent.putExtra("com.renvafen.umtafsir2018.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void sendErrorFor(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.umtafsir2018.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renvafen.umtafsir2018.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.renvafen.umtafsir2018.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	// ====================== RECEIVE FILE DOWNLOADER RESULTS

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.renvafen.umtafsir2018.extra.AUDIO_CACHE_FILENAME");
			// For another cache file, events are handled only for URLs the open map also contains,
			// but a finished download is still passed to the updater.
			boolean isCurrentCache = ((cacheFileName != null) && (cacheFileName.equals(currentFileName)));
			if ("com.renvafen.umtafsir2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && ((isCurrentCache) || (cacheMap.contains(url)))) {
					String cachedFilePath = intent.getStringExtra("com.renvafen.umtafsir2018.extra.TO_PATH");
					cacheMap.setStatus(url, CacheItem.State.DOWNLOADING);
					// The set ignores duplicates, so a URL download already added stays counted
					// once.
					addPendingDownload(url);
					// broadcast downloading
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.renvafen.umtafsir2018.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.renvafen.umtafsir2018.extra.FROM_URI", url);
					downloadingIntent.putExtra("com.renvafen.umtafsir2018.extra.TO_PATH", cachedFilePath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			else if ("com.renvafen.umtafsir2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FROM_URI");
				boolean needSendDownloaded = false;
				if ((url != null) && (url.length() > 0)) {
					if ((isCurrentCache) || (cacheMap.contains(url))) {
						String cachedFilePath = intent.getStringExtra("com.renvafen.umtafsir2018.extra.TO_PATH");
						cacheMap.setDownloaded(url, true);
						cacheMap.setStatus(url, CacheItem.State.DOWNLOADED);
						// Autoplay downloaded audio
						// For another cache file, the updater's result autoplays and reports the download.
						boolean autoplay = isCurrentCache && intent.getBooleanExtra("com.renvafen.umtafsir2018.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.renvafen.umtafsir2018.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									// Send autoplay intent
									pendingIntent.send();
								} catch (PendingIntent.CanceledException pic) {
									// Sender was cancelled
								}
							}
						}
						// Worked out before removePendingDownload below, after which the pending
						// check would fail.
						if ((isCurrentCache) || (isPendingDownload(url))) {
							needSendDownloaded = true;
						}
						removePendingDownload(url);
						if (isCurrentCache) {
							sendDownloaded(url, cachedFilePath);
						}
						// Releases the count for a download of the open file or one this service
						// was waiting on.
						if (needSendDownloaded) {
							decrementActiveDownloads();
						}
					}
					// For another cache file the download always goes to the updater; if it was
					// pending and already released above, the updater's SAVED only sends
					// DOWNLOADED.
					if (!isCurrentCache) {

						// Store downloaded file to cache
						String cachedFilePath = intent.getStringExtra("com.renvafen.umtafsir2018.extra.TO_PATH");
						startUpdater(cacheFileName, url, cachedFilePath, intent);
					}
				}
			}
			else if ("com.renvafen.umtafsir2018.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && ((isCurrentCache) || (cacheMap.contains(url)))) {
					// Missing byte counts default to zero; both are narrowed to int for the
					// notification's progress bar, which shows progressBytes out of totalBytes.
					long progressBytes = intent.getLongExtra("com.renvafen.umtafsir2018.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.renvafen.umtafsir2018.extra.TOTAL_BYTES", 0);
					String cachedFilePath = intent.getStringExtra("com.renvafen.umtafsir2018.extra.TO_PATH");
					// The notification shows only the last path segment, not the full target path.
					String fileName = "";
					if (cachedFilePath != null) {
						// Get file segment after last slash
						fileName = fileNameOf(cachedFilePath);
					}
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.renvafen.umtafsir2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && ((isCurrentCache) || (cacheMap.contains(url)))) {
					cacheMap.setStatus(url, CacheItem.State.CANCELLED);
					// For the open file the count is lowered even if the URL was not pending;
					// decrementActiveDownloads keeps it from going below zero.
					if ((isCurrentCache) || (isPendingDownload(url))) {
						removePendingDownload(url);
						decrementActiveDownloads();
					}
				}
			}
			else if ("com.renvafen.umtafsir2018.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && ((isCurrentCache) || (cacheMap.contains(url)))) {
					cacheMap.setStatus(url, CacheItem.State.ERROR);
					String errorMessage = intent.getStringExtra("com.renvafen.umtafsir2018.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						// broadcast error with the message as file
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.renvafen.umtafsir2018.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.renvafen.umtafsir2018.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else {
						sendError();
					}
					if ((isCurrentCache) || (isPendingDownload(url))) {
						removePendingDownload(url);
						decrementActiveDownloads();
					}
				}
			}
		}
	}

	// ====================== RECEIVE FILE CACHE SAVER RESULTS

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renvafen.umtafsir2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FILENAME");
				// Results for any other name, such as an older save, are ignored.
				if (fileName != null && fileName.equals(savingFileName)) {
					// If the save started at 1000 and a status changed at 1500 before SAVED
					// arrived at 2000, lastChangeTime 1500 still exceeds lastSaveTime 1000 and the
					// map stays unsaved.
					lastSaveTime = saveStartTime;
					// broadcast saved
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.renvafen.umtafsir2018.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.renvafen.umtafsir2018.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(savedIntent);
					// Clearing the marker lets the next saveCache for this name start.
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.renvafen.umtafsir2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// A cancelled or failed save leaves lastSaveTime as it was, so the changes
					// remain unsaved.
					sendCancelled(fileName);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.renvafen.umtafsir2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					sendError();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	// ====================== RECEIVE FILE CACHE LOADER RESULTS

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renvafen.umtafsir2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FILENAME");
				if ((fileName != null) && (fileName.length() > 0)) {
					// MERGE_AND_DELETE marks a load whose map is folded into the open one instead
					// of being opened.
					boolean isMerge = intent.getBooleanExtra("com.renvafen.umtafsir2018.extra.MERGE_AND_DELETE", false);
					if (isMerge) {
						// merge loaded cache into the current one and delete it
						if (mergeCache(fileName)) {
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(fileName);
						}	
					}
					else if (fileName.equals(currentFileName)) {
					  // Regular load
						setCurrentFile(fileName, true);
						if (fileName.equals(pendingLoadFileName)) {
							pendingLoadFileName = "";
						}
						// Marking the map changed makes the next saveCacheIfChanged write the
						// loaded and merged map back.
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(fileName);
						loadingFileName = "";
					}
					// A load whose file is no longer open skips both branches above; this clears
					// the marker for it and for merge loads, so the same name can be loaded again.
					if (fileName.equals(loadingFileName)) {
						loadingFileName = "";
					}
				}
			}
			else if ("com.renvafen.umtafsir2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FILENAME");
				// Only the load under way is reported as cancelled.
				if (fileName != null && fileName.equals(loadingFileName)) {
					sendCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.renvafen.umtafsir2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FILENAME");
				boolean isMerge = intent.getBooleanExtra("com.renvafen.umtafsir2018.extra.MERGE_AND_DELETE", false);
				if (isMerge) {
					// remember that the cache file to merge does not exist
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName)) {
					sendError();
					loadingFileName = "";
				}
			}
			else if ("com.renvafen.umtafsir2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.renvafen.umtafsir2018.extra.FILENAME");
				boolean isMerge = intent.getBooleanExtra("com.renvafen.umtafsir2018.extra.MERGE_AND_DELETE", false);
				// Errors of merge loads are not reported.
				if (!isMerge && fileName != null && fileName.equals(loadingFileName)) {
					sendError();
					loadingFileName = "";
				}
			}
		}
	}

	// ====================== RECEIVE FILE CACHE UPDATER RESULTS

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renvafen.umtafsir2018.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.renvafen.umtafsir2018.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					String cachedFilePath = intent.getStringExtra("com.renvafen.umtafsir2018.extra.PATH");
					// Autoplay cached audio
					boolean autoplay = intent.getBooleanExtra("com.renvafen.umtafsir2018.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.renvafen.umtafsir2018.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								// Send autoplay intent
								pendingIntent.send();
							} catch (PendingIntent.CanceledException pic) {
								// Sender was cancelled
							}
						}
					}
					// A pending key was not released in the downloader's DOWNLOADED handler, so it
					// is released here; otherwise it was, and only the DOWNLOADED broadcast is
					// still owed.
					if (isPendingDownload(key)) {
						removePendingDownload(key);
						sendDownloaded(key, cachedFilePath);
						decrementActiveDownloads();
					}
					else {
						sendDownloaded(key, cachedFilePath);
					}
				}
			}
			else if ("com.renvafen.umtafsir2018.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.renvafen.umtafsir2018.extra.KEY");
				// Only a download this service is still waiting on lowers the count.
				if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
					removePendingDownload(key);
					decrementActiveDownloads();
				}
			}
			else if ("com.renvafen.umtafsir2018.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.renvafen.umtafsir2018.extra.KEY");
				if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
					removePendingDownload(key);
					decrementActiveDownloads();
				}
			}
		}
	}

	private void addPendingDownload(String url) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	private void removePendingDownload(String url) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(url);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	final boolean isPendingDownload(String url) {
		// False for a null URL or when nothing is pending.
		return ((pendingDownloads != null) && (url != null) && (pendingDownloads.contains(url)));
	}

	/**
	 * True when the file is already cached, a download was started, or one is already pending;
	 * false when no map is open, the URL is empty or the device is offline. A pending URL returns
	 * before the count is raised, so it is released only once.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean retVal = false;
		if (isPendingDownload(url)) {
			return true;
		}
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		// The count is raised and the service made foreground before the url is checked. A request
		// that starts no download lowers it again.
		activeDownloads++;
		// The notification is shown even for a request answered from the cache;
		// decrementActiveDownloads removes it when the count falls to zero.
		startForeground(R.id.audio_download_notification, notification);
		if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
			// overwrite only skips the already-cached check; the downloader request always carries
			// OVERWRITE false.
			if (!overwrite) {
				if (cacheMap.hasEntry(url)) {
					// find previous path
					String cachedFilePath = cacheMap.getFilePath(url);
					File cachedFile = new File(cachedFilePath);
					// An entry whose file is missing on disk is downloaded again as if new.
					if (cachedFile.exists()) {
						// Report that the file is already cached
						cacheMap.setStatus(url, CacheItem.State.READY);
						Intent intent = new Intent();
						intent.setAction("com.renvafen.umtafsir2018.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.renvafen.umtafsir2018.extra.FROM_URI", url);
						intent.putExtra("com.renvafen.umtafsir2018.extra.TO_PATH", cachedFilePath);
						broadcastManager.sendBroadcast(intent);
						retVal = true;
						decrementActiveDownloads();
						return retVal;
					}
				}
			}
			// check if online
			boolean isOnline = ConnectivityUtils.isOnline();
			// Offline requests start nothing and fall through to the release below.
			if (isOnline) {
				cacheMap.setStatus(url, CacheItem.State.QUEUED);
				File cacheDirectory = new File(cacheMap.getDirectory());
				// The mkdirs result is not checked; an existing directory is fine.
				cacheDirectory.mkdirs();
				// The entry is pointed at a temporary path first, and TO_PATH is read back from
				// the map after setPath.
				String temporaryPath = cacheMap.getTempPath(url);
				cacheMap.setPath(url, temporaryPath);
				// download file
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.renvafen.umtafsir2018.extra.FROM_URI", url);
				intent.putExtra("com.renvafen.umtafsir2018.extra.TO_PATH", cacheMap.getFilePath(url));
				intent.putExtra("com.renvafen.umtafsir2018.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.renvafen.umtafsir2018.extra.AUTOPLAY", autoplay);
				// The open file's name comes back in the downloader broadcasts, where it decides
				// isCurrentCache; if another file is open by then, the result goes through the
				// updater.
				intent.putExtra("com.renvafen.umtafsir2018.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.renvafen.umtafsir2018.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.renvafen.umtafsir2018.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.renvafen.umtafsir2018.extra.OVERWRITE", false);
				// text/html is listed as an unacceptable response type for this audio request.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.renvafen.umtafsir2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// Marked pending after the start, so a repeated request for the same URL returns
				// true early without raising the count again.
				addPendingDownload(url);
				retVal = true;
			}
		}
		// No map, an empty URL or being offline all end here, releasing the count raised above.
		if (!retVal) {
			decrementActiveDownloads();
		}
		return retVal;
	}

	/**
	 * Plain download: no overwrite and no autoplay.
	 */
	public final boolean download(String url) {
		return download(url, false, false, null);
	}

	/**
	 * Reloads a track the cache holds by downloading it again over its file.
	 */
	final boolean queueTrack(String url, int position) {
		return hasEntry(url) && download(url, true, false, null);
	}

	/**
	 * Detaches the listeners from the map of the open cache file. It stays registered for a save
	 * still to run.
	 */
	final void closeCache(String fileName) {
		// Only the open file can be closed; with currentFileName empty, later downloader events no
		// longer count as the open cache.
		if ((cacheMap != null) && (fileName != null) && fileName.equals(currentFileName)) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
			currentFileName = "";
		}
	}

	/**
	 * fileName is the key of a map entry, like the URL from onStartCommand's DELETE. False only
	 * without an open map or entry; true means the entry is settled or a deletion is under way,
	 * whose outcome arrives later as DELETED or ERROR.
	 */
	public final boolean delete(String fileName) {
		// return error if map is null or URL is bad
		if ((cacheMap == null) || (fileName == null) || (fileName.length() <= 0) || (!cacheMap.hasEntry(fileName))) {
			return false;
		}
		String cachedFilePath = cacheMap.getFilePath(fileName);
		if ((cachedFilePath == null) || (cachedFilePath.length() <= 0)) {
			// An entry without a path has no file to remove, which counts as done.
			return true;
		}
		File file = new File(cachedFilePath);
		if (!file.exists()) {
			// mark as not downloaded if it does not exist on disk
			cacheMap.setDownloaded(fileName, false);
			// A file already gone is treated as deleted at once, with no broadcast.
			cacheMap.setStatus(fileName, CacheItem.State.READY);
			return true;
		}
		// delete the file

		final FileDeleteTask.DeleteResultCallback callback = new FileDeleteTask.DeleteResultCallback() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					cacheMap.setDownloaded(fileName, false);
					cacheMap.setStatus(fileName, CacheItem.State.READY);
					sendDeleted(fileName, cachedFilePath);
				}
				else {
					sendErrorFor(fileName, getString(R.string.unable_to_delete_file, cachedFilePath));
				}
			}
		};
		// Deletion will be done asynchronously
		FileDeleteTask deleter = new FileDeleteTask(callback);
		deleter.execute(cachedFilePath);
		return true;
	}

	// ====================== RUNTIME INFORMATION

	public final void setProgress(String path, int progress) {
		if (cacheMap == null) {
			return;
		}
		cacheMap.setProgress(path, progress);
	}
	public final void setStatus(String path, CacheItem.State status) {
		if (cacheMap == null) {
			return;
		}
		cacheMap.setStatus(path, status);
	}
	public final void setDownloaded(String path, boolean downloaded) {
		if (cacheMap == null) {
			return;
		}
		cacheMap.setDownloaded(path, downloaded);
	}

	public final boolean isCached(String path) {
		if (cacheMap == null) {
			return false;
		}
		return cacheMap.contains(path);
	}

	public final boolean hasEntry(String path) {
		if (cacheMap == null) {
			return false;
		}
		return cacheMap.hasEntry(path);
	}

	public final String getPath(String path) {
		if (cacheMap == null) {
			return "";
		}
		return cacheMap.getFilePath(path);
	}

	public final CacheItem getItem(String path) {
		if (cacheMap == null) {
			return CacheItem.empty();
		}
		return cacheMap.getItem(path);
	}
}
