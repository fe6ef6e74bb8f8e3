/*
 * Handles LOAD, EXPAND and SAVE requests for a Playlist one at a time on the IntentService worker
 * thread, while CANCEL is acted on as soon as it arrives in onStartCommand. Each step records a
 * status both in a field and in shared preferences, so the static helpers (getStatus, isExpanding
 * and the rest) let other components read the last persisted state. Results go out as local
 * broadcasts whose actions start with getActionPrefix(). A successful load or expansion replaces
 * the static currentPlaylist, and EXPAND and SAVE read it, so a load or setCurrentPlaylist must
 * come first.
 */
package com.renvafen.umtafsir2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link IntentService} runs asynchronously to load, expand or save {@link Playlist}s to and from 
 * files on the internal storage.
 */
public class Audio455497_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; it is written on a successful load or
	 * expansion and by setCurrentPlaylist, and is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel it while the
	 * worker thread is using it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it for their STATUS extra.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast can
	 * use it.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set to <code>true</code> when the service is told to stop. Lets the loading and expanding
	 * requests know to bail out.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Simple constructor to name the worker thread.
	 */
	public Audio455497_PlaylistManager() {
		super("Audio455497_PlaylistManager");
	}

	static Intent createLoadIntent(final Context owner, final String filename) {
		// The action is built from the same prefix that onHandleIntent compares against, so both
		// must change together.
		final Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, owner, Audio455497_PlaylistManager.class);
		loadIntent.putExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent defaults to one day.
		loadIntent.putExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return loadIntent;
	}

	/**
	 * Returns null for a cancelled, errored, stale or missing file. For example, with a one-day
	 * max age of 86,400,000 ms and a file stamped 25 hours before the load started, the age is
	 * 90,000,000 ms, so the status becomes STALE. If the loader ends cancelled or in ERROR without
	 * throwing, the status is left as the caller's LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist rv = null;
		
		// Stored in the field before loading starts, so a CANCEL or onDestroy can mark it
		// cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		
		try {
			// Taken before the read, so the time spent loading does not add to the file's age.
			long loadStartTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() == false && loader.state != Playlist.PlaylistLoader.LoaderState.ERROR) {
				// if we have a maxAge value, then evaluate
				long ageInMillisecs = (loadStartTime - loader.timestamp);
				// too old if the age exceeds the max age, or if the file is dated in the future
				if (maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistManagerStatus.STALE);
					rv = null;
				} else {
					rv = new Playlist(loader, this);
					setStatus(PlaylistManagerStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist and
					// broadcasts it.
					AudioService.onPlaylistLoaded(rv);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get its own NOT_FOUND status.
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}
		
		return rv;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when nothing has been stored yet; valueOf throws
	 * if the stored text is not a constant name.
	 */
	static PlaylistManagerStatus getStatus(final ContextWrapper owner) {
		PlaylistManagerStatus rv = PlaylistManagerStatus.UNKNOWN;
		// The preferences file is named after the action prefix without its trailing dot, the same
		// name setStatus writes to.
		SharedPreferences sp = owner.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				final String val = sp.getString("STATUS", rv.name());
				rv = PlaylistManagerStatus.valueOf(val);
			}
		}
		return rv;
	}

	/**
	 * Get the prefix to be used in grouping together actions associated with this class, results from it, etc.
	 * @return The prefix to use.
	 */
	public static String getActionPrefix() {
		return "com.renvafen.umtafsir2018.Audio455497.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING with an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		if (playlist != null && filename != null && "".equals(filename) == false) {
			setStatus(PlaylistManagerStatus.SAVING);
			// a new loader wraps the playlist for writing
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			DataOutputStream dos = null;
			try {
				// The inner block marks the loader ERROR and rethrows; its finally flushes and
				// then closes even if the flush throws. Any exception from there also reaches the
				// outer catch, so a failed close reports ERROR_SAVING even after the loader was
				// set to DONE.
				try {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
					// openFileOutput with MODE_PRIVATE replaces any existing file of that name in
					// the app's internal storage.
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					loader.write(dos);
					loader.state = Playlist.PlaylistLoader.LoaderState.DONE;
					success = true;
				} catch (IOException e) {
					loader.state = Playlist.PlaylistLoader.LoaderState.ERROR;
					throw e;
				} finally {
					if (dos != null) {
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
			} catch (IOException e) {
				// writing or closing the file failed
				success = false;
				e.printStackTrace();
			}
		}

		if (success) {
			setStatus(PlaylistManagerStatus.SAVED);
			Intent i = new Intent();
			i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(i);
			return;
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read only the persisted status, so they work from any component without a
	 * reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper owner) {
		return getStatus(owner) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper owner) {
		PlaylistManagerStatus status = getStatus(owner);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper owner) {
		PlaylistManagerStatus status = getStatus(owner);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops a pending or running loader and expander.
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// If the loader is pending or loading, tell it to stop now
		if (status != PlaylistManagerStatus.SAVING) {
			// Skipped while saving, so a file write in progress is not marked cancelled.
			if (loader != null) {
				if (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// If the expander is pending or loading, tell it to stop now
		if (expander != null) {
			if (expander.state==Playlist.PlaylistExpander.ExpanderState.PENDING
					||
				expander.state==Playlist.PlaylistExpander.ExpanderState.RUNNING) {
				// cancel() is called only for an expander that has not finished, so a completed
				// expansion keeps its state.
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * IntentService on handling the various messages passed to it
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			
			// Each branch sets its status first, so other components see LOADING, EXPANDING or
			// SAVING while the work runs.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.FILENAME");
				// Without the extra, files older than one day count as stale; createLoadIntent
				// passes 0 to turn the check off.
				final long maxAgeMillisecs = intent.getLongExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				Playlist rv = null;
				
				if (fileName != null && "".equals(fileName) == false) {
					rv = loadPlaylist(fileName, maxAgeMillisecs);

					// Cancellation is checked only after the load returns. The expander field is
					// not cleared between requests, so a cancelled expander left from an earlier
					// EXPAND also counts here.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (rv != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers calling
							// getCurrentPlaylist get the new playlist.
							Audio455497_PlaylistManager.setCurrentPlaylist(rv);
							i.putExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.FILENAME", fileName);
							i.putExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.PLAYLIST_ID", rv.id);
							broadcaster.sendBroadcast(i);
						} else {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
							// LOADING when the loader ended cancelled or in error without
							// throwing.
							i.putExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.FILENAME", fileName);
							broadcaster.sendBroadcast(i);
						}
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// storage.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				final Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist != null) {
					final String originalPlaylistId = originalPlaylist.id;
					// These IDs must name string-array resources; getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, such as the
					// default 0.
					final int filesResId = intent.getIntExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = intent.getBooleanExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// An empty filename turns saving off, but a null one with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					if ("".equals(fileName)) { saveAfterExpanding = false; }
					Playlist rv = null;
				
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else {
						final Resources r = getResources();
						
						if (r != null) {
							// Stored in the field before tracks are added, so a CANCEL arriving
							// during the build can reach it.
							this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							this.expander.description = originalPlaylist.description;
							this.expander.album = originalPlaylist.album;
							this.expander.artist = originalPlaylist.artist;
							this.expander.artworkUri = originalPlaylist.artworkUri;
							rv = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					// Checked after build returns, so a cancel during expansion gives
					// CANCELLED_EXPANDING even when rv was built.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						if (rv != null) {
							setStatus(PlaylistManagerStatus.EXPANDED);
							// The order is: notify AudioService, replace the current playlist,
							// broadcast PLAYLIST_EXPANDED, then save, so any PLAYLIST_SAVED
							// broadcast comes after the expansion one.
							AudioService.onPlaylistExpanded(rv);
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(rv);
							i.putExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.PLAYLIST_ID", rv.id);
							broadcaster.sendBroadcast(i);

							if (saveAfterExpanding) {
								savePlaylist(rv, fileName);
							}
						} else {
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				} else {
					// EXPAND needs a current playlist; without one, the ERROR broadcast carries no
					// file or playlist ID.
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(intent.getAction())) {
				setStatus(PlaylistManagerStatus.SAVING);
				
				// SAVE writes whatever playlist is current, so it needs an earlier load, expansion
				// or setCurrentPlaylist.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Here, we want to listen for cancel requests. If cancelled, stop the loader and the expander,
	 * if they exist, and stop the service.
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// an earlier request is still running. The flag stays set for the rest of this instance's
		// life. The intent is still passed to super and queued, and onHandleIntent then ignores
		// it.
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
