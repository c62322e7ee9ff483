/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one intent at a time, and reports each outcome through local broadcasts that
 * carry a status name. Each step records its state with setStatus, which writes both the volatile
 * field and a private preferences file, so the static readers readStatus, isLoading, isBusy and
 * isExpanding can answer from any component. A successful LOAD or EXPAND stores its result in the
 * static currentPlaylist, which a later EXPAND or SAVE reads, so a LOAD must succeed before either
 * can. CANCEL is acted on in onStartCommand, not from the queue.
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
 *
 * An {@link IntentService} for loading {@link Playlist}s in the background.
 * IntentServices dispatch Intents on a worker thread and will call stopSelf() automatically
 * when their queue is empty.
 *
 */
public class Radio131557_PlaylistManager extends IntentService {

	// Actions we can handle
	//
	private static final String ACTION_LOAD = "com.fenvetor.newjersey.Radio131557.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvetor.newjersey.Radio131557.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvetor.newjersey.Radio131557.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvetor.newjersey.Radio131557.PlaylistManager.action.CANCEL";

	// We broadcast to local listeners (only) when each action completes
	//
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.ERROR";

	// Parameter with LOAD, EXPAND and SAVE actions. Not used with CANCEL.
	//
	private static final String EXTRA_FILENAME =
			"com.fenvetor.newjersey.PlaylistManager.extra.FILENAME";

	// Optional parameter with LOAD action only. Not used with EXPAND, SAVE or CANCEL.
	//
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Optional parameter to let the listener know which playlist is involved
	//
	private static final String EXTRA_PLAYLIST_ID =
			"com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID";


	// Additional parameters for EXPAND action only
	//
	private static final String EXTRA_FILES_RES_ID =
			"com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extra information we can return to the listener
	//
	private static final String EXTRA_STATUS =
			"com.fenvetor.newjersey.PlaylistManager.extra.STATUS";

	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; it is the only playlist EXPAND and SAVE work from.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for the current LOAD, or the one savePlaylist creates for a SAVE, which is
	 * why onDestroy checks status before marking it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * building.
	 */
	private volatile boolean cancelled;

	public Radio131557_PlaylistManager() {

		super("Radio131557_PlaylistManager");

	}

// ==================
// Service lifecycle
// ==================

	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	// If destroyed while in progress, we should always cancel immediately
	//
	@Override
	public void onDestroy() {

		// Skipped during SAVING because loader then wraps the playlist being saved; otherwise only
		// a load still pending or running is marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning()))
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// CANCEL is intercepted here on the main thread because the worker handles queued intents
		// one at a time, so a CANCEL queued behind a long LOAD or EXPAND would only run after that
		// work finished.
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * @param intent A LOAD, EXPAND, SAVE or CANCEL intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null)
		{
			String filename = null;
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							    86400000L);

