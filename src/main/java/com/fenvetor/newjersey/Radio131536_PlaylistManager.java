/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: ACTION_LOAD reads a
 * playlist file, ACTION_EXPAND builds a full playlist from string-array resources, and ACTION_SAVE
 * writes the current one. Results go out as local broadcasts, and each status is kept in a
 * volatile field and copied into SharedPreferences, where readStatus reads it back. The playlist
 * lives in a static field: load and expand replace it, while expand and save read it, so a load or
 * setCurrentPlaylist must come first. Cancel intents are handled in onStartCommand on the main
 * thread and reach the worker through the volatile cancelled, loader and expander fields.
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
 * Load and save a playlist.
 * 
 */
public class Radio131536_PlaylistManager extends IntentService
{




	/**
	 * Static, so it outlives any one service instance for as long as the process lives; load and
	 * expand replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;



	/**
	 * Broadcast manager used to notify results to the user interface.
	 */
	private LocalBroadcastManager broadcastManager;

	/** Whether loading or expanding was cancelled. */
	private volatile boolean cancelled;

	/** The <code>Loader</code> used to load or save the playlist. */
	private volatile Playlist.PlaylistLoader loader;

	/** The <code>PlaylistBuilder</code> used to expand the playlist. */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Last status set by setStatus, which also copies it to preferences; broadcastError and the
	 * NOT_LOADED broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;




	/**
	 * Runs on the IntentService worker thread, so a long load or expand delays later queued
	 * intents but is never run in parallel with them.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0 instead,
				// which loadPlaylist treats as never stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel may arrive through onStartCommand while loadPlaylist runs, so the flag
				// and both helpers are checked before any result is published.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast is sent, so receivers
						// that call getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist is current; with none, the outer else
				// reports ERROR_EXPANDING with neither filename nor id.
				Playlist unexpanded = getCurrentPlaylist();
				String existingPlaylistId = null;
				Playlist expanded = null;
				if (unexpanded != null) {
					existingPlaylistId = unexpanded.id;
					// All four ids must be supplied: the default 0 is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set; savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if (unexpanded != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the id and title from the loaded playlist, and the
							// next lines copy its creator, info, annotation and image, so only the
							// tracks come from the four parallel resource arrays.
							expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descrResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = unexpanded.creator;
								expander.info = unexpanded.info;
								expander.annotation = unexpanded.annotation;
								expander.image = unexpanded.image;
								expanded = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// onStartCommand calls expander.cancel() on a cancel intent, so a cancel
					// during build ends here instead of publishing the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the old, unexpanded playlist before the
						// static playlist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(unexpanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error as savePlaylist moves the status on.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; savePlaylist checks it and the filename and
				// reports ERROR_SAVING if either is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}




	/**
	 * Handles cancellation as soon as it arrives, before queued intents
	 * are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Never reset, so any later load or expand handled by this same instance reports
				// as cancelled.
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Ends the service; onDestroy below then cancels a loader or expander that is
				// still running or pending.
				stopSelf();
			}
		}
		// The cancel intent is still queued by super and later reaches onHandleIntent, where its
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}




	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this manager, which the service lifecycle sets up before any
		// intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}




	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not cut off a save
		// in progress.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isRunning() || this.loader.isPending()) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}




	/**
	 * Replaces this.loader with one wrapping the playlist, so the cancel handling in
	 * onStartCommand and onDestroy acts on the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}




	/**
	 * Loads through a fresh loader stored in this.loader, so a cancel from onStartCommand can
	 * reach it while load runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// The time is taken before load, so the age is measured from when loading started.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			// A cancelled but not failed load returns null with the status still LOADING; the
			// caller's cancel check then reports it.
			if (this.loader.isCancelled() || this.loader.isFailed()) {
				if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long age = now - this.loader.timestamp;
			// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age
			// 90,000,000 > maxAge, so STALE; a timestamp in the future (negative age) is also
			// stale, and maxAge 0 or below skips the check.
			if (maxAge > 0L && (age < 0L || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = this.loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}




	/**
	 * commit() writes synchronously, so readStatus called after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor;
		if (settings != null && (settingsEditor = settings.edit()) != null) {
			settingsEditor.putString(PREF_STATUS, status.name());
			settingsEditor.commit();
		}
	}




	/**
	 * Sends the current status name; the filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}




	/**
	 * Passes a max age of 0, so a playlist loaded through this intent is never treated as stale.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131536_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_NEVER_EXPIRES_MAX_AGE_MILLISECS);
		return intent;
	}




	/**
	 * Every ACTION_ and BROADCAST_ string starts with this prefix; the EXTRA_ keys use a different
	 * one.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}




	/**
	 * Returns UNKNOWN when no status was ever stored; stored values come from status.name(), so
	 * valueOf can parse them.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings;
		if ((settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)) != null) {
			if (settings.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}




	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}




	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true while an
	 * expansion runs.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}




	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}




	static void setCurrentPlaylist(Playlist playlist) {
		Radio131536_PlaylistManager.currentPlaylist = playlist;
	}




	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}




	public static final String BROADCAST_ERROR
	= "com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED
	= "com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED
	= "com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
	= "com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED
	= "com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
	private static final long DEFAULT_NEVER_EXPIRES_MAX_AGE_MILLISECS = 0L;

	public static final String ACTION_LOAD 
	= "com.fenvetor.newjersey.Radio131536.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND
	= "com.fenvetor.newjersey.Radio131536.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE
	= "com.fenvetor.newjersey.Radio131536.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL
	= "com.fenvetor.newjersey.Radio131536.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME
	= "com.fenvetor.newjersey.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS
	= "com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
	= "com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID
	= "com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
	= "com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
	= "com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
	= "com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID
	= "com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS
	= "com.fenvetor.newjersey.PlaylistManager.extra.STATUS";

	private static final String PREF_STATUS
	= "STATUS";

	private static final String PREFS_NAME
	= "com.fenvetor.newjersey.Radio131536.PlaylistManager";

	private static final String ACTION_PREFIX
	= "com.fenvetor.newjersey.Radio131536.PlaylistManager.";




	public Radio131536_PlaylistManager()
	{

		// IntentService uses this name for its worker thread.
		super("Radio131536_PlaylistManager");
	}

}
