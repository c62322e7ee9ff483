/*
 * Shows one radio screen's playlist in a RecyclerView with play, pause and stop controls, and
 * drives a bound AudioService through start intents and direct calls. The playlist is built from
 * resource arrays, or it comes back from the Radio131543_PlaylistManager service as a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast; each time, it is aligned with the service's
 * playlist and the adapter is refreshed. Local broadcast receivers registered in onStart and
 * unregistered in onStop keep the title, time, seek bar and buttons in step with service state.
 * Long-pressing a track opens a context menu that leads to sharing, caching, playback actions,
 * ringtone setting (through a write-settings step and then a storage-permission step) and a
 * track-info dialog filled by background metadata tasks. Shared fields such as playlist,
 * audioService, the auto-play flags and pendingRequestCode/Data tie these flows together.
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

import com.fenvetor.newjersey.AudioService.PlaybackState;
import com.fenvetor.newjersey.CacheItem.CacheState;
import com.fenvetor.newjersey.Playlist.AdvanceReason;
import com.fenvetor.newjersey.Playlist.ExpandMode;
import com.fenvetor.newjersey.Playlist.PlaylistBuilder;
import com.fenvetor.newjersey.Playlist.RepeatMode;
import com.fenvetor.newjersey.Playlist.ShuffleMode;
import com.fenvetor.newjersey.PlaylistAdapter.ContextMenuListener;
import com.fenvetor.newjersey.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context-menu listener interfaces, so the PlaylistAdapter
 * built in refreshPlaylistAdapter sends row taps to onItemClick and long presses to
 * onCreateTrackContextMenu, while header buttons come to onClick.
 */
public class Radio131543 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {

