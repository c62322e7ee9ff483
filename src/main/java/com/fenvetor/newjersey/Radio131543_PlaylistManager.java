/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, reports
 * each outcome through local broadcasts, and records a status name in private shared preferences
 * that readStatus and the is... helpers poll. LOAD reads a file through PlaylistLoader, checks the
 * file's age and, on success, stores the result in the static lastPlaylist. EXPAND rebuilds
 * lastPlaylist from four string-array resources and can then save it, and SAVE writes lastPlaylist
 * to a file. CANCEL is handled on the main thread in onStartCommand, which sets flags that the
 * worker checks after loading or building, so cancelling does not interrupt the work. EXPAND and
 * SAVE rely on an earlier LOAD or setCurrentPlaylist having set lastPlaylist.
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
import java.util.concurrent.TimeUnit;

public class Radio131543_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus also mirrors it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset, so once set, every later LOAD or EXPAND handled by this
	 * instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is what getCurrentPlaylist, EXPAND and
	 * SAVE all use.
	 */
	private static Playlist lastPlaylist;

	public Radio131543_PlaylistManager() {
		super("Radio131543_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file. The maximum age is set to 0,
	 * so the playlist is never treated as stale.
	 * 
	 * @param context The Context in which the intent will run.
	 * @param filename The file to load the playlist from.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.fenvetor.newjersey.Radio131543.PlaylistManager.action.LOAD",
				null, context, Radio131543_PlaylistManager.class);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
		// A value of 0 skips the staleness test in loadPlaylist, which only runs when the age
		// limit is above 0; without this extra, onHandleIntent uses one day.
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. The cancel return leaves
	 * the status at LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		this.storage = new Playlist.PlaylistLoader();

		if (storage != null) {
			try {
				long storageLastModified = 0;
				long nowTime = System.currentTimeMillis();
				// Runs synchronously on the worker thread, while CANCEL or onDestroy may set the
				// loader's state to CANCELLED from the main thread.
				storage.load(this, filename);
				if (storage.isCancelled()) {
					// cancelled while loading
					return result;
				}
				if (storage.isFailed()) {
					// load failed
					setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}

				storageLastModified = storage.timestamp;
				// For example, a one-day limit of 86400000 and a timestamp 1000 ms old gives an
				// age of 1000, which is fresh; a timestamp in the future gives a negative age,
				// which also counts as stale.
				long playlistAge = nowTime - storageLastModified;

				boolean playlistStale = false;
				if (maxAgeMillisecs > 0) {
					if ((playlistAge < 0) || (playlistAge > maxAgeMillisecs)) {
						playlistStale = true;
					}
				}

				if (playlistStale) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
						
					// propagate the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException handler because FileNotFoundException is a
				// subclass, so otherwise a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no STATUS key has been written yet; valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.fenvetor.newjersey.Radio131543.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * This prefix matches every action and broadcast string here, but not the extra keys, which
	 * use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.newjersey.Radio131543.PlaylistManager.";
	}

	/**
	 * Replaces the playlist that the next EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
		// broadcast; a null filename is left out of that broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so CANCEL can reach the saver, though onDestroy leaves it alone
		// while the status is SAVING.
		storage = new Playlist.PlaylistLoader(playlist);
		try {
			if (storage == null) {
				return;
			}
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// notify of successful completion
			Intent broadcastIntent = new Intent();
			// Sent only after save returns without an exception.
			broadcastIntent.setAction("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it, so callers must call setStatus
		// before broadcastError; commit writes synchronously, so readStatus sees the new value
		// once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.fenvetor.newjersey.Radio131543.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so it reflects the latest setStatus call.
		broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These helpers read the persisted status, so callers need only a context, not this service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any onHandleIntent call, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// try to stop any load activity, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// try to stop any expand activity
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while a LOAD
		// or EXPAND is still running on the worker; CANCEL still goes to super, and onHandleIntent
		// matches no branch for it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvetor.newjersey.Radio131543.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null) {
					// try to stop any load activity
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					// try to stop any expand activity
					builder.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if ("com.fenvetor.newjersey.Radio131543.PlaylistManager.action.LOAD".equals(action)) {
			Playlist playlist = null;
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
			long maxAgeMillisecs = intent.getLongExtra(
					"com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS",
					TimeUnit.DAYS.toMillis(1));
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// After a cancel, loadPlaylist returns null with the status still LOADING; this check
			// turns that into CANCELLED_LOADING before the not-loaded branch can report it.
			if (cancelled
					|| (storage != null && storage.isCancelled())
					|| (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist == null) {
				// error loading playlist, or playlist is stale
				// notify completion
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This can be STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			
			if (playlist != null) {
				// notify of successful completion
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Only a successful load replaces lastPlaylist, so a failed load keeps the
				// previous playlist.
				lastPlaylist = playlist;
				broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ("com.fenvetor.newjersey.Radio131543.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// A local copy, so a setCurrentPlaylist call during the build does not change the
			// source.
			Playlist savedPlaylist = lastPlaylist;
			
			if (savedPlaylist == null) {
				// no playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String saveOldPlaylistId = savedPlaylist.id;
			boolean saveAfterExpanding = false;
			// Each of the four IDs must name a string-array resource, because getStringArray
			// throws Resources.NotFoundException for an ID that does not and nothing here catches
			// it.
			int filesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, savedPlaylist.id);
				return;
			} else if (savedPlaylist != null) {
				Resources res = this.getResources();
				if (res != null) {
					// Kept in the field so CANCEL and onDestroy can call cancel on it while tracks
					// are added.
					builder = new Playlist.PlaylistBuilder(savedPlaylist.id, savedPlaylist.name);
					if (builder != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// copy the saved playlist's details to the builder
						builder.description = savedPlaylist.description;
						builder.version = savedPlaylist.version;
						builder.lastUpdated = savedPlaylist.lastUpdated;
						builder.currentTrack = savedPlaylist.currentTrack;

						playlist = builder
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// Checked after build, so a cancel during the build is reported even if a playlist was
			// produced.
			if ((builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, saveOldPlaylistId);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// notify the audio service
				AudioService.onPlaylistExpanded(savedPlaylist);
				
				// notify of successful completion
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// lastPlaylist is replaced before any save, so the saved playlist and the
					// broadcast id both come from the expanded playlist.
					lastPlaylist = playlist;
					broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				if (saveAfterExpanding) {
					// The save runs on the same worker thread, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, saveOldPlaylistId);
			}
		} else if ("com.fenvetor.newjersey.Radio131543.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// This saves whatever lastPlaylist holds now; if it is null, the result is
			// ERROR_SAVING and an error broadcast.
			savePlaylist(lastPlaylist, intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME"));
		}
	}
}
