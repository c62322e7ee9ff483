/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService mostly through Intents. onCreate either builds the playlist in memory from resource
 * arrays or asks Radio131537_PlaylistManager to load or expand a saved JSON copy; the manager's
 * answers arrive as local broadcasts on PlaylistManagerReceiver. Playback state comes back from
 * the service through AudioServiceReceiver and a once-per-second position poll, which update the
 * title, the time text, the seek bar and the play/pause buttons. The playlist field is shared with
 * the service: play paths first hand it over with player type 3 and then start a play Intent.
 * onStart binds the service and registers the receivers, and onStop undoes both and saves, so the
 * two must stay paired. Context menu entries open track info dialogs, share text, manage downloads
 * and set a track as a system sound after permission checks.
 */
package com.fenvetor.newjersey;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the control-button click handler and the adapter's item-click and context-menu
 * callbacks, so updateAdapter passes this activity to PlaylistAdapter in three listener roles.
 */
public class Radio131537 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered on the local broadcast manager in onStart and unregistered in onStop. It copies
	 * service state into the controls only while the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts from any other playlist are dropped here, so they cannot overwrite this
			// screen's title, time or buttons.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {
				// Enum.valueOf throws IllegalArgumentException if the extra names no PlaybackState
				// constant, and NullPointerException if the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.fenvetor.newjersey.extra.STATE"));
				intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);
				switch (state) {
					// While preparing, the title is refreshed, the pause button is shown, the
					// blink is stopped and progress resets to 0:00 for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// Stopping the blinker alone could leave the time view in its invisible
						// phase, so it is also forced visible; both steps are needed.
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar is looked up again here because onStop sets the field to
						// null; if the layout has no R.id.seekbar it stays null and only the time
						// text is reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// Clears the title only when it shows something other than the no_track
						// placeholder, so the placeholder survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// A pause starts the blinker, which flips the time view's visibility on each
					// tick until a later state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// updatePlaybackUi restarts the one-second position poll and refreshes the
					// time before the buttons switch to pause.
					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
				}
				// Rows show per-track play state, so every state change redraws the whole list.
				// recyclerView is used without a null check, relying on onCreate having set it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra defaults to 0; the same value feeds the seek
					// bar and the formatted time text.
					int seekPosition = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no_track placeholder. A real text that
				// arrives while the service is stopped is blanked, unless the current title is
				// null or already the placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {
				// An ERROR broadcast shows its message in the title; a missing message leaves the
				// title as it is.
				String errorMessage = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvetor.newjersey.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's answers to load, expand, save and error requests. The loaded playlist
	 * is fetched from the manager's static current playlist, not from the Intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvetor.newjersey.Radio131537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean syncPlaylists = false;
				// syncPlaylists is decided before the playlist field is replaced: it is true when
				// the service has no playlist or still holds the old one, so only then is the
				// service moved onto the loaded copy.
				if (audioService != null) {
					syncPlaylists = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				}
				// Repeat always restarts at OFF for a loaded playlist, while shuffle comes from
				// the saved preference through getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio131537_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Called after the field is reassigned, so inside syncServicePlaylist the
					// playlist field and the argument are the same object.
					syncServicePlaylist(playlist);
					updateAdapter();
					// A loaded playlist is saved again here; the expanded branch below does not
					// save, since expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					// audioService cannot be null when syncPlaylists is true, because the flag is
					// only set inside the null check above.
					if (syncPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null) {
						// After a reload while the service is paused on this playlist, the time
						// blink starts again, as it does on service connect.
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.fenvetor.newjersey.Radio131537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved copy could be loaded, the playlist is rebuilt from the resource
				// arrays by expanding it.
				expandPlaylist();
			} else if ("com.fenvetor.newjersey.Radio131537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlaylists = false;
				if (audioService != null) {
					syncPlaylists = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio131537_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (syncPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner started by expandPlaylist stops here whether or not a
				// playlist came back.
				stopRefreshAnimation();
			} else if ("com.fenvetor.newjersey.Radio131537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvetor.newjersey.Radio131537.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws if the status string is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING has work to do: it stops the spinner so it does not keep
					// running after a failed expand.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-track states with cached files on disk and with the
	 * playback service, off the UI thread. It returns whether any state changed, and onPostExecute
	 * then redraws the list.
	 */
	final class CacheUpdateTask extends AsyncTask {

		/**
		 * Activity whose playlist and services the task reads; it must be set before execute,
		 * since doInBackground dereferences it without a check.
		 */
		Radio131537 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			// Without both a playlist and a bound cache service nothing is checked and the result
			// is false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// isWifi takes NetworkState.isStorageAvailable() and gates whether downloaded
				// entries are kept; isOnline takes isDownloadAllowed() and gates re-queuing of
				// QUEUED downloads.
				boolean isWifi = NetworkState.isStorageAvailable();
				boolean isOnline = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// isPlaylist tells whether the service holds this playlist; when it does not,
					// currentItem is the empty item, so no track in the loop counts as current.
					boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int numFiles = activity.playlist.size();
					// isCancelled is checked on every pass, so cancel(true) from onStop ends the
					// loop between items.
					for (int i = 0; i < numFiles && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						// Don't set other items not current item to PLAYING or PAUSED.
						boolean isCurrentItem = item.isSameAs(currentItem);
						// Only URIs the cache already knows are reconciled; unknown ones are left
						// untouched.
						if (activity.audioCacheService.isKnown(key)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							// A downloaded entry is un-marked when its file is missing or isWifi
							// is false. Example: fileName is set but the file was deleted, so
							// isFound is false, setDownloaded(key, false) runs and changed becomes
							// true.
							if (cacheItem.downloaded) {
								boolean isFound = false;
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && activity.audioCacheService != null) {
									isFound = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								}
								// An empty or null fileName leaves isFound false, which is handled
								// the same as a missing file.
								if (!isWifi || !isFound) {
									activity.audioCacheService.setDownloaded(key, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isFound = false;
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && activity.audioCacheService != null) {
									isFound = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								}
								if (isWifi && isFound) {
									activity.audioCacheService.setDownloaded(key, true);
								} else {
									activity.audioCacheService.onItemStatusChanged(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// A QUEUED entry is queued again only when isOnline holds and the item
							// is downloadable and not a live stream.
							if (isOnline && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isCurrentItem)) {
								// This is not the current track, but it has a playing state.
								activity.audioCacheService.onItemStatusChanged(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The rest of the loop body runs only for the service's current item of
						// this playlist.
						if (!isPlaylist || !isCurrentItem) {
							continue;
						}
						// Update states of current AudioItem to match AudioService state.
						CacheItem.CacheState state = null;
						// Maps service state onto cache state: playing gives STREAMING or PLAYING,
						// paused gives PAUSED, and any other state leaves it null so nothing is
						// written.
						if (activity.audioService.isPlaying()) {
							state = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						} else if (activity.audioService.isPaused()) {
							state = CacheItem.CacheState.PAUSED;
						}
						if (state != null) {
							activity.audioCacheService.onItemStatusChanged(key, state);
							changed = true;
						}
					}
				} else {
					// Without a bound playback service only the file checks run; play states are
					// not touched.
					int numFiles = activity.playlist.size();
					for (int i = 0; i < numFiles && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						if (activity.audioCacheService.isKnown(key)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							if (cacheItem.downloaded) {
								boolean isFound = false;
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && activity.audioCacheService != null) {
									isFound = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								}
								if (!isWifi || !isFound) {
									activity.audioCacheService.setDownloaded(key, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isFound = false;
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && activity.audioCacheService != null) {
									isFound = new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								}
								if (isWifi && isFound) {
									activity.audioCacheService.setDownloaded(key, true);
								} else {
									activity.audioCacheService.onItemStatusChanged(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				if (activity.audioCacheService == null) {
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task does not redraw, and a run with no change does not notify the
			// adapter.
			if (!isCancelled() && changed.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	} // CacheUpdateTask

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * Resolved once in onCreate while still -1, then used to put the app name into share texts.
	 */
	int appId = -1;

	/**
	 * Track info dialog contents, saved in onSaveInstanceState and read back in onCreate;
	 * trackInfoSong is stored under the key TrackInfoYear and shown in the year row, and
	 * trackInfoExtra under TrackInfoShoutcast and shown in the shoutcast row.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoSong;
	String trackInfoExtra;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is up; its OK button and cancel both set it false.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched while the progress dialog is up; saved as a Parcelable so a
	 * recreated activity treats the dialog as still in use.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running fetch task, cancelled in onDestroy or when the progress dialog is cancelled, and
	 * cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTaskRef;
	/**
	 * Compared with a stream uri in isDifferentFromLastBad; when they are equal, empty stream info
	 * is shown without a fetch.
	 */
	volatile String streamErrorMessage;

	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_TRACK_INFO = 2;
	public static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Whether the playlist comes from the manager rather than from memory; it decides saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * True only on a fresh launch not opened from the notification; consumed once, on service
	 * connect or in updateAdapter.
	 */
	private boolean autoPlayPending;
	private int lastRotation = -1;
	/**
	 * Set true when a configuration-change instance is retained and reset in onPause.
	 */
	private boolean retainingInstance;

	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem is the menu item that hosts the spinner; refreshAnimating remembers a spinner
	 * request made before the menu existed, and onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	/**
	 * Set when the playlist is expandable; without it the refresh item is removed from the menu.
	 */
	private boolean needRefreshAction;

	/**
	 * The displayed playlist; the service may hold this same instance, an equal copy, or another
	 * playlist altogether.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private CacheUpdateTask cacheTask;
	private CacheSession cacheHelper;
	private AudioCacheService audioCacheService;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBinding marks a bindService call in flight and serviceBound a live connection;
	 * onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * These flags gate the context menu entries; as initialised here, only the track info and
	 * share entries are offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SetRingtoneReceiver setRingtoneReceiver;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Current blink phase, flipped by the blinker's runnable on each tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the UI thread, so runnables posted from the info callbacks run
	 * on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track index from the AutoPlayTrack launch extra, -1 when none; played once the service and
	 * playlist are both ready.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing and restored after
	 * recreation.
	 */
	private String statusText;

	/**
	 * pendingRequestType and pendingTrackIndex remember which sound and track a permission request
	 * was for while the settings screen or system dialog is open; -1 means nothing is pending.
	 */
	private int pendingRequestType = -1;
	/**
	 * These request codes double as the sound kind when the storage permission result comes back.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_SET_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private int pendingTrackIndex = -1;

	/**
	 * Connection to AudioService; once connected it reconciles playlists and runs any pending
	 * auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The binder carries a reference to the service; the null checks below cover the case
			// where it yields null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// If we're paused, make sure we're blinking the play time.
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// Three cases: the service has no or an empty playlist, so it takes ours; it holds the
			// same playlist, so this activity adopts the service's instance to see its current
			// index and state; or it plays another list, so both are left apart.
			if (playlist != null && audioService != null) {
				Playlist playlist1 = audioService.getPlaylist();
				if (playlist1 == null || playlist1.size() == 0) {
					// Hand our playlist to the running AudioService.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(playlist1)) {
					// Pick up the running AudioService's playlist.
					playlist = playlist1;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist1);
					}
				}
				// Auto-play never interrupts the service: it runs only when stopped, or when
				// paused on a different playlist. Example: the service is paused on this playlist,
				// so canAutoPlay is false and the pending track is dropped.
				boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylist);
				// autoPlayTrack takes precedence over autoPlayPending; both are cleared whether or
				// not play happened, so auto-play is tried once per launch.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio131537_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible; with no time view found yet, a
	 * tick does nothing.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text from the service and reposts itself every 1000 ms while
	 * the service is playing; it stops once playback stops or the service reference is gone. A
	 * position of -1 shows 0:00.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				final int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Keep updating progress until done.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				final int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Keep updating progress until done.
					currentTimeView.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	/**
	 * One Toast is reused, so quick mode changes replace the message instead of stacking up.
	 */
	private Toast toast = null;
	private int controlColor = 0xdfffffff; // tintColor for ImageViews to match TextViews
	private int controlTintColor = 0xdfffffff; // tintColor for ImageViews to match TextViews
	private int toolbarColor;

	/**
	 * Control bar buttons send Intents to the service rather than calling it directly. Play, pause
	 * and stop need a bound service; prev and next go through the service only when it plays this
	 * playlist, and otherwise move the local playlist index.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The playlist is handed over first so the service plays this list, starting at
				// the playlist's current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				String eventName = getAnalyticsEventName();
				String labelName = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, previous goes through the service; otherwise
			// only the highlighted track moves and the list redraws.
			if (isPlayingPlaylist()) {
				Intent stopIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(stopIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent stopIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(stopIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between two modes; any mode other than SEQUENTIAL turns it off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// Set Shuffle to ON
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				// Set Shuffle to OFF
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
			// playlist or mode counts as OFF.
			Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
			switch (currentRepeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
			return;
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to both the local and the service playlist, since they can be different
	 * objects, then stores its name under PLAYLIST_MODE, where getShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPlaybackPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode, the local playlist field is set directly, and the
	 * mode name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPlaybackPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Records the pending request and offers the system write-settings screen; the outcome returns
	 * to onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION. Declining or cancelling clears
	 * the pending values.
	 */
	private void askWriteSettingsPermission(int pendingRequestCode, int pendingAudioItemIndex) {
		pendingRequestType = pendingRequestCode;
		pendingTrackIndex = pendingAudioItemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings screen directly for this app.
						settingsIntent.setData(Uri.parse("package:com.fenvetor.newjersey"));
						startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, positiveButtonClickListener, cancelListener);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.yes, positiveButtonClickListener)
				.setNegativeButton(android.R.string.no, positiveButtonClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Needs the external storage write permission. When it is already granted the sound is set at
	 * once; otherwise the system answer reaches onRequestPermissionsResult with a request code
	 * equal to the sound kind (1 ringtone, 2 notification, 3 alarm).
	 */
	private void setAsSoundWithPermission(int pendingRequestCode, int pendingAudioItemIndex) {
		pendingRequestType = pendingRequestCode;
		pendingTrackIndex = pendingAudioItemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write to the user's external storage, then ask again to request the permission.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType was set from pendingRequestCode on entry, so
								// the request code here still names the sound kind.
								ActivityCompat.requestPermissions(Radio131537.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, positiveButtonClickListener, cancelListener);
			} else {
				// Just request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
			}
		} else {
			// We already have the permission, so go ahead and do it.
			switch (pendingRequestCode) {
				case PERMISSION_SET_RINGTONE:
					setItemAsSound(pendingAudioItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION_SOUND:
					setItemAsSound(pendingAudioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM_SOUND:
					setItemAsSound(pendingAudioItemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Once acted on, the pending request is cleared so a later result cannot replay it.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE: {
				// An empty grantResults, as when the request is interrupted, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				// The grant is judged by canWriteSettings, not by resultCode; after it, the
				// storage permission step still runs.
				if (canWriteSettings()) {
					// The permission was granted, so go ahead and do it.
					if (pendingRequestType != -1 && pendingTrackIndex != -1) {
						setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True only with a bound service whose playlist isSameAs this one; UI updates use it to ignore
	 * other playlists.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Moves the service onto newPlaylist while keeping its current track. If the service's
	 * playlist is neither equal to the playlist field nor the same as newPlaylist, nothing
	 * changes. Otherwise the current index is carried over from the service, or looked up by item
	 * and then by uri, and the player state is copied.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playlist1 = audioService.getPlaylist();
			if (playlist1 != null) {
				Playlist.prepare();
				if (!playlist1.isEqualTo(playlist)) {
					if (!playlist1.isSameAs(newPlaylist)) {
						return;
					}
					// Carry the current track over to the new playlist.
					int currentIndex = playlist1.getCurrentIndex();
					// Example: the service's playlist index is 4 but its current item sits at 2 in
					// the reloaded list; the item check fails, indexOf finds 2, and newPlaylist
					// starts at 2.
					if (currentIndex == -1 || !AudioItem.areSame(playlist1.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that is not valid, such as -1, leaves newPlaylist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the live state lets savePlaybackState record what the service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int type = item.getGroupId();
		switch (type) {
			case 1:
				// Each sound kind first needs write-settings access, then the storage permission
				// inside setAsSoundWithPermission.
				if (ringtoneAllowed) {
					// Set it as the Ringtone for Incoming Calls.
					if (!canWriteSettings()) {
						askWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
					} else {
						setAsSoundWithPermission(PERMISSION_SET_RINGTONE, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationSoundAllowed) {
					// Set it as the Ringtone for Notifications.
					if (!canWriteSettings()) {
						askWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, position);
					} else {
						setAsSoundWithPermission(PERMISSION_SET_NOTIFICATION_SOUND, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmSoundAllowed) {
					// Set it as the Ringtone for Alarms.
					if (!canWriteSettings()) {
						askWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, position);
					} else {
						setAsSoundWithPermission(PERMISSION_SET_ALARM_SOUND, position);
					}
					return true;
				}
				break;
			case 4:
				if (shareAllowed) {
					// Share
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							// buildNowPlayingText is empty only when the item has neither title
							// nor uri; the app name is shared instead.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 6:
				// The fetch itself starts in onPrepareDialog, which reads gettingTrackInfo when
				// the progress dialog is shown.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.type.isLiveStream()) {
							gettingTrackInfo = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						} else {
							gettingTrackInfo = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				break;
			// Download then play: a PendingIntent that plays this track in the service, carrying a
			// second PendingIntent that reloads the saved playlist, is passed to the download as
			// its autoplay action. Distinct request codes from RequestCodes.next keep these
			// PendingIntents from matching earlier ones built from equal Intents.
			case 11:
				if (playlist != null) {
					AudioItem audioItem1 = playlist.getItem(position);
					if (audioItem1 != null && audioItem1.isDownloadable() && !audioItem1.type.isLiveStream()) {
						int requestCode = RequestCodes.next();

						Playlist pl = playlist;
						String title = audioItem1.title;
						Intent playIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX", Radio131537_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", title);
						}
						Intent loadIntent = Radio131537_PlaylistManager.createLoadIntent(this, "Radio131537_playlist.json");
						int loadRequestCode = RequestCodes.next();
						PendingIntent loadPending = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
						playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT", loadPending);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem1.uri, false, true, pendingIntent);
							} else {
								// Without a bound cache service the same request goes to
								// AudioCacheService as a DOWNLOAD Intent.
								Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem1.uri);
								downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
						} else {
							// When no PendingIntent can be made, a toast reports it and the item
							// still counts as handled.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						String eventName = getAnalyticsEventName();
						String labelName = getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem1 = playlist.getItem(position);
					if (audioItem1 != null && audioItem1.isDownloadable() && !audioItem1.type.isLiveStream()) {
						// Queues a download without playing it; live streams and non-downloadable
						// items are skipped.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem1.uri);
						} else {
							Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem1.uri);
							downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem1 = playlist.getItem(position);
					if (audioItem1 != null) {
						audioCacheService.cancelDownload(audioItem1.uri);
					}
				}
				break;
			// Both groups play the chosen track through playTrack.
			case 14:
			case 15:
				playTrack(position);
				String eventName = getAnalyticsEventName();
				String labelName = getActivityTitleForAnalytics();
				break;
			case 16:
				// Only if this track is in the current playlist and controllable.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					// Pause and stop act only on the current track of the service's playlist;
					// other rows do nothing.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				// Only if this track is in the current playlist and controllable.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:
				// Rewind
				if (audioService != null && playlist != null) {
					// For the current track playback stops and its saved progress is reset to 0;
					// for other tracks only progress is reset, which needs the cache service. The
					// list redraws only after a reset.
					boolean progressReset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						// Erase played progress.
						audioCacheService.setProgress(playlist.getUri(position), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem1 = playlist.getItem(position);
					if (audioItem1 != null) {
						// Without a bound cache service the deletion is sent as a DELETE Intent
						// instead.
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem1.uri);
						} else {
							Intent deleteIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem1.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Call the parent class's method, but tell it we have not added any more items.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Before Android M there is no runtime write-settings check, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				// Scroll position and playback state are saved before the list is rebuilt.
				savePlaybackState();
				expandPlaylist();
				String eventName = getAnalyticsEventName();
				String labelName = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				// Prefers the service's current track, appending its uri when shareable; otherwise
				// the playlist's current item; otherwise a generic text with the app name.
				// Example: title Song with shareable uri u gives listening_to(Song), a space, then
				// u.
				String nowPlaying = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio131537_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			int STUB_ID = -1;
			// With -1 as the inflated id, the inflated controls keep their own layout id, so the
			// findViewById calls below can reach the buttons inside them.
			viewStub.setInflatedId(STUB_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppUtils.getAppId(this);
		}

		boolean showingOrGettingTrackInfo = false;
		if (savedInstanceState != null) {
			// A showing dialog and an item still being fetched both count as showing when choosing
			// the load age below.
			showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingOrGettingTrackInfo;
			streamErrorMessage = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				showingOrGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoSong = savedInstanceState.getString("TrackInfoYear");
			trackInfoExtra = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		boolean fromNotification = false;
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play only on a fresh launch not coming from the notification; a recreated activity
		// does not start playback again.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// If the manager is already loading or expanding, no new request is sent and the result is
		// left to its broadcasts.
		if (!Radio131537_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine whether the playlist is expandable.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131537_track_types, R.array.Radio131537_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				if (!showingTrackInfo && !showingOrGettingTrackInfo) {
					// 1000 * 60 * 60 * 24 is 86400000 ms, one day; with a track info dialog in use
					// a max age of 0 is passed instead.
					loadPlaylistWithMaxAge(1000 * 60 * 60 * 24); // Reload anything up to 1 day old.
				} else {
					loadPlaylistWithMaxAge(0);
				}
			} else {
				// Start new playlist in memory.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio131537/radio_playlist_515084_504518_131537";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Radio131537_track_files,
						R.array.Radio131537_track_titles,
						R.array.Radio131537_track_descriptions,
						R.array.Radio131537_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Determine whether the playlist is expandable.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio131537_track_types, R.array.Radio131537_track_files);
				// Expandability is recomputed only on a fresh start; after recreation the restored
				// flags are kept.
				needRefreshAction = playlistExpandable;
			}
			if (Radio131537_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Allow volume control keys to work while the player is running.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Associate an ad with this activity.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyControlColor take the toolbar theme's text color.
		applyControlColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio131537_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(1000 * 60 * 60 * 24); // Reload anything up to 1 day old.
			}
		}
	}

	/**
	 * Asks the manager to load the JSON playlist no older than maxAgeMs; PlaylistManagerReceiver
	 * handles the loaded or not-loaded answer.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMs) {
		Intent loadIntent = new Intent("com.fenvetor.newjersey.Radio131537.PlaylistManager.action.LOAD", null, this, Radio131537_PlaylistManager.class);
		loadIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131537_playlist.json");
		loadIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", streamErrorMessage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoSong);
		outState.putString("TrackInfoShoutcast", trackInfoExtra);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoSong != null && trackInfoSong.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoSong);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoExtra != null && trackInfoExtra.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoExtra);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out;
						// scrolling at once could be limited by the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A stream whose uri equals streamErrorMessage shows empty info without a fetch.
					if (!isDifferentFromLastBad(audioItem.uri)) {
						showTrackInfo(audioItem, StreamInfo.empty());
					} else {
						gettingTrackInfo = audioItem;
						final Radio131537$15 callback = new Radio131537$15(this, audioItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTaskRef = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
					}
				} else {
					gettingTrackInfo = audioItem;
					final Radio131537$16 callback = new Radio131537$16(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTaskRef = assetInfoTask;
						try {
							String path = audioItem.uri;
							// Asset paths get the playlist folder as prefix when one is set, e.g.
							// folder radio and uri a.mp3 give radio/a.mp3.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTaskRef = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Radio131537$17(this, audioItem));
							}
						}
					} else {
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTaskRef = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
					}
				} // !isStream
			} else {
				// No current track.
				if (handler != null) {
					handler.post(new Radio131537$18(this));
				}
			}
		}
	}

	/**
	 * False for a null uri or one equal to streamErrorMessage, true for any other uri.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		if (uri != null && !uri.equals(streamErrorMessage)) {
			return true;
		}
		return false;
	}

	/**
	 * Called from the fetch callbacks; the dialog work is posted so it runs on the UI thread,
	 * after the progress dialog is removed.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTaskRef = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// StreamInfo.empty() is compared by identity, so only that instance counts as
					// no info.
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// Example: item title Station and song title Tune give Station, two line
						// separators, then Tune; an empty song title leaves just Station.
						trackInfoTitle = (info.getSongTitle().length() > 0 ?
								item.title + lineSeparator + lineSeparator + info.getSongTitle() :
								item.title);
						// A non-zero status reads as online, zero as offline, followed by listener
						// counts and bitrate on separate lines.
						trackInfoExtra = getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoExtra = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoSong = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int tintColor) {
		// A color of -1 leaves the controls' background as it is; the tint is applied either way.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColor(tintColor);
	}

	/**
	 * A tintColor of -1 means take the text color of the toolbar theme; the resulting controlColor
	 * is applied to the play, pause and stop icons and to the title and time texts.
	 */
	private void applyControlColor(int tintColor) {
		if (tintColor == -1) {
			// Use the toolbar theme's color.
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			controlColor = tintColor;
		}
		controlTintColor = controlColor;

		// Derive a control tint color from control color.
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			controlTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView nowPlaying = (TextView) findViewById(R.id.track_title);
		if (nowPlaying != null) {
			nowPlaying.setTextColor(controlColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(controlColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * With no completely visible row the position is -1 and is stored as 0. listIndex is read back
	 * in updateAdapter; playerState must be non-null or name() throws.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio131537_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Playback preferences live in one named file, apart from the per-activity preferences used
	 * for the list position.
	 */
	private SharedPreferences getPlaybackPreferences() {
		return getSharedPreferences("com.fenvetor.newjersey.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Looks first at the stored preference, then the local playlist, then the service, and falls
	 * back to SEQUENTIAL. A stored name that is not a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPlaybackPreferences();
		String modeName = (preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null);
		if (modeName != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Without a menu item yet, the request is kept in refreshAnimating for onCreateOptionsMenu to
	 * replay.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Creates the adapter once and afterwards swaps its playlist, restores the scroll position
	 * saved by savePlaybackState, then runs any pending auto-play when the service is bound.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			// Nothing to do.
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131537));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to previous position.
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing pending the method returns early; autoPlayPending is already false
				// then.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Gives radio_event: Radio_ lowercased to radio_, then event appended.
	 */
	private static String getAnalyticsEventName() {
		String eventName = "Radio" + "_";
		return eventName.toLowerCase() + "event";
	}

	/**
	 * Seeds the manager's static current playlist with one built from the builder settings without
	 * adding tracks, passes the resource array ids and asks it to save after expanding. The answer
	 * arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.fenvetor.newjersey.Radio131537.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131537_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio131537/radio_playlist_515084_504518_131537";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio131537_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131537_track_files);
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131537_track_titles);
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131537_track_descriptions);
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131537_track_types);
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131537_playlist.json");
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		// The static playlist is set right before startService so the SAVE request reads this
		// activity's playlist.
		Intent saveIntent = new Intent("com.fenvetor.newjersey.Radio131537.PlaylistManager.action.SAVE", null, this, Radio131537_PlaylistManager.class);
		saveIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131537_playlist.json");
		// The playlist is passed in a static field, not on the Intent.
		Radio131537_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive messages.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.newjersey.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.newjersey.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.newjersey.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter2 = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
			filter2.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
			filter2.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter2);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter1 = new IntentFilter("com.fenvetor.newjersey.Radio131537.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter1.addAction("com.fenvetor.newjersey.Radio131537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter1.addAction("com.fenvetor.newjersey.Radio131537.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter1.addAction("com.fenvetor.newjersey.Radio131537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter1.addAction("com.fenvetor.newjersey.Radio131537.PlaylistManager.broadcast.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter1);
			}
		}

		// Uses audioService if it is still set from an earlier connection; otherwise
		// onServiceConnected does this update.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio131537_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Any established or pending binding is unbound. Both flags reset so onStart binds again.
		if (serviceBound || serviceBinding) {
			// Disconnect from Media service.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(positionUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(positionUpdater);
		}
		// Cleared so the next updates look the views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTaskRef != null) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Acts only when the service plays this playlist. The title is set only when trackTitleView is
	 * null, which playTrack and onStop force, so a new track also refreshes the title.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (!isPlayingPlaylist()) {
				return;
			}
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Keep updating progress until done.
					if (currentTimeView != null) {
						// Removing before posting keeps a single poll pending; without it each
						// call would start another one-second loop.
						currentTimeView.removeCallbacks(positionUpdater);
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so it survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = getAnalyticsEventName();
		String labelName = getActivityTitleForAnalytics();
	}

	/**
	 * Sets the local index, then hands the playlist to the service before the play Intent. The
	 * item comes from the adapter; if the adapter or item is null, or the service is not bound,
	 * nothing is sent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			// Need to set playlist first, for any service restart to work.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Nulling trackTitleView makes updatePlaybackUi set the new track's title.
			trackTitleView = null;
			// If not yet bound, binding starts with the same Intent and the UI refresh is left to
			// onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int pendingType) {
		int resId = -1;
		switch (pendingType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + pendingType);
		}
		return getString(resId);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * phone service for ringtones. Each failure shows a toast; on success SetRingtoneService gets
	 * the item, the playlist folder and the type.
	 */
	private void setItemAsSound(int position, int pendingType) {
		boolean isStorageAvailable = "mounted".equals(Environment.getExternalStorageState());
		if (isStorageAvailable) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(pendingType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasCellularService() && pendingType == RingtoneManager.TYPE_RINGTONE) {
						// Without phone service a ringtone is of no use.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", pendingType);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(pendingType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasCellularService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means
		// none.
		boolean phoneNet = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return phoneNet;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTaskRef != null) {
							trackInfoTaskRef.cancel(true);
							trackInfoTaskRef = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Exactly one of play and pause is visible: pause shows only when playing and the service
	 * plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean pauseVisible = (playing && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (pauseVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (pauseVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	} // updatePlayPauseButtons()

	/**
	 * Null until the track info dialog is first created.
	 */
	private View trackInfoView;

	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)", then wrapped in
	 * listening_to. With no title the uri is used, without details. With neither, it is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			String artist, album, year;
			title = item.title;
			if (title == null || title.length() <= 0) {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			} else {
				artist = item.artist;
				album = item.album;
				year = item.year;
				String details = (artist != null && artist.length() > 0 ? artist : "");
				details = details + (album != null && album.length() > 0 ? (details.length() > 0 ? ", " : "") + album : "");
				details = details + (year != null && year.length() > 0 ? (details.length() > 0 ? ", " : "") + year : "");
				if (details.length() > 0) {
					title = title + " (" + details + ")";
				}
				// A shareable item gets its uri appended, e.g. Song (A) becomes Song (A) followed
				// by a space and the uri.
				if (item.isShareable()) {
					title = (title.length() > 0 ? title + " " : "") + item.uri;
				}
			}
		}
		String nl = title.length() > 0 ? getString(R.string.listening_to, title) : "";
		return nl;
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasCellularService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
}
