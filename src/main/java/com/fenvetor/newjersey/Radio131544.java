/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, using
 * play, pause, stop, previous and next controls, a per-track context menu and an options menu. The
 * playlist is built directly from resource arrays, or it comes from Radio131544_PlaylistManager,
 * which loads, expands and saves a JSON copy and answers through local broadcasts. The playlist
 * field is shared state: the service connection, the receivers and the cache task all read it, and
 * several paths replace it with the service's own instance so both sides track the same current
 * index. onStart binds the service and registers three local receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so every UI update depends on that start/stop window.
 * Track details come from background tasks behind a progress dialog (id 3) and appear in a managed
 * dialog (id 2) whose contents survive recreation through the saved instance state.
 */
package com.fenvetor.newjersey;

import android.Manifest;
import android.app.Activity;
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
import android.text.format.DateUtils;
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

import com.fenvetor.newjersey.CacheItem.CacheState;
import com.fenvetor.newjersey.Playlist.AdvanceReason;
import com.fenvetor.newjersey.Playlist.ExpandMode;
import com.fenvetor.newjersey.Playlist.RepeatMode;
import com.fenvetor.newjersey.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both listeners that refreshAdapter
 * passes to PlaylistAdapter, so row taps and row context menus come back into this activity.
 */
public class Radio131544 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable queries it with the key
	 * "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	int accentColor = -1;
	/**
	 * Together with pendingRingtoneType, holds a ringtone request while permission dialogs or the
	 * system settings screen are open; -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the track index passed to requestRingtonePermission or requestWriteSettingsPermission,
	 * not a RingtoneManager type; onRequestPermissionsResult passes it on as the track index.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * applyToolbarTheme overwrites this starting value; it is the colour applied to the play,
	 * pause and stop icons and to the title and time text.
	 */
	private int primaryColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * Set only when the connection callback arrives, and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set at the moment bindService is called, before the connection arrives, so a second onStart
	 * in that gap does not bind twice; onStop unbinds when either flag is set.
	 */
	private boolean serviceStarted = false;
	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheUpdateTask cacheTask;
	private View trackInfoView;
	private Playlist playlist;

	/**
	 * These three flags gate both the context menu entries and their handlers in
	 * onContextItemSelected; while they are false, neither the ringtone, notification nor alarm
	 * entries are added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareItemEnabled = true;
	private boolean shareMenuVisible = true;
	private CacheSession serviceSession;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Blink phase for the paused-time display; the blinker flips it on every tick.
	 */
	private boolean timeVisible = false;

	/**
	 * Created during construction, so runnables posted to it run on the activity's UI thread even
	 * when the track-info callbacks fire elsewhere.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it
	 * is reset to -1 after the first attempt to use it.
	 */
	private int autoPlayTrack = -1;

	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; it is consumed, like
	 * autoPlayTrack, by the connection callback or refreshAdapter, whichever finds both a playlist
	 * and a service first.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	private MenuItem refreshItem;
	/**
	 * True means a refresh spinner is wanted but the menu item did not exist yet, so
	 * onCreateOptionsMenu shows it once the menu is built.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh menu item is kept; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; the null checks that follow cover the
			// case where the reference yields nothing.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			// Refreshes title, time and buttons at once, without waiting for the next broadcast
			// from the service.
			updateFromService();

			// A service already paused on this playlist gets the blinking time display straight
			// away, because no Paused broadcast will arrive for a state that already holds.
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				AudioService.PlaybackState state = audioService.getState();
				if(state == AudioService.PlaybackState.Paused)
				{
					if(blinker != null)
						blinker.start();
				}
			}

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks gets this playlist but is not told to start playing.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					// When both lists are the same, the activity adopts the service's instance, so
					// that index changes on either side are seen by both, and the adapter is
					// pointed at it as well.
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play fires only if the service is stopped, or is paused on another playlist
				// (the && binds first). For example, with autoPlayTrack 2 and the service paused
				// on this same list, nothing plays, but the request is still cleared.
				if(autoPlayTrack >= 0)
				{
					if(audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else
					if(autoPlayOnStart)
					{
						if(audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
							playTrack(0);
						autoPlayOnStart = false;
					}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the audio cache service, which the download, queue, cancel and delete actions
	 * call directly when it is present.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// selectFile runs before mergeAndDelete, so the activity-specific cache file is
			// handled against the file that was just selected.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio131544_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Clears the cache session along with the bound flag when the cache service goes away.
			serviceSession = null;
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;

	/**
	 * Each tick applies the current phase and then flips it: with timeVisible false the view goes
	 * INVISIBLE and the flag becomes true, so the next tick shows it again, giving a blink while
	 * paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms while the service reports playing, and stops the chain on
	 * its own once playback ends; updateFromService starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 is the service's "no position" value; the time then reads 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						// The raw -1 is handed to the seek bar as it is; ProgressBar clamps values
						// below its range to 0.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The delay is posted on the seek bar here, while the other branch posts on
					// currentTimeView, so removing callbacks from only one view does not stop a
					// chain posted on the other.
					if(audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if(position != -1)
						setCurrentTime(TimeFormatter.format(position));
					else
						setCurrentTime("0:00");
					if(audioService.isPlaying())
						currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * These track-info fields feed onPrepareDialog for dialog 2 and are written to and read back
	 * from the saved instance state, so an open info dialog keeps its content across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; it is non-null only while dialog 3 is pending, and
	 * onCreate treats a saved value as a fetch still in progress.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info task, kept so dialog cancellation and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because the stream-info error callback writes it; it holds the last URL whose
	 * stream info failed with code -1 or -3, and isHtmlChanged uses it to skip fetching that URL
	 * again.
	 */
	volatile String lastBadHtml;

	/**
	 * Registered in onStart for the ringtone-set and ringtone-error actions; both branches are
	 * currently empty.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
				if("com.fenvetor.newjersey.SetRingtoneService.ERROR".equals(action))
				{
				}
		}
	}

	/**
	 * Handles replies from Radio131544_PlaylistManager: loaded, not loaded, expanded, saved and
	 * error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.fenvetor.newjersey.Radio131544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares against the old
				// list: true when the service has no playlist or is still on the one shown until
				// now.
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// A loaded playlist always starts with repeat OFF, and its shuffle mode comes from
				// the stored preference.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio131544_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs after the field has been reassigned, because updateServicePlaylist
					// compares the service list with this field.
					updateServicePlaylist(playlist);

					refreshAdapter();
					// Writes the loaded list back through the manager's SAVE action.
					savePlaylist();

					if(autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateFromService();

					// Same paused check as in the connection callback, so the time display blinks
					// if the service is paused on the newly loaded list.
					if(audioService != null && isPlayingCurrentPlaylist())
					{
						AudioService.PlaybackState state = audioService.getState();
						if(state == AudioService.PlaybackState.Paused)
						{
							if(blinker != null)
								blinker.start();
						}
					}
				}
			}
			else
				if("com.fenvetor.newjersey.Radio131544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// No saved copy could be used, so a fresh expansion from the resource arrays
					// is requested; that reply comes back as PLAYLIST_EXPANDED.
					expandPlaylist();
				}
				else
					if("com.fenvetor.newjersey.Radio131544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						// Same handling as PLAYLIST_LOADED, except that no save is sent from here
						// (expandPlaylist already asks the manager to save after expanding) and
						// the refresh spinner is hidden.
						boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
						RepeatMode repeatMode = RepeatMode.OFF;
						ShuffleMode shuffleMode = getShuffleMode();
						Playlist expandedPlaylist = Radio131544_PlaylistManager.getCurrentPlaylist();
						if(expandedPlaylist != null)
						{
							playlist = expandedPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;

							updateServicePlaylist(playlist);

							refreshAdapter();

							if(autoPlay)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 3;
							}
						}

						hideRefreshProgress();
					}
					else
						if("com.fenvetor.newjersey.Radio131544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
						}
						else
							if("com.fenvetor.newjersey.Radio131544.PlaylistManager.broadcast.ERROR".equals(action))
							{
								// The status extra holds a PlaylistStatus constant name; valueOf
								// throws IllegalArgumentException for any other text.
								String status = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
								if(status != null)
								{
									PlaylistStatus ps = PlaylistStatus.valueOf(status);
									switch(ps)
									{
										case ERROR_EXPANDING:
											// Only an expansion error ends the refresh spinner;
											// loading and saving errors leave the UI unchanged.
											hideRefreshProgress();
											break;

										case ERROR_LOADING:
										case ERROR_SAVING:
										default:
											break;
									}
								}
							}
		}
	}

	/**
	 * Mirrors AudioService broadcasts (state, position, now-playing text, track change, error)
	 * into the controls of this activity.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Ignore messages from other playlists
			if(!isPlayingCurrentPlaylist())
				return;

			if("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra must name a PlaybackState constant: Enum.valueOf throws
				// NullPointerException if it is missing and IllegalArgumentException if it is
				// unknown.
				final String stateName = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
				intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state)
				{
					case Playing:
						// Refreshing from the service here also starts the progress updater,
						// because the service now reports playing.
						updateFromService();
						updatePlayPauseButtons(true);

						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Paused: show the play button and start blinking the time.
						updatePlayPauseButtons(false);

						if(blinker != null)
							blinker.start();
						break;

					case Preparing:
						// Preparing a new track: show its title, show the pause button and reset
						// the progress to 0:00 before the first position arrives.
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						// onStop clears seekBar, so the view is looked up again here.
						if(seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A title is cleared unless it already shows the "no track" text, so
						// stopping does not leave the last track's name on screen.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}

				// Rows show per-track playback state, so every state change redraws the whole
				// list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				if("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						// A missing extra yields 0, which shows as the start of the track.
						final int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						final int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else
					if("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String nowPlaying = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
						// Empty text becomes the "no track" string; non-empty text is blanked
						// while the service is stopped, unless the title already reads "no track".
						if(nowPlaying == null || nowPlaying.length() == 0)
							nowPlaying = getString(R.string.no_track);
						else
							if(audioService != null)
							{
								if(audioService.getState() == AudioService.PlaybackState.Stopped)
								{
									if(statusText != null && !statusText.equals(getString(R.string.no_track)))
										nowPlaying = "";
								}
							}
						setTrackTitle(nowPlaying);
					}
					else
						if("com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action))
						{
						}
						else
							if("com.fenvetor.newjersey.broadcast.ERROR".equals(action))
							{
								// Errors replace the title line; a broadcast without a message
								// leaves it unchanged.
								final String errorMessage = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
								if(errorMessage != null)
									setTrackTitle(errorMessage);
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

	/**
	 * Background pass that reconciles the cache service's per-track state with the playlist and
	 * with the files on disk; onPostExecute redraws the list only if something changed. The
	 * activity field must be assigned before execute, since doInBackground dereferences it first.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean>
	{
		Radio131544 activity;

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean changed = false;

			if(activity.playlist != null && activity.cacheService != null)
			{
				// When storage is unavailable, gotLocalFile stays false below, so every item
				// marked downloaded is reset to not downloaded.
				boolean canDownload = NetworkState.isStorageAvailable();
				boolean fetch = NetworkState.isDownloadAllowed();

				if(activity.audioService != null)
				{
					// Live playback states are set only when the service is playing this playlist;
					// otherwise the comparison item is the placeholder from AudioItem.empty().
					boolean playing2 = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playing2 ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String sourceUrl = item.uri;
							boolean isPlayingItem = item.isSameAs(currentItem);

							if(activity.cacheService.isKnown(sourceUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(sourceUrl);
								// A downloaded flag is kept only when its cache file still exists
								// under the cache path; an empty or null file name counts as
								// missing.
								if(cacheItem.downloaded)
								{
									// The cached file must still exist
									boolean gotLocalFile = false;
									if(canDownload && activity.cacheService != null)
									{
										if(cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											gotLocalFile = new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
										}
									}
									if(!gotLocalFile)
									{
										activity.cacheService.setDownloaded(sourceUrl, false);
										changed = true;
									}
								}
								else
								{
									// The reverse case: state says DOWNLOADED but the flag is off.
									// An existing file restores the flag; a missing one resets the
									// state to NONE.
									if(cacheItem.state == CacheState.DOWNLOADED)
									{
										boolean gotLocalFile = false;
										if(canDownload && activity.cacheService != null)
										{
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												gotLocalFile = new File(activity.cacheService.getCachePath(
														cacheItem.fileName)).exists();
											}
										}
										if(gotLocalFile)
										{
											activity.cacheService.setDownloaded(sourceUrl, true);
										}
										else
										{
											activity.cacheService.onItemStatusChanged(sourceUrl, CacheState.NONE);
										}
										changed = true;
									}
								}

								// Reads the state from the item object fetched before the updates
								// above.
								CacheState state = cacheItem.state;
								// A queued download is retried when downloading is allowed
								if(fetch && state == CacheState.QUEUED)
								{
									boolean streamable = item.isDownloadable();
									if(streamable && !item.type.isLiveStream())
									{
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else
									if(state == CacheState.PLAYING || state == CacheState.STREAMING)
										if(!playing2 || !isPlayingItem)
										{
											activity.cacheService.onItemStatusChanged(sourceUrl, CacheState.STOPPED);
											changed = true;
										}
							}

							// Runs even for tracks the cache does not know yet, so the current
							// item gets STREAMING, PLAYING or PAUSED according to the service.
							if(playing2 && isPlayingItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
										activity.cacheService.onItemStatusChanged(sourceUrl, CacheState.STREAMING);
									else
										activity.cacheService.onItemStatusChanged(sourceUrl, CacheState.PLAYING);
									changed = true;
								}
								else
									if(activity.audioService.isPaused())
									{
										activity.cacheService.onItemStatusChanged(sourceUrl, CacheState.PAUSED);
										changed = true;
									}
							}
						}
					}
				}
				else
				{
					// Without an audio service, only the file-existence checks run; playback
					// states are left as they are.
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String sourceUrl = item.uri;

							if(activity.cacheService.isKnown(sourceUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(sourceUrl);
								if(cacheItem.downloaded)
								{
									// The cached file must still exist
									boolean gotLocalFile = false;
									if(canDownload && activity.cacheService != null)
									{
										if(cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											gotLocalFile = new File(activity.cacheService.getCachePath(
													cacheItem.fileName)).exists();
									}
									if(!gotLocalFile)
									{
										activity.cacheService.setDownloaded(sourceUrl, false);
										changed = true;
									}
								}
								else
									if(cacheItem.state == CacheState.DOWNLOADED)
									{
										boolean gotLocalFile = false;
										if(canDownload && activity.cacheService != null)
										{
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0)
												gotLocalFile = new File(activity.cacheService.getCachePath(
														cacheItem.fileName)).exists();
										}
										if(gotLocalFile)
											activity.cacheService.setDownloaded(sourceUrl, true);
										else
											activity.cacheService.onItemStatusChanged(sourceUrl, CacheState.NONE);

										changed = true;
									}
							}
						}
					}
				}
			}
			else
				if(activity.playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}

			// Boxed so it can be the task's result; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Skips the redraw when the task was cancelled or nothing changed.
			if(!isCancelled() && result)
			{
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, such as a row without a position, are ignored.
		if(index < 0)
			return;
		playTrack(index);
		getAnalyticsPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio131544_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Resource array naming the classes treated as this activity's parents.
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

	/**
	 * Request 50 is the one used by requestWriteSettingsPermission. If the permission is now
	 * granted, the stored ringtone request continues with the storage-permission step; otherwise
	 * it is dropped. The superclass still sees every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50: returning from the write settings screen
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			final int viewId = view.getId();

			if(viewId == R.id.play)
			{
				// Hands the whole playlist to the service and plays its current index, or 0
				// without a playlist. Without a bound service the button does nothing.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsPrefix();
					getActivityTitleForAnalytics();
				}
			}
			else
				if(viewId == R.id.pause)
				{
					if(audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				else
					if(viewId == R.id.stop)
					{
						if(audioService != null)
						{
							startService(new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
						}
					}
					else
						if(viewId == R.id.prev)
						{
							// While the service plays this list, the service moves to the previous
							// track; otherwise only the local current index moves and the list is
							// redrawn, without starting playback.
							final boolean haveService;
							haveService = isPlayingCurrentPlaylist();
							if(haveService)
							{
								startService(new Intent(audioService.getPreviousAction(), null, this,
										audioService.getClass()));
							}
							else
								if(playlist != null)
								{
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if(adapter != null)
										adapter.notifyDataSetChanged();
								}
								else
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						else
							if(viewId == R.id.next)
							{
								final boolean havePlaylist;
								// Same split as previous: service action when it plays this list,
								// otherwise a local MANUAL advance.
								havePlaylist = isPlayingCurrentPlaylist();
								if(havePlaylist)
								{
									startService(
											new Intent(audioService.getNextAction(), null, this,
													audioService.getClass()));
								}
								else
									if(playlist != null)
									{
										playlist.next(AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if(adapter != null)
											adapter.notifyDataSetChanged();
									}
									else
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							else
								if(viewId == R.id.indicator_shuffle)
								{
									// Toggles between SEQUENTIAL and SHUFFLE, starting from the
									// stored preference and not from the playlist's field.
									if(getShuffleMode() == ShuffleMode.SEQUENTIAL)
									{
										setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									}
									else
									{
										setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								}
								else
									if(viewId == R.id.indicator_repeat)
									{
										// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
										// missing playlist or a null mode counts as OFF, so the
										// first tap selects ONE_TRACK.
										RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
										switch(repeatMode)
										{
											case OFF:
												repeatMode = RepeatMode.ONE_TRACK;
												setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
												break;

											case ONE_TRACK:
											{
												repeatMode = RepeatMode.ALL_TRACKS;
												setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
												break;
											}

											case ALL_TRACKS:
												repeatMode = RepeatMode.OFF;
												setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
												break;

											default:
												break;
										}
									}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Context menu items carry the track index as their item id and the action as their group
		// id (see onCreateTrackContextMenu); -1 goes to the superclass.
		final int index = item.getItemId();
		if(index != -1)
		{
			final int groupId = item.getGroupId();
			// Group 6 is the track-info entry and is handled in the else branch; every other group
			// runs through this switch.
			if(groupId != 6)
			{
				Intent intent = null;
				switch(groupId)
				{
					// Ringtone
					case 1:
					{
						// Changing a system sound needs two grants in order: write-settings first,
						// then the storage permission inside requestRingtonePermission.
						if(ringtoneEnabled)
						{
							if(canWriteSettings())
							{
								requestRingtonePermission(1, index);
								return true;
							}
							else
							{
								requestWriteSettingsPermission(1, index);
								return true;
							}
						}
						// A break leaves the switch and reaches the final return true, so every
						// handled group reports the item as consumed even when nothing was done.
						break;
					}

					// Notification sound
					case 2:
					{
						if(notificationSoundEnabled)
						{
							if(canWriteSettings())
							{
								requestRingtonePermission(2, index);
								return true;
							}
							else
							{
								requestWriteSettingsPermission(2, index);
								return true;
							}
						}
						break;
					}

					// Alarm sound
					case 3:
					{
						if(alarmSoundEnabled)
						{
							if(canWriteSettings())
							{
								requestRingtonePermission(3, index);
								return true;
							}
							else
							{
								requestWriteSettingsPermission(3, index);
								return true;
							}
						}
						break;
					}

					// Share
					case 4:
					{
						if(shareItemEnabled)
						{
							String shareText = "";
							if(playlist != null)
							{
								AudioItem audioItem = playlist.getItem(index);
								if(audioItem != null)
								{
									shareText = getNowPlayingText(audioItem);
									// getNowPlayingText returns an empty string when the item has
									// neither title nor URI; the app-name text is used then.
									if(shareText.length() == 0)
										shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
								}
								else
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							if(intent != null)
							{
								startActivity(intent);
								return true;
							}
						}
						break;
					}

					// Download and play
					case 11:
					{
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							// Only downloadable items that are not live streams can be downloaded.
							if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Two separate codes from RequestCodes.next keep the load and play
								// PendingIntents distinct; PendingIntents with equal intents and
								// the same request code would otherwise match and replace each
								// other.
								int requestCode = RequestCodes.next();
								Playlist playlist2 = playlist;
								String listTitle = audioItem.title;
								Intent playIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY", null, this,
										AudioService.class);
								playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
								if(playlist2 != null)
									playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", playlist2.id);
								playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX",
										Radio131544_PlaylistManager.getPackagePrefix());
								if(listTitle != null && !listTitle.isEmpty())
									playIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", listTitle);

								// The play intent carries a PendingIntent for the manager's load
								// action on the same JSON file, along with the playlist id and the
								// manager prefix.
								Intent playlistLoadIntent = Radio131544_PlaylistManager.createLoadIntent(this,
										"Radio131544_playlist.json");
								PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
										RequestCodes.next(), playlistLoadIntent, 0);
								playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT",
										playlistLoadPendingIntent);

								// The cache service is handed this play intent to fire once the
								// download completes.
								PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
										playIntent, 0);

								if(autoPlayIntent != null)
								{
									// With the cache service bound, the call is direct; otherwise
									// AudioCacheService is started with the DOWNLOAD action and
									// the same URI, auto-play flag and intent as extras.
									if(cacheService != null)
									{
										cacheService.download(audioItem.uri, false, true, autoPlayIntent);
									}
									else
									{
										Intent downloadIntent = new Intent(
												"com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT",
												autoPlayIntent);
										startService(downloadIntent);
									}
									getAnalyticsPrefix();
									getActivityTitleForAnalytics();
									return true;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;
					}

					// Queue download
					case 12:
					{
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Same bound-or-start split as download-and-play, but with
								// auto-play off and no intent to fire.
								if(cacheService != null)
								{
									cacheService.queueDownload(audioItem.uri);
									return true;
								}
								Intent downloadIntent = new Intent(
										"com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break;
					}

					// Cancel download
					case 13:
					{
						// Cancelling needs the bound cache service; without it the entry falls
						// through and does nothing.
						if(playlist != null && cacheService != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null)
							{
								cacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break;
					}

					// Play
					case 14:
					case 15:
					{
						// Groups 14 and 15 both start the chosen track.
						playTrack(index);
						getAnalyticsPrefix();
						getActivityTitleForAnalytics();
						return true;
					}

					// Pause
					case 16:
					{
						if(audioService != null && playlist != null)
						{
							// Pause applies only when the service is playing this playlist and the
							// chosen row is its current track.
							boolean canControl = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
							if(canControl)
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
								startService(pauseIntent);
								return true;
							}
						}
						break;
					}

					// Stop
					case 17:
					{
						if(audioService != null && playlist != null)
						{
							boolean canControl = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
							if(canControl)
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
								startService(stopIntent);
								return true;
							}
						}
						break;
					}

					// Reset position
					case 18:
					{
						if(audioService != null && playlist != null)
						{
							boolean doRefresh = false;
							// For the service's current track, playback is stopped before its
							// saved progress is reset to 0; for any other track only the progress
							// is reset, and that needs the cache service.
							if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index))
							{
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								audioService.stopPlayback();
								if(cacheService != null)
									cacheService.setProgress(playlist.getUri(index), 0);
								doRefresh = true;
							}
							else
								if(cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(index), 0);
									doRefresh = true;
								}

							if(doRefresh)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if(adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					}

					// Delete from cache
					case 19:
					{
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null)
							{
								if(cacheService != null)
								{
									cacheService.deleteCached(audioItem.uri);
									return true;
								}
								else
								{
									Intent deleteIntent = new Intent(
											"com.fenvetor.newjersey.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
									startService(deleteIntent);
									return true;
								}
							}
						}
						break;
					}

					default:
						return super.onContextItemSelected(item);
				}
			}
			else
				// Track info
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						audioItem.type.isLiveStream();
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio131544_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null)
		{
			// setInflatedId(-1) is View.NO_ID, so the inflated controls keep the id from their own
			// layout.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();
			if(view == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		if(stopButton == null)
			stopButton = findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// accentColor starts at -1 and is filled once from AppUtils.getAppId; it is later passed
		// to AppUtils.getAppName for the share text.
		if(accentColor == -1)
			accentColor = AppUtils.getAppId(this);

		boolean haveTrackInfoTask = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means dialog 3 was pending when the activity went away.
			if(gettingTrackInfoItem != null)
				haveTrackInfoTask = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			// The spinner state is restored and then applied by onCreateOptionsMenu once the
			// refresh item exists.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A recreated activity or a launch from the notification does not auto-play; only a fresh
		// normal launch does.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// A load is already running, so none is started here; the playlist will arrive through the
		// receiver, and the spinner appears if that work is an expansion.
		if(Radio131544_PlaylistManager.isLoading(this))
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Radio131544_track_types, R.array.Radio131544_track_files);
				needRefreshAction = playlistExpandable;
			}

			if(Radio131544_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio131544_track_types, R.array.Radio131544_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				boolean haveTrackInfo = showingTrackInfo || haveTrackInfoTask;
				// Loads a saved copy no older than one day (86,400,000 ms); with track info
				// showing or pending, a maximum age of 0 is passed instead.
				long maxAge = haveTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
			else
			{
				// A fixed playlist is built straight from the resource arrays and shown at once,
				// with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio131544/radio_playlist_515084_504518_131544";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Radio131544_track_files,
						R.array.Radio131544_track_titles,
						R.array.Radio131544_track_descriptions,
						R.array.Radio131544_track_types);
				resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adParent = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adParent);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Managed dialogs: each id is created once and reused, onPrepareDialog fills it on every
	 * showDialog, and removeDialog discards it so the next show builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			// Track info
			case 2:
			{
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both dismissing paths clear the flag, so the dialog is not shown
								// again after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			// Getting track info
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling only acts while a task exists; it cancels the task and
						// removes the dialog so the next request builds a fresh one.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon, or removed entirely when
		// sharing is hidden.
		if(shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			// Captured so that showRefreshProgress and hideRefreshProgress can expand and collapse
			// its action view; a pending spinner request is applied now.
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshInProgress)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Invalid indexes get no menu at all; a valid index with a null item still gets a header
		// and the optional entries, but no track-info entry.
		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a phone, as reported by hasPhoneService.
			if(ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationSoundEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmSoundEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareItemEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adParent = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adParent);
	}

	@Override
	protected void onDestroy()
	{
		// The service was already unbound in onStop; this only stops any info fetch and drops the
		// references.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
		int id = item.getItemId();
		switch(id)
		{
			case R.id.refresh:
			{
				// The list position is saved first, because expansion reloads the adapter and
				// refreshAdapter scrolls back to the saved index.
				saveListPosition();
				expandPlaylist();
				getAnalyticsPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.stop:
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.share:
				String shareText = "";
				// Share text while a track is loaded: the listening_to text around the title, plus
				// the URI if shareable. For example, title "Song" with a shareable URI gives that
				// text, a space, then the URI.
				if(audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if(current != null && current.isShareable())
					{
						if(shareText.length() > 0)
							shareText = shareText + " ";
						shareText = shareText + current.uri;
					}
				}
				else
					if(playlist != null && playlist.getCurrentIndex() != -1)
					{
						// getNowPlayingText already wraps its result in the listening_to text.
						shareText = getNowPlayingText(playlist.getCurrentItem());
					}
				if(shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			// The shuffle cases do not set handled, so the superclass also receives these items.
			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if(handled)
			return true;

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving the scroll position here lets refreshAdapter restore it after the activity comes
		// back.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			// Each optional field (artist, album, year, stream status, description) shows its
			// heading, divider and text only when the value is non-empty, and hides all three
			// otherwise.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				textView = trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the dialog has laid out its
						// new text; scrolling earlier would be clamped to the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else
			if(id == 3)
			{
				if(gettingTrackInfoItem != null)
				{
					// Live streams fetch stream info, unless this URL's last attempt failed, in
					// which case the dialog opens at once with empty stream info.
					boolean isLiveStream = gettingTrackInfoItem.type.isLiveStream();
					if(isLiveStream)
					{
						if(isHtmlChanged(gettingTrackInfoItem.uri))
						{
							final AudioItem itemRef = gettingTrackInfoItem;
							gettingTrackInfoItem = itemRef;
							StreamInfoTask.Callback callback = new StreamInfoTask.Callback()
							{
								// Only error codes -1 and -3 record the URL as bad; other codes
								// leave lastBadHtml unchanged.
								@Override public void onError(String url, int code) { if (code == -1 || code == -3) lastBadHtml = url; }
								@Override
								public final void onStreamInfo(final StreamInfo streamInfo)
								{
									showTrackInfo(itemRef, streamInfo);
								}
							};
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(itemRef.uri);
						}
						else
						{
							showTrackInfo(gettingTrackInfoItem, StreamInfo.empty());
						}
					}
					else
					{
						// Files and non-live streams are read for tag metadata. The result is
						// applied through the handler, so the dialog work runs on the UI thread.
						final AudioItem itemRef = gettingTrackInfoItem;
						gettingTrackInfoItem = itemRef;
						TrackInfoListener callback = new TrackInfoListener()
						{
							@Override
							public final void onTrackInfo(final TrackInfo result)
							{
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								boolean containsMetadata = false;
								final TrackInfo metadata = result;
								if(metadata != null)
								{
									containsMetadata = metadata.hasMetadata();
								}

								if(containsMetadata)
								{
									if(handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(3);
												// Empty tag fields become the "unknown" strings; an
												// empty title falls back to the item's own title,
												// and then to the unknown-title string.
												trackInfoArtist = !metadata.artist.isEmpty() ? metadata.artist
														: getString(R.string.metadata_artist_unknown);

												trackInfoAlbum = !metadata.album.isEmpty() ? metadata.album
														: getString(R.string.metadata_album_unknown);

												trackInfoYear = !metadata.year.isEmpty() ? metadata.year
														: getString(R.string.metadata_year_unknown);

												trackInfoTitle = !metadata.title.isEmpty() ? metadata.title
														: itemRef.title;
												if(trackInfoTitle == null || trackInfoTitle.length() == 0)
													trackInfoTitle = getString(R.string.metadata_title_unknown);

												trackInfoShoutcast = null;
												trackInfoDescription = itemRef.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										});
									}
								}
								else
								{
									if(handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(3);
												showingTrackInfo = false;
											}
										});
									}
								}
							}
						};

						// Asset paths are resolved under the playlist folder; for example, folder
						// "music" and URI "a.mp3" open "music/a.mp3".
						if(itemRef.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try
							{
								String path = itemRef.uri;
								String folder = playlist != null ? playlist.folder : null;
								if(folder != null && !"".equals(folder))
									path = folder + "/" + path;
								AssetFileDescriptor assetFileDescriptor;
								assetFileDescriptor = getAssets().openFd(path);
								assetTask.execute(assetFileDescriptor);
							}
							catch(IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
											showingTrackInfo = false;
											Toast.makeText(Radio131544.this,
													getString(R.string.unable_to_get_track_info, itemRef.title),
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							MetadataTask metadataTask = new MetadataTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(itemRef.uri);
						}
					}
				}
				else
				{
					// Dialog 3 was requested with no item, as after a cancel; the dialog is closed
					// and a toast is shown.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
								showingTrackInfo = false;
								Toast.makeText(Radio131544.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code also gives the sound type (1 ringtone, 2 notification, 3 alarm), and
		// pendingRingtoneType supplies the track index; a denial does nothing.
		switch(requestCode) {
			case 3:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case 2:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 1:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared for every request code, granted or not, so a stale request cannot be replayed
		// later.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After a stop and restart, an expandable playlist is refreshed according to the manager's
		// last status: re-expanded when it was EXPANDED, or reloaded with a one-day maximum age
		// when it was SAVED.
		if(playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Radio131544_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
				if(status == PlaylistStatus.SAVED)
				{
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when a configuration change retains the instance; onPause clears it again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saving the pending item lets onCreate know that a fetch was interrupted.
		if(gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				// The scroll offset is read live from the open dialog so the restored dialog
				// reopens at the same place.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action with a player-type extra; BIND_AUTO_CREATE creates the
		// service if it is not running.
		if(!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent bindIntent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this,
					AudioService.class);
			bindIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// clears the field, so onStart never registers the same receiver twice.
		if(audioReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.fenvetor.newjersey.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.fenvetor.newjersey.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.fenvetor.newjersey.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter successFilter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
			successFilter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
			successFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, successFilter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.newjersey.Radio131544.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvetor.newjersey.Radio131544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvetor.newjersey.Radio131544.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvetor.newjersey.Radio131544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvetor.newjersey.Radio131544.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// onStop does not clear audioService, so on a restart this refreshes from the previous
		// reference before the new connection arrives.
		updateFromService();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skips the save while the manager is already saving, so two saves of the same file do not
		// overlap.
		if(playlistExpandable && !Radio131544_PlaylistManager.isSaving(this))
			savePlaylist();

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Either flag means bindService was called, so unbindService has a connection to release.
		if(serviceBound || serviceStarted)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if(blinker != null)
			blinker.stop();
		if(currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// These views are looked up again on next use, through setTrackTitle and the Stopped
		// handler.
		trackTitleView = null;
		seekBar = null;

		// Besides collapsing the action view, this clears refreshInProgress, so a spinner is not
		// restored after the restart.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor)
	{
		// -1 means no swatch colour; the background of the controls then stays as it is, but the
		// text colour is still applied.
		if(rgb != -1)
		{
			toolbarColor = rgb;

			LinearLayout llayout = findViewById(R.id.music_controls);
			if(llayout != null)
			{
				llayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void applyToolbarTheme(int color)
	{
		View v;
		TextView textView;

		// -1 takes the toolbar theme's text colour; if no toolbar theme is set, primaryColor keeps
		// its previous value.
		if(color == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}
		tintColor = primaryColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
		{
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		// Only play, pause, stop, the title and the current time are tinted; previous, next and
		// the mode indicators are left unchanged.
		v = findViewById(R.id.play);
		if(v != null)
		{
			ImageView imageView = (ImageView)v;
			if(imageView != null)
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		v = findViewById(R.id.pause);
		if(v != null)
		{
			ImageView imageView = (ImageView)v;
			if(imageView != null)
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(primaryColor);

		textView = findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(primaryColor);

		v = findViewById(R.id.stop);
		if(v != null)
		{
			ImageView imageView = (ImageView)v;
			if(imageView != null)
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isHtmlChanged(String url)
	{
		// False for a null URL and for the URL that last failed. For example, after a -3 error on
		// a stream URL, asking again for that same URL skips the fetch.
		return url != null && !url.equals(lastBadHtml);
	}

	private void requestRingtonePermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;

		// Without the storage permission, either a rationale dialog runs first or the system
		// prompt appears at once; both paths end in onRequestPermissionsResult with requestCode.
		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Uses the stored pendingRequestCode, since the dialog
										// answers after this method has returned.
										ActivityCompat.requestPermissions(Radio131544.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// With the permission already granted, the sound is applied at once and the pending
			// request is cleared.
			switch(requestCode)
			{
				case 1:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;

		// The yes button opens the system write-settings screen for this package; onActivityResult
		// picks up request 50 and continues.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.fenvetor.newjersey"));
								startActivityForResult(writeSettingsIntent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage, a valid track, a track that is not a
		// live stream and, for the ringtone type, a phone; each failed check shows its own toast.
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			if(playlist != null)
			{
				AudioItem audioItem = null;
				if(playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The work is passed to SetRingtoneService with the item, the playlist
							// folder and the RingtoneManager type; its replies reach
							// SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String currentTime)
	{
		// The view is looked up lazily, so calls made before the controls are inflated are
		// harmless.
		if(currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private void playTrack(int trackIndex)
	{
		// The current index is set before the service receives the playlist, so the play intent
		// and the list agree on the track.
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter; without an adapter, or without a bound service, nothing
		// is played.
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if(audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the view makes updateFromService write the new title, because it sets the
			// title only while trackTitleView is null.
			trackTitleView = null;
			if(!serviceBound)
			{
				serviceStarted = true;
				// If no connection exists yet, the same play intent is used to bind, and the
				// connection callback refreshes the UI.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateFromService();
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is kept apart from the view so it can be saved, restored and compared with
		// the "no track" text.
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String text)
	{
		// The mode is applied to both the activity's playlist and the service's playlist, which
		// can be different objects, and is stored under PLAYLIST_MODE with a synchronous commit.
		if(playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String text)
	{
		// The service is updated first, then the local playlist, and the mode is stored under
		// REPEAT_MODE; loaded playlists still start with OFF.
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// Builds "title (artist, album, year)" from whichever parts exist. For example,
				// title "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)"; with
				// none of the three, just "Song".
				if(haveArtist || haveAlbum || haveYear)
				{
					text = title + " (";
					if(haveArtist)
					{
						text = text + artist;
						if(haveAlbum)
							text = text + ", " + album;
						if(haveYear)
							text = text + ", " + year;
					}
					else
					{
						if(haveAlbum)
						{
							text = text + album;
							if(haveYear)
								text = text + ", " + year;
						}
						else
						{
							if(haveYear)
								text = text + year;
						}
					}
					text = text + ")";
				}
				else
				{
					text = title;
				}

				// Shareable items have their URI appended after a space.
				if(item.isShareable())
				{
					if(text.length() > 0)
						text = text + " ";
					text = text + item.uri;
				}
			}
			else
			{
				// An item without a title is described by its URI alone.
				final String url = item.uri;
				if(url != null && url.length() > 0)
					text = item.uri;
			}
		}
		// A non-empty result is wrapped in the listening_to string; an empty one is returned as is.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private static String getAnalyticsPrefix()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 the write-settings permission is granted at install time, so the
		// check passes.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private void expandPlaylist()
	{
		// Expansion starts from an empty playlist, carrying only path, modes and id, set as the
		// manager's current playlist; the resource array ids tell the service what to expand it
		// with.
		Intent expandIntent = new Intent("com.fenvetor.newjersey.Radio131544.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio131544_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio131544/radio_playlist_515084_504518_131544";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio131544_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio131544_track_files);
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio131544_track_titles);
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio131544_track_descriptions);
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio131544_track_types);
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131544_playlist.json");
		// The manager is asked to write the JSON file after expanding, which is why the
		// PLAYLIST_EXPANDED handler does not save.
		expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshProgress();
	}

	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent loadIntent = new Intent("com.fenvetor.newjersey.Radio131544.PlaylistManager.action.LOAD", null, this,
				Radio131544_PlaylistManager.class);
		loadIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131544_playlist.json");
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
		// expansion.
		loadIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.fenvetor.newjersey.Radio131544.PlaylistManager.action.SAVE", null, this,
				Radio131544_PlaylistManager.class);
		saveIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131544_playlist.json");
		// Sets the manager's current playlist to this one before starting the service, so the SAVE
		// action has a list to write.
		Radio131544_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track if the lists match
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				// Both callers assign the playlist field before calling, so this compares the
				// service's list with the new one. An equal list needs no index work; a list that
				// is not the same list at all is left with the service untouched.
				if(!servicePlaylist.isEqualTo(playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the service's current
					// item; otherwise the item is searched for in the new list, by identity first
					// and then by URI, and -1 if none is found.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if(serviceItem != null)
						{
							index = newPlaylist.indexOf(serviceItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					// An index that was not found leaves the new list's own current index as it
					// is.
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's playback state, so rows draw correctly.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no list, or had an equal or same list; the service then
			// plays from the new instance.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void refreshAdapter()
	{
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter with this activity as both listeners; later calls
			// only swap the playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio131544));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		if(preferences != null)
		{
			// Scrolls back to the row saved by saveListPosition, or to row 0.
			int pos = preferences.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(pos);
		}

		if(playlist != null && audioService != null)
		{
			// This is the second place where pending auto-play is consumed, for when the playlist
			// arrives after the service connection.
			if(autoPlayTrack >= 0)
			{
				boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: the service is stopped, or it is paused
				// on a different playlist.
				if(audioService.isStopped() || audioService.isPaused() && differentPlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else
				if(autoPlayOnStart)
				{
					boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
					if(audioService.isStopped() || audioService.isPaused() && differentPlaylist)
						playTrack(0);
					autoPlayOnStart = false;
				}
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// A shared preferences file under a fixed name, separate from the activity-private
		// preferences used for the list position.
		return getSharedPreferences("com.fenvetor.newjersey.AudioActivity", Activity.MODE_PRIVATE);
	}

	private ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		// A stored name that is not a ShuffleMode constant makes valueOf throw; with nothing
		// stored, the mode comes from the playlist, then the service, then SEQUENTIAL.
		ShuffleMode shuffleMode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
		if(shuffleMode == null)
		{
			if(playlist != null)
				return playlist.shuffleMode;
			if(audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		// Reports a phone when the TelephonyManager is unavailable, or when the phone type is
		// anything but PHONE_TYPE_NONE.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			// The first fully visible row, or 0 when none is (NO_POSITION is -1).
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstPosition == RecyclerView.NO_POSITION)
				firstPosition = 0;

			SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstPosition);
					if(playlist != null)
					{
						// The playlist's playerState must be non-null here, since name() is called
						// on it.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// Most playback UI updates are gated on this: there must be a service, a playlist, and
		// isSameAs must match them.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// The task fields are cleared on the calling thread; the dialog work is posted to the UI
		// thread.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if(handler != null) handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(3);
				// Compared by reference with the StreamInfo.empty() instance, so only real fetched
				// info builds the listener summary.
				if(streamInfo != null && streamInfo != StreamInfo.empty())
				{
					String eol = System.getProperty("line.separator");
					String description = streamInfo.getSongTitle();
					// For example, item "Station" with song "Tune" gives "Station", a blank line,
					// then "Tune"; an empty song title leaves just "Station".
					trackInfoTitle = description.length() > 0 ? item.title + eol + eol + description : item.title;
					// The status line reads online for any non-zero status, and each listener and
					// bitrate figure goes on its own line.
					trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ eol
							+ getString(R.string.metadata_current_listeners,
									streamInfo.currentListeners, streamInfo.uniqueListeners)
							+ eol
							+ getString(R.string.metadata_peak_listeners,
									streamInfo.peakListeners)
							+ eol
							+ getString(R.string.metadata_max_listeners,
									streamInfo.maxListeners)
							+ eol
							+ getString(R.string.metadata_bitrate,
									streamInfo.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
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

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons, which tell themselves apart by the which
		// argument; a cancel goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, clickListener)
				.setNegativeButton(android.R.string.no, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			// A single Toast is reused, so quick repeated mode changes replace its text instead of
			// queuing new toasts.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void showRefreshProgress()
	{
		boolean waitForMenu = false;
		// Without a menu item yet, the request is remembered in refreshInProgress for
		// onCreateOptionsMenu; when the item exists, the flag ends up false.
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		else
		{
			waitForMenu = true;
		}
		refreshInProgress = waitForMenu;
	}

	private void updateFromService()
	{
		// Does nothing unless the service is on this playlist, so UI state from another playlist
		// never shows here.
		if(audioService != null && isPlayingCurrentPlaylist())
		{
			if(audioService.hasCurrentTrack())
			{
				// Sets the title only when the view reference is null, as after onStop or
				// playTrack.
				if(trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if(position != -1)
					setCurrentTime(TimeFormatter.format(position));
				else
					setCurrentTime("0:00");
				if(audioService.isPlaying() && currentTimeView != null)
				{
					// Removing the updater before posting keeps a single one-second chain, instead
					// of stacking another one on each call.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setCurrentTime("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		// Only the three RingtoneManager types used by setRingtone are accepted; any other value
		// throws IllegalArgumentException.
		switch(ringtoneType)
		{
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

	private void hideRefreshProgress()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared whether or not a menu item existed, so a pending spinner request is cancelled as
		// well.
		refreshInProgress = false;
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows instead of play only when the service is playing this playlist; a true
		// argument for another playlist still shows play.
		boolean active = isPlaying && isPlayingCurrentPlaylist();

		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
		{
			if(active)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(active)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
}
