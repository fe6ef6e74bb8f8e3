/*
 * Holds a playlist's tracks and settings, keeps the current track and moves it forward or back in
 * sequential or shuffled order under the repeat mode. currentIndex indexes items in list order.
 * shuffleOrder maps play positions to item indexes and is rebuilt whenever its size no longer
 * matches the track count. PlaylistExpander builds a new Playlist from parallel track arrays and
 * takes its id from the key. PlaylistLoader writes a Playlist as one JSON document and reads one
 * back, and the loader constructor turns that JSON into a Playlist.
 */
package com.renvafen.umtafsir2018;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of a list, which one is current, the order they play in and the list's identity.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum ExpansionMode { AUTOMATIC }

	/** MANUAL: the user asked for the next track. AUTOMATIC: a track ended. */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	/** The identity: the playlist key, so every list built from the same key is the same list. */
	public String id;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String artworkUri;
	public String ownerName;
	public String playlistKey;
	public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
	/** The asset folder; null or empty when the assets lie at the root. */
	public String folderPath;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Kept apart from repeatMode in the file. build() starts repeatMode from it.
	 */
	public RepeatMode savedRepeatMode = RepeatMode.OFF;
	/** -1 while no track is current. */
	public int currentIndex = -1;
	public ArrayList<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of 0..size-1 when shuffle() built it; a list read from the file is taken as
	 * stored.
	 */
	public ArrayList<Integer> shuffleOrder = new ArrayList<>();
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	Playlist() {
	}

	/** The playlist that the loader has read. */
	Playlist(PlaylistLoader loader, Context context) {
		// json is set only by load(), so the loader must have loaded successfully before this
		// constructor runs.
		JSONObject o = loader.json;
		id = o.optString("id", null);
		title = o.optString("title", null);
		description = o.optString("description", null);
		album = o.optString("album", null);
		artist = o.optString("artist", null);
		artworkUri = o.optString("artworkUri", null);
		ownerName = o.optString("ownerName", null);
		playlistKey = o.optString("key", null);
		// A missing key falls back to the field's default. A stored name that is not a constant
		// makes valueOf throw IllegalArgumentException.
		expansionMode = ExpansionMode.valueOf(o.optString("expansionMode", expansionMode.name()));
		folderPath = o.optString("folderPath", null);
		playlistMode = PlaylistMode.valueOf(o.optString("playlistMode", playlistMode.name()));
		repeatMode = RepeatMode.valueOf(o.optString("repeatMode", repeatMode.name()));
		savedRepeatMode = RepeatMode.valueOf(o.optString("savedRepeatMode", savedRepeatMode.name()));
		currentIndex = o.optInt("currentIndex", -1);
		JSONArray a = o.optJSONArray("items");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject j = a.optJSONObject(i);
			// A missing url, title or description reads back as null. The optString calls below,
			// which have no fallback, turn a missing artist, album or year into "".
			AudioItem item = new AudioItem(j.optString("url", null), j.optString("title", null),
					j.optString("description", null), AudioItem.Type.fromName(j.optString("type")));
			item.artist = j.optString("artist");
			item.album = j.optString("album");
			item.year = j.optString("year");
			items.add(item);
		}
		// Not checked against items here; shuffled() replaces it later when its size differs from
		// the track count.
		a = o.optJSONArray("shuffleOrder");
		for (int i = 0; a != null && i < a.length(); i++) {
			shuffleOrder.add(a.optInt(i));
		}
	}

	/** Whether the playlist's state can be kept in a file among the app's files. */
	static boolean hasSavedState(Context context) {
		return context.getFilesDir().canWrite();
	}

	/** Called before the activity compares its playlist with the player's; there is nothing to check. */
	static void validate() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < size();
	}

	public boolean canSelect(int i) {
		return isValidIndex(i);
	}

	public AudioItem getItem(int i) {
		// Any index out of range, including -1, gives null, so getCurrentItem returns null when no
		// track is current.
		return isValidIndex(i) ? items.get(i) : null;
	}

	public String getUrl(int i) {
		AudioItem item = getItem(i);
		return item == null ? null : item.url;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isSameAs(Playlist other) {
		// Only ids are compared, so two lists built from the same key match. Two lists whose ids
		// are both null also match.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	/** A new random play order of all the tracks. */
	public void shuffle() {
		shuffleOrder = new ArrayList<>();
		// For 3 tracks this gives [0, 1, 2] before shuffling, for example into [2, 0, 1].
		for (int i = 0; i < size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	/**
	 * Moves to the next track in the play order. A track's end (AUTOMATIC) follows the repeat
	 * mode; it returns false when the last track has ended and repeat is off.
	 */
	public boolean advance(AdvanceType type) {
		if (size() == 0) {
			return false;
		}
		boolean automatic = type == AdvanceType.AUTOMATIC;
		// Only a track's end repeats the track: currentIndex stays, so the same track plays again.
		// A manual advance still moves on.
		if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// For sequential play with 3 tracks and currentIndex 2, pos is 3. An automatic advance
		// with repeat OFF returns false and leaves index 2, while a manual one wraps to 0. With no
		// current track, position() is -1, so playback starts at position 0.
		int pos = position() + 1;
		if (pos >= size()) {
			if (automatic && repeatMode == RepeatMode.OFF) {
				return false;
			}
			// MANUAL always wraps, as does ALL_TRACKS.
			pos = 0;
		}
		currentIndex = indexAt(pos);
		return true;
	}

	/** Moves to the previous track in the play order, from the first to the last. */
	public boolean playPrevious() {
		if (size() == 0) {
			return false;
		}
		// With currentIndex 0, pos is -1 and wraps to the last position. With no current track,
		// pos is -2 and also lands on the last position.
		int pos = position() - 1;
		currentIndex = indexAt(pos < 0 ? size() - 1 : pos);
		return true;
	}

	/** Whether the shuffle order applies; a shuffle order that does not fit the tracks is made anew. */
	private boolean shuffled() {
		if (playlistMode != PlaylistMode.SHUFFLE) {
			return false;
		}
		// Covers a list whose tracks changed or whose stored order has the wrong length. Calling
		// position() or indexAt() can therefore replace shuffleOrder.
		if (shuffleOrder.size() != size()) {
			shuffle();
		}
		return true;
	}

	/** The current track's place in the play order, -1 for none. */
	private int position() {
		if (shuffled()) {
			// For shuffleOrder [2, 0, 1] and currentIndex 0 this gives position 1, and indexAt(2)
			// then picks track 1. An index not in the order gives -1.
			return shuffleOrder.indexOf(currentIndex);
		}
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	private int indexAt(int pos) {
		return shuffled() ? shuffleOrder.get(pos) : pos;
	}

	/**
	 * Builds a playlist from the track arrays.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { PENDING, RUNNING, RESOURCES, DONE, CANCELLED }

		/** The playlist key, which becomes the playlist's id. */
		public String key;
		public String title;
		public String ownerName;
		public String description;
		public String album;
		public String artist;
		public String artworkUri;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode savedRepeatMode = RepeatMode.OFF;
		/** Where the tracks come from. */
		public ExpanderState expanderState = ExpanderState.PENDING;
		/** How far build() has got. */
		public volatile ExpanderState state = ExpanderState.PENDING;
		private final ArrayList<AudioItem> items = new ArrayList<>();

		public PlaylistExpander(Context context) {
			// Only the owner name is set here; key stays null, so the built playlist has a null
			// id.
			ownerName = context.getClass().getName();
		}

		/** Expands the playlist with this id again. */
		public PlaylistExpander(String id, String title) {
			key = id;
			this.title = title;
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			items.clear();
			addTracks(files, titles, descriptions, trackTypes);
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// The title, description and type arrays need at least files.length entries, or this
			// throws ArrayIndexOutOfBoundsException. A null type name is passed to fromName as it
			// stands.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(trackTypes[i])));
			}
			return this;
		}

		/** The playlist, or null when cancelled. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = ExpanderState.RUNNING;
			Playlist p = new Playlist();
			p.id = key;
			p.playlistKey = key;
			p.title = title;
			p.ownerName = ownerName;
			p.description = description;
			p.album = album;
			p.artist = artist;
			p.artworkUri = artworkUri;
			p.expansionMode = expansionMode;
			p.playlistMode = playlistMode;
			p.savedRepeatMode = savedRepeatMode;
			// A built playlist starts in its saved repeat mode.
			p.repeatMode = savedRepeatMode;
			p.items.addAll(items);
			// Only shuffle mode gets an order; a sequential list keeps an empty shuffleOrder.
			if (playlistMode == PlaylistMode.SHUFFLE) {
				p.shuffle();
			}
			// A cancel that arrives during the build leaves state CANCELLED, yet the playlist is
			// still returned.
			if (state == ExpanderState.RUNNING) {
				state = ExpanderState.DONE;
			}
			return p;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}

	/**
	 * Reads a playlist from its JSON file, or writes one to it.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was written, in ms. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		/** A loader that writes this playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** Reads the app's file; FileNotFoundException when there is none. */
		public void load(Context context, String fileName) throws IOException {
			// Setting RUNNING first replaces a cancel made before load started.
			state = LoaderState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				// The loop ends when read returns -1 at the end of the file.
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp throws JSONException and ends in ERROR like malformed
				// JSON.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = LoaderState.ERROR;
				throw new IOException(e);
			}
			// A cancel made while reading keeps CANCELLED instead of DONE.
			if (!isCancelled()) {
				state = LoaderState.DONE;
			}
		}

		public void write(DataOutputStream out) throws IOException {
			Playlist p = playlist;
			try {
				JSONObject o = new JSONObject();
				// The write time is both stored in the file and kept in this loader.
				timestamp = System.currentTimeMillis();
				o.put("timestamp", timestamp);
				// JSONObject.put with a null value removes the key, so null fields are absent from
				// the file and optString(..., null) reads them back as null.
				o.put("id", p.id);
				o.put("title", p.title);
				o.put("description", p.description);
				o.put("album", p.album);
				o.put("artist", p.artist);
				o.put("artworkUri", p.artworkUri);
				o.put("ownerName", p.ownerName);
				o.put("key", p.playlistKey);
				o.put("expansionMode", p.expansionMode.name());
				o.put("folderPath", p.folderPath);
				o.put("playlistMode", p.playlistMode.name());
				o.put("repeatMode", p.repeatMode.name());
				o.put("savedRepeatMode", p.savedRepeatMode.name());
				o.put("currentIndex", p.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem item : p.items) {
					items.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				o.put("items", items);
				o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
				// The stream is neither flushed nor closed here; the caller owns it.
				out.write(o.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
