/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while Radio131536_PlaylistManager loads, expands and saves the playlist in the background and
 * reports back by local broadcasts. The playlist is either built straight from resource arrays in
 * onCreate or obtained from the manager. PlaylistManagerReceiver then installs it, hands it to the
 * service through syncServicePlaylist and redraws the list. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them. A track's context menu
 * can open a progress dialog whose preparation starts a background lookup, and the lookup's
 * callback swaps that dialog for a track info dialog. Setting a ringtone goes through a chain of
 * write-settings and storage permission checks before SetRingtoneService is started.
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

public class Radio131536 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// permission request codes, also used as pending ringtone request types
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. It is matched in onActivityResult, while
	 * codes 1 to 3 come back through onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog; preparing DIALOG_GETTING_TRACK_INFO
	 * is what starts a track info lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// context menu groups
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	/**
	 * Each context menu entry carries the track position as its item id, so onContextItemSelected
	 * reads the group to choose the action and the item id to choose the track.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_PLAY_CACHED = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_REMOVE_DOWNLOAD = 13;
	private static final int GROUP_START_TRACK = 14;
	private static final int GROUP_PLAY_TRACK = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Written to audioService.playerType and sent as the PLAYER_TYPE extra whenever this activity
	 * hands the service a playlist or starts playback.
	 */
	private static final int AUDIO_PLAYER_TYPE = 3;
	/**
	 * 24 hours in milliseconds (24 × 60 × 60 × 1000), passed as the maximum age when a saved
	 * playlist file is loaded; onCreate passes 0 instead while a track info dialog is pending.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
	/**
	 * The file name used by every load, save and expand request and by the load PendingIntent, so
	 * all of them refer to one saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio131536_playlist.json";

	private static boolean eventLoggingEnabled = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int controlsBackgroundColor;

	/**
	 * Last text put on the track title view. It is saved and restored across recreation and is
	 * compared with the no_track string when playback stops.
	 */
	private String statusText;

	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;

	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;

	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState captures it, onPrepareDialog
	 * restores it, and showTrackInfoDialog resets it to 0 for new content.
	 */
	int trackInfoScrollY;

	/**
	 * Contents of the track info dialog, filled by applyTrackInfo, read by onPrepareDialog and
	 * kept across recreation through the saved state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info lookup is in progress. When it is not null, onSaveInstanceState stores it
	 * and onCreate treats a track info dialog as pending.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose lookup failed with error code -1 or -3; isNewHtml returns false
	 * for it, so the next request skips the network lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through the manager rather than being built from resources. It
	 * gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Set in onCreate on a fresh launch that did not come from a notification; whichever of
	 * onServiceConnected or refreshList first has both playlist and service clears it after
	 * possibly starting track 0.
	 */
	private boolean autoPlayPending;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * True when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean progressStarted;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for playlists
	 * that go through the manager.
	 */
	private boolean needRefresh;

	/**
	 * True while the track info dialog is on screen, set in showTrackInfoDialog and cleared by the
	 * dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist shown in the list. It is replaced by the service's own instance when both
	 * describe the same playlist, and by the manager's playlist when a load or expand finishes.
	 */
	private Playlist playlist;

	private CacheSession cacheLoader;

	private SeekBar seekBar;

	private TextView timeCurrentView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * -1 means not yet set; onCreate fills it from AppUtils.getAppId, and it is later passed to
	 * AppUtils.getAppName for the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * Request type and track saved across the permission dialogs so the callbacks know what to
	 * set; -1 means nothing pending, and each path resets both fields when it finishes.
	 */
	private int pendingPermissionType = -1;

	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created once and then reused, so a new message replaces the text of the previous one instead
	 * of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Default tint for the control icons and text until applyThemeColors replaces it with a theme
	 * or swatch color.
	 */
	private int contentColor = 0xdfffffff;
	private int accentTint = contentColor;

	/**
	 * serviceBinding marks a bindService call that has not yet been unbound, and serviceBound
	 * marks a live connection. onStart binds only when both are false, and onStop unbinds when
	 * either is true.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	/**
	 * These flags decide both which context menu entries are added and whether their handlers act.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	private boolean shareVisible = true;

	private boolean textBlinkOn = false;

	/**
	 * Created on the thread that builds the activity; task callbacks post dialog changes through
	 * it so they run there.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the AutoPlayTrack launch extra, or -1. It takes precedence over
	 * autoPlayPending and is consumed once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs once the AudioService binding completes. It reconciles this activity's playlist with
	 * the one the service holds, updates the now-playing controls and carries out any pending
	 * auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service comes out of a reference on the binder and may be null, so every later
			// step here checks audioService before using it.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			isTimeTextEnabled();
			updateNowPlayingUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service already holds a non-empty playlist that is the same as ours, the
			// activity adopts the service's instance so both share one current index and state. If
			// the service holds nothing, it receives ours. A service busy with some other playlist
			// is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoStart(isCachingEnabled());
						isCachingEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoStart(isCachingEnabled());
				}
				isCachingEnabled();

				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// With && binding tighter than ||, this reads stopped, or paused on a different
				// playlist. For example, a service paused on this playlist gives false, so
				// auto-play does not override the user's pause.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isThisPlaylist;
				// An explicit track request wins over the plain auto-play flag. Both flags are
				// cleared so that refreshList does not start playback a second time.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is pointed at the shared cache file and the older
	 * per-activity cache file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio131536_cache.dat");
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
			isCachingEnabled();
		}
	};

	/**
	 * Each tick flips the visibility of the elapsed-time text; it is started while playback is
	 * paused and stopped on play, stop or onStop.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(textBlinkOn ? View.VISIBLE
						: View.INVISIBLE);
				textBlinkOn = !textBlinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar, when one exists, or else only the time text, from the service's
	 * position. It reposts itself every second while the service is playing. A position of -1 is
	 * shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentSeek = audioService.getPosition();
					if (currentSeek != -1) {
						seekBar.setProgress(currentSeek);
						setTimeText(TimeFormatter.format(currentSeek));
					} else {
						seekBar.setProgress(currentSeek);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				isTimeTextEnabled();
				int currentSeek = audioService.getPosition();
				if (currentSeek != -1) {
					setTimeText(TimeFormatter.format(currentSeek));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Fixed feature switches for this screen: the seek bar and caching are off, and the time text
	 * and now-playing text are on.
	 */
	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isTimeTextEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Builds "Title (Album, Artist, Year)" using only the parts present, adds the uri for
	 * shareable items, and wraps the result in the listening_to string. For example, title News
	 * with artist Ann and year 1999 gives "News (Ann, 1999)". With no title the uri alone is used,
	 * and with neither the result is empty.
	 */
	private String describeItem(AudioItem item) {
		String result = "";

		if (item != null) {
			String resultTitle = item.title;
			if (resultTitle != null && resultTitle.length() > 0) {
				String resultAlbum = item.album;
				boolean hasAlbum = resultAlbum != null && resultAlbum.length() > 0;

				String resultArtist = item.artist;
				boolean hasArtist = resultArtist != null && resultArtist.length() > 0;

				String resultYear = item.year;
				boolean hasYear = resultYear != null && resultYear.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					resultTitle += " (";
					if (hasAlbum) {
						resultTitle += resultAlbum;
						if (hasArtist) {
							resultTitle += ", " + resultArtist;
						}
						if (hasYear) {
							resultTitle += ", " + resultYear;
						}
					} else if (hasArtist) {
						resultTitle += resultArtist;
						if (hasYear) {
							resultTitle += ", " + resultYear;
						}
					} else if (hasYear) {
						resultTitle += resultYear;
					}
					resultTitle += ")";
				}
				if (item.isShareable()) {
					if (resultTitle.length() > 0) {
						resultTitle += " ";
					}
					resultTitle += item.uri;
				}

				result = resultTitle;
			} else if (item.uri != null && item.uri.length() > 0) {
				result = item.uri;
			}
		}
		// A non-empty description is wrapped in the listening_to text; an empty one stays empty.
		if (result.length() > 0) {
			result = getString(R.string.listening_to, result);
		}

		return result;
	}

	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE. If a rationale is due, the Yes
	 * button requests the permission using pendingPermissionType as the request code, and the
	 * answer arrives in onRequestPermissionsResult. Otherwise the permission is requested
	 * directly, or, when already granted, the sound is set at once and the pending fields are
	 * cleared.
	 */
	private void setRingtoneWithPermission(int requestType, int trackIndex) {
		pendingPermissionType = requestType;
		pendingPermissionTrack = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Yes and No share this listener, so which tells them apart; No
								// reaches the default case and drops the pending request.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio131536.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionType);
									break;
								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestType);
			return;
		}
		// Permission has already been granted
		switch (requestType) {
		case REQUEST_RINGTONE:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_NOTIFICATION:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_ALARM:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist file no older than maxAge. The answer
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the
	 * receiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent(
				"com.fenvetor.newjersey.Radio131536.PlaylistManager.action.LOAD", null,
				this,
				Radio131536_PlaylistManager.class);
		loadIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Called from a lookup callback. Task and item are cleared first so a later
	 * onSaveInstanceState does not store a finished lookup. The swap from progress dialog to info
	 * dialog is posted to the handler.
	 */
	private void showTrackInfoDialog(final AudioItem item,
			final StreamInfo info) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which can be
	 * different objects, and stores it under PLAYLIST_MODE so getShuffleMode and later playlist
	 * builds pick it up.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Sets the mode on the service and on the local playlist and stores it under REPEAT_MODE; a
	 * toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * When real stream info is present (compared by identity against StreamInfo.empty()), the
	 * title becomes the item title, a blank line and the song title, and the stream section lists
	 * status, listener counts and bitrate. Otherwise only the title is set. Artist, album and year
	 * are cleared, so onPrepareDialog hides those rows.
	 */
	private void applyTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when the service is playing this activity's playlist; in every
	 * other case the play button shows. The buttons are looked up lazily in case onCreate found
	 * none.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean thisIsPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(thisIsPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(thisIsPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a cache service or without a file name; otherwise checks the file at the cache
	 * service's path for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * True for any non-null uri other than the one whose last lookup failed.
	 */
	private boolean isNewHtml(String mediaUrl) {
		return mediaUrl != null && !mediaUrl.equals(lastBadHtml);
	}

	/**
	 * Records the request and asks the user to open the system write-settings screen for this
	 * package. The return is handled in onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which
	 * continues with setRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingPermissionType = requestType;
		pendingPermissionTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist equals the activity's old one, the new playlist is
				// handed over as it is. If the service's playlist is not the same playlist as the
				// new one, the method returns and the service keeps its own content. Otherwise the
				// service's current track is located in the new playlist: its index is kept if
				// that slot still holds the playing item, else the item is searched for, then its
				// uri. For example, a track playing at 3 that moved to 5 is found at 5.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state onto the new playlist so the list can show
				// it.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist at all, in which case the new one is
			// handed over unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
		}
	}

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
	 * -1 asks for the text color of the toolbar theme; any other value is taken as the swatch
	 * color. With -1 and no toolbar theme, contentColor keeps its previous value. The chosen color
	 * is then applied to the play, pause and stop icons and to the title and time text.
	 */
	private void applyThemeColors(int swatchBodyTextColor) {
		if (swatchBodyTextColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				swatchBodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				contentColor = swatchBodyTextColor;
			}
		} else {
			contentColor = swatchBodyTextColor;
		}
		accentTint = contentColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), contentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(contentColor);
		}
		TextView trackTime = (TextView) findViewById(R.id.time_current);
		if (trackTime != null) {
			trackTime.setTextColor(contentColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * a ringtone is refused on a device without telephony. Otherwise SetRingtoneService is started
	 * with the item, folder and type. A pending track of -1 fails the index check and shows the
	 * could-not-get-item message.
	 */
	private void setRingtone(int pos, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = (playlist.isValidIndex(pos) ? playlist
						.getItem(pos) : null);
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra(
								"com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view lazily, since onStop and the first update can both find it unset.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Moves the playlist cursor, takes the item from the adapter, and sends a play intent carrying
	 * the index; recyclerView must already be set by onCreate. trackTitleView is cleared so that
	 * updateNowPlayingUi fetches the new now-playing text. If the service is not yet bound, the
	 * play intent is also used to bind it, and the connection callback then updates the UI.
	 */
	private void playTrack(int trackPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackPosition);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = (adapter != null ? (AudioItem) adapter.getItem(trackPosition) : null);
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", trackPosition);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	/**
	 * statusText mirrors the view so the title survives recreation and can be compared on stop.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types used by this class are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a builder playlist with path, modes and id to the manager, then sends EXPAND with
	 * the resource arrays and asks for a save afterwards. The refresh animation runs until a
	 * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.fenvetor.newjersey.Radio131536.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio131536_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio131536/radio_playlist_515084_504518_131536";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio131536_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio131536_track_files);
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio131536_track_titles);
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio131536_track_descriptions);
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio131536_track_types);
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards swaps its playlist, restores the saved
	 * scroll position, and then consumes the auto-play flags using the same rule as
	 * onServiceConnected. That rule applies only once both playlist and service are known.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131536));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is private to this activity, unlike the file from getPrefs;
		// saveListPosition writes listIndex to the same store.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// Nothing to do when no auto-play is pending; the flag is already false.
					return;
				}
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * One shared preference file holds the shuffle and repeat modes, so these settings are shared
	 * by every screen that uses the same file name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenvetor.newjersey.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Priority is the stored PLAYLIST_MODE, then the local playlist, then the service, then
	 * SEQUENTIAL. valueOf throws if the stored name matches no mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (storedMode != null) {
			shuffle = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (shuffle == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Stores the first fully visible row, with -1 (no fully visible row) stored as 0, together
	 * with the player state and current track index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Does nothing without the time view; otherwise it stops the blinking and forces the text
	 * visible so it is not left hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkHandler != null && timeCurrentView != null) {
			blinkHandler.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE counts
	 * as no phone.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without a menu item yet, the request is remembered in progressStarted for
	 * onCreateOptionsMenu to replay.
	 */
	private void startRefreshAnimation() {
		boolean startProgress;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
		progressStarted = startProgress;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStarted = false;
	}

	/**
	 * Acts only when the service is on this playlist. The title is fetched only when
	 * trackTitleView is null, which playTrack and onStop arrange. Any queued progress tick is
	 * removed before a new one is posted, so only one ticker runs.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentSeek = audioService.getPosition();
				setTimeText(currentSeek != -1 ? TimeFormatter.format(currentSeek)
						: "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is published to the manager before SAVE is sent, because the save request
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent save = new Intent(
				"com.fenvetor.newjersey.Radio131536.PlaylistManager.action.SAVE", null, this,
				Radio131536_PlaylistManager.class);
		save.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio131536_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO,
						position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry also needs telephony, matching the check in setRingtone.
			if (ringtoneAllowed && isPhoneAvailable()) {
				menu.add(GROUP_RINGTONE,
						position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUP_NOTIFICATION,
						position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUP_ALARM, position,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE, position,
						Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio131536_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;

					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Play resumes at the playlist's current index, or 0 when there is no
					// playlist.
					playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE",
							AUDIO_PLAYER_TYPE);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// A missing repeat mode counts as OFF, and each press cycles OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries from this activity carry a track position as item id; -1 means the entry is not
		// a track entry, so it goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Remembers the track and shows the progress dialog; onPrepareDialog then starts the
		// lookup for gettingTrackItem.
		if (groupId == GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					track.type.isLiveStream();
					gettingTrackItem = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
		// A missing write-settings grant is requested first. Its result leads back to
		// setRingtoneWithPermission, which then checks storage.
		case GROUP_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_RINGTONE, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
				}
				return true;
			}
			break;
		case GROUP_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_NOTIFICATION, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
				}
				return true;
			}
			break;
		case GROUP_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(REQUEST_ALARM, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
				}
				return true;
			}
			break;
		case GROUP_SHARE:
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						String message = describeItem(track);
						// An empty description falls back to the listening_to text with the app
						// name.
						if (message.length() == 0) {
							message = getString(R.string.listening_to,
									AppUtils.getAppName(this, accentColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		case GROUP_PLAY_CACHED:
			// Builds a PLAY intent for AudioService and wraps it in a PendingIntent, so the cache
			// service can start playback once the download ends. A second PendingIntent lets the
			// service reload the saved playlist. Each gets its own request code from
			// RequestCodes.next, because PendingIntents that differ only in extras would otherwise
			// be treated as one.
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String itemTitle = track.title;
					Intent playIntent = new Intent(
							"com.fenvetor.newjersey.audio.action.PLAY",
							null, this,
							AudioService.class);
					playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX",
							Radio131536_PlaylistManager.getActionPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						playIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", itemTitle);
					}

					// lets the service reload the playlist when started from the download
					Intent playlistIntent = Radio131536_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILENAME);
					playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent != null) {
						// A bound cache service is called directly; otherwise the same download is
						// sent as an intent with AUTOPLAY and the PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false, true, pendingIntent);
						} else {
							Intent serviceIntent = new Intent(
									"com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		case GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.queueDownload(track.uri);
						return true;
					}
					Intent serviceIntent = new Intent(
							"com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", track.uri);
					serviceIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
					startService(serviceIntent);
					return true;
				}
			}
			break;
		case GROUP_REMOVE_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
					return true;
				}
			}
			break;
		// Both entries play the track; the break leads to the final return true.
		case GROUP_START_TRACK:
		case GROUP_PLAY_TRACK:
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case GROUP_PAUSE_TRACK:
			// Pause and stop act only on the track the service is currently playing from this
			// playlist.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
				audioService.playerType = AUDIO_PLAYER_TYPE;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
				return true;
			}
			break;
		case GROUP_STOP_TRACK:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
				audioService.playerType = AUDIO_PLAYER_TYPE;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				return true;
			}
			break;
		case GROUP_RESET_POSITION:
			// The current track is stopped first, then its saved progress is reset to 0 through
			// the cache service. Other tracks only have their progress reset, which needs the
			// cache service.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case GROUP_DELETE:
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(track.uri);
						return true;
					}
					Intent serviceIntent = new Intent(
							"com.fenvetor.newjersey.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", track.uri);
					startService(serviceIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Groups that break out land here and still report the item as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio131536_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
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

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAppId(this);
		}

		// True when a track info dialog or a lookup was active before recreation; the playlist is
		// then loaded with a maximum age of 0 instead of 24 hours.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play happens only on a fresh launch; recreation or a tap on a notification leaves
		// playback as it is.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already loading, for example after a recreation mid-load, no second
		// request is sent and the result arrives by broadcast. On a fresh start only the
		// expandable flag is recomputed, and a running expansion resumes its animation.
		if (!Radio131536_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio131536_track_types,
					R.array.Radio131536_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio131536/radio_playlist_515084_504518_131536";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Radio131536_track_files,
						R.array.Radio131536_track_titles,
						R.array.Radio131536_track_descriptions,
						R.array.Radio131536_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio131536_track_types,
						R.array.Radio131536_track_files);
			}
			if (Radio131536_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the toolbar theme's text color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();

		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling stops the lookup and removes the dialog so the next showDialog
					// builds a fresh one; this happens only when a task is present.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any lookup still running and drops the service reference before the activity
		// goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			String message = "";
			// Prefers the service's now-playing text unless it is the no_track placeholder, then
			// adds the uri of a shareable current item. Without a current track it describes the
			// playlist's current item, and an empty result falls back to the app name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeItem(playlist.getCurrentItem());
			}
			String shareText = message.length() == 0
					? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor))
					: message;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The shuffle entries report unhandled, so the superclass also sees them after the
			// mode changes.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause so refreshList can restore the scroll position later.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the text is laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = this.gettingTrackItem;
			if (item != null) {
				// Live streams use StreamInfoTask, unless the uri is the last failed one, in which
				// case empty info is shown at once.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						this.gettingTrackItem = item;
						StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
							// Error codes -1 and -3 record the uri so the next request for it
							// skips the network lookup.
							@Override public void onError(String url, int code) { if (code == -1 || code == -3) lastBadHtml = url; }
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfoDialog(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfoDialog(item, StreamInfo.empty());
					return;
				}
				this.gettingTrackItem = item;
				TrackInfoListener callback = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						showTrackInfoDialog(item, null);
					}
				};
				// Bundled assets are read through a file descriptor; other items go to
				// MetadataTask with their uri.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is the playlist folder plus the uri: folder f and uri
						// a.mp3 give f/a.mp3, and a null or empty folder gives a.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.gettingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				MetadataTask task = new MetadataTask(callback);
				trackInfoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// With no item, for example after a restore with nothing pending, the progress dialog
			// is simply dismissed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For manager-built playlists, an EXPANDED status re-runs the expansion and a SAVED status
		// reloads the file with the 24-hour limit.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio131536_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvetor.newjersey.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvetor.newjersey.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvetor.newjersey.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvetor.newjersey.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		updateNowPlayingUi();
	}

	/**
	 * Unbinding happens when the connection completed or is still pending.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving it.
		if (playlistExpandable && !Radio131536_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		stopBlinking();
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		// Dropping these view references makes the next update look the views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int solidBackgroundColor, int swatchBodyTextColor) {
		if (solidBackgroundColor != -1) {
			controlsBackgroundColor = solidBackgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(swatchBodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenvetor.newjersey.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both install the manager's current playlist with the default repeat
		 * mode and the stored shuffle mode, sync it to the service and redraw; LOADED also saves
		 * it. autoplayInProgress is computed before the swap: it is true when the service had no
		 * playlist or had the old one, and the service is then pointed at the new playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean autoplayInProgress = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist newPlaylist = Radio131536_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if (autoplayInProgress) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
					isSeekBarEnabled();
					isTimeTextEnabled();
					updateNowPlayingUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCachingEnabled();
				}
				return;
			}
			// No usable saved file, so the playlist is expanded from the resource arrays.
			if ("com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoplayInProgress = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Radio131536_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();

					if (autoplayInProgress) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
					isCachingEnabled();
				}
				stopRefreshAnimation();
				return;
			}
			if (!"com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.fenvetor.newjersey.Radio131536.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR broadcast is examined; ERROR_EXPANDING ends the refresh animation.
				String status = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored while the service is on another playlist. State changes drive the
		 * buttons, blinking and time text, and then the list is redrawn.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
				intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop, the title is cleared unless it already shows the no_track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					isSeekBarEnabled();
					isTimeTextEnabled();
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekTo = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTo);
					setTimeText(TimeFormatter.format(seekTo));
					return;
				}
				isTimeTextEnabled();
				int seekTo = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(seekTo));
				return;
			}
			if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String nowPlayingText = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. If the service is stopped and the title shows real
				// text, the new text is blanked instead; for example, a stop after a song leaves
				// the title empty rather than showing the song again.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// Only ERROR broadcasts carry a message; it replaces the title.
			if (!"com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean cacheModified = false;

			if (playlist != null && audioCacheService != null) {
				boolean cacheEnabled = NetworkState.isStorageAvailable();
				boolean autoDownload = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

					AudioItem serviceItem = (isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());

					int trackCount = playlist.size();
					// isCancelled is checked for every item, so cancelling in onStop ends the loop
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String url = item.uri;

							boolean isEqualToServiceItem = item.isSameAs(serviceItem);

							// validate downloads
							if (audioCacheService.isKnown(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									// With storage unavailable, no file counts as found, so every
									// downloaded item is marked not downloaded.
									boolean foundFile = cacheEnabled && cachedFileExists(cacheItem.fileName);
									if (!foundFile) {
										audioCacheService.setDownloaded(url, false);
										cacheModified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean foundFile = cacheEnabled && cachedFileExists(cacheItem.fileName);
									if (foundFile) {
										audioCacheService.setDownloaded(url, true);
									} else {
										audioCacheService.onItemStatusChanged(url, CacheItem.CacheState.NONE);
									}
									cacheModified = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isThisPlaylist || !isEqualToServiceItem)) {
									audioCacheService.onItemStatusChanged(url, CacheItem.CacheState.STOPPED);
									cacheModified = true;
								}
							}

							// validate plays
							if (isThisPlaylist && isEqualToServiceItem) {
								CacheItem.CacheState state = null;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								if (state != null) {
									audioCacheService.onItemStatusChanged(url, state);
									cacheModified = true;
								}
							}
						}
					}
				} else {
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String url = item.uri;

							// validate downloads
							if (audioCacheService.isKnown(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean foundFile = cacheEnabled && cachedFileExists(cacheItem.fileName);
									if (!foundFile) {
										audioCacheService.setDownloaded(url, false);
										cacheModified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean foundFile = cacheEnabled && cachedFileExists(cacheItem.fileName);
									if (foundFile) {
										audioCacheService.setDownloaded(url, true);
									} else {
										audioCacheService.onItemStatusChanged(url, CacheItem.CacheState.NONE);
									}
									cacheModified = true;
								}
							}
						}
					}
				}
			}

			return cacheModified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean cacheModified) {
			if (!isCancelled() && cacheModified && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
