/*
 * Runs playlist loading, expanding and saving as an IntentService, so LOAD, EXPAND and SAVE
 * intents run one at a time on a worker thread in onHandleIntent. CANCEL is caught earlier in
 * onStartCommand, which sets volatile flags that the worker checks. Every step writes its status
 * to SharedPreferences through setStatus, so other components can poll it with getStatus,
 * isLoading and the other static checks. Results go out as local broadcasts. The static field p
 * holds the current playlist: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it, so
 * EXPAND needs an earlier LOAD or setCurrentPlaylist.
 */
package com.fenvetor.newjersey;

import static com.fenvetor.newjersey.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvetor.newjersey.Playlist.PlaylistBuilder;
import com.fenvetor.newjersey.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Radio131539 Playlist Manager
 * </p>
 * The Playlist Manager is implemented as a service that handles the loading, expanding and saving of playlists.
 * </p>
 * Commands to the service (actions prefixed with <code>getActionPrefix()</code>) are:
 * <ul>
 * <li>'load' a playlist: <code>Radio131539_PlaylistManager.createLoadIntent(Context context, String filename)</code></li>
 * <li>cancel: <code>action.CANCEL</code></li>
 * <li>'expand' a playlist after loading: <code>action.EXPAND</code></li>
 * <li>'save' a playlist: <code>action.SAVE</code></li>
 * </ul>
 * Only one playlist can be loaded and managed at a time.
 */
