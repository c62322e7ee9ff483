/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread. Each
 * step's status is recorded in private shared preferences so other components can poll it through
 * the static readers, and outcomes are reported as local broadcasts. A static last-playlist slot
 * carries a loaded playlist into later expand and save requests, so those need a prior load or a
 * call to setLastPlaylist. Cancel requests are handled in onStartCommand on the main thread, where
 * they flag the service and mark the current loader and builder cancelled while onHandleIntent may
 * still be busy.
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

public class Radio131542_PlaylistManager extends IntentService
{
	/**
	 * Built from getPrefix, the same prefix the outgoing broadcast actions use.
	 */
	private static final String ACTION_LOAD    = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND  = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE    = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL  = getPrefix() + "action.CANCEL";
	
	/**
	 * Keys shared by request intents and the broadcasts this service sends back.
	 */
	static final String EXTRA_FILENAME                 = "com.fenvetor.newjersey.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS        = "com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID             = "com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID            = "com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID       = "com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID              = "com.fenvetor.newjersey.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS                   = "com.fenvetor.newjersey.PlaylistManager.extra.STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic before widening.
	 */
	private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
	/**
	 * Used only when a LOAD intent has no max-age extra; createLoadIntent always supplies 0
	 * instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;

	/**
	 * Status is persisted here so callers outside the service can read it through readStatus.
	 */
	private static final String SHARED_PREFS_NAME = "com.fenvetor.newjersey.Radio131542.PlaylistManager";
	private static final String PREF_STATUS       = "STATUS";
	
