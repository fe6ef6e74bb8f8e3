/*
 * Both static calls here return without doing anything.
 */
package com.renvafen.umtafsir2018;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that the app fronts: no ad network is reached here, so it shows no
 * ads and leaves the ad container as the layout has it.
 */
final class AdManager {

	private AdManager() {
	}

	/** Would load an ad into the container. */
	static void load(Activity activity, LinearLayout container) {
	}

	/** Would refresh the loaded ads. */
	static void refresh() {
	}
}
