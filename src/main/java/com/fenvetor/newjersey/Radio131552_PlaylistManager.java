/*
 * Runs playlist work as queued intents on one worker thread: LOAD reads a playlist file and checks
 * its age, EXPAND rebuilds the current playlist from four string-array resources and may then save
 * it, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from any context without binding to the service. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. The static
 * currentPlaylist links the actions: LOAD and EXPAND set it, and EXPAND and SAVE read it, so they
 * need a prior load or setCurrentPlaylist. CANCEL arrives through onStartCommand and marks the
 * retained loader and expander as cancelled while the worker is still using them.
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
 * Loads, expands and saves playlists on a background thread.
 */
public class Radio131552_PlaylistManager extends IntentService {

	/**
	 * Returned by getActionPrefix; every action and broadcast name below starts with this string.
	 */
	private static final String ACTION_PREFIX = "com.fenvetor.newjersey.Radio131552.PlaylistManager.";
	private static final String ACTION_LOAD = "com.fenvetor.newjersey.Radio131552.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvetor.newjersey.Radio131552.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvetor.newjersey.Radio131552.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvetor.newjersey.Radio131552.PlaylistManager.action.CANCEL";

	/**
	 * Replies sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this
	 * app process get them.
	 */
	private static final String PLAYLIST_LOADED = "com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.fenvetor.newjersey.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fenvetor.newjersey.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preference file whose PREF_STATUS key holds status.name(), which getStatus parses
	 * back with valueOf.
	 */
	private static final String PREFERENCES_NAME = "com.fenvetor.newjersey.Radio131552.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/** One day. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * The <b>loader</b> reads and writes the playlist file.
	 * It needs to be retained in order to support cancelling.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/** 
	 * The <b>expander</b> builds the full playlist from resource arrays.
	 * It needs to be retained in order to support cancelling.
	 */
	private volatile Playlist.PlaylistBuilder expander; 
	/** The playlist which was most recently loaded or expanded. */
	static private Playlist currentPlaylist;
	
	/**
	 * Only ever set to true, by a CANCEL start command; after that, a LOAD in this service
	 * instance is reported as cancelled and an EXPAND stops before building.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status written; broadcastError and the not-loaded broadcast read
	 * it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Assigned in onCreate; every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio131552_PlaylistManager() {
		// The string names the worker thread that runs onHandleIntent.
		super("Radio131552_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131552_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check; an intent lacking this extra gets the one-day
		// default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Loads a playlist from the given file.  Returns null if the file is
	 * stale, missing, cancelled or could not be read.
	 * @param maxAgeMillisecs A playlist file over this age will be considered "stale".  Zero means never stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus failureStatus;
		long ageMillisecs = 0;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					ageMillisecs = now - loader.timestamp;
					// Example: with a one-day limit of 86400000 ms and a file timestamp 90000000
					// ms before now, the age exceeds the limit and the result is STALE; a
					// timestamp later than now gives a negative age and is also stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
						
						return playlist;

					}
				}
				// A cancelled load returns null without setting a status. The caller
				// checks loader.isCancelled itself. A failed load sets ERROR_LOADING.
				if (loader.isFailed() && !loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				// This clause must come before the IOException one because FileNotFoundException
				// is a subclass of it.
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Both exception paths end here with their status recorded and a null result.
			setStatus(failureStatus);

		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences!=null) {
			if (preferences.contains(PREF_STATUS)) {
				// A stored string that names no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Supplies the playlist that EXPAND and SAVE will read from the static field.
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends with ERROR_SAVING and an ERROR
		// broadcast that carries the filename if any.
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the retained loader means CANCEL still marks this save as cancelled, while
			// onDestroy skips it as long as status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader==null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					// Sent only after SAVED is stored, with the filename the playlist was written
					// to.
					Intent intentSaved = new Intent();
					intentSaved.setAction(PLAYLIST_SAVED);
					intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentSaved.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentSaved);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences!=null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor!=null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the new status is already stored when the
				// broadcasts that follow reach other components calling getStatus.
				editor.commit();
			}
		}		
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intentError = new Intent();
		intentError.setAction(ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, not a parameter, so the status reported is whatever setStatus wrote
		// last.
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			intentError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentError);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// These checks read the stored status, not the field, so they work without a running
		// service; a status left as LOADING by a process that died mid-load stays LOADING until
		// the next setStatus.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy, so a file being written is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra means one day; createLoadIntent always sends zero, which disables
				// the check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancelled load also returns null, so this test must precede the null
					// branch; an expander cancelled earlier in this instance counts as well.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist==null) {
						Intent intentFailed = new Intent();
						intentFailed.setAction(PLAYLIST_NOT_LOADED);
						intentFailed.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						intentFailed.putExtra(EXTRA_STATUS, status.name());
						intentFailed.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentFailed);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist!=null) {
								Intent intentSuccess = new Intent();
								intentSuccess.setAction(PLAYLIST_LOADED);
								intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before sending so receivers that call getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = loadedPlaylist;
								
								intentSuccess.putExtra(EXTRA_FILENAME, filename);
								intentSuccess.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(intentSuccess);
							}
						}
					}
				}
				return;
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works only on a playlist already loaded or set; without one it reports
				// ERROR_EXPANDING with no filename or id.
				Playlist shortPlaylist = Radio131552_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (shortPlaylist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = shortPlaylist.id;
				}
				Playlist expandedPlaylist = null;
				// Each id must name a string array: getStringArray throws
				// Resources.NotFoundException for an id, such as the default 0, that names no
				// resource.
				int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filenameSave = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename other than the empty string; a missing
				// filename passes this test and is then rejected inside savePlaylist.
				boolean saveAfterExpanding = !"".equals(filenameSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, shortPlaylist.id);
					return;
				} else if (shortPlaylist != null) {
					Resources resources = getResources();
					if (resources!=null) {
						// The builder gets id and folder up front, and the next lines copy the
						// remaining metadata so the expanded playlist keeps the short one's path,
						// title, description and type.
						expander = new Playlist.PlaylistBuilder(shortPlaylist.id, shortPlaylist.folder); 
						if (expander != null) {
							String[] files = resources.getStringArray(resFiles);
							String[] titles = resources.getStringArray(resTitles);
							String[] descriptions = resources.getStringArray(resDescriptions);
							String[] trackTypes = resources.getStringArray(resTrackTypes);
							expander.dataPath = shortPlaylist.dataPath;
							expander.title = shortPlaylist.title;
							expander.description = shortPlaylist.description;
							expander.type = shortPlaylist.type;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is tested before the null result so a cancelled build reports
				// CANCELLED_EXPANDING, not ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);					
				} else if (expandedPlaylist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Let the audio service know the playlist has been expanded.
					AudioService.onPlaylistExpanded(shortPlaylist);
	
					if (expandedPlaylist!=null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expandedPlaylist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
									
					if (saveAfterExpanding) {
						// Runs on the same worker thread after the EXPANDED broadcast, moving
						// status on to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filenameSave);
					}
				}
				return;
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds, which is null until a load, an expand or
				// setCurrentPlaylist has set it.
				savePlaylist(Radio131552_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
		}

	}

	@Override
	public int onStartCommand(Intent startIntent, int flags, int startId) {
		if (startIntent != null) {
			final String action = startIntent.getAction();
			if (startIntent != null && ACTION_CANCEL.equals(action)) {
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
		// The CANCEL intent is still queued here, but onHandleIntent has no branch for it.
		return super.onStartCommand(startIntent, flags, startId);
	}
	
}