    /**
     * Runs in the background to reconcile each playlist row's cache record with the file on disk
     * and with the player's live state, and returns a boxed flag telling onPostExecute whether the
     * list must be redrawn. Every member access goes through the activity field, so that field
     * must be assigned before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio131543 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // This local is used only for the null check; the loops read activity.playlist
            // directly.
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // Both flags are read once per run, so the whole pass works with one consistent
                // view of storage and download permission.
                boolean cacheUsable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // When the service is playing some other playlist, a placeholder from
                    // AudioItem.empty() stands in for the current item, so the isCurrent test
                    // below compares against that placeholder.
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;

                    // A cancelled task stops between rows; the changed flag keeps whatever was
                    // found up to that point.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.isKnown(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // The record claims a finished download, but storage is unusable
                                // or the file is gone, so the downloaded flag is cleared to match
                                // the disk.
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheUsable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.onItemStatusChanged(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the cacheItem fetched at the top of this
                                // row, before the calls made just above.
                                CacheState state = cacheItem.state;
                                // Queued items are requeued only while downloads are allowed; live
                                // streams and items that are not downloadable are skipped.
                                if (downloadAllowed && state == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.onItemStatusChanged(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row gets STREAMING, PLAYING or PAUSED. When
                            // the service is neither playing nor paused, continue leaves the row
                            // unchanged and does not set the flag.
                            if (samePlaylist && isCurrent) {
                                CacheState playingState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playingState = CacheState.STREAMING;
                                    } else {
                                        playingState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheState.PAUSED;
                                }
                                this.activity.cacheService.onItemStatusChanged(uri, playingState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded flag and the file on disk
                    // are reconciled; no playback states are touched.
                    int count = this.activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.isKnown(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheUsable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        // The flag and the file agree, so the row is skipped
                                        // without marking a change.
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        // The row is neither flagged as downloaded nor in the
                                        // DOWNLOADED state, so there is nothing to reconcile.
                                        continue;
                                    }
                                    if (cacheUsable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.onItemStatusChanged(uri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // Boxed so that it fits the raw AsyncTask result type; onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The adapter is redrawn only when the pass changed something, was not cancelled, and
            // the list view still exists.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to audio-service broadcasts. Every broadcast is ignored unless the service is bound
     * and is playing this activity's playlist, so updates about another screen's playlist never
     * touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
                intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                // throws on null or on an unknown name.
                switch (PlaybackState.valueOf(state)) {
                    // Paused shows the play button and starts the blinker, which toggles the time
                    // text on and off until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing refreshes the title from the service, shows the pause button and
                    // zeroes the seek bar and time before any audio arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        // The blinker may have left the time view INVISIBLE, so it is stopped and
                        // the view is forced back to VISIBLE.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // recyclerView is set in onCreate; the row list is redrawn after each state change
                // so play markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and the time text take the same position value; without a seek bar
                // only the text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text shows no_track. When the service is stopped
                // and the title is not already no_track, the text is blanked instead, so a stopped
                // player does not keep showing a track name.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if (!"com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. The playlist itself is taken from the
     * static Radio131543_PlaylistManager.getCurrentPlaylist(), not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService;
                // Decided before the playlist is replaced: the service is updated when it has no
                // playlist or holds one with the same identity as the old activity playlist. A
                // service playing another screen's playlist keeps it.
                if (Radio131543.this.audioService != null && (Radio131543.this.audioService.getPlaylist() == null || Radio131543.this.audioService.getPlaylist().isSameAs(Radio131543.this.playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }
                // Each loaded playlist starts with repeat OFF, and shuffle comes from
                // getPlaylistMode, where the stored preference wins.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Radio131543.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio131543_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio131543.this.playlist = loadedPlaylist;
                    Radio131543.this.playlist.repeatMode = repeatMode;
                    Radio131543.this.playlist.shuffleMode = shuffleMode;
                    // This aligns the current index with the service before the adapter shows the
                    // new list, so the highlighted row matches what is playing.
                    Radio131543.this.syncWithServicePlaylist(Radio131543.this.playlist);

                    Radio131543.this.refreshPlaylistAdapter();
                    // A loaded playlist is written back here. The expanded path below does not do
                    // this, because expandPlaylistFromResources already asks the manager to save
                    // after expanding.
                    Radio131543.this.savePlaylistFile();
                    if (updateService) {
                        Radio131543.this.audioService.setPlaylist(Radio131543.this.playlist);
                        Radio131543.this.audioService.playerType = 3;
                    }

                    Radio131543.this.updatePlaybackUi();
                    // After a reload while the service is paused on this playlist, blinking
                    // resumes to show the paused state.
                    if (Radio131543.this.audioService != null && Radio131543.this.isPlayingThisPlaylist() && Radio131543.this.audioService.getState() == PlaybackState.Paused && Radio131543.this.blinker != null) {
                        Radio131543.this.blinker.start();
                    }
                }
            } else if ("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist file available, the list is rebuilt from the resource
                // arrays instead.
                Radio131543.this.expandPlaylistFromResources();
            } else if ("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService;
                if (Radio131543.this.audioService != null && (Radio131543.this.audioService.getPlaylist() == null || Radio131543.this.audioService.getPlaylist().isSameAs(Radio131543.this.playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Radio131543.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio131543_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio131543.this.playlist = expandedPlaylist;
                    Radio131543.this.playlist.repeatMode = repeatMode;
                    Radio131543.this.playlist.shuffleMode = shuffleMode;
                    Radio131543.this.syncWithServicePlaylist(Radio131543.this.playlist);

                    Radio131543.this.refreshPlaylistAdapter();
                    if (updateService) {
                        Radio131543.this.audioService.setPlaylist(Radio131543.this.playlist);
                        Radio131543.this.audioService.playerType = 3;
                    }
                }

                // The refresh spinner is hidden once expansion finishes, even when no playlist
                // came back.
                Radio131543.this.hideRefreshProgress();
            } else {
                if ("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                // The STATUS extra goes through PlaylistStatus.valueOf, so it must name a
                // constant. Only ERROR_EXPANDING hides the spinner, since only expansion shows it.
                if ("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Radio131543.this.hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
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

    /**
     * Lowercases the activity type, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean defaultEnabled = true;

    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy; nearly
     * every playback path checks it for null first.
     */
    private AudioService audioService;

