/*
 * Routes an Activity's showDialog and removeDialog calls back to Android's real implementations
 * through Robolectric's reflector, so managed dialogs follow the framework's own bookkeeping.
 * Real's @Direct methods call the original code and bypass this shadow.
 */
package com.renvafen.umtafsir2018;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs: Robolectric's activity keeps its own, which removeDialog does
 * not dismiss and recreation does not keep.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@Implementation
	protected void showDialog(int id) {
		// Sends null arguments, as the one-argument form does, and drops the result.
		reflector(Real.class, realActivity).showDialog(id, null);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Real.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Real {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}
}
