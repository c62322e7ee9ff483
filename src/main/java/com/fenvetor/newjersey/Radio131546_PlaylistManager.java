/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts. It also persists a status value in
 * SharedPreferences, so the static helpers can poll it without a service instance. A load reads a
 * file, checks its age and stores the result in the static loadedPlaylist. An expand builds a
 * larger playlist from that stored one plus string-array resources and can then save it, while a
 * save writes loadedPlaylist to a file. A CANCEL intent is handled in onStartCommand on the main
 * thread, which flags the running loader or expander so the worker's checks see it.
 */
package com.fenvetor.newjersey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131546_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.fenvetor.newjersey.Radio131546.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.fenvetor.newjersey.PlaylistManager";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	
	/**
	 * The status is stored in this preferences file, so it outlives the service instance and
	 * readStatus can read it from any ContextWrapper.
	 */
	public static final String PREFS_NAME = ACTION_PREFIX;
	
	/**
	 * 86,400,000 ms; used as the load age limit when a LOAD intent carries no max-age extra.
	 */
	public static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
	
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Written by onStartCommand and onDestroy on the main thread and by the handlers on the worker
	 * thread, hence volatile. savePlaylist reuses this field, so it may hold a saving loader
	 * rather than a loading one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and never reset, so every later intent handled by the same instance
	 * also sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError reads this copy, so setStatus has to
	 * run before it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it survives the service instance. It is the input to EXPAND and SAVE and is
	 * replaced by each successful load or expansion.
	 */
	private static Playlist loadedPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Radio131546_PlaylistManager() {
		super(Radio131546_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a load started from here accepts
	 * a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131546_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel the
	 * status is left unchanged; on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
    Playlist loadedPlaylist = null;
	  loader = new Playlist.PlaylistLoader();
	  if (loader != null) {
      try {
        // The time is taken before loading, so the age is measured from when the request started.
        long currentTimeMS = System.currentTimeMillis();
        loader.load(this, filename);        
        if (!loader.isCancelled() && !loader.isFailed()) {
          long ageMS = currentTimeMS - loader.timestamp;
          // Accepted when there is no limit or 0 <= age <= limit. With the one-day default, a file
          // stamped 90,000,000 ms earlier becomes STALE and null is returned; a timestamp in the
          // future gives a negative age and is STALE too.
          if (maxAgeMS <= 0 || (ageMS >= 0 && ageMS <= maxAgeMS)) {
            loadedPlaylist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent broadcasts the result.
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
          else {
            setStatus(PlaylistStatus.STALE);          
          }
        }
        else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);      
      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
	  }
	  return loadedPlaylist;  
	}
	
  /**
   * Returns UNKNOWN when setStatus has never written the key; otherwise it returns the enum
   * constant stored by name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
	  PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  
	  SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	  if (prefs != null) {
	    if (prefs.contains(PREFS_KEY_STATUS)) {
	      status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }	  
	  }
	  
	  return status;
	}
  
  public static String getActionPrefix() {
    return ACTION_PREFIX + ".";
  }
  
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }	
	
  private void savePlaylist(Playlist playlist, String filename) {
    // With a null playlist or a null or empty filename nothing is written; ERROR_SAVING is
    // recorded and an error broadcast is sent.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so any loader from an earlier load can no longer be cancelled
      // through it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          // The SAVED broadcast carries only the filename, not a playlist id.
          broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex) {
          ex.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
    else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }    
  }
  
  /**
   * Updates the field and commits synchronously, so a readStatus call made right afterwards from
   * another component sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
	  this.status = status;
	  
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The status extra is the current field value, so each caller records the failure status first.
   * Filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);        
  }
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
	static boolean isExpanding(ContextWrapper context) {
	  // These helpers read the persisted value, not the instance field, so they work from
	  // components that hold no reference to the service.
	  return readStatus(context) == PlaylistStatus.EXPANDING;
	}

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because every handler broadcasts through it from the worker thread.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While saving, the loader is left alone so the write can finish; an expander that is pending
    // or running is cancelled in any state.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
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
				// LOADING is persisted before validation, so isLoadingOrExpanding reports true
				// while the request is being handled.
				setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the extra is absent.
        long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);		          
          return;		            
        }
        
        Playlist playlist = loadPlaylist(filename, maxAgeMS);
				// The cancel check comes before the null check, so a cancelled load reports
				// CANCELLED_LOADING through BROADCAST_ERROR rather than PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled())
				    || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);  
					broadcastError(filename, null);		          
					return;
				}
				
				if (playlist == null) {
	        Intent loadIntent = new Intent();
	        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
	        // ERROR_LOADING.
	        loadIntent.putExtra(EXTRA_STATUS, status.name());
	        loadIntent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(loadIntent);						
	        return;
				}
        
        // Broadcast intent
        if (playlist != null) {
          Intent loadIntent = new Intent();
          loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast, so receivers that call getLoadedPlaylist get the new
          // playlist.
          loadedPlaylist = playlist;
          loadIntent.putExtra(EXTRA_FILENAME, filename);
          loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(loadIntent);						
          return;
        }
			}
			else if (ACTION_EXPAND.equals(action)) {
			  setStatus(PlaylistStatus.EXPANDING);

				// The static field is read once; later changes to it don't affect this expansion.
				Playlist playlistToExpand = loadedPlaylist;
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);         
          return;                 
        }
        String playlistToExpandId = playlistToExpand.id;
        
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the flag and a non-empty filename. A null filename passes this test, and
        // savePlaylist then records ERROR_SAVING.
        boolean save = (!"".equals(filename)
            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
      
        Playlist expandedPlaylist = null;
				// Cancellation is checked before building and again after building, through the
				// expander.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id); 
					return;
				}
	      else if (playlistToExpand != null) {
	        Resources resources = getResources();
	        if (resources != null) {
            expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
                playlistToExpand.name);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The source's description, image, author and category are copied, so the expanded
              // playlist keeps its metadata.
              expander.description = playlistToExpand.description;
              expander.imageUrl = playlistToExpand.imageUrl;
              expander.author = playlistToExpand.author;
              expander.category = playlistToExpand.category;

              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	          }
	        }
	      }
	      
        // A cancel that arrives during addTracks or build is caught here, even if build returned a
        // playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);  
          broadcastError(null, playlistToExpandId);          
          return;
        }
        
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlistToExpand);
          
          // Broadcast intent
          if (expandedPlaylist != null) {
            Intent loadIntent = new Intent();
            loadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist, so later SAVE and EXPAND requests act on the expanded
            // one.
            loadedPlaylist = expandedPlaylist;
            loadIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(loadIntent);           
          }
          
          // Save after expanding if necessary
          if (save) {
            savePlaylist(expandedPlaylist, filename);            
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistToExpandId);
        }
			}
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again. With no loaded playlist it records ERROR_SAVING and
        // broadcasts an error.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
			else if (ACTION_CANCEL.equals(action)) {
			  // Cancellation is handled in onStartCommand.
			}
		}
	}
	
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while the
		// worker is busy. The intent is still passed to super, which queues it, and onHandleIntent
		// then does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
  }
}
