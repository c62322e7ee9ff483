/*
 * Runs one radio screen on top of AndromoActivity. onStart binds to AudioService and registers
 * three local broadcast receivers, and onStop undoes both; onStop also saves an expandable
 * playlist and cancels the cache task. The playlist comes straight from the Radio131555 resource
 * arrays or, when Playlist.isExpandable says so, from a load or expand request to
 * Radio131555_PlaylistManager; PlaylistManagerReceiver picks up the result from the manager's
 * static current playlist. Button taps and context-menu picks become play, pause, stop, next or
 * previous Intents sent through startService. The service's state, position and title broadcasts
 * then drive the buttons, seek bar and labels, while track-info lookups run as background tasks
 * behind a progress dialog and end in the track-info dialog.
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
 * Screen for one radio playlist: lists the tracks, drives the shared AudioService and
 * AudioCacheService, and keeps the playlist file current through Radio131555_PlaylistManager. The
 * service may be playing another screen's playlist, so playback UI updates first check
 * isPlayingThisPlaylist().
 */
public class Radio131555 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean flagEnabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the five AudioService actions and unregistered in onStop, so views
     * change only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // This test comes before the action switch, so errors and title changes are dropped
            // too. That happens when audioService or playlist is null, or when the service's
            // playlist is not the same as this one.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {

                String sState = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
                intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that isn't a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so senders must put an exact constant name. States without a case here still
                // reach the row redraw below.
                switch (AudioService.PlaybackState.valueOf(sState)) {
                    case Preparing:
                        // While preparing, the title comes from the service and the pause button
                        // already shows, because updatePlayButtons gets true. Any pause blinking
                        // is stopped so the time label stays visible at 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls the seek bar reference, so it is looked up again here
                        // before it is reset.
                        if (progressBar == null) {
                            progressBar = (SeekBar) Radio131555.this.findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it isn't already the no_track text, so
                        // that placeholder stays after a stop; a null statusText leaves the label
                        // alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi re-posts the one-second progressUpdater while the
                        // service plays with a current track, so the time keeps moving between
                        // POSITION_CHANGED broadcasts.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();              // If playing, stop blinking and show time
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time. Preparing,
                    // Stopped and Playing stop the blinking again, as does onStop.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();        // If paused, start blinking the time
                        }
                        break;
                }
                // Redraw the list to reflect the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {

                // SEEK_POSITION is in milliseconds and goes into the seek bar unchanged, so the
                // bar's maximum has to use the same unit. With no seek bar, which onStop nulls and
                // only a Stopped broadcast finds again, only the time label changes.
                if (progressBar != null) {

                    int pos = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);    // msec
                    progressBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));

                } else {
                    int pos = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);    // msec
                    setTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is replaced by an
                // empty title when the service is stopped and the label isn't already no_track, so
                // a stopped player shows a blank title instead of the broadcast text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {

                // A missing ERROR_MESSAGE leaves the title as it was. Otherwise the message
                // replaces it and, through setTrackTitle, also lands in statusText, which is saved
                // with the instance state.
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
     * Handles results of the load, expand and save requests sent to Radio131555_PlaylistManager.
     * The resulting playlist is read from the manager's static current playlist, not from the
     * Intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // playRequested is worked out before playlist is replaced, so it compares the
            // service's list with the old one. It is true when the service is bound and either has
            // no playlist or holds the same one as this screen.
            if ("com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playRequested = ((audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                        ? true : false;

                // Repeat is forced to OFF and shuffle comes from the stored PLAYLIST_MODE,
                // overriding whatever modes the manager's playlist carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null current playlist means the manager had nothing to hand over; the
                // broadcast then changes nothing on screen.
                Playlist currentPlaylist = Radio131555_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the list refresh, so the service's current
                    // index is already copied onto the new object when the adapter draws it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Sends a SAVE request right after the load; savePlaylist first makes this
                    // list the manager's current playlist, and the PLAYLIST_SAVED reply is not
                    // acted on.
                    savePlaylist();

                    // When playRequested, the service is pointed at the new object with player
                    // type 3, the same value onStart sends as the PLAYER_TYPE extra.
                    if (playRequested) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Starts the pause blink from the service's present state, without waiting for
                    // a STATE_CHANGED broadcast about this list.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();        // If paused, start blinking the time
                            }
                        }
                    }
                }

            } else if ("com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A NOT_LOADED reply falls back to an expand request; its PLAYLIST_EXPANDED reply,
                // handled just below, installs the list.
                expandPlaylist();

            } else if ("com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED, but nothing is saved here, because expandPlaylist
                // asks the manager to save after expanding, and the pause blink is not restarted.
                boolean playRequested = ((audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                        ? true : false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio131555_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playRequested) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner stops whether or not the manager returned a playlist.
                stopRefreshProgress();

            } else if ("com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.ERROR".equals(action)) {

                // STATUS holds a PlaylistStatus name, and valueOf throws on anything else. Only
                // ERROR_EXPANDING stops the spinner, because expandPlaylist is the only request
                // here that starts it.
                String sStatus = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Background pass that reconciles the cache service's records for this playlist with the files
     * on disk and, when the audio service is known, with the track being played. It returns
     * whether any record changed, so onPostExecute redraws the rows only then. The activity field
     * must be set before execute, because doInBackground reads it without a null check.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Radio131555 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean anyChanged = false;

            // With no playlist or no cache service there is nothing to reconcile, and the task
            // returns false.
            if (activity.playlist != null && activity.cacheService != null) {

                // Both flags are read once per run. useCache false makes every cached file count
                // as missing, and downloadOnWifi decides whether QUEUED items are queued again.
                final boolean useCache = NetworkState.isStorageAvailable();
                final boolean downloadOnWifi = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {

                    // Have some service state info to factor in

                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty() rather
                    // than the service's item, and currentPlaylist false already keeps the
                    // playing-state updates below from running.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // cancel(true) from onStop ends the loop early; records changed before that
                    // point stay changed.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uriString = item.uri;
                        boolean itemPlaying = item.isSameAs(currentItem);

                        // Only URIs the cache service already knows get the disk checks; unknown
                        // tracks are left alone except for the playing-state update further down.
                        if (activity.cacheService.isKnown(uriString)) {

                            CacheItem cacheItem = activity.cacheService.getItem(uriString);
                            // A record flagged downloaded whose file is missing, or that has no
                            // file name, or is checked while storage is unavailable, is set back
                            // to not downloaded.
                            if (cacheItem.downloaded) {

                                boolean found = useCache && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!found) {
                                    activity.cacheService.setDownloaded(uriString, false);
                                    anyChanged = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // The state says DOWNLOADED but the flag doesn't. An existing file
                                // sets the flag, otherwise the state drops to NONE, and either way
                                // the row counts as changed.
                                boolean found = useCache && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (found) {
                                    activity.cacheService.setDownloaded(uriString, true);
                                } else {
                                    activity.cacheService.onItemStatusChanged(uriString, CacheItem.CacheState.NONE);
                                }
                                anyChanged = true;
                            }

                            // Example: a QUEUED, downloadable, non-live item is queued again only
                            // when downloads are allowed. A PLAYING or STREAMING row that isn't
                            // the service's current track on this playlist is set back to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Update the download state, which might change downloads
                            if (downloadOnWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !itemPlaying)) {
                                activity.cacheService.onItemStatusChanged(uriString, CacheItem.CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }

                        // The service's current item on this list gets its live state, STREAMING
                        // or PLAYING while playing and PAUSED while paused; a stopped current item
                        // is left as it was. This also runs for URIs the cache doesn't know.
                        if (currentPlaylist && itemPlaying) {

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.onItemStatusChanged(uriString, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.onItemStatusChanged(uriString, CacheItem.CacheState.PLAYING);
                                }
                                anyChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.onItemStatusChanged(uriString, CacheItem.CacheState.PAUSED);
                                anyChanged = true;
                            }
                        }
                    }

                } else {

                    // No service state info to factor in

                    int trackCount = activity.playlist.size();
                    // Without a bound audio service only the disk checks run; nothing is queued
                    // and no playing state is touched.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uriString = item.uri;

                        if (activity.cacheService.isKnown(uriString)) {

                            CacheItem cacheItem = activity.cacheService.getItem(uriString);
                            if (cacheItem.downloaded) {

                                boolean found = useCache && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!found) {
                                    activity.cacheService.setDownloaded(uriString, false);
                                    anyChanged = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean found = useCache && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (found) {
                                    activity.cacheService.setDownloaded(uriString, true);
                                } else {
                                    activity.cacheService.onItemStatusChanged(uriString, CacheItem.CacheState.NONE);
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back to
            // Boolean.
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean anyChanged = (Boolean) result;

            // The rows are redrawn only when a record changed and the list view still exists.
            if (!isCancelled() && anyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Called by an items menu
    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. playTrackAt sets
        // the playlist's current index before it finds out whether the adapter has an item at that
        // position.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry picks the action in onContextItemSelected and the item id carries
     * the track position, so both methods must agree on the group numbers: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasCellular, which is true when there is no
            // TelephonyManager or its phone type isn't PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * isNewHtml compares a live stream's uri with this value. When they are equal the stream
     * lookup is skipped and empty stream info is shown. Saved and restored under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;
    /**
     * Age limit in days; loadPlaylist gets 1000*60*60*24*1 = 86,400,000 ms, which still fits in an
     * int.
     */
    private static final int MIN_REFRESH_DAYS = 1;

    /**
     * The trackInfo fields hold what the track-info dialog shows and survive recreation through
     * onSaveInstanceState. showTrackInfo sets showingTrackInfo, and the dialog's OK button or a
     * cancel clears it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The running lookup task. onDestroy or cancelling the progress dialog cancels it, and
     * showTrackInfo and clearTrackInfo drop it.
     */
    TrackInfoTask currentTask;
    /**
     * Track whose info is being fetched. onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads it,
     * so it must be set before showDialog; it is saved as a Parcelable under GettingTrackInfo.
     */
    AudioItem pendingItem;

    /**
     * Ids for showDialog and onCreateDialog; any other id is passed to super.onCreateDialog, so
     * these two must not collide with ids the superclass handles.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone change.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; it stays null until the
     * bind completes, so callers check it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The list this screen shows. It is replaced by the manager's playlist on LOADED or EXPANDED,
     * and by the service's own object in onServiceConnected when both are the same list, after
     * which screen and service share one object.
     */
    private Playlist playlist;

    private CacheSession cacheSync;
    private PlaylistCacheTask playlistTask;
    private boolean cacheBound;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not set yet; onCreate fills it from AppUtils.getAppId, and it is passed to
     * AppUtils.getAppName for the share text.
     */
    int brandColor = -1;
    private Toast toast = null;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int textColor = 0xDFFFFFFF;

    /**
     * A ringtone change waiting on a permission: the menu group (1, 2 or 3) and the track
     * position. -1 in both means none, and every outcome of the permission dialogs resets them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * These flags decide which context-menu entries are offered, and onContextItemSelected checks
     * them again when an entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share action.
     */
    private boolean shareMenuEnabled = true;

    /**
     * bindRequested stops onStart from binding a second time before the connection arrives; onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Toggled on every blink tick to alternate the time label between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Built in a field initializer while the activity is created on the main thread, so posted
     * Runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * autoPlayPending asks for track 0 on a fresh launch that is neither restored nor from a
     * notification. autoPlayIndex, from the AutoPlayTrack extra, asks for a given track and wins.
     * Whichever of refreshList and onServiceConnected first has both a playlist and the service
     * uses them up.
     */
    private boolean autoPlayPending;
    private int autoPlayIndex = -1;

    /**
     * True when Playlist.isExpandable says the resource arrays need expanding. It chooses between
     * the manager's load and expand path and building the list directly, and it decides whether
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle; it is saved and restored and compared with no_track by
     * the state handlers.
     */
    private String statusText;

    /**
     * Set in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The service comes from the binder's serviceReference, so this cast works only for an
            // in-process ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is synced on connect, because state broadcasts sent before the bind were not
            // received by this screen.
            updatePlaybackUi();

            // Show the correct play state, since no service state broadcasts may come in
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();        // If paused, start blinking the time
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A missing or empty service playlist is replaced by ours without auto-start.
                    // A service that already holds the same list keeps its object, and this screen
                    // and its adapter switch over to it; a different list is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Set the service playlist to ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Use the service playlist, so we will stay in sync
                            playlist = servicePlaylist;
                            // Reset the player type
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            // Set the new playlist
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A requested track index wins over the plain auto-play of track 0; both flags
                    // are cleared so it plays only once. As in refreshList, auto-play runs only when
                    // the service is stopped, or paused on another playlist.
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean canAutoPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !sameList);
                    // Example: launched with AutoPlayTrack 3 while the service is paused on
                    // another list, track 3 starts. If the service is playing anything, nothing
                    // starts, but both requests are still cleared.
                    if (autoPlayIndex >= 0) {
                        if (canAutoPlay) {
                            playTrackAt(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Selects the shared audio_cache.dat first, then passes this screen's
            // Radio131555_cache.dat to mergeAndDelete.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio131555_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // cacheSync is dropped together with the connection.
            cacheBound = false;
            cacheSync = null;
        }
    };

    /**
     * Each tick flips the time label between VISIBLE and INVISIBLE. A tick may leave the label
     * hidden, so every place that calls stop sets it VISIBLE again right after.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Action Bar
    private MenuItem refreshMenuItem;
    /**
     * needRefresh keeps the refresh action in the menu. refreshPending remembers a spinner start
     * asked for before that menu item existed, and onCreateOptionsMenu replays it.
     */
    private boolean refreshPending;
    private boolean needRefresh;

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared static parentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131555_activity_title);
    }

    /**
     * Returns "radio_event", which is "Radio" in lower case followed by "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters here: the control buttons and the RecyclerView with its layout manager
        // are set up before any playlist is built, because refreshList needs recyclerView and
        // layoutManager.
        super.onCreate(savedInstanceState);

        // Use a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title for display in the Toolbar
        int titleResId = R.string.Radio131555_activity_title;
        setToolbarTitle(titleResId);

        // The stub is swapped for radio_controls with NO_ID as the inflated id, so the inflated
        // root keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Configure the inflater
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // Inflate and configure the layout
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only while its field is null; updatePlayButtons repeats the
        // same lazy lookup for play and pause.
        if (playButton == null) {
            playButton = (ImageButton) Radio131555.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) Radio131555.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) Radio131555.this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandColor == -1) {
            brandColor = AppUtils.getAppId(this);
        }

        // restored marks a rebuild that was showing or fetching track info. Such a rebuild passes
        // maxAge 0 to loadPlaylist instead of the one-day value.
        boolean restored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                restored = true;
            }
            // LastBad7Html is also the key onSaveInstanceState writes, and the two must match.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restored = true;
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
                // Puts the saved title back before any playback state arrives.
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Plain auto-play happens only on a fresh start that didn't come from a notification; a
        // restored instance or a notification tap doesn't start track 0.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading or expanding, no new request goes out; the list is
        // filled by its reply broadcast, received through the receiver that onStart registers.
        if (Radio131555_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Check to see if playlist is expandable while we are waiting
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio131555_track_types,
                        R.array.Radio131555_track_files);
                // needRefresh decides whether onCreateOptionsMenu keeps the refresh item.
                needRefresh = playlistExpandable;
            }
            if (Radio131555_PlaylistManager.isExpanding(this)) {
                // Can start progress spinner right away
                startRefreshProgress();
            }
        } else {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131555_track_types,
                    R.array.Radio131555_track_files);

            if (playlistExpandable) {

                needRefresh = true;

                // Example: a fresh launch passes 86,400,000 ms to loadPlaylist, and a restored one
                // passes 0.
                long maxAge = 0;
                if (!showingTrackInfo && !restored) {
                    // If not restored, then check for expired playlist
                    maxAge = (1000 * 60 * 60 * 24 * MIN_REFRESH_DAYS); // days
                }
                loadPlaylist(maxAge);

            } else {

                // Non-expandable arrays become the playlist right here, with the same path, id,
                // expand mode and modes that expandPlaylist gives the manager; nothing is sent to
                // the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio131555/radio_playlist_515084_504518_131555";
                builder = builder.addTracks(this,
                        R.array.Radio131555_track_files,
                        R.array.Radio131555_track_titles,
                        R.array.Radio131555_track_descriptions,
                        R.array.Radio131555_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                // Set up the list row adapter
                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy() {

        // Cancels any track-info lookup still running and drops its item; the service reference
        // goes as well, since onStop has already unbound.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Coming back to a stopped screen re-syncs an expandable playlist from the manager's
        // stored status. EXPANDED asks for a new expand, SAVED reloads with the one-day limit, and
        // any other status does nothing.
        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus playlistStatus = Radio131555_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = (1000 * 60 * 60 * 24 * MIN_REFRESH_DAYS); // days
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the key is left
        // out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind Intent carries the START action and PLAYER_TYPE 3, and BIND_AUTO_CREATE creates
        // the service if it isn't running.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            Intent intent = new Intent("com.fenvetor.newjersey.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register BroadcastReceivers
        IntentFilter filter;

        // Each receiver is registered only when onStop has cleared its field, so a repeated
        // onStart doesn't register it twice.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.newjersey.Radio131555.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes from a service that is already connected; a new bind refreshes again in
        // onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on stop unless the manager reports that it is already
        // saving or expanding.
        if (playlistExpandable && !Radio131555_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }

        // Unbinding also when only bindRequested is set covers a bind whose connection hasn't
        // arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            // Stops the once-a-second position polling queued on the time label.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes setTrackTitle and the state handlers look them up again
        // after a restart.
        trackTitleView = null;
        progressBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Every pause stores the list's scroll position and the playlist's state and current
        // track.
        savePosition();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Remembers that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {

            // Play hands this playlist to the service and sends its current index in the Intent,
            // so the service starts at whichever row is current; a null playlist sends index 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", playIndex);
                intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            // Pause and stop only send their Intents once the service is bound.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            // While the service plays this list, the service moves between tracks. Otherwise only
            // the playlist's own current index moves, and the rows are redrawn to show it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Shuffle toggles between SEQUENTIAL and SHUFFLE according to the stored preference,
            // not the playlist's own field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
            // when there is no playlist or mode.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null) {
                repeatMode = playlist.repeatMode;
            }
            switch (repeatMode) {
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
    public boolean onContextItemSelected(MenuItem menuItem) {

        Intent intent;
        AudioItem item;

        // The item id is the track position set by onCreateTrackContextMenu, and -1 goes to the
        // superclass; the group id picks the action.
        int listIndex = menuItem.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {

            // The ringtone-type entries run at once when system settings are writable. Otherwise
            // the write-settings permission is requested first, with the type and position kept
            // pending.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, listIndex);
                    } else {
                        requestWriteSettings(1, listIndex);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, listIndex);
                    } else {
                        requestWriteSettings(2, listIndex);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, listIndex);
                    } else {
                        requestWriteSettings(3, listIndex);
                    }
                }
                return true;
            case 4:
                // Shares the track label, or the listening_to text with the app name when the
                // label is empty; no playlist or no item shows an error toast instead.
                if (shareEnabled) {

                    intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(listIndex);
                        if (item != null) {
                            String message = buildTrackLabel(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, brandColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {

                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Stores the track and opens the progress dialog; onPrepareDialog then starts the
            // lookup for pendingItem.
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(listIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Downloads a non-live track with autoplay. The PendingIntent fires PLAY with the
            // track index, the playlist id and a nested PendingIntent that reloads
            // Radio131555_playlist.json. Each gets its own RequestCodes.next() code, because
            // extras don't count in Intent matching, so a later download would otherwise reuse an
            // earlier PendingIntent.
            case 11:
                if (playlist != null) {

                    item = playlist.getItem(listIndex);
                    if (item != null && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {

                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String itemTitle = item.title;

                            Intent actionIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY",
                                    null, this, AudioService.class);
                            actionIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", listIndex);
                            actionIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                actionIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            actionIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio131555_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                actionIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Radio131555_PlaylistManager.createLoadIntent(
                                    this, "Radio131555_playlist.json");
                            int playlistRequestCode =
                                    RequestCodes.next();
                            actionIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, playlistRequestCode,
                                            loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, actionIntent, 0);

                            if (pendingIntent != null) {
                                // Without a cache service connection, the same request goes out as
                                // a DOWNLOAD Intent to AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(
                                            item.uri,
                                            false,
                                            true,  // autoplay
                                            pendingIntent);
                                } else {
                                    intent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            // Queues a non-live downloadable track without autoplay, through the service when it
            // is connected or else with a DOWNLOAD Intent.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(listIndex);
                    if (item != null && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(
                                        item.uri);
                            } else {
                                intent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", item.uri);
                                intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
            // Cancelling needs a connected cache service; without one this entry does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(listIndex);
                    if (item != null) {
                        cacheService.cancelDownload(
                                item.uri);
                    }
                }
                return true;
            // Both groups play the chosen row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(listIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the chosen row is the current track of the service's
            // playlist; any other row does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean itemPlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(listIndex));
                    if (itemPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean itemPlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(listIndex));
                    if (itemPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Resets the saved progress of the row to 0, stopping playback first when it is the
            // current track. Without a cache service only that stop happens, yet the rows are
            // still redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean itemPlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(listIndex));
                    boolean anyChanged = false;
                    if (itemPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(listIndex),
                                    0);
                        }
                        anyChanged = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(listIndex),
                                    0);
                            anyChanged = true;
                        }
                    }
                    if (anyChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, through the service when it is connected or else with a
            // DELETE Intent.
            case 19:

                if (playlist != null) {
                    item = playlist.getItem(listIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(
                                    item.uri);
                        } else {
                            intent = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the write-settings screen: a granted permission resumes the pending ringtone
        // step, which may still ask for storage permission, and a refusal drops it.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setRingtoneAfterPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Fills the track-info dialog each time it is shown. Artist, album, year, stream status
        // and description each show their heading, line and text only when non-empty, and
        // otherwise all three are GONE.
        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View headingArtist = trackInfoView.findViewById(R.id.artist_heading);
                View lineArtist = trackInfoView.findViewById(R.id.artist_line);
                TextView textArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingArtist != null) {
                        headingArtist.setVisibility(View.VISIBLE);
                    }
                    if (lineArtist != null) {
                        lineArtist.setVisibility(View.VISIBLE);
                    }
                    if (textArtist != null) {
                        textArtist.setText(trackInfoArtist);
                        textArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingArtist != null) {
                        headingArtist.setVisibility(View.GONE);
                    }
                    if (lineArtist != null) {
                        lineArtist.setVisibility(View.GONE);
                    }
                    if (textArtist != null) {
                        textArtist.setVisibility(View.GONE);
                    }
                }

                View headingAlbum = trackInfoView.findViewById(R.id.album_heading);
                View lineAlbum = trackInfoView.findViewById(R.id.album_line);
                TextView textAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingAlbum != null) {
                        headingAlbum.setVisibility(View.VISIBLE);
                    }
                    if (lineAlbum != null) {
                        lineAlbum.setVisibility(View.VISIBLE);
                    }
                    if (textAlbum != null) {
                        textAlbum.setText(trackInfoAlbum);
                        textAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingAlbum != null) {
                        headingAlbum.setVisibility(View.GONE);
                    }
                    if (lineAlbum != null) {
                        lineAlbum.setVisibility(View.GONE);
                    }
                    if (textAlbum != null) {
                        textAlbum.setVisibility(View.GONE);
                    }
                }

                View headingYear = trackInfoView.findViewById(R.id.year_heading);
                View lineYear = trackInfoView.findViewById(R.id.year_line);
                TextView textYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingYear != null) {
                        headingYear.setVisibility(View.VISIBLE);
                    }
                    if (lineYear != null) {
                        lineYear.setVisibility(View.VISIBLE);
                    }
                    if (textYear != null) {
                        textYear.setText(trackInfoYear);
                        textYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingYear != null) {
                        headingYear.setVisibility(View.GONE);
                    }
                    if (lineYear != null) {
                        lineYear.setVisibility(View.GONE);
                    }
                    if (textYear != null) {
                        textYear.setVisibility(View.GONE);
                    }
                }

                View headingShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingShoutcast != null) {
                        headingShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (lineShoutcast != null) {
                        lineShoutcast.setVisibility(View.VISIBLE);
                    }
                    if (textShoutcast != null) {
                        textShoutcast.setText(trackInfoShoutcast);
                        textShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingShoutcast != null) {
                        headingShoutcast.setVisibility(View.GONE);
                    }
                    if (lineShoutcast != null) {
                        lineShoutcast.setVisibility(View.GONE);
                    }
                    if (textShoutcast != null) {
                        textShoutcast.setVisibility(View.GONE);
                    }
                }

                View headingDescription = trackInfoView.findViewById(R.id.description_heading);
                View lineDescription = trackInfoView.findViewById(R.id.description_line);
                TextView textDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingDescription != null) {
                        headingDescription.setVisibility(View.VISIBLE);
                    }
                    if (lineDescription != null) {
                        lineDescription.setVisibility(View.VISIBLE);
                    }
                    if (textDescription != null) {
                        textDescription.setText(trackInfoDescription);
                        textDescription.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; it restores the trackInfoScrollY kept across recreation.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingDescription != null) {
                        headingDescription.setVisibility(View.GONE);
                    }
                    if (lineDescription != null) {
                        lineDescription.setVisibility(View.GONE);
                    }
                    if (textDescription != null) {
                        textDescription.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Starts the lookup for pendingItem. Live streams use StreamInfoTask unless their uri
            // equals lastBadHtml, assets use AssetInfoTask on the file opened from the playlist
            // folder, and other tracks use MetadataTask.
            final AudioItem track = pendingItem;

            if (track != null) {

                if (track.type.isLiveStream()) {

                    if (isNewHtml(track.uri)) {

                        pendingItem = track;

                        StreamInfoTask.Callback callback = new Radio131555StreamInfoCallback(this, track);

                        StreamInfoTask task = new StreamInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, StreamInfo.empty());
                    }
                } else {

                    pendingItem = track;

                    TrackInfoListener callback = new Radio131555TrackInfoListener(this, track);

                    if (track.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;

                        try {
                            String songName = track.uri;
                            String subFolder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the uri as it is.
                            if (subFolder != null && !"".equals(subFolder)) {
                                songName = subFolder + "/" + songName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(songName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            // The dialogs change on a later handler turn rather than inside
                            // onPrepareDialog, which runs while that dialog is being shown.
                            if (handler != null) {
                                handler.post(new Radio131555ShowTrackInfoRunnable(this, track));
                            }
                        }

                    } else {

                        MetadataTask task = new MetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With no pending track, an error runnable is posted, for the same next-turn
                // reason as above.
                if (handler != null) {
                    handler.post(new Radio131555ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and a spinner asked for before
        // the menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {

            // Refresh saves the scroll position and asks the manager for a new expand, which also
            // saves the result.
            case R.id.refresh:

                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // With a current service track the message is listening_to with the now-playing text,
            // plus the uri for a shareable item. Otherwise it is the label of this playlist's
            // current item, and an empty result falls back to the app name.
            case R.id.share:

                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.isShareable()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + trackInfo.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, brandColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on: // fall thru
            // The shuffle items leave handled false, so the superclass still sees them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = (item.getItemId() == R.id.shuffle_mode_on ?
                        Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Unhandled items go to the superclass, and its false result is returned.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved as listIndex, or 0 when none is, and
            // refreshList scrolls back to it. These go to the activity's own preferences, not the
            // AudioActivity file.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before onPause returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * A named file, unlike getPreferences, so any code that opens the same name sees PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.fenvetor.newjersey.AudioActivity";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        // The stored name wins. Without one the mode comes from the playlist, then the service,
        // then SEQUENTIAL. valueOf throws when the stored name isn't a ShuffleMode constant.
        Playlist.ShuffleMode mode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Sets the mode on both this playlist and the service's playlist, which may be the same
        // object, and stores it, so a later load or expand picks it up through getPlaylistMode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service and to this playlist, and its name is stored under
        // REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            // One Toast is reused, so a new message replaces the text on screen instead of queuing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(Radio131555.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the accent color to the playback controls; -1 takes it from the toolbar theme.
     *
     * @param color
     */
    private void applyToolbarColor(int color) {

        // With -1 the accent becomes the toolbar theme's text colour, and keeps the field's value
        // when no theme is set. textColor then gets the theme's tint of that accent.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(Radio131555.this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio131555.this, themeId));
            }
        } else {
            accentColor = color;
        }
        textColor = accentColor;
        int themeId = ThemeUtils.getThemeResId(Radio131555.this, R.attr.toolbar_theme);
        if (themeId != 0) {
            textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(Radio131555.this, themeId), accentColor);
        }

        // Modify the play/pause buttons
        ImageView imageView =
                (ImageView) findViewById(R.id.play);
        // Play, pause and stop icons are tinted with SRC_IN, and the title and time labels take
        // the accent colour as text colour.
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView =
                (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        // Set color of status line
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Use this to capture the toolbar color for later use
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {

        // A toolbar colour of -1 leaves the controls' background as it is. The accent is passed
        // on, and -1 there makes applyToolbarColor fall back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(accentColor);
    }

    private void startRefreshProgress() {
        // With the menu item present the action view expands at once. Without it refreshPending is
        // set, so onCreateOptionsMenu starts the spinner later.
        boolean started = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            started = true;
        }
        refreshPending = !started;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void refreshList() {

        // The adapter is created on the first call and afterwards only given the new playlist,
        // keeping its listeners.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            // Set up the playlist adapter
            PlaylistAdapter.ItemClickListener itemlistener = this;
            PlaylistAdapter.ContextMenuListener menulistener = this;
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    itemlistener,
                    menulistener,
                    playlist,
                    R.layout.audio_list_row_radio131555);
            recyclerView.setAdapter(adapter);

        } else {
            // Set the new playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row that savePosition stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any pending auto-play
        if (playlist != null && audioService != null) {
            // Auto-play runs here only when both a playlist and the service exist; otherwise the
            // requests wait for onServiceConnected. A requested index is cleared even when nothing
            // plays, and plain auto-play is cleared after its check.
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:

                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // the dialog's views; OK and cancel both clear showingTrackInfo.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();

                break;

            case DIALOG_GETTING_TRACK_INFO:

                // Cancelling the progress dialog cancels the task and removes the dialog, so a
                // later request builds a new one; with no task running the dialog is only
                // dismissed.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    private String getRingtoneTypeLabel(int ringtoneType) {

        int resId;

        // Takes the RINGTONE_TYPE values 1, 2 and 4 that startSetRingtone receives, not the menu
        // groups 1 to 3; any other value throws.
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private boolean hasCellular() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager returns true.
        return telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettings(final int ringtoneType, final int index) {

        // The request is stored before the explanation dialog opens. Yes opens the system
        // write-settings page for this package, No or cancel clears the request, and
        // onActivityResult resumes it.
        pendingType = ringtoneType;
        pendingIndex = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:

                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingType = -1;
                pendingIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    // The menu group (1, 2 or 3) doubles as the permission request code
    private void setRingtoneAfterPermission(int ringtoneType, int index) {

        pendingType = ringtoneType;
        pendingIndex = index;

        // Storage write permission is the second gate. When it is held, the menu group is mapped
        // to a ringtone type (3 becomes 4) and the pending values are cleared; when it isn't, they
        // stay for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // After the rationale dialog, Yes requests the permission with pendingType as the
                // request code, and No or cancel drop the request.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                ActivityCompat.requestPermissions(Radio131555.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, onClickListener, onCancelListener);

                // No explanation needed, we can request the permission.
            } else {

                ActivityCompat.requestPermissions(Radio131555.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

        } else {

            switch (ringtoneType) {
                case 1:
                    startSetRingtone(index, 1);
                    break;
                case 2:
                    startSetRingtone(index, 2);
                    break;
                case 3:
                    startSetRingtone(index, 4);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        // Yes and No share one listener, which tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {

        // Request codes 1 to 3 are menu groups and resume startSetRingtone with the pending index
        // and the mapped type. An empty result or a denial does nothing, and the pending values
        // are cleared in every case.
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    private void startSetRingtone(int index, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        // Needs mounted external storage, a playlist and a valid index. Live streams are refused,
        // and a ringtone (type 1) also needs hasCellular. Otherwise SetRingtoneService gets the
        // item, the playlist folder and the type, and SetRingtoneReceiver is registered for its
        // broadcasts.
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasCellular() && ringtoneType == 1) {

                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                } else {

                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {

                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void loadPlaylist(long maxAge) {

        // Asks the manager to load Radio131555_playlist.json with maxAge in milliseconds;
        // PlaylistManagerReceiver handles the replies.
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131555.PlaylistManager.action.LOAD",
                null, this, Radio131555_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME",
                "Radio131555_playlist.json");
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {

        Intent intent = new Intent("com.fenvetor.newjersey.Radio131555.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio131555_PlaylistManager.class);

        // A playlist with this screen's path, id and modes but no tracks becomes the manager's
        // current playlist before the EXPAND request, which carries the array resource ids and
        // SAVE_AFTER_EXPANDING.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio131555/radio_playlist_515084_504518_131555";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio131555_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131555_track_files);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131555_track_titles);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131555_track_descriptions);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131555_track_types);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME",
                "Radio131555_playlist.json");
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.fenvetor.newjersey.Radio131555.PlaylistManager.action.SAVE",
                null, this, Radio131555_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME",
                "Radio131555_playlist.json");
        // The manager saves its static current playlist, so it is set to this screen's list just
        // before the request.
        Radio131555_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrackAt(int index) {

        if (playlist != null) {
            // The current index is set before the adapter lookup, so an index without an item
            // still moves the current row; the play Intent then carries the index to the service.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing trackTitleView makes the next updatePlaybackUi take the title from the
            // service.
            trackTitleView = null;

            // If audio service is not bound, bind it now
            if (!serviceBound) {
                // After a disconnect audioService can still be set while serviceBound is false;
                // the play Intent is then also used to bind again.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

                // If audio service is already bound, just update playback UI
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the label can't be found, so the text still reaches
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) Radio131555.this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) Radio131555.this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlaybackUi() {

        // Acts only when the service plays this list. The title comes from the service only while
        // the cached label is null, and a position of -1 shows 0:00. While playing, any
        // progressUpdater queued on the label is removed before a new one is posted.
        if (audioService != null && isPlayingThisPlaylist()) {

            boolean active = audioService.hasCurrentTrack();

            if (active) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();     // msec
                setTimeText((pos != -1 ? TimeFormatter.format(pos) : "0:00"));

                if (audioService.isPlaying()) {
                    // Make sure updater is running
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    private void updatePlayButtons(boolean isPlaying) {

        // Pause shows and play hides only when playing and the service's list is this one; every
        // other case shows play and hides pause.
        boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) Radio131555.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) Radio131555.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Ticks once a second while the service plays and re-posts itself on the seek bar when
            // there is one, otherwise on the time label. Once playback stops it stops re-posting.
            // A position of -1 goes to the seek bar unchanged and shows 0:00.
            if (audioService != null) {

                if (progressBar != null) {
                    int pos = audioService.getPosition();     // msec
                    if (pos != -1) {
                        progressBar.setProgress(pos); // msec
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Make sure updater is running
                        progressBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    int pos = audioService.getPosition();     // msec
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Make sure updater is running
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Title T, album A, artist R and year Y give "T (A, R, Y)"; title and year only give "T (Y)";
     * a title alone gives "T". Without a title the uri is used and nothing else is added. Link
     * items get a space and the uri appended. The result is wrapped in the listening_to string,
     * or is empty when there is nothing to show.
     */
    private String buildTrackLabel(AudioItem item) {

        String trackTitle = "";
        if (item != null) {

            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean haveTitle = (title != null && title.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);

            if (!haveTitle) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    trackTitle = item.uri;
                }
            } else {
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle = title + " (";
                    // Album and year without artist give "T (A, Y)", and artist and year without
                    // album give "T (R, Y)".
                    if (haveAlbum) {
                        trackTitle = trackTitle + album;
                        if (haveArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }
                        if (haveYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (haveArtist) {
                        trackTitle = trackTitle + artist;
                        if (haveYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                } else {
                    trackTitle = title;
                }
                // Example: title "Song", year "1999" and a shareable uri "u" give "Song (1999) u"
                // before the listening_to wrapping.
                if (item.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
            }
        }

        if (trackTitle.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, trackTitle);
    }

    private boolean isNewHtml(String newHtml) {
        // Null counts as not new, so a live stream without a uri goes straight to empty stream
        // info.
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track index in sync
     * when the service already holds an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers set the playlist field to newPlaylist just before calling. An equal
                // service list skips the index work, and a service list that isn't the same as the
                // new one is left alone, with the service keeping its own playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Same playlist, but different object (could have been recreated)
                    int audioIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used only when it points at the service's current
                    // item; otherwise the item is searched in the new list with indexOf, then with
                    // indexOfUri. Example: the service playing uri U at a stale index 4 finds U at
                    // index 2, which becomes current.
                    if (audioIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            // First try to find the item itself
                            audioIndex = newPlaylist.indexOf(newItem);
                            // If still not found, try by URI
                            if (audioIndex == -1) {
                                audioIndex = newPlaylist.indexOfUri(newItem.uri);
                            }
                        } else {
                            audioIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioIndex)) {
                        newPlaylist.setCurrentIndex(audioIndex);
                    }
                }
                // The new list takes the service's playback state, and the service is given the
                // new object even when it had no playlist before.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Slot X of the track-info helpers: the fetch has ended, so the task is dropped.
     */
    void clearTrackInfo() {
        currentTask = null;
    }

    /**
     * Slot Y of the track-info helpers: a new track info dialog starts at the top.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Slot Z of the track-info helpers: the pending track has been handled.
     */
    void resetTrackInfoState() {
        pendingItem = null;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

        // The task and item are dropped at once, but the dialog switch is posted to the handler,
        // so it runs on a later turn of the UI thread.
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    Radio131555.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by reference with StreamInfo.empty(). Empty info shows only the
                    // item title and a blank stream section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoTitle +
                                    lineSeparator +
                                    lineSeparator +
                                    streamInfo.getSongTitle();
                        }
                        // A status of 0 reads as offline and anything else as online; the five
                        // lines are joined with the platform line separator.
                        trackInfoShoutcast =
                                getString(streamInfo.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides their rows; the
                    // description comes from the item and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }
}
