/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each selected by an action string built from a shared prefix. Each request moves a
 * PlaylistStatus through setStatus, which also commits it to private preferences so the static
 * getStatus and is… helpers can read progress from other components without a service instance.
 * Results go out as local broadcasts. A successful load or expansion replaces the static
 * currentPlaylist, which later expand and save requests read. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it flags and cancels whatever loader or builder is in
 * flight.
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

public class Radio131547_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and the static accessors; replaced after a successful load or
	 * expansion, then read as the template for EXPAND and the source for SAVE.
	 */
	private static Playlist currentPlaylist;
	private static final String PACKAGE_PREFIX = "com.fenvetor.newjersey.Radio131547.PlaylistManager.";
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and never cleared, so any later load or expand
	 * request handled by this instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so a cancel or onDestroy can reach the running load; saves reuse it as well.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio131547_PlaylistManager() {
		super("Radio131547_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, in place of the 24-hour default
	 * that applies when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null, context, Radio131547_PlaylistManager.class);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null when the file is missing, unreadable, stale or the load was
	 * cancelled; in every case except cancellation the reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before the load, so the age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long playlistAge = now - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 25 hours old, the age
					// is 90,000,000, so the result is STALE; a timestamp in the future also counts
					// as stale.
					if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the value setStatus commits, and gives UNKNOWN if nothing was written yet; the
		// stored text must name a PlaylistStatus constant, or valueOf throws.
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.fenvetor.newjersey.Radio131547.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A missing playlist or a null or empty filename fails before any file work, with an error
		// broadcast carrying ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save goes through the loader field while status is SAVING, and onDestroy then leaves
		// the write alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intentOut = new Intent();
				intentOut.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
				intentOut.addCategory(Intent.CATEGORY_DEFAULT);
				intentOut.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intentOut);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Commits synchronously so that a getStatus call made right after sees the new value; every
	 * call comes from the worker thread, so the blocking write does not stall the UI.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.fenvetor.newjersey.Radio131547.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status, so callers set the failure status first to tell
	 * receivers why; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is cancelled unless a save is in progress, because saves use
		// the same loader field.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if ((getPackagePrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
			final long maxAgeMillis = intent.getLongExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked first, so a flag set during the load wins even if a playlist
			// came back.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				final Intent intentOut = new Intent();
				intentOut.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				intentOut.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers
				// can tell why nothing was loaded.
				intentOut.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS", status.name());
				intentOut.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intentOut);
			} else {
				if (playlist != null) {
					final Intent intentOut = new Intent();
					intentOut.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
					intentOut.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					intentOut.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
					intentOut.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intentOut);
				}
			}
		} else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Only the template's id, title, imageUrl, groupId, iconUrl and flags pass to the
			// builder; the tracks come from the four string arrays.
			final Playlist templatePlaylist = currentPlaylist;
			if (templatePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = templatePlaylist.id;
			// The four array IDs default to 0, so callers must pass real resource IDs for
			// getStringArray to succeed.
			final int filesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", 0),
			titlesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", 0),
			descriptionsResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
			trackTypesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off; a null one still passes this test and ends in
			// ERROR_SAVING inside savePlaylist.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			final Playlist playlist;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templatePlaylist.id);
				return;
			} else if (templatePlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId),
						titles = resources.getStringArray(titlesResId),
						descriptions = resources.getStringArray(descriptionsResId),
						trackTypes = resources.getStringArray(trackTypesResId);
						expander.imageUrl = templatePlaylist.imageUrl;
						expander.groupId = templatePlaylist.groupId;
						expander.iconUrl = templatePlaylist.iconUrl;
						expander.flags = templatePlaylist.flags;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			} else {
				playlist = null;
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is handed the template playlist, before currentPlaylist switches to
				// the expanded one.
				AudioService.onPlaylistExpanded(templatePlaylist);
				if (playlist != null) {
					final Intent intentOut = new Intent();
					intentOut.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
					intentOut.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					intentOut.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intentOut);
				}
				// The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
				// SAVED or the save error.
				if (saveAfterExpanding) savePlaylist(playlist, filename);
			}
		} else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
			// savePlaylist sets SAVING again and uses currentPlaylist as it stands when this
			// request reaches the worker.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can stop a request the
			// worker is already running; the queued CANCEL then does nothing in onHandleIntent.
			if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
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
