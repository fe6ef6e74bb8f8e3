/*
 * Runs downloads one at a time on the IntentService worker thread. Each request streams FROM_URI
 * into the file at TO_PATH and reports DOWNLOADING, throttled PROGRESS, then DOWNLOADED, CANCELLED
 * or ERROR as local broadcasts. Cancels skip the queue: onStartCommand runs before the intent is
 * queued and records the cancel time per URL in a static map. The worker reads that map before
 * connecting and after every read. A failed or cancelled download deletes its partial file.
 */
package com.renvafen.umtafsir2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH and broadcasts FileDownloader.broadcast.* results that echo the
 * request's extras. A CANCEL for a URL stops the downloads of it requested before the cancel.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "com.renvafen.umtafsir2018.extra.";

	/** The time of the last cancel of each URL. */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On the main thread, so a cancel reaches a download that is queued or running. The
		// CANCEL intent is still queued, where onHandleIntent ignores it.
		if (intent != null && "com.renvafen.umtafsir2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A cancel without TIMESTAMP uses the current time, so it stops every download of the
			// URL already requested.
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static boolean isCancelled(String url, long timestamp) {
		Long cancelTime = cancelTimes.get(url);
		// A download counts as cancelled when its request is no later than the cancel. For
		// example, a request at 1000 and a cancel at 1500 give 1500 >= 1000, so it is cancelled. A
		// new request at 2000 is not. A request without TIMESTAMP reads as 0, so any recorded
		// cancel of its URL stops it.
		return cancelTime != null && cancelTime >= timestamp;
	}

	private void send(String result, Intent request, Intent extras) {
		// Receivers filter on the action suffix: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
		// ERROR.
		Intent intent = new Intent("com.renvafen.umtafsir2018.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are copied first, so receivers get FROM_URI, TO_PATH and TIMESTAMP
		// back with every result. Result-specific extras are added after them.
		intent.putExtras(request);
		if (extras != null) {
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || "com.renvafen.umtafsir2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String url = intent.getStringExtra(EXTRA + "FROM_URI");
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		// Catches a cancel that arrived while this request waited in the queue, before any
		// connection is made.
		if (isCancelled(url, timestamp)) {
			send("CANCELLED", intent, null);
			return;
		}
		send("DOWNLOADING", intent, null);
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Any non-200 code is turned into an IOException, so it ends in the ERROR broadcast
			// with the file deleted.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(getString(R.string.download_server_error, code));
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, in lower case and without parameters. For example,
			// "Audio/MPEG; charset=x" is checked as "audio/mpeg". A missing Content-Type or list
			// skips the check.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException(getString(R.string.download_wrong_type, type));
			}
			// getContentLength gives -1 when the server sends no length, and TOTAL_BYTES carries
			// that -1.
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean cancelled = false;
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				long lastProgressTime = 0;
				int n;
				while ((n = in.read(buffer)) > 0) {
					// Checked after each read and before the write, so the chunk just read is
					// dropped and the loop stops within one buffer of the cancel.
					if (isCancelled(url, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// lastProgressTime starts at 0, so the first chunk always reports. After that
					// PROGRESS goes out at most every 500 ms, and the last bytes before the end
					// may not get their own PROGRESS.
					if (System.currentTimeMillis() - lastProgressTime >= 500) {
						lastProgressTime = System.currentTimeMillis();
						send("PROGRESS", intent, new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				// The partial file is removed so a cancelled download never leaves a truncated
				// file at TO_PATH.
				file.delete();
				send("CANCELLED", intent, null);
			}
			else {
				send("DOWNLOADED", intent, null);
			}
		} catch (IOException e) {
			// Reached for connection, server, type and read or write failures alike. ERROR_MESSAGE
			// carries the exception's message.
			file.delete();
			send("ERROR", intent, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