public class Radio131539_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read these fields while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;

	/**
	 * Static, so the current playlist outlives each service instance and is shared with
	 * getCurrentPlaylist callers.
	 */
	private static Playlist p;



	static Intent createLoadIntent(Context context, String filename) {
		final Intent i = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Radio131539_PlaylistManager.class);
		i.putExtra(getExtraPrefix() + "FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check only
		// runs when the max age is above 0.
		i.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS",
				0L);
		return i;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds no file or is stale, with the matching
	 * status already set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader();
		if (loader != null) {
			try {

				final long start = System.currentTimeMillis();

				loader.load(this, filename);

				// Returns null, setting ERROR_LOADING on a failure, so the LOAD handler then reports
				// a cancel or sends PLAYLIST_NOT_LOADED.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(ERROR_LOADING);
					}
					return null;
				}

				// Age is measured from when this load started back to the loader's timestamp. For
				// example, with the default max age of 86400000 and a timestamp 172800000 ms
				// before start, the age is larger than the max, so the result is STALE. A
				// timestamp later than start gives a negative age, which is also treated as stale.
				final long age = (start - loader.timestamp);

				if ((maxAgeMillis > 0)
						&& ((age < 0) || (age > maxAgeMillis))) {
					setStatus(STALE);
					return null;
				}

				Playlist result = loader.getPlaylist(this);
				setStatus(FRESH);

				// Tells AudioService before the LOAD handler broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);

				return result;
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(ERROR_LOADING);
			}
		}

		return null;
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {

		PlaylistStatus result = UNKNOWN;

		final SharedPreferences sharedPreferences = cw.getSharedPreferences(
				getStatusPrefsFileName(), Context.MODE_PRIVATE);
		if ((sharedPreferences != null)
				&& sharedPreferences.contains(getStatusKey())) {

			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf(sharedPreferences.getString(
					getStatusKey(), UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * @return the prefix to use for actions and broadcasts of this
	 *         service.
	 */
	public static String getActionPrefix() {
		// Action prefix is the prefs file name plus a dot, which gives actions such as
		// "com.fenvetor.newjersey.Radio131539.PlaylistManager.action.LOAD". Extras use a different
		// prefix.
		return getStatusPrefsFileName() + ".";
	}

	private static String getStatusKey() {
		return "STATUS";
	}
	private static String getStatusPrefsFileName() {
		return "com.fenvetor.newjersey.Radio131539.PlaylistManager";
	}

	/**
	 * @return the prefix to use for extras (parameters) intended for this
	 *         service.
	 */
	private static String getExtraPrefix() {
		return "com.fenvetor.newjersey.PlaylistManager.extra.";
	}


	static void setCurrentPlaylist(Playlist p) {
		Radio131539_PlaylistManager.p = p;
	}


	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates a PlayListManager which must be started
	 */
	public Radio131539_PlaylistManager() {
		super("Radio131539_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private volatile boolean cancelled;

	/**
	 * Runs on the main thread as each intent arrives. A CANCEL can therefore take effect while an
	 * earlier LOAD or EXPAND is still running, instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// Super still queues the intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {

				setStatus(LOADING);

				final String filename = intent
						.getStringExtra(getExtraPrefix() + "FILENAME");

				// When the extra is missing, the max age defaults to one day in milliseconds.
				// createLoadIntent always sends 0.
				final long ageMilliSecs = intent.getLongExtra(getExtraPrefix()
								+ "MAX_AGE_MILLISECS",
						86400000L);

				if ((filename == null) || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					final Playlist result = loadPlaylist(filename, ageMilliSecs);

					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING through broadcastError rather than PLAYLIST_NOT_LOADED.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((builder != null) && builder.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result == null) {
						final Intent i = new Intent();
						i.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever loadPlaylist last set: ERROR_LOADING, STALE or NOT_FOUND.
						i.putExtra(getExtraPrefix() + "STATUS", status.name());
						i.putExtra(getExtraPrefix() + "FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					} else {
						if (result != null) {
							final Intent i = new Intent();
							i
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// p is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							p = result;
							i.putExtra(getExtraPrefix() + "FILENAME", filename);
							i.putExtra(getExtraPrefix() + "PLAYLIST_ID",
									p.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(EXPANDING);

				String playlistId = null;

				final Playlist oldPlaylist = p;
				final Playlist newPlaylist;

				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;

					// Resource ids default to 0 when the extras are missing.
					final int filesResId = intent.getIntExtra(getExtraPrefix()
							+ "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(getExtraPrefix()
							+ "TITLES_RES_ID", 0);
					final int descriptionsResId = intent
							.getIntExtra(getExtraPrefix()
									+ "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent
							.getIntExtra(getExtraPrefix()
									+ "TRACK_TYPES_RES_ID", 0);

					final String filename = intent
							.getStringExtra(getExtraPrefix() + "FILENAME");

					// A null filename passes the empty check, so only the boolean extra decides.
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean savePlaylistAfterExpansion = (!"".equals(filename))
							&& intent.getBooleanExtra(getExtraPrefix()
									+ "SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						final Resources resources;
						if ((oldPlaylist != null)
								&& ((resources = getResources()) != null)) {

							final PlaylistBuilder builder = new PlaylistBuilder(
									oldPlaylist.id, oldPlaylist.title);
							// Published to the field so that onStartCommand and onDestroy can
							// cancel this builder from another thread.
							this.builder = builder;
							if (builder != null) {

								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] notes = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								builder.description = oldPlaylist.description;
								builder.author = oldPlaylist.author;
								builder.genre = oldPlaylist.genre;
								builder.artwork = oldPlaylist.artwork;
								// Copies the old playlist's metadata and adds tracks from four
								// string arrays read from resources.
								newPlaylist = builder.addTracks(files, titles, notes, trackTypes)
										.build();
							}
							else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					}

					if ((builder != null) && builder.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(EXPANDED);
						// AudioService is given the old playlist. p is replaced just afterwards.
						AudioService.onPlaylistExpanded(oldPlaylist);

						if (newPlaylist != null) {
							final Intent i = new Intent();
							i
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							p = newPlaylist;
							i.putExtra(getExtraPrefix() + "PLAYLIST_ID",
									newPlaylist.id);
							broadcastManager.sendBroadcast(i);

						}

						// Saving happens after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpansion) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra(getExtraPrefix() + "FILENAME");

				// Saves the static current playlist. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(p, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}


	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(SAVING);

			// Reuses the loader field, so a CANCEL during a save marks this loader cancelled too.
			// onDestroy leaves it alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(SAVED);

					final Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(getExtraPrefix() + "FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final String statusPrefsFileName = getStatusPrefsFileName();
		final SharedPreferences sharedPreferences = getSharedPreferences(
				statusPrefsFileName, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(getStatusKey(), status.name());

				// commit writes synchronously on the worker thread, so a later getStatus from
				// another component reads the new value.
				editor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers set the error status first.
		i.putExtra(getExtraPrefix() + "STATUS", status.name());
		if (filename != null) {
			i.putExtra(getExtraPrefix() + "FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return p;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// Counts EXPANDING as loading as well.
		return ((status == LOADING) || (status == EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// Also returns true while EXPANDING.
		return ((status == SAVING) || (status == EXPANDING));
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is under way.
		if ((status != SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}

		if (builder != null) {
			if (builder.isRunning()
					|| builder.isPending()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

}
