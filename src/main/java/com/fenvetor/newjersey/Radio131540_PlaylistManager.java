/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught in onStartCommand on the main thread, where they flag or cancel the
 * current loader and builder. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so other components can poll it through the static helpers, and each
 * outcome is announced by a local broadcast. The playlist lives in a static field shared across
 * requests: a load sets it, an expand rebuilds it with tracks from resource arrays and replaces
 * it, and a save writes whatever it holds, so expand and save need an earlier load.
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

public class Radio131540_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by setStatus; broadcastError reports it, and onDestroy reads it on the main
	 * thread to leave a saving loader alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader of the current load or save, replaced for each one; onStartCommand and onDestroy read
	 * it from the main thread to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Static so it outlives one request and the service instance; set after a successful load or
	 * expand, read by expand, save and the static accessors.
	 */
	static private Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Kept in a field so a cancel or onDestroy on the main thread can cancel it while build() runs
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Set only by a cancel request; load checks it after loading and expand before building.
	 */
	private volatile boolean cancelled;
	
	public Radio131540_PlaylistManager() {
		super("Radio131540_PlaylistManager");
	}
	
	/**
	 * Max age 0 makes loadPlaylist skip the age check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
				new Intent(ACTION_LOAD, null, context, Radio131540_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads playlist from local file storage specified by <code>filename</code>.
	 * If the playlist could not be loaded, or if it was too old,
	 * this method returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without an exception and leaves the status as the
				// caller set it; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !(loader.isFailed())) {
					// Example: with loader.timestamp 30 hours before now and a limit of 86,400,000
					// ms, age is 108,000,000 ms and the status becomes STALE.
					long age = now - loader.timestamp;
					// A limit of 0 or less accepts any age, while a negative age (a timestamp
					// after now) counts as too old.
					if (maxAgeMilliseconds <= 0L ||
							(age >= 0L && age <= maxAgeMilliseconds)) {
						// Loading was successful.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation, so it can receive a playlist whose request still ends in
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// Playlist is too old.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null covers stale, missing, failed and cancelled loads; the caller tells them apart
		// through status and its cancel checks.
		return playlist;
	}
	
	/**
	 * Get status. This method is used by other components to get information
	 * useful for responding to requests for playlist-related actions.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the stored copy rather than the field, so it works from any component whether or
		// not the service runs; UNKNOWN when nothing is stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_TAG)) {
			String nameFromPrefs = prefs.getString(STATUS_TAG, "UNKNOWN");
			// valueOf throws IllegalArgumentException for a stored name that is no PlaylistStatus
			// constant; setStatus stores name() values.
			status = PlaylistStatus.valueOf(nameFromPrefs);
		}
		return status;
	}
	
	/**
	 * Returns the prefix of the action names handled by this service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// No playlist (e.g. SAVE before any load) or a null or empty filename ends in ERROR_SAVING
		// and an error broadcast, without touching storage.
		if (playlist == null ||
				filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before writing so isSavingOrExpanding reports busy and onDestroy leaves
		// this loader running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is stored before the broadcast so receivers that call getStatus already see
			// it.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_MANAGER_ACTION_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call from another component right after sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_TAG, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the status set last, so callers must call setStatus first; filename and playlistId
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastMessage = new Intent();
		broadcastMessage.setAction(BROADCAST_MANAGER_ACTION_ERROR);
		broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastMessage.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastMessage.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastMessage);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as busy for both the loading and the saving check.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Needs the service's attached Context, which is ready only once onCreate runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader in the middle of saving is not cancelled here; a running or pending builder is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked so pollers see the service busy
				// from the start of the request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation overrides any result: even a loaded playlist is dropped, reported
				// as CANCELLED_LOADING, and loadedPlaylist is left unchanged.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_MANAGER_ACTION_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_MANAGER_ACTION_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why, e.g. STALE or NOT_FOUND.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expand works on whatever playlist the last load or expand left in the static
				// field; with none it fails at once.
				playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = playlist.id;
				
				// Each resource id defaults to 0 when its extra is absent, so the sender must
				// supply all four arrays.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null one keeps the flag as sent and then
				// ends in ERROR_SAVING inside savePlaylist.
				boolean saveAfterExpanding =
						"".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the old id and title and the lines below copy
						// the other metadata, so the result differs only in tracks from the four
						// arrays.
						builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (builder != null) {
							
							String[] files =
									resources.getStringArray(filesResId);
							String[] titles =
									resources.getStringArray(titlesResId);
							String[] descriptions =
									resources.getStringArray(descriptionsResId);
							String[] trackTypes =
									resources.getStringArray(trackTypesResId);
							
							builder.description = playlist.description;
							builder.author = playlist.author;
							builder.genre = playlist.genre;
							builder.imageUrl = playlist.imageUrl;
							
							newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel from onStartCommand or onDestroy that arrived during build() discards
				// the result.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_MANAGER_ACTION_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the static playlist means a later SAVE writes the expanded
						// version.
						loadedPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs within the same request after the EXPANDED broadcast, moving
					// status to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Takes the playlist current when this request is handled, not when it was sent.
				Playlist loadedPlaylist = Radio131540_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// The logic for this is in onStartCommand(...).
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread as each intent arrives,
			// whereas onHandleIntent would see it only after the queued work ahead of it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/////////////////////////////////////////////////
	// Fields and constants used by various methods.
	/////////////////////////////////////////////////
	
	// Action prefix and preference names.
	private static final String ACTION_PREFIX =
			"com.fenvetor.newjersey.Radio131540.PlaylistManager.";	
	/**
	 * Preferences file holding the status string under STATUS_TAG, written by setStatus and read
	 * by getStatus.
	 */
	private static final String PREFS_NAME =
			"com.fenvetor.newjersey.Radio131540.PlaylistManager";
	private static final String STATUS_TAG = "STATUS";
	
	// The rest of the constants used in the interface
	// for sending/receiving Intents.
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	/**
	 * Extra keys use their own prefix without Radio131540, unlike the actions and broadcasts.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_FILES_RES_ID =
			"com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME =
			"com.fenvetor.newjersey.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.fenvetor.newjersey.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_MANAGER_ACTION_LOADED =
			"com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_MANAGER_ACTION_NOT_LOADED =
			"com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_MANAGER_ACTION_EXPANDED =
			"com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_MANAGER_ACTION_SAVED =
			"com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_MANAGER_ACTION_ERROR =
			"com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.ERROR";
	/**
	 * Spelled out in full, but equal to ACTION_PREFIX plus "action.CANCEL".
	 */
	private static final String ACTION_CANCEL =
			"com.fenvetor.newjersey.Radio131540.PlaylistManager.action.CANCEL";
}
