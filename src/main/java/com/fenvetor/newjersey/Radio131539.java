/*
 * Runs a radio playlist screen: it shows tracks in a RecyclerView and drives a bound AudioService
 * by sending it action intents through startService. It keeps the screen in step with the service
 * through local broadcasts. onCreate either builds the playlist from resource arrays or, when the
 * list is expandable, asks Radio131539_PlaylistManager to load or expand it, and the result
 * arrives later as a broadcast. onStart binds the audio service and registers the receivers, and
 * onStop saves, unbinds and unregisters them. Autoplay waits until both the playlist and the bound
 * service exist, and either refreshPlaylistView or onServiceConnected consumes
 * pendingAutoPlayTrack or autoPlayPending. Context-menu groups lead to sharing, cache downloads,
 * ringtone setting (a write-settings step, then a storage-permission step) and a two-dialog
 * track-info flow in which dialog 3 starts a fetch whose callback opens dialog 2.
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
 * Registered as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback, so taps on a row come back here as playlist indexes.
 */
public class Radio131539 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/* Feature checker */
	private static boolean featureFlag = true;
	/**
	 * Used only by isParentReachable, which asks it about the "material" key; the static
	 * featureFlag above is what isToolbarEnabled returns.
	 */
	private static AndromoActivity.ParentChecker featureChecker = new AndromoActivity.ParentChecker();

	/* Broadcast manager */
	private LocalBroadcastManager broadcastManager;

	/* audio service */
	private AudioService				audioService;
	/**
	 * serviceBinding is set before bindService and serviceBound once the connection arrives.
	 * Together they stop onStart from binding twice and tell onStop to unbind, even when the
	 * connection has not arrived yet.
	 */
	private boolean						serviceBound = false;
	private boolean						serviceBinding = false;
	/**
	 * Stays -1 until onCreate fetches it; the share actions use it to put the app name in the
	 * fallback "listening to" text.
	 */
	private int appId = -1;
	/**
	 * Together with pendingPermissionType, records the ringtone request that is waiting on a
	 * permission answer. The request code is 1 for ringtone, 2 for notification and 3 for alarm,
	 * and pendingPermissionType holds the track index. Both are -1 when nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/* audio cache service */
	private AudioCacheService			audioCacheService;
	/**
	 * Set by cacheConnection; every cache action in the menu checks audioCacheService for null and
	 * otherwise sends an equivalent intent to AudioCacheService.
	 */
	private boolean						cacheBound;
	private CacheSession					cacheHelper;

	/* broadcast receivers */
	private AudioServiceReceiver        audioServiceReceiver;
	/**
	 * The receivers are created and registered in onStart and unregistered and nulled in onStop,
	 * so a non-null field means the receiver is currently registered.
	 */
	private SetRingtoneReceiver			ringtoneReceiver;
	private PlaylistManagerReceiver		playlistReceiver;

	/* player type */
	private PlayerType					playerType = PlayerType.STREAM;

	/* playlist */
	private Playlist					playlist;

	/* Recycler view */
	protected RecyclerView recyclerView;
	/**
	 * The first fully visible row is saved as "listIndex" by savePlaybackState and scrolled back
	 * to by refreshPlaylistView.
	 */
	protected LinearLayoutManager layoutManager;

	/* auto play requested */
	private boolean                     autoPlayPending;

	/* refresh progress indicator status */
	private boolean                     startProgress;

	/* show details */
	private View						trackInfoView;
	/**
	 * Read from the dialog's scroll view in onSaveInstanceState and reapplied in onPrepareDialog,
	 * so the description keeps its place across rotation; showTrackInfo resets it to 0.
	 */
	int									trackInfoScrollY;

	/* We use this to know if we're restoring instance (screen rotation), or just starting up */
	private boolean                     retainingInstance;

	/* OK to show details */
	boolean								showingTrackInfo;

	/* track title for restoring instance state */
	private String						statusText;

	/* current track info */
	String 								trackInfoTitle;
	/**
	 * The trackInfo fields are written by showTrackInfo and read by onPrepareDialog for dialog 2.
	 * Because showTrackInfo sets artist, album and year to empty strings, those rows are hidden
	 * after a fresh fetch.
	 */
	String 								trackInfoAlbum;
	String 								trackInfoArtist;
	String 								trackInfoYear;
	String								trackInfoShoutcast;
	String 								trackInfoDescription;

	/* this is the audioItem for which we are downloading metadata */
	AudioItem							pendingTrackItem;

	/* this is the asynctask for fetching track metadata */
	TrackInfoTask						trackInfoTask;

	/* this is the last html we used for live stream track info */
	volatile String     				lastHtml;

	/* refresh menu item, for showing/hiding progress indicator */
	private MenuItem refreshMenuItem;
	/**
	 * True only when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only
	 * when this is set, and it is saved across rotation.
	 */
	private boolean                     needRefreshAction;

	/* ringtone enabled? */
	private boolean                     ringtoneEnabled = false;
	/**
	 * These flags gate the track context menu. With the values set here, only share and track info
	 * are added, because the ringtone entry also needs ringtoneEnabled and telephony.
	 */
	private boolean                     notificationEnabled = false;
	private boolean                     alarmEnabled = false;
	private boolean                     shareEnabled = true;

	/* share button visible */
	private boolean				shareVisible = true;

	/* playlist can be expanded */
	private boolean                     playlistExpandable;

	/* seek bar */
	private SeekBar seekBar;

	/* status views */
	private TextView                trackTitleView;
	/**
	 * The play, pause and stop buttons are looked up lazily and cached; updatePlayPauseButtons
	 * only toggles visibility between play and pause.
	 */
	private ImageButton				playButton;
	private ImageButton				pauseButton;
	private ImageButton				stopButton;

	/* theme colors */
	private int themeColor;

	/* current time and elapsed time views */
	private TextView                timeCurrentView;
	/**
	 * One Toast is reused by showToast, so quickly repeated mode changes replace the shown text
	 * instead of queueing several toasts.
	 */
	private Toast                   toast = null;

	/* colors */
	private int						listeningColor = 0xdfffffff;
	/**
	 * Both colors are overwritten by applyToolbarColors; accentColor starts from listeningColor
	 * and is then tinted from the toolbar theme when one exists.
	 */
	private int						accentColor = 0xdfffffff;

	/* blink timer for radio mode */
	private boolean					blinkVisible = false;
	/**
	 * Created during construction on the main thread, so the task callbacks and showTrackInfo use
	 * it to run dialog changes on the UI thread.
	 */
	private final Handler			handler = new Handler();

	/* display rotation, to detect rotation changes */
	private int displayRotation = -1;

	/* auto-play track after the service is ready */
	private int pendingAutoPlayTrack = -1;

	/* cache sync task */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Looks the view up on first use and caches it; if the inflated controls have no time_current
	 * view, the call does nothing.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)". With
	 * only artist and year it gives "Song (B, 1999)". A remote item also gets its filename after a
	 * space. Without a title, only the filename is used. A non-empty text goes through
	 * listening_to; an empty one is returned as is.
	 */
	private String listeningText(final AudioItem audioItem)
	{
		// Builds from title, album, artist and year as the doc comment shows. A null item, or one
		// with neither a title nor a uri, leaves this empty, and the method then returns "" rather
		// than a formatted string.
		String nowText = "";
		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;
				boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean haveYear = (trackYear != null && trackYear.length() > 0);
				if (haveAlbum || haveArtist || haveYear)
				{
					trackTitle += " (";
					if (haveAlbum)
					{
						trackTitle += trackAlbum;
						if (haveArtist)
						{
							trackTitle += ", " + trackArtist;
						}
						if (haveYear)
						{
							trackTitle += ", " + trackYear;
						}
					}
					else if (haveArtist)
					{
						trackTitle += trackArtist;
						if (haveYear)
						{
							trackTitle += ", " + trackYear;
						}
					}
					else if (haveYear)
					{
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}
				if (audioItem.isShareable())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
				nowText += trackTitle;
			}
			else
			{
				String filename = audioItem.uri;
				if (filename != null && filename.length() > 0)
				{
					nowText += audioItem.uri;
				}
			}
		}
		return nowText.length() > 0 ? getString(R.string.listening_to, nowText) : "";
	}

	/**
	 * Builds an event name from the lowercased type label, so "Radio" gives "radio_event"; it has
	 * no other effect.
	 */
	private static String logPlayEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Row taps from the adapter; a negative position is dropped before playTrack, which would
	 * otherwise set it as the playlist index.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		logPlayEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The parent class names come from a string-array resource, not from code.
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

	/**
	 * Parent reachability is delegated to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return featureChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return featureFlag;
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now granted, the saved request
	 * continues to the storage-permission step; otherwise the pending request is dropped. Every
	 * result also goes to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			/* returning from the write settings screen */
			case 50:
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
					{
						handleRingtoneRequest(pendingPermissionRequest, pendingPermissionType);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode controls. Play, pause and stop go to the service as
	 * startService intents, so the service receives each command as an intent and stays started.
	 * Prev and next move the service only when it holds this playlist; otherwise only the local
	 * playlist's index moves and the list is redrawn.
	 */
	@Override
	public void onClick(View view)
	{
        // A null view is ignored so view.getId() cannot throw.
        if (view == null)
            return;

        int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The playlist is handed to the service before the play intent, so the TRACK_INDEX
				// extra refers to this list. A null playlist sends index 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				/* start the audio service */
				Intent startAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startAudio.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startAudio.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
				startService(startAudio);

				logPlayEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				/* start the audio service so we can control it */
				Intent startAudio = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(startAudio);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				/* stop playback */
				Intent stopAudio = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopAudio);
			}
		}
		else if (id == R.id.prev)
		{
			// isPlaylistPlaying already implies audioService is non-null, which keeps the
			// getPreviousAction call below from dereferencing null.
			if (isPlaylistPlaying())
			{
				Intent startAudio = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(startAudio);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent startAudio = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(startAudio);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any other current mode is treated as
			// "on" and goes back to SEQUENTIAL.
			if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK;
			// taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected decodes. Group 6 is track info, 1 ringtone, 2 notification sound, 3
	 * alarm and 4 share.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		// A missing playlist or an out-of-range index adds no entries at all, not even a header.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, because setAsRingtone refuses the ringtone
		// type without telephony.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
    }

	/**
	 * Uses the item id as a track index and the group id as the action. An id of -1 means the item
	 * was not added with a track index, so the whole menu item goes to super. Handled groups
	 * return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
    {
		Intent intent;
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		// Ringtone, notification and alarm follow the same two-step path. If WRITE_SETTINGS is
		// already allowed, it goes straight to the storage-permission step; otherwise the user is
		// asked to open the system screen, and onActivityResult resumes the request.
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					handleRingtoneRequest(1, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;

		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					handleRingtoneRequest(2, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;

		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					handleRingtoneRequest(3, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;

		// Shares the listeningText of the chosen track, or the app-name text when that is empty. A
		// missing playlist or item shows an error toast instead of starting the share chooser.
		case 4:
			if (shareEnabled)
			{
				int resId = 0;
				intent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String sendText = listeningText(audioItem);
						if (sendText.length() == 0)
						{
                            sendText = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                        }
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, sendText);
					}
					else
					{
						resId = R.string.error_could_not_get_selected_item;
					}
				}
				else
				{
					resId = R.string.error_no_playlist;
				}
				if (resId != 0)
				{
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;

		// Only stores the item and shows the progress dialog; onPrepareDialog for id 3 starts the
		// actual metadata fetch for pendingTrackItem.
		case 6:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();

					/* fetch and display track info */
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;

		// Download-then-play for a non-live, downloadable track. The cache service is given a
		// PendingIntent wrapping a PLAY intent for this index and playlist, plus a second
		// PendingIntent that loads the saved playlist file, so the service can rebuild the list
		// when the download finishes.
		case 11:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Separate request codes keep the two PendingIntents distinct, since
					// PendingIntents that differ only in extras would otherwise be matched and
					// reused.
					int startDownloadId = RequestCodes.next();
					Playlist theList = playlist;
					String trackTitle = audioItem.title;
					Intent autoPlay = new Intent("com.fenvetor.newjersey.audio.action.PLAY", null, this, AudioService.class);
					autoPlay.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", trackIndex);
					autoPlay.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
					if (theList != null)
					{
						autoPlay.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", theList.id);
					}
					autoPlay.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX", Radio131539_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty())
					{
						autoPlay.putExtra("com.fenvetor.newjersey.extra.TITLE", trackTitle);
					}
					Intent loadIntent = Radio131539_PlaylistManager.createLoadIntent(this, "Radio131539_playlist.json");
					autoPlay.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent onceReady = PendingIntent.getService(this, startDownloadId, autoPlay, 0);
					if (onceReady != null)
					{
						// With a bound cache service the download is started directly; otherwise
						// the same data goes through a DOWNLOAD intent with AUTOPLAY set.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, true, onceReady);
						}
						else
						{
							Intent downloadAudio = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadAudio.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
							downloadAudio.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
							downloadAudio.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", onceReady);
							startService(downloadAudio);
						}
						logPlayEvent();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Queues a download without playing it afterwards; live streams and items that are not
		// downloadable are skipped silently.
		case 12:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.queueDownload(audioItem.uri);
					}
					else
					{
						Intent downloadAudio = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadAudio.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
						downloadAudio.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
						startService(downloadAudio);
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; unlike download and delete, there is no intent
		// fallback, so nothing happens while it is unbound.
		case 13:
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Both live-stream play groups simply play the chosen index.
		case 14:
		case 15:
			/* live stream play */
			playTrack(trackIndex);
			logPlayEvent();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the service holds this playlist and the chosen track is its
		// current one, so a menu on another row does nothing.
		case 16:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			break;

		case 17:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		// Resets the stored playback progress of a track to 0. If it is the track now playing,
		// playback is stopped first; otherwise only the cache progress changes, and the list is
		// redrawn when either happened.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean updated = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					}
					updated = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					updated = true;
				}
				if (updated)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes the cached copy, either directly or through a DELETE intent to
		// AudioCacheService.
		case 19:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCached(audioItem.uri);
					}
					else
					{
						Intent deleteAudio = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteAudio.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
						startService(deleteAudio);
					}
				}
			}
			break;

		// Unknown groups go to super, whose result is returned as is; handled groups fall through
		// to return true.
		default:
			return super.onContextItemSelected(item);
		}
		return true;
    }

	/**
	 * Builds the screen, restores saved state, reads the launch intent, then either builds the
	 * playlist now or starts or awaits the playlist manager. Nothing here talks to the audio
	 * service; that happens once onStart's bind completes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The broadcast manager is obtained here because onStart registers the receivers with it.
		super.onCreate(savedInstanceState);

		/* get a broadcast manager */
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio131539_activity_title);

		/* audio controls */
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// Inflates the radio control layout into the stub; if inflation yields nothing, the
			// stub is hidden so it takes no space.
			int musicControlsId = R.layout.radio_controls;
			controlsStub.setLayoutResource(musicControlsId);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		/* play button */
		if (playButton == null)
		{
			// The buttons exist only after the stub is inflated, which is why the lookups follow
			// it.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		/* pause button */
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		/* stop button */
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

        /* set up Recycler View and related stuff */
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The adapter is attached later by refreshPlaylistView, once a playlist exists.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		/* get the AppId */
		if (appId == -1)
		{
			// Guarded by -1 so an id fetched earlier is not fetched again.
			appId = AppUtils.getAppId(this);
		}

		// Set when the track-info dialog was showing or a fetch was in progress at save time; it
		// keeps the playlist load below from using the one-day max age.
		boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
			/* show track info? */
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored pendingTrackItem also marks info as pending, because onPrepareDialog will
			// restart the fetch.
			trackInfoPending = showingTrackInfo;

			/* last html retrieved */
			lastHtml = savedInstanceState.getString("LastBad7Html");

			/* info collect task? */
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				trackInfoPending = true;
			}

            /* restore track info */
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			/* track title text */
			statusText = savedInstanceState.getString("StatusText");
			// Refills the title view right away so the restored screen does not show a blank
			// status until the service reports.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			/* refresh button */
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// startProgress and needRefreshAction are restored before the options menu is built,
			// so a refresh that was running before rotation shows its indicator again.
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			/* expand required? */
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		/* get starter intent */
		boolean notificationIntent = false;
		// An "AutoPlayTrack" extra asks for a specific track; "fromNotification" disables autoplay
		// from the start, since playback is already under way.
		Intent starter = getIntent();
		if (starter != null)
		{
			pendingAutoPlayTrack = starter.getIntExtra("AutoPlayTrack", -1);
			notificationIntent = starter.getBooleanExtra("fromNotification", false);
		}

		/* auto-play on create? */
		autoPlayPending = savedInstanceState == null && !notificationIntent;

		// When the manager is already loading, the LOADED or NOT_LOADED broadcast will deliver the
		// playlist, so only the flags are set in the else branch.
		if (!Radio131539_PlaylistManager.isLoading(this))
		{
			// The expandable test uses the track type and file arrays; when true, the list goes
			// through the manager service instead of being built here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131539_track_types, R.array.Radio131539_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				boolean showBusy = !showingTrackInfo && !trackInfoPending;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, used as the saved file's max age
				// when no track info is involved; otherwise 0 is passed.
				loadPlaylist(showBusy ? 24 * 60 * 60 * 1000L : 0L);
			}
			else
			{
				// The static path builds the whole playlist synchronously from the parallel file,
				// title, description and type arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio131539/radio_playlist_515084_504518_131539";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio131539_track_files, R.array.Radio131539_track_titles, R.array.Radio131539_track_descriptions, R.array.Radio131539_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// The shuffle mode comes from preferences first, so a choice made earlier survives
				// a restart.
				trackBuilder.shuffleMode = currentPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the playlist id, the same id expandPlaylist uses, so lists
				// built either way carry the same id.
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Both flags get the same value in one assignment when starting fresh while the
				// manager is loading.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131539_track_types, R.array.Radio131539_track_files);
			}
			// An expansion already running shows its indicator, or queues it in startProgress if
			// the menu item is not there yet.
			if (Radio131539_PlaylistManager.isExpanding(this))
			{
				showRefreshIndicator();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			// The rotation is recorded at creation.
			displayRotation = display.getRotation();
		}

		/* recolor controls with default theme color */
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs: 2 shows the gathered track info, and 3 is an indeterminate
	 * progress dialog shown while info is fetched. Both OK and cancel on dialog 2 clear
	 * showingTrackInfo so rotation does not bring it back.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;
		switch (id)
		{
			/* track info */
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			/* progress while getting info */
			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next showDialog(3) builds a fresh one and prepares a new fetch. With no task
				// running, the cancel does nothing extra.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				// Other ids go to the base class.
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The share and refresh items come from this menu resource and are then kept, moved or
		// removed below.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		/* move share button into toolbar */
		if (shareVisible)
		{
			// When share is visible it is forced into the toolbar as an always-shown action with
			// the share icon.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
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

		/* do we have the refresh button */
		if (needRefreshAction)
		{
			// The item is kept so showRefreshIndicator and hideRefreshIndicator can expand and
			// collapse its action view; a pending startProgress is replayed here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgress)
			{
				showRefreshIndicator();
			}
		}
		else
		{
			// Clearing the reference stops the indicator methods from touching an item that was
			// removed.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes with the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * After the base delayed-ad work, loads the content ad into contentAdLayout again.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		/* set up the content ad */
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running track-info fetch and drops references to the pending item and the
	 * service before the base teardown.
	 */
	@Override
	protected void onDestroy()
	{
		/* don't let the track info task outlive the activity */
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// Only the reference is dropped; the unbind itself already happened in onStop.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Returns true for items handled here. Anything left unhandled, including the shuffle items,
	 * also goes to super, whose answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean actionHandled = false;
		switch (item.getItemId())
		{
		// Only shows a "no current track" toast; it does not scroll the list.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			actionHandled = true;
			break;

		case R.id.refresh:
			/* manual playlist refresh */
			savePlaybackState();
			// The playback state is saved first so the list position and current track survive the
			// rebuilt list that expansion delivers.
			expandPlaylist();
			logPlayEvent();
			getActivityTitleForAnalytics();
			actionHandled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				actionHandled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				actionHandled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				actionHandled = true;
			}
			break;

		// Share text prefers what the service is playing, then the local playlist's current track,
		// then the app name.
		case R.id.share:
			String nowText = "";
            // The service's now-playing text is used unless it is empty or equals the no_track
            // string. For a shareable item the URI follows after a space; for example "Listening
            // to Jazz FM" becomes that text plus " " plus the stream address.
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				{
                    nowText = getString(R.string.listening_to, trackTitle);
                }

				/* live stream? */
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable())
				{
					if (nowText.length() > 0)
					{
						nowText += " ";
					}
					nowText += audioItem.uri;
				}
			}
			else
			{
				// Without a service track, an index of -1 means nothing is selected, and the text
				// stays empty for the fallback below.
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					nowText = listeningText(audioItem);
				}
			}
			if (nowText.length() == 0)
			{
                nowText = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
            }
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowText);
			startActivity(intent);
			actionHandled = true;
			break;

		// Both shuffle items change the mode without a toast and leave actionHandled false, so
		// super also sees them.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			actionHandled = false;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			actionHandled = false;
			break;

		// Stop is sent through the service even if it is playing another playlist, and the item
		// counts as handled even when no service is bound.
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			actionHandled = true;
			break;
		}
		if (!actionHandled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio131539_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Saves the list position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// retainingInstance is cleared here after being set in
		// onRetainCustomNonConfigurationInstance.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs before each showing of a managed dialog. For 2 it fills the info view from the
	 * trackInfo fields; for 3 it starts the fetch that will replace the progress dialog with
	 * dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View line;
		View heading;
		switch (id)
		{
		case 2:
			// Dialog 2 is filled only while showingTrackInfo is set and the view was inflated in
			// onCreateDialog.
			if (showingTrackInfo && trackInfoView != null)
			{
				// An empty title shows the track_has_no_title text instead of a blank line.
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(
							(trackInfoTitle != null && trackInfoTitle.length() > 0) ?
									trackInfoTitle : getString(R.string.track_has_no_title));
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream data and description each show their heading,
				// divider line and text only when the value is non-empty; otherwise all three are
				// set to GONE so no empty section is left.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						/* restore scroll position */
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after the new text is laid out;
							// scrolling right away could be clamped to the old content height.
							scrollView.post(new Runnable()
							{
								@Override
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
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
		{
			// A local final copy lets the callbacks below use the item even after pendingTrackItem
			// is cleared.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null)
			{
				/* live stream? */
				if (audioItem.type.isLiveStream())
				{
					// A live stream is fetched again only when its URL differs from lastHtml;
					// otherwise the "not found" dialog is shown straight away from empty info.
					if (isNewHtml(audioItem.uri))
					{
						pendingTrackItem = audioItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Callback()
						{
							// Error codes -1 and -3 store the URL in lastHtml, so the next request
							// for the same stream skips the fetch.
							@Override public void onError(String url, int code) { if (code == -1 || code == -3) lastHtml = url; }
							@Override
							public void onStreamInfo(StreamInfo streamInfo)
							{
								showTrackInfo(audioItem, streamInfo);
							}
						});
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
					}
					else
					{
						/* make the "track info not found" dialog */
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = audioItem;
					// The listener ignores the TrackInfo it receives and passes null, so
					// showTrackInfo takes its title-only branch and uses the item's description.
					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo streamInfo)
						{
							showTrackInfo(audioItem, null);
						}
					};

					/* on-device track? */
					if (audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try
						{
							String filename = audioItem.uri;
							// Assets are opened as folder/filename when the playlist has a
							// non-empty folder; for example folder "music" and file "song.mp3"
							// give "music/song.mp3", while an empty or null folder uses
							// "song.mp3".
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch(IOException e)
						{
							// If the asset cannot be opened, the state is cleared and the
							// empty-info dialog is posted, so the progress dialog does not hang.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(audioItem, StreamInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						// Tracks that are not assets are read by URI in a metadata task.
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			else
			{
				/* no track being processed */
				if (handler != null)
				{
					// With no item to fetch, for example after a restore without one, the progress
					// dialog is removed through a posted runnable so it runs after the current
					// showDialog call returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Answers the storage-permission request made in handleRingtoneRequest. Codes 1 to 3 match the
	 * ringtone, notification and alarm menu groups, and pendingPermissionType supplies the track
	 * index.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			/* make/cancel ringtone */
			case 1:
				// A denial or an empty result array, which a cancelled request can produce, sets
				// nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			/* make/cancel notification sound */
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			/* make/cancel alarm sound */
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared on every path, including codes passed to super.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Coming back to a stopped screen refreshes an expandable list: an EXPANDED status triggers a
	 * new expansion, and a SAVED status loads the saved file if it is at most one day (86,400,000
	 * ms) old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			// The ad helper is reset before the playlist reload.
			AdHelper.reset();
			PlaylistStatus status = Radio131539_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
                expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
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
		// Marks that the instance is being carried across a configuration change; onPause clears
		// it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate under the same name, so changing one side
	 * alone loses that value on rotation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		/* fetching track info? */
		if (pendingTrackItem != null)
		{
			// The item being fetched is stored so the recreated activity restarts the fetch in
			// onPrepareDialog.
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		/* the last html url used for live stream track info */
		outState.putString("LastBad7Html", lastHtml);

		/* are we showing track info? */
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog, since the field is only updated here.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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


		/* refresh indicator */
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		// The refresh state is saved so the recreated menu shows the same indicator and item.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		/* playlist info */
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// The last status text lets onCreate refill the title before the service reports again.
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the audio service and registers the three receivers. Each step
	 * is guarded so a repeated onStart does not bind or register twice. The UI refresh at the end
	 * does nothing until the service is bound.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		/* get player type */
		playerType = PodcastPreferences.getPlayerType(this);

		/* bind and start audio service */
		if (!serviceBound && !serviceBinding)
		{
			// Set before binding so onStop can unbind a connection that has been requested but has
			// not arrived yet.
			serviceBinding = true;
			Intent startAudio = new Intent("com.fenvetor.newjersey.audio.action.START", null, this, AudioService.class);
			startAudio.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running; the UI update happens in
			// audioConnection once it connects.
			bindService(startAudio, audioConnection, BIND_AUTO_CREATE);
		}

		/* register receiver for audio service broadcasts */
		if (audioServiceReceiver == null)
		{
			// The audio receiver listens for state, now-playing text, position, track change and
			// error broadcasts from the service.
			IntentFilter audioIntentFilter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.fenvetor.newjersey.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.fenvetor.newjersey.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.fenvetor.newjersey.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}

		/* register receiver for set ringtone broadcasts */
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		/* register receiver for playlist manager broadcasts */
		if (playlistReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.fenvetor.newjersey.Radio131539.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.fenvetor.newjersey.Radio131539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.fenvetor.newjersey.Radio131539.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.fenvetor.newjersey.Radio131539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.fenvetor.newjersey.Radio131539.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// Updates the controls now if the service was already bound from an earlier start.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist, stops background work and timers, unbinds,
	 * unregisters the receivers and forgets cached views so the next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		/* save the playlist if it's expandable (and not currently saving) */
		if (playlistExpandable && !Radio131539_PlaylistManager.isSaving(this))
		{
            // The save is skipped while the manager reports it is already saving.
            savePlaylist();
        }

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		/* unbind audio service */
		if (serviceBound || serviceBinding)
		{
			// unbindService runs for a bind that has been requested but not yet connected too, so
			// no connection is left open after the screen stops.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		/* unregister receiver for audio service broadcasts */
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		/* unregister receiver for set ringtone broadcasts */
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		/* unregister receiver for playlist manager broadcasts */
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		/* stop blinking */
		if (blinkTimer != null && timeCurrentView != null)
		{
			// The time view is made visible again because the blink may have stopped while it was
			// hidden.
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		/* stop the progress updater */
		if (timeCurrentView != null)
		{
			// The progress updater can be queued on either view, so it is removed from both.
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		/* cleanup views */
		trackTitleView = null;
		// The cached views are dropped because onStart does not look them up again.
		seekBar = null;

		/* no more refresh status */
		hideRefreshIndicator();
	}

	/**
	 * A title color of -1 means the swatch has none, so only the background-driven colors are
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int backgroundColor)
	{
		if (titleColor != -1)
		{
			themeColor = titleColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(themeColor);
			}
		}
		// The background color is passed on as the color for the icons and texts.
		applyToolbarColors(backgroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Sets the shared audio layout that holds the controls stub, recycler and ad area.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Colors the controls. A color of -1 means: take the text color of the toolbar theme; if the
	 * theme has no toolbar theme, listeningColor keeps its previous value. The accent color is
	 * then tinted from the theme, and the play, pause, stop icons and the title and time texts are
	 * tinted with listeningColor.
	 */
	private void applyToolbarColors(int color)
	{
		int resId;
		ImageView imageView;
		TextView textView;

		/* -1 means: take the color from the toolbar theme */
		if (color == -1)
		{
			resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				listeningColor = color;
			}
		}
		else
		{
			listeningColor = color;
		}
		this.accentColor = listeningColor;

		/* accent color from the toolbar theme */
		resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			// The accent color is the theme's tint, with listeningColor passed as its default.
			this.accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), listeningColor);
		}

		/* play icon color */
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			// SRC_IN keeps the icon's shape and replaces its pixels with the color.
			imageView.setColorFilter(listeningColor, PorterDuff.Mode.SRC_IN);
		}

		/* pause icon color */
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(listeningColor, PorterDuff.Mode.SRC_IN);
		}

		/* track title text color */
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(listeningColor);
		}

		/* time text color */
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(listeningColor);
		}

		/* stop icon color */
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(listeningColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A playlist with the same
	 * path, id and modes, but no tracks added here, is handed over first through the static
	 * setter. The service saves the result to the JSON file, and the EXPANDED broadcast delivers
	 * it.
	 */
	private void expandPlaylist()
	{
		Intent startLoader = new Intent("com.fenvetor.newjersey.Radio131539.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131539_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio131539/radio_playlist_515084_504518_131539";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = currentPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio131539_PlaylistManager.setCurrentPlaylist(builder.build());
		startLoader.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131539_track_files);
		startLoader.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131539_track_titles);
		startLoader.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131539_track_descriptions);
		startLoader.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131539_track_types);
		startLoader.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131539_playlist.json");
		// Saving after expanding lets a later load find the file instead of expanding again.
		startLoader.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startLoader);
		// The indicator stays until the EXPANDED or ERROR_EXPANDING broadcast hides it.
		showRefreshIndicator();
	}

	/**
	 * Starts a load of the saved JSON playlist. maxAge is in milliseconds and is passed through
	 * unchanged; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * starts an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent startLoader = new Intent("com.fenvetor.newjersey.Radio131539.PlaylistManager.action.LOAD", null, this, Radio131539_PlaylistManager.class);
		startLoader.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131539_playlist.json");
		startLoader.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(startLoader);
	}

	/**
	 * The saved preference wins, then the local playlist's mode, then the service's, and
	 * SEQUENTIAL is the default.
	 */
	private Playlist.ShuffleMode currentPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
		{
			// A stored name that is not a ShuffleMode makes valueOf throw
			// IllegalArgumentException.
			playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (playlistMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
		return playlistMode;
	}

	/**
	 * This named file holds the shuffle and repeat modes, unlike getPreferences, which gives a
	 * file private to this activity class and holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.fenvetor.newjersey.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * When the menu item is not built yet, startProgress stays true and onCreateOptionsMenu calls
	 * this again; once the item exists, the flag is cleared and its action view is expanded.
	 */
	private void showRefreshIndicator()
	{
		startProgress = true;
		if (refreshMenuItem != null)
		{
			startProgress = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Always clears startProgress, so a request queued before the menu existed is dropped too.
	 */
	private void hideRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgress = false;
	}

	/**
	 * Saves the list scroll position and, when a playlist exists, its player state and current
	 * index, in this activity's private preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example with an empty list, and is stored as
			// 0.
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = Radio131539.this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the screen
					// pauses.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Refreshes the title, time and buttons only while the bound service holds this playlist;
	 * otherwise the controls keep whatever they show.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlaylistPlaying())
		{
            /* restore track title and time */
			if (audioService.hasCurrentTrack())
			{
				// The title is refetched only when the cached title view is null, which playTrack
				// forces by clearing it.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				// A position of -1 marks a live stream and is shown as "0:00" rather than being
				// formatted.
				int progressTime = audioService.getPosition();

				/* live stream? */
				if (progressTime != -1)
				{
					setTimeText(TimeFormatter.format(progressTime));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Removing first keeps a single updater chain running, ticking every 1000 ms,
					// however often this is called.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			/* play/pause button */
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The adapter is created once with this activity as its callbacks and row layout; later
		// calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter;
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131539);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = Radio131539.this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				// Scrolls back to the row saved as "listIndex", or to 0 if none was saved.
				layoutManager.scrollToPosition(index);
			}
		}

		/* autoplay pending? */
		if (playlist != null && audioService != null)
		{
			// An explicit track from the launch intent wins over generic autoplay. It is started
			// only when the service is stopped, or paused on another playlist, so a paused session
			// of this list is not restarted, and it is consumed either way.
			if (pendingAutoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist)))
				{
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				// Generic autoplay starts at track 0 under the same condition.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist)))
				{
					/* auto-play on create, play from start of playlist */
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending, the method ends here.
				return;
			}
			// When the playlist or the service is still missing, these flags stay set, and
			// onServiceConnected performs the autoplay instead.
			autoPlayPending = false;
		}
	}

	/**
	 * Makes trackIndex current in the local playlist, then asks the service to play it. Nothing is
	 * sent unless the adapter returns an item for that index and the service is bound.
	 */
	private void playTrack(int trackIndex)
	{
		/* set the current track */
		if (playlist != null)
		{
			// The index changes even when the service is not bound, so the list highlights the
			// choice.
			playlist.setCurrentIndex(trackIndex);
		}

		/* playlist item */
		AudioItem currentItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			currentItem = (AudioItem) adapter.getItem(trackIndex);
		}
		if (currentItem != null && audioService != null)
		{
			/* start the audio service and play this track */
			audioService.setPlaylist(playlist);
			// The service's player type, autostart flag and playlist are set directly on the bound
			// object before the play intent arrives.
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent startAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startAudio.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", trackIndex);

			/* start audio service */
			startService(startAudio);
			// Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing
			// text.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				// A bind that was dropped is requested again with the same play intent; otherwise
				// the controls are refreshed now.
				bindService(startAudio, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Applies the shuffle mode to both the local playlist and the service's playlist, saves it as
	 * PLAYLIST_MODE, which currentPlaylistMode reads first, and shows the message if one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist player = null;
		if (audioService != null)
		{
			player = audioService.getPlaylist();
		}
		if (player != null)
		{
			player.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist, saves it as REPEAT_MODE and
	 * shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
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
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The playlist goes to the manager through its static holder before the SAVE intent, because
	 * the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.fenvetor.newjersey.Radio131539.PlaylistManager.action.SAVE", null, this, Radio131539_PlaylistManager.class);
		saveIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131539_playlist.json");
		Radio131539_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void setTrackTitle(String status)
	{
		// statusText is updated even when the view is missing, so the text still survives
		// rotation.
		statusText = status;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(status);
		}
	}

	/**
	 * Pause is shown only while audio plays this playlist; play and pause are always set to
	 * opposite visibility.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlaylistPlaying();

		/* play button */
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		/* pause button */
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the service holds this playlist, whether playing, paused or stopped, so it works
	 * as an ownership test before sending service commands.
	 */
	private boolean isPlaylistPlaying()
	{
		/* player is playing this playlist? */
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 the write-settings permission is granted at install; from 23 on it is checked
	 * with Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		int sdk = Build.VERSION.SDK_INT;
		if (sdk < 23)
		{
			result = true;
		}
		else if (sdk >= 23)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// If the telephony service cannot be obtained, the device is assumed to have a phone
		// radio.
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * The storage-permission step of setting a ringtone. The request is stored first because the
	 * answer arrives later in onRequestPermissionsResult. When permission is already granted, the
	 * sound is set at once and the pending request is cleared.
	 */
	private void handleRingtoneRequest(final int requestCode, final int trackIndex)
	{
		/* save request */
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the user sees the reason first,
			// and the real request is made only if they agree.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						// -1 is DialogInterface.BUTTON_POSITIVE; the request reuses the stored
						// code so the answer maps back to the ringtone, notification or alarm
						// type.
						case -1:
							ActivityCompat.requestPermissions(Radio131539.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;

						// -2 is BUTTON_NEGATIVE; it and any other button drop the pending request.
						case -2:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;

							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Codes 1 to 3 pick the ringtone, notification or alarm type for the stored track
			// index.
			switch (requestCode)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Stores the request and asks the user, through a yes/no dialog, to open the system
	 * write-settings screen. Both "no" and cancelling the dialog drop the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		/* save request */
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;

		/* ask permission to write settings*/
		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case -1:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The settings screen is opened for this app's package, and result code 50
					// brings control back to onActivityResult.
					intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
					startActivityForResult(intent, 50);
					break;

				case -2:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * The same listener is given to both buttons, and the which argument tells yes from no;
	 * dismissing the dialog calls the separate cancel listener.
	 */
	private void showPermissionRationale(String reason, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(reason)
				.setPositiveButton(android.R.string.yes, okCancelListener)
				.setNegativeButton(android.R.string.no, okCancelListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		int resId = 0;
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

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that it is not a live stream, and that a ringtone type has telephony. Each
	 * failure shows a toast, and only then is SetRingtoneService started with the item, its folder
	 * and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		/* external storage must be mounted */
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			/* get the selected track */
			AudioItem audioItem = null;
			if (playlist != null)
			{
				// An invalid index leaves the item null, which is reported as "could not get
				// selected item" below.
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
	        }
			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

	        /* get the folder */
			String assetsFolder = playlist.folder;

			/* set ringtone */
			Intent setIntent = new Intent(this, SetRingtoneService.class);
			// The service receives the whole item and the playlist folder.
			setIntent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", audioItem);
			setIntent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", assetsFolder);
			setIntent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(setIntent);
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
	}

	/* show info for an audio track */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		/* clean up from async task */
		trackInfoTask = null;
		// The task reference and pending item are cleared at once, so a rotation after this point
		// does not restart the fetch.
		pendingTrackItem = null;

		/* now we're not busy */
		if (handler != null)
		{
			// The dialog work is posted through the UI-thread handler, so it runs on the main
			// thread whichever thread called this.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing the progress dialog, not just dismissing it, means the next fetch
					// builds it again through onCreateDialog.
					removeDialog(3);
					String metaTitle = "";
					String metadata = "";
					// Null or the StreamInfo.empty() instance gives the title-only view; any other
					// stream info adds the song title and listener statistics.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String delim = System.getProperty("line.separator");
						metaTitle = audioItem.title;
						// For a title "Jazz FM" and song "Tune", the title becomes "Jazz FM", two
						// line separators, then "Tune"; an empty song title leaves just "Jazz FM".
						if (streamInfo.getSongTitle().length() > 0)
						{
							metaTitle += delim + delim + streamInfo.getSongTitle();
						}
						// A status of 0 shows the offline text and any other value the online
						// text, followed by listener counts, peak, maximum and bitrate, one per
						// line.
						metadata = getString(streamInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + delim;
						metadata += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + delim;
						metadata += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + delim;
						metadata += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + delim;
						metadata += getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						metaTitle = audioItem.title;
						metadata = "";
					}
					trackInfoTitle = metaTitle;
					trackInfoShoutcast = metadata;
					// Artist, album and year are cleared so onPrepareDialog hides their rows for
					// this result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// The flag is set before showDialog because onPrepareDialog fills dialog 2
					// only while it is true.
					showingTrackInfo = true;

					/* create the dialog */
					showDialog(2);

					/* is this a new html file? */
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/*
	 * true if the url differs from the last html url used for track info
	 */
	private boolean isNewHtml(String url)
	{
		// A null URL is never "new", so no fetch starts for an item without a URI.
		return url != null && !url.equals(lastHtml);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The toast is created once with empty text, and each call only swaps the text and
			// shows it again.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/*
	 * the audio service connection listener
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Takes the service from the binder's reference, updates the controls, and reconciles
		// playlists. If the service already holds a non-empty list matching this one, the UI
		// adopts the service's instance, so both share one current index; otherwise the service
		// gets this playlist.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Called before syncing so the title and time reflect what the service plays right
			// away.
			refreshPlaybackUi();

			/* start blink timer if paused */
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			/* sync with playlist */
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist that is null or empty is replaced by this one; a non-empty
				// list that is not the same playlist is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						/* copy the service track list to the UI */
						playlist = servicePlaylist;
						// The service object is adopted as is, so later index changes here are
						// seen by the service too.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				/* autoplay pending? */
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// Same rule as refreshPlaylistView: start only when the service is stopped or
				// paused on another list. Here both autoplay flags are cleared once this point is
				// reached, whether or not playback started.
				if (pendingAutoPlayTrack >= 0)
				{
					/* from the started activity intent */
					if (canStart)
					{
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					/* auto-play on create, play from start of playlist */
					if (canStart)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	/*
	 * the cache service connection listener
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file and merges this screen's own cache file into it.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio131539_cache.dat");
		}

		// Clears the bound flag and the session helper when the cache service goes away.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/*
	 * the audio service receiver
	*/
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts are ignored unless the service holds this playlist, so updates for another
		 * screen's list never touch these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if (!isPlaylistPlaying())
			{
				return;
			}

			/* player state changed */
			if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(intentAction))
			{
				// The state extra is parsed with PlaybackState.valueOf, so it must hold an exact
				// constant name.
				String statusString = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
				intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);

				/* depending on action */
				switch (AudioService.PlaybackState.valueOf(statusString))
				{
				// Preparing shows the new title, the pause button and a zeroed position while the
				// stream starts.
				case Preparing:

					/* restore track title */
					if (audioService != null)
					{
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					/* play/pause button */
					updatePlayPauseButtons(true);

					/* stop blinking */
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					/* position and time */
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					break;

				// Stopped looks up the seek bar if needed, zeroes the time, shows play, stops
				// blinking and clears the title unless it already shows no_track.
				case Stopped:

					/* reset track position */
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					/* play/pause button */
					updatePlayPauseButtons(false);

					/* stop blinking */
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}

					break;

				// Playing restores the position and time from the service, which also restarts the
				// progress updater.
				case Playing:

                    /* restore position and time */
					refreshPlaybackUi();

					/* play/pause button */
					updatePlayPauseButtons(true);

					/* stop blinking */
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;


				// Paused shows the play button and starts blinking the time to show the player is
				// idle.
				case Paused:

					/* play/pause button */
					updatePlayPauseButtons(false);

					/* start blinking time */
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
					break;

				default:
					break;
				}
				// The list is redrawn after every state change so the row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				/* restore track time */
				if (seekBar != null)
				{
					// The extra is a position in milliseconds, as passed to TimeFormatter; without
					// a seek bar only the time text changes.
					int seekPosition = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					/* get position and time from intent */
					int seekPosition = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);

					/* convert time to minutes:seconds text */
					String timeText = TimeFormatter.format(seekPosition);

					/* show elapsed time */
					setTimeText(timeText);
				}
			}
			else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				/* from service broadcast */
				String status = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While stopped, a real title is replaced with ""
				// unless no_track already shows, so a stopped player does not keep a track name.
				if (status == null || status.length() == 0)
				{
					status = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						status = "";
					}
				}
				setTrackTitle(status);
			}
			else if ("com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(intentAction))
			{
			}
			else if ("com.fenvetor.newjersey.broadcast.ERROR".equals(intentAction))
			{
				/* send to UI */
				String status = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
				// A broadcast error message replaces the title; a missing message leaves the title
				// unchanged.
				if (status != null)
				{
					setTrackTitle(status);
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

	/*
	 * the ringtone setting receiver
	 */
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

	/*
	 * the playlist manager receiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies the manager's results: a loaded or expanded list replaces the local one,
		 * NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the refresh indicator.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String status;
			boolean mustPlay = false;
			String action = intent.getAction();
			if ("com.fenvetor.newjersey.Radio131539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service gets the new list directly only when it has no playlist or already
				// holds this one, so a different list it is playing is left alone.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					mustPlay = true;
				}
                // A new list starts with repeat OFF and the shuffle mode from currentPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // This runs before the playlist field is replaced, so without a saved preference
                // the old local list's mode carries over.
                Playlist.ShuffleMode playlistMode = currentPlaylistMode();
                Playlist loadedPlaylist = Radio131539_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
					// attach hands the list to the service while keeping the service's current
					// track.
					attach(playlist);
					refreshPlaylistView();
					// The loaded list is saved back through the manager right away.
					savePlaylist();
					if (mustPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// The controls are refreshed, and the time blinks if the service is paused on
					// this list.
					refreshPlaybackUi();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.fenvetor.newjersey.Radio131539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is rebuilt from the resource arrays.
				Radio131539.this.expandPlaylist();
			}
			else if ("com.fenvetor.newjersey.Radio131539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as for a loaded list, without a save, since the expand request
				// already asked the manager to save.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					mustPlay = true;
				}
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = currentPlaylistMode();
                Playlist expandedPlaylist = Radio131539_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
					attach(playlist);
					refreshPlaylistView();
					if (mustPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh indicator is hidden once expansion has delivered its result.
				hideRefreshIndicator();
			}
			else if ("com.fenvetor.newjersey.Radio131539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvetor.newjersey.Radio131539.PlaylistManager.broadcast.ERROR".equals(action))
			{
				status = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
					// changes the screen.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						hideRefreshIndicator();
						break;

					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands attachList to the service. When the service already holds a list that differs from the
	 * current one, the current track index is carried over, and a list that is not the same
	 * playlist is not handed over at all.
	 */
	private void attach(Playlist attachList)
	{
		/* hand the playlist to the audio service, keeping its current track */
		if (audioService != null && attachList != null)
		{
			// With no service playlist, the list is handed over without carrying any index.
			Playlist svcList = audioService.getPlaylist();
			if (svcList != null)
			{
				Playlist.prepare();
				// Both callers assign the playlist field before calling, so this compares the
				// service list with the list being attached.
				if (!svcList.isEqualTo(playlist))
				{
					if (!svcList.isSameAs(attachList))
					{
						return;
					}

					/* set current track index in attach list playlist */
					int index = svcList.getCurrentIndex();
					// The service list's own index is trusted only if its item is the service's
					// current item; otherwise the current item is searched in the new list, first
					// as an item and then by URI.
					if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem()))
					{
						/* index of current track in service list */
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							/* index of current track in attach playlist */
							index = attachList.indexOf(currentItem);

							/* looser match? */
							if (index == -1)
							{
								index = attachList.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index not found, -1, leaves the new list's current index unchanged.
					if (attachList.isValidIndex(index))
					{
						attachList.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state so the rows show playing or paused
				// correctly.
				attachList.playerState = audioService.getState();
			}
			audioService.setPlaylist(attachList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Shows elapsed time once and, while the service is playing, reposts itself every 1000 ms on
	 * the seek bar or the time view; onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				/* refresh position seek bar */
				if (seekBar != null)
				{
					// -1 marks a live stream, which shows "0:00" instead of a formatted time.
					int currentPosition = audioService.getPosition();

					/* live stream? */
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);

						String elapsedTime = TimeFormatter.format(currentPosition);
						setTimeText(elapsedTime);
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					// Once playback stops or pauses, the chain ends; refreshPlaybackUi starts it
					// again.
					if (audioService.isPlaying())
					{
						/* delay and retry */
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					/* get current position from audio service */
					int currentPosition = audioService.getPosition();

					/* live stream? */
					if (currentPosition != -1)
					{
						/* convert ms into minutes:seconds text */
						String elapsedTime = TimeFormatter.format(currentPosition);

						/* show elapsed time */
						setTimeText(elapsedTime);
					}
					else
					{
						setTimeText("0:00");
					}

					/* done ? */
					if (audioService.isPlaying())
					{
						/* delay and retry */
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/*
	 * the blink timer runnable
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			/* indicate that audio stream is active */
			if (timeCurrentView != null)
			{
				// Each tick swaps the time view between VISIBLE and INVISIBLE. INVISIBLE keeps the
				// layout space, so the controls do not shift while blinking.
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/* syncs the cache item states with the playlist and the player */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since doInBackground reads the playlist and services
		 * through it.
		 */
		Radio131539 activity;

		/**
		 * Reconciles cache entries with the playlist on a worker thread and returns whether any
		 * entry changed. For example, an item marked downloaded whose cached file no longer exists
		 * is marked not downloaded, and the list is then redrawn.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// When storage is unavailable, autoClean is false and every downloaded mark in the
				// list is cleared.
				boolean autoClean = NetworkState.isStorageAvailable();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// Without a service match, the current item is AudioItem.empty(), so no row
					// counts as the current track.
					boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();
					// The loop checks isCancelled on each pass so onStop's cancel ends it quickly.
					for (int index = 0; index < listSize && !isCancelled(); ++index)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String fileName = audioItem.uri;
							boolean currentTrack = audioItem.isSameAs(currentAudioItem);
							if (activity.audioCacheService.isKnown(fileName))
							{
								/* cache item exists? */
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								// A downloaded entry whose file name is empty or whose cached file
								// is missing is marked not downloaded.
								if (cacheItem.downloaded)
								{
									/* clean on-device track? */
									if (!autoClean || (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()))
									{
										activity.audioCacheService.setDownloaded(fileName, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									/* clean downloaded podcast track? */
									if (!autoClean || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()))
									{
										// A DOWNLOADED state with a missing file drops to NONE;
										// with the file present, the downloaded mark is restored.
										// Both count as a change.
										activity.audioCacheService.onItemStatusChanged(fileName, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setDownloaded(fileName, true);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are downloaded only when downloads are allowed and
								// the item is downloadable and not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									/* download queued podcast? */
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									/* stop playing podcast? */
									if (!playlistIsPlaying || !currentTrack)
									{
										// A row still marked playing or streaming is reset to
										// STOPPED unless it is the service's current track of this
										// playlist.
										activity.audioCacheService.onItemStatusChanged(fileName, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's cache state follows the player: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playlistIsPlaying && currentTrack)
							{
								/* update current track state */
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.onItemStatusChanged(fileName, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.onItemStatusChanged(fileName, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.onItemStatusChanged(fileName, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the downloaded-file cleanup runs; queued downloads
					// and play states are not touched.
					int listSize = activity.playlist.size();
					for (int index = 0; index < listSize && !isCancelled(); ++index)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String fileName = audioItem.uri;
							if (activity.audioCacheService.isKnown(fileName))
							{
								/* clean playlist on-device track? */
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								if (cacheItem.downloaded)
								{
									/* clean on-device track? */
									if (!autoClean || (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())))
									{
										activity.audioCacheService.setDownloaded(fileName, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									/* clean podcast track? */
									if (!autoClean || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()))
									{
										activity.audioCacheService.onItemStatusChanged(fileName, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setDownloaded(fileName, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// The result is boxed as a Boolean, which onPostExecute unboxes.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean gotData = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && gotData && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
