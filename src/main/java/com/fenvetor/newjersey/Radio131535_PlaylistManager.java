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
 * IntentService that loads, expands and saves the shared playlist one request at a time on its
 * worker thread. Every status change is persisted to shared preferences, so the static is* helpers
 * can query it without a service instance. Results go out as local broadcasts.
 */
public class Radio131535_PlaylistManager
    extends IntentService
{
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is static so it outlives each service instance. Loading and expanding set it, and
     * ACTION_SAVE writes whatever it holds.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Only onStartCommand sets this, always to true. It is never cleared here, so later loads and
     * expands handled by this instance report cancellation.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcaster;

    public Radio131535_PlaylistManager()
    {
        super("Radio131535_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Do not attempt to cancel the playlist loader if saving
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Cancel is handled here because onStartCommand runs at once on the main thread, while
        // onHandleIntent would queue it behind the running request. The intent is still passed to
        // super, and onHandleIntent ignores it.
        if ((intent != null)
            && Radio131535_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates the intent that will be used to call the playlist loader asynchronously.
     * @param context The context in which we are running.
     * @param playlistFileName The name of the file containing the playlist.
     * @return The intent that will be used to call the playlist loader asynchronously.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName)
    {
        // Extras set here go through onHandleIntent's ACTION_LOAD branch.
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Radio131535_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // Allow infinite age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist from the given file.
     * @param fileName The name of the file containing the playlist.
     * @param maxAgeMilliseconds The maximum age of the playlist in milliseconds, or 0 for no limit.
     * @return The loaded playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String fileName, final long maxAgeMilliseconds)
    {
        final Context context = this;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return null;
        }

        Playlist playlist = null;
        try
        {
            // The time is taken before the read, so time spent reading does not count toward the
            // age.
            long currentTimestamp = System.currentTimeMillis();

            loader.load(context, fileName);

            // If the loader is cancelled, no status is set here and null is returned, so the status
            // stays LOADING. If it failed, the status becomes ERROR_LOADING.
            if (loader.isFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else if (!loader.isCancelled())
            {
                final long playlistAge = currentTimestamp - loader.timestamp;
                // A negative age, meaning a timestamp in the future, also counts as stale.
                // Example: with a max age of 86400000 and a playlist saved 25 hours ago, the age
                // is 90000000, which is over the limit, so the result is STALE and null is
                // returned.
                if ((maxAgeMilliseconds > 0)
                    && ((playlistAge < 0) || (playlistAge > maxAgeMilliseconds)))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = loader.getPlaylist(context);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded notification.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException fnfe)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the value setStatus persisted; the preferences file name and the "STATUS" key must
     * match it. The result is UNKNOWN if nothing was ever stored. valueOf throws
     * IllegalArgumentException if the stored name is not a current PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
            wrapper.getSharedPreferences(
                "com.fenvetor.newjersey.Radio131535.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Only the ACTION_ strings use this prefix; the EXTRA_ names use a different one.
     */
    public static String getActionPrefix()
    {
        return "com.fenvetor.newjersey.Radio131535.PlaylistManager.";
    }

    static void setSharedPlaylist(final Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * Saves the in-memory playlist into a file.
     * @param playlist The playlist that is to be saved.
     * @param fileName The file name that will contain the playlist data.
     */
    private void savePlaylist(final Playlist playlist, String fileName)
    {
        // Null or empty input is rejected before SAVING is recorded. The error broadcast then
        // carries a null filename only when fileName is null.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The new loader replaces any earlier one. onDestroy relies on the SAVING status to avoid
        // cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            Intent saved = new Intent();
            saved.setAction(Radio131535_PlaylistManager.ACTION_PLAYLIST_SAVED);
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra(Radio131535_PlaylistManager.EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(saved);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first because broadcastError and onPlaylistNotLoaded read status.name().
     * commit() writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences(
                "com.fenvetor.newjersey.Radio131535.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status is always included. The filename and id are added only when non-null.
     */
    private void broadcastError(final String playlistFileName, final String playlistId)
    {
        Intent error = new Intent();
        error.setAction(Radio131535_PlaylistManager.ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(Radio131535_PlaylistManager.EXTRA_STATUS, status.name());
        if (playlistFileName != null)
        {
            error.putExtra(Radio131535_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null)
        {
            error.putExtra(Radio131535_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so callers need only a
     * ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
    {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper)
    {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName =
                    intent.getStringExtra(Radio131535_PlaylistManager.EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours. createLoadIntent always sends 0, which
                // means no limit.
                final long maxAge =
                    intent.getLongExtra(
                        Radio131535_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((playlistFileName == null) || ("".equals(playlistFileName)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(playlistFileName, maxAge);
                // This is checked after the load because a cancel can arrive during the read. A
                // cancelled flag, loader or expander left on this instance all lead to
                // CANCELLED_LOADING.
                if (!cancelled
                    && ((loader == null) || !loader.isCancelled())
                    && ((expander == null) || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        onPlaylistLoaded(playlist, playlistFileName);
                    }
                    else
                    {
                        onPlaylistNotLoaded(playlistFileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Get the in-memory playlist
                final Playlist sharedPlaylist =
                    Radio131535_PlaylistManager.getSharedPlaylist();
                Playlist expandedPlaylist = null;
                // The id is captured before expanding, so the error broadcasts can carry it.
                String expandedPlaylistId =
                    (sharedPlaylist != null) ? sharedPlaylist.id : null;
                // A missing extra leaves the id at 0, and getStringArray rejects that with
                // Resources.NotFoundException.
                final int filesResId =
                    intent.getIntExtra(
                        Radio131535_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(
                        Radio131535_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(
                        Radio131535_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(
                        Radio131535_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandedPlaylistFileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                    !("".equals(expandedPlaylistFileName))
                    && intent.getBooleanExtra(
                        Radio131535_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                if (sharedPlaylist != null)
                {
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sharedPlaylist.id);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistBuilder(sharedPlaylist.id, sharedPlaylist.name);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // These settings are copied so the expanded playlist keeps the
                                // source playlist's settings.
                                expander.maxAge = sharedPlaylist.maxAge;
                                expander.singleton = sharedPlaylist.singleton;
                                expander.version = sharedPlaylist.version;
                                expander.minPlayListener = sharedPlaylist.minPlayListener;
                                expandedPlaylist =
                                    expander.addTracks(
                                        files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // A cancel may arrive on the main thread during addTracks or build. Returning
                    // here also skips the save.
                    if ((expander != null) && expander.isCancelled())
                    {
                        // The expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);

                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion. The next
                        // call then replaces the shared playlist with the expanded one.
                        AudioService.onPlaylistExpanded(sharedPlaylist);
                        onPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, expandedPlaylistFileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist records SAVING again. It saves the static sharedPlaylist, whatever
                // the last load or expand left there.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, playlistFileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void onPlaylistLoaded(final Playlist playlist, String playlistFileName)
    {
        if (playlist != null)
        {
            Intent loaded = new Intent();
            loaded.setAction(Radio131535_PlaylistManager.ACTION_PLAYLIST_LOADED);
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before the intent is passed to broadcaster.a, so
            // receivers see the new one.
            Radio131535_PlaylistManager.setSharedPlaylist(playlist);
            loaded.putExtra(
                Radio131535_PlaylistManager.EXTRA_FILENAME, playlistFileName);
            loaded.putExtra(
                Radio131535_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loaded);
        }
    }

    private void onPlaylistNotLoaded(final String playlistFileName)
    {
        Intent notLoaded = new Intent();
        notLoaded.setAction(
            Radio131535_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
        notLoaded.putExtra(
            Radio131535_PlaylistManager.EXTRA_STATUS, status.name());
        notLoaded.putExtra(
            Radio131535_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        broadcaster.sendBroadcast(notLoaded);
    }

    private void onPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            Intent expanded = new Intent();
            expanded.setAction(Radio131535_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the shared playlist is replaced before the intent is passed on.
            Radio131535_PlaylistManager.setSharedPlaylist(playlist);
            expanded.putExtra(
                Radio131535_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expanded);
        }
    }

    /** Broadcasted notification to indicate that the playlist has been loaded. */
    public final static String ACTION_PLAYLIST_LOADED =
        Radio131535_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcasted notification to indicate that the playlist has not been loaded, with the
     * status in the status extra.
     */
    public final static String ACTION_PLAYLIST_NOT_LOADED =
        Radio131535_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcasted notification to indicate that the playlist has been expanded. */
    public final static String ACTION_PLAYLIST_EXPANDED =
        Radio131535_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcasted notification to indicate that the playlist has been saved. */
    public final static String ACTION_PLAYLIST_SAVED =
        Radio131535_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Broadcasted notification to indicate that the a playlist operation has failed. */
    public final static String ACTION_ERROR =
        Radio131535_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    /** Intent action to cancel loading or expanding the playlist. */
    public final static String ACTION_CANCEL =
        Radio131535_PlaylistManager.getActionPrefix() + "action.CANCEL";

    /** Intent action to load the playlist in the background. */
    public final static String ACTION_LOAD =
        Radio131535_PlaylistManager.getActionPrefix() + "action.LOAD";

    /** Intent action to expand the playlist in the background. */
    public final static String ACTION_EXPAND =
        Radio131535_PlaylistManager.getActionPrefix() + "action.EXPAND";

    /** Intent action to save the playlist in the background. */
    public final static String ACTION_SAVE =
        Radio131535_PlaylistManager.getActionPrefix() + "action.SAVE";

    /** Extra identifying the filename of the playlist. */
    public final static String EXTRA_FILENAME =
        "com.fenvetor.newjersey.PlaylistManager.extra.FILENAME";

    /**
     * Extra identifying the maximum number of milliseconds before a playlist has to be
     * refreshed. */
    public final static String EXTRA_MAX_AGE_MILLISECS =
        "com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Extra identifying the identifier of the playlist. */
    public final static String EXTRA_PLAYLIST_ID =
        "com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID";

    /** Extra identifying the status of the load or save request. */
    public final static String EXTRA_STATUS =
        "com.fenvetor.newjersey.PlaylistManager.extra.STATUS";

    /** Extra identifying the string array resource identifier to use to obtain the file names to play. */
    public final static String EXTRA_FILES_RES_ID =
        "com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID";

    /** Extra identifying the string array resource identifier to use to obtain the titles to display to the user. */
    public final static String EXTRA_TITLES_RES_ID =
        "com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra identifying the string array resource identifier to use to obtain the descriptions to display to the user. */
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
        "com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra identifying the string array resource identifier to use to obtain the track types. */
    public final static String EXTRA_TRACK_TYPES_RES_ID =
        "com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Extra identifying whether to save the expanded playlist. */
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
        "com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
