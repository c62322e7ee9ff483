/*
 * Runs a radio playlist screen that shows tracks in a RecyclerView and drives playback through a
 * bound AudioService. onCreate builds the playlist from resource arrays, or asks the
 * Radio131551_PlaylistManager service to load or expand it; the manager replies with local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds the audio service and registers
 * the receivers, and onServiceConnected reconciles currentPlaylist with the service's copy and
 * runs any pending auto-play. Buttons, list taps, the context menu and the options menu send
 * intents to AudioService or the cache service, and AudioServiceReceiver mirrors the service's
 * state in the control bar. Setting a track as ringtone, notification or alarm sound passes
 * through a write-settings step and then a storage-permission step, carrying the request in
 * pendingRingtoneType and pendingTrackIndex; onStop unbinds, unregisters and saves the playlist.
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

public class Radio131551 extends AndromoActivity
	implements View.OnClickListener,
	  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAppId, and the share actions
	 * use it to build fallback text when a track yields no listening text.
	 */
	int appNameResId = -1;

	/**
	 * Holds the last text given to setTrackTitle and survives recreation under "StatusText". The
	 * Stopped and NOW_PLAYING_TEXT_CHANGED branches compare it with the no_track string to decide
	 * whether to blank the title.
	 */
	private String statusText;
	/**
	 * Set only when onToolbarSwatchReady receives a color other than -1; that color also becomes
	 * the music_controls background.
	 */
	private int toolbarColor;

	private static boolean enabled = true;
	
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable passes it
	 * this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
    @Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
    }
    
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes string array resource rather
		// than from code.
		return this.getResources().getStringArray(R.array.activity_000_classes);
    }
	
	/**
	 * Assigned in onServiceConnected and cleared in onDestroy but not on disconnect, so it can be
	 * null at any point and each use here checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
	 * them, so every broadcast handled here is local to the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * onStop cancels this task and drops the reference, so the sync cannot outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection; while it is null, the download and delete actions fall back to
	 * sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	
	/**
	 * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog and
	 * onSaveInstanceState, which reads its scroll view's offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in the track info dialog; saved and restored so a
	 * recreated dialog scrolls back to where the user was.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the content of the track info dialog; showTrackInfo fills them,
	 * onSaveInstanceState saves them and onPrepareDialog shows each section only when its string
	 * is non-empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is fetching; non-null from the context menu choice until
	 * showTrackInfo runs or the fetch is cancelled or fails. Saved as a Parcelable so a recreated
	 * activity resumes the lookup.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running lookup task; cancelling the progress dialog, or onDestroy, cancels it and drops
	 * this reference.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written by the stream info error callback when it reports -1 or -3, and read by isNewUrl, so
	 * a stream URL recorded here is not queried again. It is saved and restored under the
	 * "LastBad7Html" key.
	 */
	volatile String lastUrl;
	/**
	 * -1 means no pending request. These two fields carry a sound-setting request through the
	 * permission dialogs and system screens, and every exit path resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and reused, so a new message replaces the text of the toast
	 * already on screen instead of queuing another.
	 */
	private Toast toast = null;
	
	/**
	 * Both colors are overwritten by applyToolbarColor, which runs at the end of onCreate and
	 * again from onToolbarSwatchReady.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * True when the playlist goes through the manager service (load, expand, save); it decides
	 * whether onStop saves and whether onRestart reloads, and is saved in the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from a notification; whichever of updateAdapter or
	 * onServiceConnected first sees both playlist and service present consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The menu's refresh item, or null while the menu does not exist or lacks the refresh action;
	 * startRefreshProgress and stopRefreshProgress act on it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh progress request made before the menu existed, so onCreateOptionsMenu can
	 * start it once refreshItem is found; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh action; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
	 * it, and onCreate uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * Can be replaced by the service's instance when both describe the same playlist, so index and
	 * player state match what is actually playing.
	 */
	private Playlist currentPlaylist;
	private CacheSession cacheSession;
	/**
	 * serviceBinding is raised before each bindService call so onStart does not bind a second time
	 * while a bind is in flight; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on groups 1 to 4.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShare = true;
	/**
	 * Toggled on every blink tick so the elapsed time alternates between visible and invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds the
	 * activity; the track info code posts dialog changes through it.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra; -1 means none, and it takes precedence
	 * over autoPlayPending, which starts at track 0.
	 */
	private int autoPlayTrack = -1;
	
    /**
     * Reconciles this screen with the audio service whenever a bind completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder; its reference may yield null, which is
			// why the steps below check audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			
			// A service reconnecting while paused on this playlist restarts the elapsed-time
			// blink, matching the Paused broadcast branch.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			
			if (currentPlaylist != null && audioService != null)
			{
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0)
				{
					// Adopting the service's instance keeps its current index and player state
					// instead of the activity's copy, and the adapter is switched to the same
					// object.
					if (currentPlaylist.isSameAs(playlist))
					{
						// These are the same playlist, use audio service's version
						currentPlaylist = playlist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				}
				else
				{
					// Hand the current playlist to the service
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Computed after any hand-off above, so it is true when this activity just gave
				// the service its playlist. Example: service stopped → play the requested track;
				// service paused on another playlist → play it; service paused on this playlist →
				// leave the paused position alone.
				boolean usingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !usingCurrentPlaylist))
						playTrack(autoPlayTrack);
					// Both flags are cleared whether or not a track started, so auto-play is tried
					// at most once per launch.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !usingCurrentPlaylist))
						playTrack(0);
					autoPlayPending = false;
                }
			}
		}		

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connects to the audio cache service, though most actions fall back to intents while
	 * cacheService is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			// selectFile runs before mergeAndDelete so a cache file is already chosen when the
			// second call is made.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio131551_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The cache session is tied to the connection and is dropped with it.
			cacheSession = null;
		}
	};
	
	// Toggles the visibility of the elapsed time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				// Shows the view when blinkOn is true and then flips it, so successive ticks
				// alternate; every stop of the timer elsewhere resets the view to VISIBLE.
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Mirrors broadcasts from the audio service in the control bar and list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored entirely, so this screen never shows a
			// track it does not own.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
				intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// A new track is starting: show its text, switch to the pause button, stop
					// blinking and reset the seek bar and time to zero.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}
					case Stopped:
					{
						// onStop clears seekBar, so it is looked up again before being reset.
						if (seekBar == null)
							seekBar = (SeekBar)Radio131551.this.findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A status of no_track is kept; any other title is blanked once playback
						// stops.
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
							break;
						setTrackTitle("");
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused shows the play button and starts blinking the elapsed time.
					case Paused:
					{
						updatePlayButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					}
					default:
						break;
				}

				// Every state change refreshes the list so each row can show the new play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, any other text is
				// blanked unless the current status is already something other than no_track, so a
				// stopped screen does not show a stale title.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvetor.newjersey.broadcast.ERROR".equals(action))
			{
				// Errors replace the track title with the message; a broadcast without a message
				// changes nothing.
				String errorMessage = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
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

	/**
	 * Handles the replies of the playlist manager service to the load, expand and save requests
	 * sent by this activity.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvetor.newjersey.Radio131551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before currentPlaylist is replaced, so it asks whether the service has
				// no playlist or was using the one this screen had until now.
				boolean audioServiceUsingPlaylist = (audioService != null &&
				  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)));
				
				// Retrieved a saved playlist
				Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode sMode = getShuffleMode();

				Playlist playlist = Radio131551_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = rMode;
					currentPlaylist.shuffleMode = sMode;

					// The service reconciliation runs before the adapter is updated, so the list
					// shows the preserved current index; the loaded playlist is then saved back
					// through the manager.
					updateCurrentPlaylist(currentPlaylist);
					updateAdapter();
					savePlaylist();
					
					// The service gets the new playlist only if it was idle or on this playlist,
					// so playback from another list is not taken over.
					if (audioServiceUsingPlaylist)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.fenvetor.newjersey.Radio131551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist found, expand a new one
				expandPlaylist();
			}
			else if ("com.fenvetor.newjersey.Radio131551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same reconciliation as for a loaded playlist, but no save is requested because
				// expandPlaylist asks the manager to save after expanding.
				boolean audioServiceUsingPlaylist = (audioService != null &&
				  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)));
					
				// Expanded a new playlist, stop refresh progress
				Playlist.RepeatMode rMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode sMode = getShuffleMode();

				Playlist playlist = Radio131551_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = rMode;
					currentPlaylist.shuffleMode = sMode;

					updateCurrentPlaylist(currentPlaylist);
					updateAdapter();

					if (audioServiceUsingPlaylist)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
                    }
				}
				
				// Runs even when no playlist came back, so the refresh indicator never stays on
				// after an expansion finishes.
				stopRefreshProgress();
			}
			else if ("com.fenvetor.newjersey.Radio131551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvetor.newjersey.Radio131551.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error has a visible effect: it stops the refresh indicator,
				// while load and save errors are ignored.
				String statusName = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;
							
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	// Syncs the state of the audio cache with the current playlist
	final class CacheSyncTask extends AsyncTask	
	{
		Radio131551 activity;

		@Override
		protected Object doInBackground(Object[] args)
		{
			boolean playlistChanged = false;

			// With no playlist or no cache service nothing is checked and the result is false.
			if (activity.currentPlaylist != null && activity.cacheService != null)
			{
				boolean allowDownload = NetworkState.isStorageAvailable();
				boolean allowQueueing = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean playingCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, an empty item stands in as the
					// current one, so no row of this playlist is treated as playing.
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.currentPlaylist.size();
					for (int i = 0; i < trackCount; i++)
					{
						// Cancellation is checked before each item, so a cancel from onStop ends
						// the loop between items rather than mid-item.
						if (isCancelled())
							break;
						
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item == null)
							continue;
						
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						
						if (activity.cacheService.isKnown(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A record marked downloaded whose file is gone, or whose storage is
							// unavailable, is demoted so the row no longer offers the cached copy.
							if (cacheItem.downloaded)
							{
								boolean fileAvailable = (allowDownload && activity.cacheService != null &&
								  cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
								  (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
								if (!fileAvailable)
								{
									activity.cacheService.setDownloaded(uri, false);
									playlistChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileAvailable = (allowDownload && activity.cacheService != null &&
								  cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
								  (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
								if (fileAvailable)
									activity.cacheService.setDownloaded(uri, true);
								else
									activity.cacheService.onItemStatusChanged(uri, CacheItem.CacheState.NONE);
								playlistChanged = true;
							}
	
							CacheItem.CacheState state = cacheItem.state; 
							// Queued items are queued again only when queueing is allowed and the
							// item is a downloadable non-live track.
							if (allowQueueing && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.queueDownload(item.uri);
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING mark on any item that is not the
								// service's current item of this playlist is stale and becomes
								// STOPPED.
								if (!playingCurrentPlaylist || !isCurrentItem)
								{
									activity.cacheService.onItemStatusChanged(uri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
						}
						// The current item's state is then set from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused.
						if (playingCurrentPlaylist)
						{
							if (isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.onItemStatusChanged(uri, CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									}
									else
									{
										activity.cacheService.onItemStatusChanged(uri, CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.onItemStatusChanged(uri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					} 
				}
				else
				{
					int trackCount = activity.currentPlaylist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
							break;
						
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item == null)
							continue;
						
						String uri = item.uri;
						if (activity.cacheService.isKnown(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.downloaded)
							{
								boolean fileAvailable = (allowDownload && activity.cacheService != null &&
								  cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
								  (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
								if (fileAvailable)
									continue;
								activity.cacheService.setDownloaded(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								boolean fileAvailable = (allowDownload && activity.cacheService != null &&
								  cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
								  (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists());
								if (fileAvailable)
									activity.cacheService.setDownloaded(uri, true);
								else
									activity.cacheService.onItemStatusChanged(uri, CacheItem.CacheState.NONE);
							}
							playlistChanged = true;
						}
					} 
				}
			}
			
			// Boxed because this raw AsyncTask returns Object to onPostExecute.
			return new Boolean(playlistChanged);
		}

		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// Runs on the UI thread; a cancelled task or an unchanged result leaves the list
			// alone.
			boolean playlistChanged = ((Boolean)result).booleanValue();

			if (!isCancelled())
			{
				if (playlistChanged)
				{
					RecyclerView list = activity.recyclerView;
					if (list != null)
					{
						RecyclerView.Adapter adapter = list.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Builds share text for an item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)", then " " plus the uri if the item is shareable; with no title the
	 * uri alone is used.
	 */
	private String getListeningText(AudioItem item)
	{
		String trackTitle = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				// Append the item's extra details in parentheses, if present
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				
				boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean haveYear = (trackYear != null && trackYear.length() > 0);
				
				if (haveArtist || haveAlbum || haveYear)
				{
					trackTitle = itemTitle + " (";

					if (haveArtist)
					{
						trackTitle += trackArtist;
						if (haveAlbum)
							trackTitle += ", " + trackAlbum;
						if (haveYear)
							trackTitle += ", " + trackYear;
					}
					else
					{
						if (haveAlbum)
						{
							trackTitle += trackAlbum;
							if (haveYear)
								trackTitle += ", " + trackYear;
						}
						else if (haveYear)
						{
							trackTitle += trackYear;
						}
					}
					
					trackTitle += ")";
				}
				else
				{
					trackTitle = itemTitle;
				}
				
				if (item.isShareable())
				{
					if (trackTitle.length() > 0)
						trackTitle += " ";
					
					trackTitle += item.uri;
				}
			}
			else
			{
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0)
					trackTitle = item.uri;
			}

		}

		// The text is wrapped in the listening_to format; an empty result stays empty so callers
		// can substitute the app name.
		return (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
	}

    private boolean isNewUrl(String url)
    {
		// A null url is never new; a non-null url is new unless it equals the recorded lastUrl.
		if (url != null)
		{
			String lastUrlString = lastUrl;
			
			if (lastUrlString == null || !url.equals(lastUrlString))
				return true;
		}
		return false;
    }

    /**
     * Called from the info task callbacks; the task references are cleared at once, and the dialog
     * work is posted through the handler so it runs on the handler's thread even if the callback
     * does not.
     */
    public void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
    	trackInfoTask = null;
    	gettingTrackInfo = null;
    	
        if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// The progress dialog is removed, not dismissed, so onCreateDialog builds a
					// fresh one next time.
					removeDialog(3);

					String shoutcast = "";
					// StreamInfo.empty() is compared by reference, so only that shared instance
					// counts as no stream data.
					if (info != null && info != StreamInfo.empty())
					{
						String newline = System.getProperty("line.separator");

						// When the stream reports a song title, it is shown under the item title
						// after a blank line.
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title; 
						shoutcast =   getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
						  			  getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
						  			  getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
						  			  getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
						  			  getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
						trackInfoTitle = item.title; 

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// and shows only title, stream statistics and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = ""; 
					trackInfoDescription = item.description;
					// The scroll offset is reset so a new dialog starts at the top instead of
					// where a previous one was left.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
    }

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows the collected track info and dialog 3 shows progress while it is fetched;
		// other ids go to the superclass.
		switch (id)
		{
			case 2:
				{
		    		// The inflated view is kept so onPrepareDialog can fill it each time the
		    		// dialog is shown.
		    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					return new android.support.v7.app.AlertDialog.Builder(this)
				    		.setCancelable(true)
				    		.setView(trackInfoView)
				    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			    		{
			    			public void onClick(DialogInterface dialog, int which)
			    			{
			    				showingTrackInfo = false;
							}
			    		})
			    		.setOnCancelListener(new DialogInterface.OnCancelListener()
			    		{
			                public void onCancel(DialogInterface dialog)
			                {
			    				showingTrackInfo = false;
			                }
			    		})
				    	.create();
				}
			case 3:
				{
		    		ProgressDialog progressDialog = new ProgressDialog(this);
		    		progressDialog.setMessage(getString(R.string.getting_track_info));
		    		progressDialog.setIndeterminate(true);
		    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		    		{
		                public void onCancel(DialogInterface dialog)
		                {
		                	// Cancelling the progress dialog cancels the lookup and clears its
		                	// state, so a late result cannot open the info dialog.
		                	if (trackInfoTask != null)
		                	{
		                		trackInfoTask.cancel(true);
		                		trackInfoTask = null;
		                		gettingTrackInfo = null;
		                		removeDialog(3);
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Precedence is the current playlist, then the service, then SEQUENTIAL; a playlist whose
		// shuffleMode is null makes this return null.
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (currentPlaylist != null)
				mode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void applyToolbarColor(int color)
	{
		// -1 means take the default text color from the toolbar_theme attribute. If the theme
		// lacks it, primaryColor keeps its previous value.
		if (color == -1)
		{
			// Default color in effect, derive it from the toolbar_theme attribute
			int r = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (r != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, r));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}
		// secondaryColor starts as primaryColor and is replaced by the theme's tint for it when
		// toolbar_theme exists.
		secondaryColor = primaryColor;
		
		int r = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (r != 0)
		{
			secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, r), primaryColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN so only their shapes take the color;
		// the title and time text use the same color.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackText = (TextView)findViewById(R.id.track_title);
		if (trackText != null)
		{
			trackText.setTextColor(primaryColor);
		}

		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(primaryColor);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null)
		{
			stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
    	// A toolbar color of -1 leaves the control bar background unchanged, but the text color is
    	// applied either way.
    	if (toolbarColor != -1)
    	{
    		this.toolbarColor = toolbarColor;
	    	LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
	    	if (layout != null)
	    		layout.setBackgroundColor(this.toolbarColor);
    	}
    	
		applyToolbarColor(textColor);
    }

	private void setTrackTitle(String title)
	{
		// statusText is updated even when no title view exists, so the text is still saved and can
		// be shown later.
		statusText = title;

		// The view is cached; onStop and playTrack set it to null so it is looked up again.
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setSoundWithPermission(int type, int trackIndex)
	{
		// Stored first because the storage-permission result arrives later in
		// onRequestPermissionsResult, which reads these fields.
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = trackIndex;
		
		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			// The type (1, 2 or 3) doubles as the permission request code, so
			// onRequestPermissionsResult knows which sound to set.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

	    		showPermissionDialog(message, new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface dialog, int which)
	    			{
	    		        switch (which)
	    		        {
	    		            case DialogInterface.BUTTON_POSITIVE:
	    		            {
	    		    			ActivityCompat.requestPermissions(Radio131551.this,
	    		    					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	    		    					pendingRingtoneType);
	    		    			
	    		            	break;
	    		            }
	    		            case DialogInterface.BUTTON_NEGATIVE:
	    		            default:
	    		            {
	    		            	pendingRingtoneType = -1;
	    		            	pendingTrackIndex = -1;
	    		            	break;
	    		            }
	    		        }
	    			}
	    		}, new DialogInterface.OnCancelListener()
	    		{
					public void onCancel(DialogInterface dialog)
					{
    		            pendingRingtoneType = -1;
    		            pendingTrackIndex = -1;
					}
	    		});
			}
			else
			{
    			ActivityCompat.requestPermissions(Radio131551.this,
    					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    					type);
			}
		}
		else
		{
			// Type 1 sets the ringtone, 2 the notification sound and 3 the alarm sound; any other
			// type does nothing but still clears the pending request.
			switch (type)
			{
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
	        }
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void savePlaylist()
	{
		// The static current playlist is set before startService, so it is in place when the
		// manager service handles the save intent.
		Intent intent = new Intent("com.fenvetor.newjersey.Radio131551.PlaylistManager.action.SAVE", null, this, Radio131551_PlaylistManager.class);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131551_playlist.json");
		Radio131551_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Builds an empty playlist carrying only path, modes and id, and passes the track resource
		// arrays for the manager service to expand; the result comes back as PLAYLIST_EXPANDED or
		// an ERROR broadcast, and the manager saves it afterwards.
		Intent intent = new Intent("com.fenvetor.newjersey.Radio131551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131551_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio131551.this);
		builder.path = "Radio131551/radio_playlist_515084_504518_131551";
		
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The id is this class's name, which is also what the resource-built playlist in onCreate
		// uses.
		builder.id = getClass().getName();
		
		Playlist playList = builder.build();
		Radio131551_PlaylistManager.setCurrentPlaylist(playList);

		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131551_track_files);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131551_track_titles);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131551_track_descriptions);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131551_track_types);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131551_playlist.json");
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The refresh indicator runs until a PLAYLIST_EXPANDED or expansion ERROR broadcast stops
		// it.
		startRefreshProgress();
	}

	private void updateAdapter()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once and then only given the new playlist, so the list keeps its
		// adapter across reloads.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio131551)); 
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the row saved by savePlaybackState in this activity's private preferences;
			// 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		// Same auto-play rule as onServiceConnected, so auto-play runs when the later of playlist
		// and service becomes available.
		if (currentPlaylist != null && audioService != null)
		{	
			if (autoPlayTrack >= 0)
			{
				boolean usingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !usingCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean usingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !usingCurrentPlaylist))
				{
					playTrack(0);
				}
				autoPlayPending = false;
            }
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String text)
	{
		// The mode is set on both the activity's playlist and the service's playlist, which may be
		// different objects.
		Playlist playlist = currentPlaylist;
		if (playlist != null)
			playlist.shuffleMode = mode;
		
		playlist = (audioService != null) ? audioService.getPlaylist() : null;
		
		if (playlist != null)
			playlist.shuffleMode = mode;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under "PLAYLIST_MODE" in the shared prefs file returned by getPrefs, not
				// in this activity's own preferences.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);		
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		// Goes through the service's setRepeatMode rather than writing its playlist directly, then
		// updates the local playlist and stores "REPEAT_MODE".
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = mode;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	private SharedPreferences getPrefs()
	{
    	// A named preferences file, separate from the getPreferences file where savePlaybackState
    	// keeps the list position.
    	return this.getSharedPreferences("com.fenvetor.newjersey.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Hands a new playlist to the service while keeping its current track. Example: the service
	 * plays an item at index 4 of its copy; the new playlist holds that item at index 2, so the
	 * new playlist's current index becomes 2.
	 */
	private void updateCurrentPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceVersion = audioService.getPlaylist();
			if (serviceVersion != null)
			{
				Playlist.prepare();
				// When the service's copy differs from the activity's current one and is not the
				// same playlist as the new one, the method returns without touching the service.
				if (!serviceVersion.isEqualTo((Object)currentPlaylist))
				{
					if (!serviceVersion.isSameAs(newPlaylist))
						return;

					// Preserve the current track of the service's playlist
					int currentTrack = serviceVersion.getCurrentIndex();
					// The stored index is trusted only if it points at the service's current item;
					// otherwise the item is looked up in the new playlist, first as an item and
					// then by uri.
					if (currentTrack == -1 || !AudioItem.areSame(serviceVersion.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentTrack = -1;
					}
					// An index not found (-1) or out of range leaves the new playlist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				// Player state is copied whenever the service had a playlist, so rows show the
				// real state.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int position)
    {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
		{
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
	        	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Ringtone also requires a device with telephony; notification, alarm and share depend
			// only on their flags.
			if (ringtoneEnabled && isPhoneDevice())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Every group that reaches break below falls through to the return true at the end of the
		// switch, so any listed group reports the item as handled even when nothing happened.
		final int position = item.getItemId(); // note: this is _not_ the view position, but the original position of the track in the playlist
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 6: // track info
				{
					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null)
						{
							// The lookup itself starts in onPrepareDialog for dialog 3, which
							// reads this field.
							gettingTrackInfo = audioItem;
							showDialog(3);
						}
					}
					return true;
				}				
				case 1: // ringtone
				{
					if (ringtoneEnabled)
					{
						// The write-settings check comes first; storage permission is handled next
						// inside setSoundWithPermission or after the settings screen returns.
						if (canWriteSettings())
						{
							setSoundWithPermission(1, position);
						}
						else
						{
							requestWriteSettings(1, position);
						}
						return true;
					}
					break;
				}
				case 2: // notification sound
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(2, position);
						}
						else
						{
							requestWriteSettings(2, position);
						}
						return true;
					}
					break;
				}
				case 3: // alarm sound
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(3, position);
						}
						else
						{
							requestWriteSettings(3, position);
						}
						return true;
					}
					break;
				}
				case 4: // share
				{
					if (shareEnabled)
					{
						Intent sendIntent = null;

						if (currentPlaylist != null)
						{
							AudioItem audioItem = currentPlaylist.getItem(position);
							if (audioItem != null)
							{
								String listeningText = getListeningText(audioItem);
								// With no usable title or uri, the share text names the app
								// instead.
								if (listeningText.length() == 0)
									listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (sendIntent != null)
						{
							startActivity(sendIntent);
							return true;
						}
					}
					break;
				}
				case 11: // download and play
				{
					if (currentPlaylist != null)
					{
						final AudioItem audioItem = currentPlaylist.getItem(position); 
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Two separate request codes keep the play PendingIntent and the
							// playlist-load PendingIntent distinct, so the system does not merge
							// them.
							int requestCode = RequestCodes.next();
							
							final Playlist currentList = currentPlaylist;
							final String title = audioItem.title;
							
							final Intent playIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
							if (currentList != null)
								playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", currentList.id);
							playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX", Radio131551_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", title);
							
							Intent loadIntent = Radio131551_PlaylistManager.createLoadIntent(this, "Radio131551_playlist.json");
							// The service gets a way to reload the saved playlist file when it
							// starts from this intent.
							playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
	
						    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
	
						    if (autoPlayIntent != null)
						    {
							    // With a connected cache service the call is direct; otherwise an
							    // AUTOPLAY download intent carries the same PendingIntent to
							    // AudioCacheService.
							    if (cacheService != null)
								    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
							    
							    else
							    {
							    	Intent intent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
						    		intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
						    		intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", autoPlayIntent);
						    		startService(intent);
							    }

							    getEventName(); // analytics placeholder
							    getActivityTitleForAnalytics();
							    return true;
							}
							// Reached only when getService returned null; the toast is shown and
							// the item still counts as handled.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				}
				case 12: // queue download
				{
					if (currentPlaylist != null)
					{
						final AudioItem audioItem = currentPlaylist.getItem(position); 
						// Downloads are offered only for downloadable items that are not live
						// streams; a cache service is used directly when connected, otherwise the
						// download intent is sent with AUTOPLAY false.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.queueDownload(audioItem.uri);
								return true;
							}
							else
							{
							    Intent intent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
					    		intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
					    		startService(intent);
					    		return true;
							}
						}
					}
					break;
				}
				case 13: // stop download
				{
					// Stopping a download needs the connected cache service; there is no intent
					// fallback here.
					if (currentPlaylist != null && cacheService != null)
					{
						final AudioItem audioItem = currentPlaylist.getItem(position); 
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				}
				case 14:
				case 15: // play
				{
					// Both groups 14 and 15 start the track at the given playlist position.
					playTrack(position);
					
					getEventName(); // analytics placeholder
					getActivityTitleForAnalytics();

					return true;
				}
				case 16: // pause
				{
					// Pause and stop act only when the service is on this playlist and the
					// position is its current track.
					if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()))
					{
						if (currentPlaylist.isCurrent(position))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;							
						}
					}
					break;
				}
				case 17: // stop
				{
					if (audioService != null && currentPlaylist != null)
					{
						if (currentPlaylist.isSameAs(audioService.getPlaylist()))
						{
							if (currentPlaylist.isCurrent(position))
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
								return true;							
							}
						}
					}
					break;
				}
				case 18: // reset playback position
				{
					if (audioService != null && currentPlaylist != null)
					{
						boolean setStatus = false;

						// For the current track, playback is stopped before the stored progress is
						// reset to 0; for any other track only the stored progress is reset, which
						// needs the cache service.
						if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrent(position))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (cacheService != null)
								cacheService.setProgress(currentPlaylist.getUri(position), 0);
							setStatus = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(currentPlaylist.getUri(position), 0);
							setStatus = true;
						}
	
						if (setStatus)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				case 19: // delete download
				{
					if (currentPlaylist != null)
					{
						final AudioItem audioItem = currentPlaylist.getItem(position); 
						if (audioItem != null)
						{
							// Deletes the cached copy directly or through a DELETE intent when no
							// cache service is connected.
							if (cacheService != null)
							{
								cacheService.deleteCached(audioItem.uri);
								return true;
							}
							else
							{
							    Intent intent = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
					    		startService(intent);
					    		return true;
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
    
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Created with empty text on first use; setText and show then reuse the same toast.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
    {
    }
    

	private boolean isPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone device, so only a reported type of NONE
		// rules out ringtone setting.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
    
    private void playTrack(int position)
    {
    	// The index is set even if no item is found below, so the list still marks the chosen row.
    	if (currentPlaylist != null)
    		currentPlaylist.setCurrentIndex(position);
    	
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	// The item comes from the adapter, while the service receives the same position as a
    	// playlist index. recyclerView must be non-null here.
    	AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
    	if (item != null)
    	{
    		if (audioService != null)
    		{
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
    			audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes the next updatePlaybackUi fetch the
				// now-playing text from the service, since it only sets the title when this view
				// is null.
				trackTitleView = null;
				if (!serviceBound)
				{
	    			serviceBinding = true;
					// If not bound yet, the same play intent also binds, and onServiceConnected
					// refreshes the UI.
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
    		}
    	}
    }
    
    private void setTimeText(String timeText)
    {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}
    
    private void updatePlaybackUi()
	{
		// Nothing is shown unless the service is on this playlist, so another playlist's progress
		// never appears here.
		if (audioService == null || !isPlayingCurrentPlaylist())
			return;
		
		int current = 0;

		if (audioService.hasCurrentTrack())
		{
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			
			current = audioService.getPosition();
			// A position of -1 is shown as "0:00".
			String currentText = (current != -1) ? TimeFormatter.format(current) : "0:00";
			setTimeText(currentText);
			
			if (audioService.isPlaying() && timeCurrentView != null)
			{
				// Removing before posting keeps a single pending updater, however often this
				// method is called.
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			setTimeText("0:00");
		}

		// update Pause/Play button appearance
		updatePlayButtons(audioService.isPlaying());
	}
    
    /**
     * Updates the seek bar and elapsed time once a second and posts itself again only while the
     * service is playing, so it stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
        	if (audioService != null)
            {
        		if (seekBar != null)
        		{
        			int position = audioService.getPosition();
        			if (position != -1)
        			{
        				seekBar.setProgress(position);
        				setTimeText(TimeFormatter.format(position));
        			}
        			else
        			{
        				seekBar.setProgress(position);
        				setTimeText("0:00");
        			}
        			
    				if (audioService.isPlaying())
    					seekBar.postDelayed(this, 1000);
        		}
        		else
        		{
        			int position = audioService.getPosition();
        			if (position != -1)
        			{
        				setTimeText(TimeFormatter.format(position));
        			}
        			else
        			{
        				setTimeText("0:00");
        			}
        			
    				if (audioService.isPlaying())
    					timeCurrentView.postDelayed(this, 1000);
        		}
    		}
    	}
    };

	@Override
	protected void onDestroy()
	{
		// A still-running lookup is cancelled so its result does not reach a destroyed activity.
		if (trackInfoTask != null)
    	{
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	private boolean canWriteSettings()
	{
		// Below API 23 the WRITE_SETTINGS permission needs no runtime check, so it is taken as
		// granted.
		return (Build.VERSION.SDK_INT >= 23) ? 	// check for Android M
			Settings.System.canWrite(this) :	// check WRITE_SETTINGS
			true;								// granted at install time on older versions
	}
	
	private void requestWriteSettings(int type, int position)
	{
		// Stored so onActivityResult can resume the request after the system settings screen
		// returns.
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = position;
		
		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
		        switch (which)
		        {
		            case DialogInterface.BUTTON_POSITIVE:
		    			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    			intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
		    			// Request code 50 is the one onActivityResult checks to continue the
		    			// request.
		    			startActivityForResult(intent, 50);
		            	break;
		            case DialogInterface.BUTTON_NEGATIVE:
		            default:
		            	pendingRingtoneType = -1;
		            	pendingTrackIndex = -1;
		            	break;
		        }
			}
		}, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

    private void showPermissionDialog(String message, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
		// The same listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
    		.setMessage(message)
    		.setPositiveButton(android.R.string.yes, clickListener)
    		.setNegativeButton(android.R.string.no, clickListener)
    		.setOnCancelListener(cancelListener)
    		.create()
    		.show();
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
    		int[] grantResults)
	{
		// The request code is the sound type chosen in setSoundWithPermission: 1 ringtone, 2
		// notification, 3 alarm; a denied or empty result does nothing.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}					
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
			}
		}
    	// The pending request is cleared for every code, including ones handed to the superclass.
    	pendingRingtoneType = -1;
    	pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // If the user granted write settings, the stored request continues and may still ask
            // for storage permission; otherwise it is dropped.
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
            	pendingRingtoneType = -1;
            	pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static String getEventName()
    {
    	// Produces "radio_event".
    	return "Radio".toLowerCase() + "_event";
    }
    
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, as the adapter may report for a row no longer bound, are ignored.
		if (position < 0)
			return;
		
		playTrack(position);
		
		getEventName(); // analytics placeholder
		getActivityTitleForAnalytics();
	}

	private String getRingtoneTypeName(int type)
	{
		int resId;
		// Maps RingtoneManager types to display names; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void setRingtone(int trackIndex, int type)
	{
		// The sound is copied through external storage, so the request stops with a toast unless
		// it is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (currentPlaylist != null)
			{
				AudioItem item = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
				if (item != null)
				{
					// Live streams cannot become sounds; on a device without telephony only the
					// ringtone type is refused.
					if (item.type.isLiveStream())
					{
						String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));

						android.widget.Toast toast = android.widget.Toast.makeText(this, text, Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
						{
							android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else	
						{
							// SetRingtoneService gets the item, the playlist folder and the
							// RingtoneManager type; its result broadcasts go to
							// SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));

			android.widget.Toast toast = android.widget.Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created before anything that registers receivers, since onStart relies on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio131551_activity_title);

		// The control bar is a ViewStub filled with radio_controls; -1 for the inflated id keeps
		// the layout's own root id, and the stub is hidden if inflation returns null.
		ViewStub bar = (ViewStub)findViewById(R.id.music_controls);
		if (bar != null)
		{
			bar.setLayoutResource(R.layout.radio_controls);
			bar.setInflatedId(-1);
        	if (bar.inflate() == null)
        		bar.setVisibility(View.GONE);
		}

        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        	stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        {
        	stopButton.setOnClickListener(this);
        }

    	// The layout must contain the recycler view, since it is used without a null check here
    	// and in several handlers.
    	recyclerView = (RecyclerView)findViewById(R.id.recycler);
    	recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this); 
    	recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppUtils.getAppId(this);

    	boolean restoringTrackInfo = false;
    	// Restores track info, status text, refresh flags and expandability; a pending lookup also
    	// counts as restoring track info.
    	if (savedInstanceState != null)
    	{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			
			lastUrl = savedInstanceState.getString("LastBad7Html");
			
	        this.gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    		if (this.gettingTrackInfo != null)
    			restoringTrackInfo = true;
			
	        this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null)
	        {
	        	setTrackTitle(statusText);
	        }

	        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); 
    	}

		Intent intent = this.getIntent();
    	boolean fromNotification = false;
		if (intent != null)
		{
	        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    	fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play starts only on a fresh launch that did not come from a notification, so
		// recreation or returning from the notification does not restart playback.
		this.autoPlayPending = (savedInstanceState == null) && !fromNotification; 

		// If the manager is idle, an expandable playlist is loaded from its saved file; otherwise
		// the playlist is built straight from the resource arrays.
		if (!Radio131551_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131551_track_types, R.array.Radio131551_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A max age of 0 while the track info dialog is showing or being restored,
				// otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : (24 * 60 * 60 * 1000); 
				loadPlaylist(maxAge);
			}
			else
			{
				// Build the playlist directly from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio131551.this);
				builder.path = "Radio131551/radio_playlist_515084_504518_131551";
				builder = builder.addTracks(this, R.array.Radio131551_track_files, R.array.Radio131551_track_titles, R.array.Radio131551_track_descriptions, R.array.Radio131551_track_types);
				
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				
				currentPlaylist = builder.build();
				updateAdapter();
			}
		}
		else
		{
			/*
			 * Playlist manager is currently loading or expanding the playlist;
			 * wait for its broadcast
			 */

			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio131551_track_types, R.array.Radio131551_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Radio131551_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		
		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		// -1 asks for the theme's default text color; onToolbarSwatchReady may apply another
		// later.
		applyToolbarColor(-1);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    		// Plays the playlist's current index, or 0 without a playlist, after handing the
	    		// playlist to the service.
	    		intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
	    		intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
				startService(intent);
	
				getEventName(); // analytics placeholder
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is on another playlist, previous and next move only this playlist's
			// current index and redraw the list, without starting playback.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				// audio service isn't using this playlist, go back here
				if (currentPlaylist != null)
				{
					currentPlaylist.previous();
	
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Radio131551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				// audio service isn't using this playlist, advance here
				if (currentPlaylist != null)
				{
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
	
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Radio131551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; a null mode counts as on, so the
			// next tap turns it off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist or mode the cycle
			// starts from OFF.
			Playlist.RepeatMode repeatMode = (currentPlaylist != null && currentPlaylist.repeatMode != null) ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;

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
				default:
					break;
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager replies with PLAYLIST_LOADED or, when no saved file within the max age is
		// found, PLAYLIST_NOT_LOADED, which triggers an expansion.
		Intent intent = new Intent("com.fenvetor.newjersey.Radio131551.PlaylistManager.action.LOAD", null, this, Radio131551_PlaylistManager.class);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131551_playlist.json");
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog alertDialog)
	{
		super.onPrepareDialog(id, alertDialog);

		// For dialog 2 each section is shown only when its text is non-empty and hidden with GONE
		// otherwise, so empty headings take no space.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						titleText.setText(this.trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				boolean showArtistHeader = false;
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					showArtistHeader = true;
				if (showArtistHeader)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				boolean showAlbumHeader = false;
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					showAlbumHeader = true;
				if (showAlbumHeader)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				boolean showYearHeader = false;
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					showYearHeader = true;
				if (showYearHeader)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				boolean showShoutcastHeader = false;
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					showShoutcastHeader = true;
				if (showShoutcastHeader)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				boolean showDescriptionHeader = false;
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					showDescriptionHeader = true;
				if (showDescriptionHeader)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog lays out the text; before
							// that the view has no height to scroll.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// For dialog 3, preparing the progress dialog starts the lookup that will replace it
			// with the info dialog.
			final AudioItem item = this.gettingTrackInfo;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream is queried only if its URL differs from lastUrl; a recorded
					// URL goes straight to the info dialog with empty stream data.
					if (isNewUrl(item.uri))
					{
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Callback()
						{
							@Override public void onError(String url, int code) { if (code == -1 || code == -3) lastUrl = url; }
							@Override
							public void onStreamInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				final TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// The TrackInfo is not used; the dialog shows only the item's title and
						// description.
						showTrackInfo(item, null);
					}
				};

				if (item.isAsset())
				{
			        AssetInfoTask task = new AssetInfoTask(listener);
			        trackInfoTask = task;
			        
					try
					{
				        String assetName = item.uri;
				        String assetPath = (currentPlaylist != null) ? currentPlaylist.folder : null;
				        // A non-empty playlist folder is put in front of the asset name. Example:
				        // folder "music" and uri "a.mp3" open "music/a.mp3".
				        if (assetPath != null && !"".equals(assetPath))
				        	assetName = assetPath + "/" + assetName;
						
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
					}
					catch (IOException e)
					{
						// A missing asset clears the lookup state and posts a toast naming the bad
						// uri.
						e.printStackTrace();
						
						trackInfoTask = null;
				    	this.gettingTrackInfo = null;
				    	
				    	if (handler != null)
				    	{
							handler.post(new Runnable()
							{
								public void run()
								{
									showToast(getString(R.string.error_bad_track_uri, item.uri));
								}
							});
				    	}
					}
				}				
				else
				{
			        MetadataTask task = new MetadataTask(listener);
			        trackInfoTask = task;
			        task.execute(new String[]{item.uri});
				}
			}
			else if (handler != null)
			{
				// With no item to look up, the progress dialog is removed through a posted
				// runnable so it runs after this prepare step finishes.
				handler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is forced into the toolbar with its own icon when showShare is set, and
        // removed otherwise.
        if (showShare)
        {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null)
        	{
	       		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (shareItem != null)
	        	{
	        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
        	}
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh action is kept only for expandable playlists, and a progress request made
        // before the menu existed starts now.
        if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady)
	        	startRefreshProgress();
		}
		else
		{
			refreshItem = null;
            menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Going to the current track only reports that there is none.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.share:
			{
				String listeningText = "";
				// Share text comes from the service's now-playing text plus a shareable uri, else
				// from the playlist's current item, else the app name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String fromText = audioService.getNowPlayingText();
					if (fromText != null && fromText.length() > 0 && !fromText.equals(getString(R.string.no_track)))
						listeningText = getString(R.string.listening_to, fromText);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isShareable())
						{
							if (listeningText.length() > 0)
								listeningText += " ";
							String url = currentItem.uri;
							listeningText += url;
						}
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					AudioItem playlistItem = currentPlaylist.getCurrentItem();
					listeningText = getListeningText(playlistItem);
				}

				if (listeningText.length() == 0)
					listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(sendIntent);
	
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// The shuffle cases do not set handled, so the superclass's result decides the
				// return value.
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.refresh:
			{
	        	// The list position and track are saved before the playlist is rebuilt by the
	        	// expansion.
	        	savePlaybackState();
				expandPlaylist();
				
				getEventName(); // analytics placeholder
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}

		// Unhandled items go to the superclass, and false is returned only when it also declines.
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
				return false;
		}
		
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playback state are stored whenever the screen leaves the
		// foreground.
		savePlaybackState();
		this.retainInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Refreshed on each start so a changed preference takes effect.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// attach to the background audio service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop nulls it after
		// unregistering, so repeated starts never register twice.
		if (audioServiceReceiver == null)
		{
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

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(); 
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.Radio131551.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.newjersey.Radio131551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.newjersey.Radio131551.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.newjersey.Radio131551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.newjersey.Radio131551.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(); 
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Refreshes the controls right away in case the service is already bound.
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it, so two writes
		// do not overlap.
		if (playlistExpandable && !Radio131551_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			// Unbinding also covers a bind still in flight, since bindService was already called.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
        if (audioServiceReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
        // Blinking and position updates stop, leaving the time visible for the next start.
        if (blinkTimer != null)
        	blinkTimer.stop();
        if (timeCurrentView != null)
        {
        	timeCurrentView.removeCallbacks(progressUpdater);
        	timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
	}

	private void savePlaybackState()
	{
        if (layoutManager != null)
        {
        	// The first fully visible row is saved, with -1 (no such row) stored as 0 so
        	// updateAdapter scrolls to the top.
        	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					if (currentPlaylist != null)
					{
						AudioService.PlaybackState playbackState = currentPlaylist.playerState;
						// Player state and current index are saved only when a playlist exists;
						// the list index is saved either way.
						editor.putString("playerState", playbackState.name());

						int trackIndex = currentPlaylist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);

        // Only the in-progress lookup item is optional; the other values are always written, so
        // null strings restore as null.
        if (this.gettingTrackInfo != null)
        	outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        outState.putString("LastBad7Html", this.lastUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// previously stored offset is not written.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable); 
		
		outState.putString("StatusText", statusText);
	}
	
	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service exists and its playlist is the same as this screen's; most UI
		// updates and broadcast handling depend on it.
		return (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()));
	}
    
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart()
	{
		// On return to the screen an expandable playlist is refreshed from the manager's status:
		// EXPANDED triggers another expansion, SAVED reloads the file with a one-day max age, and
		// other states do nothing.
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();
			
			PlaylistStatus status = Radio131551_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
        		expandPlaylist();
        		return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio131551_activity_title);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
	}
	
	private void updatePlayButtons(boolean isPlaying)
	{
		// The pause button appears only when playing and the service is on this playlist; in every
		// other case the play button shows.
		boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * <p>Shows the refresh progress on the refresh action item.</p>
	 * <p>If the menu hasn't been created yet, the progress is started once it is.</p>
	 */
	private void startRefreshProgress()
	{
		// This local shadows the field and becomes false only when the menu item was expanded.
		boolean startProgressWhenReady = true;
		MenuItem item = refreshItem;
		if (item != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(item);
			startProgressWhenReady = false;
		}
		// If the menu does not exist yet the field stays true, and onCreateOptionsMenu calls this
		// method again once refreshItem is set.
		this.startProgressWhenReady = startProgressWhenReady;
	}

	/**
	 * <p>Stops the refresh progress on the refresh action item.</p>
	 */
	private void stopRefreshProgress()
	{
		MenuItem item = refreshItem;
		if (item != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(item);
		}
		// The deferred flag is cleared too, so a menu created later does not start a progress that
		// already finished.
		startProgressWhenReady = false;
	}
}
