/*
 * Robolectric tests of the playlist screen and of Playlist itself. The screen tests write a
 * playlist file, launch the activity through Host, press prev, next, shuffle, repeat and menu
 * items, then read the file back to check what the screen saved. playlist, save and load build,
 * write and read a Playlist under FILE in the app's private files. row and current read the
 * RecyclerView rows, where the bold row marks the current track. click and menu pump Host after
 * acting so that assertions see the posted work; the last two tests use Playlist directly and
 * launch nothing.
 */
package com.renvafen.umtafsir2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Issue 3: the track list, its modes, and saving, loading and expanding the playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The screen tests expect the activity to use this same name: savedAtStopAndLoadedAtNextStart
	 * writes it before launch and reads it back after close.
	 */
	private static final String FILE = "Audio455497_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by tests that call Host.launch; row, current, click and menu need it and fail while
	 * it is null.
	 */
	private Audio455497 activity;

	/** A playlist of the screen's key with these tracks. */
	private Playlist playlist(String... titles) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = "Audio455497/playlist_882306_367906_455497";
		// Each title is passed as all three strings of its track and every type is "asset", so
		// playlist("a", "b") gives two asset tracks named "a" and "b".
		String[] types = new String[titles.length];
		Arrays.fill(types, "asset");
		expander.setTracks(titles, titles, titles, types);
		return expander.build();
	}

	private void save(Playlist playlist) throws IOException {
		// Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file, so each save overwrites
		// what the screen or a previous save wrote.
		DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0));
		new Playlist.PlaylistLoader(playlist).write(out);
		// The file is closed before the screen or load reads it.
		out.close();
	}

	private Playlist load() throws IOException {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Throws FileNotFoundException when nothing was saved, as loaderReadsBackWhatItWrote
		// expects.
		loader.load(app, FILE);
		return new Playlist(loader, app);
	}

	private RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	private String row(int i) {
		return ((TextView) list().getChildAt(i)).getText().toString();
	}

	/**
	 * Returns -1 when no row is bold, as before any track is chosen. A child index equals a track
	 * index only while every row is laid out, which holds for the two or three tracks used here.
	 */
	private int current() {
		for (int i = 0; i < list().getChildCount(); i++) {
			Typeface face = ((TextView) list().getChildAt(i)).getTypeface();
			if (face != null && face.getStyle() == Typeface.BOLD) {
				return i;
			}
		}
		return -1;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Moves Robolectric's clock 20 ms forward before pumping, so work posted with a delay up
		// to that long is due.
		ShadowSystemClock.advanceBy(Duration.ofMillis(20));
		Host.pump();
	}

	private Menu menu() {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private void menu(int id) {
		// Flag 0 runs the item as if the user had picked it from the toolbar menu.
		menu().performIdentifierAction(id, 0);
		Host.pump();
	}

	@Test
	public void missingFileIsExpandedAndSavedPrevNextMoveTheCurrentTrack() throws IOException {
		activity = Host.launch();
		assertEquals(PlaylistManagerStatus.SAVED, Audio455497_PlaylistManager.getStatus(activity));
		assertEquals("Track Three", load().getItem(2).title);
		// With no saved file, the expanded three-track list has no current track yet.
		assertEquals(-1, current());
		click(R.id.next);
		assertEquals(0, current());
		// Prev from track 0 wraps to the last of the three tracks, index 2.
		click(R.id.prev);
		assertEquals(2, current());
	}

	@Test
	public void shuffleAndRepeatAreRemembered() {
		activity = Host.launch();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		Playlist playlist = Host.service(AudioService.class).currentPlaylist();
		assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.playlistMode);
		// Turning shuffle on fills shuffleOrder with one entry per track, three here.
		assertEquals(3, playlist.shuffleOrder.size());
		// Each repeat tap steps from off to one track, then to all tracks.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		// Closing saves the modes; after relaunch the menu's checked items must show shuffle on
		// and repeat single.
		Host.close();
		activity = Host.launch();
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, Host.service(AudioService.class).currentPlaylist().playlistMode);
	}

	@Test
	public void savedAtStopAndLoadedAtNextStart() throws IOException {
		Playlist saved = playlist("Saved One", "Saved Two");
		// Index 1 makes the second row bold after launch. Next then wraps to 0 because there are
		// only two tracks, and closing saves that index.
		saved.currentIndex = 1;
		save(saved);
		activity = Host.launch();
		assertEquals(PlaylistManagerStatus.SAVED, Audio455497_PlaylistManager.getStatus(activity));
		assertEquals("Saved One", row(0));
		assertEquals(1, current());
		click(R.id.next);
		Host.close();
		assertEquals(0, load().currentIndex);
	}

	@Test
	public void staleFileIsExpandedAndSavedRefreshExpandsAgainCancelStopsALoad() throws Exception {
		save(playlist("Old"));
		// Rewriting the saved timestamp to 0 makes the file stale, so launch expands the default
		// three tracks instead of showing "Old".
		JSONObject file = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath())));
		Files.write(app.getFileStreamPath(FILE).toPath(), file.put("timestamp", 0).toString().getBytes());
		activity = Host.launch();
		assertEquals("Track One", row(0));
		assertEquals(3, load().size());
		// "Old" is saved again so that only Refresh can bring back the three tracks.
		save(playlist("Old"));
		menu(R.id.refresh);
		assertEquals(3, load().size());
		assertEquals(3, list().getChildCount());
		// Both starts are queued before the pump, so the cancel reaches the manager while the load
		// is still pending.
		activity.startService(Audio455497_PlaylistManager.createLoadIntent(activity, FILE));
		activity.startService(new Intent(Audio455497_PlaylistManager.getActionPrefix() + "action.CANCEL", null,
				activity, Audio455497_PlaylistManager.class));
		Host.pump();
		assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, Audio455497_PlaylistManager.getStatus(activity));
	}

	@Test
	public void refreshKeepsThePlayingTrackAndReachesThePlayerWhenTheScreenLeaves() {
		// Asset sources get a key of "asset@offset", and every source reports 90 s of media with
		// no preparation delay, so ShadowMediaPlayer can prepare the clicked track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		activity = Host.launch();
		list().getChildAt(1).performClick();
		Host.pump();
		menu(R.id.refresh);
		assertEquals(1, current());
		// This refresh is not pumped. The services run, and then the activity is paused and
		// stopped before the pump, so the expansion finishes after the screen has left. The player
		// must still get the three tracks, with track 1 as current.
		menu().performIdentifierAction(R.id.refresh, 0);
		// the screen leaves while the playlist expands
		Host.runServices();
		Host.controller.pause().stop();
		Host.pump();
		Playlist playing = Host.service(AudioService.class).currentPlaylist();
		assertEquals(3, playing.size());
		assertEquals(1, playing.getCurrentIndex());
	}

	@Test
	public void advanceAndPlayPreviousFollowTheModes() {
		Playlist p = playlist("a", "b", "c");
		// A fresh playlist has no current track, so an automatic advance goes to 0 and returns
		// true.
		assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, p.currentIndex);
		p.currentIndex = 2;
		// At the last track with the default repeat mode, an automatic advance returns false and
		// stays; a manual advance wraps to 0.
		assertFalse(p.advance(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, p.currentIndex);
		assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
		assertEquals(0, p.currentIndex);
		p.playPrevious();
		assertEquals(2, p.currentIndex);
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.advance(Playlist.AdvanceType.AUTOMATIC);
		assertEquals(2, p.currentIndex);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.advance(Playlist.AdvanceType.AUTOMATIC);
		assertEquals(0, p.currentIndex);
		p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		// Order 2, 0, 1: from 2 an automatic advance goes to 0. Two playPrevious calls walk back 0
		// to 2 (wrapping) and then 2 to 1.
		p.shuffleOrder.addAll(Arrays.asList(2, 0, 1));
		p.currentIndex = 2;
		p.advance(Playlist.AdvanceType.AUTOMATIC);
		assertEquals(0, p.currentIndex);
		p.playPrevious();
		p.playPrevious();
		assertEquals(1, p.currentIndex);
		// remove(int) drops the entry at position 0, the value 2. The next manual advance must
		// rebuild the order to all three tracks.
		p.shuffleOrder.remove(0);
		p.advance(Playlist.AdvanceType.MANUAL);
		assertEquals(3, p.shuffleOrder.size());
	}

	@Test
	public void loaderReadsBackWhatItWrote() throws IOException {
		try {
			load();
			fail();
		} catch (FileNotFoundException expected) {
		}
		Playlist p = playlist("a", "b");
		p.ownerName = "owner";
		p.folderPath = "audio";
		p.items.get(1).artist = "artist";
		p.items.get(1).type = AudioItem.Type.LIVE;
		p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		p.shuffle();
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.currentIndex = 1;
		save(p);
		Playlist q = load();
		// The compared playlist is built from id and title alone, so the test expects isSameAs to
		// rest on those two.
		assertTrue(q.isSameAs(new Playlist.PlaylistExpander(p.id, p.title).build()));
		// One assertion compares every saved field as a list; the second track's artist and type
		// are also checked directly.
		assertEquals(Arrays.asList(p.ownerName, p.playlistKey, p.folderPath, p.playlistMode, p.repeatMode, p.currentIndex,
				p.items, p.shuffleOrder, "artist", AudioItem.Type.LIVE),
				Arrays.asList(q.ownerName, q.playlistKey, q.folderPath, q.playlistMode, q.repeatMode, q.currentIndex,
				q.items, q.shuffleOrder, q.items.get(1).artist, q.items.get(1).type));
	}
}