	/**
	 * In-memory copy of the last status written by setStatus; volatile because onDestroy reads it
	 * on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance for as long as the process lives; written by
	 * successful loads and expansions and by setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so later LOAD or
	 * EXPAND intents handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Kept in fields so onStartCommand and onDestroy on the main thread can reach the loader and
	 * builder the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistBuilder expander;

    public Radio131542_PlaylistManager()
    {
        super("Radio131542_PlaylistManager");
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = ctxWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS))
    	{
    		result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return result;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper ctxWrapper)
    {
    	boolean result = false;
    	
    	PlaylistStatus status = readStatus(ctxWrapper);
    	
    	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
    		result = true;
    	
    	return result;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper)
    {
        final PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctxWrapper)
    {
    	boolean result = false;
    	
    	PlaylistStatus status = readStatus(ctxWrapper);
    	
    	if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
    		result = true;
    	
    	return result;
    }
    
    public static String getPrefix()
    {
    	return "com.fenvetor.newjersey.Radio131542.PlaylistManager.";
    }
    
    @Override
    public void onCreate()
    {
		super.onCreate();
		
		// Created before any intent is handled, since onHandleIntent and every broadcast path use
		// it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A save in progress is left alone: the loader is only marked cancelled when the status
    	// isn't SAVING.
    	if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
    	{
    		fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
		super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// Written first so isLoading reports true as soon as the work starts.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                	Playlist playlist = loadPlaylist(filename, maxAge);
        		
	        		// Cancellation can come from the service flag, the loader, or a builder still
	        		// held from an earlier expand.
	        		if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled()))
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		}
	        		else
	                {
	                    if (playlist != null)
	                    {
		                    Intent broadcast = new Intent();
		                    broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    
		                    // Stored before broadcasting so a receiver can fetch it with
		                    // getLastPlaylist or follow up with EXPAND or SAVE.
		                    lastPlaylist = playlist;
		                    broadcast.putExtra(EXTRA_FILENAME, filename);
		                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		                    broadcastManager.sendBroadcast(broadcast);
	                    }
	                    else
	                    {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        
	                        // Status is STALE, NOT_FOUND or ERROR_LOADING here.
	                        broadcast.putExtra(EXTRA_STATUS, status.name());
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
		
	                        broadcastManager.sendBroadcast(broadcast);
	                    }
	            	}
                }
                else
                {
                	// broadcastError reads the status field, so it must be set before the call.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Taken once into a local so a concurrent setLastPlaylist can't change the
            	// playlist mid-expand.
            	Playlist playlistToExpand = lastPlaylist;
            	if (playlistToExpand != null)
            	{
	            	String playlistId = playlistToExpand.id;
	
	            	// A missing extra yields 0, which Resources.getStringArray rejects with
	            	// Resources.NotFoundException.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty filename disables saving; a null filename passes this test, and
	            	// savePlaylist then reports ERROR_SAVING.
	            	final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	            	Playlist playlist = null;
	
	            	// Checked before building so a cancel that arrived earlier skips the work
	            	// entirely.
	            	if (cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistToExpand.id);
	    				return;
	            	}
	            	else if (playlistToExpand != null)
	            	{
		                Resources res = getResources();
		                if (res != null)
		                {
		                    // The builder starts from the loaded playlist's id and title; the
		                    // other metadata is copied onto it below.
		                    expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
		                    if (expander != null)
		                    {
		                        final String[] files = res.getStringArray(filesResId);
		                        final String[] titles = res.getStringArray(titlesResId);
		                        final String[] descriptions = res.getStringArray(descriptionsResId);
		                        final String[] trackTypes = res.getStringArray(trackTypesResId);
		                        
		                        Playlist.PlaylistBuilder builder = expander;
		                        builder.author = playlistToExpand.author;
		                        builder.category = playlistToExpand.category;
		                        builder.description = playlistToExpand.description;
		                        builder.artwork = playlistToExpand.artwork;
		        				
		        				playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
		                    }
		                }
	            	}
	            	
					// Covers a cancel that reached the builder while addTracks or build was
					// running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
					}
					else if (playlist != null)
	        		{
	        			setStatus(PlaylistStatus.EXPANDED);
	        			AudioService.onPlaylistExpanded(playlistToExpand);
	        			
	    				if (playlist != null)
	            		{
	    	                Intent broadcast = new Intent();
	    	                broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
	    	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	                
	    	                // Replaces the loaded playlist so a later SAVE writes the expanded
	    	                // one.
	    	                lastPlaylist = playlist;
	    	                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	
	    	                broadcastManager.sendBroadcast(broadcast);
	            		}
	    				
	    				// Runs after the EXPANDED broadcast, moving the status on to SAVING and
	    				// then SAVED or ERROR_SAVING.
	    				if (saveAfter)
	    					savePlaylist(playlist, filename);
	        		}
	        		else
	                {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	            	}
            	}
            	else
            	{
            		// No loaded playlist to expand: the error broadcast carries neither filename
            		// nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);

            	// With no prior load this is null, and savePlaylist reports ERROR_SAVING.
            	Playlist playlistToSave = lastPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);

            	savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Runs on the main thread before the intent is queued, so a CANCEL takes effect while
    	// onHandleIntent is still busy with an earlier intent.
    	if (intent != null)
    	{
    		String action = intent.getAction();

    		if (ACTION_CANCEL.equals(action))
    		{
                cancelled = true;
    			
    			if (fileTask != null)
    				fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			
    			if (expander != null)
    				expander.cancel();
    			
    			stopSelf();
    		}
    	}
    	
		// Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist result = null;
    	
    	// A new loader for each request, replacing any earlier one so cancellation targets the
    	// current load.
    	fileTask = new Playlist.PlaylistLoader();
    	if (fileTask != null)
    	{
    		PlaylistStatus failureStatus;
	    	try
	    	{
	    		// Captured before loading, so age is measured from the request. Example: maxAge
	    		// 86,400,000 with a file stamped three hours earlier gives age 10,800,000, which
	    		// is FRESH; a timestamp later than now gives a negative age, which is STALE.
	    		long now = System.currentTimeMillis();
	    		fileTask.load(this, filename);
	    		if (!(fileTask.isCancelled() || fileTask.isFailed()))
	    		{
	    			long age = now - fileTask.timestamp;
		    		// A maxAge of 0 or less turns the age check off, so any successfully read file
		    		// counts as fresh.
		    		if (maxAge <= 0 || (age >= 0 && age <= maxAge))
		    		{
		    			result = fileTask.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(result);
		    		}
		    		else
		    		{
		    			setStatus(PlaylistStatus.STALE);
		    		}
	    		}
	    		else if (fileTask.isFailed())
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    		return result;
	    	}
	    	catch (FileNotFoundException fnf)
	    	{
    			// The failure status is recorded after the catch blocks, and the method returns
    			// null.
    			failureStatus = PlaylistStatus.NOT_FOUND;
	    	}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();
    			failureStatus = PlaylistStatus.ERROR_LOADING;
	    	}
    	
    		setStatus(failureStatus);
    	}
    	
    	return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Missing playlist, null filename or empty filename fall straight through to the error
        // path below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
        	setStatus(PlaylistStatus.SAVING);
        	
            fileTask = new Playlist.PlaylistLoader(playlist);
            
            if (fileTask == null)
            	return;

        	try
        	{
        		fileTask.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);

        		//send a LocalBroadcast
                Intent broadcast = new Intent();
                broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                
                broadcast.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(broadcast);

                // Returning here skips the ERROR_SAVING path, which is also reached when save
                // throws.
                return;
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        	}
        }
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so readStatus on any thread sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus theStatus)
    {
    	status = theStatus;
    	
    	SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null)
    		{
    			prefsEditor.putString(PREF_STATUS, theStatus.name());
    			prefsEditor.commit();
    		}
    	}
    }

	/**
	 * Attaches the current status field plus whichever of filename and playlist id are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		//send a LocalBroadcast
        Intent broadcast = new Intent();
        broadcast.setAction(getPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * A max age of 0 disables the staleness check, so any readable file is loaded.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Radio131542_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
}
