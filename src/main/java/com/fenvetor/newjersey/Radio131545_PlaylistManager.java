/*
 * Runs playlist jobs on an IntentService worker thread, one queued intent at a time. Load reads a
 * stored playlist and checks its age, expand rebuilds the loaded playlist with tracks from
 * string-array resources, and save writes the loaded playlist to a file. Each step records a
 * PlaylistStatus both in the volatile status field and in SharedPreferences, so the static
 * readStatus helpers can report progress to other components. Results go out as local broadcasts
 * carrying the filename, the playlist id or the status name. The loaded playlist lives in a static
 * field, so expand and save act on whatever a load, an expand or setLoadedPlaylist last stored
 * there, and cancel requests caught in onStartCommand flip flags that the worker checks.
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

public class Radio131545_PlaylistManager extends IntentService {
	private static final String PM_NAME = "PlaylistManager";
	/**
	 * Static fields initialise top to bottom, so this must stay above the constants built from it;
	 * ACTION_LOAD, for example, becomes
	 * "com.fenvetor.newjersey.Radio131545.PlaylistManager.action.LOAD".
	 */
	static final String ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
	private static final String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
	private static final String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
	private static final String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");
	private static final String BROADCAST_ERROR = ACTION_PREFIX.concat("broadcast.ERROR");
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX.concat("broadcast.PLAYLIST_SAVED");
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_LOADED");
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
	/**
	 * Extras use a different prefix from actions:
	 * "com.fenvetor.newjersey.PlaylistManager.extra.FILENAME".
	 */
	private static final String EXTRA_FILENAME = "com.fenvetor.newjersey.".concat(PM_NAME).concat(".extra.FILENAME");
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.newjersey.".concat(PM_NAME).concat(".extra.MAX_AGE_MILLISECS");
	private static final String EXTRA_PLAYLIST_ID= "com.fenvetor.newjersey.".concat(PM_NAME).concat(".extra.PLAYLIST_ID");
	private static final String EXTRA_STATUS = "com.fenvetor.newjersey.".concat(PM_NAME).concat(".extra.STATUS");
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.newjersey.".concat(PM_NAME).concat(".extra.FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.newjersey.".concat(PM_NAME).concat(".extra.TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.newjersey.".concat(PM_NAME).concat(".extra.DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.newjersey.".concat(PM_NAME).concat(".extra.TRACK_TYPES_RES_ID");
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.newjersey.".concat(PM_NAME).concat(".extra.SAVE_AFTER_EXPANDING");
	/**
	 * Key under which setStatus stores the status name and readStatus reads it back.
	 */
	private static final String STATUS_PERSIST_KEY = "STATUS";
	/**
	 * Shared by every instance and by the static accessors; replaced only by a successful load or
	 * expand and by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast report its name, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker, and both sides touch the current loader and builder.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request and never cleared, so every later load or expand handled by this
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	public Radio131545_PlaylistManager() {
		super("Radio131545_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age loads; an
	 * intent built without this extra would get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio131545_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	public static String getActionPrefix() {
		return "com.fenvetor.newjersey.Radio131545.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. After a
	 * cancel with no exception, the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before reading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					// Example: with the one-day default of 86400000 ms, a file stamped 90000000 ms
					// before now gives an age above the limit, so it is reported STALE and no
					// playlist is returned.
					long age = now - store.timestamp;
					// A positive max age rejects playlists that are too old or dated in the future
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears about the playlist here, before onHandleIntent
						// decides whether to broadcast it or report a cancel.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is refused before any file work: status becomes ERROR_SAVING and an
		// error broadcast goes out with the filename, which may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Keeping the saver in store while status is SAVING makes onDestroy leave it running
		// rather than marking it cancelled.
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}
		try {
			store.save(this, filename);
			// The saved broadcast carries only the filename, not the playlist id.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when status is not SAVING and the loader is still
		// pending or running; a builder that is pending or running is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isPending() || store.isRunning()) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, so it can stop work
			// already underway on the worker instead of waiting behind it in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still handed to super and queued, but onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the last persisted status, or UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		// The preferences file is the action prefix without its trailing dot,
		// "com.fenvetor.newjersey.Radio131545.PlaylistManager", the same one setStatus writes.
		SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS_PERSIST_KEY)) {
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				readStatus = PlaylistStatus.valueOf(sp.getString(STATUS_PERSIST_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return readStatus;
	}
	
	/**
	 * These helpers read the persisted status, so callers need only a context, not a reference to
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS_PERSIST_KEY, status.name());
				// commit writes synchronously, so the new status is stored before the caller goes
				// on to broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is the current status name, so callers set the error status first and then
	 * call this.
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
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails at once with ERROR_LOADING, after LOADING was
				// already written.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist maybeLoaded = loadPlaylist(filename, maxAgeMillis);
				// Any of the three cancel signals wins over a loaded result, and loadedPlaylist is
				// then left unchanged.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (maybeLoaded != null) {
					if (maybeLoaded != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Only this success path replaces the shared playlist during a load.
						loadedPlaylist = maybeLoaded;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, maybeLoaded.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist written = null;
				String id = null;
				// Expansion works on the shared playlist, so a load or setLoadedPlaylist must have
				// supplied one first.
				Playlist toExpand = loadedPlaylist;
				if (toExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				id = toExpand.id;
				// Each resource id defaults to 0 when its extra is absent; getStringArray throws
				// Resources.NotFoundException for an id with no resource, so callers pass all
				// four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descRsourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// The save flag is ignored for an empty filename; a missing filename still reads
				// it, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				} else if (toExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new builder keeps the loaded playlist's id and name and copies its
						// title, author, description and genre before the tracks are added.
						expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
						if (expander != null) {
							String[] fileUrls = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descRsourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.title = toExpand.title;
							expander.author = toExpand.author;
							expander.description = toExpand.description;
							expander.genre = toExpand.genre;
							written = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A builder cancelled from the main thread during the build wins over any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (written != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is told about toExpand, the playlist as it was before
					// expansion, while written becomes the shared playlist below.
					AudioService.onPlaylistExpanded(toExpand);
					if (written != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = written;
						i.putExtra(EXTRA_PLAYLIST_ID, written.id);
						broadcastManager.sendBroadcast(i);
					}
					// Saving comes after the expanded broadcast, so the status then moves from
					// EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(written, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is written here and again inside savePlaylist, unless savePlaylist
				// rejects the input with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist toSave = loadedPlaylist;
				savePlaylist(toSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}
