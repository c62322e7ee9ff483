/*
 * Runs a radio playlist screen: it lists the playlist in a RecyclerView, binds AudioService in
 * onStart and unbinds it in onStop, and keeps the play/pause buttons, title and time text in step
 * with the service. Three LocalBroadcastManager receivers, alive between those same two calls,
 * carry the updates. An expandable playlist travels through Radio131546_PlaylistManager: its LOAD,
 * EXPAND and SAVE requests pass the playlist through a static loaded-playlist slot and report back
 * by broadcast; otherwise the playlist is built at once from resource arrays. Track context menus
 * set sounds after permission checks, share, drive the cache service, or fetch track info behind
 * dialog 3 before showing dialog 2.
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
 * Acts as the click listener for its own player buttons and, through refreshPlaylistView, as both
 * the row-click and the row-context-menu listener of the PlaylistAdapter it creates; the playlist,
 * audioService and pending fields below are shared by all of those callbacks.
 */
public class Radio131546 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean debugFlag = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Holds the last toolbar swatch color other than -1 from onToolbarSwatchReady, which also
	 * paints the music_controls layout with it.
	 */
	private int toolbarColor;

	/**
	 * Last value passed to setTrackTitle, kept even when the title view is missing; saved as
	 * StatusText and compared with the no_track string to decide whether stopping blanks the
	 * title.
	 */
	private String statusText;



	// Variables managing audio service connection and player state

	private AudioService audioService;

	/**
	 * Obtained in onCreate before any receiver is registered; onStart registers and onStop
	 * unregisters the three receivers below through it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null only while registered: onStart creates one only when the
	 * field is null, and onStop unregisters it and sets it back to null, so a stop/start pair
	 * never registers the same kind twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean cacheServiceBound;
	/**
	 * Set by cacheServiceConnection; while it is null, the download and delete commands fall back
	 * to starting AudioCacheService with an intent instead.
	 */
	private AudioCacheService audioCacheService;
	private CacheSession pendingCacheTask;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;



	// Variables managing activity state (also for onSaveInstance)

	private View trackInfoView;
	/**
	 * Vertical scroll offset of the dialog 2 scroll view: captured in onSaveInstanceState while
	 * the dialog shows, restored from the bundle with default 0, reapplied in onPrepareDialog and
	 * reset to 0 by showTrackInfo.
	 */
	int trackInfoScrollY;
	/**
	 * Field texts of dialog 2, filled by showTrackInfo and saved to and restored from the bundle
	 * so the dialog can be rebuilt after recreation; a null or empty value hides that field's
	 * heading, line and value views.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched: set before showDialog(3) and cleared by showTrackInfo, by
	 * a failed asset open, by cancelling dialog 3 and by onDestroy; a non-null value restored in
	 * onCreate counts as the info dialog being shown.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task; cancelled with interruption when dialog 3 is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask currentTask;

	/**
	 * URL of the last live stream whose StreamInfoTask reported error code -1 or -3; isHtmlChanged
	 * compares against it so that stream's info is not requested again, and it survives recreation
	 * as LastBad7Html.
	 */
	volatile String lastBad7Html;

	/**
	 * True when Playlist.isExpandable says the resource arrays need expanding; it decides whether
	 * onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; the first autoplay
	 * attempt, in onServiceConnected or refreshPlaylistView, clears it whether or not anything
	 * played.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when the instance is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before refreshMenuItem existed, so onCreateOptionsMenu
	 * can start it once the menu is built; saved as StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled; onPrepareDialog
	 * fills dialog 2 only while it is set.
	 */
	boolean showingTrackInfo;



	// Variables related to the playlist and player

	private Playlist playlist;

	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet read; onCreate fills it from AppUtils.getAppId, and it is passed to
	 * AppUtils.getAppName when fallback share text is built.
	 */
	int accentColor = -1;

	/**
	 * Pending values from onContextItemSelected while a permission request is in
	 * progress.
	 */
	private int pendingType = -1;
	/**
	 * Both hold -1 when nothing is pending. startSetRingtone also passes pendingType as the
	 * request code to requestPermissions, which is why onRequestPermissionsResult handles codes 1
	 * to 3.
	 */
	private int pendingIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;


	// Toast and theme colors

	private Toast toast = null;
	/**
	 * Color filter for the player buttons and text color for title and time, replaced by
	 * applyToolbarColors; themeColorAlt is derived from it as a tint.
	 */
	private int themeColor = 0xdfffffff;
	private int themeColorAlt = 0xdfffffff;
	/**
	 * serviceBinding is set when bindService is called and, like serviceBound, cleared only in
	 * onStop, so together they stop onStart and playTrack from binding twice; onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;


	// Settings managed by the activity class

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;


	// Blink state

	private boolean blinkVisible = false;


	// Handler used to post dialog updates to the main thread

	private final Handler handler = new Handler();


	// Other variables

	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none; consumed by the first autoplay
	 * attempt and reset to -1 whether or not playback started.
	 */
	private int autoPlayTrack = -1;


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}



	// Reload the banner ad after a delayed ad load

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the banner into contentAdLayout again once the superclass has handled the delayed
		// load.
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}



	// Callback to perform additional actions when the user presses the system Back button

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Callback that receives status and error messages from the AudioService, and
	 * updates the activity's controls (play/pause buttons, now-playing text, progress
	 * bar, etc).
	 */

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast while the service is busy with another playlist, so playback
		 * started elsewhere never changes this screen's controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action))
			{
				// Status message
				final String stateStr = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
				intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not the name of a
				// PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateStr))
				{
					case Stopped:
						// Player is stopped
						if (progressSeekBar == null)
							progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
						if (progressSeekBar != null)
							progressSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						// The blinker may have left the time text invisible, so the view is forced
						// visible after the blinker stops; the same pair is repeated for Preparing
						// and Playing.
						if (blinkController != null && currentTimeView != null)
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it currently shows the no_track
						// text, which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Preparing:
						// Player is being prepared
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						// Buttons switch to the playing layout during preparation already, so
						// pause is offered at once.
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null)
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressSeekBar != null)
							progressSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// Player is playing
						updatePlaybackUi();
						// updatePlaybackUi above has refreshed the time and restarted the
						// once-per-second progress updater.
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null)
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Player is paused
						updatePlayPauseButtons(false);
						// While paused, the blinker keeps toggling the time text's visibility
						// until a later state stops it.
						if (blinkController != null)
							blinkController.start();
						break;
				}

				// Rows are redrawn after every state change so the playlist shows the new state;
				// recyclerView must already exist, as it does after onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action))
			{
				// Current playback position has changed
				if (progressSeekBar != null)
				{
					// Both branches show the position as time text; only this one can move the
					// seek bar, which is null until first looked up and again after onStop.
					int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}

			else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Text to display representing the currently playing track has changed
				String nowPlayingText = intent.getStringExtra(
					"com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");

				// A null or empty text becomes no_track; otherwise, when the service is stopped
				// and the title is not already no_track, the new text is replaced by an empty
				// title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);

				else if (audioService != null && audioService.getState() ==
					AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(
					getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}

			else if ("com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.fenvetor.newjersey.broadcast.ERROR".equals(action))
			{
				// Error messages like "Unable to connect"
				String errorMessage = intent.getStringExtra(
					"com.fenvetor.newjersey.extra.ERROR_MESSAGE");
				// A missing message leaves the title unchanged.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}

			else if ("com.fenvetor.newjersey.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The autoPlay test runs before playlist is replaced, so it compares the service's
			// playlist with the one this screen held until now; a true result only hands the new
			// playlist to the service and does not start playback.
			if ("com.fenvetor.newjersey.Radio131546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Get the playlist that has just been loaded, and pass it to the player if
				// the player has no playlist or is playing this one
				boolean autoPlay = (audioService != null) && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				// Repeat is always reset to OFF here, while shuffle comes from getPlaylistMode,
				// which prefers the saved preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager passes the playlist through this static slot, not through the
				// broadcast extras.
				Playlist loadedPlaylist = Radio131546_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service's current track is copied into the new playlist
					// first, the list is then redrawn with it, and then the playlist is written
					// back through the manager.
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					savePlaylist();

					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						// The same player type value 3 is set wherever this activity gives the
						// service a playlist.
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Start blinker now if the player is paused
					if ((audioService != null) && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused
							&& blinkController != null)
							blinkController.start();
					}
				}
			}

			else if ("com.fenvetor.newjersey.Radio131546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand (generate) the playlist if we have not previously done so
				expandPlaylist();
			}

			else if ("com.fenvetor.newjersey.Radio131546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Get the playlist that has just been generated, and pass it to the player if
				// the player has no playlist or is playing this one
				boolean autoPlay = (audioService != null) && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				// Same handover as for a loaded playlist, but without savePlaylist, since
				// expandPlaylist already asks the manager to save after expanding; the refresh
				// animation stops even when no playlist was delivered.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio131546_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();

					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}

			else if ("com.fenvetor.newjersey.Radio131546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.fenvetor.newjersey.Radio131546.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra key uses a different prefix from the action, and valueOf throws
				// on an unknown name. Only an expansion error stops the refresh animation.
				String statusStr = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}


	private final ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder serviceBinder)
		{
			// Get the reference to the service object
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
			// serviceBinding is not cleared here; onStop clears both flags together.
			serviceBound = true;

			// Refreshes the controls only if the service is already playing this playlist.
			updatePlaybackUi();

			// Start blinker now if the player is paused
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused
					&& blinkController != null)
					blinkController.start();
			}

			// Check if we were specified a playlist. If so, pass it to the player
			if (playlist == null || audioService == null)
				return;

			// Without a playlist yet, the method has returned above, and the PlaylistManager
			// broadcasts hand the playlist over later.
			Playlist playingPlaylist = audioService.getPlaylist();
			// If the service holds a non-empty copy of this same playlist, the activity adopts the
			// service's instance, so both share one current index and state; a different non-empty
			// playlist is left alone. Only an empty or missing service playlist is replaced, with
			// autostart off.
			if (playingPlaylist != null && playingPlaylist.size() != 0)
			{
				if (playlist.isSameAs(playingPlaylist))
				{
					playlist = playingPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playingPlaylist);
				}
			}

			else
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
			}

			// Start playing requested track
			boolean canAutoPlay = audioService.isStopped() || audioService.isPaused()
				&& !playlist.isSameAs(audioService.getPlaylist());
			// In canAutoPlay, && binds tighter than ||, so autoplay is allowed when the service is
			// stopped, or paused on a different playlist; paused on this playlist gives false, and
			// the paused track is not restarted. An explicit track from the intent wins over
			// autoPlayOnStart, and both are consumed after one attempt even when autoplay was not
			// allowed.
			if (autoPlayTrack >= 0)
			{
				if (canAutoPlay)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				if (canAutoPlay)
					playTrack(0);
				autoPlayOnStart = false;
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			serviceBound = false;
		}
	};


	private final ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder serviceBinder)
		{
			// Get the reference to the service object
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
			// Selects audio_cache.dat on every connection and then hands this activity's own cache
			// file name to mergeAndDelete.
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio131546_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheServiceBound = false;
			// Any pending cache session is dropped together with the connection.
			pendingCacheTask = null;
		}
	};



	// Animation handler used to make the current time digits blink
	// while the player is paused

	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time text between visible and invisible; stopping the timer does
			// not restore visibility, so callers set the view visible themselves.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});



	/**
	 * Shows the service position and reposts itself after 1000 ms only while the service is
	 * playing, so the loop ends by itself when playback stops or pauses. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			// Reposts on whichever view it updates; onStop removes it through currentTimeView.
			if (progressSeekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					progressSeekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					progressSeekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					progressSeekBar.postDelayed(this, 1000);
			}

			else
			{
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTimeText(TimeFormatter.format(position));
				else
					setCurrentTimeText("0:00");

				if (audioService.isPlaying())
					currentTimeView.postDelayed(this, 1000);
			}
		}
	};



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes from requestWriteSettingsPermission. The result code is not
		// consulted; canWriteSettings is checked again instead, and a still-missing permission
		// drops the pending request.
		switch (requestCode)
		{
			// Request to get the WRITE_SETTINGS permission (for ringtones)
			case 50:
				if (canWriteSettings())
				{
					if (pendingType != -1 && pendingIndex != -1)
						startSetRingtone(pendingType, pendingIndex);
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}



	// Callback to indicate when a track in the playlist is selected by the user

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
			return;

		playTrack(index);

		buildEventName();
		getActivityTitleForAnalytics();
	}


	// Callback to create a context menu to apply to the track row clicked with long press

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Each entry carries the track index as its item id and the command as its group id, which
		// onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
		// invalid index adds nothing.
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(
						6,
						index,
						Menu.NONE,
						R.string.audio_context_menu_track_info
					);
				}
				else
				{
					// With no item, the header falls back to a generic title, but the sound and
					// share entries are still added.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry needs a phone-capable device; hasTelephony also returns true
				// when no TelephonyManager is available.
				if (ringtoneAllowed && hasTelephony())
				{
					menu.add(
						1,
						index,
						Menu.NONE,
						R.string.audio_context_menu_ringtone
					);
				}

				if (notificationAllowed)
				{
					menu.add(
						2,
						index,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound
					);
				}

				if (alarmAllowed)
				{
					menu.add(
						3,
						index,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound
					);
				}

				if (shareAllowed)
				{
					menu.add(
						4,
						index,
						Menu.NONE,
						R.string.audio_context_menu_share
					);
				}
			}
		}
	}


	// Handle clicks on the player control buttons

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			// Play hands the service this playlist first, replacing whatever it held, then asks it
			// to play the playlist's current index, or 0 with no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist, it moves tracks itself; otherwise only the
			// local current index moves and the rows are redrawn, and with no playlist a toast
			// explains why.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// SEQUENTIAL turns into SHUFFLE; any other mode, SHUFFLE included, turns into
			// SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// A null playlist or null mode counts as OFF, and each click advances OFF to ONE_TRACK
			// to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
				playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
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
		}
	}


	// Callback that handles the commands chosen from a track's context menu

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Entries from onCreateTrackContextMenu carry the track index as item id, so -1 marks an
		// item this screen did not create.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		// Track info
		if (groupId == 6)
		{
			// Track info only records the item and opens dialog 3; onPrepareDialog starts the
			// matching info task.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			// Groups 1 to 3 set a sound at once when settings can be written; otherwise the type
			// and index are kept pending while the user is sent to the write-settings screen, and
			// onActivityResult resumes them.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						startSetRingtone(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				return true;

			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						startSetRingtone(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				return true;

			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						startSetRingtone(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				return true;

			case 4:
				if (shareAllowed)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// An empty text, for example for an item with neither title nor URI,
							// falls back to listening_to with the app name.
							String listeningToText = buildListeningText(audioItem);
							if (listeningToText.length() == 0)
								listeningToText = getString(R.string.listening_to,
									AppUtils.getAppName(this, accentColor));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				return true;

			// Download the track and play it when finished
			case 11:
				// The play intent is fired once the cache service finishes the download. It names
				// the track index, playlist id, manager action prefix and title, and carries a
				// second PendingIntent holding the manager's load request for
				// Radio131546_playlist.json.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Both PendingIntents take fresh request codes from RequestCodes.next():
						// extras do not count in PendingIntent matching, so reusing one code for
						// the same action and component would return the earlier PendingIntent
						// with its old extras under flags 0.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID",
								currentPlaylist.id);
						playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX",
							Radio131546_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", title);
						Intent loadIntent = Radio131546_PlaylistManager.createLoadIntent(this,
							"Radio131546_playlist.json");
						playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service takes the download directly; otherwise the service
						// is started with the same URI, autoplay flag and play intent as extras.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT",
								pendingPlayIntent);
							startService(downloadIntent);
						}

						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			// Download the track
			case 12:
				// Queues the download without autoplay; like case 11, it skips live streams and
				// items that are not downloadable.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				return true;

			// Cancel the download
			case 13:
				// Cancelling needs the bound cache service; without it, nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				return true;

			// Play the track
			case 14:
			case 15:
				playTrack(index);
				buildEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause the track
			case 16:
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track.
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;

			// Stop the track
			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;

			// Stop the track if it is playing and reset its cache progress
			case 18:
				// Resets cache progress to 0, stopping playback first when the row is this
				// playlist's current track. Rows are redrawn only if something changed, which
				// needs the cache service unless the stop branch ran.
				if (audioService != null && playlist != null)
				{
					boolean updated = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						updated = true;
					}

					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;

			// Delete the cached file
			case 19:
				// Deletes through the bound cache service if present, else by starting the service
				// with the DELETE action.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}


	// Create the player controls and the playlist view, and restore the saved state

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// localBroadcastManager is fetched here because onStart, which always follows onCreate,
		// registers the receivers through it.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Radio131546_activity_title);

		// Create player buttons
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// NO_ID lets the inflated layout root keep its own id instead of taking the stub's id;
			// a null inflate result hides the stub.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View containerView = controlsStub.inflate();
			if (containerView == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Initialize the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Maximum age of the saved playlist, in milliseconds
		long playlistUpdateAgeLimitMillis = 86400000L;

		if (accentColor == -1)
			accentColor = AppUtils.getAppId(this);

		// Attempt to get bundled settings
		boolean expandForUri = false;
		boolean trackInfoShown = false;
		// The 86400000 ms limit above is 24 hours. A restored bundle supplies the dialog 2 fields,
		// the status text and the refresh flags, and a restored pending info item counts as the
		// info dialog being shown.
		if (savedInstanceState != null)
		{
			trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoShown;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoShown = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// The refresh flags are restored before the menu is built, so onCreateOptionsMenu can
			// resume the animation.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check if we have been passed any additional data from the intent
		Intent intent = getIntent();
		if (intent != null)
		{
			// autoPlayTrack -1 and expandForUri false are the defaults when the extras are absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			expandForUri = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay on start is wanted only for a fresh launch: not after recreation, and not when
		// opened from a notification.
		autoPlayOnStart = savedInstanceState == null && !expandForUri;


		// Load or build the playlist unless the playlist manager is already working on it

		if (!Radio131546_PlaylistManager.isLoadingOrExpanding(this))
		{
			// See if the playlist needs expansion
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio131546_track_types, R.array.Radio131546_track_files);

			// If expandable, load the saved playlist and rely on the broadcasts to
			// receive it. Otherwise, prepare it immediately.
			if (playlistExpandable)
			{
				// An expandable playlist is only requested here; PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED delivers the result later, so playlist stays null until
				// then.
				needRefresh = true;

				// Load the saved playlist regardless of its age if the track info
				// dialog is being restored
				if (showingTrackInfo || trackInfoShown)
					playlistUpdateAgeLimitMillis = 0;

				loadPlaylist(playlistUpdateAgeLimitMillis);
			}
			else
			{
				// Build the playlist from the resources and refresh playlist view
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// The path and the class-name id match those expandPlaylist uses, and the id is
				// what context command 11 passes as PLAYLIST_ID.
				playlistBuilder.path = "Radio131546/radio_playlist_515084_504518_131546";
				playlistBuilder = playlistBuilder.addTracks(
					this,
					R.array.Radio131546_track_files,
					R.array.Radio131546_track_titles,
					R.array.Radio131546_track_descriptions,
					R.array.Radio131546_track_types
				);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getPlaylistMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.id = this.getClass().getName();
				playlist = playlistBuilder.build();

				// Building is synchronous here, so the list can be shown and autoplay tried at
				// once.
				refreshPlaylistView();
			}
		}

		// Playlist is being loaded or expanded by the manager.
		// Restore from state and manually start the animation if we are expanding it.
		else
		{
			// When the activity is recreated, playlistExpandable and needRefresh already came from
			// the bundle; a fresh start computes them here.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio131546_track_types, R.array.Radio131546_track_files);
				needRefresh = playlistExpandable;
			}
			// Before the menu exists, this only sets refreshSpinning, and onCreateOptionsMenu
			// starts the animation later.
			if (Radio131546_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the banner ad
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get and keep the orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Apply theme colors
		applyToolbarColors(-1);
	}


	// Callback to create the requested dialog.
	// Display the dialog that is used for TrackInfo.
	// The content is updated when the onPrepareDialog callback is invoked.

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 3 is the indeterminate progress shown while track info loads; dialog 2 shows the
		// result built from the trackInfo fields.
		Dialog dialog = null;

		switch (id)
		{
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling while a task runs stops the task, clears the pending item and
						// removes dialog 3 so it is created anew next time; with no task running,
						// cancel only dismisses it.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = dialogBuilder.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// Clearing the flag keeps the dialog from being rebuilt after
							// recreation and makes onPrepareDialog skip filling it.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}

					})
					.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	// Create and add the Options menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// While share is visible, the item always sits in the action bar with the share icon;
		// otherwise it is removed.
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable playlists; if an animation was requested
		// before the menu existed, it starts now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	// Cancel the running track info task and release the service reference

	@Override
	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		// The pending item is dropped even when no task runs, and audioService is released here
		// rather than in onStop.
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}


	// Callback that receives notifications on items chosen by the user from the
	// Options menu below the Action Bar.

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// result tells whether this screen handled the item; only while it stays false is the
		// superclass asked.
		boolean result = false;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		switch (item.getItemId())
		{
			// This entry always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			// Repeat entries need a playlist; with none, result stays false and the superclass
			// gets the item.
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;

			// Shuffle entries change the mode but leave result false, so the superclass also
			// receives the item.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;


			case R.id.refresh:
			{
				// The list position is saved before expansion, so refreshPlaylistView can scroll
				// back to it when the new playlist arrives.
				savePlaybackState();

				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case R.id.share:
			{
				// Share from media player
				String listeningToText = "";
				// Share text comes from the service's current track, whatever playlist it belongs
				// to: listening_to with the now-playing text unless that is empty or no_track,
				// then the item URI when shareable. For now-playing Jazz and shareable URI U, the
				// text is listening_to(Jazz), a space, then U. Without a current track,
				// buildListeningText works on this playlist's current item.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String currentTrackTitle = audioService.getNowPlayingText();
					if (currentTrackTitle != null && currentTrackTitle.length() > 0)
					{
						if (!currentTrackTitle.equals(getString(R.string.no_track)))
							listeningToText = getString(R.string.listening_to, currentTrackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (listeningToText.length() > 0)
							listeningToText += " ";
						listeningToText += currentItem.uri;
					}
				}

				// Share from playlist
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					listeningToText = buildListeningText(playlist.getCurrentItem());

				// Any empty result falls back to listening_to with the app name, so a share always
				// has text.
				if (listeningToText.length() == 0)
					listeningToText = getString(
						R.string.listening_to,
						AppUtils.getAppName(this, accentColor)
					);

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				startActivity(shareIntent);
				result = true;
				break;
			}


			// Stop counts as handled even without a bound service.
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				result = true;
				break;
		}

		if (!result)
		{
			boolean superResult = super.onOptionsItemSelected(item);
			if (superResult)
				return true;
		}
		return result;
	}


	// Save the list state before pausing

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save the list position, player state and current track
		savePlaybackState();
		retainingInstance = false;
	}


	// Set or update the dialog content

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 3:
				// Only a pending item starts a fetch. Live streams are queried with StreamInfoTask
				// unless their URL matches lastBad7Html, in which case empty info is shown at
				// once; other items read metadata from the bundled asset or from the URL.
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isHtmlChanged(item.uri))
						{
							pendingTrackItem = item;
							StreamInfoTask.Callback listener = new StreamInfoTask.Callback()
							{
								// Error codes -1 and -3 record the URL, so the next info request
								// for that stream skips the query.
								@Override public void onError(String url, int code) { if (code == -1 || code == -3) lastBad7Html = url; }
								@Override
								public void onStreamInfo(StreamInfo streamInfo)
								{
									showTrackInfo(item, streamInfo);
								}
							};

							StreamInfoTask task = new StreamInfoTask(listener);
							currentTask = task;
							task.execute(item.uri);

						}
						else
							showTrackInfo(item, StreamInfo.empty());
					}

					else
					{
						pendingTrackItem = item;
						// The listener passes null stream info, so dialog 2 shows the item's own
						// title and description.
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo streamInfo)
							{
								showTrackInfo(item, null);

							}
						};

						// Read the metadata from the asset file for bundled tracks,
						// otherwise from the URL
						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							currentTask = assetInfoTask;

							try
							{
								// Asset names resolve inside the playlist folder when it is set:
								// folder Radio131546 and uri a.mp3 open Radio131546/a.mp3.
								String url = item.uri;
								String assetPath = playlist != null ? playlist.folder : null;
								if (assetPath != null && !"".equals(assetPath))
									url = assetPath + "/" + url;
								AssetFileDescriptor afd = getAssets().openFd(url);
								assetInfoTask.execute(afd);
							}
							catch (IOException ioe)
							{
								// A failed open ends the request: task and item are cleared, and
								// dialog 3 is removed in a posted Runnable that runs after
								// onPrepareDialog has returned.
								ioe.printStackTrace();
								currentTask = null;
								pendingTrackItem = null;

								// Close the progress dialog
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							MetadataTask task = new MetadataTask(listener);
							currentTask = task;
							task.execute(item.uri);
						}
					}
				}

				// No item to get info for: close the dialog
				else
				{
					// Without a pending item, for example when the fetch was dropped before
					// recreation, dialog 3 is removed as soon as this callback returns.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;

			case 2:
				// Dialog 2 is filled only while showingTrackInfo is set; the title falls back to
				// track_has_no_title, and every other field hides its heading, line and value when
				// empty.
				if (!showingTrackInfo || trackInfoView == null)
					return;

				TextView tv;

				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Get heading, line and value views for Artist, and hide them if the
				// value is empty.
				View commonArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View commonArtistLineView = trackInfoView.findViewById(R.id.artist_line);
				View commonArtistView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (commonArtistHeadingView != null)
						commonArtistHeadingView.setVisibility(View.VISIBLE);
					if (commonArtistLineView != null)
						commonArtistLineView.setVisibility(View.VISIBLE);
					if (commonArtistView != null)
					{
						tv = (TextView)commonArtistView;
						tv.setText(trackInfoArtist);
						commonArtistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (commonArtistHeadingView != null)
						commonArtistHeadingView.setVisibility(View.GONE);
					if (commonArtistLineView != null)
						commonArtistLineView.setVisibility(View.GONE);
					if (commonArtistView != null)
						commonArtistView.setVisibility(View.GONE);
				}

				// Get heading, line and value views for Album, and hide them if the
				// value is empty.
				View commonAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View commonAlbumLineView = trackInfoView.findViewById(R.id.album_line);
				View commonAlbumView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (commonAlbumHeadingView != null)
						commonAlbumHeadingView.setVisibility(View.VISIBLE);
					if (commonAlbumLineView != null)
						commonAlbumLineView.setVisibility(View.VISIBLE);
					if (commonAlbumView != null)
					{
						tv = (TextView)commonAlbumView;
						tv.setText(trackInfoAlbum);
						commonAlbumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (commonAlbumHeadingView != null)
						commonAlbumHeadingView.setVisibility(View.GONE);
					if (commonAlbumLineView != null)
						commonAlbumLineView.setVisibility(View.GONE);
					if (commonAlbumView != null)
						commonAlbumView.setVisibility(View.GONE);
				}

				// Get heading, line and value views for Year, and hide them if the
				// value is empty.
				View commonYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View commonYearLineView = trackInfoView.findViewById(R.id.year_line);
				View commonYearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (commonYearHeadingView != null)
						commonYearHeadingView.setVisibility(View.VISIBLE);
					if (commonYearLineView != null)
						commonYearLineView.setVisibility(View.VISIBLE);
					if (commonYearView != null)
					{
						tv = (TextView)commonYearView;
						tv.setText(trackInfoYear);
						commonYearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (commonYearHeadingView != null)
						commonYearHeadingView.setVisibility(View.GONE);
					if (commonYearLineView != null)
						commonYearLineView.setVisibility(View.GONE);
					if (commonYearView != null)
						commonYearView.setVisibility(View.GONE);
				}

				// Get heading, line and value views for Shoutcast metadata, and hide them
				// if the value is empty.
				View commonShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View commonShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				View commonShoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (commonShoutcastHeadingView != null)
						commonShoutcastHeadingView.setVisibility(View.VISIBLE);
					if (commonShoutcastLineView != null)
						commonShoutcastLineView.setVisibility(View.VISIBLE);
					if (commonShoutcastView != null)
					{
						tv = (TextView)commonShoutcastView;
						tv.setText(trackInfoShoutcast);
						commonShoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (commonShoutcastHeadingView != null)
						commonShoutcastHeadingView.setVisibility(View.GONE);
					if (commonShoutcastLineView != null)
						commonShoutcastLineView.setVisibility(View.GONE);
					if (commonShoutcastView != null)
						commonShoutcastView.setVisibility(View.GONE);
				}

				// Get heading, line and value views for Description, and hide them if the
				// value is empty.
				View commonDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View commonDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
				View commonDescriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (commonDescriptionHeadingView != null)
						commonDescriptionHeadingView.setVisibility(View.VISIBLE);
					if (commonDescriptionLineView != null)
						commonDescriptionLineView.setVisibility(View.VISIBLE);
					if (commonDescriptionView != null)
					{
						tv = (TextView)commonDescriptionView;
						tv.setText(trackInfoDescription);
						commonDescriptionView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted Runnable, after the text
						// has been laid out; it is restored only when a description is shown.
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
							sv.post(new Runnable()
							{
								@Override
								public void run()
								{
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (commonDescriptionHeadingView != null)
						commonDescriptionHeadingView.setVisibility(View.GONE);
					if (commonDescriptionLineView != null)
						commonDescriptionLineView.setVisibility(View.GONE);
					if (commonDescriptionView != null)
						commonDescriptionView.setVisibility(View.GONE);
				}
				break;

		}
	}


	// Handle changes in options menu items contents (mostly title)

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the pendingType values passed by startSetRingtone, and alarm type 3
		// becomes sound type 4 as it does there. pendingIndex is read before both pending fields
		// are reset at the end, which happens for every request code and result.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}


	// Reload or re-expand the playlist when the activity restarts

	@Override
	protected void onRestart()
	{
		// Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED
		// status reloads the file with the 24-hour limit, and any other status leaves the playlist
		// alone.
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Radio131546_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}


	// Callback to restore instance state bundles

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	// Callback to restore state when returning to the activity

	@Override
	protected void onResume()
	{
		super.onResume();
	}


	// Remember that the instance is being retained across a configuration change

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	// Callback to save activity state before it's destroyed

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending info item is saved so that onCreate can treat the info dialog as shown and
		// load the playlist regardless of age.
		AudioItem pendingItem = pendingTrackItem;
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while dialog 2 shows; otherwise no TrackInfoScrollY is
		// written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	// Callback to bind the player service and register the broadcast receivers

	@Override
	protected void onStart()
	{
		super.onStart();

		// When starting the activity, make sure we have the current player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the player service
		if (!serviceBound && !serviceBinding)
		{
			// Binding starts only when the activity is neither bound nor binding;
			// onServiceConnected then fills audioService and hands over the playlist.
			serviceBinding = true;
			Intent intent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Set the playback service action filters for player updates we want to receive
		// in this activity
		if (audioServiceReceiver == null)
		{
			// The receivers subscribe through LocalBroadcastManager, so only broadcasts sent
			// inside this app reach them.
			IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.newjersey.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.newjersey.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.newjersey.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Set the action filters for SetRingtoneService broadcasts we want to receive
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Set the action filters for PlaylistManager update broadcasts we want to receive
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.Radio131546.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.newjersey.Radio131546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.newjersey.Radio131546.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.newjersey.Radio131546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.newjersey.Radio131546.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Update the progress bar and time text
		updatePlaybackUi();
	}


	// Callback to save the playlist and unbind the player service

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding; expansions started
		// by expandPlaylist save on their own.
		if (playlistExpandable)
		{
			// Save the playlist unless the playlist manager is already saving or
			// expanding it
			if (!Radio131546_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}


		// Cancel all async tasks
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in progress, so a connection requested in onStart or
		// playTrack is released too.
		if (serviceBound || serviceBinding)
		{
			this.unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blinker and progress updates stop while the screen is hidden, and the time text is
		// left visible for the next start.
		if (blinkController != null)
			blinkController.stop();
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Dropping these views makes the next setTrackTitle look the title up again and lets
		// updatePlaybackUi reset the title from the service; POSITION_CHANGED has no seek bar
		// until the Stopped state looks it up.
		trackTitleView = null;
		progressSeekBar = null;
		stopRefreshAnimation();
	}


	// Callback used to apply theme colors obtained from the toolbar

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor)
	{
		// A toolbar color of -1 keeps the previous color and background; the swatch color then
		// decides the control colors.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout p = (LinearLayout)findViewById(R.id.music_controls);
			if (p != null)
				p.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarColors(swatchColor);
	}


	// Helper method used to build the message to share, for context menu and options
	// menu sharing.


	private String buildListeningText(AudioItem item)
	{
		// Item title "Song", artist "A", empty album and extra "1999" give "Song (A, 1999)". A
		// streamed item then gets a space and its URL added. With no title the URL alone is used
		// and not appended again. A non-empty result is formatted through listening_to; an empty
		// one is returned as is.
		String currentTrackTitle = "";

		if (item != null)
		{
			currentTrackTitle = item.title;
			if (currentTrackTitle == null || currentTrackTitle.length() <= 0)
			{
				String defaultString = item.uri;
				if (defaultString == null || defaultString.length() <= 0)
					currentTrackTitle = "";
				else
					currentTrackTitle = item.uri;
			}
			else
			{
				// Build detailed audio track title including artist,
				// album and year in parentheses
				String currentTrackArtist = item.artist;
				String currentTrackAlbum = item.album;
				String currentTrackYear = item.year;
				boolean hasArtist =
					(currentTrackArtist != null &&
						currentTrackArtist.length() > 0);
				boolean hasAlbum =
					(currentTrackAlbum != null &&
						currentTrackAlbum.length() > 0);
				boolean hasYear =
					(currentTrackYear != null &&
						currentTrackYear.length() > 0);

				// "TrackTitle"
				if (hasArtist || hasAlbum || hasYear)
				{
					// " ("
					currentTrackTitle += " (";

					// "ArtistName"
					if (hasArtist)
					{
						currentTrackTitle += currentTrackArtist;

						// "ArtistName, AlbumName"
						if (hasAlbum)
							currentTrackTitle += ", " + currentTrackAlbum;

						// "ArtistName, AlbumName, Year"
						if (hasYear)
							currentTrackTitle += ", " + currentTrackYear;
					}

					// "AlbumName"
					else if (hasAlbum)
					{
						currentTrackTitle += currentTrackAlbum;

						// "AlbumName, Year"
						if (hasYear)
							currentTrackTitle += ", " + currentTrackYear;
					}

					// "Year"
					else if (hasYear)
						currentTrackTitle += currentTrackYear;

					// "TrackTitle (ArtistName, AlbumName, Year)"
					// "TrackTitle (ArtistName, Year)"
					// "TrackTitle (AlbumName, Year)"
					// "TrackTitle (Year)"
					currentTrackTitle += ")";
				}

				// Append the stream URL
				if (item.isShareable())
				{
					if (currentTrackTitle.length() <= 0)
						currentTrackTitle = item.uri;
					else
						currentTrackTitle += " " + item.uri;
				}
			}
		}

		return currentTrackTitle.length() > 0 ? getString(R.string.listening_to, currentTrackTitle) : "";
	}



	// Helper methods that keep track of pending ringtone setting operations

	/**
	 * Checks the storage permission and sets the selected track as ringtone, notification
	 * sound or alarm sound.
	 *
	 * @param type request type: 1 ringtone, 2 notification sound, 3 alarm sound
	 */
	private void startSetRingtone(int type, int position)
	{
		// The pending fields are stored first, because the permission dialog and
		// onRequestPermissionsResult read them later.
		pendingType = type;
		pendingIndex = position;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending type, 1 to 3, which
									// onRequestPermissionsResult maps back to a sound type.
									ActivityCompat.requestPermissions(Radio131546.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingIndex = -1;
									break;

								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
			return;
		}
		// With storage permission already granted, the sound is set now; context-menu type 3 maps
		// to sound type 4, which getRingtoneTypeName names as the alarm sound.
		switch (type)
		{
			case 1:
				setRingtoneFromTrack(position, 1);
				break;

			case 2:
				setRingtoneFromTrack(position, 2);
				break;

			case 3:
				setRingtoneFromTrack(position, 4);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}


	// Helper methods to perform various common operations

	private void applyToolbarColors(int themeColorFromDrawable)
	{
		// -1 reads the text color of the toolbar theme and keeps the previous themeColor when no
		// theme is set; any other value is used as is. themeColorAlt is the theme's tint of that
		// color, or themeColor itself without a theme.
		if (themeColorFromDrawable == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		}
		else
			themeColor = themeColorFromDrawable;

		themeColorAlt = themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			themeColorAlt = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);

		// Set colors on in-layout ImageButton controls as well
		ImageView imageView;

		// Only play, pause, stop, title and current time take themeColor here.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(themeColor);

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(themeColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}


	private void expandPlaylist()
	{
		// Have the playlist manager expand the playlist from the resources and save it
		String action = "com.fenvetor.newjersey.Radio131546.PlaylistManager.action.EXPAND";
		// The playlist placed in the manager's static slot has path, modes and id but no tracks
		// added; the manager receives the four resource array ids and is told to save
		// Radio131546_playlist.json after expanding. PLAYLIST_EXPANDED then delivers the result.
		Intent playlistManagerIntent = new Intent(action, null,
			getApplicationContext(), Radio131546_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Radio131546/radio_playlist_515084_504518_131546";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = this.getClass().getName();
		Radio131546_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

		playlistManagerIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio131546_track_files);
		playlistManagerIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio131546_track_titles);
		playlistManagerIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio131546_track_descriptions);
		playlistManagerIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio131546_track_types);
		playlistManagerIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME",
			"Radio131546_playlist.json");
		playlistManagerIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(playlistManagerIntent);
		startRefreshAnimation();
	}


	private void loadPlaylist(long maxAgeInMillis)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeInMillis is
		// passed on unchanged.
		String action = "com.fenvetor.newjersey.Radio131546.PlaylistManager.action.LOAD";
		Intent playlistManagerIntent =
			new Intent(action, null, this, Radio131546_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME",
			"Radio131546_playlist.json");
		playlistManagerIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeInMillis);

		startService(playlistManagerIntent);
	}


	/**
	 * The playlist index is set first, even when the adapter has no item for it; nothing is sent
	 * to the service unless both an adapter item and a service exist.
	 */
	private void playTrack(int index)
	{
		// Update UI of content view
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		// Tell the service to use this playlist
		if (item != null)
		{
			if (audioService != null)
			{
				// Set up service and start it up
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
				);
				intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the title view makes updatePlaybackUi fetch the new now-playing text.
				trackTitleView = null;

				// Bind to the newly-launched player. This call will take a while and
				// the callback may be called when we return to the Android main event
				// loop
				if (!serviceBound)
				{
					// Binding with the play intent is needed only when not yet bound; once bound,
					// the controls are refreshed at once.
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}

				// If the player is already bound, update the activity's UI state to
				// reflect the prepare/play operation we've just scheduled.
				else
					updatePlaybackUi();
			}
		}
	}


	// Show the playlist in the list view, restore the scroll position and start the
	// requested track

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once, with this activity as all three listeners; later calls only
		// swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio131546));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// The scroll position comes from listIndex, written by savePlaybackState, with 0 as
			// default.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null)
		{
			// Autoplay follows the same rule as in onServiceConnected: stopped, or paused on
			// another playlist. An explicit track is consumed even when it did not play; without
			// one, nothing happens unless autoPlayOnStart is set, and that flag is cleared after
			// the attempt.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayOnStart)
					return;

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayOnStart = false;
		}
	}


	// Pass a newly loaded playlist to the player service, keeping its current track

	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;

		// When the service playlist is not equal to the current one, the new playlist is passed on
		// only if it is the same list, and it then takes over the service's current track. The
		// index is the service playlist's own when its item matches the service's current item;
		// otherwise the current item is searched in the new list by item, then by URI. Example:
		// service index -1 with its current item at 7 in the new list gives index 7.
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			if (!servicePlaylist.isEqualTo(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
						index = -1;
				}

				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// The service's playback state is copied even when the index search was skipped; an
			// invalid index leaves the new list's own index.
			newPlaylist.playerState = audioService.getState();
		}
		// With no service playlist, the new one is handed over directly.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}


	private void savePlaylist()
	{
		// The SAVE intent carries only the file name; the playlist itself travels through the
		// manager's static slot, set just before the service starts.
		Intent playlistManagerIntent = new Intent(
			"com.fenvetor.newjersey.Radio131546.PlaylistManager.action.SAVE",
			null,
			this,
			Radio131546_PlaylistManager.class
		);
		playlistManagerIntent.putExtra(
			"com.fenvetor.newjersey.PlaylistManager.extra.FILENAME",
			"Radio131546_playlist.json"
		);
		Radio131546_PlaylistManager.setLoadedPlaylist(playlist);
		startService(playlistManagerIntent);
	}


	private void setCurrentTimeText(String value)
	{
		// The view is looked up on first use; if it is missing, the text is not shown anywhere.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(value);
	}


	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The mode goes to the service and to the local playlist, and is stored under REPEAT_MODE
		// with commit, which writes synchronously.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Save the selected mode
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}


	private void setRingtoneFromTrack(int index, int type)
	{
		// Checks run in order: mounted external storage, a playlist, a valid item, not a live
		// stream, and telephony for type 1; each failure shows a toast, naming the sound type
		// where it applies. type uses the sound values 1, 2 and 4.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams can't be used as sounds
		if (item.type.isLiveStream())
		{
			String message =
				getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// Check if we have telephony support when using ringtone mode
		if (!hasTelephony() && (type == 1))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService receives the item, the playlist folder and the type; it reports back
		// through the broadcasts SetRingtoneReceiver listens for.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}


	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// Both the local playlist and the service's playlist change, which may be one object after
		// onServiceConnected adopted the service's instance; the mode is stored as PLAYLIST_MODE,
		// which getPlaylistMode reads first.
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		if (audioService != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
				audioServicePlaylist.shuffleMode = shuffleMode;
		}

		// Save the selected mode
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}


	private void setTrackTitle(String value)
	{
		// statusText is updated even without a view, so it can be saved and shown later.
		statusText = value;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(value);
	}


	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves yes and no; its which argument tells them apart.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, listener)
			.setNegativeButton(android.R.string.no, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}


	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
			return;

		// One Toast is reused, so quick successive messages replace its text instead of queueing.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}


	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// The fetch is over once this runs; the dialog work is posted to the main-thread handler,
		// which removes dialog 3, fills the dialog 2 fields and shows dialog 2.
		currentTask = null;
		pendingTrackItem = null;

		// Get all the components of the dialog and populate it
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// Set the description content with track title and additional
					// stream metadata depending on the response from the stream info task
					if (streamInfo == null || streamInfo == StreamInfo.empty())
					{
						// Null or the StreamInfo.empty() instance, compared by identity, gives the
						// plain item title and an empty stream section.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineSep =
							System.getProperty("line.separator");
						String titleStr = streamInfo.getSongTitle();
						// A song title is appended after a blank line; the stream section lists
						// online or offline status from a non-zero or zero status, then listener
						// counts, peak, maximum and bitrate, one per line.
						if (titleStr.length() > 0)
							trackInfoTitle = item.title + lineSep + lineSep + titleStr;
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast =
							getString(streamInfo.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline)
								+ lineSep +
								getString(R.string.metadata_current_listeners,
									streamInfo.currentListeners, streamInfo.uniqueListeners) +
								lineSep +
								getString(R.string.metadata_peak_listeners,
									streamInfo.peakListeners) +
								lineSep +
								getString(R.string.metadata_max_listeners,
									streamInfo.maxListeners) +
								lineSep +
								getString(R.string.metadata_bitrate,
									streamInfo.bitrate);
					}

					// Artist, album and year are always emptied, which hides their rows in dialog
					// 2.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isHtmlChanged(item.uri);
				}
			});
		}
	}


	private static String buildEventName()
	{
		// Returns radio_event.
		return "Radio".toLowerCase() + "_event";
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio131546_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}


	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		// Accepts only the sound types 1, 2 and 4; anything else throws IllegalArgumentException.
		switch (ringtoneType)
		{
			case 2:
				resId = R.string.notification_sound;
				break;

			case 1:
				resId = R.string.ringtone;
				break;

			case 4:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}


	/**
	 * Gets the playlist shuffle mode. The saved mode is used first; the loaded playlist and
	 * the bound playback service are only consulted if none is saved.
	 *
	 * @return one of the ShuffleMode enum values.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		// A saved name that is not a ShuffleMode constant makes valueOf throw. Without a saved
		// mode, the playlist's mode wins over the service's, and SEQUENTIAL is the last fallback.
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}


	private SharedPreferences getPlayerPreferences()
	{
		// A named preferences file, separate from the activity's getPreferences file that holds
		// the list position and player state.
		return getSharedPreferences("com.fenvetor.newjersey.AudioActivity", MODE_PRIVATE);
	}


	private boolean hasTelephony()
	{
		TelephonyManager manager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; otherwise any phone type other
		// than NONE is needed.
		return (manager == null) ||
			(manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Sets the activity's content view.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	private boolean isPlayingThisPlaylist()
	{
		// False whenever the service or the playlist is missing; gates the broadcast receiver and
		// the control updates.
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	/**
	 * Gets an array of parent activity class names.
	 *
	 * @return an array of dot-delimited parent class names
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	// Ringtone permission methods


	/**
	 * Checks if the user has allowed the permission needed for the application to change
	 * ringtone or notification or alarm sounds. This is used for devices running Android
	 * 6.0 or later.
	 *
	 * @return true if settings can be written, false if the activity needs to ask the user
	 * for the WRITE_SETTINGS permission.
	 */
	private boolean canWriteSettings()
	{
		// Always true below API level 23 (VERSION_CODES.M), where Settings.System.canWrite is not
		// available.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			Settings.System.canWrite(this);
	}


	private void requestWriteSettingsPermission(final int type, final int position)
	{
		// The user confirms first: yes opens the system write-settings screen for this package
		// with request code 50, while no or cancel clears the pending request.
		pendingType = type;
		pendingIndex = position;
		showConfirmDialog(getString(
			R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingIndex = -1;
							break;

						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingIndex = -1;
				}
			});
	}


	private void startRefreshAnimation()
	{
		// Without the menu item yet, refreshSpinning records the request; with it, the action view
		// is expanded and the flag cleared.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}


	private void stopRefreshAnimation()
	{
		// Stopping always clears any deferred request as well.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}


	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

		// The first fully visible row is stored, -1 becoming 0, along with the playlist's player
		// state and current index; playerState must be non-null because name() is called on it.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					editor.putString("playerState",
						playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}


	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Play and pause are never both shown: pause appears only when playing and the service
		// plays this playlist. Example: the service playing another playlist gives play visible
		// and pause gone.
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}


	private boolean isHtmlChanged(String url)
	{
		// True for a non-null URL that differs from lastBad7Html; null gives false.
		boolean result = false;

		if (url != null && !url.equals(lastBad7Html))
			result = true;

		return result;
	}


	private void updatePlaybackUi()
	{
		// Does nothing unless the service plays this playlist. The title comes from the service
		// only when the title view has been dropped, and the progress updater is removed before
		// reposting so only one copy runs.
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				// Start the progress update runnable if the player is playing and the time
				// views are present
				if (audioService.isPlaying() && (currentTimeView != null))
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// No playback
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	/**
	 * Reconciles, in the background, the cache service's record of every playlist item with the
	 * files on disk and with the player's state; doInBackground returns whether anything changed,
	 * and onPostExecute redraws the list. Its activity field must be set before execute, since
	 * doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio131546 activity;

		@Override
		protected final void onCancelled()
		{
		}


		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean playlistGenerated = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null)
			{
				// With showContent false, every cached file counts as unavailable; canDownload
				// gates re-queueing.
				boolean showContent = NetworkState.isStorageAvailable();
				boolean canDownload = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist =
						activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					// With another playlist playing, AudioItem.empty() is compared instead, so no
					// row counts as the current track.
					AudioItem currentTrackItem = isPlayingThisPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();

					// Check the cache status of each item in the playlist
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String url = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentTrackItem);

						// See if the cache service knows about this item
						if (activity.audioCacheService.isKnown(url))
						{
							// Check if we have this file if the cached item's keep flag
							// is enabled.
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// An item flagged as downloaded whose file is missing, or whose
							// storage is unavailable, loses the flag: a deleted file with the flag
							// true ends with the flag false and the list marked changed.
							if (cacheItem.downloaded)
							{
								boolean isFileAvailable = showContent &&
									(activity.audioCacheService != null) &&
									((cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachePath(
											cacheItem.fileName))).exists());

								if (!isFileAvailable)
								{
									activity.audioCacheService.setDownloaded(url, false);
									playlistGenerated = true;
								}
							}

							// If we have it on-disk, mark it as such, and if not,
							// mark it as NONE.
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED state without the flag gets the flag when the file
								// exists, else its state becomes NONE; either way the list is
								// marked changed.
								boolean isFileAvailable = showContent &&
									(activity.audioCacheService != null) &&
									((cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachePath(
											cacheItem.fileName))).exists());

								if (isFileAvailable)
									activity.audioCacheService.setDownloaded(url, true);
								else
									activity.audioCacheService.onItemStatusChanged(url,
										CacheItem.CacheState.NONE);
								playlistGenerated = true;
							}

							// Uses the state of the CacheItem fetched above, as it was before the
							// updates just made.
							CacheItem.CacheState playerStatus = cacheItem.state;

							// Queue the queued items for download if downloading is possible
							if (canDownload && (playerStatus == CacheItem.CacheState.QUEUED))
							{
								// QUEUED items are queued again when downloading is allowed,
								// skipping live streams and undownloadable items.
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.queueDownload(item.uri);
							}

							// Mark items that are no longer played as stopped
							else if ((playerStatus == CacheItem.CacheState.PLAYING) ||
								(playerStatus == CacheItem.CacheState.STREAMING))
							{
								// A PLAYING or STREAMING record becomes STOPPED unless it is the
								// current track of this playlist.
								if (!isPlayingThisPlaylist || !isCurrentTrack)
								{
									activity.audioCacheService.onItemStatusChanged(url,
										CacheItem.CacheState.STOPPED);
									playlistGenerated = true;
								}
							}
						}

						// If we are playing this list and this is the current item,
						// update its status
						if (isPlayingThisPlaylist && isCurrentTrack)
						{
							CacheItem.CacheState status;
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused; any other state leaves it
							// unchanged through continue.
							if (activity.audioService.isPlaying())
							{
								status = activity.audioService.isStreaming() ?
									CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;
								status = CacheItem.CacheState.PAUSED;
							}

							activity.audioCacheService.onItemStatusChanged(url, status);
							playlistGenerated = true;
						}
					}
				}

				// There is no player service available; only check the downloaded files
				else
				{
					// Without a player service, only the file checks run, and no play states are
					// touched.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String url = item.uri;

						// See if the cache service knows about this item
						if (activity.audioCacheService.isKnown(url))
						{
							// Check if we have this file if the cached item's keep flag
							// is enabled.
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.downloaded)
							{
								boolean isFileAvailable = showContent &&
									(activity.audioCacheService != null) &&
									((cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachePath(
											cacheItem.fileName))).exists());

								if (isFileAvailable)
									continue;

								activity.audioCacheService.setDownloaded(url, false);
								playlistGenerated = true;
							}

							// If we have it on-disk, mark it as such, and if not,
							// mark it as NONE.
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean isFileAvailable = showContent &&
									(activity.audioCacheService != null) &&
									((cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachePath(
											cacheItem.fileName))).exists());

								if (isFileAvailable)
									activity.audioCacheService.setDownloaded(url, true);
								else
									activity.audioCacheService.onItemStatusChanged(url,
										CacheItem.CacheState.NONE);
								playlistGenerated = true;
							}
						}
					}
				}
			}
			return new Boolean(playlistGenerated);
		}


		@Override
		protected final void onPostExecute(Object result)
		{
			// Refresh the list if any cache status has changed
			Boolean updateUi = (Boolean)result;
			// A cancelled task changes nothing on screen, even if it found changes.
			if (isCancelled())
				return;

			if (updateUi)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
