package com.renvafen.umtafsir2018;

import android.widget.Toast;

final class Audio455497$19 implements Runnable {
	final com.renvafen.umtafsir2018.Audio455497 audio;

	Audio455497$19(com.renvafen.umtafsir2018.Audio455497 audio) {
		this.audio = audio;
		}
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed before the toast appears.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
