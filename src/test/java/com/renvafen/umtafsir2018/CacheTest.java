/*
 * Drives AudioCacheService through the app's context menu and through plain service intents,
 * against a local HttpServer that serves a fixed byte array, a 500, or an HTML page. Every
 * broadcast the cache sends lands in heard, so tests count them by action and read their FILE
 * extra. Host.pump runs the queued service work, so state can be checked before and after it runs;
 * other tests write and read AudioCacheMap files directly to cover saving, loading, merging and
 * syncing with files on disk.
 */
package com.renvafen.umtafsir2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 7: the audio cache downloads, queues, cancels, deletes and reloads tracks. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * Prefix shared by the service's action and broadcast names.
	 */
	private static final String CACHE = "com.renvafen.umtafsir2018.AudioCache.";
	private static final String EXTRA = "com.renvafen.umtafsir2018.extra.";
	/**
	 * Every audio URL gets these same bytes, so a cached file can be compared with it whole.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in the order they arrived.
	 */
	private final List<Intent> heard = new ArrayList<>();
	private HttpServer server;
	private AudioCacheService cache;
	/** The first added track's row: the playlist holds the three asset tracks before it. */
	private static final int A = 3;

	/** Serves audio, except /fail (500) and *.html (an HTML page). */
	@Before
	public void setUp() throws Exception {
		// Runs before anything registers: a new test resets LocalBroadcastManager's static
		// instance in the first pump, and a receiver registered on the old one would never hear
		// anything.
		Host.pump();
		AUDIO[7] = 42;
		// Every data source reports a 90000 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		// Port 0 takes a free port; url reads back the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.startsWith("/fail")) {
				// Length -1 sends headers only, with no body.
				exchange.sendResponseHeaders(500, -1);
			}
			else {
				exchange.sendResponseHeaders(200, AUDIO.length);
				exchange.getResponseBody().write(AUDIO);
			}
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE"}) {
			filter.addAction(CACHE + "broadcast." + name);
		}
		// A filter must list every category an intent carries, so broadcasts with the default
		// category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** Launches the app and adds online tracks to its playlist, from row A on. */
	private Audio455497 launch(String... names) {
		Audio455497 activity = Host.launch();
		for (String name : names) {
			// Items go straight into the service's current playlist after launch, so they follow
			// the three asset tracks.
			Host.service(AudioService.class).currentPlaylist().items.add(new AudioItem(url(name), name, "", AudioItem.Type.ONLINE));
		}
		cache = Host.service(AudioCacheService.class);
		// a first start has no shared cache file yet, which the service reports as an error
		heard.clear();
		return activity;
	}

	/** Chooses a context-menu group for a row, as a long press on it does. */
	private void choose(Audio455497 activity, int group, int row) {
		// The item id carries the row and the group id picks the action, as the activity's context
		// menu reads them.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	private CacheItem.State state(String name) {
		return cache.getItem(url(name)).state;
	}

	/**
	 * The FILE extras of one broadcast action, in arrival order.
	 */
	private List<String> heard(String name) {
		List<String> files = new ArrayList<>();
		for (Intent intent : heard) {
			if (intent.getAction().equals(CACHE + "broadcast." + name)) {
				files.add(intent.getStringExtra(EXTRA + "FILE"));
			}
		}
		return files;
	}

	@Test
	public void startOpensSharedCacheAndMergesOwnFileOnce() throws Exception {
		AudioCacheMap own = new AudioCacheMap(null);
		own.setDownloaded(url("a.mp3"), true);
		own.save(app, "Audio455497_cache.dat");
		launch();
		assertEquals("audio_cache.dat", cache.currentFileName);
		// An entry from the app's own file shows up in the shared map once the service starts.
		assertTrue(cache.getItem(url("a.mp3")).downloaded);
		assertFalse(app.getFileStreamPath("Audio455497_cache.dat").exists());

		own.save(app, "Audio455497_cache.dat");
		Host.close();
		// Recreating the own file and starting again leaves it alone, so the merge ran only the
		// first time.
		launch();
		assertTrue(app.getFileStreamPath("Audio455497_cache.dat").exists());
	}

	@Test
	public void downloadNowSavesAndPlaysFromCache() throws Exception {
		Audio455497 activity = launch("a.mp3");
		choose(activity, 11, A);
		// Nothing downloads until the pump runs the service's queued work.
		Host.pump();
		String path = cache.getPath(url("a.mp3"));
		assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), new File(path).getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheItem.State.DOWNLOADED, state("a.mp3"));
		assertTrue(cache.getItem(url("a.mp3")).downloaded);
		assertEquals(1, heard("DOWNLOADED").size());
		// Read back from the saved file, not the live service, so the entry was persisted.
		assertTrue(AudioCacheMap.load(app, "audio_cache.dat").getItem(url("a.mp3")).downloaded);
		AudioService player = Host.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		assertEquals(url("a.mp3"), player.currentItem().url);
	}

	@Test
	public void queueCancelAndFailedDownloads() {
		Audio455497 activity = launch("a.mp3", "b.mp3", "page.html", "fail.mp3");
		choose(activity, 12, A);
		// Checked before pumping: queuing only records the state.
		assertEquals(CacheItem.State.QUEUED, state("a.mp3"));
		Host.pump();
		assertEquals(CacheItem.State.DOWNLOADED, state("a.mp3"));

		choose(activity, 12, A + 1);
		// Cancelled before the pump, so its download never writes a file.
		choose(activity, 13, A + 1);
		Host.pump();
		assertEquals(CacheItem.State.CANCELLED, state("b.mp3"));
		assertFalse(new File(cache.getPath(url("b.mp3"))).exists());

		choose(activity, 12, A + 2);
		// Queued in this order so the first error comes from the HTML page and the second from the
		// 500.
		choose(activity, 12, A + 3);
		Host.pump();
		assertEquals(CacheItem.State.ERROR, state("page.html"));
		assertEquals(CacheItem.State.ERROR, state("fail.mp3"));
		List<String> errors = heard("ERROR");
		assertEquals(2, errors.size());
		// The HTML page fails on its content type even though the server answers 200.
		assertTrue(errors.get(0).contains("text/html"));
		assertTrue(errors.get(1).contains("500"));
	}

	@Test
	public void deleteAndDownloadAgainWithoutOverwrite() {
		Audio455497 activity = launch("a.mp3");
		choose(activity, 12, A);
		Host.pump();
		// Asking again for a file already there broadcasts ALREADY_IN_CACHE instead of
		// downloading.
		choose(activity, 12, A);
		Host.pump();
		assertEquals(1, heard("ALREADY_IN_CACHE").size());
		// With nothing left to do the service leaves the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());

		String path = cache.getPath(url("a.mp3"));
		choose(activity, 19, A);
		Host.pump();
		assertFalse(new File(path).exists());
		assertEquals(1, heard("DELETED").size());
		assertFalse(cache.getItem(url("a.mp3")).downloaded);
		// Deleting returns the item to READY, not NONE, since the track stays in the playlist.
		assertEquals(CacheItem.State.READY, state("a.mp3"));
	}

	@Test
	public void aChangeWhileTheCacheSavesIsSavedAfterIt() throws Exception {
		// playback starts while the saver writes the cache file
		IntentFilter saved = new IntentFilter("com.renvafen.umtafsir2018.AudioCacheSaver.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		// Fires on every SAVED broadcast, so each finished save is followed at once by a new
		// change the next save must pick up.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
				cache.setStatus(url("a.mp3"), CacheItem.State.PLAYING);
			}
		}, saved);
		choose(launch("a.mp3"), 12, A);
		Host.pump();
		// Destroying the service must write that last change; the map read from disk proves it
		// did.
		cache.onDestroy();
		Host.pump();
		assertEquals(CacheItem.State.PLAYING, AudioCacheMap.load(app, "audio_cache.dat").getState(url("a.mp3")));
	}

	@Test
	public void playResumePauseStopAndReload() {
		Audio455497 activity = launch("a.mp3");
		AudioService player = Host.service(AudioService.class);
		choose(activity, 12, A);
		Host.pump();
		choose(activity, 14, A);
		Host.pump();
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		choose(activity, 16, A);
		Host.pump();
		assertTrue(player.isPaused());
		choose(activity, 15, A);
		Host.pump();
		assertTrue(player.isPlaying());
		choose(activity, 18, A);
		Host.pump();
		assertEquals(2, heard("DOWNLOADED").size());
		// Under a second in, so the track restarted from the start after it was fetched again.
		assertTrue(player.getPosition() < 1000);
		choose(activity, 17, A);
		Host.pump();
		assertTrue(player.isStopped());
	}

	@Test
	public void restartLoadsCacheAndSyncsFiles() throws Exception {
		// Without a mounted state the external files directory can't be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(app.getExternalFilesDir(null), "audio_cache");
		dir.mkdirs();
		// Only a.mp3 exists on disk; b.mp3 is recorded as downloaded but has no file.
		Files.write(new File(dir, "a.mp3").toPath(), AUDIO);
		AudioCacheMap saved = new AudioCacheMap(null);
		for (String name : new String[] {"a.mp3", "b.mp3"}) {
			saved.setPath(url(name), name);
			saved.setDownloaded(url(name), true);
			saved.setStatus(url(name), CacheItem.State.DOWNLOADED);
		}
		saved.save(app, "audio_cache.dat");

		launch("a.mp3", "b.mp3");
		// Straight after launch the saved entry is taken as it is, file or not.
		assertTrue(cache.getItem(url("b.mp3")).downloaded);
		// Stopping and starting the activity makes the service check entries against files,
		// clearing b.mp3.
		Host.controller.stop().start();
		Host.pump();
		assertEquals(CacheItem.State.DOWNLOADED, state("a.mp3"));
		assertEquals(CacheItem.State.NONE, state("b.mp3"));
	}

	@Test
	public void serviceIntentsWorkUnbound() throws Exception {
		String url = url("a.mp3");
		// No binding here; the pump delivers the intent to onStartCommand as a started service.
		app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
		Host.pump();
		cache = Host.service(AudioCacheService.class);
		assertTrue(cache.getItem(url).downloaded);
		String path = cache.getPath(url);
		assertTrue(new File(path).exists());

		app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "x.dat"));
		Host.pump();
		// Dropping the in-memory map makes LOAD_CACHE read x.dat from disk.
		AudioCacheService.putCacheMap("x.dat", null);
		app.startService(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "x.dat"));
		Host.pump();
		assertTrue(AudioCacheService.getCacheMap("x.dat").getItem(url).downloaded);

		app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url));
		Host.pump();
		assertFalse(new File(path).exists());
		assertEquals(1, heard("DELETED").size());
	}

	private Intent cacheIntent(String action) {
		return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
	}

	@Test(expected = FileNotFoundException.class)
	public void mapSavesLoadsAndMerges() throws Exception {
		String a = "http://host/a.mp3";
		AudioCacheMap map = new AudioCacheMap(null);
		// Stored under a URL with a query but read with a fragment, so keys ignore both; only the
		// file name of the path is kept.
		map.setPath(a + "?x=1", "/dir/f.mp3");
		map.setDownloaded(a, true);
		map.setStatus(a, CacheItem.State.DOWNLOADED);
		map.save(app, "m.dat");
		AudioCacheMap back = AudioCacheMap.load(app, "m.dat");
		CacheItem item = back.getItem(a + "#t");
		assertEquals("f.mp3", item.fileName);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.State.DOWNLOADED, item.state);
		assertFalse(back.hasEntry("http://host/b.mp3"));
		// An unknown URL gives NONE without creating an entry.
		assertEquals(CacheItem.State.NONE, back.getState("http://host/b.mp3"));

		// the other map's entries win, except over a downloaded one with one that is not
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus(a, CacheItem.State.QUEUED);
		other.setStatus("http://host/b.mp3", CacheItem.State.QUEUED);
		back.mergeFrom(other);
		// Other's QUEUED didn't replace a downloaded entry, since other's isn't downloaded.
		assertEquals(CacheItem.State.DOWNLOADED, back.getState(a));
		assertEquals(CacheItem.State.QUEUED, back.getState("http://host/b.mp3"));
		other.setDownloaded(a, true);
		back.mergeFrom(other);
		// Once other's entry is downloaded too, its state replaces this one.
		assertEquals(CacheItem.State.QUEUED, back.getState(a));

		// Loading a file that was never saved throws, which the test expects last.
		AudioCacheMap.load(app, "missing.dat");
	}
}