    /**
     * serviceStarted is set as soon as a bind is requested and serviceBound only once it connects.
     * Either one being true makes onStop unbind, and together they stop onStart from binding
     * twice.
     */
    private boolean serviceBound;
    private ServiceConnection audioConnection;

    /**
     * Null until cacheConnection connects. Cache actions fall back to start intents for
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection;
    private CacheSession cacheObserver;

    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask syncTask;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Created in the instance initializer; each tick flips the time view's visibility while
     * playback is paused.
     */
    private BlinkTimer blinker;

    /**
     * True when the resource track list has to be expanded by the playlist manager. It is saved
     * with instance state and gates saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It is cleared after the
     * first auto-play attempt, so track 0 starts at most once.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none. It takes precedence over
     * autoPlayOnStart and is reset to -1 after use.
     */
    private int autoPlayTrack = -1;
    /**
     * refreshItem is null until the menu is built or when refresh is removed. refreshPending keeps
     * the refresh entry in the menu, and progressPending records that the spinner should be shown
     * once refreshItem exists.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean progressPending;

    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * -1 means unset; onCreate replaces it with AppUtils.getAppId, and the value is later passed
     * to AppUtils.getAppName for fallback share text.
     */
    int accentColor = -1;
    private int textColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Hold the context-menu group (ringtone, notification or alarm) and the track position while a
     * permission flow is pending; -1 in either means nothing is pending. Each outcome path resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestData = -1;

    /**
     * Ringtone, notification and alarm entries are added to the context menu only when their
     * switch is true; sharing is on by default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;

    private boolean serviceStarted = false;

    /**
     * Mirrors the text last given to the title view. It is saved in instance state and compared
     * against no_track when deciding whether to blank the title.
     */
    private String statusText;

    private int rotation = -1;

    /**
     * Created when the activity object is built, so it posts to that thread's looper; the metadata
     * callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private static ParentChecker parentChecker = new ParentChecker();

    // Context menu groups
    private static final int GROUP_ID_RINGTONE = 1;
    /**
     * RINGTONE, NOTIFICATION and ALARM also serve as permission request codes in
     * onRequestPermissionsResult, so they must stay distinct from the write-settings request code
     * 50. In context-menu items, the group holds one of these values and the item id holds the
     * track position.
     */
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_MEDIA_INFO = 6;
    private static final int GROUP_ID_AUTOPLAY = 11;
    private static final int GROUP_ID_CACHE = 12;
    private static final int GROUP_ID_DELETE_FORCED = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_NOW = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET = 18;
    private static final int GROUP_ID_DELETE = 19;

