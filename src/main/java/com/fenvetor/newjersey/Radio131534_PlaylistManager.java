/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. The static loadedPlaylist links the steps: a
 * successful load or setLoadedPlaylist fills it, expand builds a new playlist from it and replaces
 * it, and save writes whatever it holds. Every status change is also committed to shared
 * preferences, so the static readStatus and is… helpers can report progress from other components
 * without a reference to the service. A cancel request arrives through onStartCommand on the main
 * thread and sets volatile flags that the worker checks after loading and after building.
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

public class Radio131534_PlaylistManager extends IntentService {
	/**
	 * Extra keys use a different prefix from the action and broadcast names, which all begin with
	 * the string getActionPrefix returns.
	 */
	public static final String EXTRA_FILENAME = "com.fenvetor.newjersey.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.fenvetor.newjersey.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_LOAD = "com.fenvetor.newjersey.Radio131534.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fenvetor.newjersey.Radio131534.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.fenvetor.newjersey.Radio131534.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.fenvetor.newjersey.Radio131534.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.newjersey.Radio131534.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.newjersey.Radio131534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.newjersey.Radio131534.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.newjersey.Radio131534.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.fenvetor.newjersey.Radio131534.PlaylistManager.broadcast.ERROR";

	/**
	 * Used only when a load intent has no EXTRA_MAX_AGE_MILLISECS extra: 24 × 60 × 60 × 1000 =
	 * 86,400,000 ms.
	 */
	private static final long PLAYLIST_MAX_UNCACHED_AGE_MILLISECONDS = 24L * 60 * 60 * 1000;	// A day
	private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.fenvetor.newjersey.Radio131534.PlaylistManager";
	/**
	 * Preferences key under which setStatus stores the status constant's name and readStatus reads
	 * it back.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Static, so a playlist loaded by one service instance is still there for an expand or save
	 * handled by a later instance.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile like the fields below.
	 */
	private volatile  boolean								cancelled;
	private volatile  Playlist.PlaylistBuilder				expander;
	private volatile  Playlist.PlaylistLoader				loader;
	private volatile  PlaylistStatus						status;
	private LocalBroadcastManager	broadcastManager;

	/**
	 * The max age of 0 makes loadPlaylist skip its age check, so a saved file is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null, context,
				Radio131534_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio131534_PlaylistManager() {
		super("Radio131534_PlaylistManager");
		// This starting value stays in memory only; preferences keep the last status committed by
		// any earlier instance until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns null when the loader is cancelled or failed right after load, or when the file is
	 * stale, missing or unreadable. Every path except cancelled sets a status first.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the file's age.
				long currentTimeMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) return playlist;
				long ageMilliseconds = currentTimeMilliseconds - loader.timestamp;
				// Example: with the default max age of 86,400,000 and a file timestamp 90,000,000
				// ms before now, the age is over the limit and the status becomes STALE. A
				// timestamp in the future gives a negative age and is also STALE.
				if ((maxAgeMilliseconds > 0) && ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after one of the two exceptions; the successful and early-return paths
			// leave the method inside the try.
			setStatus(errorStatus);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
		// constant.
		if ((preferences != null) && preferences.contains(STATUS)) status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return "com.fenvetor.newjersey.Radio131534.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty playlist or filename still produces an error broadcast carrying
		// ERROR_SAVING and whatever filename was given.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces any loader left from a load, and onDestroy checks the SAVING status so
		// that it does not cancel this write.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Radio131534_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so readStatus called from another component sees the new
		// value as soon as this method returns.
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is sent, so every caller sets the status before calling this
		// method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent call, and every broadcast
		// goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load or expand that has not finished is cancelled so the worker can stop at its next
		// check; a save in progress is left alone so the file gets written in full.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is committed before the filename is checked, so isLoadingOrExpanding is true
			// for the whole request.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_UNCACHED_AGE_MILLISECONDS);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Checked after loadPlaylist returns, so a cancel from onStartCommand or onDestroy
			// during the load discards even a non-null playlist.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so a receiver that asks for expand or
					// save at once finds this playlist.
					loadedPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				return;
			}
			// Reached when nothing was loaded and the request was not cancelled; status then holds
			// NOT_FOUND, STALE or ERROR_LOADING for the receiver.
			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(notLoadedIntent);
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Copied into a local so that a setLoadedPlaylist call during the expand cannot change
			// which playlist is used.
			Playlist sourcePlaylist = loadedPlaylist;
			Playlist expandedPlaylist = null;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else do {
				String sourcePlaylistId = sourcePlaylist.id;
				// Each of the four ids must name a string-array resource, because all four are
				// passed to getStringArray.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING
				// after a successful expand.
				boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					break;
				}
				else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The id, source, type, description, name and image URL are copied from
						// the source playlist; only the tracks come from the resource arrays.
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.source);
						if (expander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] typeIds = resources.getStringArray(trackTypesId);
							expander.type = sourcePlaylist.type;
							expander.description = sourcePlaylist.description;
							expander.name = sourcePlaylist.name;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expandedPlaylist = expander
									.addTracks(files, titles, descriptions, typeIds)
									.build();
						}
					}
				}

				// The builder may have been cancelled by onStartCommand or onDestroy while
				// addTracks or build was running.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					break;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed sourcePlaylist, the playlist as it was before
					// expanding.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here on, expand and save requests work on the expanded playlist.
						loadedPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The status then moves from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING, each with its own broadcast.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} while (false);
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever loadedPlaylist holds at this moment; if nothing was loaded,
			// savePlaylist ends with ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a cancel reaches work
		// already running instead of waiting in the queue behind it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on to super, and it reaches the empty ACTION_CANCEL
		// branch if it is ever handled.
		return super.onStartCommand(intent, flags, startId);
	}
}
