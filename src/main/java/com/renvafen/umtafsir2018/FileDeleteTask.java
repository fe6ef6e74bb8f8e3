/*
 * Runs File.delete for one path on an AsyncTask worker thread and hands the boolean result to a
 * callback.
 */
package com.renvafen.umtafsir2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on it.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteResultCallback {
		void onResult(boolean success);
	}

	private final DeleteResultCallback callback;

	FileDeleteTask(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; delete returns false when the file is missing or cannot be
		// removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// onPostExecute runs on the main thread, so the callback may touch views.
		callback.onResult(success);
	}
}
