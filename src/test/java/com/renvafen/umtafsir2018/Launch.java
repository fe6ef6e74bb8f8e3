/*
 * Starts the app through Host, prints the toolbar title, track title, time fields and each list
 * row's texts, then draws the window's decor view into a PNG. texts flattens a row depth-first, so
 * the printed line shows a row's text views in layout order.
 */
package com.renvafen.umtafsir2018;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): launches it as Android does, prints what the screen shows and writes
 * target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Audio455497 activity = Host.launch();
		View root = activity.getWindow().getDecorView();
		android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
		System.out.println("Toolbar: " + toolbar.getTitle());
		System.out.println("Track title: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
		System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
				+ " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Covers only rows attached as child views, not every playlist item.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Track " + (i + 1) + ": " + texts(list.getChildAt(i)));
		}
		// Sized to the decor view as laid out by setup.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}

	/**
	 * A TextView gives its text; a group joins its children's non-empty texts with " | "; any
	 * other view gives "".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String child = texts(group.getChildAt(i));
				if (!child.isEmpty()) {
					text.append(text.length() > 0 ? " | " : "").append(child);
				}
			}
		}
		return text.toString();
	}
}
