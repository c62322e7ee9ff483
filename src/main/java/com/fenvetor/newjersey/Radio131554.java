/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause and stop buttons, a seek bar and a current-time label. The
 * playlist is either built directly from the track resource arrays or, when those arrays make it
 * expandable, loaded and expanded by Radio131554_PlaylistManager, which answers through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and registers
 * three local receivers, and onStop releases them. When the service connects, serviceConnection
 * hands it this screen's playlist and may start a track. Context-menu and options-menu actions
 * send intents to the audio, cache, playlist-manager and ringtone services, while track details
 * are fetched by background tasks behind progress dialog 3 and shown in dialog 2.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity for the radio playlist.
 */
public class Radio131554 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so a non-null field means the receiver is currently
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Refresh action from the options menu. It stays null until the menu is built, or when the
     * menu drops the action. While it is null, showRefreshProgress only sets
     * refreshProgressPending.
     */
    private MenuItem refreshItem;
    /**
     * Looked up lazily with findViewById wherever they are needed, so code that runs before or
     * after onCreate's lookups still finds them.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Cancelled and dropped in onStop, so a sync never reports back to a stopped screen.
     */
    private Radio131554.CacheSyncTask cacheSyncTask;
    /**
     * Playlist shown by this screen. When the service already holds the same list (isSameAs), this
     * field is pointed at the service's own instance, so the current index and player state are
     * shared.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSession cacheMonitor;
    private TextView trackTitleView;

    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set for expandable
     * playlists and survives recreation through the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh spinner made before refreshItem existed.
     * onCreateOptionsMenu replays it once the action is available.
     */
    private boolean refreshProgressPending;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared after the
     * first start attempt made once both a playlist and the service are present.
     */
    private boolean startPlaybackOnLaunch;
    /**
     * True when the track arrays describe a list the playlist manager has to expand. It controls
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while dialog 2 shows track details. It is saved so that a recreated activity can refill
     * the dialog, and it is cleared when the user confirms or cancels.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Holds the uri of the last stream whose info was shown, or whose lookup failed with code -1
     * or -3. hasNewHtml compares against it. The value is saved and restored under "LastBad7Html".
     */
    volatile String lastHtml;

    /**
     * Background color of the player controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * ARGB default for toolbar text and icons: white with alpha 0xdf (223 of 255).
     * applyToolbarColors replaces it.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarIconColor = 0xdfffffff;

    /**
     * Scroll offset inside the track info dialog. onSaveInstanceState saves it, and
     * onPrepareDialog reapplies it after layout. showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * A value of -1 means not fetched yet. onCreate fills it from AppUtils.getAppId, and the share
     * actions use it for the app-name fallback text.
     */
    int stationId = -1;
    /**
     * Created on first use by showToast and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * Track whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog, and cleared by showTrackInfo, by cancelling the dialog, or in onDestroy. It
     * is saved as a Parcelable so that a lookup survives recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Background lookup behind dialog 3. It is cancelled with interruption when that dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;

    /**
     * serviceStarting marks a bindService call whose connection has not arrived yet. With it,
     * onStart does not bind twice, and onStop also unbinds a bind that is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;

    /**
     * These flags are never reassigned, so among the ringtone, notification, alarm and share
     * items, the track context menu offers only share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When true, the share action is pinned to the toolbar; when false, it is removed from the
     * options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * State the blink runnable applies on its next run: true shows the time label and false hides
     * it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Last text passed to setTrackTitle, saved across recreation. Stop handling compares it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Created while the activity is being constructed on the main thread, so posted runnables run
     * on the UI thread, where dialogs can be removed and shown.
     */
    private final Handler handler = new Handler();

    /**
     * Values shown by dialog 2. showTrackInfo fills them, and onPrepareDialog hides any row whose
     * value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is used once
     * both a playlist and the service are present, then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Parked ringtone request waiting for a permission. pendingRequestCode is 1, 2 or 3 for
     * ringtone, notification or alarm, and pendingResultCode holds the track position. Both are -1
     * when nothing waits.
     */
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the running service. The cast assumes the service
            // returns a ServiceBinder.
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceReference.get();
            serviceBound = true;

            // Runs now that audioService is set, so the title, time and buttons reflect whatever
            // the service was already doing.
            updateNowPlayingUi();

            // On connect, a player paused on this list starts the time blink.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // If the service has no tracks, it adopts this list. If it already holds the same
            // list, this screen switches to the service's instance and repoints the adapter, so
            // both share one current index. A different list in the service is left as it is.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // canStart is true when the service is stopped, or when it is paused on another
                // list. A paused track of this list is not restarted. Example: service paused on
                // list B, this list is A, pendingAutoPlayTrack is 2, so playTrack(2) runs.
                boolean playing1 = playlist.isSameAs(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playing1);
                // A track index from the launch intent takes priority over startPlaybackOnLaunch.
                // Both are cleared whether or not playback could start, so the attempt is made
                // only once.
                if (pendingAutoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    startPlaybackOnLaunch = false;
                } else if (startPlaybackOnLaunch) {
                    if (canStart) {
                        playTrack(0);
                    }
                    startPlaybackOnLaunch = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here. The audioService reference is kept, and onDestroy is
            // where it is nulled.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the cache service returns a ServiceBinder like the audio service
            // does.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio131554_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheMonitor drops any cache session tied to the lost connection.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the label between visible and invisible. Since timeBlinkVisible
            // starts false, the first run hides the label and the second shows it again.
            if (currentTimeView != null) {
                final TextView v = currentTimeView;
                if (timeBlinkVisible) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles replies from the playlist manager. A loaded or expanded list replaces the current
     * playlist, a list that could not be loaded triggers expansion, and an expansion error hides
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.newjersey.Radio131554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before playlist is replaced. It is true when the service has no list or
                // holds the same list as the old one, meaning the service should follow the new
                // one.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)));
                // Repeat mode always restarts at OFF on load, while shuffle comes from the saved
                // PLAYLIST_MODE preference or the current fallbacks.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedList = Radio131554_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the field is reassigned; syncServicePlaylist compares the
                    // service's list with this field.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the loaded list back through the manager, which also makes it the
                    // manager's current list.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Keeps the time label blinking when the service is paused on the newly loaded
                    // list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.fenvetor.newjersey.Radio131554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from the resource arrays.
                // The answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.fenvetor.newjersey.Radio131554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a loaded list, again taken before playlist is replaced.
                boolean playing = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedList = Radio131554_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no list, so a failed
                // expansion does not leave it running.
                hideRefreshProgress();
            } else if ("com.fenvetor.newjersey.Radio131554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvetor.newjersey.Radio131554.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does
                    // not know, so the manager has to send an exact constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only expansion errors stop the spinner, because expansion is the
                            // only request in this screen that shows one.
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                        default:
                            break;
                    }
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

    /** Broadcast receiver for AudioService updates */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds another list, so a player busy with a
            // different screen's tracks never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
                intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws on a null or unknown name, so each STATE_CHANGED broadcast
                // must carry a valid state extra.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new track's text at once and resets the seek bar
                            // and time to zero before any position update arrives.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The time view blinks only while paused. Each stop also forces the view
                        // visible so it does not stay hidden from an earlier toggle.
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                // The label blinks only while paused. Stopping the blink and
                                // forcing the label visible keeps it from staying hidden after a
                                // toggle.
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updateNowPlayingUi also restarts the one-second position polling while
                        // playback runs.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            // Paused is the only state that starts the blink.
                            blinkTask.start();
                        }
                        break;

                    case Stopped:
                        // onStop drops seekBar, so it is looked up again before the progress is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A stop blanks a real track title but keeps the no_track placeholder
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows show per-track playback state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time label is updated; position 0 is used when the
                // extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows the no_track placeholder. A non-empty text that
                // arrives while the service is stopped blanks the title, unless the title already
                // shows the placeholder. Example: stopped, title "Song", new text "Song" gives "".
                String message = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                message = "";
                            }
                        }
                    }
                }
                setTrackTitle(message);
            } else if ("com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {
                // Errors without a message leave the title unchanged.
                String errorMsg = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each track with the files on disk and with the
     * player's state, on a background thread. Afterwards it redraws the list if any record
     * changed. The activity field must be set before execute, because doInBackground dereferences
     * it right away.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131554 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // connected gates every file-existence check below: when it is false, every
                // downloaded file counts as missing. wifiConnected gates starting queued
                // downloads.
                boolean connected = NetworkState.isStorageAvailable();
                boolean wifiConnected = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is the empty item, so
                    // isCurrentItem is false for every track of this list.
                    AudioItem currentItem = (playing) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked once per track, so onStop's cancel ends the loop
                        // at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            CacheItem cacheItem = null;
                            if (activity.audioCacheService.isKnown(key)) {
                                cacheItem = activity.audioCacheService.getItem(key);
                                // A record marked downloaded whose file is gone, or cannot be
                                // checked, is flagged as not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = ((connected && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                            new File(activity.audioCacheService.getCachePath(
                                                    cacheItem.fileName)).exists() : false);
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = ((connected && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                            new File(activity.audioCacheService.getCachePath(
                                                    cacheItem.fileName)).exists() : false);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.onItemStatusChanged(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState newCacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed,
                                // and only for downloadable items that are not live streams.
                                if (wifiConnected && newCacheState == CacheItem.CacheState.QUEUED) {
                                    // On Wifi, start downloading queued items
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((newCacheState == CacheItem.CacheState.PLAYING
                                        || newCacheState == CacheItem.CacheState.STREAMING) && (!playing || !isCurrentItem)) {
                                    activity.audioCacheService.onItemStatusChanged(key,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. Any other player state skips to
                            // the next track without marking a change.
                            if (playing && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.onItemStatusChanged(key,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.onItemStatusChanged(key,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.onItemStatusChanged(key,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the download flags are reconciled. Each continue
                    // skips tracks whose records already match, so changed stays false for them.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            CacheItem cacheItem = null;
                            if (activity.audioCacheService.isKnown(key)) {
                                cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = ((connected && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                            new File(activity.audioCacheService.getCachePath(
                                                    cacheItem.fileName)).exists() : false);
                                    if (fileExists) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(key, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = ((connected && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                            new File(activity.audioCacheService.getCachePath(
                                                    cacheItem.fileName)).exists() : false);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.onItemStatusChanged(key, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }

            // The result is boxed because the task is untyped, and onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // onPostExecute runs on the UI thread. A cancelled task or a missing list view leaves
            // the rows alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service's position. Position -1 shows 0:00, and the runnable reposts
            // itself one second later only while the service plays, so polling ends by itself on
            // pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The next poll goes onto the seek bar's queue here and onto the time label's
                    // queue in the branch below. onStop only removes callbacks from the time
                    // label.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns the lower-cased type followed by "_event", that is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text as the listening_to string around "title (artist, album, year)".
     * Missing parts are left out without empty commas: title "Song", artist "A", year "1999" and
     * no album give "Song (A, 1999)". A track without a title falls back to its uri; with neither,
     * or a null item, the result is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                nowPlaying = title;
                // Example with only an album "B" and year "2001": "Title (B, 2001)".
                if (showArtist || showAlbum || showYear) {
                    nowPlaying += " (";

                    if (showArtist) {
                        nowPlaying += artist;

                        if (showAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (showYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (showAlbum) {
                        nowPlaying += album;

                        if (showYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (showYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // A shareable item also gets its uri appended after one space. Example: "Song (A)"
                // becomes "Song (A)", a space, then the uri.
                if (item.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // An empty result skips the listening_to wrapper so callers can test for length 0.
        if (nowPlaying.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing. Otherwise a single Toast is reused and only its text
        // changes.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int textColor) {
        // A textColor of -1 means "take the color from the toolbar theme"; any other value is used
        // as given. Since opaque white is also -1 (0xFFFFFFFF), passing white takes the theme
        // branch. With no toolbar theme, the previous color is kept.
        if (textColor == -1) {
            int swatchResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (swatchResId != 0) {
                textColor = toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, swatchResId));
            }
        } else {
            toolbarTextColor = textColor;
        }

        // The icon color starts as the text color and is refined through the theme's tint. The
        // play, pause and stop buttons below are tinted with the text color.
        toolbarIconColor = toolbarTextColor;
        int swatchResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (swatchResId != 0) {
            toolbarIconColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, swatchResId), toolbarTextColor);
        }

        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        btn = (ImageView)findViewById(R.id.stop);
        if (btn != null) {
            btn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int typeName;

        // Values 1, 2 and 4 select the ringtone, notification and alarm names. Any other value
        // throws, so callers pass 4, not the menu's request code 3, for alarms.
        switch (ringtoneType) {
            case 1:
                typeName = R.string.ringtone;
                break;
            case 2:
                typeName = R.string.notification_sound;
                break;
            case 4:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeName);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {
        // Both the local list and the service's list get the mode, so a running player follows it
        // without reloading.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor se = prefs.edit();
            if (se != null) {
                // The mode is stored by name in the shared app preferences, where getPlaylistMode
                // reads it first. commit writes it synchronously.
                se.putString("PLAYLIST_MODE", shuffleMode.name());
                se.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // The service is told through setRepeatMode, while the local list's field is set directly.
        // The name is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor se = prefs.edit();
            if (se != null) {
                se.putString("REPEAT_MODE", repeatMode.name());
                se.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void loadPlaylistFromService(long maxAgeMilliseconds) {
        // Asks the playlist manager to load the saved JSON list, passing a maximum age in
        // milliseconds. The answer arrives through PlaylistManagerReceiver. onCreate and onRestart
        // pass one day, and onCreate passes 0 while track info is shown or being fetched.
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131554.PlaylistManager.action.LOAD",
                null, this, Radio131554_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME",
                "Radio131554_playlist.json");
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131554.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio131554_PlaylistManager.class);

        // The local playlist shadows the field. The screen keeps its old list until
        // PLAYLIST_EXPANDED brings the expanded one back.
        Context context = this;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Radio131554/radio_playlist_515084_504518_131554";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Playlist playlist = builder.build();
        // Publishes the skeleton list (path, modes and id, without tracks) as the manager's
        // current list before the EXPAND request is sent.
        Radio131554_PlaylistManager.setCurrentPlaylist(playlist);

        // The four resource arrays are passed by id. SAVE_AFTER_EXPANDING asks the manager to
        // write the JSON file once expansion finishes.
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131554_track_files);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131554_track_titles);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131554_track_descriptions);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131554_track_types);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME",
                "Radio131554_playlist.json");
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the field to newPlaylist first, so this compares the
                // service's list with the new one. An equal list needs no index remapping. A list
                // that is not equal and not the same list (isSameAs) leaves the service untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise that item is searched in the new list, first as an item and
                    // then by uri. Example: index -1 and current uri at position 3 of the new list
                    // gives 3.
                    int newTrack = servicePlaylist.getCurrentIndex();

                    // Locate the service's current track in the new playlist
                    if (newTrack == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(newTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrack = newPlaylist.indexOf(currentItem);
                            if (newTrack == -1) {
                                newTrack = newPlaylist.indexOfUri(
                                        currentItem.uri);
                            }
                        }
                        else {
                            newTrack = -1;
                        }
                    }

                    // An index that is invalid for the new list, such as -1, leaves the new list's
                    // own index unchanged.
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }

                // Copies the player's state into the new list, so savePlaybackState records the
                // state the service is actually in.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, as the item click listener and as
            // the context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                    playlist, R.layout.audio_list_row_radio131554));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex lives in this activity's own preferences (getPreferences), separate from the
        // shared mode settings in getAppPreferences. savePlaybackState writes it.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Same autoplay rule as on connect: a pending track index wins over the launch flag, and a
        // track paused in this list is left alone. Nothing happens, and neither flag is cleared,
        // until both a playlist and the service exist.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean playing1 = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing1)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (startPlaybackOnLaunch) {
                boolean playing1 = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing1)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startPlaybackOnLaunch = false;
        }
    }

    private void savePlaylist() {
        Intent pmIntent = new Intent("com.fenvetor.newjersey.Radio131554.PlaylistManager.action.SAVE",null,
                this,
                Radio131554_PlaylistManager.class);
        pmIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME",
                "Radio131554_playlist.json");

        // The list is published as the manager's current list before the service starts. The
        // intent itself carries only the file name.
        Radio131554_PlaylistManager.setCurrentPlaylist(playlist);

        startService(pmIntent);
    }

    private void savePlaybackState() {
        int firstVisible = 0;

        if (layoutManager != null) {
            // ListView.INVALID_POSITION is -1, the same value the layout manager returns when no
            // row is fully visible. Such a result is stored as row 0.
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == ListView.INVALID_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor se = prefs.edit();
                if (se != null) {
                    se.putInt("listIndex", firstVisible);

                    // The player state and current index are stored next to the scroll position in
                    // this activity's preferences.
                    if (playlist != null) {
                        se.putString("playerState", playlist.playerState.name());
                        se.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    se.commit();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this screen's list, otherwise play is shown. Example:
        // service playing another list, so the play button is visible here.
        final boolean showProgress = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showProgress) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showProgress) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same list, whether it is playing, paused or stopped.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the text is still saved
        // and restored.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private SharedPreferences getAppPreferences() {
        // Preferences are selected by file name, so any screen opening this same name shares the
        // shuffle and repeat settings.
        return getSharedPreferences("com.fenvetor.newjersey.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins. Without it, the mode comes from the current playlist, then
        // from the service, and SEQUENTIAL is the last resort. valueOf throws on a stored name
        // that is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void showRefreshProgress() {
        if (refreshItem != null) {
            // Expanding the refresh action view shows the progress. Before the menu exists, the
            // request is recorded and onCreateOptionsMenu replays it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu does not bring the
        // spinner back.
        refreshProgressPending = false;
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index moves even when the service is not connected, so the selection is kept for
            // a later play.
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, which needs recyclerView to exist. A null item or a
        // missing service starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            audioIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX",
                    position);
            startService(audioIntent);
            // updateNowPlayingUi copies the service's text into the title only while this view is
            // uncached, so dropping it lets the new track's text appear.
            trackTitleView = null;

            // Before the first connection, the play intent also binds the service.
            // onServiceConnected then refreshes the UI instead.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(audioIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                    position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item additionally requires a device with telephony.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1,
                    position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2,
                    position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3,
                    position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4,
                    position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131554_activity_title);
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
        // Whether the parent screen can be reached is decided by themeHelper for the "material"
        // key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Code 50 is the write-settings screen opened by handleWriteSettingsRequest. If access is
        // now granted, a parked request is resumed; otherwise it is dropped. super always runs.
        if (requestCode == 50) {
            boolean haveSetting = canWriteSettings();
            if (haveSetting) {
                if (pendingRequestCode != -1 && pendingResultCode != -1) {
                    handleSaveRequest(pendingRequestCode, pendingResultCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        // Play gives the service this list and starts the current track, or track 0 without a
        // list. Nothing happens before the service connects.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent audioIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                audioIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                startService(audioIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this list, previous and next go through the service.
            // Otherwise only the local index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent audioIntent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                    .show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent audioIntent = new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                    .show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, including SHUFFLE, toggles back to SEQUENTIAL. Each
            // change shows a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            switch ((playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position chosen when the menu was built. Items with id -1, and
        // unknown groups, go to the base class.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 18:
                    // Reset playback progress
                    if (audioService != null && playlist != null) {
                        // If this track is the service's current track of this list, playback is
                        // stopped before its stored progress is zeroed. Otherwise only the cache
                        // record is reset, which needs the bound cache service.
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem titleItem = playlist.getItem(position);
                        if (titleItem != null) {
                            // showDialog(3) calls onPrepareDialog, which starts the lookup for
                            // pendingTrackItem, whether or not the track is a live stream.
                            if (titleItem.type.isLiveStream()) {
                                pendingTrackItem = titleItem;
                                showDialog(3);
                            } else {
                                pendingTrackItem = titleItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    // Set as ringtone, notification sound or alarm sound
                    int type = 1;
                    // Groups 1, 2 and 3 become request codes 1, 2 and 3. Without write-settings
                    // access the request is parked and the settings screen offered; with it, the
                    // storage permission is checked next.
                    if (groupId == 1) {
                        if (ringtoneAllowed) {
                            type = 1;
                            boolean haveSetting = canWriteSettings();
                            if (haveSetting) {
                                handleSaveRequest(type, position);
                            } else {
                                handleWriteSettingsRequest(type, position);
                            }
                        }
                    }
                    else if (groupId == 2) {
                        if (notificationAllowed) {
                            type = 2;
                            boolean haveSetting = canWriteSettings();
                            if (haveSetting) {
                                handleSaveRequest(type, position);
                            } else {
                                handleWriteSettingsRequest(type, position);
                            }
                        }
                    }
                    else {
                        if (alarmAllowed) {
                            type = 3;
                            boolean haveSetting = canWriteSettings();
                            if (haveSetting) {
                                handleSaveRequest(type, position);
                            } else {
                                handleWriteSettingsRequest(type, position);
                            }
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareAllowed) {
                        Intent sharingIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                // Falls back to listening_to with the app name when the item
                                // yields no text.
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, stationId));
                                }

                                sharingIntent =
                                        new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(
                                        android.content.Intent.EXTRA_TEXT,
                                        nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // startActivity runs only once a text was built. Errors only show a toast.
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent audioIntent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;

                case 11:
                    // Download, then play when finished
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Live streams and non-downloadable items cannot be queued for
                            // download.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                PendingIntent autoPlayIntent = null;

                                // Distinct request codes from RequestCodes.next keep each
                                // PendingIntent separate, so a later download does not reuse an
                                // earlier track's play intent.
                                int trackId = RequestCodes.next();

                                Playlist p = this.playlist;
                                String text = audioItem.title;

                                Intent audioIntent = new Intent(
                                        "com.fenvetor.newjersey.audio.action.PLAY", null,
                                        this, AudioService.class);
                                audioIntent.putExtra(
                                        "com.fenvetor.newjersey.extra.TRACK_INDEX",
                                        position);
                                audioIntent.putExtra(
                                        "com.fenvetor.newjersey.extra.PLAYER_TYPE",
                                        3);
                                if (p != null) {
                                    audioIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID",
                                            p.id);
                                }
                                audioIntent.putExtra(
                                        "com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio131554_PlaylistManager.getPrefix());

                                if (text != null && !text.isEmpty()) {
                                    audioIntent.putExtra(
                                            "com.fenvetor.newjersey.extra.TITLE",
                                            text);
                                }

                                // The play intent also carries a PendingIntent that reloads the
                                // saved JSON playlist.
                                Intent managerIntent =
                                        Radio131554_PlaylistManager.createLoadIntent(
                                            this, "Radio131554_playlist.json");
                                PendingIntent managerPendingIntent =
                                        PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            managerIntent,
                                            0);
                                audioIntent.putExtra(
                                        "com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT",
                                        managerPendingIntent);

                                autoPlayIntent = PendingIntent.getService(
                                        this,
                                        trackId,
                                        audioIntent,
                                        0);

                                if (autoPlayIntent != null) {

                                    String key = audioItem.uri;

                                    // With the cache service bound, the download is requested
                                    // directly. Otherwise the same request is sent as a DOWNLOAD
                                    // intent carrying the autoplay PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(
                                                key, false, true,
                                                autoPlayIntent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI",
                                                key);
                                        cacheIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                String key = audioItem.uri;
                                // A plain download queues the uri on the bound cache service, or
                                // sends a DOWNLOAD intent with autoplay false.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(key);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI",
                                            key);
                                    cacheIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY",
                                            false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Stop download
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem =
                                this.playlist.getItem(position);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            audioCacheService.cancelDownload(key);
                        }
                    }
                    break;
                case 19:
                    // Delete download
                    if (this.playlist != null) {
                        AudioItem audioItem =
                                this.playlist.getItem(position);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            // Deletion goes through the bound cache service when present,
                            // otherwise through a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(key);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.fenvetor.newjersey.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI",
                                        key);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131554_activity_title);

        // The player controls are inflated from radio_controls into the music_controls stub. NO_ID
        // lets the inflated root keep its own id.
        ViewStub playerStub =
                (ViewStub)findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // These lookups run after the stub is inflated, since the buttons are part of the inflated
        // controls.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; this screen dereferences it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppUtils.getAppId(this);
        }

        // Restore saved instance state values.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If we're being launched with intent extras, use them
        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track index to start, and -1 means none.
            pendingAutoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);

            startedFromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch gives true; recreation after rotation, or a launch from a
        // notification, gives false.
        startPlaybackOnLaunch = (savedInstanceState == null &&
                !startedFromNotification);

        // While the manager is idle, an expandable list is loaded from its saved copy, and any
        // other list is built here from the arrays. While it is busy, its pending broadcast will
        // supply the list, and the spinner is shown if it is expanding.
        if (!Radio131554_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131554_track_types,
                    R.array.Radio131554_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long millis = 0L;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // One day is 1000 x 60 x 60 x 24 = 86,400,000 milliseconds.
                    millis = 1000 * 60 * 60 * 24; // 1 day
                }
                loadPlaylistFromService(millis);
            } else {
                Context context = this;
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(context);
                builder.path = "Radio131554/radio_playlist_515084_504518_131554";
                builder = builder.addTracks(
                        this,
                        R.array.Radio131554_track_files,
                        R.array.Radio131554_track_titles,
                        R.array.Radio131554_track_descriptions,
                        R.array.Radio131554_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();
                // The service is not connected yet at this point, so autoplay waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio131554_track_types,
                        R.array.Radio131554_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio131554_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager windowManager =
                (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the toolbar text color from the theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                // Dialog 3 shows while track info is fetched. Cancelling it cancels the lookup and
                // discards the dialog, but only while a task is pending.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                    }
                });
                return progressDialog;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Dialog 2 holds the track info layout. onPrepareDialog fills it each time it is
                // shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming or cancelling clears the flag, so a saved state no longer
                            // marks the dialog as showing.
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
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when shareMenuVisible is set,
        // and removed otherwise.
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

        // Keeps the refresh action only when needed and replays a spinner request made before the
        // menu existed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup here stops a late result from posting dialogs for a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;

            // The shuffle items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";

                // The service's text is preferred unless it is empty or the no_track placeholder,
                // with the uri appended for shareable items. Without a current track in the
                // service, the local current item is used, and the app name is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int trackPosition = playlist.getCurrentIndex();
                    if (trackPosition != - 1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(playlistItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppName(this, stationId));
                }

                Intent sharingIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        nowPlaying);
                startActivity(sharingIntent);

                handled = true;
                break;

            case R.id.goto_current_track:
                // This action always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            // Unhandled items go to the base class, whose result is returned.
            return (super.onOptionsItemSelected(item)) ? true : false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, player state and current index are saved on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each field's heading, separator line and text are shown together when the value is
            // non-empty, or all set to GONE when it is empty.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View separator = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            separator = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            separator = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            separator = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            separator = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text is laid out; scrolling
                    // earlier would find no content height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                            R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup. For a live stream whose uri equals lastHtml, empty info
            // is shown without a new request.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (!hasNewHtml(trackItem.uri)) {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    } else {
                        pendingTrackItem = trackItem;

                        StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                            // Error codes -1 and -3 record the uri in lastHtml, so the next lookup
                            // for that stream skips the request.
                            @Override public void onError(String url, int code) { if (code == -1 || code == -3) lastHtml = url; }
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(trackItem, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[] { trackItem.uri });
                    }
                } else {
                    pendingTrackItem = trackItem;

                    // showTrackInfo receives null here, so the dialog shows the item's own title
                    // and description.
                    TrackInfoListener resultCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            showTrackInfo(trackItem, null);
                        }
                    };

                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(resultCallback);
                        pendingTask = task;

                        try {
                            String path = trackItem.uri;
                            // Asset paths are prefixed with the playlist folder when it is set.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            String rootPath = (playlist != null) ? playlist.folder : null;
                            String filename = path;
                            if (rootPath != null && !rootPath.equals("")) {
                                path = rootPath + "/" + filename;
                            }

                            task.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(path)
                            });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup is dropped, and the
                            // dialog removal and info display are posted to run after the current
                            // showDialog returns.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(resultCallback);
                        pendingTask = task;
                        task.execute(new String[] { trackItem.uri });
                    }
                }
            } else {
                // Without a pending item, such as after recreation with none saved, the progress
                // dialog is removed after showDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                    removeDialog(3);
                    }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, with the track position taken
        // from pendingResultCode. The parked request is cleared whatever the outcome.
        boolean haveSetting = false;

        switch (requestCode) {
            case 1:
                haveSetting = (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (haveSetting) {
                    setAsRingtone(pendingResultCode, 1);
                }
                break;

            case 2:
                haveSetting = (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (haveSetting) {
                    setAsRingtone(pendingResultCode, 2);
                }
                break;

            case 3:
                haveSetting = (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (haveSetting) {
                    setAsRingtone(pendingResultCode, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload. An EXPANDED status expands again, and a SAVED status loads
        // the saved copy with a one-day age.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status =
                    Radio131554_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromService(1000 * 60 * 60 * 24); // 1 day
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
        // Recorded so that onPause can tell a configuration change from a real exit; onPause
        // resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is pending; onCreate treats its presence as track info being
        // fetched.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
        // no offset is saved, and onCreate's read falls back to 0.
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
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding with the START action creates the service if needed. serviceStarting blocks a
        // second bind before the connection arrives.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.fenvetor.newjersey.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE",
                    3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // All three receivers use the local broadcast manager, so they receive only broadcasts
            // sent in-process through it.
            IntentFilter filter = new IntentFilter(
                    "com.fenvetor.newjersey.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.newjersey.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.newjersey.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.newjersey.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvetor.newjersey.Radio131554.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131554.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.newjersey.Radio131554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.newjersey.Radio131554.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the title, time and buttons from a service that is already bound.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio131554_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that is still pending, and both flags reset so the next
        // onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (blinkTask != null) {
            blinkTask.stop();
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

        // The blink may have left the label hidden, so it is forced visible, and the position
        // polling posted on it is removed.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Discard references to views that no longer exist.
        trackTitleView = null;
        // Views are looked up again on next use.
        seekBar = null;

        // The refresh spinner is hidden on stop; a later expand shows it again.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchId, int textColor) {
        // -1 means there is no swatch; then only the text colors are applied.
        if (swatchId != -1) {
            swatchColor = swatchId;

            LinearLayout bottomLayout = (LinearLayout)findViewById(
                    R.id.music_controls);
            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The pending lookup is cleared at once. The dialog work is posted to the UI thread,
        // because the task callbacks may run elsewhere and the failure path calls this from inside
        // onPrepareDialog.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // With real stream info, the title gains the current song after a blank line.
                    // Example: "Station", separator, separator, "Song". The shoutcast text lists
                    // status, listeners, peak, maximum and bitrate on separate lines, and any
                    // status other than 0 counts as online.
                    if (info != null && info != StreamInfo.empty()) {
                        String delimiter = System.getProperty("line.separator");

                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title + delimiter + delimiter + info.getSongTitle() :
                                item.title;

                        String onlineStatus = getString((info.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        shoutcast = onlineStatus +
                                delimiter +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                delimiter +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                delimiter +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                delimiter +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked, so those rows are hidden. Only
                    // title, shoutcast and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 opens with the fields set above; onPrepareDialog reads them.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void handleSaveRequest(int requestCode, int position) {
        // The request is parked before any dialog, so the permission result or the settings screen
        // can resume it.
        this.pendingRequestCode = requestCode;
        this.pendingResultCode = position;

        boolean shouldRequestPermission =
                (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED);
        if (shouldRequestPermission) {
            // When a rationale is due, a yes/no dialog asks first. Yes requests the permission
            // with the parked request code, while no, another button or cancel clears the request.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio131554.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                                break;
                        }
                        }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // With storage permission already granted, the track is set at once. Request 3 becomes
            // type 4, and the parked request is cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, 1);
                    break;
                case 2:
                    setAsRingtone(position, 2);
                    break;
                case 3:
                    setAsRingtone(position, 4);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingResultCode = -1;
        }
    }

    private void setAsRingtone(int trackNumber, int ringtoneType) {
        // Requires mounted external storage, a valid track index and a non-stream item. The
        // ringtone type also needs telephony. Each failure shows a toast and starts nothing.
        boolean storageAvailable = (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()));
        if (storageAvailable) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackNumber)) ?
                        playlist.getItem(trackNumber) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                            .makeText(
                                this,
                                getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(
                                        ringtoneType)),
                                Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast
                            .makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the type.
                    Intent ringtoneIntent = new Intent(this,
                            SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void handleWriteSettingsRequest(int requestCode, int position) {
        // The request is parked; confirming opens the system write-settings page with request code
        // 50, and onActivityResult resumes it from there.
        this.pendingRequestCode = requestCode;
        this.pendingResultCode = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri points the settings page at this app's package.
                        intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                        break;
                }
                }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean result = true;

        int sdkVersion = Build.VERSION.SDK_INT;
        // Write-settings access needs an explicit grant only from API 23 on; older versions count
        // as granted.
        if (sdkVersion >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasPhoneService() {
        boolean hasPhone = true;

        TelephonyManager tm =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            // PHONE_TYPE_NONE means the device has no telephony. A missing manager counts as
            // having a phone.
            hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // One listener handles both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updateNowPlayingUi() {
        // Only a service holding this list updates the controls. The title is refreshed only when
        // its view is uncached.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                setCurrentTime((time != -1) ? TimeFormatter.format(time) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Existing callbacks are removed before posting, so only one polling chain
                    // runs.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean hasNewHtml(String url) {
        // True for a non-null url that differs from lastHtml. A null url returns false.
        return (url != null && !url.equals(lastHtml));
    }

}
