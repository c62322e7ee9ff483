/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, keeps the result
 * in the static currentPlaylist and reports each outcome by local broadcast. A load intent reads a
 * file through Playlist.PlaylistLoader and rejects it when it is older than the allowed age. An
 * expand intent rebuilds currentPlaylist from four string-array resources through
 * Playlist.PlaylistBuilder and may then save it, and a save intent writes currentPlaylist out.
 * Every step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can poll it through readStatus. A cancel intent is acted on in onStartCommand, which
 * flags the loader and expander, and onHandleIntent checks those flags before it broadcasts.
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

public class Radio131551_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one run of the service; it is replaced only by a successful load
	 * or expand, or by setCurrentPlaylist, and expand and save both read it.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/** An IntentService must always have a constructor that calls the super constructor. The string supplied is used to name the worker thread. */
	public Radio131551_PlaylistManager() {
		super("Radio131551_PlaylistManager");
	}

	/**
	 * Passing 0 as the max age turns off the staleness check in loadPlaylist, which only applies
	 * it when the age is above 0, so a file of any age is accepted; the literal is a long so that
	 * getLongExtra reads it back instead of its default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131551_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/** If we are given multiple command intents, they will be queued up & we process them in order. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day); the
				// int product fits before it is widened to long.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_TTL_SECONDS * 1000);
				Playlist playlist;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else { // No filename to load from.
					// A null filename is left out of the error broadcast, while an empty one is
					// sent as is.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// If we were cancelled, broadcast that instead of the result.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					// This is checked after loading, so a cancel that lands mid-load reports
					// CANCELLED_LOADING even when a playlist came back.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Successfully loaded?
				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is made current before the broadcast goes out, so a
						// receiver that calls getCurrentPlaylist gets this one.
						Radio131551_PlaylistManager.currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(playlistLoadedIntent);
					}
					return;
				}
				// Load failed, broadcast that, including the cause.
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left. That is STALE, NOT_FOUND or
				// ERROR_LOADING.
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(playlistNotLoadedIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on currentPlaylist, so a load must have succeeded, or
				// setCurrentPlaylist must have been called, before an expand intent is sent.
				final Playlist playlist = Radio131551_PlaylistManager.currentPlaylist;
				if (playlist == null) { // Nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				// The base id is kept so that cancel and error broadcasts can name the playlist
				// even when nothing was built.
				String basePlaylistId = playlist.id;
				// Each id should name a string-array resource; a missing extra reads as 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so a save can still be attempted, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// If we were cancelled before starting expanding it, don't try to expand the playlist.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) { // Build the hydrated playlist by expanding the basic one
					Resources res = getResources();
					if (res != null) {
						// The builder is held in a field so that onStartCommand or onDestroy can
						// cancel it while the tracks are being added.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the base one's baseDir, prefix, suffix
							// and tag; only its tracks come from the resources.
							expander.baseDir = playlist.baseDir;
							expander.prefix = playlist.prefix;
							expander.suffix = playlist.suffix;
							expander.tag = playlist.tag;
							expandedPlaylist = expander
								.addTracks(files,
										titles,
										descriptions,
										trackTypes)
								.build();
						}
					}
				}
				// If we were cancelled while expanding the playlist, broadcast that we cancelled, & don't mark the playlist current or save it.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}
				// Successfully built?
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					// Broadcast that expanding has finished.
					if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and
						// the expanded broadcast is sent before any save starts.
						Radio131551_PlaylistManager.currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(playlistExpandedIntent);
					}
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					// This is reached when no playlist was built; the error broadcast carries the
					// base id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If the playlist or filename is missing, savePlaylist overwrites this with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME); 
				savePlaylist(Radio131551_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
		return;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This is created here, before any intent is handled, because every broadcast path uses
		// it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(Radio131551_PlaylistManager.this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (intent != null && ACTION_CANCEL.equals(action)) { // Cancel command skips the queue
			// Set the cancelled flag to true (stops further playlist processing) & shutdown immediately
			cancelled = true;
			if (loader != null) {
				// loadPlaylist and the expand branch check these flags after their work returns
				// and then broadcast a cancel instead of a result.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so a save that is under way is not cut off
		// when the service stops; the expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The three status checks read the stored preference, so they work from any context without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = readStatus(context);
		return curStatus == PlaylistStatus.LOADING ||
			curStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = readStatus(context);
		return curStatus == PlaylistStatus.SAVING ||
			curStatus == PlaylistStatus.EXPANDING;
	}


	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				// valueOf throws for a stored name that matches no constant, so renaming a
				// PlaylistStatus constant breaks reading values stored under the old name.
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; a cancel, failure, stale file,
	 * missing file or IO error gives null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is stored in the field so that a cancel from onStartCommand can reach it
		// during load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadStartedMillis = System.currentTimeMillis();
				// On cancel or failure this returns without throwing. A cancel leaves the status as
				// the caller set it; a failure sets ERROR_LOADING.
				loader.load(this, filename);
				if (loader.isCancelled() ||
					loader.isFailed()) {
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// For example, a load started at 100,000,000 ms of a file stamped 10,000,000 gives
				// an age of 90,000,000 ms, which is over the default 86,400,000, so the status is
				// STALE; a stamp in the future gives a negative age, which is also STALE.
				long playlistAgeMillis = loadStartedMillis - loader.timestamp;
				if (maxAgeMillis > 0) {
					if (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
			filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This reuses the loader field, which lets onDestroy's SAVING check protect this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The status sent is whatever was set last, so callers set the error or cancel status first; a
	 * null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio131551_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private static final String PREFIX = "com.fenvetor.newjersey.Radio131551.PlaylistManager.";
	private static final String PREFS_NAME = "com.fenvetor.newjersey.Radio131551.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Actions and broadcasts use PREFIX, while extras use EXTRA_PREFIX, so receivers should use
	 * these constants and not build the keys themselves.
	 */
	private static final String EXTRA_PREFIX = "com.fenvetor.newjersey.PlaylistManager.extra.";

	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * 24 * 60 * 60 = 86,400 seconds.
	 */
	private static final int PLAYLIST_TTL_SECONDS = 24 * 60 * 60;

}
