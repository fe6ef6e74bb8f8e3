/*
 * Plays the bundled tracks through the screen and checks AudioService and the views, with a shadow
 * MediaPlayer where every source lasts 90 s. Helpers tap rows, press controls and menu items, then
 * advance the main looper clock and pump Host, so each assertion sees the settled state. Tests
 * cover playback and its controls, repeat and shuffle at a track's end, sharing, and an asset that
 * fails to load.
 */
package com.renvafen.umtafsir2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Issue 4: the screen drives AudioService, which plays the assets through MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private Audio455497 activity;
	private AudioService service;

	/** Every track lasts 90 s; an asset's data source is known by its offset in the apk. */
	@Before
	public void launch() {
		// Names asset sources by their offset, so a data source built in a test equals the one the
		// service opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		activity = Host.launch();
		service = Host.service(AudioService.class);
	}

	private View row(int i) {
		// Indexes attached rows, so all tracks must be on screen.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(i);
	}

	/** Lets the clock run, and the list lay out its rows anew. */
	private void idle(long millis) {
		// Moves the clock on and runs what falls due, then lets services and tasks settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.pump();
	}

	private void tap(int i) {
		row(i).performClick();
		idle(20);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		Host.pump();
	}

	private void menu(int id) {
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		Host.pump();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void trackEnds() {
		// 90000 ms is a whole track at the shadow's duration.
		idle(90000);
	}

	private String sent() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void tapPlaysTheTrack() {
		tap(1);
		assertTrue(service.isPlaying());
		assertEquals("Track Two", text(R.id.track_title));
		// 90000 ms formats as "1:30".
		assertEquals("1:30", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(90000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		// The playing row is shown in bold.
		assertEquals(Typeface.BOLD, ((TextView) row(1)).getTypeface().getStyle());
	}

	@Test
	public void controls() {
		tap(0);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		idle(500);
		// Paused, the current time blinks: two samples 500 ms apart differ.
		int blink = time.getVisibility();
		idle(500);
		assertNotEquals(blink, time.getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		assertEquals("Track Two", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Track One", text(R.id.track_title));
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// Passing fromUser true makes the change count as a seek.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		Host.pump();
		assertEquals(30000, service.getPosition());
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void repeatAndShuffleAtTrackEnd() {
		click(R.id.indicator_repeat);
		tap(0);
		// After one click the track that ends plays again.
		trackEnds();
		assertEquals("Track One", service.getTrackTitle());
		assertTrue(service.isPlaying());
		click(R.id.indicator_repeat);
		tap(2);
		// After a second click the last track's end moves on to the first.
		trackEnds();
		assertEquals("Track One", service.getTrackTitle());
		click(R.id.indicator_repeat);
		tap(2);
		// After a third click the last track's end stops playback.
		trackEnds();
		assertTrue(service.isStopped());
		click(R.id.indicator_shuffle);
		Playlist playlist = service.currentPlaylist();
		tap(playlist.shuffleOrder.get(0));
		trackEnds();
		// The next track follows shuffleOrder, not the list order.
		assertEquals(playlist.shuffleOrder.get(1).intValue(), playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void shareAndGotoCurrentTrack() {
		menu(R.id.share);
		// With no current track the text names the app, not a track.
		assertEquals("Listening to Audio Tracks", sent());
		tap(0);
		menu(R.id.share);
		assertEquals("Listening to Track One", sent());
		row(2).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The fifth item of row 2's menu shares that row's track, whatever is playing.
		menu.getListView().performItemClick(null, 4, 0);
		Host.pump();
		assertEquals("Listening to Track Three", sent());
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unplayableTrackShowsItsError() throws IOException {
		AssetFileDescriptor afd = activity.getAssets().openFd("track_two.mp3");
		// Built from the same descriptor, offset and length, so it matches the source the service
		// opens for track two.
		ShadowMediaPlayer.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				new IOException("damaged"));
		afd.close();
		tap(1);
		// The failure shows in the title and leaves the play button visible, not pause.
		assertEquals("Unable to play Track Two", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}
}
