/*
 * Reads app settings from the default shared preferences.
 */
package com.renvafen.umtafsir2018;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The player type saved in the default preferences under "PLAYER_TYPE"; STREAM when none is saved. */
	static PlayerType getPlayerType(Context context) {
		// A saved name that is not a PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
