/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is kept as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, so other components can read it through the static getStatus helpers.
 * onHandleIntent dispatches by action: load reads a file through PlaylistLoader and checks its
 * age, expand builds a new playlist from four string-array resources on top of the static current
 * playlist, and save writes the current playlist. Results go out as local broadcasts carrying the
 * file name, the playlist id or the status name. Cancel requests are handled in onStartCommand on
 * the main thread, which sets the shared flag and marks the loader or expander the worker is
 * using.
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
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class Radio131532_PlaylistManager extends IntentService {
	/**
	 * Replaced by each load and each save; volatile so that onStartCommand and onDestroy on the
	 * main thread see the loader the worker is currently using.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set to true by a cancel request; it is checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the last value passed to setStatus; broadcasts read it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every service instance and by callers of getCurrentPlaylist; it
	 * is replaced after a successful load or expand, and it is what ACTION_SAVE writes.
	 */
	static private Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	public static final String STATUS = "STATUS";

	public Radio131532_PlaylistManager() {
		super("Radio131532_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the preference rather than the field, so it returns the last status committed by any
	 * instance, or UNKNOWN if none was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static public String actionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX = "com.fenvetor.newjersey.Radio131532.PlaylistManager.";
	private static final String PREFS_NAME = "com.fenvetor.newjersey.Radio131532.PlaylistManager";
	
	// broadcast actions
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR = BROADCAST_PREFIX + "ERROR";

	// actions called by client
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// extra parameters for actions
	private static final String EXTRA_PREFIX = "com.fenvetor.newjersey.PlaylistManager.extra.";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * The staleness check runs only for a positive value, so 0 or a negative value turns it off;
	 * when the extra is absent, onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Creates an intent that makes this service load the given playlist file
	 * without a staleness check.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131532_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 skips the age test in loadPlaylist, because that test requires
		// expirationIntervalMillis > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load finished without failing or being cancelled and the
	 * file is fresh or the check is off; otherwise it returns null and the status tells why.
	 * Example: with an interval of 86,400,000 ms and loader.timestamp 90,000,000 ms before now,
	 * the lapse exceeds the interval, so the result is STALE and null. A timestamp later than now
	 * gives a negative lapse and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long expirationIntervalMillis) {
		Playlist playlist = null;

		// create a loader and load the playlist; the load here is synchronous
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent reading the file is not
				// counted in the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);
                // Only a finished, uncancelled load is judged. Otherwise the playlist stays null; a
                // failed load sets ERROR_LOADING, a cancelled one leaves the status as the caller
                // set it.
                if (!loader.isFailed() && !loader.isCancelled()) {
					// age of the stored playlist
					long lapseTimeMillis = currentTimeMillis - loader.timestamp;

					// check for staleness, if requested
					if (expirationIntervalMillis > 0 && (lapseTimeMillis < 0 ||
					lapseTimeMillis > expirationIntervalMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent stores it
						// and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;		
	}
	
	/**
	 * commit writes the preference synchronously, so a receiver that calls getStatus after the
	 * following broadcast sees this value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		// set shared preference
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Uses the current status field as the reason; a null file name or id is left out of the
	 * intent rather than stored as null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A null playlist or an empty or null name sets ERROR_SAVING and sends an error broadcast
	 * without writing anything; otherwise the playlist is wrapped in a new loader that does the
	 * writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
			        loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);

				} catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
			// Returning here keeps the success and IOException paths from also running the error
			// lines below.
			return;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * A loader is marked cancelled only when the status is not SAVING, so a write that is still
     * running is left to finish; an expander that is running or pending is always cancelled.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
    		this.expander.cancel();
    	}
    	super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each action first sets its working status, so isLoadingOrExpanding and similar checks
		// report the work while it runs.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long expirationIntervalMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(60l * 60l * 24l * 1000l)); // default = 1 day
	
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, expirationIntervalMillis);
                // Cancellation takes priority: a playlist that loaded anyway is dropped, and
                // currentPlaylist is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before sending, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// The status sent here is whatever loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);						
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs a current playlist; without one the else branch at the end sends
				// ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist current = currentPlaylist;
				if (current != null) {
					final String id = current.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// False when the name is empty or the flag is absent. A null name passes this
					// test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;

					Playlist playlist = null;
					// If a cancel arrived before this point, nothing is built.
					if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, current.id);
                        return;
					} else {
						if (current != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder starts from the current id and title, and the four
								// path fields are copied so the expanded playlist keeps the source
								// paths.
								this.expander = new Playlist.PlaylistBuilder(current.id, current.title);

								if (this.expander != null) {
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trackTypes = res.getStringArray(trackTypesResId);
									Playlist.PlaylistBuilder builder = this.expander;
									builder.filesPath = current.filesPath;
									builder.descriptionsPath = current.descriptionsPath;
									builder.titlesPath = current.titlesPath;
									builder.trackTypesPath = current.trackTypesPath;
									playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// An expander cancelled during the build wins over a built playlist, which is
					// then discarded.
					if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// hand the playlist that was expanded to the audio service
							AudioService.onPlaylistExpanded(current);

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Saving comes after the EXPANDED broadcast, so the status then moves
							// to SAVING and then SAVED or ERROR_SAVING, and a second broadcast
							// follows.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError (null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Runs on the main thread while the worker may be inside a load or build, so a cancel takes
	 * effect immediately. stopSelf leads to onDestroy, and the cancel intent is still passed to
	 * super, which queues it for onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}

				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
