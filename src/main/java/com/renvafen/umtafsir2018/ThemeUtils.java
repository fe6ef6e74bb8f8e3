/*
 * Reads colours and resource ids from Android themes through obtainStyledAttributes, recycling
 * each TypedArray after one lookup. getTheme builds a separate Theme so a style can be layered on
 * without touching the context's own, and getContrastColor and blend then read from such a theme
 * through the private getColor, each with its own fallback.
 */
package com.renvafen.umtafsir2018;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id that a theme attribute of the context points at, or 0. */
	static int resolveAttr(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// Gives 0 both when the attribute is unset and when it holds a plain value, not a
		// reference.
		int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

	/** The context's theme with the given style applied over it. */
	static Resources.Theme getTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// Copying first means applyStyle, forced, overrides only what the style sets, and the
		// context's theme stays unchanged.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The theme's primary text colour: the one that reads on its background. */
	static int getContrastColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The colour halfway between the theme's primary colour and the given one. */
	static int blend(Resources.Theme theme, int color) {
		int primary = getColor(theme, R.attr.colorPrimary, color);
		// Each channel is an integer mean rounded down, e.g. red 255 with 0 gives 127; without
		// colorPrimary the fallback makes the result color itself.
		return Color.argb((Color.alpha(primary) + Color.alpha(color)) / 2,
				(Color.red(primary) + Color.red(color)) / 2,
				(Color.green(primary) + Color.green(color)) / 2,
				(Color.blue(primary) + Color.blue(color)) / 2);
	}

	/** The colour that a theme attribute of the context holds. */
	static int getColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, Color.BLACK);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
