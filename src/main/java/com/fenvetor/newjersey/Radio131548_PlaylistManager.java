/*
 * Runs as a background IntentService that loads, expands and saves one playlist held in a static
 * field shared with the rest of the app, and reports each outcome through local broadcasts.
 * onHandleIntent handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on the service's
 * worker thread. LOAD fills currentPlaylist, and EXPAND rebuilds it with tracks from string-array
 * resources and may go on to save it. Each step records its PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static is* helpers can read progress without a
 * service instance. onStartCommand acts on CANCEL as soon as it arrives, flagging the loader and
 * builder so work already running stops early.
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

public class Radio131548_PlaylistManager extends IntentService {
	
	/**
	 * Builder for the current EXPAND, kept in a field so onDestroy and onStartCommand can cancel
	 * it while the worker thread uses it; hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL in onStartCommand, and checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the latest load or save, volatile so that a cancel from another thread is seen by
	 * the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast read it, so it
	 * must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance; it is set by a successful load or expand
	 * and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Radio131548_PlaylistManager() {
		
		super("Radio131548_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		
		// Prefix for every action and broadcast name; with its trailing dot removed it is also the
		// SharedPreferences file name used by setStatus and readStatus.
		return "com.fenvetor.newjersey.Radio131548.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		
		Intent intent;
		
		intent = new Intent(Radio131548_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio131548_PlaylistManager.class);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 makes loadPlaylist accept the file whatever its age; the 86400000
		// default in onHandleIntent applies only when this extra is absent.
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, finds the file too old, missing or
	 * unreadable. If the loader itself reports cancelled, the status is left unchanged (LOADING);
	 * if it reports failed, the status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		
		Playlist playlist;
		long executionPeriod;
		long currentTime;
		
		playlist = null;
		
		// Stored in the field before loading starts, so a CANCEL arriving meanwhile can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			executionPeriod = 0;
			
			try {
			
				currentTime = System.currentTimeMillis();
				
				loader.load(this, fileName);		
		    
		    	if ((!loader.isCancelled()) && (!loader.isFailed())) {
		    		
		    		// Age of the saved file, e.g. now 10000 and timestamp 4000 give 6000, accepted
		    		// when maxAge is 0 or at least 6000; a negative age is STALE unless maxAge is
		    		// 0 or less.
		    		executionPeriod = currentTime - loader.timestamp;
		    		
		    		// A maximum age of zero or less accepts a file of any age
		    		if ((maxAgeMilliseconds <= 0) || ((executionPeriod >= 0) && (executionPeriod <= maxAgeMilliseconds))) {
		    			playlist = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			// Hands the playlist to AudioService before onHandleIntent publishes it as
		    			// currentPlaylist.
		    			AudioService.onPlaylistLoaded(playlist);
		    		} else {
		    			setStatus(PlaylistStatus.STALE);
		    		}
		    	} else if (loader.isFailed()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
			} catch (FileNotFoundException e) {
				// Caught ahead of its superclass IOException so that a missing file is told apart
				// as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status;
        SharedPreferences preferences;

        status = PlaylistStatus.UNKNOWN;
        // Same preferences file as setStatus: the action prefix without its trailing dot.
        preferences = contextWrapper.getSharedPreferences(Radio131548_PlaylistManager.getActionPrefix().substring(0,
        											Radio131548_PlaylistManager.getActionPrefix().length() - 1),
        											Context.MODE_PRIVATE);

        if ((preferences != null) && (preferences.contains("STATUS"))) {
            // With no STATUS key UNKNOWN is returned; valueOf throws IllegalArgumentException if
            // the stored text is not a PlaylistStatus name.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		Radio131548_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the file name and returns early; a
	 * null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		Intent playlistSavedBroadcast;
		
		if (playlist != null && fileName != null && (! "".equals(fileName))) {
	
			setStatus(PlaylistStatus.SAVING);
		
			// Replaces the loader field; onDestroy leaves this loader alone while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
		
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					playlistSavedBroadcast = new Intent();
					playlistSavedBroadcast.setAction(Radio131548_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedBroadcast.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(playlistSavedBroadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus from elsewhere right after this call sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(Radio131548_PlaylistManager.getActionPrefix().substring(0,
				Radio131548_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends ERROR carrying the current status, so callers set the status first; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(Radio131548_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null) {
			intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}

    /**
     * These helpers read the persisted status, so any component with a context can query progress
     * without reaching the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

		boolean status;
		PlaylistStatus playlistStatus;

		status = false;
		playlistStatus = readStatus(contextWrapper);

		if (playlistStatus == PlaylistStatus.EXPANDING) {
			status = true;
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		boolean status;
		PlaylistStatus playlistStatus;

		status = false;
		playlistStatus = readStatus(contextWrapper);

		if ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
			status = true;
		}

		return status;
	}

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		boolean status;
		PlaylistStatus playlistStatus;

		status = false;
		playlistStatus = readStatus(contextWrapper);

		if ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
			status = true;
		}

		return status;
	}
	
	/*
	* Lifecycle
	*/
	
    @Override
    public void onCreate() {
    	
    	super.onCreate();
        // Every broadcast the handlers send goes through this, so it must exist before the first
        // intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	
    	// Marks an unfinished load cancelled but lets a save run on while status is SAVING; a
    	// pending or running builder is cancelled too.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    

	@Override
	protected void onHandleIntent(Intent intent) {
		
		final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
		final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
		final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
		final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {				
				
				Playlist playlist;
				String fileName;
				long maxAgeMilliseconds;
				
				// LOADING is set first, so isLoadingOrExpanding reports true for the whole load,
				// even when an empty name turns it straight into ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				fileName = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
				
				maxAgeMilliseconds = intent.getLongExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS",
													86400000L);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					
					playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					
					// A CANCEL may have arrived during loadPlaylist; the flag, the loader or the
					// builder being cancelled turns the result into CANCELLED_LOADING even if a
					// playlist was read.
					if (! cancelled && (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled())) {
						if (playlist != null) {						
							if (playlist != null) {
								
								Intent playlistLoadedBroadcast = new Intent();
								
								playlistLoadedBroadcast.setAction(Radio131548_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								playlistLoadedBroadcast.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", fileName);
								playlistLoadedBroadcast.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(playlistLoadedBroadcast);
							}	
						} else {
					    	Intent playlistNotLoadedBroadcast = new Intent();
							playlistNotLoadedBroadcast.setAction(Radio131548_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It
							// is ERROR_LOADING also when the loader reported failed.
							playlistNotLoadedBroadcast.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedBroadcast.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", fileName);
							broadcaster.sendBroadcast(playlistNotLoadedBroadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				
				final String ACTION_EXPAND_EXTRA_PREFIX = "com.fenvetor.newjersey.PlaylistManager.extra.";
				
				// EXPANDING is set before currentPlaylist is checked, so a missing playlist ends
				// as ERROR_EXPANDING with neither file name nor id.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist;
				Resources resources;
				Playlist expandedPlaylist;
				Intent playlistExpandedBroadcast;
				
				playlist = currentPlaylist;
				
				if (playlist != null) {
					
					String playlistId = playlist.id;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					String fileName;
					boolean saveAfterExpanding;
					int filesResourceId;
					int titlesResourceId;
					int descriptionsResourceId;
					int trackTypesResourceId;
	
					resources = getResources();
					expandedPlaylist = null;
	
					// The four resource ids default to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for 0, so callers must supply all of them.
					filesResourceId = intent.getIntExtra(ACTION_EXPAND_EXTRA_PREFIX + "FILES_RES_ID", 0);
					titlesResourceId = intent.getIntExtra(ACTION_EXPAND_EXTRA_PREFIX + "TITLES_RES_ID", 0);
					descriptionsResourceId = intent.getIntExtra(ACTION_EXPAND_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					trackTypesResourceId = intent.getIntExtra(ACTION_EXPAND_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
	
					fileName = intent.getStringExtra(ACTION_EXPAND_EXTRA_PREFIX + "FILENAME");	        	
					// A null name passes the empty check, so saving is still requested and
					// savePlaylist then reports ERROR_SAVING; an empty name turns saving off.
					saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra(ACTION_EXPAND_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null && resources != null) {
						
						// The builder copies id, title, name, url, type and order from the current
						// playlist and adds tracks from the four parallel arrays.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
	
						if (expander != null) {
							files = resources.getStringArray(filesResourceId);
							titles = resources.getStringArray(titlesResourceId);
							descriptions = resources.getStringArray(descriptionsResourceId);
							trackTypes = resources.getStringArray(trackTypesResourceId);

							expander.name = playlist.name;
							expander.url = playlist.url;
							expander.type = playlist.type;
							expander.order = playlist.order;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
	
					// A CANCEL during building makes the builder report cancelled, which gives
					// CANCELLED_EXPANDING instead of a result.
					if (expander == null || ! expander.isCancelled()) {
						
						if (expandedPlaylist != null) {
												
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(playlist);
							
	 						if (expandedPlaylist != null) {					
								playlistExpandedBroadcast = new Intent();
								
								playlistExpandedBroadcast.setAction(Radio131548_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers read the expanded
								// playlist.
								Radio131548_PlaylistManager.currentPlaylist = expandedPlaylist;
								playlistExpandedBroadcast.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcaster.sendBroadcast(playlistExpandedBroadcast);
							}
	
							if (saveAfterExpanding) {
								// Runs after PLAYLIST_EXPANDED is sent, so the status moves from
								// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);;
					}	
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
	
				// Saves currentPlaylist as it stands; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME"));
			} else if (ACTION_CANCEL.equals(action)) {
				
				// The cancel work was already done in onStartCommand; the queued copy only needs
				// to be consumed.
				return;
			}
		}
	}
	
	/**
	 * Runs before the intent is queued, so CANCEL takes effect at once even while another intent
	 * is being handled; the intent still goes to super and reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels whatever work is still
				// pending or running.
				stopSelf();
			}
		}
	
		return super.onStartCommand(intent, flags, startId);
	}	
}
