/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each step in two ways: a status saved in SharedPreferences and a local broadcast.
 * The static currentPlaylist is the shared state. A successful load or expand replaces it, and
 * expand and save read it, so one of those requests or a setCurrentPlaylist call must come first.
 * Cancel intents are handled on the main thread in onStartCommand. They set the cancelled flag and
 * cancel the live loader or expander, and the worker checks both after each step. Other components
 * read progress through the static status helpers instead of binding to the service.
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

public class Radio131554_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.fenvetor.newjersey.Radio131554.";
    private static final String SHARED_PREFS_NAME = PREFIX + "PlaylistManager";
    private static final String SAVE_AFTER_EXPANDING = "com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "PlaylistManager.action.CANCEL";

    /**
     * Actions, broadcasts and the preferences file are named from PREFIX, but extra keys use their
     * own literal prefix, so senders and receivers must copy these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.fenvetor.newjersey.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.fenvetor.newjersey.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "PlaylistManager.broadcast.ERROR";

    /**
     * In-memory copy of the last value given to setStatus. It is volatile because the worker
     * writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each load, save or expand replaces these. The worker assigns them and onStartCommand and
     * onDestroy read them on the main thread to cancel work in flight, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent. Nothing in this class resets it, so it stays set for the life
     * of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast finds it set.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each short-lived service instance. It is replaced only after
     * a successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Radio131554_PlaylistManager() {
        super("Radio131554_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which tests maxAge > 0.
     * Without the extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context c, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Radio131554_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // load regardless of age
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or reported in error. On
     * cancellation the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        PlaylistStatus errorStatus;
        // Stored in the field before loading starts so a cancel arriving on the main thread can
        // mark this loader cancelled mid-read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read. For example, with maxAge 86400000 and a file
                // stamped 90000000 ms before now, age exceeds maxAge and the result is STALE. A
                // timestamp in the future gives a negative age and is also stale.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled loader falls through and returns null. onHandleIntent then sees
                // loader.isCancelled() and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears only about a fresh, accepted playlist, and it does so
                    // before onHandleIntent broadcasts the load.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component with no service instance. It
     * returns UNKNOWN when the key is absent. The stored string is always a constant name written
     * by setStatus, which valueOf needs.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the shared start of every action and broadcast name, so a receiver can match all of
     * them by prefix.
     */
    public static String getPrefix() {
        return PREFIX + "PlaylistManager.";
    }

    /**
     * Lets a caller set the playlist that expand and save work on without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the save and goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader that wraps the playlist. While status is SAVING,
            // onDestroy leaves it uncancelled so the write can finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The broadcast carries ERROR_SAVING because status was set just before. A null file name
        // is left out of the intent.
        broadcastError(fileName, null); // broadcast error
    }

    /**
     * commit() writes synchronously on the calling thread, so the stored status is in place before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers set the failure status before
     * calling. Null arguments are left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted value, not the instance field, so they reflect the last
     * setStatus call from any instance.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending load is cancelled by setting its state directly, unless a save is under
     * way. The expander is cancelled through its own method.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PlaylistStatus newStatus = status;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                newStatus = PlaylistStatus.LOADING;
                setStatus(newStatus);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    boolean doBroadcast = true;
                    // Each of the three checks turns the result into CANCELLED_LOADING and an
                    // error broadcast instead of a loaded or not-loaded broadcast. The expander
                    // check can match an expander left from an earlier expand on this instance.
                    if (cancelled) {
                        newStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(newStatus);
                        broadcastError(fileName, null);
                        doBroadcast = false;
                    } else if (loader != null && loader.isCancelled()) {
                        newStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(newStatus);
                        broadcastError(fileName, null);
                        doBroadcast = false;
                    } else if (expander != null && expander.isCancelled()) {
                        newStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(newStatus);
                        broadcastError(fileName, null);
                        doBroadcast = false;
                    }
                    if (doBroadcast) {
                        Intent broadcastIntent = null;
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only on success and is set before the
                            // broadcast goes out.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        } else { // null playlist
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left in status, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        }
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty file name fails without touching the loader.
                    newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                    broadcastError(fileName, null); // broadcast error
                }

            } else if (ACTION_EXPAND.equals(action)) {
                newStatus = PlaylistStatus.EXPANDING;
                setStatus(newStatus);
                boolean doBroadcast = true;
                Playlist newPlaylist = null;
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each id must name a string array resource, because all four are passed to
                    // getStringArray. An absent extra yields 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a non-empty name. A null name passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                    // A cancel that landed before expansion starts stops here without building
                    // anything.
                    if (cancelled) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before addTracks and build run so a cancel
                                // on the main thread can reach it.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (expander != null) {
                                    // 1. Get string arrays
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descs = res.getStringArray(descsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // 2. Set builder info
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;
                                    expander.author = playlist.author;
                                    expander.version = playlist.version;
                                    newPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
                                }
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    }
                    // A cancellation seen after build wins over a built playlist, so neither the
                    // expanded broadcast nor the save happens.
                    if (expander != null && expander.isCancelled()) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, playlistId);
                        doBroadcast = false;
                    }
                    if (doBroadcast) {
                        if (newPlaylist != null) {
                            // EXPANDED is set before AudioService is told and before the
                            // broadcast. A later save can move status on to SAVING and then SAVED
                            // or ERROR_SAVING.
                            newStatus = PlaylistStatus.EXPANDED;
                            setStatus(newStatus);

                            // notify the service with the unexpanded playlist
                            AudioService.onPlaylistExpanded(playlist);

                            // broadcast new playlist
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before sending, so a receiver that calls
                                // getCurrentPlaylist gets the expanded playlist.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on the same worker thread after the expanded
                            // broadcast, so receivers see expanded before saved or error.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, fileName);
                            }
                        } else {
                            newStatus = PlaylistStatus.ERROR_EXPANDING;
                            setStatus(newStatus);
                            broadcastError(null, playlistId); // broadcast error
                        }
                    }
                } else { // null playlist
                    newStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(newStatus);
                    broadcastError(null, null); // broadcast error
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set here even when savePlaylist then rejects its input and switches to
                // ERROR_SAVING.
                newStatus = PlaylistStatus.SAVING;
                setStatus(newStatus);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName); // broadcast saved or error

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) { // runs on the main thread, ahead of queued intents
                // These run at once, while the worker may still be inside load or build, so the
                // worker sees the cancellation when that call returns.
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
        // The cancel intent is still passed to the superclass like any other, and onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
