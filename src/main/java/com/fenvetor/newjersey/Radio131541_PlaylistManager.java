/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action is getActionPrefix() plus a suffix.
 * Every step records its status both in a field and in SharedPreferences, so the static getStatus
 * helpers can read it from any context in the process. The static currentPlaylist carries data
 * between requests: load and expand set it, and expand and save read it. Cancellation arrives
 * through onStartCommand on the main thread and sets flags on the loader and expander, which the
 * worker checks after each step.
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
 * Background service to load/expand/save playlists
 */
public class Radio131541_PlaylistManager extends IntentService {

	// Service actions
	private static final String ACTION_LOAD = "com.fenvetor.newjersey.Radio131541.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvetor.newjersey.Radio131541.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvetor.newjersey.Radio131541.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand before queuing, so a cancel reaches a request already running;
	 * onHandleIntent does nothing with it.
	 */
	private static final String ACTION_CANCEL = "com.fenvetor.newjersey.Radio131541.PlaylistManager.action.CANCEL";
	// Broadcasts (suffixes to the action prefix)
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	/**
	 * For example, the full action becomes
	 * com.fenvetor.newjersey.Radio131541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED, and
	 * EXTRA_STATUS gives the reason.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent with EXTRA_STATUS holding the status at send time, plus the filename or playlist id
	 * when known.
	 */
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	// Extras
	private static final String EXTRA_FILENAME = "com.fenvetor.newjersey.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
	 * DEFAULT_FRESHNESS_MILLISECS applies: 1000*60*60*24 = 86,400,000 ms, one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fenvetor.newjersey.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Ids of string-array resources that ACTION_EXPAND reads; each defaults to 0 when the extra is
	 * missing.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when EXTRA_FILENAME is not the empty string. A null filename still passes, and
	 * savePlaylist then reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Preferences
	private static final String DOTTED_PATH = "com.fenvetor.newjersey.Radio131541.";
	/**
	 * Preferences file that holds the status for the whole process.
	 */
	private static final String PREFS_NAME = "com.fenvetor.newjersey.Radio131541.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	// Defaults
	private static final long DEFAULT_FRESHNESS_MILLISECS = 1000 * 60 * 60 * 24;
	/**
	 * Set in onCreate; all broadcasts go through it, so only receivers in this process get them.
	 */
	private LocalBroadcastManager broadcastManager;
	// Lifecycle vars
	private volatile boolean cancelled;
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) reads it while the worker
	 * replaces it on each load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the stored preference; broadcastError and the not-loaded broadcast report this
	 * value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance and is shared with other code through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio131541_PlaylistManager() {

		super("Radio131541_PlaylistManager");

	}

	/**
	 * A max age of 0 turns off the staleness check, so a stored file of any age is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {

		final Intent result = new Intent(ACTION_LOAD, null, context, Radio131541_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns a playlist only when the load ends neither cancelled nor failed and the file's age
	 * is within limits. Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as
	 * the status. Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before start give
	 * STALE. A timestamp in the future makes the age negative, which is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = start - loader.timestamp;
					if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Leaves the status at LOADING when the loader was cancelled without throwing.
				return result;
			} catch (final FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return result;
	}

	/**
	 * @return the static status shared by the entire process
	 */
	static PlaylistStatus getStatus(final android.content.ContextWrapper context) {

		// An absent key gives UNKNOWN, which is the state before any request has run.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Receivers must register for this prefix plus a BROADCAST_ suffix. Extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {

		// Unique path for this declared service
		return DOTTED_PATH + "PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that a later expand or save works on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {

		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it wraps the playlist in a loader and writes it, ending with SAVED or
	 * ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// While the status is SAVING, onDestroy leaves the loader running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Notify receivers
					final Intent intent = new Intent();
					intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so a receiver that calls getStatus on a broadcast sent right
	 * afterward sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {

		status = newStatus;
		// Set static status shared by the entire process
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first, because the broadcast carries the current status field.
	 */
	private void broadcastError(final String filename, final String id) {

		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the current playlist, if any
	 */
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static boolean isExpanding(final android.content.ContextWrapper context) {

		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These three helpers read the stored status, so they work from any context without binding to
	 * the service.
	 */
	static boolean isLoadingOrExpanding(final android.content.ContextWrapper context) {

		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final android.content.ContextWrapper context) {

		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Must be set before any intent is handled, because every outcome is broadcast through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish. An active load is cancelled by setting its state,
		// and an active expansion by cancel().
		if (status != PlaylistStatus.SAVING) {
			// Cancel if actively loading
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first, so isLoadingOrExpanding is true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeFresh = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_FRESHNESS_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeFresh);
					// Checked after the load. A cancel from any source reports CANCELLED_LOADING,
					// even if a playlist was read, and that playlist is not kept.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							final Intent bcast = new Intent();
							bcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bcast);
						} else {
							// Notify receivers
							if (playlist != null) {
								final Intent bcast = new Intent();
								bcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers calling
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								bcast.putExtra(EXTRA_FILENAME, filename);
								bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bcast);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean doSave = false;
				// Copied to a local, so setCurrentPlaylist calls made during expansion do not
				// change the source.
				final Playlist src = currentPlaylist;
				String playlistId = null;
				if (src == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = src.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (!"".equals(filename)) {
						doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Checked before any resources are read, so a cancel that is already pending
					// skips the build.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						return;
					} else if (src == null) {
						playlist = null;
					} else {
						final Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						} else {
							// The builder takes the source's id and title and its descriptive
							// fields, then adds tracks from the four string arrays.
							expander = new Playlist.PlaylistBuilder(src.id, src.title);
							if (expander == null) {
								playlist = null;
							} else {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descs = resources.getStringArray(descsResId);
								final String[] types = resources.getStringArray(typesResId);
								expander.description = src.description;
								expander.imageUrl = src.imageUrl;
								expander.author = src.author;
								expander.website = src.website;
								playlist = expander.addTracks(files, titles, descs, types).build();
							}
						}
					}
					// expander.cancel() from the main thread can land during the build, so this is
					// checked again after it.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Notify receivers
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(src);
							if (playlist != null) {
								final Intent bcast = new Intent();
								bcast.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so a following save writes the
								// expanded playlist.
								currentPlaylist = playlist;
								bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bcast);
							}
							// The save runs on this same worker thread after the expanded
							// broadcast, moving the status on to SAVING and then SAVED or
							// ERROR_SAVING.
							if (doSave) {
								savePlaylist(playlist, filename);
							}
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or filename ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// (Cancelled quickly by onStartCommand())
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. A cancel sets the flags at once and
	 * stops the service, and the intent itself still reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
