/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Every step
 * records a PlaylistStatus both in the status field and in private SharedPreferences under
 * "STATUS", so static helpers such as isLoadingOrExpanding can read progress without a service
 * instance. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * EXPAND and SAVE requests read, so a load or setCurrentPlaylist must come first. A CANCEL intent
 * is caught in onStartCommand on the main thread and marks the live loader and builder cancelled
 * while the worker may still be busy.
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

public class Radio131537_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared across service instances and survives the service being destroyed;
	 * EXPAND with it null ends in ERROR_EXPANDING, and SAVE with it null ends in ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent replaces these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Only ever set to true, by a CANCEL intent, so every later request on this same instance also
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Radio131537_PlaylistManager() {
		super("Radio131537_PlaylistManager");
	}
			
	/**
	 * Puts a max age of 0, which loadPlaylist treats as no limit; a LOAD intent without this extra
	 * gets MAX_PLAYLIST_AGE_MILLISECS instead.
	 */
	static Intent createLoadIntent(Context ctx, String absFilename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, ctx, Radio131537_PlaylistManager.class);
     	intent.putExtra(EXTRA_FILENAME, absFilename);	// Absolute filename
     	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// No age limit
     	return intent;
	}
	
	// Loads the playlist from disk; returns null if cancelled, failed, or older than
	// timestampMillisecs (only checked when > 0)
	private Playlist loadPlaylist(String filePath, long timestampMillisecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store == null) return playlist;
		try {			
			// Taken before load runs, so the age is measured from when loading began rather than
			// when it finished.
			long now = System.currentTimeMillis();
			store.load(this, filePath);
			// A cancelled load returns null without changing status, leaving LOADING for
			// onHandleIntent to turn into CANCELLED_LOADING.
			if (store.isCancelled() || store.isFailed()) {
				if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Compared in milliseconds: with the default limit of 86,400,000 and a file timestamp
			// 25 hours back, age is 90,000,000, which is over the limit, so the result is STALE; a
			// timestamp in the future gives a negative age and is also STALE.
			long age = (now - store.timestamp);
			if (timestampMillisecs > 0 && (age < 0 || age > timestampMillisecs)) {
				// Too old: don't parse it
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = store.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before onHandleIntent sends PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			// NOT_FOUND is reported by the caller through PLAYLIST_NOT_LOADED, not through the
			// ERROR broadcast.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted value, so it reflects the last setStatus from any instance; a stored
	 * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty path skips straight to ERROR_SAVING plus an ERROR
	 * broadcast, and an IOException from save falls through to the same end.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if (!(playlist == null || filePath == null || "".equals(filePath))) {
			setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) return;
			
			try {
				store.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);
	           // Send SAVED
				Intent svcIntent = new Intent();
				// The SAVED broadcast carries only the path, not the playlist id.
				svcIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_SAVED");
				svcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				svcIntent.putExtra(EXTRA_FILENAME, filePath);	// Absolute filename  
				broadcastManager.sendBroadcast(svcIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}
	
	/**
	 * Uses commit, a synchronous write, so a getStatus made right after this returns the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends whatever the status field currently holds, so each caller sets the error status first.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent svcIntent = new Intent();
		svcIntent.setAction(ACTION_PREFIX+"broadcast.ERROR");
		svcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		svcIntent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) svcIntent.putExtra(EXTRA_FILENAME, filePath);	// Absolute filename  
		if (playlistId != null) svcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);  
		broadcastManager.sendBroadcast(svcIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING; 
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get the LocalBroadcastManager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy() {
		// Marks a pending or running load cancelled, unless a save is underway, because
		// savePlaylist reuses the same store field.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Called by onStartCommand -- delegated to a worker thread
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			/**
			 * Load Operation
			 */
			//  Loads FILENAME unless it is older than MAX_AGE_MILLISECS
			final String filePath = intent.getStringExtra(EXTRA_FILENAME);	// Absolute filename
			// Defaults to 24 hours when the extra is absent; createLoadIntent always sets it to 0.
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
			if (filePath == null || "".equals(filePath)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filePath, null);
				return;
			}
			Playlist playlist = loadPlaylist(filePath, maxAgeMilliseconds);
			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filePath, null);	// playlistId is N/A
				return;
			}
			if (playlist != null) {
	           // Send BROADCAST called PLAYLIST_LOADED
				if (playlist != null) {
					Intent svcIntent = new Intent();
					svcIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_LOADED");
					svcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers that call getCurrentPlaylist see the
					// newly loaded playlist.
					currentPlaylist = playlist;
					svcIntent.putExtra(EXTRA_FILENAME, filePath);	// Absolute filename  
					svcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(svcIntent);
				}
				return;
			}
			// Broadcast that we didn't load the playlist
			Intent svcIntent = new Intent();
			svcIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED");
			svcIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// STALE, NOT_FOUND or ERROR_LOADING.
			svcIntent.putExtra(EXTRA_STATUS, status.name());
			svcIntent.putExtra(EXTRA_FILENAME, filePath);	// Absolute path  
			broadcastManager.sendBroadcast(svcIntent);		
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			/**
			 * Expand Operation
			 */
			//  Saves to FILENAME after expanding if SAVE_AFTER_EXPANDING is set
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;

			// Absent ids default to 0; each of the four must name a string-array resource, since
			// getStringArray throws Resources.NotFoundException for an unknown id.
			final int filesRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descsRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filePath = intent.getStringExtra(EXTRA_FILENAME);	// Absolute filename
			boolean save = false;
			
			// Saving needs the flag and a path other than the empty string; a null path passes
			// this test and then ends as ERROR_SAVING inside savePlaylist.
			if (!("".equals(filePath)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				save = true;

			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources r = getResources();
				if (r != null) {
					// The builder takes the id and name, copies path, baseUrl, author and created
					// from the current playlist, then adds tracks from the four arrays.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (expander != null) {
						final String[] files = r.getStringArray(filesRid);
						final String[] titles = r.getStringArray(titlesRid);
						final String[] desc = r.getStringArray(descsRid);
						final String[] types = r.getStringArray(typesRid);
						Playlist.PlaylistBuilder builder = expander;
						builder.path = playlist.path;
						builder.baseUrl = playlist.baseUrl;
						builder.author = playlist.author;
						builder.created = playlist.created;
						expanded = builder.addTracks(files, titles, desc, types).build();
					}
				}
			}
			// Checked after building because a CANCEL that arrives during addTracks or build marks
			// the expander cancelled.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
	           // Send Broadcast that we're done, passing the playlist id back
				if (expanded != null) {
					Intent svcIntent = new Intent();
					svcIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED");
					svcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast and before the save, so receivers and any
					// later SAVE see the expanded playlist.
					currentPlaylist = expanded;
					svcIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(svcIntent);
				}
				if (save) {
					// savePlaylist moves status through SAVING to SAVED or ERROR_SAVING, so after
					// a saved expand the stored status is no longer EXPANDED.
					savePlaylist(expanded, filePath);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			/**
			 * Save Operation
			 */
			final Playlist playlist = currentPlaylist;
			final String filePath = intent.getStringExtra(EXTRA_FILENAME);	// Absolute filename
			// Saves whatever currentPlaylist holds at this moment, whether it came from a load, an
			// expand or setCurrentPlaylist.
			savePlaylist(playlist, filePath);
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    final String action = intent.getAction();
		    // CANCEL is still passed on to super and queued, but onHandleIntent matches no branch
		    // for it and does nothing.
		    if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
		    }
		}	
		return super.onStartCommand(intent, flags, startId);        	
	}
	
	/**
	 * Also forms the base of every action name, while extras use a separate prefix.
	 */
	private static final String PREFS_NAME = "com.fenvetor.newjersey.Radio131537.PlaylistManager";
	 
	private static final String ACTION_PREFIX 		= PREFS_NAME+".";
	private static final String ACTION_LOAD 		= ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND		= ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE			= ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL		= ACTION_PREFIX+"action.CANCEL";

	private static final String EXTRA_PREFIX 				= "com.fenvetor.newjersey.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID			= EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID			= EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME				= EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_PLAYLIST_ID			= EXTRA_PREFIX+"PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS 	= EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS				= EXTRA_PREFIX+"STATUS";
	
	/**
	 * 24*3600*1000 is 86,400,000, which fits in an int and is widened to long by getLongExtra.
	 */
	private static final int MAX_PLAYLIST_AGE_MILLISECS 	= 24*3600*1000;		// How old a playlist can be before it's "stale" if allowed to load it
}
