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
 * An {@link IntentService} that loads, expands and saves playlists. Each
 * request is an Intent passed to {@link android.content.Context#startService(Intent)}
 * with one of the following actions:
 * <ul>
 * <li>ACTION_LOAD to load a playlist file from the application's internal
 * storage; see {@link #createLoadIntent(Context, String)}.
 * <li>ACTION_EXPAND to expand the string array resources for files, titles,
 * descriptions and track types into a full playlist based on the current
 * playlist, and optionally save it afterwards.
 * <li>ACTION_SAVE to save the current playlist to the file named in EXTRA_FILENAME.
 * <li>ACTION_CANCEL to cancel the operation in progress.
 * </ul>
 * <p>
 * Results are sent as local broadcasts. The current operation status is kept
 * in a private preferences file and can be read with
 * {@link #readStatus(ContextWrapper)}.
 */
public class Radio131544_PlaylistManager extends IntentService {
	/**
	 * Util method to get the prefix used in the names of this class's actions
	 * and broadcast intents.
	 * @return	com.fenvetor.newjersey.Radio131544.PlaylistManager.
	 */
	public static String getPackagePrefix() {
		// Action and broadcast names are built from this prefix, but the extra names use a
		// separate prefix, so changing one does not change the other.
		return "com.fenvetor.newjersey.Radio131544.PlaylistManager.";
	}
	
	/**
	 * The intent action to load the playlist from the file whose name is
	 * contained in the extra EXTRA_FILENAME.
	 * @see #getPackagePrefix()
	 */
	private static final String ACTION_LOAD = 
					getPackagePrefix() + "action.LOAD";
	
	/**
	 * The intent action to expand the specified string arrays of file names,
	 * titles, descriptions and track types into a complete playlist and
	 * optionally save that playlist into file EXTRA_FILENAME.
	 * @see #getPackagePrefix()
	 */
	private static final String ACTION_EXPAND = 
					getPackagePrefix() + "action.EXPAND";
	
	/**
	 * The intent action to save the current playlist into the file whose name
	 * is passed as the extra EXTRA_FILENAME.
	 * @see #getPackagePrefix()
	 */
	private static final String ACTION_SAVE = 
					getPackagePrefix() + "action.SAVE";
	
	/**
	 * The intent action to cancel any load/expand operation in progress.
	 * @see #onStartCommand(Intent, int, int)
	 */
	private static final String ACTION_CANCEL = 
					getPackagePrefix() + "action.CANCEL";
	
	/**
	 * Boolean extra in an ACTION_EXPAND Intent: whether the expanded playlist
	 * should be saved to the file named in EXTRA_FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
					"com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra in the Intent used in Load, Expand and Save operations denoting
	 * the name of the internal storage file where the playlist is located
	 * or should be saved, respectively. Also sent in the broadcasts.
	 */
	public static final String EXTRA_FILENAME = 
					"com.fenvetor.newjersey.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra in the Intent denoting how old the loaded playlist file may be before
	 * it's considered stale, in milliseconds. Values of 0 or less disable the check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
					"com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra in the Intent that denotes the String array resource id for the array 
	 * containing the titles of the audio files in the playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = 
					"com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra in the Intent that denotes the String array resource id for the array 
	 * containing the descriptions of the audio files in the playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
					"com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra in the Intent that denotes the String array resource id for the array 
	 * containing the track type of each track.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
					"com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
					
	/**
	 * Extra in the Intent that denotes the String array resource id for the array 
	 * containing the names of the audio files in the playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = 
					"com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Broadcast Action: an error occurred or the operation was cancelled while
	 * loading, expanding or saving a playlist.
	 * @see #getPackagePrefix()
	 */
	private static final String BROADCAST_ERROR = 
					getPackagePrefix() + "broadcast.ERROR";
	
	/**
	 * Broadcast Action: successfully saved the current playlist.
	 * @see #getPackagePrefix()
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = 
					getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast Action: successfully loaded a playlist.
	 * @see #getPackagePrefix()
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
					getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast Action: failed to load a playlist.
	 * @see #getPackagePrefix()
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
					getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast Action: successfully expanded a playlist from the string arrays
	 * given in the Expand intent.
	 * @see #getPackagePrefix()
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
					getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Extra in broadcasts denoting the id of the playlist concerned.
	 */
	private static final String EXTRA_PLAYLIST_ID = 
					"com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Extra in broadcasts BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED
	 * holding the name of the status after the operation.
	 * @see PlaylistStatus
	 */
	public static final String EXTRA_STATUS = 
					"com.fenvetor.newjersey.PlaylistManager.extra.STATUS";
	
	/**
	 * The currently active Playlist as returned by the most recently completed Load or Expand
	 * operation; it is null until the first successful Load or Expand or until
	 * it is set with {@link #setCurrentPlaylist(Playlist)}.
	 */
	private static Playlist currentPlaylist;
	
	/** 
	 * Current operation status.
	 * @see #setStatus(PlaylistStatus) 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * {@link LocalBroadcastManager} to send broadcast messages.
	 */
	private LocalBroadcastManager broadcastManager;
			  
	/**
	 * Playlist loader used to load or save the playlist, if any.
	 * Volatile because it is cancelled from {@link #onStartCommand(Intent, int, int)}.
	 */
	private volatile Playlist.PlaylistLoader store;
	
	/**
	 * Builder used to expand the playlist, if any.
	 * Volatile because it is cancelled from {@link #onStartCommand(Intent, int, int)}.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set to true when an ACTION_CANCEL intent arrives.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Util method to set {@link #status} and then write the updated status to 
	 * the private preferences file.
	 * @param 	newStatus	the new status value
	 * @see #status
	 * @see #readStatus(ContextWrapper)
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before the write so this instance sees the new value even if the
		// preferences file cannot be opened.
		status = newStatus;
		
		// This file name must match the one in readStatus, or the stored status can no longer be
		// read back.
		SharedPreferences prefs = getSharedPreferences(
				"com.fenvetor.newjersey.Radio131544.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)  {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored and readStatus parses it with valueOf, so renaming a
				// PlaylistStatus constant makes a stored old name throw IllegalArgumentException.
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before the next step of the
				// operation and its broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Util method to obtain the status of playlist loading/expanding/saving as
	 * stored in the private preferences file by {@link #setStatus(PlaylistStatus)}.
	 * @return	the current playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.fenvetor.newjersey.Radio131544.PlaylistManager", MODE_PRIVATE);
		// When no status has been stored yet, UNKNOWN is returned.
		if (prefs != null && prefs.contains("STATUS"))
			return PlaylistStatus.valueOf(prefs.getString("STATUS", 
						 PlaylistStatus.UNKNOWN.name())); 
		
		return readStatus;
	}

	/**
	 * Util method to determine if a Load operation is running. This method
	 * returns true also when an Expand is running.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = readStatus(wrapper);
		// EXPANDING also counts as loading, because an expand produces a new current playlist.
		return (currentStatus == PlaylistStatus.LOADING || 
				currentStatus == PlaylistStatus.EXPANDING); 	
	}
	
	/**
	 * Util method to determine if an Expand operation is running.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = readStatus(wrapper);
		return (currentStatus == PlaylistStatus.EXPANDING); 	
	}
	
	/**
	 * Util method to determine if a Save operation is running. This method
	 * returns true also when an Expand is running.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = readStatus(wrapper);
		// EXPANDING also counts as saving, because an expand may end with a save.
		return (currentStatus == PlaylistStatus.SAVING || 
				currentStatus == PlaylistStatus.EXPANDING); 	
	}
	
	/**
	 * Util method to read the {@link #currentPlaylist} cache of the current/latest playlist.
	 * The returned value is a reference to the cached playlist and not a deep 
	 * copy.
	 * @return	{@link #currentPlaylist} the cached playlist
	 * @see #setCurrentPlaylist(Playlist)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Util method to set the current playlist manually.
	 * @param 	l	the new playlist to make the current playlist
	 */
	static void setCurrentPlaylist(Playlist l) {
		currentPlaylist = l;
	}
	
	/**
	 * Convenience method to create an intent to load an existing playlist from the 
	 * internal storage file whose name is passed as the String argument of this 
	 * method, without a maximum age. The intent's action is ACTION_LOAD.
	 * @param 	ctx		the context this intent operates on
	 * @param 	s		the filename of the playlist to load
	 * @return	the intent
	 */
	static Intent createLoadIntent(Context ctx, String s) {
		// An explicit component, so the intent only reaches this service.
		Intent i = new Intent(ACTION_LOAD, null, ctx, Radio131544_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, s);
		// A maximum age of 0 turns off the staleness check; the 24-hour default in onHandleIntent
		// applies only when this extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		
		return i;
	}
		
	/**
	 * Load the playlist located in internal storage file "filename," and check if it is 
	 * younger than "maxAge" msecs.
	 * @param 	filename	the name of the file on internal storage that contains the 
	 * 						playlist to load.
	 * @return	the loaded playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist l = null;
		// Each load makes a new loader and keeps it in store, so a cancel from onStartCommand
		// reaches the one running now.
		store = new Playlist.PlaylistLoader();
		
		if (store != null) 
			try {
				long startTime = System.currentTimeMillis();
				store.load(this, filename);
				
				// A cancelled load returns null without changing the status, which stays as the
				// caller set it. A failed one returns null with ERROR_LOADING.
				if (store.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (store.isCancelled() || store.isFailed()) 
					return l;
				else {
					// Example: with maxAge 86,400,000 (24 hours), a file last modified 90,000,000
					// ms before startTime is STALE. A negative age, meaning modified after
					// startTime, is also STALE.
					long age = startTime - store.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						l = store.getPlaylist(this);
						// FRESH is stored before AudioService is told, so its handlers already see
						// the new status.
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(l);
					}
					return l;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		return l;
	}
	
	/**
	 * Save the passed-in Playlist into the internal storage file whose name
	 * is passed in as the second argument to this method. 
	 * @param 	l			the playlist to save
	 * @param 	filename	the name of the internal storage file to save the playlist into
	 */
	private void savePlaylist(Playlist l, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (l != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The loader is kept in store, so onDestroy can check status and leave a save in
			// progress alone.
			store = new Playlist.PlaylistLoader(l);
			if (store == null)	return;  // we shouldn't really get here...
			
			try {
				store.save(this, filename);   
				
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcast);
				
				// Returns here so the error reporting below runs only for bad arguments or an
				// IOException.
				return; 
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Broadcast BROADCAST_ERROR with the current status and, if given, the
	 * file name and playlist id concerned.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers must set the error status
		// before calling this method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (id != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Cancel the loader (unless saving) and the builder if they are still working.
	 */
	@Override
	public void onDestroy() {
		// The loader is cancelled only when no save is running, so a save in progress is not cut
		// off.
		if (status != PlaylistStatus.SAVING &&
			store != null && 
			(store.isPending() || store.isRunning())) 
		store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	
		
		if (expander != null && 
			(expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Empty constructor required for Android Services.
	 */
	public Radio131544_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio131544_PlaylistManager");
	}
	
	/**
	 * Just instantiate {@link #broadcastManager}.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Processes the requests as follows:
	 * <ul>
	 * <li>ACTION_LOAD loads the playlist from file EXTRA_FILENAME into
	 * {@link #currentPlaylist} and broadcasts BROADCAST_PLAYLIST_LOADED, or
	 * BROADCAST_PLAYLIST_NOT_LOADED if no playlist was loaded.
	 * <li>ACTION_EXPAND expands the string arrays named by EXTRA_FILES_RES_ID,
	 * EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID
	 * into a new playlist based on {@link #currentPlaylist}, broadcasts
	 * BROADCAST_PLAYLIST_EXPANDED and, if EXTRA_SAVE_AFTER_EXPANDING is set,
	 * saves the playlist to file EXTRA_FILENAME.
	 * <li>ACTION_SAVE saves {@link #currentPlaylist} to file EXTRA_FILENAME.
	 * </ul>
	 * Errors and cancellations are broadcast as BROADCAST_ERROR with the status
	 * in EXTRA_STATUS.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24L * 60L * 60L * 1000L = 86,400,000 ms. Long arithmetic keeps the product
				// exact.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
										24L * 60L * 60L * 1000L); // 24 hours
				Playlist l = null;
				
				if (filename == null || "".equals(filename)) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(filename, null);
						
					return;
				}
				
				l = loadPlaylist(filename, maxAge);
							
				// Any of the three cancel signals turns the result into CANCELLED_LOADING, even if
				// a playlist was loaded. Once set, cancelled stays true for this service instance.
				if (!cancelled && 
					(store == null || !store.isCancelled()) && 
					(expander == null || !expander.isCancelled())) {
					if (l == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);						
					} 
					else if (l != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The cached playlist is replaced only after a load that was not
						// cancelled.
						currentPlaylist = l;
						
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, l.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} 
				else {
					 setStatus(PlaylistStatus.CANCELLED_LOADING);
				     broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist l = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so a setCurrentPlaylist call during the expand does not change the
				// playlist used as the base.
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				// The id is taken from the base playlist so that error broadcasts can carry it
				// when no playlist is produced.
				String id = current.id;
				
				// All four array ids are required. A missing extra gives 0, and getStringArray(0)
				// throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);	
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int tracksResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save runs only when the flag is set and the filename is not empty. A null
				// filename passes this test, but savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(
												EXTRA_SAVE_AFTER_EXPANDING, false); 	

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					
					return;
				}
				else {
					Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistBuilder(current.id, current.name);

						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] tracks = r.getStringArray(tracksResId);
							
							// The string arrays carry only the tracks, so the intro and outro are
							// copied from the base playlist.
							expander.introFile = current.introFile;
							expander.outroFile = current.outroFile;
							expander.introTitle = current.introTitle;
							expander.outroTitle = current.outroTitle;
							
							l = expander.addTracks(files, titles, descriptions, tracks).build();		
						}
					}
				}

				// A cancel takes precedence over any result from the builder.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} 
				else if (l != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(current);
					
					if (l != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist get the expanded playlist.
						currentPlaylist = l;
						
						broadcast.putExtra(EXTRA_PLAYLIST_ID, l.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// The save runs after the EXPANDED broadcast. If it fails, an ERROR broadcast
					// follows and the status ends as ERROR_SAVING.
					if (save) {
						 savePlaylist(l, filename);
					} 
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}

			} 
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the argument checks in savePlaylist, so isSaving is true
				// from the start of the request.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/** 
	 * Handler for {@link #ACTION_CANCEL}: marks the service as cancelled,
	 * cancels the loader and the builder and stops the service.
	 * <p>
	 * All intents are then passed on to the superclass method.
	 * @see android.app.Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) 
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread while onHandleIntent runs on the worker
				// thread, so a cancel takes effect at once instead of waiting in the queue; this
				// is why the shared fields are volatile.
				cancelled = true;

				if (store != null)	{
					// The loader is cancelled by setting its state directly.
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;					
				}
				
				if (expander != null) {
					expander.cancel();					
				}
				
				// stopSelf leads to onDestroy, which cancels the builder again if it is still
				// expanding or mixing.
				stopSelf();	// terminate service
			}
		
		// Every intent, including CANCEL, is passed on so it is queued for onHandleIntent, which
		// does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
