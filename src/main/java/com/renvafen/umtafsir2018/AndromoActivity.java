/*
 * Gives every screen the same start-up sequence, with the subclass answering the abstract
 * questions that steer it. onCreate lets the subclass set its layout, then makes the layout's
 * toolbar the action bar, if there is one and it is enabled, with the Up arrow shown when the
 * parent can be reached. onPostCreate runs after the subclass has built its views and passes the
 * toolbar's colour to onToolbarSwatchReady, which does nothing unless overridden. ParentCheck lets
 * a subclass answer isParentReachable once and reuse the answer.
 */
package com.renvafen.umtafsir2018;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base class of the app's screens: sets the layout, the toolbar and its colours, and the
 * navigation up to a parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Whether a screen's parent can be reached: the activity class list must name a class other
	 * than the screen's own, and that class must exist. The answer is kept once found.
	 */
	public static class ParentCheck {

		/**
		 * Stays null until the first call; after that the stored answer is returned without
		 * reading the list again.
		 */
		private Boolean reachable;

		public boolean isReachable(AndromoActivity activity, String theme) {
			if (reachable == null) {
				reachable = false;
				for (String name : activity.getParentClassNamesArray()) {
					String className = activity.getPackageName() + "." + name;
					// A listed name equal to the screen's own class is skipped, so a screen is
					// never counted as its own parent.
					if (!className.equals(activity.getClass().getName())) {
						try {
							// The name is loaded by its full class name, and a class counts only
							// if it extends Activity.
							reachable = Activity.class.isAssignableFrom(Class.forName(className));
						} catch (ClassNotFoundException e) {
							// not part of this app
						}
					}
				}
			}
			return reachable;
		}
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before the toolbar lookup, since findViewById finds nothing
		// in a window without content.
		setContentView();
		Toolbar toolbar = findViewById(R.id.toolbar);
		// A layout without R.id.toolbar, or a disabled toolbar, leaves the window's default action
		// bar untouched.
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/** Hands the toolbar's colour on once the subclass has built its views. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			Drawable background = toolbar.getBackground();
			// Only a plain colour background gives a real primary colour; a gradient or image
			// gives -1, and the keyline colour is always -1 here.
			onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
		}
	}

	/** The toolbar's primary colour and its keyline colour; -1 when unknown. */
	protected void onToolbarSwatchReady(int primaryColor, int keylineColor) {
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/** Called when an ad that was put off may be loaded. */
	public void onDelayedAdLoad() {
	}

	/** The last step of a subclass's onCreateOptionsMenu. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
		// True when either the framework's default handling or the subclass's handled flag is
		// true.
		return super.onCreateOptionsMenu(menu) || handled;
	}
}
