/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action. A
 * load reads a saved playlist through PlaylistLoader and checks its age. An expand rebuilds the
 * current playlist with tracks from four string-array resources. A save writes the current
 * playlist to a file. The result lives in the static currentPlaylist, which outlasts the service
 * instance, and every step records a PlaylistStatus both in a field and in SharedPreferences so
 * readStatus and the is* checks can see it from other components. A CANCEL intent is acted on in
 * onStartCommand, which sets volatile flags that the worker checks once the current step returns.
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

public class Radio131549_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names all start with the getActionPrefix() string, so any receiver or
	 * sender must build them with the same prefix.
	 */
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() +
			"action.EXPAND";
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() +
			"action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() +
			"action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() +
			"action.CANCEL";

	/**
	 * The four *_RES_ID extras carry string-array resource ids and are read only by the expand
	 * action, as is SAVE_AFTER_EXPANDING.
	 */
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
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.fenvetor.newjersey.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";

	/**
	 * SharedPreferences file and key that hold the name of the last PlaylistStatus; the key is
	 * package-visible so other classes can read it.
	 */
	private static final String STATUS_PREFS_NAME =
			"com.fenvetor.newjersey.Radio131549.PlaylistManager";

	static final String STATUS_PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * Static, so the last loaded or expanded playlist survives this service being destroyed once
	 * its queue is empty; setCurrentPlaylist and getCurrentPlaylist expose it to the rest of the
	 * package.
	 */
	private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker, and both can cancel these objects mid-job; playlistLoader is reused for
     * both loads and saves.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so any readable saved playlist
	 * is accepted; an intent without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(
			Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD_PLAYLIST, null,
				context, Radio131549_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

    // Returns null when the saved playlist is missing, stale, cancelled or unreadable.
    private Playlist loadPlaylist(String filename, long preemptLoadAfterMillis) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		PlaylistStatus loadErrorStatus = null;
			try {
				long now = System.currentTimeMillis();

				// load can end cancelled or failed without throwing. Then null is returned; a
				// failure sets ERROR_LOADING and a cancel leaves the status as it was before,
				// LOADING when called from onHandleIntent.
				playlistLoader.load(
						Radio131549_PlaylistManager.this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: with a max age of 86,400,000 ms (24 h) and a file saved 90,000,000
					// ms ago, ageMillis exceeds the limit, so the status becomes STALE and no
					// playlist is returned. A negative age, from a timestamp ahead of the clock,
					// is also treated as stale.
					long ageMillis = now - playlistLoader.timestamp;
					if (preemptLoadAfterMillis > 0
							&& (ageMillis < 0
									|| ageMillis > preemptLoadAfterMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is materialised and handed to AudioService; the
						// caller still decides whether to publish it as currentPlaylist.
						playlist = playlistLoader.getPlaylist(Radio131549_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.isFailed()) {
					loadErrorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				loadErrorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadErrorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// The error status is applied once, after the try, so the failed-load path and both
			// exception paths set it the same way.
			if (loadErrorStatus != null) {
				setStatus(loadErrorStatus);
			}
    	}
    	return playlist;
    }

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the stored enum name,
	 * which setStatus writes with name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(
    			STATUS_PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS_PREFS_STATUS_KEY)) {
    			status = PlaylistStatus.valueOf(prefs.getString(
    					STATUS_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }

	public static String getActionPrefix() {
		return "com.fenvetor.newjersey.Radio131549.PlaylistManager.";
	}
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * errorSaving starts true and is cleared only after save returns. A null playlist, a null or
     * empty filename, or an IOException therefore all end in ERROR_SAVING plus an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean errorSaving = true;
    	if (playlist != null) {
        	if (filename != null && !"".equals(filename)) {
        		setStatus(PlaylistStatus.SAVING);
        		// The loader is stored in the shared field, where onDestroy can see it; the SAVING
        		// status set just before keeps onDestroy from marking it cancelled.
        		playlistLoader = new Playlist.PlaylistLoader(playlist);
        		if (playlistLoader == null) {
        			return;
        		}
				try {
					playlistLoader.save(Radio131549_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					errorSaving = false;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
    	}
    	if (errorSaving) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }

	// Keeps the status in memory and persists it so other components can query it.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	// commit writes synchronously, so a readStatus call made after this returns already sees
    	// the new value.
    	SharedPreferences prefs = getSharedPreferences(
    			STATUS_PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString(STATUS_PREFS_STATUS_KEY, status.name());
    			prefsEditor.commit();
    		}
    	}
	}

	/**
	 * The STATUS extra is taken from the current status field, so callers must call setStatus with
	 * the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller polling either check
	 * sees an expand in progress as busy.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public Radio131549_PlaylistManager() {
		super("Radio131549_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this local manager, so only receivers
		// registered in this app's process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is cancelled on teardown but not while SAVING, so a save can finish
		// writing; the expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
	    		playlistLoader.state =
	    				Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is written first so it shows while the file is read; loadPlaylist
				// replaces it with FRESH, STALE, NOT_FOUND or ERROR_LOADING unless the load is
				// cancelled.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing the default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long preemptLoadAfterMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(
							filename, preemptLoadAfterMillis);
			    	// Cancellation takes priority over the result: even a successfully loaded
			    	// playlist is dropped and CANCELLED_LOADING is reported. playlistExpander may
			    	// be left over from an earlier expand job in this service instance.
			    	if (this.cancelled
			    			|| (playlistLoader != null && playlistLoader.isCancelled())
			    			|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
			    	}
		    		if (playlist != null) {
		    			// This path sets currentPlaylist only after the cancel check, so a
		    			// cancelled load leaves it unchanged.
		    			currentPlaylist = playlist;
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    			broadcastIntent.putExtra(
		    					EXTRA_PLAYLIST_ID, playlist.id);
		    			broadcastManager.sendBroadcast(broadcastIntent);
		    		} else {
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The status is STALE, NOT_FOUND or ERROR_LOADING, which tells receivers
		    			// why nothing was loaded.
		    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    			broadcastManager.sendBroadcast(broadcastIntent);
		    		}
		    	}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from whatever currentPlaylist holds; if it is null, the job
				// ends at once with ERROR_EXPANDING and a null playlist id.
				Playlist expandedPlaylist = currentPlaylist;
				String playlistId = null;
				if (expandedPlaylist != null) {
					playlistId = expandedPlaylist.id;
					int resIds[] = new int[4];
					resIds[0] = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					resIds[1] = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					resIds[2] = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					resIds[3] = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the extra to be true and a filename other than the empty
					// string; a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!"".equals(filename) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// This flag is set by a CANCEL received earlier through onStartCommand.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, expandedPlaylist.id);
						return;
					} else {
						if (expandedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the current playlist's id and title. The track
								// list comes entirely from the four resource arrays, passed to
								// addTracks in the order files, titles, descriptions, track types.
								playlistExpander =
										new Playlist.PlaylistBuilder(
												expandedPlaylist.id, expandedPlaylist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(resIds[0]);
									String[] titles = resources.getStringArray(resIds[1]);
									String[] descriptions = resources.getStringArray(resIds[2]);
									String[] trackTypes = resources.getStringArray(resIds[3]);
									// Preserve user settings
									playlistExpander.shuffle = expandedPlaylist.shuffle;
									playlistExpander.repeat = expandedPlaylist.repeat;
									playlistExpander.order = expandedPlaylist.playOrder;
									playlistExpander.name = expandedPlaylist.name;
									playlist = playlistExpander.addTracks(
											files, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrives while addTracks or build is running is caught here,
					// after they return, and the built playlist is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// currentPlaylist is replaced before the broadcast is sent, so a receiver
		    			// that calls getCurrentPlaylist sees the expanded playlist.
		    			currentPlaylist = playlist;
		    			broadcastIntent.putExtra(
		    					EXTRA_PLAYLIST_ID, playlist.id);
		    			broadcastManager.sendBroadcast(broadcastIntent);
						// The save runs inside the same job, so its SAVING status and then SAVED
						// or ERROR_SAVING follow EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is handled here on the main thread because the worker is busy with the job
			// being cancelled. stopSelf then leads to onDestroy, which cancels any loader or
			// expander still pending or running. The intent still goes to super and later reaches
			// onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
		    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