				// LOAD needs a file name to work with
				//
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// With the default one-day limit, a file whose timestamp is 90,000,000 ms old
				// exceeds 86,400,000 and comes back null with STALE; a limit of 0 or below accepts
				// any age.
				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Unless cancelled, we either broadcast that we succeeded, or that
				// we failed and include a status code
				//
				if (!cancelled &&
				    !(loader != null && loader.isCancelled()) &&
				    !(expander != null && expander.isCancelled()))
				{
					if (playlist != null)
					{
						// Broadcast a success message and include what we loaded
						//
						if (playlist != null)
						{
							final Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a listener that reacts with EXPAND,
							// SAVE or getCurrentPlaylist finds this playlist.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}

					}
					else
					{
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. A loader that failed without throwing also leaves ERROR_LOADING.
						final Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(result);
					}
				}

				// Otherwise we're reporting that it was cancelled
				//
				else
				{
					// Any of the three cancel signals leads here, even if a playlist was loaded;
					// that playlist is dropped and currentPlaylist is left as it was.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

			}

			// EXPAND
			//
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into orig so the expansion works from one fixed playlist even if
				// setCurrentPlaylist replaces the static meanwhile.
				Playlist orig = currentPlaylist;

				// EXPAND needs a playlist, including resources, to work with
				//
				if (orig == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}

				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				final String origId = orig.id;
				final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off, but a null one does not, so a null name
				// with the flag set reaches savePlaylist and ends in ERROR_SAVING.
				saveAfterExpanding =
					("".equals(filename) ?
					 false :
					 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, orig.id);
					return;
				}
				else if (orig != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// The builder starts from the original id and source, and the lines below
						// copy its base URL, directories and extra so the expanded playlist keeps
						// them.
						expander = new Playlist.PlaylistBuilder(
							orig.id,
							orig.source);
						if (expander != null)
						{
							final String[] files =
								res.getStringArray(filesResId);
							final String[] titles =
								res.getStringArray(titlesResId);
							final String[] descriptions =
								res.getStringArray(descriptionsResId);
							final String[] trackTypes =
								res.getStringArray(trackTypesResId);
							expander.baseUrl = orig.baseUrl;
							expander.cacheDir = orig.cacheDir;
							expander.expandedDir = orig.expandedDir;
							expander.extra = orig.extra;
							expandedPlaylist = expander.addTracks(
								files,
								titles,
								descriptions,
								trackTypes).build();
						}
					}
				}

				// Expansion was cancelled
				//
				if (expander != null && expander.isCancelled())
				{
					// Checked before the result so a cancel during addTracks or build reports
					// CANCELLED_EXPANDING even if a playlist came back.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, origId);
					return;
				}

				// If we successfully expanded, indicate so and notify our listeners
				//
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// Called with the original playlist, before currentPlaylist is replaced below.
					AudioService.onPlaylistExpanded(orig);

					if (expandedPlaylist != null)
					{
						final Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(result);
					}
					// Saving comes after the EXPANDED broadcast, so listeners get that first and
					// then a SAVED or ERROR broadcast, and the status moves on from EXPANDED.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, origId);
				}

			}
			else if (ACTION_SAVE.equals(action))
			{

				// Can't save what we haven't loaded or expanded
				//
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a null or empty file name ends in ERROR_SAVING through
				// savePlaylist's guard.
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));

			}
			else if (ACTION_CANCEL.equals(action))
			{

				// Handled in onStartCommand
				//

			}
		}

	}

	/**
	 * Builds a LOAD intent for the given file. A max age of 0 disables the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
	    	Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Radio131557_PlaylistManager.class);
	    	intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    	return intent;
	}

	public static String getActionPrefix()
	{
		// Matches the start of every action and broadcast name in this class, so a receiver can
		// filter on it.
		return "com.fenvetor.newjersey.Radio131557" + "." + "PlaylistManager" + ".";
	}

	/**
	 * Every failure and cancel path sends this one action, and listeners tell the cause from the
	 * STATUS extra, so setStatus must run before each call.
	 */
	private void broadcastError(String filename, String oldId)
	{
		final Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			result.putExtra(EXTRA_FILENAME, filename);
		if (oldId != null)
			result.putExtra(EXTRA_PLAYLIST_ID, oldId);
		broadcastManager.sendBroadcast(result);
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load so the time spent loading is not counted in the file's
				// age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// If the loader is cancelled, this returns null and leaves the status as it was. If
				// it failed without throwing, this returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = (now - loader.timestamp);
					// An age below zero means the stored timestamp is later than now, and it
					// counts as stale just like an age past the limit.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);

					return playlist;
				}
				else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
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
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{

		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field now wraps the playlist being saved; onDestroy's SAVING check keeps it
		// from being marked cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent result = new Intent();
			result.setAction(BROADCAST_PLAYLIST_SAVED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(result);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// The preferences file name is the action prefix without its trailing dot,
		// com.fenvetor.newjersey.Radio131557.PlaylistManager; readStatus derives it the same way,
		// so both must change together.
		SharedPreferences settings = getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null)
			{
				settingsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so once this returns another component reading the
				// file sees the new status.
				settingsEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences(Radio131557_PlaylistManager.getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant; with no stored key the result stays UNKNOWN.
		if (settings != null && settings.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	static boolean isLoading(ContextWrapper c)
	{
		PlaylistStatus playlistStatus = readStatus(c);
		// EXPANDING counts as both loading and busy, while LOADING counts only as loading and
		// SAVING only as busy.
		boolean isLoading = (playlistStatus == PlaylistStatus.LOADING ||
				     playlistStatus == PlaylistStatus.EXPANDING);
		return isLoading;
	}

	static boolean isBusy(ContextWrapper c)
	{
		PlaylistStatus playlistStatus = readStatus(c);
		boolean isBusy = (playlistStatus == PlaylistStatus.SAVING ||
				  playlistStatus == PlaylistStatus.EXPANDING);
		return isBusy;
	}

	static boolean isExpanding(ContextWrapper c)
	{
		PlaylistStatus playlistStatus = readStatus(c);
		boolean isExpanding = (playlistStatus == PlaylistStatus.EXPANDING);
		return isExpanding;
	}
}
