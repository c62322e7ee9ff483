/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. The playlist being worked on sits in a
 * static field that other classes reach through getCurrentPlaylist and setCurrentPlaylist. LOAD
 * and EXPAND replace it on success, and EXPAND and SAVE read it as their input. Progress is kept
 * in a volatile field and also persisted to private SharedPreferences, which the static helpers
 * read to tell whether work is under way. A CANCEL intent is handled on the main thread in
 * onStartCommand, which marks the active loader and builder cancelled and stops the service.
 */
package com.fenvetor.newjersey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class Radio131555_PlaylistManager extends IntentService
{
	/**
	 * Held statically, so it outlives any one service instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by a CANCEL intent on the main thread and read by the worker thread in onHandleIntent;
	 * nothing here resets it, so it stays set for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to writeStatus; broadcasts report its name, and onDestroy
	 * reads it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader of the current or last load or save; volatile because onStartCommand and
	 * onDestroy mark it cancelled from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Obtained in onCreate, so every broadcast below depends on onCreate having run first, which
	 * IntentService ensures before onHandleIntent.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio131555_PlaylistManager()
	{
		super("Radio131555_PlaylistManager");
	}
	
	/**
	 * A max age of 0 skips the staleness check in loadPlaylist, so data loaded through this intent
	 * is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFile)
	{
		Intent intent = new Intent("com.fenvetor.newjersey.Radio131555.PlaylistManager.action.LOAD", null, context, Radio131555_PlaylistManager.class);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the data is stale, missing, unreadable, cancelled or failed. Each exit
	 * except cancel records its own status first.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so the age is measured from when the load
				// started; a timestamp later than that gives a negative age and also counts as
				// stale.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					if (maxAge > 0)
					{
						// Example: with a limit of 86400000 ms and a timestamp 90000000 ms before
						// now, the age exceeds the limit and the result is STALE with no playlist.
						final long dataAge = now - loader.timestamp;
						if (dataAge < 0L || dataAge > maxAge)
						{
							writeStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					result = loader.getPlaylist(this);
					writeStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent checks for cancellation and sends
					// its broadcast.
					AudioService.onPlaylistLoaded(result);
					return result;
				}
				else if (loader.isFailed())
				{
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException must be caught before IOException because it is a
				// subclass; in the other order the second catch would not compile.
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Lets callers outside the service, holding only a ContextWrapper, read the status persisted
	 * by writeStatus; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fenvetor.newjersey.Radio131555.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.fenvetor.newjersey.Radio131555.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename falls through to ERROR_SAVING, so each call
		// ends in exactly one broadcast, success or error.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			writeStatus(PlaylistStatus.SAVING);                
			// Storing the new loader in the field lets onStartCommand reach it, while onDestroy
			// leaves it running because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The name is committed synchronously, so a receiver that calls readStatus after the next
	 * broadcast already sees the new value.
	 */
	private void writeStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.fenvetor.newjersey.Radio131555.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers write the failure status first; a null filename
	 * or id is simply left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status once, so the answer reflects only the most recent writeStatus.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Radio131555_PlaylistManager.this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while saving so a save in progress is not cut off; an active
		// builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.fenvetor.newjersey.Radio131555.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is recorded before the filename is checked, so a missing filename moves
				// straight from LOADING to ERROR_LOADING.
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
				// Without the extra the limit defaults to 86400000 ms, one day.
				final long maxAge = intent.getLongExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after the load because a cancelled loader makes loadPlaylist return null
				// without writing a status; this records CANCELLED_LOADING and sends an error
				// instead of a not-loaded broadcast.
				if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))
				{
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						"com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist last wrote, such as STALE, NOT_FOUND or
					// ERROR_LOADING, telling receivers why nothing was loaded.
					broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.fenvetor.newjersey.Radio131555.PlaylistManager.action.EXPAND".equals(action))
			{
				Playlist playlist = null;
				writeStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist, expansion ends in ERROR_EXPANDING with an error
				// broadcast carrying neither filename nor id.
				final Playlist fullPlaylist = getCurrentPlaylist();
				if (fullPlaylist != null)
				{
					final String playlistId = fullPlaylist.id;
					// The four resource IDs default to 0 when absent; each names a string array
					// whose entries are passed together to addTracks.
					int filesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename still reads the flag here; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!("".equals(filename)))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled)
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fullPlaylist.id);
						return;
					}
					else if (fullPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder starts from the current playlist's id and name and
							// copies its URL and prefix fields, so the result keeps those settings
							// and gains the resource tracks.
							expander = new Playlist.PlaylistBuilder(fullPlaylist.id,
								fullPlaylist.name);
							if (expander != null)
							{
								String[] fileItems = resources.getStringArray(filesResId);
								String[] titleItems = resources.getStringArray(titlesResId);
								String[] descriptionItems = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								expander.baseUrl = fullPlaylist.baseUrl;
								expander.listUrl = fullPlaylist.listUrl;
								expander.pathPrefix = fullPlaylist.pathPrefix;
								expander.tagPrefix = fullPlaylist.tagPrefix;
								playlist = expander
									.addTracks(fileItems, titleItems,
										descriptionItems, trackTypeStrings)
									.build();
							}
						}
					}
					// Checked after build because a cancel from onStartCommand can arrive while
					// tracks are added; a cancelled build gives CANCELLED_EXPANDING instead of the
					// null-result error.
					if (expander != null && expander.isCancelled())
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null)
					{
						writeStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(fullPlaylist);
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// Saving follows the expanded broadcast, so the stored status moves
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
						return;
					}
					else
					{
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if ("com.fenvetor.newjersey.Radio131555.PlaylistManager.action.SAVE".equals(action))
			{
				writeStatus(PlaylistStatus.SAVING);
				// A missing current playlist is not checked here; savePlaylist turns a null into
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.fenvetor.newjersey.Radio131555.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach work already
	 * running on the worker; the intent is still passed to super, and the CANCEL branch in
	 * onHandleIntent then does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if ("com.fenvetor.newjersey.Radio131555.PlaylistManager.action.CANCEL".equals(intent.getAction()))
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
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
