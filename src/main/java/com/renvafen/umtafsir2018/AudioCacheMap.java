/*
 * Keeps one CacheItem per cache key and stores them in a binary file. Every write goes through
 * entry, which creates the item on first use, so a setter on an unknown URL adds it; getItem only
 * reads and returns CacheItem.empty() for a missing key. setStatus is the only change that
 * notifies statusListener, and only when the state really differs. save and load form a pair: a
 * count, then for each item its key, file name, state name and two flags, in that order.
 */
package com.renvafen.umtafsir2018;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, keyed by AudioItem.cacheKey of their URL. Files live in the cache
 * folder; the map itself is saved to and loaded from a named file in the app's files dir.
 */
public class AudioCacheMap {

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The cache folder, set by AudioCacheService in onCreate. */
	static String directory = "";

	interface FileDeleteListener {
		void onFileDeleted(String fileName, String filePath, boolean success);
	}

	StatusListener statusListener;
	FileDeleteListener deleteListener;
	/** Concurrent, because the saver reads it on its worker thread while the service changes it. */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem entry(String url) {
		String key = AudioItem.cacheKey(url);
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	boolean hasEntry(String url) {
		return items.containsKey(AudioItem.cacheKey(url));
	}

	boolean contains(String url) {
		return hasEntry(url);
	}

	CacheItem getItem(String url) {
		CacheItem item = items.get(AudioItem.cacheKey(url));
		return item != null ? item : CacheItem.empty();
	}

	CacheItem.State getState(String url) {
		return getItem(url).state;
	}

	/**
	 * The cached file's path for a URL the map holds; for any other name, that name in the cache
	 * folder (the activity passes an item's fileName). "" when the entry has no file.
	 */
	String getFilePath(String url) {
		CacheItem item = items.get(AudioItem.cacheKey(url));
		String name = item != null ? item.fileName : url;
		return name == null || name.isEmpty() ? "" : new File(getDirectory(), name).getPath();
	}

	/** Where a new download of the URL goes. */
	String getTempPath(String url) {
		String key = AudioItem.cacheKey(url);
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + new File(key).getName()).getPath();
	}

	void setPath(String url, String path) {
		// Only the file's name is kept, so getFilePath always looks for it inside the cache
		// folder.
		entry(url).fileName = new File(path).getName();
	}

	String getDirectory() {
		return directory;
	}

	void setStatus(String url, CacheItem.State status) {
		CacheItem item = entry(url);
		if (item.state != status) {
			item.state = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(url, status);
			}
		}
	}

	void setDownloaded(String url, boolean downloaded) {
		entry(url).downloaded = downloaded;
	}

	void setProgress(String url, int progress) {
		entry(url).progress = progress;
	}

	/**
	 * Takes in the other map's entries, which win over this map's, except that an entry marked
	 * downloaded here is not replaced by one that is not.
	 */
	void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
			CacheItem mine = items.get(e.getKey());
			// For example, a downloaded entry here stays when the other map's entry is not
			// downloaded, while an entry here that is not downloaded is always replaced.
			if (mine == null || !mine.downloaded || e.getValue().downloaded) {
				items.put(e.getKey(), e.getValue());
			}
		}
	}

	void save(Context context, String fileName) throws IOException {
		// The copy makes sure the count written first matches the records that follow, even if the
		// live map changes during the write.
		Map<String, CacheItem> snapshot = new HashMap<>(items);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try {
			// load reads exactly this many records.
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeUTF(item.fileName);
				// The state goes out by its enum name and comes back through valueOf, so renaming
				// a State constant makes older files fail to load.
				out.writeUTF(item.state.name());
				out.writeBoolean(item.downloaded);
				// progress is not written, so a loaded item has whatever progress a new CacheItem
				// starts with.
				out.writeBoolean(item.pinned);
			}
		} finally {
			out.close();
		}
	}

	/** Throws FileNotFoundException when the file does not exist. */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			for (int n = in.readInt(); n > 0; n--) {
				// Records are read through entry, so a key that appears twice keeps the later
				// record's values.
				CacheItem item = map.entry(in.readUTF());
				item.fileName = in.readUTF();
				item.state = CacheItem.State.valueOf(in.readUTF());
				item.downloaded = in.readBoolean();
				item.pinned = in.readBoolean();
			}
		} finally {
			in.close();
		}
		return map;
	}
}
