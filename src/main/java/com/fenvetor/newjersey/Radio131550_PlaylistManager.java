/*
 * Runs load, expand and save requests for one shared playlist in turn on the IntentService worker
 * thread, while cancel requests act at once in onStartCommand on the main thread. Every step
 * records a PlaylistStatus through setStatus, both in a volatile field and in a private
 * preferences file, so the static helpers can read it from any context. Loads go through
 * Playlist.PlaylistLoader, expansions rebuild the current playlist from four string-array
 * resources with Playlist.PlaylistBuilder, and saves write the current playlist. Results go out as
 * local broadcasts, and successful loads and expansions replace the static currentPlaylist and
 * notify AudioService.
 */
package com.fenvetor.newjersey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for loading, expanding and saving the current playlist in a
 * background thread. Results are reported through local broadcasts, and the current status is
 * kept in the shared preferences of this service.
 * @see Playlist
 * @see AudioService
 */
public class Radio131550_PlaylistManager extends IntentService {

    /**
     * Used both as the start of every action string and as the name of the private preferences
     * file that holds the status, so changing it means getStatus no longer finds a status stored
     * under the old name.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.fenvetor.newjersey.Radio131550.PlaylistManager";
    /**
     * The set of actions supported by this IntentService (as intent.getAction()).
     */
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX
        + ".action.EXPAND";
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX
        + ".action.LOAD";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX
        + ".action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX
        + ".action.CANCEL";

    /**
     * The types of intents broadcast by this service
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX =
        PLAYLIST_MANAGER_PREFIX + ".broadcast";

    /**
     * Returns the prefix with a trailing dot, which begins each ACTION_ string; for example
     * ACTION_LOAD is this prefix followed by "action.LOAD". It does not match the EXTRA_ keys,
     * which use a different prefix.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFIX + ".";
    }

    /**
     * The prefix of the extras read from and written into the intents of this service.
     */
    private static final String EXTRA_PREFIX_PLAYLIST_MANAGER =
        "com.fenvetor.newjersey.PlaylistManager.extra";
    /**
     * Carries the playlist file path in load, expand and save requests, and is echoed back in the
     * loaded, not-loaded, saved and error broadcasts whenever a filename is known.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX_PLAYLIST_MANAGER + ".FILENAME";
    /**
     * Filled from the playlist's id on loaded and expanded broadcasts, and on error broadcasts
     * raised during expansion.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + ".PLAYLIST_ID";
    /**
     * A missing resource-id extra reads as 0, and Resources.getStringArray throws
     * Resources.NotFoundException for an id with no array, so an expand request must carry all
     * four ids.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER
        + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER
        + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER
        + ".TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns the age check off. A load intent without this extra uses
     * 86,400,000 ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_PLAYLIST_MANAGER
        + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_PLAYLIST_MANAGER
        + ".SAVE_AFTER_EXPANDING";
    /**
     * Holds the name of a PlaylistStatus constant and is included in not-loaded and error
     * broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX_PLAYLIST_MANAGER + ".STATUS";

    /**
     * The broadcast actions supported by this IntentService (as intent.getAction())
     */
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX
        + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX
        + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX
        + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX
        + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX
        + ".ERROR";