    /**
     * The share item is either promoted to an always-visible action with its icon or removed. The
     * refresh item is kept only while refreshPending is set, and the result comes from the
     * parent's three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem must be assigned before showRefreshProgress runs; otherwise that call would
        // only set progressPending again instead of expanding the action view.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // With refreshItem null, a later showRefreshProgress records progressPending rather
            // than touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled items return true. Anything left unhandled, including the two shuffle items, which
     * are applied here first, is passed on to the parent implementation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // The scroll position is saved before the list is rebuilt from resources, so
            // refreshPlaylistAdapter can scroll back to it.
            case R.id.refresh: {
                saveListState();
                expandPlaylistFromResources();

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(Radio131543.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Share text priority: the service's now-playing text plus the stream address, then
            // the playlist's current item, then the app name. Example: now playing "Song" on a
            // shareable stream with uri "u" gives listening_to("Song") + " u".
            case R.id.share: {
                String title = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String item = audioService.getNowPlayingText();
                    if (item != null && item.length() > 0) {
                        if (!item.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, item);
                        }
                    }

                    // If the item is a Web stream, append its address
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isShareable()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    title = formatTrackTitle(audioItem);
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(Radio131543.this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            }

            default: {
                handled = false;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131543_activity_title);

        // Inflates the radio controls into the header stub; NO_ID lets the inflated root keep its
        // own layout id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if they are not cached yet; findViewById returns null
        // when the layout lacks them, so listeners are attached only to buttons that exist.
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

        // The layout must contain R.id.recycler; later code such as playTrack and the receivers
        // dereferences recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track-info dialog state. A non-null pendingTrack means a metadata lookup
        // was running, which also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack chooses a track to start; fromNotification suppresses auto-play so that
        // opening from the player notification does not restart audio.
        Intent launchIntent = this.getIntent();
        boolean fromNotification;
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        boolean startAutoPlay;
        if (savedInstanceState == null && !fromNotification) {
            startAutoPlay = true;
        } else {
            startAutoPlay = false;
        }

        autoPlayOnStart = startAutoPlay;
        // When the manager is idle, an expandable list is loaded from its saved file; otherwise
        // the playlist is built from resource arrays right away. While the manager is busy, its
        // result arrives later as a broadcast to the receiver registered in onStart.
        if (!Radio131543_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131543_track_types, R.array.Radio131543_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, a one-day maximum age passed to the
                // manager; 0 is passed instead when the track-info dialog is shown or being
                // restored.
                long maxAgeMillis = 1000L * 60L * 60L * 24L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable path: the playlist is built in place with automatic expand mode,
                // the stored shuffle mode, repeat OFF and the class name as its id.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.path = "Radio131543/radio_playlist_515084_504518_131543";
                PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio131543_track_files, R.array.Radio131543_track_titles, R.array.Radio131543_track_descriptions, R.array.Radio131543_track_types);
                trackBuilder.expandMode = ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the saved flags
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131543_track_types, R.array.Radio131543_track_files);
                refreshPending = playlistExpandable;
            }
            if (Radio131543_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Sets the text and tint colors of the player controls
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    /**
     * Keys written here must match the ones read in onCreate. The dialog's scroll offset is stored
     * only while track info is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds to the audio service once with the START action and player type 3, registers the three
     * local receivers, and then refreshes the controls. Each receiver is created only while its
     * field is null, so repeated starts do not register duplicates.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // serviceStarted is set before bindService so that a second onStart before
        // onServiceConnected does not bind again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.newjersey.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.newjersey.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.newjersey.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.newjersey.Radio131543.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels a running metadata lookup and drops the track it was for, and clears the service
     * reference so nothing calls the service after destruction.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the manager service to load Radio131543_playlist.json, passing the maximum age in
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131543.PlaylistManager.action.LOAD", null, this, Radio131543_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131543_playlist.json");
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Places an empty playlist shell (path, modes, id) in the manager's static slot, then sends
     * the resource array ids for files, titles, descriptions and types with a request to save
     * after expanding. The spinner stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131543.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131543_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Radio131543/radio_playlist_515084_504518_131543";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio131543_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131543_track_files);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131543_track_titles);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131543_track_descriptions);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131543_track_types);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131543_playlist.json");
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Play hands the playlist to the service and starts it at the current index. Prev and next go
     * through the service when it is playing this playlist; otherwise they move the local cursor
     * and redraw. Shuffle toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with
     * a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, track 0 is requested.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev) {
            // isPlayingThisPlaylist is true only with a non-null audioService, so the service
            // calls below are guarded.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio131543.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio131543.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Acts only when the service is bound and playing this playlist. The title is set only when
     * the title view has not been cached yet; onStop and playTrack clear that cache. A position of
     * -1 shows "0:00".
     */
    private void updatePlaybackUi() {
        if (audioService == null) return;
        if (!isPlayingThisPlaylist()) return;

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                String trackTitle = audioService.getNowPlayingText();
                setTrackTitle(trackTitle);
            }

            int currentPosition = audioService.getPosition();
            String timeText;
            if (currentPosition != -1) {
                timeText = TimeFormatter.format(currentPosition);
            } else {
                timeText = "0:00";
            }
            setTimeText(timeText);

