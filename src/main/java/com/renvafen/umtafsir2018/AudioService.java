/*
 * Plays one playlist at a time. Commands arrive as start intents and go through play and start,
 * which build a new MediaPlayer for each track and prepare it asynchronously; onPrepared,
 * onCompletion and onError then drive playback. Every state change goes through setState, which
 * copies the state into the playlist and broadcasts it locally, tagged with the player type. The
 * static running field lets the playlist manager pass in a loaded or expanded playlist through
 * onPlaylistLoaded and onPlaylistExpanded, which also resumes a play request that was waiting for
 * that playlist.
 */
package com.renvafen.umtafsir2018;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer and tells the screen what it does through local
 * broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.renvafen.umtafsir2018.audio.action.";
	private static final String EXTRA = "com.renvafen.umtafsir2018.extra.";

	/** The service while it runs, for the playlist manager's hooks. */
	private static AudioService running;

	/** Where the next track starts, in ms. */
	public int startPosition;

	MediaPlayer player;
	/**
	 * True only between onPrepared and the next release; getPosition, getDuration and seekTo check
	 * it so those calls are made only on a prepared player.
	 */
	private boolean prepared;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	/** The track the player holds. */
	private AudioItem item;
	/**
	 * Sent with every broadcast; a play intent without the extra keeps the last value.
	 */
	private int playerType;
	/** A play request that waits for its playlist to be loaded. */
	private boolean resumeOnLoad;
	private String pendingPlaylistId;
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		release();
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and does nothing.
		String action = intent == null ? null : intent.getAction();
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// A load is requested only when the intent names a playlist other than the one held;
			// for example, while holding "a", a play request for "b" waits until handOn receives
			// "b".
			if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.playlistKey))) {
				// play once the manager has loaded that playlist
				resumeOnLoad = true;
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the request rather than waiting for a playlist
					// that will not arrive.
					resumeOnLoad = false;
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			// Pause does nothing unless the track is playing, so a pause during Preparing has no
			// effect.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
			// stopped, it only moves the current track
			boolean moved = playlist != null
					&& (getNextAction().equals(action) ? playlist.advance(Playlist.AdvanceType.MANUAL) : playlist.playPrevious());
			if (moved && state != PlaybackState.Stopped) {
				start(playlist.getCurrentIndex());
			} else {
				// When nothing moved, or playback is stopped, the current state is broadcast again
				// so the screen can refresh.
				setState(state);
			}
		}
		return START_NOT_STICKY;
	}

	/** Resumes the paused track at this index, else starts the track (the first for no index). */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// Resuming needs the requested index to hold the paused item; any other index restarts
		// from scratch.
		if (state == PlaybackState.Paused && AudioItem.areEqual(playlist.getItem(index), item)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// An invalid index, such as the -1 from a play intent without TRACK_INDEX, starts the
		// first track.
		start(playlist.isValidIndex(index) ? index : 0);
	}

	/** Plays the track from the assets, the audio cache or its URL. */
	private void start(int index) {
		AudioItem next = playlist.getItem(index);
		if (next == null) {
			return;
		}
		// The old player is released before the index changes, and this also clears item, prepared
		// and streaming.
		release();
		playlist.setCurrentIndex(index);
		item = next;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			String cached = cachedPath(next);
			if (next.isAsset()) {
				String folder = playlist.folderPath;
				// Asset URLs are relative to the playlist's folder; for example, folder "audio"
				// and url "t1.mp3" open "audio/t1.mp3".
				AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + next.url : next.url);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// MediaPlayer allows the descriptor to be closed as soon as setDataSource
					// returns.
					afd.close();
				}
			} else if (cached != null) {
				player.setDataSource(cached);
			} else {
				// Only a track played from its URL can set streaming, and only an online type sets
				// it true.
				streaming = next.isOnline();
				player.setDataSource(next.url);
			}
			// These broadcasts go out before prepareAsync, so the screen learns of the new track
			// before its Playing state.
			setState(PlaybackState.Preparing);
			send(broadcast("TRACK_CHANGED"));
			send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", next.title));
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			// item is already set to the new track, so the error message names it.
			fail();
		}
	}

	/** The file of an online track that the audio cache has downloaded, or null. */
	private static String cachedPath(AudioItem item) {
		// Only the map registered under "audio_cache.dat" is checked; with no registered map, no
		// cached file is used.
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		if (map == null || !item.isCacheable() || !map.getItem(item.url).downloaded) {
			return null;
		}
		String path = map.getFilePath(item.url);
		// A downloaded entry whose file is gone falls back to playing from the URL.
		return new File(path).exists() ? path : null;
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	/** Stops and tells the screen that the track cannot be played. */
	private void fail() {
		// The title is read before stop, because release clears item.
		String title = item == null ? "" : item.title;
		stop();
		send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
		item = null;
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		send(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()));
	}

	private Intent broadcast(String name) {
		return new Intent("com.renvafen.umtafsir2018.broadcast." + name).putExtra(EXTRA + "PLAYER_TYPE", playerType);
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At a track's end, the next one by the repeat mode and the play order. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// When advance reports no next track, playback stops and the player is released.
		if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
			start(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	public PlaybackState playbackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the track plays from its URL. */
	public boolean isStreaming() {
		return streaming;
	}

	/** Whether a track is prepared, so that its position and duration are known. */
	public boolean hasTrack() {
		return prepared;
	}

	public int getPosition() {
		// -1 while nothing is prepared, including during Preparing.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public String getTrackTitle() {
		return item == null ? null : item.title;
	}

	public AudioItem currentItem() {
		return item;
	}

	public Playlist currentPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Whether a play request waiting for its playlist still plays when the playlist loads. */
	public void setResumeOnLoad(boolean resume) {
		resumeOnLoad = resume;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			// A seek before preparation is dropped and nothing is broadcast.
			send(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With no playlist, the defaults OFF and SEQUENTIAL are reported.
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist == null ? Playlist.PlaylistMode.SEQUENTIAL : playlist.playlistMode;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	static void onPlaylistLoaded(Playlist playlist) {
		handOn(playlist);
	}

	/** An expanded playlist of the one that plays keeps the track that plays as its current one. */
	static void onPlaylistExpanded(Playlist playlist) {
		AudioService service = running;
		// For example, if the service plays item X and the expanded list holds X at index 5, the
		// list's current index becomes 5 before handOn; an item missing from the list, or a
		// different playlist, leaves the index unchanged.
		int playing = service != null && playlist != null && playlist.isSameAs(service.playlist)
				? playlist.items.indexOf(service.item) : -1;
		if (playing >= 0) {
			playlist.setCurrentIndex(playing);
		}
		handOn(playlist);
	}

	/** Gives the running service the playlist it plays, or the one a play request waits for. */
	private static void handOn(Playlist playlist) {
		AudioService service = running;
		// With no running service the playlist is simply dropped, not kept for later.
		if (service == null || playlist == null) {
			return;
		}
		// A waiting request takes the playlist and plays the remembered index; a playlist that is
		// the same as the held one only replaces it.
		boolean awaited = service.resumeOnLoad && ObjectUtils.equal(service.pendingPlaylistId, playlist.playlistKey);
		if (awaited || playlist.isSameAs(service.playlist)) {
			service.playlist = playlist;
			if (awaited) {
				service.resumeOnLoad = false;
				service.play(service.pendingIndex);
			}
		}
	}
}
