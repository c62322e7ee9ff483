/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A LOAD reads a file through
 * Playlist.PlaylistLoader, checks its age and stores the result in the static shared playlist. An
 * EXPAND takes that shared playlist, adds tracks from four string-array resources with
 * Playlist.PlaylistBuilder and replaces it, and a SAVE writes the shared playlist out. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through the static helpers. A CANCEL is acted on in onStartCommand on the main
 * thread, where it flags the running loader or builder.
 */
package com.fenvetor.newjersey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio131538_PlaylistManager extends IntentService {
	
    /**
     * The name passed to IntentService labels its single worker thread, on which onHandleIntent
     * processes queued intents in arrival order.
     */
    public Radio131538_PlaylistManager() {
        super("Radio131538_PlaylistManager");
        
    }
	
	// Broadcasts
	
    public static String getPackagePrefix()
    {
    	// Matches the start of the action and broadcast names used below; extra keys use a shorter
    	// prefix without Radio131538, so they cannot be built from this value.
    	return "com.fenvetor.newjersey.Radio131538.PlaylistManager.";
    }
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.fenvetor.newjersey.Radio131538.PlaylistManager.action.LOAD",null,context, Radio131538_PlaylistManager.class);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept a file of any age; an intent built elsewhere
		// without this extra falls back to one day in onHandleIntent.
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Volatile because the worker thread replaces it for each load or save while onStartCommand
	 * and onDestroy read it on the main thread to cancel it; it holds whichever loader ran last,
	 * including one made for saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	
	/**
	 * Handle action LoadPlaylist in the provided background thread with the provided parameters.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		// Returns a playlist only when loading finished uncancelled, unfailed and fresh enough.
		// Otherwise it returns null with the reason left in status (STALE, ERROR_LOADING,
		// NOT_FOUND), or, when cancelled, with status still LOADING, so onHandleIntent can mark it
		// CANCELLED_LOADING.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader loader = playlistLoader;
		Playlist playlist = null;
		
		if(loader != null)
		{
			PlaylistStatus playlistStatus;
			
			try {
				// Taken before the load, so age is measured from the start of the request, not
				// from the end of reading.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long age = now - playlistLoader.timestamp;
					
					// A max age of 0 or less skips the check. Example with the one-day default of
					// 86,400,000 ms: a file stamped 172,800,000 ms before now fails and becomes
					// STALE, and a timestamp later than now gives a negative age and is also
					// stale.
					if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears only about fresh playlists; the shared-playlist
						// update and the broadcast follow later in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// stale
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// when cancelled the status stays as it is and the playlist stays null
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, kept apart from read errors, and
				// reaches listeners as the STATUS extra of PLAYLIST_NOT_LOADED.
				playlistStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(playlistStatus);
		}

		return playlist;
	}
	
	/**
	 * Handle action SavePlaylist in the provided background thread with the provided parameters.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an ERROR
		// broadcast that carries the filename.
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared loader field, so a CANCEL arriving during the save can reach
			// it; onDestroy leaves it alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null)
			{
				return;
			}
			
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
				
				broadcastManager.sendBroadcast(intent);
				
				// Success returns here, so the error path below runs only for rejected input or an
				// IOException from save.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * Volatile for the same reason as playlistLoader: it is built on the worker thread and
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder = null;

    @Override
    public void onCreate() 
    {
    	super.onCreate();
    	
        // Set before any intent is handled, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() 
    {
    	// A running or pending loader is marked CANCELLED unless a save is in progress, which lets
    	// a save finish. An active builder is cancelled regardless of status.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	
    	if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
    		playlistBuilder.cancel();
    	
    	super.onDestroy();
    }

	/**
	 * Hand-off between requests: LOAD and EXPAND store their result here before broadcasting,
	 * EXPAND and SAVE read it, and other classes reach it through the static accessors. Being
	 * static, it lasts as long as the process, not just the service instance.
	 */
	private static Playlist sharedPlaylist = null;
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Radio131538_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
	
	/**
	 * In-memory copy used for the STATUS extras; setStatus keeps the persisted copy that
	 * readStatus returns in step with it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// --- Broadcasts ---

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Reads the persisted status, so callers need no reference to the running service.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio131538_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio131538_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return Radio131538_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Broadcasts an error with the current status, 
	 * the optional playlist filename 
	 * and the optional playlist id. 
	 */
	private void broadcastError(String filename, String expandedPlaylistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
		if(expandedPlaylistId != null) intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);

		broadcastManager.sendBroadcast(intent);
	}

	// Other utility methods

	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.fenvetor.newjersey.Radio131538.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	private void setStatus(PlaylistStatus mStatus) {
		
		status = mStatus;

		SharedPreferences sharedPreferences = getSharedPreferences("com.fenvetor.newjersey.Radio131538.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", mStatus.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step of the request runs.
				editor.commit();
			}
		}
	}
	
	// Internal properties

	private volatile boolean cancelled = false;

    @Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if ("com.fenvetor.newjersey.Radio131538.PlaylistManager.action.LOAD".equals(action)) {
				// Status stays LOADING for the whole load; loadPlaylist replaces it except when
				// the loader is cancelled.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
				// Without this extra, a file older than one day is treated as stale.
				long staleInMs = intent.getLongExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename fails at once with ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// read local file if it exists
					Playlist playlist = loadPlaylist(filename, staleInMs);
					
					// neither this service nor the loader or the expander was cancelled
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled()))
					{
						// Reached only when neither the service, the loader nor the builder
						// reports cancellation. Example: a missing file gives null with status
						// NOT_FOUND, so the else branch sends PLAYLIST_NOT_LOADED with STATUS set
						// to NOT_FOUND; a stale file does the same with STALE.
						if (playlist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast so a receiver can fetch the playlist
							// with getSharedPlaylist; only its id travels in the intent.
							sharedPlaylist = playlist;
							resultIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
							resultIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(resultIntent);
						}
						else
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS", status.name());
							resultIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
							
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else
					{
						// Cancellation of the service, the loader or the builder field ends here
						// as CANCELLED_LOADING, whether or not a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.fenvetor.newjersey.Radio131538.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist onPlaylistExpanded = null;
				
				// EXPAND works only on a playlist already in sharedPlaylist, from an earlier LOAD
				// or from setSharedPlaylist; the local copy keeps one playlist for the whole
				// request.
				Playlist loadedPlaylist = sharedPlaylist;
				String expandedPlaylistId = loadedPlaylist != null ? loadedPlaylist.id : null;
				
				if(loadedPlaylist != null)
				{
					/* Unpack 4 sets of resources */
			
					int filesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", 0);
					// Each id defaults to 0 when its extra is absent, and getStringArray rejects 0
					// with Resources.NotFoundException, so callers must supply all four.
					int titlesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
					String filename = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
			
					// An empty filename disables saving; a null filename still honours the flag
					// and then fails in savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false 
							: intent.getBooleanExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
					// A cancel received before building ends the request at once with
					// CANCELLED_EXPANDING and the playlist id.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else // not cancelled
					{
						if(loadedPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null) 
							{
								this.playlistBuilder = new Playlist.PlaylistBuilder(
										loadedPlaylist.id,
										loadedPlaylist.filename);
					
								if(playlistBuilder != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									Playlist.PlaylistBuilder expander = playlistBuilder;
									// The builder starts from the loaded playlist's id and
									// filename and copies its metadata, so the expanded playlist
									// keeps the same identity.
									expander.title = loadedPlaylist.title;
									expander.publisher = loadedPlaylist.publisher;
									expander.description = loadedPlaylist.description;
									expander.homepage = loadedPlaylist.homepage;
									
									// A null result, or a missing Resources, leads to
									// ERROR_EXPANDING below.
									onPlaylistExpanded = expander
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					
					// expander cancelled while building
					if (playlistBuilder != null && playlistBuilder.isCancelled()) 
					{
						// Checked after building, so a cancel that arrives mid-build wins over any
						// result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else // not cancelled
					{
						if(onPlaylistExpanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// Called with loadedPlaylist, before sharedPlaylist is replaced below.
							AudioService.onPlaylistExpanded(loadedPlaylist);
							
							if(onPlaylistExpanded != null)
							{
								Intent resultIntent = new Intent();
								resultIntent.setAction("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
								sharedPlaylist = onPlaylistExpanded;
								resultIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", onPlaylistExpanded.id);
			
								broadcastManager.sendBroadcast(resultIntent); 
							}
							
							// save after expanding if requested
							if (saveAfterExpanding) {									
								// Runs after the EXPANDED broadcast and moves status on to SAVING
								// and then to SAVED or ERROR_SAVING; a failed save sends its own
								// ERROR broadcast but leaves the expanded playlist shared.
								savePlaylist(onPlaylistExpanded, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no shared playlist, the error broadcast carries neither a filename nor
					// an id.
					broadcastError(null, null);
				}
			}
			else if("com.fenvetor.newjersey.Radio131538.PlaylistManager.action.SAVE".equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes whatever is currently shared; if nothing is shared, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} 
			else if("com.fenvetor.newjersey.Radio131538.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
    }
    
    /**
     * Runs on the main thread as each intent is delivered, before super queues it for the worker,
     * so CANCEL can flag the loader or builder while onHandleIntent is still busy with an earlier
     * request. The CANCEL intent is then queued like any other and does nothing in onHandleIntent.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.fenvetor.newjersey.Radio131538.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if(playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(playlistBuilder != null) playlistBuilder.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
