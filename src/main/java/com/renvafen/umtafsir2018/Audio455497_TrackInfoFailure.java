/*
 * Ends a track info request that failed by dropping the screen's progress dialog and telling the
 * user with a long toast.
 */
package com.renvafen.umtafsir2018;

import android.widget.Toast;

final class Audio455497_TrackInfoFailure implements Runnable {
	final Audio455497 audio;

	Audio455497_TrackInfoFailure(Audio455497 audio) {
		this.audio = audio;
		}
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(Audio455497.GETTING_TRACK_INFO_DIALOG);
		// The progress dialog is dismissed before the toast appears.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
