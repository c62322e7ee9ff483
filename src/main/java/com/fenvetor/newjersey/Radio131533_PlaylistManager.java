/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a larger playlist from the current one
 * plus string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through the static getStatus helpers. Results go out as local broadcasts whose action names are
 * built from getActionPrefix. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which SAVE and EXPAND later read. Cancellation arrives through onStartCommand on the main thread
 * and flags the loader or builder held in the fields while the worker thread is still using them.
 */
package com.fenvetor.newjersey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131533_PlaylistManager extends IntentService {
	/**
	 * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
	 * on the worker thread by onHandleIntent, so each side sees the other's latest value.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile  boolean cancelled;
	/**
	 * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent call, so
	 * every broadcast can rely on it being set.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared by every instance and outlives a stopped service for as long as the
	 * process lives; LOAD, EXPAND and setCurrentPlaylist write it, while SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio131533_PlaylistManager() {
		super("Radio131533_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when the age
	 * limit is above 0; an intent without this extra gets one day from onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(getActionPrefix()+"action."+"LOAD", null, context, 
			Radio131533_PlaylistManager.class);
		loadIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable; on cancel the status is
	 * left as it was, and on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// The loader is kept in a field rather than a local so that onStartCommand and onDestroy
		// can mark it cancelled while load is still running.
		if ((this.loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// load; for example, a timestamp of 1000 with now at 5000 and a max age of 3000
				// gives an age of 4000, which is STALE, and a timestamp later than now gives a
				// negative age, which is also STALE.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// else
				long age = now - this.loader.timestamp;
				if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// else
				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
   AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null filename or an empty filename skips the write and ends at
	 * ERROR_SAVING; a successful save returns early, and an IOException falls through to the same
	 * error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from a LOAD, so a later CANCEL or onDestroy acts on
			// this saving loader instead.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()+"broadcast."+"PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The broadcast carries this.status, so callers set the error status first; the filename and
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix()+"broadcast."+"ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * commit() writes synchronously, so once this returns, a getStatus call from another component
	 * already reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.fenvetor.newjersey.Radio131533.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.fenvetor.newjersey.Radio131533.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here, so isExpanding being true implies isLoading is true as
	 * well.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Every action and broadcast name is this prefix followed by "action." or "broadcast." and a
	 * verb, such as LOAD or ERROR.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.newjersey.Radio131533.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While the status is SAVING, the loader field holds the saving loader, so it is not marked
	 * CANCELLED; in any other state, a running or pending loader is cancelled, and a running or
	 * pending builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) 
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix()+"action."+"LOAD").equals(action)) {
				// LOADING is recorded before any work, so isLoading reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// The empty branch lets a non-empty filename carry on; a null or empty filename
				// ends at once with ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Check to see whether the user has cancelled the Load.
				if (this.cancelled || 
					((this.loader != null) && this.loader.isCancelled()) ||
					((this.expander != null) && this.expander.isCancelled())) {
					// Cancellation overrides the result of loadPlaylist, so a playlist that did
					// load is dropped and no PLAYLIST_LOADED broadcast is sent.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()+"broadcast."+"PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is updated before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()+"broadcast."+"PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if ((getActionPrefix()+"action."+"EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copying the static field to a local keeps the whole expansion on one playlist
				// even if setCurrentPlaylist replaces it in the meantime.
				final Playlist previousPlaylist = currentPlaylist;
				if (previousPlaylist != null) {
					final String previousPlaylistId = previousPlaylist.id;
					int
						filesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", 0),
						titlesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", 0),
						desriptionsResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
						trackTypesResId = intent.getIntExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedFilename = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
					// Saving is off when the filename is empty or the flag is absent; a null
					// filename still passes this test, and savePlaylist then turns it into
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(expandedFilename) &&
							intent.getBooleanExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Prepare to expand the previous playlist.
					Playlist expandedPlaylist;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before building, so a CANCEL
							// arriving during addTracks can reach it through expander.cancel().
							this.expander = new Playlist.PlaylistBuilder(previousPlaylist.id, previousPlaylist.title);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(desriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = this.expander;
							// The id and title go to the constructor and the other metadata is
							// copied here, so the expanded playlist keeps the previous playlist's
							// id and details.
							builder.creator = previousPlaylist.creator;
							builder.info = previousPlaylist.info;
							builder.annotation = previousPlaylist.annotation;
							builder.image = previousPlaylist.image;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					}
					
					// Check whether the expansion was cancelled.
					if (((this.expander == null) || !this.expander.isCancelled())) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the previous playlist, and the call comes
							// before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(previousPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix()+"broadcast."+"PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Saves expandedPlaylist directly, moving the status from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, expandedFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, previousPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix()+"action."+"SAVE").equals(action)) {
				// Writes whatever currentPlaylist holds; if nothing was loaded or expanded yet,
				// savePlaylist gets null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix()+"action."+"CANCEL").equals(action)) {
			}
		}
	}

	/**
	 * This runs on the main thread before the intent joins the worker queue, so CANCEL can act
	 * while an earlier intent is still being handled; the CANCEL intent is still passed to super
	 * and later reaches the empty CANCEL branch of onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if(intent!=null){
	        String action=intent.getAction();
	        if(action!=null){
	            if ((getActionPrefix()+"action."+"CANCEL").equals(action)) {
	                // Stays true for the rest of this instance, and it is checked by both the LOAD
	                // and EXPAND paths.
	                this.cancelled = true;
	                if (this.loader != null) {
	                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	                }
	                if (this.expander != null) {
	                    this.expander.cancel();
	                }
	                stopSelf();
	            }
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
