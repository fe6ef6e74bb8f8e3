package com.renvafen.umtafsir2018;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the adapter's track-selected and context-menu callbacks and View.OnClickListener, so
 * the list rows and the transport buttons wired in onCreate all route back into this activity,
 * which tells the buttons apart by view ID in onClick.
 */
public class Audio455497 extends AndromoActivity
implements PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnContextMenuListener,
        View.OnClickListener
{
    /*
     * Dialog IDs.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * GETTING_TRACK_INFO_DIALOG is the progress dialog shown while metadata is fetched; preparing
     * it in onPrepareDialog starts the fetch, and showTrackInfo removes it before showing
     * TRACK_INFO_DIALOG with the results.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /*
     * Request code used when returning from the write settings screen.
     */
    private static final int GRANT_SETTINGS_REQUEST = 50;

    /*
     * Track context menu groups.
     */
    protected static final int RINGTONE_MENU_GROUP = 1;
    /**
     * Each group ID is the context menu item's group, and for the three sound groups it is also
     * the runtime permission request code, so onRequestPermissionsResult can tell which sound type
     * was asked for; the item ID itself carries the track position.
     */
    protected static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
    protected static final int ALARM_SOUND_MENU_GROUP = 3;
    protected static final int SHARE_MENU_GROUP = 4;
    protected static final int TRACK_INFO_MENU_GROUP = 6;
    /**
     * Groups 11 to 19 select download, cache and playback actions in onContextItemSelected, and
     * each of them reads the track position from the menu item's ID just like the sound groups.
     */
    protected static final int DOWNLOAD_AUDIO_NOW_MENU_GROUP = 11;
    protected static final int QUEUE_AUDIO_FOR_DOWNLOAD_MENU_GROUP = 12;
    protected static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    protected static final int PLAY_AUDIO_MENU_GROUP = 14;
    protected static final int RESUME_AUDIO_MENU_GROUP = 15;
    protected static final int PAUSE_AUDIO_MENU_GROUP = 16;
    protected static final int STOP_AUDIO_MENU_GROUP = 17;
    protected static final int RELOAD_AUDIO_MENU_GROUP = 18;
    protected static final int DELETE_DOWNLOADED_AUDIO_MENU_GROUP = 19;

    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker serves all instances; isParentReachable passes it this activity and
     * the "material" argument to decide whether back navigation can reach a parent.
     */
    private static AndromoActivity.ParentCheck parentChecker = new AndromoActivity.ParentCheck();

    /*
     * Event name.  Built from the activity type.
     */
    private static String getEventName()
    {
        // Lowercases the activity type and appends a suffix, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Audio activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /*
     * Activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio455497_activity_title);
    }

    /*
     * Class names of the activity's parent classes.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The same class-name array that onCreate scans to work out activityIndex, so its entries
        // are class names relative to the package.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /*
     * Whether to set custom color when the window is created.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /*
     * Whether this activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /*
     * Return whether toolbar is enabled or not.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /*
     * Returns whether back navigation to parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker rather than computing reachability here.
        return parentChecker.isReachable(this, "material");
    }

    /*
     * Member variables.
     */
    int activityIndex = -1; // current activity
    /**
     * pendingPermissionType and pendingPermissionTrack hold the sound menu group and track
     * position between asking for a permission and receiving its result; -1 in either means
     * nothing is pending, and the dialog and result paths reset both once the request is settled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Read from the podcast preferences each time onStart runs, so a change made elsewhere is
     * picked up when the screen becomes visible again.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Reuses one Toast instance so quick successive messages replace its text instead of queuing
     * behind each other; a null or empty message shows nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    // Dialog text
    String trackInfoTitle;
    /**
     * These strings are filled by showTrackInfo or removeExtraLines, saved and restored across
     * recreation, and onPrepareDialog hides the heading, divider and text of each one that is null
     * or empty; the title alone falls back to a no-title text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Dialog view for getting it into onPrepareDialog.
    private View trackInfoView;
    /**
     * Scroll position of the track info dialog; onSaveInstanceState reads it from the live scroll
     * view, onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo and
     * createTrackInfoMessage reset it to 0 for new content.
     */
    int trackInfoScrollY;

    // Task to download and parse track info.
    TrackInfoTask trackInfoTask;

    // Last metadata url for which track info failed
    volatile String lastBadMetadataUrl;

    // Track for which user is currently getting track info.
    AudioItem trackInfoItem;

    // Whether the track info dialog is showing.
    boolean showingTrackInfo;

    // Handler for threads
    private final Handler handler = new Handler();

    // The playlist we show in the list
    private Playlist playlist;

    // Cache status helper, released when the cache service disconnects.
    private CacheStatusHelper cacheStatusHelper;

    // Accent color.
    private int accentColor = 0xdfffffff;
    /**
     * Both colors start at the same default and are recomputed by applyThemeColors; accentColor
     * tints the buttons and texts, while iconColor, a blend of the toolbar theme and the accent,
     * tints the shuffle and repeat indicators when their mode is off.
     */
    private int iconColor = 0xdfffffff;

    // Player service.
    private AudioService audioService;

    // Whether the service is bound.
    private boolean serviceBound = false;

    // Whether we've requested the service be bound.
    private boolean serviceBindRequested = false;

    // Audio cache service.
    private AudioCacheService cacheService;

    // Whether the cache service is bound.
    private boolean cacheServiceBound;

    // Restored state when refreshing the activity
    private boolean playlistExpandable;
    /**
     * refreshInProgress remembers that the refresh spinner must be shown once the refresh menu
     * item exists; refreshNeeded decides whether that item stays in the menu; playlistExpandable
     * marks a playlist with saved state, which onStop saves and onRestart reloads. All three
     * survive recreation through the saved instance state.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    /**
     * Set when the instance is retained for a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Asks for track 0 to play once both a playlist and a service exist; onCreate starts it at
     * false, and the service connection and refreshAdapter clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * onServiceConnected and refreshAdapter first has both playlist and service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Toolbar color
    private int toolbarColor;

    // Player UI
    private ImageButton playButton;
    /**
     * Found lazily and cached; updatePlayPauseButtons makes exactly one of play and pause visible,
     * depending on whether this playlist is playing.
     */
    private ImageButton pauseButton;
    /**
     * Cleared in onStop and after playTrack so the next setTrackTitle looks the view up again
     * instead of writing to a stale one.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * refreshPlayerUi looks it up again on each call; it is null from onStop until the next
     * refresh, and the progress updater stops its chain when it finds it null.
     */
    private SeekBar seekBar;

    // Status text
    private String statusText;

    // List views
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is stored as listIndex by savePlaybackState and scrolled
     * back to by refreshAdapter.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh action item
    private MenuItem refreshMenuItem;

    // Context and share menu options
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which sound and share items onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting on a chosen item.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the options menu shows the share item as an always-visible action; when false the
     * item is removed from the inflated menu.
     */
    private boolean shareMenuEnabled = true;

    // Last display rotation
    private int lastRotation = -1;

    /*
     * Service connection for binding to the audio player service.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection()
            {
                // Got connection
                @Override
                public final void onServiceConnected(ComponentName name,
                                                     IBinder binder)
                {
                    audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
                    serviceBound = true;

                    // Update transport controls, seekbar, etc.
                    refreshPlayerUi();

                    // Blink the time if the current playlist is paused.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.playbackState() ==
                                    AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }

                    // If the playlist is not the one we want, set the
                    // playlist and restore the player state.
                    if (playlist != null && audioService != null)
                    {
                        // A non-empty service playlist that isSameAs ours is adopted, so activity,
                        // adapter and service share one instance; an empty or missing service
                        // playlist instead receives ours.
                        Playlist aPlaylist = audioService.currentPlaylist();
                        if (aPlaylist != null && aPlaylist.size() != 0)
                        {
                            if (playlist.isSameAs(aPlaylist))
                            {
                                // Use the service's copy of the playlist.
                                playlist = aPlaylist;
                                // The start position is zeroed and resume-on-load turned off
                                // before any auto-play request below hands the service a track.
                                audioService.startPosition = 0;
                                audioService.setResumeOnLoad(false);

                                // The adapter is switched to the service's instance so row icons
                                // follow the index and state the service updates.
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.setPlaylist(aPlaylist);
                                }
                            }
                        }
                        else
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setResumeOnLoad(false);
                        }

                        // Auto-play if a track was requested.
                        if (autoPlayTrack >= 0)
                        {
                            // An explicit AutoPlayTrack index wins over pendingAutoPlay, and both
                            // are cleared after one use, so a later rebind after onStop and
                            // onStart does not start playback again.
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            pendingAutoPlay = false;
                        }
                        else if (pendingAutoPlay)
                        {
                            playTrack(0);
                            pendingAutoPlay = false;
                        }
                    }

                    // Set shuffle and repeat indicators
                    updateModeIndicators();
                }

                // Lost connection
                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                    // Only the bound flag changes; audioService keeps its reference until
                    // onDestroy clears it, so code that checks audioService for null still sees
                    // the old instance.
                    serviceBound = false;
                }
            };

    /*
     * Service connection for binding to the audio cache service.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {
                // Got connection
                @Override
                public final void onServiceConnected(ComponentName name,
                                                     IBinder binder)
                {
                    // onStart already set cacheServiceBound from bindService's return value;
                    // setting it here keeps the flag true once the connection is live.
                    cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
                    cacheServiceBound = true;

                    // Open the shared cache file, saving and closing any
                    // other cache file that is currently open.
                    // When the service already has this shared cache file open, nothing is
                    // reopened.
                    String sharedCacheFile = "audio_cache.dat";
                    // Three cases: with a cache map loaded and another file current, that file is
                    // saved and closed before switching; with a map but no current name the shared
                    // file is opened with true; with no map at all it is set with false. If the
                    // shared file is already current, nothing changes.
                    if (sharedCacheFile.length() > 0)
                    {
                        if (cacheService.cacheMap != null)
                        {
                            if (! sharedCacheFile.equals(cacheService.currentFileName))
                            {
                                if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0)
                                {
                                    cacheService.setCurrentFile(sharedCacheFile, true);
                                }
                                else
                                {
                                    cacheService.saveCache(cacheService.currentFileName, cacheService.cacheMap);
                                    cacheService.closeCache(cacheService.currentFileName);
                                    cacheService.setCurrentFile(sharedCacheFile, false);
                                }
                            }
                        }
                        else
                        {
                            cacheService.setCurrentFile(sharedCacheFile, false);
                        }
                    }

                    // Merge this activity's own cache file into the shared one.
                    // The per-activity cache file is merged into the shared one at most once:
                    // isNotFound skips it afterwards. It is also skipped while it is itself the
                    // open cache file. The merge runs in AudioCacheLoader with MERGE_AND_DELETE
                    // set.
                    String localCacheFile = "Audio455497_cache.dat";
                    if (localCacheFile.length() > 0 &&
                            ! AudioCacheService.isNotFound(cacheService, localCacheFile) &&
                            ! localCacheFile.equals(cacheService.currentFileName))
                    {
                        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                        intent.putExtra("com.renvafen.umtafsir2018.extra.FILENAME", localCacheFile);
                        intent.putExtra("com.renvafen.umtafsir2018.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(intent);
                    }

                    // Reconcile the playlist's cache entries.
                    cacheSyncTask = new CacheSyncTask();
                    // The task reads the playlist, both services and the list view through this
                    // back reference; a new task is created on each connection, and onStop cancels
                    // and drops it.
                    cacheSyncTask.activity = Audio455497.this;
                    cacheSyncTask.execute();
                }

                // Lost connection
                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                    // Clears the bound flag and drops the status helper; cacheService itself is
                    // not nulled here.
                    cacheServiceBound = false;
                    cacheStatusHelper = null;
                }
            };

    /*
     * Toggles the visibility of the current time text while paused.
     */
    private boolean blinkVisible = false;

    /**
     * Each run flips timeCurrentView between hidden and shown; because blinkVisible starts false,
     * the first run hides the time and the next shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    // While the view is null nothing is toggled and blinkVisible keeps its value,
                    // so the phase picks up where it left off.
                    if (timeCurrentView != null)
                    {
                        if (blinkVisible)
                        {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = ! blinkVisible;
                    }
                }
            }
    );

    /*
     * Handler to get position when playing.
     */
    private Runnable progressUpdater =
        new Runnable()
        {
            @Override
            public final void run()
            {
                // Ends the update chain when the service reference or the seek bar is gone, as
                // after onStop clears seekBar.
                if (audioService == null ||
                    seekBar == null)
                {
                    return;
                }

                int position = audioService.getPosition();

                //
                // Set the seekbar progress and the currently-playing
                // time text view.
                //
                if (position != -1)
                {
                    // getPosition returns -1 when no position is known; a real position goes to
                    // the bar and, formatted, to the elapsed time text, while -1 shows 0:00 in the
                    // text.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                //
                // If the player is playing, update once per second.
                //
                if (audioService.isPlaying())
                {
                    // Re-posts itself through the seek bar once a second only while playing; a
                    // pause or stop ends the chain, and refreshPlayerUi starts a new one when
                    // playback resumes.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };

    /*
     * Start blinking the current time text.
     */
    private void startBlinking()
    {
        // The running flag keeps a second call, for example from both the service connection and
        // PLAYLIST_LOADED, from posting the toggle twice and doubling the blink rate.
        if (blinkTimer != null)
        {
            if (! blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /*
     * Stop blinking and show the current time text.
     */
    private void stopBlinking()
    {
        // Removing the callbacks and forcing VISIBLE means the time is never left hidden when the
        // blink stops at an odd toggle; nothing happens until timeCurrentView has been looked up.
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Update the shuffle and repeat indicators.
     */
    private void updateModeIndicators()
    {
        // Reads both modes from preferences and repaints the two indicator buttons with the
        // matching icon and color.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /*
     * Reset the seekbar and the current time text.
     */
    private void resetSeekBar()
    {
        // Looks the seek bar up again when onStop has cleared the cached field.
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /*
     * Broadcast receiver for receiving status updates from the player service
     * implementation.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for five actions: STATE_CHANGED updates the buttons, blinking and
         * list icons; POSITION_CHANGED and NOW_PLAYING_TEXT_CHANGED update the player bar; ERROR
         * shows its message as the title; TRACK_CHANGED is accepted with no action.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the broadcast about a playlist that is not our current
            // playlist, ignore it.
            if (! isPlayingCurrentPlaylist())
            {
                // Broadcasts are dropped while the service is playing another playlist, or while
                // either side is missing, so this screen reflects only its own playlist's
                // playback.
                return;
            }

            // Player state has changed.
            if ("com.renvafen.umtafsir2018.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra is a PlaybackState name; valueOf throws if the extra is missing
                // or names no constant.
                String s = intent.getStringExtra("com.renvafen.umtafsir2018.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(s))
                {
                    // Preparing shows the new track's title, switches to the pause button and
                    // zeros the seek bar and time before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and buttons; the title is cleared unless it already
                    // reads the no-track text, which is kept.
                    case Stopped:
                        // Reset the time display, progress, etc.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Update track title text.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-reads duration, position and title from the service through
                    // refreshPlayerUi, which also restarts the one-second progress updates.
                    case Playing:
                        // Update the player buttons and seekbar.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the current position and blinks the elapsed time to show the
                    // pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Changed state means changed icon.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Only STATE_CHANGED refreshes the whole list; position and text broadcasts touch
                // only the player bar.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            // Current position in track has changed.
            else if ("com.renvafen.umtafsir2018.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0, which resets the bar and shows the
                    // zero time.
                    final int position = intent.getIntExtra("com.renvafen.umtafsir2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            }

            // Now playing item.
            else if ("com.renvafen.umtafsir2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.renvafen.umtafsir2018.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track text; while the service is
                // stopped, a real text is replaced with an empty one unless the title already
                // reads no-track.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.playbackState() == AudioService.PlaybackState.Stopped)
                {
                    // Stopped, so clear the text unless it's already the
                    // "no track" text.
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                // Update track title text.
                setTrackTitle(text);
            }

            // Track has changed.
            else if ("com.renvafen.umtafsir2018.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // Playback error occurred
            else if ("com.renvafen.umtafsir2018.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.renvafen.umtafsir2018.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    // The error message replaces the title text; a broadcast without a message
                    // leaves the title as it was.
                    setTrackTitle(text);
                }
            }
        }
    }

    /*
     * Broadcast receiver for receiving status updates from audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /*
     * Broadcast receiver for receiving updates from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renvafen.umtafsir2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.renvafen.umtafsir2018.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    /**
     * Registered in onStart and unregistered in onStop; a null field means it is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /*
     * Localized strings for ringtone settings.
     */
    private String getSoundTypeName(int soundType)
    {
        // Maps the three RingtoneManager types to their localized names for toast messages; any
        // other type throws, so callers pass only these three.
        int resId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /*
     * Broadcast receiver for receiving status updates from the playlist
     * manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the manager's five results; LOADED and EXPANDED swap in the
         * manager's playlist, NOT_LOADED falls back to expansion, ERROR may drop the spinner, and
         * SAVED needs no action.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Playlist loaded.
            if ("com.renvafen.umtafsir2018.Audio455497.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                //
                // Whether the player is currently playing this playlist.
                //
                boolean playing = false;
                // playing is true when the service has no playlist or one matching the old
                // playlist; the new playlist is then handed to the service again below.
                if (audioService != null && (
                            audioService.currentPlaylist() == null ||
                            audioService.currentPlaylist().isSameAs(playlist)))
                {
                    playing = true;
                }

                //
                // Pick up playlist mode (shuffle) and repeat mode.
                //
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences before the swap and written onto the loaded
                // playlist, so it takes the stored choice rather than its own mode fields.
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                //
                // Pick up the loaded playlist.
                //
                Playlist newPlaylist = Audio455497_PlaylistManager.getCurrentPlaylist();
                // The manager passes the result through its static current-playlist slot; a null
                // there leaves the current playlist and the UI untouched.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // setServicePlaylist may carry the service's current index over to the new
                    // playlist, and it hands the playlist over only if the service has none or has
                    // one that isSameAs it.
                    setServicePlaylist(playlist);

                    // Refresh the adapter and the indicators.
                    refreshAdapter();
                    updateModeIndicators();
                    // Saving right after a load writes the playlist back with the stored modes
                    // applied.
                    savePlaylist();

                    //
                    // If we're playing, then set it again.
                    //
                    if (playing)
                    {
                        // playing was computed against the old playlist, so when the service was
                        // on it, the new instance replaces it even if setServicePlaylist did not
                        // hand it over.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    //
                    // Update transport controls, seekbar, etc.
                    //
                    refreshPlayerUi();

                    //
                    // Blink the time if the current playlist is paused.
                    //
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.playbackState() ==
                        AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }

            // Playlist not loaded.
            else if ("com.renvafen.umtafsir2018.Audio455497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                            .equals(action))
            {
                //
                // Fall back to immediate expansion
                //
                expandPlaylist();
            }

            // Playlist expanded.
            else if ("com.renvafen.umtafsir2018.Audio455497.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                //
                // Whether the player is currently playing this playlist.
                //
                boolean playing = false;
                if (audioService != null && (
                        audioService.currentPlaylist() == null ||
                        audioService.currentPlaylist().isSameAs(playlist)))
                {
                    playing = true;
                }

                //
                // Pick up playlist mode (shuffle) and repeat mode.
                //
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                //
                // Pick up the expanded playlist.
                //
                Playlist newPlaylist = Audio455497_PlaylistManager.getCurrentPlaylist();
                // Unlike PLAYLIST_LOADED, an expanded playlist is not saved here, because
                // expandPlaylist asks the manager to save after expanding.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    setServicePlaylist(playlist);

                    // Refresh the adapter and the indicators.
                    refreshAdapter();
                    updateModeIndicators();

                    //
                    // If we're playing, then set it again.
                    //
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Don't need refresh progress.
                hideRefreshProgress();
            }

            // Playlist saved.
            else if ("com.renvafen.umtafsir2018.Audio455497.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }

            // Error occurred.
            else if ("com.renvafen.umtafsir2018.Audio455497.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // The status extra names a PlaylistManagerStatus; only ERROR_EXPANDING needs
                // action, hiding the spinner that expandPlaylist showed, while load and save
                // errors leave the screen as it is.
                String statusString = intent.getStringExtra(
                        "com.renvafen.umtafsir2018.PlaylistManager.extra.STATUS");

                // If valid status string, convert to status enum.
                if (statusString != null)
                {
                    // valueOf throws if the status names no constant; a missing extra skips the
                    // switch entirely.
                    PlaylistManagerStatus s =
                            PlaylistManagerStatus.valueOf(statusString);

                    switch (s)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Registered in onStart and unregistered in onStop; a null field means it is not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager.
    private LocalBroadcastManager localBroadcastManager;

    // Broadcast receiver for player.
    private AudioServiceReceiver audioServiceReceiver;

    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    /*
     * Return whether a cached file exists for the given file name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // Resolves the name through the cache service's path and checks the file on disk; false
        // when the service reference is null or the name is null or empty.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Reconciles each playlist item's cache record with the files on external storage and with the
     * player's current item on a background thread, returning whether any record changed so
     * onPostExecute can refresh the list.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the creator before execute; the task reads the activity's fields directly from
         * the background thread.
         */
        Audio455497 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... p) {

            // Whether to notify adapter about changes.
            boolean notifyAdapter = false;

            // Without a playlist or a cache service reference there is nothing to check, and the
            // result stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Check whether external media is available.
                boolean externalMediaAvailable = false;
                String state = Environment.getExternalStorageState();
                // Read-only media also counts as available, because the checks below only need the
                // cached files to exist.
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalMediaAvailable = true;
                }

                // Determine whether downloads are allowed.
                boolean allowDownloads =
                        ConnectivityUtils.isDownloadAllowed();

                // With a player service the loop also stamps playing and paused states; without
                // one it only checks pinned and downloaded records.
                if (activity.audioService != null) {
                    // Get current audio item.
                    boolean currentActivityCurrentPlaylist =
                            activity.playlist.isSameAs(
                                    activity.audioService.currentPlaylist());
                    AudioItem currentAudioItem;
                    // When the service plays another playlist, AudioItem.none() is used as the
                    // current item, and currentActivityCurrentPlaylist being false already keeps
                    // any row from being stamped as current.
                    if (currentActivityCurrentPlaylist) {
                        currentAudioItem =
                                activity.audioService.currentItem();
                    } else {
                        currentAudioItem = AudioItem.none();
                    }

                    // Check the cache status of each playlist item.
                    int playlistSize = activity.playlist.size();
                    for (int i1 = 0; i1 < playlistSize && !isCancelled();
                         i1++) {
                        AudioItem item = activity.playlist.getItem(i1);
                        if (item == null) continue;

                        String fromUri = item.url;
                        boolean currentItemSameCacheKey = false;
                        // A row matches the current item when their cache keys are equal ignoring
                        // case, so two URLs that map to the same key count as the same track.
                        if (currentAudioItem != null &&
                                item.url != null &&
                                currentAudioItem.url != null) {
                            currentItemSameCacheKey =
                                    AudioItem.cacheKey(item.url).equalsIgnoreCase(
                                            AudioItem.cacheKey(currentAudioItem.url));
                        }

                        if (activity.cacheService.isCached(fromUri)) {
                            CacheItem cacheItem =
                                    activity.cacheService.getItem(
                                            fromUri);
                            // A pinned record loses its downloaded mark when media is unavailable
                            // or its file is missing; when both are present it is left unchanged.
                            if (cacheItem.pinned) {
                                // A pinned item is disabled if external media
                                // is unavailable or its file is missing.
                                if (!(externalMediaAvailable &&
                                        activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    notifyAdapter = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.State.DOWNLOADED) {
                                // A DOWNLOADED record is confirmed when its file exists and reset
                                // to NONE otherwise; either outcome asks for a list refresh.
                                if (externalMediaAvailable &&
                                        activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri,
                                            CacheItem.State.NONE);
                                }
                                notifyAdapter = true;
                            }

                            // Kick off a queued item if downloads are allowed.
                            CacheItem.State cacheState = cacheItem.state;
                            // A QUEUED record starts downloading only when connectivity allows it
                            // and the item is cacheable and not a live stream; otherwise it stays
                            // queued for a later sync.
                            if (allowDownloads &&
                                    cacheState == CacheItem.State.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.cacheService.download(item.url);
                                }
                            } else if ((cacheState == CacheItem.State.PLAYING ||
                                    cacheState == CacheItem.State.STREAMING) &&
                                    (!currentActivityCurrentPlaylist ||
                                            !currentItemSameCacheKey)) {
                                // Not the item being played, so stop it.
                                activity.cacheService.setStatus(fromUri,
                                        CacheItem.State.STOPPED);
                                notifyAdapter = true;
                            }
                        }

                        // If current item, check play/pause state.
                        if (currentActivityCurrentPlaylist && currentItemSameCacheKey) {
                            // The current row is stamped STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused; a service that is neither
                            // skips the row through continue without asking for a refresh.
                            CacheItem.State itemState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    itemState = CacheItem.State.STREAMING;
                                } else {
                                    itemState = CacheItem.State.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                itemState = CacheItem.State.PAUSED;
                            }
                            activity.cacheService.setStatus(fromUri, itemState);
                            notifyAdapter = true;
                        }
                    }
                } else {
                    // Without a player service each row gets the same pinned and downloaded
                    // checks; rows needing no change skip the refresh flag through continue, and
                    // every other cached row sets it.
                    int playlistSize = activity.playlist.size();
                    for (int i1 = 0; i1 < playlistSize && !isCancelled();
                         i1++) {
                        AudioItem item = activity.playlist.getItem(i1);
                        if (item == null) continue;

                        String fromUri = item.url;
                        if (activity.cacheService.isCached(fromUri)) {
                            CacheItem cacheItem =
                                    activity.cacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                if (externalMediaAvailable &&
                                        activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                    continue;
                                }
                                if (externalMediaAvailable &&
                                        activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri,
                                            CacheItem.State.NONE);
                                }
                            }
                            notifyAdapter = true;
                        }
                    }
                }
            }

            // Return whether notify adapter
            return notifyAdapter;
        }

        /**
         * A cancelled task never touches the list; result comes from doInBackground's primitive
         * boolean, so unboxing it cannot meet a null.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Notify adapter if we got a request.
            if (!isCancelled() && result &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * Initialization.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call base class.
        super.onCreate(savedInstanceState);

        // Initialize local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //
        // Set the activity title.
        //
        setToolbarTitle(R.string.Audio455497_activity_title);

        //
        // Load the music controls panel.
        //
        ViewStub stub = findViewById(R.id.music_controls);
        // NO_ID keeps the inflated root's own ID instead of giving it a new one; if inflation
        // yields nothing the stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play.
        if (playButton == null)
        {
            // Buttons are looked up only when the cached field is null, and a new activity
            // instance starts with null fields, so each instance finds its own views.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // Pause.
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous.
        ImageButton button;
        // Prev, next, shuffle and repeat reuse one local and are only wired, not cached, because
        // onClick tells them apart by view ID.
        button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Next.
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Shuffle.
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Repeat.
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        //
        // Changes in content do not change the layout size of the
        // RecyclerView.
        //
        recyclerView = findViewById(
                R.id.recycler);
        recyclerView.setHasFixedSize(true);

        //
        // Use a linear layout manager
        //
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If current activity unknown, find its index in the class list.
        if (activityIndex == -1)
        {
            // Finds this class's position in the class array by comparing fully qualified names,
            // so package plus "." plus an entry must equal the class name; the index stays -1 if
            // no entry matches and later names the activity in share texts.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < classNames.length; n++)
            {
                if (name.equals(prefix + classNames[n]))
                {
                    index = n;
                    break;
                }
            }
            activityIndex = index;
        }

        // Restore the track info.
        boolean isShowingTrackInfo = false;
        // Restores dialog text, scroll position and flags so a recreation during track info shows
        // the same dialog content.
        if (savedInstanceState != null)
        {
            //
            // Get whether we're showing track info.
            //
            isShowingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;

            //
            // Last metadata url that failed.
            //
            lastBadMetadataUrl = savedInstanceState.getString("LastBad7Html");

            //
            // Track item for which we're getting track info.
            //
            AudioItem item = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A saved item means a track info fetch was in progress; isShowingTrackInfo then
            // becomes true, which makes the playlist load below use a maximum age of 0.
            trackInfoItem = item;
            if (item != null)
            {
                isShowingTrackInfo = true;
            }

            //
            // Dialog text
            //
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            //
            // Dialog scroll position
            //
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            //
            // Status text.
            //
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put straight back into the title view, and it also
            // becomes statusText again through setTrackTitle.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Needed for saving/loading playlist
            refreshInProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //
        // Check if we were launched with an intent with an index of a track
        // to play.
        //
        Intent i = getIntent();
        // autoPlayTrack is read from the launch intent each time onCreate runs, so a recreated
        // activity receives the same request again; -1 when absent.
        if (i != null)
        {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;

        // If playlist manager is not busy, then get or expand the playlist.
        if (! Audio455497_PlaylistManager.isLoadingOrExpanding(this))
        {
            //
            // If the playlist exists, then load it.  Otherwise use
            // resources to build it.
            //
            playlistExpandable = Playlist.hasSavedState(this);
            // A saved file is loaded if younger than one day.
            // While track info is showing or was restored, a maximum age of 0 is passed instead.
            if (playlistExpandable)
            {
                // Remember to refresh expanded playlist.
                refreshNeeded = true;

                // Reload a day-old playlist unless the track info is shown.
                loadPlaylistWithMaxAge(! showingTrackInfo && ! isShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }

            // Create the default playlist.
            else
            {
                // Without a saved state the playlist is built here from the four track resource
                // arrays, so the list shows at once without waiting for the manager service.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same key and owner name, so a later expansion builds its
                // playlist with the same identity fields.
                expander.key = "Audio455497/playlist_882306_367906_455497";
                expander.expanderState = Playlist.PlaylistExpander.ExpanderState.RESOURCES;

                // Tracks
                Resources res = getResources();
                String[] trackFiles = res.getStringArray(R.array.Audio455497_track_files);
                String[] trackTitles = res.getStringArray(R.array.Audio455497_track_titles);
                String[] trackDescriptions = res.getStringArray(R.array.Audio455497_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio455497_track_types);
                expander.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);

                // Other properties
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // Modes come from preferences, so a freshly built playlist starts in the user's
                // last shuffle and repeat choice.
                expander.playlistMode = getShuffleMode();
                expander.savedRepeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();

                // Set the current playlist
                playlist = expander.build();

                // Update the UI
                refreshAdapter();
            }
        }

        // Otherwise, wait for a load or expand to finish.
        else
        {
            // On a fresh launch while the manager is busy, both flags come from whether a saved
            // playlist exists; after a recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.hasSavedState(this);
            }

            if (Audio455497_PlaylistManager.isExpanding(this))
            {
                // The spinner is requested only for an expansion in progress, not for a plain
                // load.
                showRefreshProgress();
            }
        }

        // Want volume keys to control music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        AdManager.load(this, findViewById(R.id.contentAdLayout));

        // Get the last rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The display rotation at creation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // Initialize colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /*
     * State saving.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Call superclass.
        super.onSaveInstanceState(outState);

        //
        // Track item for which we're currently getting track info.
        //
        if (trackInfoItem != null)
        {
            // Only a non-null item is stored; onCreate reads the absent key back as null.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        //
        // Last metadata url that failed.
        //
        outState.putString("LastBad7Html", lastBadMetadataUrl);

        //
        // Whether we're showing the track info dialog.
        //
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        //
        // Track info scrollY
        //
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll position is read from the live dialog only while it is showing; otherwise
            // no value is written and onCreate falls back to 0.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        //
        // Dialog text
        //
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Needed for saving/loading file
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        //
        // Status text.
        //
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the instance is being retained across a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //
    // Apply current theme colors.  -1 means take the color from the
    // toolbar theme.
    //
    private void applyThemeColors(int color)
    {
        // Accent color and icon color.
        if (color == -1)
        {
            // With -1 the accent is the contrast color of the toolbar theme; if that theme
            // attribute is unset, accentColor keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = color;
        }
        // iconColor starts as accentColor and, when a toolbar theme exists, becomes a blend of
        // that theme and the accent, which the shuffle and repeat indicators use when their mode
        // is off.
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            iconColor = ThemeUtils.blend(ThemeUtils.getTheme(this, toolbarTheme), accentColor);
        }

        // Button colors.
        ImageView button = findViewById(R.id.play);
        // Play, pause, prev, next, the title and both time texts take the accent; shuffle and
        // repeat take iconColor until the mode indicators repaint them.
        if (button != null)
        {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title color.
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        // Time text color.
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        // Next/prev colors.
        button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle/repeat colors.
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Time total text color.
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    //
    // What to do after the activity is visible on screen.
    //
    @Override
    protected void onStart()
    {
        // Call base class.
        super.onStart();

        // Bind to the player service.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind while the first connection is still pending;
        // onStop clears both flags after unbinding.
        if (! serviceBound && ! serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent i = new Intent("com.renvafen.umtafsir2018.audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("com.renvafen.umtafsir2018.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service. The flag is set with the request, so onStop also
        // releases a binding that is still pending.
        if (! cacheServiceBound)
        {
            // bindService returns false when the service cannot be bound, which leaves the flag
            // false so the next onStart tries again.
            cacheServiceBound = bindService(new Intent("com.renvafen.umtafsir2018.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive broadcasts about player service changes.
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered once; a non-null field means it is registered, and
            // onStop nulls it after unregistering so the next onStart registers a fresh one.
            IntentFilter filter = new IntentFilter(
                    "com.renvafen.umtafsir2018.broadcast.STATE_CHANGED");
            filter.addAction("com.renvafen.umtafsir2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renvafen.umtafsir2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.renvafen.umtafsir2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.renvafen.umtafsir2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
        }

        // Receive broadcasts about ringtone service changes.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.renvafen.umtafsir2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.renvafen.umtafsir2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(
                    ringtoneReceiver, filter);
        }

        // Receive broadcasts about playlist changes.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.renvafen.umtafsir2018.Audio455497.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renvafen.umtafsir2018.Audio455497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renvafen.umtafsir2018.Audio455497.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renvafen.umtafsir2018.Audio455497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renvafen.umtafsir2018.Audio455497.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, filter);
        }

        // Uses whatever service reference exists; with none yet, the player bar shows the stopped
        // layout until onServiceConnected refreshes it again.
        refreshPlayerUi();
    }

    //
    // What to do when the activity is no longer visible on the screen.
    //
    @Override
    protected void onStop()
    {
        // Call base class.
        super.onStop();

        // Save the playlist.
        if (playlistExpandable &&
                ! Audio455497_PlaylistManager.isSavingOrExpanding(this))
        {
            // Only a playlist with saved state is written, and not while the manager is already
            // saving or expanding it.
            savePlaylist();
        }

        // Stop cache sync task
        if (cacheSyncTask != null)
        {
            // Cancelling with interruption lets the background loop stop at its next isCancelled
            // check, and onPostExecute then leaves the list alone.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect the player service, also while its binding is still pending.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Disconnect the audio cache service.
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Disconnect the player service receiver.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Disconnect ringtone service receiver.
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Disconnect the playlist manager receiver.
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear cached views
        trackTitleView = null;
        // Dropping the cached views makes the next setters look them up again, and the progress
        // updater ends its chain when it sees the seek bar is null.
        seekBar = null;

        // Hide refresh progress
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running metadata fetch and drops the service reference, which is otherwise
        // kept through onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*
     * Refresh player UI such as the transport controls and the seekbar.
     */
    private void refreshPlayerUi()
    {
        // Seek bar.
        seekBar = findViewById(R.id.seekbar);
        // Nothing is refreshed until the layout has a seek bar.
        if (seekBar == null)
        {
            return;
        }

        // If the player is running the current playlist, then set the
        // seekbar maximum and any initial display.
        if (audioService != null &&
                isPlayingCurrentPlaylist())
        {
            // Enable the seekbar.
            seekBar.setEnabled(true);

            // If the player has a track, then set up the seekbar.
            if (audioService.hasTrack())
            {
                // Set the seekbar max value.
                seekBar.setMax(audioService.getDuration());

                // If the current status text is empty, initialize it
                // to the current title.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    // The title comes from the service only when no title view is cached or the
                    // status is null or the no-track text, so a title or error already set by a
                    // broadcast is kept.
                    setTrackTitle(audioService.getTrackTitle());
                }

                // Set the initial position.
                int currentPos = audioService.getPosition();
                // A position of -1 means none is known, so the bar and the elapsed text start at
                // zero.
                if (currentPos != -1)
                {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Set the track duration text.
                int duration = audioService.getDuration();
                // A duration of -1 also shows 0:00 as the total time.
                setTotalTimeText(duration != -1 ?
                                 TimeFormatter.format(duration) :
                                 "0:00");

                // If it's playing, update the time elapsed text and the
                // seekbar after 1 second.
                if (audioService.isPlaying())
                {
                    // Starts the one-second progress chain that keeps running while the service
                    // reports playing.
                    seekBar.postDelayed(
                            progressUpdater, 1000);
                }
            }

            // Otherwise, just initialize it to zero.
            else
            {
                seekBar.setProgress(0);
            }

            // Manage seeking using the seekbar.
            SeekBar.OnSeekBarChangeListener l =
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress,
                                                      boolean fromUser)
                        {
                            // setProgress calls from the updater and from broadcasts also fire
                            // this callback, so only user drags reach seekTo.
                            if (! fromUser)
                            {
                                return;
                            }
                            if (audioService == null)
                            {
                                return;
                            }

                            // If playing the current playlist, seek within
                            // the track.
                            if (isPlayingCurrentPlaylist())
                            {
                                // Seeking happens only while this playlist is the one playing, but
                                // the elapsed text follows the drag in either case.
                                audioService.seekTo(progress);
                            }

                            // Change the time elapsed text.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    }
            ;
            // The listener is set again on each refresh with a playlist playing, replacing the
            // previous one.
            seekBar.setOnSeekBarChangeListener(l);

            // Play/pause.
            updatePlayPauseButtons(audioService.isPlaying());
        }

        // Otherwise, reset seekbar and buttons.
        else
        {
            // Initialize seek bar.
            seekBar.setEnabled(false);
            // With no service reference or another playlist playing, the bar is disabled and
            // everything is reset to the stopped look.
            seekBar.setProgress(0);

            // Play/pause.
            updatePlayPauseButtons(false);

            // Time texts
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            // Update track title text.
            setTrackTitle(getString(R.string.no_track));

            // Stop blinking the time.
            stopBlinking();

            // Refresh the playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /*
     * Set the total time text.
     */
    private void setTotalTimeText(String text)
    {
        // Looks the view up lazily and drops the text if the layout has no such view.
        if (timeTotalView == null)
        {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    /*
     * Set the currently-playing time text.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /*
     * Set the track title text.
     */
    private void setTrackTitle(String text)
    {
        // statusText is stored before the view lookup, so the text is kept and saved across
        // recreation even when the view is missing.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /*
     * Set a playlist for the service, carrying over the current index and
     * playback state from the service's playlist.
     */
    private void setServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service; when the service already has a different playlist
        // object, its current track index is carried over first.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist =
                    audioService.currentPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.validate();

                // Whether the activity's playlist equals the service's one.
                boolean same = true;
                // same stays true when the activity's playlist is the service's object or matches
                // it field by field; a null activity playlist counts as different.
                if (playlist != currentPlaylist)
                {
                    if (playlist != null)
                    {
                        if (! ObjectUtils.equal(currentPlaylist.ownerName, playlist.ownerName)
                                || ! ObjectUtils.equal(currentPlaylist.playlistKey, playlist.playlistKey)
                                || ! ObjectUtils.equal(currentPlaylist.expansionMode, playlist.expansionMode)
                                || ! ObjectUtils.equal(currentPlaylist.folderPath, playlist.folderPath)
                                || ! ObjectUtils.equal(currentPlaylist.playlistMode, playlist.playlistMode)
                                || ! ObjectUtils.equal(currentPlaylist.savedRepeatMode, playlist.savedRepeatMode)
                                || ! ObjectUtils.equal(currentPlaylist.repeatMode, playlist.repeatMode)
                                || ! ObjectUtils.equal(currentPlaylist.currentIndex, playlist.currentIndex)
                                || ! ObjectUtils.equal(currentPlaylist.items, playlist.items)
                                || ! ObjectUtils.equal(currentPlaylist.shuffleOrder, playlist.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                if (! same)
                {
                    // When the service plays something unrelated to newPlaylist, the method
                    // returns without handing anything over, and the service keeps its playlist.
                    if (! currentPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find the service's current item in the new playlist.
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item there equals
                    // currentItem(); otherwise newPlaylist is searched, first by item equality,
                    // then by URL ignoring case. Example: the service is on an item that sits at
                    // index 5 of the new list, so index becomes 5.
                    if (index == -1 ||
                            ! AudioItem.areEqual(currentPlaylist.getItem(index), audioService.currentItem()))
                    {
                        AudioItem item = audioService.currentItem();
                        index = -1;
                        if (item != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++)
                                {
                                    if (item.equals(newPlaylist.items.get(n)))
                                    {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                String url = item.url;
                                if (newPlaylist.items != null && url != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++)
                                    {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url))
                                        {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An item not found leaves index at -1, which isValidIndex rejects, so
                    // newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist records the service's playback state before the hand-off.
                newPlaylist.playerState = audioService.playbackState();
            }
            // With no service playlist, newPlaylist is handed over without any index carry-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /*
     * Save the playlist when it loads or changes.
     */
    private void savePlaylist()
    {
        // The playlist travels through the manager's static current-playlist slot, not the intent,
        // which carries only the file name; setCurrentPlaylist therefore runs before startService.
        Intent intent = new Intent(
                "com.renvafen.umtafsir2018.Audio455497.PlaylistManager.action.SAVE",
                null,
                this,
                Audio455497_PlaylistManager.class);
        intent.putExtra(
                "com.renvafen.umtafsir2018.PlaylistManager.extra.FILENAME",
                "Audio455497_playlist.json");

        Audio455497_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Return whether current playlist is being played by the audio
     * service.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // False while no service reference exists or no playlist has been built or loaded yet.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.currentPlaylist());
    }

    @Override
    protected void onPause()
    {
        // Stores the list position and the playlist's player state each time the activity leaves
        // the foreground.
        super.onPause();

        // Save the current list index.
        savePlaybackState();

        retainingInstance = false;
    }

    /*
     * Show the refresh progress indicator, or remember to show it once the
     * refresh menu item exists.
     */
    private void showRefreshProgress()
    {
        // Before onCreateOptionsMenu sets refreshMenuItem, the request is kept in
        // refreshInProgress, and onCreateOptionsMenu calls back here to show the spinner; once it
        // is shown the flag goes back to false.
        boolean showProgress = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            showProgress = false;
        }
        refreshInProgress = showProgress;
    }

    /*
     * Hide the refresh progress indicator.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Clearing the flag also keeps a later menu creation from showing the spinner again.
        refreshInProgress = false;
    }

    /*
     * Ask the playlist manager to load the playlist.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        // Passes maxAge in milliseconds for the manager to judge the saved file; the answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
        // expandPlaylist.
        Intent intent = new Intent(
                "com.renvafen.umtafsir2018.Audio455497.PlaylistManager.action.LOAD",
                null,
                this,
                Audio455497_PlaylistManager.class);
        intent.putExtra(
                "com.renvafen.umtafsir2018.PlaylistManager.extra.FILENAME",
                "Audio455497_playlist.json");
        intent.putExtra(
                "com.renvafen.umtafsir2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /*
     * Expand the playlist from the track resources.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.renvafen.umtafsir2018.Audio455497.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio455497_PlaylistManager.class);

        // Set the current playlist to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The expander carries only key, modes and owner; the track arrays travel as resource IDs
        // in the intent for the manager to read.
        expander.key = "Audio455497/playlist_882306_367906_455497";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.savedRepeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        // Published in the manager's static slot before startService, so the manager can find it
        // when it handles EXPAND.
        Audio455497_PlaylistManager.setCurrentPlaylist(expander.build());

        // Put other extras in intent.
        intent.putExtra(
                "com.renvafen.umtafsir2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio455497_track_files);
        intent.putExtra(
                "com.renvafen.umtafsir2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio455497_track_titles);
        intent.putExtra(
                "com.renvafen.umtafsir2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio455497_track_descriptions);
        intent.putExtra(
                "com.renvafen.umtafsir2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio455497_track_types);
        intent.putExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.FILENAME",
                "Audio455497_playlist.json");
        // The manager is asked to save after expanding, which is why PLAYLIST_EXPANDED does not
        // call savePlaylist.
        intent.putExtra("com.renvafen.umtafsir2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // Start the playlist manager service.
        startService(intent);

        // Show the refresh progress.
        showRefreshProgress();
    }

    /*
     * Set the adapter's playlist and auto-play if requested.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once, with this activity as context and as both listeners,
            // and later calls only give it the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The saved listIndex scrolls the list back; 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSameAs(audioService.currentPlaylist());
                // && binds tighter than ||, so a stopped service plays the track, and a paused one
                // does only when it is on a different playlist. Example: paused on this same
                // playlist, nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && ! same)
                {
                    playTrack(autoPlayTrack);
                }
                // The requested index is consumed even when playback did not start.
                autoPlayTrack = -1;
            }
            else
            {
                if (! pendingAutoPlay)
                {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.currentPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! same)
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /*
     * Shared preferences for the audio activities.
     */
    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file rather than getPreferences, so the modes are not tied to this
        // activity's own preferences file.
        return getSharedPreferences("com.renvafen.umtafsir2018.AudioActivity", MODE_PRIVATE);
    }

    /*
     * Get the saved repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (prefs != null)
        {
            // The stored name defaults to OFF when unset; valueOf throws on a name that matches no
            // constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            mode = null;
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /*
     * Get the saved shuffle mode.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.PlaylistMode mode;
        if (prefs != null)
        {
            // The stored name defaults to SEQUENTIAL when unset; valueOf throws on a name that
            // matches no constant.
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        else
        {
            mode = null;
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.playlistMode;
            }
            if (audioService != null)
            {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /*
     * Track selected in the list.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions are ignored; any other position goes to playTrack.
        if (position < 0)
        {
            return;
        }

        // Play the selected item.
        playTrack(position);

        // Event name and label for analytics.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * The user is leaving the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Runs before onStart when returning from the stopped state; only playlists with saved state
     * are re-expanded or reloaded.
     */
    @Override
    protected void onRestart()
    {
        // Call base class.
        super.onRestart();

        // Reload or expand the playlist depending on the manager's status.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistManagerStatus status =
                    Audio455497_PlaylistManager.getStatus(this);
            // EXPANDED re-expands from resources. SAVED reloads the file if it is older than one
            // day. Any other status leaves the playlist as it is.
            if (status == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED)
            {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /*
     * Create the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share item as an action, or remove it.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh action icon.
        if (refreshNeeded)
        {
            // The refresh item stays only for playlists with saved state; keeping a reference lets
            // showRefreshProgress put a progress bar into it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (refreshInProgress)
            {
                showRefreshProgress();
            }
        }
        else
        {
            // With no reference, later show and hide calls only update the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Chain to the next one.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.load(this, findViewById(R.id.contentAdLayout));
    }

    /*
     * Handle options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Shows a fixed message without consulting the service.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Save current playback state, then expand the playlist.
                savePlaybackState();
                // The list position and player state are stored before the expansion replaces the
                // playlist.
                expandPlaylist();

                // Event name and label for analytics.
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            //
            // Repeat mode options.
            //
            case R.id.repeat_mode_all:
                // Repeat options need a playlist; without one they are not handled here and go to
                // the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Share.
            case R.id.share:
            {
                String msg = "";
                // Prefers the service's track: a real title becomes the listening-to text, and an
                // online item's URL is appended after a space; an offline item without a usable
                // title leaves msg empty.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, trackTitle);
                    }

                    // Append URL if online.
                    AudioItem item1 = audioService.currentItem();
                    if (item1 != null && item1.isOnline())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += item1.url;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                {
                    // Otherwise the playlist's current item is described with its details through
                    // buildNowPlayingText.
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0)
                {
                    // An empty message falls back to the listening-to text with the activity's
                    // name from activityIndex.
                    msg = getString(
                            R.string.listening_to,
                            ActivityNames.getName(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }

            //
            // Playlist mode options.
            //
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                // handled stays false after the mode change, so the item is also passed to the
                // base class.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop the player service.
                if (audioService != null)
                {
                    // The stop action name comes from the service, and the intent targets the
                    // service's runtime class.
                    startService(new Intent(audioService.getStopAction(),
                                       null,
                                       this,
                                       audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // If not handled, chain to the base class.
        if (handled)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * Configure the options menu before it is displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle subMenu.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null)
            {
                // The checked item mirrors the stored mode; any mode other than SEQUENTIAL checks
                // shuffle on.
                int menuItemId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    menuItemId = R.id.shuffle_mode_off;
                }
                MenuItem subItem = shuffleMenu.findItem(menuItemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        // Repeat subMenu.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null)
            {
                // Default is off.
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                // Check the item corresponding to the repeat mode.
                MenuItem subItem = repeatMenu.findItem(menuItemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        //
        // Chain to the base class.
        //
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Handle context menu creation.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Determine whether there is a current item.
        if (playlist == null || ! playlist.isValidIndex(position))
        {
            // An invalid position or missing playlist leaves the menu empty.
            return;
        }

        // Get the current item.
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The item ID is the track position, which onContextItemSelected reads back; the group
            // selects the action.
            menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Set menu item(s).
        if (ringtoneEnabled && hasCellularRadio())
        {
            // The ringtone item appears when the device reports a phone type, and also when no
            // telephony service is available.
            menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(NOTIFICATION_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(ALARM_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    /*
     * Handle context menu item clicks.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // An item ID of -1 carries no track position and goes to the base class.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == TRACK_INFO_MENU_GROUP)
        {
            // Get the track info for the selected item.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    trackInfoItem = audioItem;
                    // showDialog calls onPrepareDialog, which starts the metadata fetch for
                    // trackInfoItem.
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case RINGTONE_MENU_GROUP:
                if (ringtoneEnabled)
                {
                    // WRITE_SETTINGS is checked first; setSoundWithPermission then also checks
                    // storage permission, so setting a sound can need two separate grants.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(RINGTONE_MENU_GROUP, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_MENU_GROUP, index);
                    }
                    return true;
                }
                break;
            case NOTIFICATION_SOUND_MENU_GROUP:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(NOTIFICATION_SOUND_MENU_GROUP, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_MENU_GROUP, index);
                    }
                    return true;
                }
                break;
            case ALARM_SOUND_MENU_GROUP:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(ALARM_SOUND_MENU_GROUP, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_SOUND_MENU_GROUP, index);
                    }
                    return true;
                }
                break;
            case SHARE_MENU_GROUP:
                // Share the item text using ACTION_SEND.
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to,
                                        ActivityNames.getName(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case DOWNLOAD_AUDIO_NOW_MENU_GROUP:
                // Download the track, then play it.
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isCacheable() && ! item1.type.isLive())
                    {
                        // Separate request codes from NotificationIdGenerator keep the play and
                        // load PendingIntents distinct, so creating one does not replace the
                        // other.
                        int intentId = NotificationIdGenerator.next();
                        String title = item1.title;

                        // Intent that starts playing the track.
                        Intent playIntent = new Intent(
                                "com.renvafen.umtafsir2018.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.renvafen.umtafsir2018.extra.TRACK_INDEX", index);
                        playIntent.putExtra(
                                "com.renvafen.umtafsir2018.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra(
                                "com.renvafen.umtafsir2018.extra.PLAYLIST_ID",
                                playlist.playlistKey);
                        playIntent.putExtra(
                                "com.renvafen.umtafsir2018.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio455497_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty())
                        {
                            playIntent.putExtra(
                                    "com.renvafen.umtafsir2018.extra.TITLE", title);
                        }

                        // Make sure the playlist reloads.
                        Intent loadIntent =
                                Audio455497_PlaylistManager.createLoadIntent(this,
                                        "Audio455497_playlist.json");
                        // The play intent also carries a PendingIntent that reloads the playlist
                        // file through the manager.
                        playIntent.putExtra(
                                "com.renvafen.umtafsir2018.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        NotificationIdGenerator.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(
                                this,
                                intentId,
                                playIntent,
                                0);
                        // If no PendingIntent can be created, a toast is shown and the item still
                        // counts as handled.
                        if (pi == null)
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a cache service reference the download and play are requested
                        // directly; otherwise the cache service is started with the same URL, the
                        // autoplay flag and the play intent.
                        if (cacheService != null)
                        {
                            // Request a download and a play.
                            cacheService.download(
                                    item1.url, false, true, pi);
                        }
                        else
                        {
                            // Start the cache service.
                            Intent i = new Intent(
                                    "com.renvafen.umtafsir2018.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra(
                                    "com.renvafen.umtafsir2018.extra.FROM_URI",
                                    item1.url);
                            i.putExtra(
                                    "com.renvafen.umtafsir2018.extra.AUTOPLAY",
                                    true);
                            i.putExtra(
                                    "com.renvafen.umtafsir2018.extra.AUTOPLAY_INTENT",
                                    pi);
                            startService(i);
                        }

                        // Event name and label for analytics.
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case QUEUE_AUDIO_FOR_DOWNLOAD_MENU_GROUP:
                // Queue a track download.
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isCacheable() && ! item1.type.isLive())
                    {
                        // The same split as the immediate download: a direct call when the service
                        // reference exists, otherwise a DOWNLOAD intent with autoplay off.
                        if (cacheService != null)
                        {
                            cacheService.download(item1.url);
                            return true;
                        }
                        Intent i = new Intent(
                                "com.renvafen.umtafsir2018.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        i.putExtra(
                                "com.renvafen.umtafsir2018.extra.FROM_URI",
                                item1.url);
                        i.putExtra(
                                "com.renvafen.umtafsir2018.extra.AUTOPLAY",
                                false);
                        startService(i);
                        return true;
                    }
                }
                break;
            case CANCEL_DOWNLOAD_MENU_GROUP:
                // Cancel a queued or running download.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null)
                    {
                        String url = item1.url;
                        if (cacheService.cacheMap != null && url != null && url.length() > 0)
                        {
                            CacheItem.State state = cacheService.cacheMap.getState(url);
                            // Only QUEUED or DOWNLOADING entries can be cancelled; the cancel goes
                            // to FileDownloader with the URL, the current time and the current
                            // cache file name.
                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent(
                                        "com.renvafen.umtafsir2018.FileDownloader.action.CANCEL",
                                        null,
                                        cacheService.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.renvafen.umtafsir2018.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.renvafen.umtafsir2018.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.renvafen.umtafsir2018.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            case PLAY_AUDIO_MENU_GROUP:
            // Play and resume both start the track through playTrack.
            case RESUME_AUDIO_MENU_GROUP:
                // Start playing the track.
                playTrack(index);

                // Event name and label for analytics.
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case PAUSE_AUDIO_MENU_GROUP:
                // Pause and stop act only when this playlist is the service's and the position is
                // selectable; otherwise they break and still return true at the end.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.currentPlaylist()) &&
                        playlist.canSelect(index))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);

                    // Pause the player service.
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                    return true;
                }
                break;
            case STOP_AUDIO_MENU_GROUP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.currentPlaylist()) &&
                        playlist.canSelect(index))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);

                    // Stop the player service.
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                    return true;
                }
                break;
            case RELOAD_AUDIO_MENU_GROUP:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // On the playing playlist the track restarts at 0 and is re-queued through the
                    // cache; on another playlist only the cache queue is used, if a cache service
                    // reference exists.
                    if (playlist.isSameAs(audioService.currentPlaylist()) &&
                            playlist.canSelect(index))
                    {
                        // Go back to the beginning of the track.
                        audioService.startPosition = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);

                        // Reload the track through the cache.
                        if (cacheService != null)
                        {
                            cacheService.queueTrack(
                                    playlist.getUrl(index),
                                    0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.queueTrack(
                                playlist.getUrl(index),
                                0);
                        changed = true;
                    }

                    // Update the display.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case DELETE_DOWNLOADED_AUDIO_MENU_GROUP:
                // Delete the downloaded track.
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null)
                    {
                        if (cacheService != null)
                        {
                            // Delete mirrors download: a direct call when the service reference
                            // exists, otherwise a DELETE intent to the cache service.
                            cacheService.delete(item1.url);
                            return true;
                        }
                        Intent i = new Intent(
                                "com.renvafen.umtafsir2018.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        i.putExtra(
                                "com.renvafen.umtafsir2018.extra.FROM_URI",
                                item1.url);
                        startService(i);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Groups that broke out of the switch still report true here.
        return true;
    }

    /*
     * Set the sound if file save permission is granted; otherwise ask
     * for it.
     */
    private void setSoundWithPermission(int type, int index)
    {
        //
        // Save the pending action so we can execute it if the user grants
        // permission.
        //
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        //
        // Check for permission.
        //
        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE") ==
                    PackageManager.PERMISSION_GRANTED)
        {
            // With storage permission granted, the group maps to its RingtoneManager type and the
            // pending pair is cleared at once.
            switch (type)
            {
                case RINGTONE_MENU_GROUP:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_MENU_GROUP:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_MENU_GROUP:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
        else
        {
            //
            // If the user has previously denied permission, explain why
            // the app needs it before asking again.
            //
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String message = getString(R.string.file_save_permission_request);

                // The rationale dialog's OK passes pendingPermissionType as the request code,
                // which equals type here, so onRequestPermissionsResult receives the group ID.
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio455497.this,
                                                new String[]{
                                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            }
            else
            {
                // Request the permission from Android.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        },
                        type);
            }
        }
    }

    /*
     * Ask the user to grant WRITE_SETTINGS in the system settings.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        //
        // Save information about the requested action.
        //
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        //
        // Ask the user for permission.
        //
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            DialogInterface dialog,
                            int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen opens on this app's package, and its return
                                // reaches onActivityResult with GRANT_SETTINGS_REQUEST.
                                intent.setData(
                                        Uri.parse("package:com.renvafen.umtafsir2018"));
                                startActivityForResult(intent,
                                        GRANT_SETTINGS_REQUEST);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /*
     * Handle return from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        if (requestCode == GRANT_SETTINGS_REQUEST)
        {
            // Only continue if permission was granted.
            if (canWriteSettings())
            {
                // On a grant the pending action resumes through setSoundWithPermission, which may
                // still ask for storage permission.
                if (pendingPermissionType != -1 &&
                        pendingPermissionTrack != -1)
                {
                    setSoundWithPermission(pendingPermissionType,
                            pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        // Call base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Handle the result of the file save permission request.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_MENU_GROUP:
                // Request codes are the sound group IDs; an empty grantResults, as after an
                // interrupted request, counts as denied.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_MENU_GROUP:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_MENU_GROUP:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }

        // The permission request is settled, either way.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /*
     * Show a permission dialog with a cancel button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener);
        // Both buttons share one listener that tells them apart by which; dismissing with back or
        // outside goes to the cancel listener.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*
     * Whether we can write settings.
     */
    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime check, so writing settings is taken as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /*
     * Whether the device has a phone radio.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio, so the ringtone option stays
        // available.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
     * Start the service that sets the ringtone, notification or alarm sound.
     */
    private void startSetRingtone(int index, int type)
    {
        //
        // Can't go any further if the external media isn't mounted.
        //
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes; read-only storage is rejected too, with the sound type named
        // in the toast.
        if (! Environment.MEDIA_MOUNTED.equals(state))
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        //
        // Abort if no playlist yet.
        //
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        //
        // Get the specified item.
        //
        AudioItem item = null;
        // An invalid index, such as a pending track from an older playlist, gives a toast instead
        // of an exception.
        if (playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        //
        // Live streams can't be used as sounds.
        //
        if (item.type.isLive())
        {
            String message = getString(
                    R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this,
                    message, Toast.LENGTH_LONG).show();
            return;
        }

        //
        // A ringtone needs a phone radio.
        //
        if (! hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        //
        // Launch the set ringtone service.
        //
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item goes as a Parcelable extra together with the playlist's folder path and the
        // RingtoneManager type.
        intent.putExtra("com.renvafen.umtafsir2018.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.renvafen.umtafsir2018.SetRingtoneService.AUDIO_FOLDER",
                playlist.folderPath);
        intent.putExtra("com.renvafen.umtafsir2018.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /*
     * Dialog creation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Track information.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later save does not bring the
                // dialog back.
                DialogInterface.OnClickListener trackInfoOkListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                // Create the dialog.
                AlertDialog.Builder infoDialogBuilder =
                        new AlertDialog.Builder(this);
                infoDialogBuilder.setTitle(R.string.track_info_dialog_title);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                return infoDialogBuilder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, trackInfoOkListener)
                        .setOnCancelListener(cancelListener)
                        .create();
            }
            case GETTING_TRACK_INFO_DIALOG:
            {
                // Getting track info.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so onCreateDialog builds it
                // afresh next time; without a running task, the cancel just dismisses it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /*
     * Dialog preparation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Call superclass.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // Each optional field pairs a heading, a divider and a text view; all three are shown
            // for a non-empty string and set to GONE otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text =
                        trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // An empty or missing title falls back to the no-title text.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                {
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            trackInfoView.findViewById(R.id.artist_text);
                    String artist = trackInfoArtist;
                    if (artist != null && artist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(artist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            trackInfoView.findViewById(R.id.album_text);
                    String album = trackInfoAlbum;
                    if (album != null && album.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(album);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            trackInfoView.findViewById(R.id.year_text);
                    String year = trackInfoYear;
                    if (year != null && year.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(year);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    // This block holds the multi-line listener and bitrate text built in
                    // showTrackInfo.
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    String shoutcast = trackInfoShoutcast;
                    if (shoutcast != null && shoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(shoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View descHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descText =
                            trackInfoView.findViewById(R.id.description_text);
                    String description = trackInfoDescription;
                    if (description != null && description.length() > 0)
                    {
                        if (descHeading != null)
                        {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null)
                        {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null)
                        {
                            descText.setText(description);
                            descText.setVisibility(View.VISIBLE);

                            // Restore the scroll position.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new description; only a non-empty description restores it.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descHeading != null)
                        {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null)
                        {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null)
                        {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            // A final local keeps the item for the listeners below after trackInfoItem is cleared.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // A live stream fetches stream metadata unless its URL equals lastBadMetadataUrl.
                // In that case an empty result is shown at once.
                if (item.type.isLive())
                {
                    // Only request metadata if the URL did not fail last time.
                    if (isDifferentFromLastBadUrl(item.url))
                    {
                        trackInfoItem = item;

                        // Download shoutcast metadata.
                        StreamMetadataTask.TrackInfoListener listener =
                                new StreamMetadataTask.TrackInfoListener() {
                                    @Override
                                    public void infoReady(ShoutcastMetadata info) {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public boolean isInspectable() {
                                        return true;
                                    }
                                };
                        // The task gets the listener plus two helpers built with this activity;
                        // trackInfoTask keeps it so the progress dialog's cancel or onDestroy can
                        // stop it.
                        StreamMetadataTask metadataTask =
                                new StreamMetadataTask(listener, new Audio455497_StreamMetadataListener(this, item),
                                        new Audio455497_TrackInfoFailure(this));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.url);
                        return;
                    }
                    // A null URL, or one equal to lastBadMetadataUrl, skips the network and posts
                    // a helper built with the item.
                    handler.post(new Audio455497_TitleOnlyTrackInfo(this, item));
                    return;
                }

                trackInfoItem = item;
                LocalTrackInfoTask.TrackInfoListener listener =
                        new LocalTrackInfoTask.TrackInfoListener() {
                            @Override
                            public void infoReady(ShoutcastMetadata info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public boolean isInspectable() {
                                return true;
                            }
                        };

                // Asset metadata, otherwise local file metadata.
                if (item.isAsset())
                {
                    // Assets are opened under the playlist's folder when one is set. Example:
                    // folder tracks and URL a.mp3 give tracks/a.mp3, while an empty folder leaves
                    // a.mp3; openFd throws IOException when the asset is missing.
                    AssetTrackInfoTask assetTask =
                            new AssetTrackInfoTask(listener, new Audio455497_TrackTagsCallback(this, item));
                    trackInfoTask = assetTask;
                    try
                    {
                        String url = item.url;
                        String folderPath = playlist.folderPath;
                        String path = folderPath != null && ! "".equals(folderPath) ?
                                folderPath + "/" + url : url;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // Track info task is done.
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            // The removal and toast are posted to the handler rather than run
                            // during onPrepareDialog, which is still preparing that same dialog.
                            handler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    String text = getString(
                                            R.string.error_getting_track_info,
                                            item.artist,
                                            item.album,
                                            item.title);
                                    showToast(text);
                                }
                            });
                        }
                        return;
                    }
                }

                LocalTrackInfoTask localTask =
                        new LocalTrackInfoTask(listener, new Audio455497_TrackTagsCallback(this, item));
                trackInfoTask = localTask;
                // Non-asset items are read by URL on the local task.
                localTask.execute(item.url);
                return;
            }

            // Remove the progress dialog and show an error.
            if (handler != null)
            {
                // With no item to inspect, the progress dialog is removed and a plain error toast
                // shown.
                handler.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                        removeDialog(
                                GETTING_TRACK_INFO_DIALOG);
                        String text = getString(
                                R.string.error_getting_track_info);
                        showToast(text);
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /*
     * Handle button clicks.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play)
        {
            // Start playing the player service.
            if (audioService != null)
            {
                // Play hands the activity's playlist to the service and plays its current index; a
                // null playlist sends index 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent i = new Intent(audioService.getPlayAction(),
                               null,
                               this,
                               audioService.getClass());
                int trackIndex = (playlist != null) ?
                                 playlist.getCurrentIndex() :
                                 0;
                i.putExtra("com.renvafen.umtafsir2018.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.renvafen.umtafsir2018.extra.PLAYER_TYPE", 0);
                startService(i);

                // Event name and label for analytics.
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            // Pause the player service.
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(),
                               null,
                               this,
                               audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            // Stop the player service.
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                               null,
                               this,
                               audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev)
        {
            // When this playlist is not the one playing, prev and next only move its current index
            // and refresh the list; nothing plays.
            if (isPlayingCurrentPlaylist())
            {
                // Go to the previous track.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.playPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                // Advance to the next track.
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * Save the list position and playback state to the preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, position 0 is stored.
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // playerState is stored by enum name together with the current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /*
     * Play the item at the specified index.
     */
    private void playTrack(int index)
    {
        //
        // Update the current index.
        //
        if (playlist != null)
        {
            // The index is set on the activity's playlist, while the item is read through the
            // adapter's playlist, which refreshAdapter and the service connection point at the
            // same playlist.
            playlist.setCurrentIndex(index);
        }

        // Get the audio item that corresponds to the index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null)
        {
            item = adapter.playlist.getItem(index);
        }

        // Without an item or a service reference nothing is sent, though the index change above
        // remains.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnLoad(false);

            // Start the player service.
            Intent i = new Intent(audioService.getPlayAction(),
                           null,
                           this,
                           audioService.getClass());
            i.putExtra("com.renvafen.umtafsir2018.extra.TRACK_INDEX", index);
            startService(i);

            // The text view may change, so clear it.
            trackTitleView = null;

            // Bind the service if it isn't bound yet.
            if (! serviceBound)
            {
                // When unbound, the play intent is reused to bind, and the UI refresh waits for
                // onServiceConnected.
                serviceBindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /*
     * Build the "listening to" text for an item.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Add artist, album and year in parentheses.
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Details follow the title in parentheses, comma-separated in artist, album,
                    // year order and skipping empty ones. Example: title T, artist A, year Y and
                    // no album give T (A, Y).
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (! hasAlbum)
                    {
                        // Only a year gives T (Y).
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    // An online item then gets its URL after a space.
                    title = details + ")";
                }

                // Append the URL for online items.
                text = item.isOnline() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else
            {
                // Without a title the URL alone is used; with neither, the listening-to text gets
                // an empty argument.
                String url = item.url;
                if (url != null && url.length() > 0)
                {
                    text = item.url;
                }
            }
        }
        // The result is wrapped in the listening-to string in every case, including a null item.
        return getString(R.string.listening_to, text);
    }

    /*
     * Show the track information.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastMetadata info)
    {
        // No current metadata task.
        trackInfoTask = null;
        // Clears the task fields at once on the calling thread; the dialog work is posted to the
        // handler.
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run()
                    {
                        // Remove the progress dialog.
                        removeDialog(GETTING_TRACK_INFO_DIALOG);

                        // Title text and shoutcast metadata.
                        String shoutcast = "";
                        // The none() value is compared by reference; with real data the stream
                        // title follows the item title after a blank line. Example: title T and
                        // stream title S give T, a blank line, then S.
                        if (info != null && info != ShoutcastMetadata.none())
                        {
                            String nl = System.getProperty("line.separator");
                            trackInfoTitle = info.getStreamTitle().length() > 0 ?
                                    item.title + nl + nl + info.getStreamTitle() : item.title;

                            // Stacks online status, current and unique listeners, peak, maximum
                            // and bitrate, one per line.
                            shoutcast =
                                    getString(
                                            info.onlineStatus != 0 ?
                                                    R.string.metadata_status_online :
                                                    R.string.metadata_status_offline) + nl +
                                    getString(
                                            R.string.metadata_current_listeners,
                                            info.currentListeners,
                                            info.uniqueListeners) + nl +
                                    getString(
                                            R.string.metadata_peak_listeners,
                                            info.peakListeners) + nl +
                                    getString(
                                            R.string.metadata_max_listeners,
                                            info.maxListeners) + nl +
                                    getString(
                                            R.string.metadata_bitrate,
                                            info.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = shoutcast;

                        // No artist, album or year metadata.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        // Description
                        trackInfoDescription = item.description;

                        // Start at the top.
                        trackInfoScrollY = 0;

                        // Show the dialog.
                        showingTrackInfo = true;
                        // showingTrackInfo is set before showDialog because onPrepareDialog fills
                        // the fields only while it is true.
                        showDialog(TRACK_INFO_DIALOG);
                    }
                }
            );
        }
    }

    /*
     * Whether the URL differs from the last one whose metadata failed.
     */
    private boolean isDifferentFromLastBadUrl(String url)
    {
        // A null URL counts as not different, so no metadata fetch starts for it. While
        // lastBadMetadataUrl is null, every non-null URL passes.
        return url != null && ! url.equals(lastBadMetadataUrl);
    }

    /*
     * Clear the track info lines beyond the title and description.
     */
    void removeExtraLines()
    {
        // Empties the four optional fields so onPrepareDialog hides their rows, leaving title and
        // description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
    }

    /*
     * Start a new track info message: onPrepareDialog shows its fields from the top.
     */
    void createTrackInfoMessage()
    {
        trackInfoScrollY = 0;
    }

    /*
     * Have the options menu prepared again.
     */
    void refreshMenuItems()
    {
        // The system then calls onCreateOptionsMenu and onPrepareOptionsMenu again, refreshing the
        // checked modes and the refresh item.
        invalidateOptionsMenu();
    }

    /*
     * Update the shuffle indicator.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            // SEQUENTIAL resets the icon and uses iconColor; SHUFFLE keeps the icon and uses
            // accentColor.
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Set the shuffle mode on both playlists, save it and show a message.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String text)
    {
        // The activity's playlist is reshuffled each time shuffle is chosen, even when shuffle was
        // already on.
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.currentPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                // Use the same shuffle order as the activity's playlist
                // when it fits.
                boolean copied = false;
                // The service's playlist copies the activity's shuffle order when the sizes match
                // or its list is empty; otherwise it shuffles on its own. Example: ten items in
                // both with a ten-entry order are copied, twelve service items shuffle separately.
                if (playlist != null && playlist.shuffleOrder != null &&
                        (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                {
                    // A new list keeps later changes to one order from affecting the other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (! copied)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /*
     * Update the repeat indicator.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                // OFF and ALL_TRACKS share the plain repeat icon and ONE_TRACK uses the repeat-one
                // icon; any mode other than OFF takes the accent color.
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Set the repeat mode, save it and show a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        // Updates the service, then the playlist, the indicator and preferences, so getRepeatMode
        // returns the new mode on its next call.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /*
     * Update the play/pause buttons.
     */
    private void updatePlayPauseButtons(boolean play)
    {
        // Pause shows only when requested and this playlist is playing. Example: play true while
        // another playlist plays still shows the play button.
        boolean playing = play && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /*
     * Set the activity's layout.
     */
    @Override
    protected void setContentView()
    {
        // Supplies audio_main as the layout that the views in this class are looked up in.
        setContentView(R.layout.audio_main);
    }

    /*
     * Apply the toolbar colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int keylineColor)
    {
        // -1 means no primary color: the controls background is left alone, but keylineColor is
        // still applied, and a -1 there makes applyThemeColors read the toolbar theme.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout layout =
                    findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Set other colors.
        applyThemeColors(keylineColor);
    }
}
