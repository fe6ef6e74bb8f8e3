/*
 * Reads a track's tags from an asset on a background thread and hands them to the UI thread.
 * doInBackground points a MediaMetadataRetriever at the part of the descriptor's file that holds
 * the track and reads the tags through LocalTrackInfoTask.readTags. onPostExecute passes the
 * result, which may be null, to LocalTrackInfoTask.deliver with the listener and callback given to
 * the constructor.
 */
package com.renvafen.umtafsir2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final LocalTrackInfoTask.TrackInfoListener listener;
	private final TrackInfoCallback callback;

	AssetTrackInfoTask(LocalTrackInfoTask.TrackInfoListener listener, TrackInfoCallback callback) {
		this.listener = listener;
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is used, and its offset and length are needed because the
			// asset sits inside a larger file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
					files[0].getLength());
			return LocalTrackInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			// A source the retriever rejects gives null, which deliver receives like any other
			// result.
			return null;
		} finally {
			// Release and close run on every path, including after a failure.
			LocalTrackInfoTask.release(retriever);
			try {
				files[0].close();
			} catch (IOException e) {
				// The tags are read already.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		LocalTrackInfoTask.deliver(info, listener, callback);
	}
}
