/*
 * Gives the label of an activity that the activity class list names by index: it joins the app's
 * package name and the listed class into a component, asks PackageManager for that activity's
 * label, and falls back to the application's label otherwise.
 */
package com.renvafen.umtafsir2018;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {

	private ActivityNames() {
	}

	/**
	 * The manifest label of the activity at the index of the activity class list, or the app's
	 * label when the index is not in the list.
	 */
	static String getName(Context context, int index) {
		PackageManager pm = context.getPackageManager();
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		// A negative index, an index past the end, or a listed class that the manifest does not
		// declare all end in the app's label.
		if (index >= 0 && index < classNames.length) {
			try {
				String name = context.getPackageName() + "." + classNames[index];
				return pm.getActivityInfo(new ComponentName(context, name), 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// fall back to the app's label
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
