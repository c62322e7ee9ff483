/*
 * Runs playlist work on a background worker: LOAD reads a playlist file and may reject it as too
 * old, EXPAND rebuilds the current playlist with tracks from string-array resources and may save
 * the result, and SAVE writes the current playlist to a file. Each step records its progress both
 * in a volatile field and in shared preferences, so other components can query it through
 * readStatus and the is* helpers. Each outcome is announced with a local broadcast. The static
 * lastPlaylist links the actions: a successful load or expansion replaces it, and EXPAND and SAVE
 * start from it. A CANCEL intent is caught in onStartCommand on the main thread, where it flags
 * the current loader or builder and stops the service.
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
 * IntentService hands intents to onHandleIntent one at a time on a worker thread. onStartCommand
 * and onDestroy run on the main thread and can interleave with that work.
 */
public class Radio131531_PlaylistManager extends IntentService {

    // IntentService action prefix.
    private static final String ACTION_PREFIX
            = "com.fenvetor.newjersey.Radio131531.PlaylistManager.";

    // Prefix of the extra data keys.
    private static final String EXTRA_PREFIX
            = "com.fenvetor.newjersey.PlaylistManager.";

    // IntentService actions.
    private static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";

    // IntentService extra data.
    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * When true in an EXPAND intent, the expanded playlist is also written to the file named by
     * the FILENAME extra.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero turns off the age check in loadPlaylist; a LOAD intent without this extra uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // IntentService broadcast IDs.
    private static final String BROADCAST_PREFIX
            = ACTION_PREFIX + "broadcast.";
    /**
     * BROADCAST_PREFIX is built on ACTION_PREFIX, so every broadcast action of this service starts
     * with the returned string and can be matched with one prefix test.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    public static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR
            = BROADCAST_PREFIX + "ERROR";

    // IntentService component keys.
    public static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Carries the name() of the status at send time on ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";

    // IntentService fields.
    private static final String PREFS_NAME = ACTION_PREFIX.substring(
            0, ACTION_PREFIX.length() - 1);
    /**
     * PREFS_NAME above is ACTION_PREFIX with its final period dropped. Under that file, this key
     * holds the latest status as an enum constant name, written by setStatus and parsed by
     * readStatus.
     */
    private static final String PREFS_STATUS = "STATUS";
    /**
     * loader and expander are replaced on the worker thread for each load, save or expansion, and
     * read on the main thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and cleared by none of the code here, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set by this instance; onDestroy and the STATUS extras read
     * it rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist lastPlaylist;

    public Radio131531_PlaylistManager()
    {
        super("Radio131531_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of zero, which turns off the staleness check. A LOAD
     * intent lacking that extra instead rejects files older than one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio131531_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Stale,
     * missing, failed and IO errors set their own status; a cancelled read leaves the status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist loadedPlaylist = null;
        // A fresh loader for each call, stored in the field so a CANCEL arriving on the main
        // thread can mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the file's
                // age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && !loader.isFailed()) {
                    long loadAgeMillis
                            = nowMillis - loader.timestamp;
                    // Stale only when an age limit is set and the saved timestamp is either in the
                    // future or older than the limit. Example: with a limit of 86,400,000 ms and a
                    // timestamp 172,800,000 ms before now, the age exceeds the limit, so the
                    // status is STALE and null is returned. With a limit of 0, any timestamp is
                    // accepted.
                    boolean byDateAndNewDateFound =
                            maxAgeMillis > 0L
                            && (loadAgeMillis < 0L
                            || loadAgeMillis > maxAgeMillis);
                    if (!byDateAndNewDateFound)
                    {
                        // FRESH is recorded and AudioService is told here, on the worker thread,
                        // before onHandleIntent sends the loaded broadcast.
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND; other read errors become
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads from preferences, so the result reflects the last setStatus of any instance. It
     * returns UNKNOWN when nothing is stored, and PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        if (prefs != null
                && prefs.contains(PREFS_STATUS)) {
            String statusString = prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            readStatus = PlaylistStatus.valueOf(statusString);
        }
        return readStatus;
    }

    /**
     * Replaces the shared playlist that the next EXPAND or SAVE starts from.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist savedPlaylist, String filename)
    {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (savedPlaylist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(savedPlaylist);
            if (loader != null)
            {
                try {
                    loader.save(this, filename);
                    // SAVED is committed before the broadcast is sent, and the return below keeps
                    // the success path from reaching the error lines.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent
                            = new Intent();
                    intent.setAction(
                            BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    // An IOException falls out of the if blocks to ERROR_SAVING below.
                    e.printStackTrace();
                }

            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the volatile field and commits the status name synchronously, so readStatus in
     * another component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so every caller sets its failure status
     * first. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        // EXPANDING counts as loading here and as saving in isSaving, so during an expansion
        // isExpanding, isLoading and isSaving all return true.
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.LOADING
                || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.SAVING
                || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every action path ends by broadcasting
        // through it.
        broadcastManager
                = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled on teardown, but not while the status is SAVING,
        // because loader then holds the save in progress. A pending or running expansion is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null
                    && (loader.isPending()
                    || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent; createLoadIntent
                // always sends 0.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000L);// One day.
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence over the load result. The check also sees an
                    // expander cancelled earlier, since the field keeps its last builder.
                    if (cancelled
                            || (loader != null
                            && loader.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        Intent localIntent = null;
                        if (loadedPlaylist != null) {
                            localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets the playlist just announced.
                            lastPlaylist = loadedPlaylist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // The status extra may be STALE, NOT_FOUND or ERROR_LOADING.
                        Intent localIntent = null;
                        localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // EXPAND works on a snapshot of lastPlaylist; with none, it ends at
                // ERROR_EXPANDING.
                Playlist defaultPlaylist = lastPlaylist;
                String defaultId = null;
                if (defaultPlaylist != null) {
                    defaultId = defaultPlaylist.id;
                    Intent localIntent = null;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for id 0, so the intent must carry all four
                    // arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; if the flag is set, savePlaylist then
                    // rejects it and reports ERROR_SAVING after the expansion has succeeded.
                    boolean saveExpanded = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, defaultPlaylist.id);
                        return;
                    } else if (defaultPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the current playlist's id and title and copies its
                            // creator, info, annotation and image before the four arrays are added
                            // as tracks.
                            expander = new Playlist.PlaylistBuilder(defaultPlaylist.id,
                                    defaultPlaylist.title);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.creator = defaultPlaylist.creator;
                                expander.info = defaultPlaylist.info;
                                expander.annotation = defaultPlaylist.annotation;
                                expander.image = defaultPlaylist.image;
                                expandedPlaylist = expander.addTracks(filenames, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived during the build takes precedence over its result.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, defaultId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives defaultPlaylist, the snapshot taken before
                        // expansion, while lastPlaylist becomes the expanded playlist below.
                        AudioService.onPlaylistExpanded(defaultPlaylist);
                        if (expandedPlaylist != null) {
                            localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, so receivers get
                        // EXPANDED first and then SAVED or an error.
                        if (saveExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, defaultId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, defaultId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE uses whatever lastPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist defaultPlaylist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(defaultPlaylist, filename);
            }
        }
    }

    /**
     * Handled here on the main thread because onHandleIntent would only reach CANCEL after the
     * current work finished. The intent still goes to super, which queues it, and onHandleIntent
     * ignores it since no branch matches its action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