            // Removing the callback before reposting keeps a single one-second progress loop
            // running instead of stacking copies.
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Aligns the given playlist with the one the service currently holds and hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Playlist.prepare() is called first. The service's playlist is then compared with the
        // activity's current playlist field, not with newPlaylist. When they differ and the
        // service playlist has a different identity from newPlaylist, the method returns early and
        // leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item matches the service's
                    // current item; otherwise newPlaylist is searched by item, then by uri.
                    // Example: service index 3 holds a different item than the current uri "x",
                    // and "x" sits at 5 in newPlaylist, so newPlaylist's index becomes 5. An
                    // invalid index is not applied.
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
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns false when there is no cache service or when the name is null or empty; otherwise it
     * checks the resolved cache path on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Creates the adapter on first use (this activity serving as all three listeners) or swaps the
     * playlist into the existing adapter, then scrolls to the listIndex saved by saveListState,
     * defaulting to 0.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131543);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without the service, onServiceConnected will handle auto-play
        if (playlist == null || audioService == null) return;
        // Auto-play starts a track only when the service is stopped or is paused on another
        // playlist. Example: service paused on this same playlist → nothing is started, but
        // autoPlayTrack is still reset to -1.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(autoPlayTrack);
            } else if (audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayOnStart) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(0);
            } else if (audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        } else {
            // With no auto-play request this returns early, which leaves autoPlayOnStart as it
            // was.
            return;
        }
        autoPlayOnStart = false;
    }

    /**
     * Saves an expandable playlist when the manager is not already saving or expanding, cancels
     * the sync task, unbinds, unregisters the receivers, stops the blinker and progress loop, and
     * drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio131543_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // unbindService is paired with the bindService calls in onStart and playTrack; both flags
        // are reset so the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Clearing the cached views makes updatePlaybackUi and setTrackTitle look them up again
        // after the activity returns.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position, player state and current track whenever the activity leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity hands over retained state across a configuration change; onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, the manager's saved status decides the next step: EXPANDED triggers a new
        // expansion, SAVED reloads the file with the one-day maximum age, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio131543_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    // Applies the text color (or the toolbar theme's one for -1) to the player controls
    private void applyThemeColors(int defaultTextColor) {
        // -1 means the text color comes from the toolbar theme, when one is set; without a theme,
        // textColor keeps its previous value. Any other value is used directly.
        if (defaultTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(Radio131543.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = defaultTextColor;
            }
        }
        else {
            textColor = defaultTextColor;
        }

        tintColor = textColor;

        // The tint color depends on the toolbar theme
        int toolbarTheme = ThemeUtils.getThemeResId(Radio131543.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // SRC_IN recolors the play, pause and stop icons with textColor while keeping their alpha
        // shape.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the header background unchanged; the text color is passed on even
        // when it is -1, in which case the theme default is used.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout headerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    private boolean canWriteSettings() {
        // From API 23, changing system sounds requires the user-granted write-settings permission;
        // earlier versions need no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the group and position, then asks the user for consent. Yes opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there. Any other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestData = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
                        final int REQUEST_WRITE_SETTINGS = 50;
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestData = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestData = -1;
            }
        };
        showConfirmDialog(message, yesClickListener, cancelListener);
    }

    /**
     * After the settings screen returns, a granted permission with a pending request continues to
     * the storage-permission step; a refusal clears the pending request. The parent implementation
     * is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        final int REQUEST_WRITE_SETTINGS = 50;
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestData != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestData);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestData = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the long-press menu for one row. The item id carries the position and the group
     * carries the action for onContextItemSelected. Invalid positions or a missing playlist
     * produce no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(GROUP_ID_MEDIA_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, checked by getHasPhone.
        if (ringtoneAllowed && getHasPhone()) {
            menu.add(GROUP_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(GROUP_ID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(GROUP_ID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Second permission step: external storage write access. With rationale, a dialog comes first;
     * otherwise permissions are requested directly, with the group id as request code. When access
     * is already granted, the sound is set at once and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int groupId, final int position) {
        this.pendingRequestCode = groupId;
        this.pendingRequestData = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio131543.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestData = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestData = -1;
                    }
                };
                showConfirmDialog(message, yesClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        } else {
            switch (groupId) {
                case GROUP_ID_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_ID_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ID_ALARM:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestData = -1;
        }
    }

    /**
     * The same click listener is attached to both buttons; it tells them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, yesClickListener)
                .setNegativeButton(android.R.string.no, yesClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The position comes from pendingRequestData stored before the request. The pending fields are
     * cleared after any result, including ones passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_ID_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestData, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_ID_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestData, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ID_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestData, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestData = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131543_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) return;
        playTrack(index);

        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * The playlist cursor is moved first, then the item is taken from the adapter at the same
     * index. The method returns quietly when no item is found or no service is bound. The play
     * intent carries TRACK_INDEX; when the service is not bound yet, the same intent is used to
     * bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem == null) return;
        if (audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached title view makes updatePlaybackUi set the title for the new track.
        trackTitleView = null;

        if (!serviceBound) {
            serviceStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A web stream
     * gets " " plus its uri appended. With no title the uri is used instead. A non-empty result is
     * wrapped in the listening_to string; with nothing to share it is empty.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only present fields go inside the parentheses. Example: title "Song" with only
                // album "B" gives "Song (B)"; artist "A" and year "1999" without an album give
                // "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String titleAndArtist = title + " (";
                    if (hasArtist) {
                        titleAndArtist = titleAndArtist + artist;
                        if (hasAlbum) {
                            titleAndArtist = titleAndArtist + ", " + album;
                            if (hasYear) {
                                titleAndArtist = titleAndArtist + ", " + year;
                            }
                        } else if (hasYear) {
                            titleAndArtist = titleAndArtist + ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleAndArtist = titleAndArtist + album;
                        if (hasYear) {
                            titleAndArtist = titleAndArtist + ", " + year;
                        }
                    } else if (hasYear) {
                        titleAndArtist = titleAndArtist + year;
                    }
                    titleAndArtist = titleAndArtist + ")";

                    title = titleAndArtist;
                }

                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackTitle = title;
            } else {
                // An item without a title falls back to its uri; with no uri either, the result
                // stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu; -1 means the item did not
     * come from that menu and goes to the parent. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case GROUP_ID_MEDIA_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        // pendingTrack must be set before showDialog, because onPrepareDialog for
                        // DIALOG_GETTING_INFO reads it to start the lookup.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            // Write-settings consent is obtained first when missing, and storage permission
            // follows in setRingtoneWithPermission.
            case GROUP_ID_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUP_ID_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_ID_RINGTONE, position);
                    }
                }
                break;

            case GROUP_ID_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUP_ID_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_ID_NOTIFICATION, position);
                    }
                }
                break;

            case GROUP_ID_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(GROUP_ID_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_ID_ALARM, position);
                    }
                }
                break;

            // An empty formatTrackTitle result is replaced by the app name; a missing playlist or
            // item shows an error toast instead of sharing.
            case GROUP_ID_SHARE: {
                Intent intent = null;
                if (shareAllowed) {
                    int errResId = 0;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = formatTrackTitle(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errResId = R.string.error_no_playlist;
                    }

                    if (errResId != 0) {
                        Toast.makeText(Radio131543.this, errResId, Toast.LENGTH_LONG).show();
                    }
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Downloads a non-live, downloadable track without playing it, either through the
            // bound cache service or through a DOWNLOAD start intent with AUTOPLAY false.
            case GROUP_ID_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Builds a PLAY intent for this track and wraps it, along with a playlist-load intent,
            // in PendingIntents that are handed to the cache download. Each PendingIntent gets its
            // own code from RequestCodes.next(), so the system does not match it to an earlier one
            // and reuse that.
            case GROUP_ID_AUTOPLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int REQUEST_AUTO_PLAY = RequestCodes.next();

                        String title = audioItem.title;
                        String prefix = Radio131543_PlaylistManager.getActionPrefix();
                        Intent intent = new Intent("com.fenvetor.newjersey.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", position);
                        intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.fenvetor.newjersey.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio131543_PlaylistManager.createLoadIntent(this, "Radio131543_playlist.json");
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, REQUEST_AUTO_PLAY, intent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            String eventName = getEventName();
                            String screenName = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or with a DELETE start intent
            // when the service is not bound.
            case GROUP_ID_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // This case needs the bound cache service and cancels the item's download through it.
            case GROUP_ID_DELETE_FORCED:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case GROUP_ID_PLAY:
            case GROUP_ID_PLAY_NOW: {
                playTrack(position);

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop apply only when the position is the service's current track on this
            // same playlist; other rows are ignored.
            case GROUP_ID_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case GROUP_ID_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track, playback is stopped and the saved progress reset to 0. Other
            // rows only have their progress reset, which requires the bound cache service.
            case GROUP_ID_RESET:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvetor.newjersey.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The PLAYLIST_MODE preference wins, then the playlist's own mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getPlaylistMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        ShuffleMode playlistMode = (storedMode != null) ? ShuffleMode.valueOf(storedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Applies the mode to both the local and the service playlist and persists it, so the next
     * load picks it up through getPlaylistMode.
     */
    private void setShuffleMode(ShuffleMode mode, String promptText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist cachedPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (cachedPlaylist != null) {
            cachedPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (promptText != null && promptText.length() > 0) {
            showToast(promptText);
        }
    }

    /**
     * REPEAT_MODE is persisted, yet the load, expand and build paths set repeat to OFF for each
     * new playlist.
     */
    private void setRepeatMode(RepeatMode mode, String promptText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (promptText != null && promptText.length() > 0) {
            showToast(promptText);
        }
    }

    /**
     * Stores the first fully visible row (-1 becomes 0) as listIndex, read back by
     * refreshPlaylistAdapter, along with the playlist's player state and current index.
     */
    private void saveListState() {
        if (layoutManager == null) return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is available; PHONE_TYPE_NONE means no cellular
     * radio.
     */
    private boolean getHasPhone() {
        boolean hasPhone = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * A single Toast is reused so that rapid toggles replace its text instead of queuing separate
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message == null || message.length() == 0) return;

        if (toast == null) {
            toast = Toast.makeText(Radio131543.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request starts the
     * service, since the save intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131543.PlaylistManager.action.SAVE", null, this, Radio131543_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131543_playlist.json");
        Radio131543_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When the refresh item is not ready yet, progressPending makes onCreateOptionsMenu expand it
     * later.
     */
    private void showRefreshProgress() {
        progressPending = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    AudioItem pendingTrack;
    /**
     * volatile, so a write from one thread is visible when another thread reads it.
     */
    volatile String lastFailedUrl;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Track info: each optional row (artist, album, year, stream stats, description) is hidden
        // when its value is null or empty and shown with the value otherwise. An empty title shows
        // track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }

            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    title.setText(getString(R.string.track_has_no_title));
                } else {
                    title.setText(trackInfoTitle);
                }
            }

            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position once the layout is done
                    final ScrollView scrollview = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
                    // The scroll is posted so it runs after layout, when the restored offset can
                    // be applied.
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // Getting info: the lookup matching the pending item's kind is started, and the
            // progress dialog stays up until showTrackInfo removes it. With no pending item, a
            // runnable is posted and nothing is started.
            final AudioItem item = pendingTrack;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Radio131543$18(this));
                }
                return;
            }

            // A live stream whose uri differs from lastFailedUrl is queried with StreamInfoTask;
            // one equal to lastFailedUrl skips the query and shows empty stream info at once.
            if (item.type.isLiveStream()) {
                if (isNewFailedUrl(item.uri)) {
                    pendingTrack = item;
                    Radio131543$15 streamCallback = new Radio131543$15(this, item);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                    metadataTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, StreamInfo.empty());
                }
            } else {
                pendingTrack = item;

                Radio131543$16 callback = new Radio131543$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    metadataTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path;
                        // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a
                        // null or empty folder opens "a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + uri;
                        } else {
                            path = uri;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        metadataTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Radio131543$17(this, item));
                        }
                    }
                } else {
                    MetadataTask urlMetadataTask = new MetadataTask(callback);
                    metadataTask = urlMetadataTask;
                    urlMetadataTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    private boolean isNewFailedUrl(String url) {
        // Example: with lastFailedUrl null, any non-null url returns true; a null url returns
        // false.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Clears the running task, then on the handler's thread closes the progress dialog, fills the
     * info fields and opens the track-info dialog with scroll reset to 0. Empty info is detected
     * by identity with StreamInfo.empty().
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);

                            if (info == null || info == StreamInfo.empty()) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            } else {
                                String eol = System.getProperty("line.separator");
                                if (info.getSongTitle().length() > 0) {
                                    // A song title from the stream is placed below the item title,
                                    // separated by a blank line.
                                    trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                // A non-zero status reads as online. The block lists status,
                                // current and unique listeners, peak, maximum and bitrate, one per
                                // line.
                                trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                            }
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            isNewFailedUrl(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Requires mounted external storage and a valid item. Live streams are refused, and a ringtone
     * cannot be set on a device without a phone; otherwise SetRingtoneService receives the item,
     * folder and type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String errMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(Radio131543.this, errMessage, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        int errResId = 0;
        if (playlist != null) {
            audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
            if (audioItem == null) {
                errResId = R.string.error_could_not_get_selected_item;
            }
        } else {
            errResId = R.string.error_no_playlist;
        }
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                String errMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
                Toast.makeText(Radio131543.this, errMessage, Toast.LENGTH_LONG).show();
            } else {
                boolean hasPhone = getHasPhone();
                if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio131543.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneIntent = new Intent(Radio131543.this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
            }
        } else {
            Toast.makeText(Radio131543.this, errResId, Toast.LENGTH_LONG).show();
        }
    }

    TrackInfoTask metadataTask;
    /**
     * statusText is updated even when the view is missing, so the text survives in saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            // Inflates the view that onPrepareDialog fills; OK or cancel clears showingTrackInfo
            // so a recreated activity does not reopen the dialog.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(Radio131543.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio131543.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                Dialog dialog = builder.create();
                return dialog;
            }

            case DIALOG_GETTING_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the dialog
                // so it is rebuilt next time.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progress;
            }
            default: {
            }
        }

        return super.onCreateDialog(dialogId);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this playlist; in every other case the play
        // button shows instead.
        boolean hasServiceAndIsPlaying = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            hasServiceAndIsPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasServiceAndIsPlaying) {
                playButton.setVisibility(ImageButton.GONE);
            } else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasServiceAndIsPlaying) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Updates position text (and the seek bar when present) and reposts itself after 1000 ms on
     * the seek bar or time view while the service keeps playing, so pausing or stopping ends the
     * loop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                String timeString;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeString = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(currentPosition);
                    timeString = "0:00";
                }
                setTimeText(timeString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int currentPosition = audioService.getPosition();
                String timeString;
                if (currentPosition != -1) {
                    timeString = TimeFormatter.format(currentPosition);
                } else {
                    timeString = "0:00";
                }
                setTimeText(timeString);

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    {
        // The instance initializer builds both connections and the blinker before any lifecycle
        // callback can use them.
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // serviceReference.get() may yield null; the checks below cover that case.
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;

                updatePlaybackUi();
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service receives this playlist. One with the same identity is
                    // adopted instead, so the activity, adapter and service share one instance
                    // with its index and state.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Example: service paused on another screen's playlist → canAutoPlay is true,
                    // so autoPlayTrack or track 0 starts; paused on this playlist → false, but the
                    // flags are still cleared.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                cacheService = (AudioCacheService) binder.serviceReference.get();
                cacheServiceBound = true;
                // Selects audio_cache.dat and then passes this screen's Radio131543_cache.dat to
                // mergeAndDelete.
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeAndDelete("Radio131543_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                cacheObserver = null;
            }
        };
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    // blinkVisible flips on each tick, so the time text alternates between visible
                    // and invisible.
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

}
