/*
 * Reads the artist, album and year tags of a local audio file in the background with
 * MediaMetadataRetriever. A successful read goes to the TrackInfoCallback as a TrackInfo. If
 * setting the data source or reading fails, the TrackInfoListener gets ShoutcastMetadata.none()
 * instead. readTags, release and deliver are static and take everything they need as arguments.
 */
package com.renvafen.umtafsir2018;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track's file on the device.
 */
final class LocalTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

	/** Told when the file's tags cannot be read, so only the title and description show. */
	interface TrackInfoListener {
		void infoReady(ShoutcastMetadata info);

		boolean isInspectable();
	}

	private final TrackInfoListener listener;
	private final TrackInfoCallback callback;

	LocalTrackInfoTask(TrackInfoListener listener, TrackInfoCallback callback) {
		this.listener = listener;
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first path is read. An unreadable or missing file throws a RuntimeException
			// here, which becomes a null result.
			retriever.setDataSource(urls[0]);
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released on success and failure alike, after the tags are copied
			// out.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		deliver(info, listener, callback);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		// extractMetadata gives null for a tag the file does not have, so any of the three fields
		// may be null.
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// The tags are read already.
		}
	}

	/** Tags read go to the callback; a file whose tags cannot be read goes to the listener. */
	static void deliver(TrackInfo info, TrackInfoListener listener, TrackInfoCallback callback) {
		if (info != null) {
			callback.onTrackInfoLoaded(info);
		} else {
			// The listener always gets the shared none() instance, which receivers can recognise
			// by identity.
			listener.infoReady(ShoutcastMetadata.none());
		}
	}
}
