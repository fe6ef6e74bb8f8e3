/*
 * Robolectric tests of the track info dialog. Asset and local tracks get their tags from
 * ShadowMediaMetadataRetriever, and live tracks get a status page from an HttpServer on 127.0.0.1.
 * Other tests cover URLs that gave no status, failure toasts, rotation and
 * StreamMetadataTask.parse. add appends a track to the playlist the player shares and returns its
 * row, trackInfo opens the dialog for that row, Host.pump lets the background work finish, and
 * texts flattens the dialog's six fields into one string. Servers from serve are stopped after
 * each test, and requests counts hits across all of them.
 */
package com.renvafen.umtafsir2018;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info (issue 5), chosen from a row's context menu in the launched app. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Seven comma fields in the body: current listeners 3, online 1, peak 10, max 100, unique 5,
	 * bitrate 128 and the title. They reappear in liveStreamShowsItsStatus's expected text.
	 */
	private static final String STATUS = "<html><body>3,1,10,100,5,128,Song Title</body></html>";
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Shared by every server of a test, so a rise means some page was fetched.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@After
	public void stopServers() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	@Test
	public void assetAndLocalTracksShowTheirTags() throws IOException {
		Audio455497 a = Host.launch();
		// Gives asset sources the key "asset@offset", matching the key the app's retriever will
		// look up for track_one.mp3.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = a.getAssets().openFd("track_one.mp3");
		tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), "Ann");
		tag(DataSource.toDataSource("/sdcard/talk.mp3"), "Bob");
		afd.close();

		trackInfo(a, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		// A progress dialog shows while the info loads and is gone once the pump finishes it.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Host.pump();
		assertFalse(progress.isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		// Title, artist, album and year, then the hidden stream row as null, then the description.
		assertEquals("Track One|Ann|Album of Ann|1999|null|A voice says \"track one\".", texts(d));

		trackInfo(a, add(a, "/sdcard/talk.mp3", AudioItem.Type.LOCAL, "Talk all day"));
		Host.pump();
		assertEquals("Radio|Bob|Album of Bob|1999|null|Talk all day", texts(ShadowDialog.getLatestDialog()));

		// tags that cannot be read leave the title and description
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
				new IllegalArgumentException());
		trackInfo(a, add(a, "/sdcard/bad.mp3", AudioItem.Type.LOCAL, "Talk all day"));
		Host.pump();
		assertEquals("Radio|null|null|null|null|Talk all day", texts(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void liveStreamShowsItsStatus() throws IOException {
		Audio455497 a = Host.launch();
		trackInfo(a, add(a, serve(200, STATUS), AudioItem.Type.LIVE, "Talk all day"));
		Host.pump();
		// The stream title is added under the track title, and the status row is built from
		// STATUS's fields.
		assertEquals("Radio\n\nSong Title|null|null|null|Stream is online\nListeners: 3 (5 unique)\n"
				+ "Peak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps|Talk all day",
				texts(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void otherAnswersAreRememberedAndNotAskedAgain() throws IOException {
		Audio455497 a = Host.launch();
		String page = serve(200, "<html><body>No status here</body></html>");
		// A page without status, and a 404 even with a valid body, are both remembered in
		// lastBadMetadataUrl. Opening the same row again must fetch nothing, so the request count
		// stays the same.
		String notFound = serve(404, STATUS);
		for (String url : new String[] {page, notFound}) {
			int row = add(a, url, AudioItem.Type.LIVE, "Talk all day");
			trackInfo(a, row);
			Host.pump();
			assertEquals(url, a.lastBadMetadataUrl);
			assertEquals("Radio|null|null|null|null|Talk all day", texts(ShadowDialog.getLatestDialog()));
			int asked = requests.get();
			trackInfo(a, row);
			Host.pump();
			assertEquals(asked, requests.get());
			assertEquals("Radio|null|null|null|null|Talk all day", texts(ShadowDialog.getLatestDialog()));
		}
	}

	@Test
	public void failuresEndInAToast() {
		Audio455497 a = Host.launch();
		// No server of these tests listens here. The test expects a toast and no remembered URL,
		// so failures are not treated like bad answers.
		trackInfo(a, add(a, "http://127.0.0.1:1/stream", AudioItem.Type.LIVE, "Talk all day"));
		Host.pump();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
		assertNull(a.lastBadMetadataUrl);

		trackInfo(a, add(a, "missing.mp3", AudioItem.Type.ASSET, "Talk all day"));
		Host.pump();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Error getting the track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsTheDialogTextAndScroll() {
		Audio455497 a = Host.launch();
		// 200 extra lines make the text tall enough to scroll 300 pixels.
		StringBuilder text = new StringBuilder("Talk");
		for (int i = 0; i < 200; i++) {
			text.append("\nall day");
		}
		trackInfo(a, add(a, "/sdcard/talk.mp3", AudioItem.Type.LOCAL, text.toString()));
		Host.pump();
		ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 300);

		Dialog before = ShadowDialog.getLatestDialog();
		Host.controller.recreate();
		Host.pump();
		Dialog d = ShadowDialog.getLatestDialog();
		// Recreating gives a new dialog with the same text and scroll position, and the old one is
		// closed.
		assertTrue(d != before && d.isShowing() && !before.isShowing());
		assertEquals("Radio|null|null|null|null|" + text, texts(d));
		assertEquals(300, ((ScrollView) d.findViewById(R.id.scrollview)).getScrollY());
	}

	@Test
	public void statusPageRules() {
		// Upper-case tags are accepted, and the title keeps its own comma because everything after
		// the sixth comma is the title.
		StreamMetadataResult r = StreamMetadataTask.parse(
				"<HTML><head></head><BODY>7,0,9,50,4,64,Me, Myself - A Song</BODY></HTML>");
		assertEquals("7 0 9 50 4 64 Me, Myself - A Song", r.currentListeners + " " + r.onlineStatus + " "
				+ r.peakListeners + " " + r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate + " "
				+ r.getStreamTitle());
		// Null for a body with no HTML, for fewer than seven fields, and for a number field that
		// is not numeric.
		assertNull(StreamMetadataTask.parse("3,1,10,100,5,128,Song Title"));
		assertNull(StreamMetadataTask.parse("<html><body>3,1,10,100,5</body></html>"));
		assertNull(StreamMetadataTask.parse("<html><body>3,1,ten,100,5,128,Song Title</body></html>"));
	}

	private static void tag(DataSource source, String artist) {
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album of " + artist);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
	}

	/** Serves code and page as /7.html on 127.0.0.1; the URL of a stream on that server. */
	private String serve(int code, String page) throws IOException {
		// Port 0 lets the system pick a free port, read back below from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			// The length sent is the byte count of the UTF-8 body, which must match what is
			// written.
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		servers.add(server);
		// Returns the stream URL, not the page's. The tests expect the app to fetch /7.html on the
		// stream's server.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/** Adds a track to the list the app shows (the playlist its player shares); its row. */
	private static int add(Audio455497 a, String url, AudioItem.Type type, String description) {
		Playlist playlist = Host.service(AudioService.class).currentPlaylist();
		playlist.items.add(new AudioItem(url, "Radio", description, type));
		((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
		// The pump lets the new row be laid out before its position is used.
		Host.pump();
		return playlist.size() - 1;
	}

	/** Long-presses the row and chooses "Track info", its context menu's first item. */
	private static void trackInfo(Audio455497 a, int row) {
		RecyclerView list = a.findViewById(R.id.recycler);
		// Scrolling first makes sure the row has a view holder, since
		// findViewHolderForAdapterPosition gives null for rows off screen.
		list.scrollToPosition(row);
		Host.pump();
		list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		// No pump here, so callers can see the progress dialog before pumping.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	/** The dialog's title, artist, album, year, stream and description texts; null for a hidden row. */
	private static String texts(Dialog d) {
		StringBuilder s = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text}) {
			TextView view = d.findViewById(id);
			// A separator goes only between fields, and a hidden field appends the text "null".
			s.append(s.length() > 0 ? "|" : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : null);
		}
		return s.toString();
	}
}
