/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus through
 * setStatus, which keeps it both in a field and in shared preferences, so other components can
 * poll it through readStatus and the isExpanding-style helpers without binding to the service. A
 * successful load or expand replaces the static currentPlaylist, which later EXPAND and SAVE
 * requests read, so those need a prior LOAD or setCurrentPlaylist. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the loader or builder held in the fields before
 * the queued work reaches it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio131553_PlaylistManager extends IntentService {

    /**
     * ACTION_PREFIX and BROADCAST_PREFIX build on this base, while EXTRA_PREFIX is spelled out
     * separately and lacks the Radio131553 part.
     */
    private static final String PACKAGE = "com.fenvetor.newjersey.Radio131553";
    private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = PACKAGE + ".PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_PREFIX = "com.fenvetor.newjersey.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Public so receivers can register for them; all are sent through LocalBroadcastManager, so
     * they stay within this process.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Holds the last status under PREF_PLAYLIST_STATUS as an enum constant name, and it outlives
     * the service instance, unlike the status field.
     */
    public static final String PREFERENCES_FILENAME = PACKAGE + ".PlaylistManager";
    public static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Static, so it is shared by every service instance and by callers of getCurrentPlaylist; LOAD
     * and EXPAND overwrite it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can reach the running job
     * and cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Radio131553_PlaylistManager() {
        super("Radio131553_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness
     * check, so a readable file loads however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131553_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, stale file, missing file or IO error. Only the
     * cancel path leaves the caller's LOADING status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // Load playlist from file
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            PlaylistStatus newStatus;
            try {
                // now is taken before the load, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // A loader failure records ERROR_LOADING here, but a cancel returns with no new
                // status, leaving onHandleIntent to record CANCELLED_LOADING.
                if (playlistStorage.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistStorage.isCancelled() || playlistStorage.isFailed())
                    return null;

                // Check if the playlist is too old.
                long ageMillis = now - playlistStorage.timestamp;
                // Example: with maxAgeMillis 86,400,000 (one day), a file stamped 90,000,000 ms
                // ago is over the limit and becomes STALE; a timestamp in the future gives a
                // negative age and is also STALE.
                if ((maxAgeMillis > 0L) && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Only this path sets FRESH and notifies AudioService; the broadcast and the
                // currentPlaylist update are left to onHandleIntent.
                playlist = playlistStorage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            }
            catch (FileNotFoundException e) {
                // This catch has to come before the IOException one because FileNotFoundException
                // is its subclass.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only from the two catch blocks; onHandleIntent then sends this status in
            // PLAYLIST_NOT_LOADED.
            setStatus(newStatus);

        }

        return playlist;

    }

    /**
     * Reads preferences rather than the status field, so it works from any ContextWrapper in the
     * process even when no service instance exists. With no stored value it returns UNKNOWN, and
     * valueOf expects a constant name as written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
            String value = prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }

        return status;
    }

    /**
     * Returns the common head of ACTION_PREFIX and BROADCAST_PREFIX.
     */
    public static String getActionPrefix() {
        return PACKAGE + ".PlaylistManager.";
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE request acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;

    }

    /**
     * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Storing the saver in the field lets onStartCommand flag it, while onDestroy leaves
            // it alone as long as status is SAVING.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null)
                return;
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                // Falls through to the ERROR_SAVING status and error broadcast below.
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }


    /**
     * commit writes synchronously on the calling thread, so the value is stored before a following
     * broadcast's receiver can call readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_STATUS, status.name());
                edit.commit();
            }
        }
    }


    /**
     * Sends the current status field as EXTRA_STATUS, so callers set the failure status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);

    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value, so they reflect the last setStatus call made by any
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because broadcasts are sent from onHandleIntent, which runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running or pending load is marked
        // CANCELLED and a running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {
            if (playlistStorage.isRunning() || playlistStorage.isPending())
                playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored before the filename is checked, and a missing or empty name then
            // becomes ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default of 86,400,000 ms applies only when the extra is absent,
                // because createLoadIntent always supplies 0.
                final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeSecs);
                // Cancellation is checked after loadPlaylist returns, so a cancel that arrived
                // during the load overrides whatever status loadPlaylist stored, FRESH included.
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // currentPlaylist is replaced only on success, so a failed load keeps the previous
                // playlist.
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist, and
                // fails at once without one.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // Missing resource id extras default to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the extra is true and the filename is not empty; a null
                // filename passes this test and then fails in savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                Resources res = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist == null || (res = getResources()) == null) {
                    expandedPlaylist = null;
                }
                else {
                    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        String[] filenames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The builder starts from the id and name only, so these copied fields
                        // carry the rest of the metadata into the expanded playlist.
                        playlistExpander.sortOrder = playlist.sortOrder;
                        playlistExpander.folderName = playlist.folderName;
                        playlistExpander.fileName = playlist.fileName;
                        playlistExpander.displayName = playlist.displayName;
                        expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancel from onStartCommand during addTracks or build is reported as
                // CANCELLED_EXPANDING, even if build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a following SAVE writes
                    // the expanded version.
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Save the expanded playlist
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);

            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds when the request is handled, not when
                // it was sent.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because the worker thread is busy with the job being
            // cancelled, and queued intents wait behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStorage != null)
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // stopSelf leads to onDestroy, which again cancels any loader or expander that is
                // still running or pending.
                stopSelf();
            }
        }

        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);

    }
}
