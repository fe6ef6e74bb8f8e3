/*
 * Launches the app through Host and checks the first screen: toolbar title from resources, the
 * idle track title, and one list row per title in the string array, in order.
 */
package com.renvafen.umtafsir2018;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void launchedScreenShowsTitleControlsAndTheArraysTracks() {
		Audio455497 activity = Host.launch();
		assertEquals(activity.getString(R.string.Audio455497_activity_title),
				((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		String[] titles = activity.getResources().getStringArray(R.array.Audio455497_track_titles);
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			// Needs every row bound, which Host.launch's setup and pump leave done; an unbound row
			// would give null here.
			TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.playlist_row_title);
			assertEquals(titles[i], row.getText().toString());
		}
	}
}