    /**
     * Obtained in onCreate, so every method that broadcasts relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. This service replaces it after a successful load
     * or expansion, before the broadcast goes out.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read on the main thread by onDestroy, hence volatile.
     * broadcastError and the not-loaded broadcast copy its name, so it must be set before they
     * run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last, whether it was loading or saving, so onStartCommand and
     * onDestroy can mark it cancelled from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Kept in a field for the same reason as playlistLoader: so a cancel request or onDestroy can
     * reach the builder while an expansion is running.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel request and never cleared in this class. Once set, later load and
     * expand requests in the same service instance report themselves as cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Counts EXPANDING as loading as well. Like the other helpers, it reads the stored status
     * rather than the field, so it works from any context and after this service has stopped.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
        	PLAYLIST_MANAGER_PREFIX, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString(
            	"STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the value of the current playlist.
     * @param playlist the value of the new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates an intent to load the current playlist.
     * @param context the context in which the intent is used
     * @param path the file path to the saved playlist
     * @return an intent with which to start this service
     */
    static Intent createLoadIntent(Context context, String path) {
        // Targets this service explicitly. The max age of 0 disables the staleness check in
        // loadPlaylist, so the saved playlist is accepted however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context,
	    Radio131550_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist saved in the given file. Returns null if loading was cancelled or
     * failed, or if a positive maximum age is given and the saved playlist is older than that.
     */
    private Playlist loadPlaylist(String filename, long ageInMillis) {
        Playlist playlist = null;
        // Stored in the field before loading starts so that a cancel request or onDestroy can flag
        // it while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The age is measured from the moment just before loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A failure sets ERROR_LOADING; a cancel returns without setting a status and the
                // caller reports it.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example with a max age of 86,400,000: a playlist saved 25 hours earlier gives an
                // age of 90,000,000, which is larger, so the result is STALE. A timestamp later
                // than now gives a negative age and is also STALE.
                long age = now - playlistLoader.timestamp;
                if (ageInMillis > 0) {
                    if (age < 0 || age > ageInMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
            	playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist here, before onHandleIntent sets
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached only after a caught exception, so null is returned with the status already set.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast carrying whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The saver replaces any loader in the shared field. A cancel request would mark this save
        // cancelled, while onDestroy skips it during SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            // The status is committed as SAVED before any receiver hears of the save.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first for readers inside this service. commit then writes
     * synchronously, so getStatus callers in other components see the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the failing status before calling
     * this. A null filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public Radio131550_PlaylistManager() {
        super("Radio131550_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a pending or running load unless the playlist is being saved, and cancels a
     * pending or running expansion.
     */
    @Override
    public void onDestroy() {
        // During a save the loader field holds the saver, so marking it cancelled then would
        // interrupt the save. A pending or running load is cancelled in any other status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state =
                        Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles whichever action was passed in the intent.
     * @param intent an intent with one of the load, expand, save or cancel actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is committed before the filename is checked, so observers see a load in
            // progress even for a request that fails at once.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long ageInMillis = intent
                    .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, ageInMillis);
                // Cancellation is checked first. A load that completed but was flagged cancelled
                // is reported as CANCELLED_LOADING rather than loaded, even though loadPlaylist
                // has already told AudioService.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                } else if (p != null) {
                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so that receivers calling getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status extra holds STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                // Expansion needs a playlist that is already loaded or set; without one it fails
                // before reading any extras.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String guid = current.id;
                int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For an empty filename the save is off. For a null filename, "".equals(null) is
                // false, so the boolean extra alone decides, and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist p = null;
                // A cancel that arrived before this request was handled stops it before any
                // builder is created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A fresh builder is stored in the field so that a cancel can reach it
                        // during addTracks and build.
                        playlistExpander = new Playlist.PlaylistBuilder(
                            current.id, current.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(resId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(
                                descriptionsResId);
                            String[] trackTypes = resources.getStringArray(
                                trackTypesResId);
                            Playlist.PlaylistBuilder expander = playlistExpander;
                            // Copying index, shuffle, position and repeat carries the playback
                            // state of the current playlist into the expanded one.
                            expander.currentIndex = current.currentIndex;
                            expander.shuffle = current.shuffle;
                            expander.position = current.position;
                            expander.repeat = current.repeat;
                            p = expander.addTracks(files, titles, descriptions,
                                trackTypes).build();
                        } else {
                            p = null;
                        }
                    } else {
                        p = null;
                    }
                } else {
                    p = null;
                }
                // Checked after building because a cancel may arrive on the main thread while
                // addTracks or build runs. The built playlist is then dropped, and currentPlaylist
                // keeps the old one.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, guid);
                    return;
                }
                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist from before expansion; currentPlaylist is
                    // swapped to the expanded one only afterwards.
                    AudioService.onPlaylistExpanded(current);
                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread after the expanded broadcast.
                    // Receivers hear EXPANDED before SAVED or an error, and the status ends as
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, guid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this request is handled, not when it was
                // queued.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one at a time on its worker thread, so a cancel queued
        // behind a running load would arrive too late. Acting here on the main thread flags the
        // running work at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state =
                    Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf without a start id stops the service even if other requests are still
            // queued.
            stopSelf();
        }
        // The cancel intent is still passed on, so it gets queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
