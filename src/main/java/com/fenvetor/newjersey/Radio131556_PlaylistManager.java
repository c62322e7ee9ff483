/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a CANCEL request is acted on at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus both in the volatile status field and in private SharedPreferences
 * named by PLAYLIST_MANAGER, so the static getSavedStatus, isLoading, isSaving and isExpanding
 * helpers can read it without a service instance. The loaded or expanded playlist lives in the
 * static currentPlaylist, which EXPAND and SAVE read, so those need a prior successful load or a
 * call to setCurrentPlaylist. Outcomes go out as local broadcasts carrying the filename, the
 * playlist id or the failed status.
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

public class Radio131556_PlaylistManager extends IntentService
{
    /**
     * Base of the action and broadcast names and also the SharedPreferences file name; the extra
     * names use their own literal prefix, so changing this does not rename them.
     */
    private static final String PLAYLIST_MANAGER = "com.fenvetor.newjersey.Radio131556.PlaylistManager";

    // ACTIONS:

    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PLAYLIST_MANAGER + ".action.";
    /**
     * Does no work in onHandleIntent: onStartCommand sets the cancel flags and stops the service
     * before handing the intent on.
     */
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";

    // EXTRAS:

    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.fenvetor.newjersey.PlaylistManager.extra.";
    /**
     * A long; a missing extra means one day, and zero or less accepts a saved playlist of any age.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX
                    + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_MANAGER_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "FILENAME";
    private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the FILENAME extra is not exactly the empty string.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "PLAYLIST_ID";

    // BROADCASTS:

    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER + ".broadcast.";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them;
     * each also carries CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
String.format("%sPLAYLIST_LOADED", PLAYLIST_MANAGER_BROADCAST_PREFIX);
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
String.format("%sPLAYLIST_NOT_LOADED", PLAYLIST_MANAGER_BROADCAST_PREFIX);
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
String.format("%sPLAYLIST_EXPANDED", PLAYLIST_MANAGER_BROADCAST_PREFIX);
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
String.format("%sPLAYLIST_SAVED", PLAYLIST_MANAGER_BROADCAST_PREFIX);
    /**
     * Shared by every failed or cancelled request; the STATUS extra says which, with the filename
     * or playlist id added when known.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
String.format("%sERROR", PLAYLIST_MANAGER_BROADCAST_PREFIX);

    // STATUSES:

    private static final String EXTRA_PLAYLIST_MANAGER_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus keeps the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // CURRENT PLAYLIST:

    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a CANCEL request and read by the worker; once true it stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so a cancel or onDestroy on the main thread sees the loader the worker is using;
     * savePlaylist reuses this field for its saver.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * The builder of the running or last expansion, kept so the main thread can cancel it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set in onCreate; every send path relies on it, which holds because a service's onCreate runs
     * before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Builds a LOAD intent for startService; max age 0 makes loadPlaylist accept the file however
     * old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null,
                context, Radio131556_PlaylistManager.class);
        result.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        result.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Loads filename through a fresh PlaylistLoader and returns the playlist only if the load was
     * neither cancelled nor failed and its age fits maxAgeMillis; every other case returns null,
     * with the reason left in status as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // Taken before the load, so time spent reading the file does not count toward the
                // playlist's age.
                long nowMillis = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // On cancel the status stays LOADING, on failure it becomes ERROR_LOADING, and null
                // is returned.
                if ( ! playlistLoader.isCancelled() && ! playlistLoader.isFailed())
                {
                    // Example: a timestamp 10 minutes old against the default one-day limit gives
                    // 600,000 <= 86,400,000, so FRESH; a timestamp in the future gives a negative
                    // age and counts as STALE unless the limit is zero or less.
                    long ageMillis = nowMillis - playlistLoader.timestamp;

                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
                    {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends the LOADED broadcast and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status last committed by setStatus, so it works from any component even when the
     * service is not running; with no stored value it gives UNKNOWN, and Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                    .name()));
        }

        return result;
    }

    /**
     * The base plus a dot, which begins every action and broadcast name defined here.
     */
    public static String getActionPrefix()
    {
        return PLAYLIST_MANAGER + ".";
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests read; a LOAD or EXPAND on the
     * worker thread can overwrite it again.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio131556_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching storage; otherwise the outcome is SAVED with a SAVED broadcast, or
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field so a CANCEL can mark it; onDestroy leaves it alone while
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // The SAVED broadcast carries the filename but no playlist id.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field, then persists the name with commit, which writes synchronously, so
     * getSavedStatus called right after sees the new value; every status change costs one write.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the status field for the STATUS extra, so each caller sets the failure status first; a
     * null filename or id is simply left out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below it, reads the persisted status, so it reflects the last recorded
     * step even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getSavedStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving, so during an expansion both return true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getSavedStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getSavedStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio131556_PlaylistManager()
    {
        super("Radio131556_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a running or pending loader cancelled unless status is SAVING, when the same field
     * holds the saver; a running or pending expander is cancelled either way.
     */
    @Override
    public void onDestroy()
    {
        if (this.status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; each branch other than
     * CANCEL ends in a broadcast, and a successful expand may add a save's broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so it shows briefly even for
                // a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                // The default is 1000*60*60*24 = 86,400,000 ms, one day; createLoadIntent always
                // passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over the result: a cancel arriving after a successful load
                    // still drops the playlist and leaves currentPlaylist as it was.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // No playlist and no cancel: the STATUS extra tells receivers why, such as
                        // STALE or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers that call getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action))
            {
                // This local shadows the static field and keeps the source playlist even after the
                // static field is replaced below.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Radio131556_PlaylistManager.currentPlaylist;

                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistId = currentPlaylist.id;

                    // All four resource ids must be supplied; a missing one reads as 0, for which
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
                    int titesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
                    String targetFilename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                    // Only an exact empty string vetoes the save; with a null filename and the
                    // flag set, savePlaylist later records ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(targetFilename)
                            && intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);
                    Playlist targetPlaylist = null;

                    // A cancel received before the build starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            // The new playlist keeps the source id and title, the lines below copy
                            // author, artwork, description and category, and tracks are added from
                            // the four resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                    currentPlaylist.title);

                            if (playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;

                                targetPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Expansion may have been cancelled while it ran:

                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (targetPlaylist != null)
                    {
                        // AudioService gets the source playlist from the local variable; the
                        // static field switches to the expanded one only below.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (targetPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here getCurrentPlaylist and later SAVE requests see the
                            // expanded playlist.
                            Radio131556_PlaylistManager.currentPlaylist = targetPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID,
                                    targetPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, so status moves on to SAVING and then
                        // SAVED or ERROR_SAVING, and a second broadcast follows.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(targetPlaylist, targetFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action))
            {
                // Saves whatever the static currentPlaylist holds; with none, savePlaylist records
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before IntentService queues it, so a
     * cancel reaches the loader and expander already in progress instead of waiting behind them;
     * other intents just pass through to super, which queues them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            // After flagging, the service asks to stop; the CANCEL intent is still handed to super
            // below.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
