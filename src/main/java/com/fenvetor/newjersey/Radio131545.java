/*
 * Drives a streaming-radio screen on Android. It shows a playlist in a RecyclerView, starts,
 * pauses and stops playback by sending intents to AudioService, and follows that service through
 * local broadcasts. The playlist is either built at once from resource arrays or loaded and
 * expanded by Radio131545_PlaylistManager; the manager's result broadcasts replace the playlist
 * and sync it into the service. onStart binds the service and registers the receivers, and onStop
 * saves an expandable playlist, unbinds and unregisters them, so audioService, playlist and the
 * cached views are shared state that any callback may find null. Long-press menus add sharing,
 * cache actions, ringtone setting behind permission checks, and a track-info dialog filled by
 * background tasks, while shuffle and repeat choices persist in shared preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity for playing streaming radio.
 */
public class Radio131545 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
        {

	/**
	 * Created in onCreate. Many handlers below call recyclerView.getAdapter() without a null check
	 * on the field, so they rely on onCreate having run. The adapter is attached lazily by
	 * refreshPlaylistView, so getAdapter() stays null until a playlist has been shown.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used both to restore the first visible row from the "listIndex" preference in
	 * refreshPlaylistView and to record the first fully visible row in savePlaybackState.
	 */
	protected LinearLayoutManager layoutManager;

    /** The station id. */
    int stationId = -1;

    /** The code for the permission request that's currently outstanding, or -1 if there is none. */
    private int pendingPermissionType = -1;

    /** The pending track index for which we're requesting permission to set a ringtone. */
    private int pendingTrackIndex = -1;

    /** The playlist. */
    private Playlist playlist;
    /** The seek bar. */
    private SeekBar seekBar;
    /** The playback type. */
    private PlayerType playbackType = PlayerType.STREAM;
    /** A toast message to be reused when the same toast message needs to be displayed more than once. */
    private Toast toast = null;
    /** The toolbar color. */
    private int toolbarColor;
    /** The text color for controls. */
    private int primaryColor = 0xdfffffff;
    /** The accent color for controls. */
    private int accentColor = 0xdfffffff;
    /** The main AudioService. */
    private AudioService audioService;
    /** Whether the main AudioService is bound to the service connection. */
    private boolean serviceBound = false;
    /** Whether the main AudioService is in the process of being bound to the service connection. */
    private boolean serviceBinding = false;

    /** Is setting a ringtone allowed? */
    private boolean ringtoneAllowed = false;
    /** Is setting a notification sound allowed? */
    private boolean notificationAllowed = false;
    /** Is setting an alarm sound allowed? */
    private boolean alarmAllowed = false;
    /** Whether sharing is allowed. */
    private boolean shareAllowed = true;
    /** Whether the share icon should be visible on the options menu. */
    private boolean shareMenuVisible = true;

    /** The AudioCacheService. */
    private AudioCacheService cacheService;
    /** Whether the AudioCacheService is bound to the service connection. */
    private boolean cacheServiceBound;
    /** The AudioCache session token. */
    private CacheSession cacheSession;

    /** The audio stream receiver for tracking status and elapsed time. */
    private AudioServiceReceiver audioServiceReceiver;
    /** The set ringtone receiver. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** The playlist manager receiver. */
    private PlaylistManagerReceiver playlistReceiver;
    /** The local broadcast manager. */
    private LocalBroadcastManager broadcastManager;
    /** The cache sync task. */
    private CacheSyncTask cacheSyncTask;
    /** The track info view. */
    private View trackInfoView;
    /** The scrollY position of the track info TextView. */
    int trackInfoScrollY;
    /** The track info text. */
    String trackInfoTitle;
    /** The track info text. */
    String trackInfoAlbum;
    /** The track info text. */
    String trackInfoArtist;
    /** The track info text. */
    String trackInfoYear;
    /** The track info text. */
    String trackInfoShoutcast;
    /** The track info text. */
    String trackInfoDescription;
    /** If track info is displayed, the AudioItem it's being displayed for. */
    AudioItem pendingTrackInfoItem;
    /** The track info AsyncTask. */
    TrackInfoTask trackInfoTask;
    /** The raw HTML from the last response. */
    volatile String lastHtml;
    /** The status text shown as the track title. */
    private String statusText;
    /** True if the playlist can be expanded/contracted. */
    private boolean playlistExpandable;

    /** True while we're waiting for the ListView to initialize while the user had pressed play. */
    private boolean autoPlayPending;
    /**
     * Set to true if the Activity is retaining state during recreation; otherwise
     * false if the Activity is recreating as part of being finishing.
     */
    private boolean retainingInstance;
    /** True if we should display a trackInfo dialog. */
    boolean showingTrackInfo;

    /** The refresh menu item, or null if there isn't one. */
    private MenuItem refreshMenuItem;
    /** True to keep the progress spinner turning on the refresh icon when it appears again. */
    private boolean showProgress;
    /** True to show a refresh icon in the toolbar. */
    private boolean needRefresh;

    /** The track title in the playback controls */
    private TextView trackTitleView;
    /** The current playback time in the playback controls */
    private TextView currentTimeView;
    /** The play button. */
    private ImageButton playButton;
    /** The pause button. */
    private ImageButton pauseButton;
    /** The stop button. */
    private ImageButton stopButton;
    /** Whether the text should be currently visible when blinking. */
    private boolean timeVisible = false;
    /** The main handler for posting background tasks. */
    private final Handler handler = new Handler();
    /** The saved rotation of the display. */
    private int displayRotation = -1;
    /**
     * The track number we should start playback from when the ListView has
     * finished initializing, or -1 if we don't have a track number.
     */
    private int autoPlayIndex = -1;
    /** The parent checker instance. */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enabled = true;


    /**
     * The playlist service connection.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        // Only serviceBound is cleared here. audioService keeps its last reference and
        // serviceBinding keeps its value, and onStart reads both flags to decide whether to bind
        // again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        // Runs on the main thread once bindService connects. It takes the service from the binder,
        // redraws the controls, restarts the blinking time for a paused playlist, settles which
        // Playlist object is shared with the service, and finally performs any auto-play requested
        // in onCreate through autoPlayIndex or autoPlayPending.
        @Override
        public void onServiceConnected(ComponentName name, IBinder bndr) {
            // The binder exposes the service through serviceReference; the result of get() is
            // checked for null before each use below.
            audioService = (AudioService) ((ServiceBinder) bndr).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it redraws against whichever
            // Playlist the activity held before this callback.
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        // A paused playlist shows its elapsed time blinking; the timer is
                        // restarted here because onStop stops it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    // If the service has no playlist yet, hand it ours; if it already
                    // plays the same playlist, take over its copy.
                    Playlist playingPlaylist = audioService.getPlaylist();
                    // An absent or empty service playlist is replaced outright with this
                    // activity's playlist, using player type 3 and auto-start off, the same
                    // settings playTrackAt applies.
                    if (playingPlaylist == null || playingPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else {
                        // When both describe the same playlist, the activity adopts the service's
                        // instance, so both sides hold one object with one current index, and the
                        // adapter is pointed at that object too.
                        if (playlist.isSameAs(playingPlaylist)) {
                            playlist = playingPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter)
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playingPlaylist);
                            }
                        }
                    }
                    // Operator precedence makes this stopped OR (paused AND a different playlist).
                    // A service paused on this same playlist gives false, so auto-play will not
                    // restart it; a stopped service gives true whatever it holds.
                    boolean canAutoPlay = audioService.isStopped() || audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist());
                    // An explicit track index from the launch intent wins over the generic
                    // auto-play flag. Both are cleared whether or not playback started, so each
                    // request is consumed once.
                    if (autoPlayIndex >= 0) {
                        if (canAutoPlay) {
                            playTrackAt(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // If we intended to auto-play, start playing from the beginning.
                        if (canAutoPlay) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    };

    /**
     * The cache service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Clears the bound flag and the session. cacheService keeps its last reference, and
        // CacheSyncTask and the context-menu handlers test cacheService itself rather than
        // cacheServiceBound.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder bndr) {
            // Stores the service and marks it bound. The two file-name calls follow in a fixed
            // order: the shared cache file is selected before mergeAndDelete is given this
            // activity's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) bndr).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio131545_cache.dat");
        }
    };

    /**
     * The blink timer for the current time.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            // Each tick applies timeVisible and then flips it, so the time text alternates between
            // visible and invisible; since the field starts false, the first tick hides it. Code
            // that stops the timer sets the view back to VISIBLE itself, because the last tick may
            // have left it hidden.
            @Override
            public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
            }
        });

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling loop. Each run reads the service position, shows it, and posts itself
        // again 1000 ms later only while the service reports playing, so the chain ends by itself
        // once playback pauses or stops. refreshPlaybackUi starts it.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 is the service's value for no position, shown as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // While playing, the next update goes on the seek bar's message queue one
                        // second later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Get the current position.
                    final int progress = audioService.getPosition();
                    // Without a seek bar the same rule applies to the time text alone: a real
                    // position is formatted, -1 shows 0:00.
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Fixed analytics label for this activity type, paired with the localized title from
     * getActivityTitleForAnalytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Reads the localized title from resources on each call, so it follows the current locale.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131545_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string-array resource, so they can change without code edits.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static ParentChecker with the "material" key; being static, one checker is
     * shared by every instance of this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * system setting is checked again instead of relying on resultCode. If writing is now allowed
     * and a request is pending it is retried, for example type 2 at track 4 becomes
     * requestRingtoneSet(2, 4); otherwise the pending type and index are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtoneSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every request code, including 50 after the handling above, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the playback controls and the shuffle and repeat indicators by view id. Play,
     * pause and stop go to AudioService as started-service intents built from the service's own
     * action names and class, so they do nothing until binding has set audioService. Previous and
     * next go to the service only when it plays this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the whole playlist to the service and asks it to start at the
                // playlist's current index, or 0 without a playlist, with player type 3 in the
                // intent as well.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                int trackNumber = playlist != null
                        ? playlist.getCurrentIndex() : 0;

                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", trackNumber);
                playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist it moves back itself; otherwise only the local
            // playlist's current index moves and the adapter redraws with it. Without any playlist
            // the user gets an error toast.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Same split as previous: the service advances its own playlist, or the local index
            // moves with a MANUAL reason.
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle shuffle mode when the shuffle indicator is clicked.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                // The toast text comes from resources; setPlaylistMode also persists the new mode
                // under PLAYLIST_MODE.
                setPlaylistMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycle to the next repeat mode when the repeat indicator is clicked.
            RepeatMode repeatMode = getSavedRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. It starts from the
            // persisted mode rather than the playlist's, so the cycle continues across restarts.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Context items carry the action as the group id and the track index as the item id, as added
     * in onCreateTrackContextMenu. An id of -1 or an unknown group goes to the base class; every
     * handled group returns true even when a guard stopped it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();
        switch (group) {
            // Groups 1, 2 and 3 ask for ringtone, notification sound and alarm. The same number
            // doubles as the permission request code and is mapped to a RingtoneManager type
            // later. Without the system write-settings right the user is first sent through
            // requestWriteSettingsPermission, and onActivityResult retries the request.
            case 1:     // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:     // notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:     // alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares a text/plain message for the chosen track. When buildNowPlayingText yields
            // nothing, the app's name for stationId is used in the listening_to message instead.
            case 4:     // share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, stationId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            // Only remembers the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog for GETTING_INFO, which reads pendingTrackInfoItem.
            case 6:     // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;

                        showDialog(DialogId.GETTING_INFO);
                    }
                }
                break;
            // Download and play. A PLAY intent for AudioService is built carrying the index,
            // player type, playlist id, playlist manager prefix, title and a nested PendingIntent
            // that reloads the saved playlist file. That intent is wrapped in a PendingIntent and
            // handed to the cache side for its auto-play. Live streams and items that are not
            // downloadable are ignored.
            case 11:    // media cache - download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        boolean isLive = audioItem.type.isLiveStream();
                        if (!isLive) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the system does not treat the load and play
                            // PendingIntents as one.
                            int nextId = RequestCodes.next();
                            Playlist thisPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                            playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX",
                                index);
                            playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE",
                                3);

                            if (thisPlaylist != null) {
                                playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID",
                                    thisPlaylist.id);
                            }
                            playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131545_PlaylistManager.getActionPrefix());

                            // A null or empty title is left out rather than sent as an empty
                            // extra.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvetor.newjersey.extra.TITLE",
                                    title);
                            }
                            Intent loadIntent = Radio131545_PlaylistManager.createLoadIntent(this,
                                    "Radio131545_playlist.json");
                            playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this,
                                nextId, playIntent, 0);

                            if (pendingIntent != null) {
                                // With a cache service reference the download is requested
                                // directly; otherwise the same request goes as a DOWNLOAD intent
                                // to AudioCacheService, with the auto-play flag and PendingIntent
                                // as extras.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI",
                                        audioItem.uri);
                                    downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY",
                                        true);
                                    downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }
                }
                break;
            // Download only: the item is queued with auto-play off. Like group 11 it skips live
            // streams and items that are not downloadable.
            case 12:    // media cache - download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        boolean isLive = audioItem.type.isLiveStream();
                        if (!isLive) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY",
                                    false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Removing from the cache cancels the item's download and does nothing unless
            // cacheService is set.
            case 13:    // media cache - remove from cache
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:    // media cache - play cached -- fall through --
            case 15:    // media cache - play from online source.
                // Both choices go through the same playTrackAt path; no cached or online choice is
                // passed from here.
                playTrackAt(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track, so choosing them on any other row does nothing.
            case 16:    // cache item context menu - pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent fileBasedPauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(fileBasedPauseIntent);
                        }
                    }
                }
                break;
            case 17:    // cache item context menu - stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent fileBasedStopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(fileBasedStopIntent);
                        }
                    }
                }
                break;
            // Reset stops playback when the row is the current track of the service's playlist,
            // and sets the stored progress for the row's uri to 0. The early return gives the same
            // true that the final return would.
            case 18:    // cache item context menu - reset
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Delete goes through the cache service when it is set, otherwise as a DELETE intent
            // with the item uri to AudioCacheService.
            case 19:    // cache item context menu - delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.fenvetor.newjersey.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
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

    /**
     * Builds the screen, restores saved dialog and status state, works out auto-play, and then
     * either asks Radio131545_PlaylistManager to load an expandable playlist, whose result arrives
     * later through PlaylistManagerReceiver, or builds a fixed playlist from resource arrays at
     * once. Binding to AudioService happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131545_activity_title);

        // The controls layout is put into the ViewStub at runtime; setInflatedId(NO_ID) lets the
        // inflated root keep the id from its own layout.
        ViewStub playbackControls = (ViewStub) findViewById(R.id.music_controls);
        if (playbackControls != null) {
            playbackControls.setLayoutResource(R.layout.radio_controls);
            playbackControls.setInflatedId(View.NO_ID);
            View v = playbackControls.inflate();
            if (v == null) {
                playbackControls.setVisibility(View.GONE);
            }
        }

        // Initialize button fields and initialize onClickListeners.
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

        // Use this setting to improve performance if you know that changes in content do not
        // change the layout size of the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager - other layout managers include GridLayoutManager and
        // StaggeredGridLayoutManager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1 and is resolved once per instance; the share messages use it to
        // name the app.
        if (stationId == -1) {
            stationId = AppUtils.getAppId(this);
        }

        // True if track info was shown or being fetched before recreation.
        boolean gettingTrackInfo = false;
        // Restores the track-info state. gettingTrackInfo becomes true if the dialog was showing
        // or a fetch item was saved, and then makes loadPlaylist get a max age of 0 instead of one
        // day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // LastBad7Html holds the message last stored by the stream-info error callback;
            // isNewHtml compares item uris against it.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last shown title is put back, so the controls keep their text across recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle the user coming from a notification.
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // AutoPlayTrack picks a start index, -1 when absent. refreshPlaylistView or
            // onServiceConnected consumes it, whichever first finds both the playlist and the
            // service ready.
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Start playing automatically on a fresh launch that didn't come from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the playlist source is decided now. Otherwise a load or
        // expansion is already running and its broadcast will deliver the playlist.
        if (!Radio131545_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable inspects the track type and file arrays; an expandable playlist goes
            // through the manager and gets a refresh menu action.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio131545_track_types, R.array.Radio131545_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                boolean noQuoteRequest = (showingTrackInfo || gettingTrackInfo);
                // 24L * 60 * 60 * 1000 = 86,400,000 ms, one day, sent as the maximum age of the
                // saved file; a restored track-info dialog sends 0 instead.
                loadPlaylist(noQuoteRequest ? 0L : 24L * 60 * 60 * 1000);
            } else {
                // Non-expandable: the playlist is built synchronously from the four resource
                // arrays, with the saved shuffle mode and repeat OFF. Its id is the class name,
                // the same id expandPlaylist gives its playlist.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.path = "Radio131545/radio_playlist_515084_504518_131545";
                builder = builder.addTracks(this,
                    R.array.Radio131545_track_files,
                    R.array.Radio131545_track_titles,
                    R.array.Radio131545_track_descriptions,
                    R.array.Radio131545_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the saved
            // PlaylistIsExpandable and NeedRefreshAction values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131545_track_types, R.array.Radio131545_track_files);
                needRefresh = playlistExpandable;
            }
            // If an expansion is running the spinner is requested; with no menu built yet this
            // only sets showProgress for onCreateOptionsMenu.
            if (Radio131545_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no override color, so applyToolbarColor reads the text color from the toolbar
        // theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs, once per id until removeDialog drops them; their contents
     * are filled in onPrepareDialog each time they are shown. The track-info view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its child views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DialogId.TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stores false
                // and stops saving the scroll offset.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();

                break;
            case DialogId.GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and clears pendingTrackInfoItem. The fetch
                // callbacks compare their item with that field, so a late result is then ignored,
                // and removeDialog drops this dialog instance.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DialogId.GETTING_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shapes the inflated menu from the flags. Share is pinned as an action with its icon, or
     * removed. The refresh item is kept and remembered only when needRefresh is set, and a spinner
     * requested before the menu existed (showProgress) is started now.
     */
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and forgets the pending item, so callbacks arriving later find
     * no match. audioService is dropped here, while unbinding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items not marked handled fall back to the base class. The shuffle items never set handled,
     * so after changing the mode they are passed to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position and player state first, then restarts expansion from
            // the resource arrays through the playlist manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Each repeat item does nothing without a playlist, and is then passed to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            // The share text prefers what the service is playing: its now-playing text unless that
            // is the no_track placeholder, plus the item uri for shareable items. Without a
            // current service track it uses the playlist's current item, and if everything gives
            // nothing it falls back to the app name.
            case R.id.share:
                String playMessage = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        playMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // isShareable decides whether the uri is appended, the same rule
                    // buildNowPlayingText applies.
                    if (currentItem != null && currentItem.isShareable()) {
                        if (playMessage.length() > 0) {
                            playMessage += " ";
                        }
                        playMessage += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex1 = playlist.getCurrentIndex();
                    // A current index of -1 means no track is selected, leaving the message empty
                    // for the app-name fallback.
                    if (trackIndex1 != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        playMessage = buildNowPlayingText(currentItem);
                    }
                }
                if (playMessage.length() == 0) {
                    playMessage = getString(R.string.listening_to,
                        AppUtils.getAppName(this, stationId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playMessage);
                startActivity(intent);
                handled = true;
                break;
            // Stop counts as handled even without a service, so the tap is consumed either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    handled = true;
                } else {
                    handled = true;
                }
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;

        }
        return true;
    }

    /**
     * Saves the scroll position and player state on every pause. retainingInstance is reset here
     * and set again by onRetainCustomNonConfigurationInstance during a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For TRACK_INFO, fills the kept view from the trackInfo fields. For GETTING_INFO, starts the
     * background fetch for pendingTrackInfoItem: a stream-info request for a live stream whose uri
     * differs from lastHtml, an asset or metadata task otherwise. Each callback removes the
     * progress dialog through a post to the handler when its item is still the pending one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DialogId.TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String info;
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        info = getString(R.string.track_has_no_title);
                    } else {
                        info = trackInfoTitle;
                    }
                    textView.setText(info);
                }

                // Artist, album, year, the trackInfoShoutcast block and the description follow one
                // pattern: with text they are shown, and when empty the heading, divider and text
                // are all GONE so no empty section remains.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the description
                            // has its height; trackInfoScrollY comes from the saved state or is 0
                            // for a fresh dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DialogId.GETTING_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                boolean isLive = item.type.isLiveStream();

                if (isLive) {
                    // isNewHtml is true when the uri differs from lastHtml, and only then is the
                    // network request made; a matching uri shows the dialog at once with
                    // StreamInfo.empty().
                    boolean forceUrlFetch = isNewHtml(item.uri);
                    if (forceUrlFetch) {
                        pendingTrackInfoItem = item;

                        StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                            @Override
                            public void onStreamInfo(final StreamInfo shoutcast) {
                                // The identity check drops results for an item that is no longer
                                // pending, such as after a cancel or a newer request.
                                if (pendingTrackInfoItem == item) {
                                    showTrackInfoDialog(item, shoutcast);
                                }
                            }

                            public void onCanceled() {
                                if (pendingTrackInfoItem == item) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DialogId.GETTING_INFO);
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onError(final String msg, final int code) {
                                // Codes -1 and -3 record the message in lastHtml, which isNewHtml
                                // compares against on later requests.
                                if (code == -1 || code == -3) lastHtml = msg;
                                if (pendingTrackInfoItem == item) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DialogId.GETTING_INFO);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        // Stored in trackInfoTask so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    // For non-live items the TrackInfo result is not read; the dialog is shown
                    // with StreamInfo.empty(), so only the title and description appear.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo unused) {
                            if (pendingTrackInfoItem == item) {
                                showTrackInfoDialog(item, StreamInfo.empty());
                            }
                        }

                        public void onCanceled() {
                            if (pendingTrackInfoItem == item) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DialogId.GETTING_INFO);
                                        }
                                    });
                                }
                            }
                        }

                        public void onError(final String msg) {
                            if (pendingTrackInfoItem == item) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DialogId.GETTING_INFO);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Assets are opened by file descriptor under the playlist folder when
                            // one is set; for example folder "tracks" and uri "one.mp3" give
                            // "tracks/one.mp3".
                            String fileName = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                fileName = path + "/" + fileName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (final IOException e) {
                            // If the asset cannot be opened the fetch is abandoned and the
                            // progress dialog removed, with no message to the user.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DialogId.GETTING_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets have their metadata read from the uri by
                        // MetadataTask.
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed at once.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DialogId.GETTING_INFO);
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
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone kinds used by requestRingtoneSet, mapped here
        // to RingtoneManager types; on a grant the ringtone is set for pendingTrackIndex. The
        // pending fields are cleared afterwards for every code, including those passed to the base
        // class.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array means the request was interrupted, so it counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state, an expandable playlist is refreshed according to the
        // manager's stored status: EXPANDED starts a new expansion, SAVED reloads the file with a
        // one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio131545_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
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
        // Called by the framework when the activity is recreated for a configuration change; it
        // sets retainingInstance and lets the base class supply the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Saves everything onCreate restores, under the same keys.
    	super.onSaveInstanceState(outState);

        // Only a pending fetch item is saved; onCreate treats its presence as track info still in
        // progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's ScrollView only while the dialog is showing;
        // otherwise the last value is not written.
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

        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a player type changed elsewhere is picked up when the user
        // returns.
        playbackType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while the first connection is still pending;
        // onStop clears it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.fenvetor.newjersey.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Player type 3 is the value every intent and hand-over in this activity uses for the
            // service.
            serviceIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playlistConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, and onStop unregisters and nulls it, so a start
        // and stop pair never registers one twice.
        if (audioServiceReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent within this app's
            // process reach these receivers.
            IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.Radio131545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.newjersey.Radio131545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.newjersey.Radio131545.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls at once if a service is already known; after a new bind
        // onServiceConnected redraws again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable playlist, cancels cache syncing, unbinds,
        // unregisters the receivers, stops the blinking and the progress loop, and drops cached
        // views so they are looked up again next time.
        super.onStop();

        if (playlistExpandable) {
            // Save only if the playlist manager isn't already saving or expanding.
            if (!Radio131545_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is done only when bound or binding. Unbinding a connection that was never bound throws.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            // The time is made visible because stopping the blink timer can leave it hidden
            // mid-blink.
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // A null trackTitleView also makes refreshPlaybackUi look the view up again and rewrite
        // the now-playing title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }



    @Override
    protected void onToolbarSwatchReady(int swatchColor, int overrideColor) {
        // A swatch of -1 means none: the controls keep their background, and only the override
        // color, or the theme's when that is also -1, is applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackControls != null) {
                playbackControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(overrideColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other position
        // starts playback there.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the long-press menu for one track, with the action as the group id and the track
        // index as the item id for onContextItemSelected. Track info needs an item, the ringtone
        // entry also needs a phone radio, and the rest depend on the allow flags; an invalid index
        // gives an empty menu.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A class for receiving SetRingtoneService broadcasts.
     */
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
     * A class for handling PlaylistManager callbacks.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED adopt the manager's playlist with the persisted repeat and
            // shuffle modes and sync it into the service. LOADED also saves the playlist and
            // redraws the controls, while EXPANDED stops the refresh spinner. NOT_LOADED falls
            // back to expanding from resources.
            if ("com.fenvetor.newjersey.Radio131545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // plays the old one, so the service is also switched to the new object below.
                boolean onlyUIQueueChanged = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSameAs(playlist));
                RepeatMode repeatMode =
                    getSavedRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio131545_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // savePlaylist also places this playlist in the manager's static slot before
                    // starting the SAVE request.
                    savePlaylist();

                    if (onlyUIQueueChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        // Mirrors onServiceConnected: a paused playlist keeps blinking its time
                        // after the new playlist is adopted.
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.newjersey.Radio131545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, expansion from the resource arrays
                // starts instead, together with its refresh spinner.
                expandPlaylist();
            } else if ("com.fenvetor.newjersey.Radio131545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean onlyUIQueueChanged = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSameAs(playlist));
                RepeatMode repeatMode =
                        getSavedRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio131545_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (onlyUIQueueChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if (!"com.fenvetor.newjersey.Radio131545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.newjersey.Radio131545.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra holds an enum name; valueOf throws for a name
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error needs the spinner stopped; save and load
                            // errors leave the screen as it is.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A class for handling AudioService callbacks and updating the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's playlist, so events
            // from another playlist never touch these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
                intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown name, so a STATE_CHANGED broadcast needs a
                // valid STATE extra.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing sets the title, shows the pause button before sound starts, and
                    // resets the time to a steady 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Paused starts the time blinking; Playing and Stopped stop it and leave the
                    // time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // Stopped looks the seek bar up again, because onStop clears the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop a real track title is blanked, while the no_track
                        // placeholder is left in place.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so its rows can reflect the new
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text arriving while the service is
                // stopped becomes "" if a real title was showing, so the title stays hidden after
                // a stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            nowPlayingText = "";    // This will hide the title.
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * A class for handling AudioCacheService callbacks.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * An AsyncTask that brings the cache states of the playlist items in line with
     * the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Walks the playlist off the main thread and reconciles each known cache entry with
            // disk: downloaded entries without a file are unmarked, and DOWNLOADED entries are
            // confirmed or reset to NONE. With a playback service it also resumes queued downloads
            // when allowed, turns stale PLAYING or STREAMING marks into STOPPED, and gives the
            // current row its state. The returned flag tells onPostExecute whether to redraw.
            Boolean modified = false;

            if (playlist != null && cacheService != null) {
                // When storage is unavailable hasFile stays false below, so every downloaded entry
                // is treated as missing.
                boolean dataWifiCaching = NetworkState.isStorageAvailable();
                boolean backgroundDataWifiCaching = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // Is one of the cache items the one that's playing?
                    boolean playback = playlist.isSameAs(audioService.getPlaylist());
                    // isCurrentCacheItem compares each row with the service's current item only
                    // when the service plays this playlist; otherwise the comparison is with
                    // AudioItem.empty().
                    AudioItem currentItem = playback ? audioService.getCurrentItem() : AudioItem.empty();
                    AudioCacheService service = cacheService;
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems; ++i) {
                        // Checked on each row so cancel(true) from onStop ends the walk early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentCacheItem = item.isSameAs(currentItem);
                        if (service.isKnown(uri)) {
                            CacheItem cacheItem =
                                service.getItem(uri);
                            // A file counts as present only if the entry names one and it exists
                            // at the service's cache path.
                            if (cacheItem.downloaded) {
                                boolean hasFile = false;
                                if (dataWifiCaching && service != null) {
                                    if (cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String path = service.getCachePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            hasFile = true;
                                        }
                                    }
                                }
                                if (!hasFile) {
                                    service.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean hasFile = false;
                                if (dataWifiCaching && service != null) {
                                    if (cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String path = service.getCachePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            hasFile = true;
                                        }
                                    }
                                }
                                if (hasFile) {
                                    service.setDownloaded(uri, true);
                                } else {
                                    service.onItemStatusChanged(uri,
                                        CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheState cacheState = cacheItem.state;
                            // Queued downloads resume only when background downloading is allowed,
                            // and only for downloadable, non-live items.
                            if (backgroundDataWifiCaching && cacheState == CacheState.QUEUED) {
                                // Resume queued downloads of cacheable, non-live items.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    service.queueDownload(item.uri);
                                }
                            } else if (cacheState == CacheState.PLAYING ||
                                    cacheState == CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any row other than the service's
                                // current track is stale and becomes STOPPED.
                                if (!playback || !isCurrentCacheItem) {
                                    // Not the item that's playing.
                                    service.onItemStatusChanged(uri,
                                        CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // The current row gets STREAMING or PLAYING while playing and PAUSED while
                        // paused; a stopped service leaves it as set above.
                        if (playback && isCurrentCacheItem) {
                            // Cache item is the playing item.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    service.onItemStatusChanged(uri,
                                        CacheState.STREAMING);
                                } else {
                                    service.onItemStatusChanged(uri,
                                        CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (audioService.isPaused()) {
                                // Playback is paused.
                                service.onItemStatusChanged(uri,
                                    CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the disk checks run; no play states change
                    // and no queued downloads resume.
                    AudioCacheService service = cacheService;
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (service.isKnown(uri)) {
                            CacheItem cacheItem =
                                service.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean hasFile = false;
                                if (dataWifiCaching && service != null) {
                                    if (cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String path = service.getCachePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            hasFile = true;
                                        }
                                    }
                                }
                                if (!hasFile) {
                                    service.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean hasFile = false;
                                if (dataWifiCaching && service != null) {
                                    if (cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String path = service.getCachePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            hasFile = true;
                                        }
                                    }
                                }
                                if (hasFile) {
                                    service.setDownloaded(uri, true);
                                } else {
                                    service.onItemStatusChanged(uri,
                                        CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService service = cacheService;
            }

            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object param) {
            // Runs on the main thread; the adapter is redrawn only for a task that finished
            // uncancelled and changed something.
            Boolean modified = (Boolean) param;
            if (isCancelled() || !modified) {
                // Do nothing. We're no longer the active CacheSyncTask.
            } else {
                if (recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Begin playing at the specified position.
     */
    private void playTrackAt(int position) {
        // Sets the playlist's current index, then looks the item up through the adapter. When both
        // the item and the service exist, it hands the playlist to the service and starts playback
        // at that index with a PLAY intent; a missing adapter or item starts nothing.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(
                position) : null;
        if (item != null) {
            // Play the item.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Clearing trackTitleView makes refreshPlaybackUi look the view up and write the
                // new now-playing title.
                this.trackTitleView = null;
                // If not yet bound, the same intent is used to bind and onServiceConnected
                // redraws; serviceBinding is set so onStart does not bind a second time.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Writes the elapsed-time text, finding the view on first use; if the view does not exist the
     * text is dropped.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is set before touching the view, so onSaveInstanceState keeps the title even when
     * the view is missing.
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
     * Asks the playlist manager service to load the saved JSON playlist, with the maximum age in
     * milliseconds as an extra, such as 86,400,000 for one day; results are handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long retransferIntervalMs) {
        Intent intent = new Intent(
                "com.fenvetor.newjersey.Radio131545.PlaylistManager.action.LOAD",
                null,
                this,
                Radio131545_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131545_playlist.json");
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS",
            retransferIntervalMs);

        startService(intent);
    }

    /**
     * Only the file name travels in the intent; the playlist itself goes through the manager's
     * static setLoadedPlaylist, which is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.fenvetor.newjersey.Radio131545.PlaylistManager.action.SAVE",
                null,
                this,
                Radio131545_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131545_playlist.json");
        Radio131545_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the AudioService, keeping the service's
     * current track and player state when it plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns early when the service's playlist differs from the activity's and is not the
        // same as the new one. Otherwise it tries to carry the service's current track into the
        // new playlist, copies the player state, and gives the service the new playlist; a service
        // with no playlist simply receives it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if index 4 of the service playlist still holds the service's
                    // current item, 4 is kept. If row 4 now holds something else, the current item
                    // is searched for in the new playlist, first as an item and then by uri, and
                    // -1 leaves its index as loaded.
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
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Picks the control color: the override when it is not -1, else the toolbar theme's text
     * color. The accent is the theme's tint of that color. Play, pause, stop and both texts are
     * recolored with the primary color.
     */
    private void applyToolbarColor(int color) {
        if (color != -1) {
            primaryColor = color;
        } else {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }

        accentColor = primaryColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so rapid mode changes update a single toast rather than stacking
     * several; null or empty messages are skipped.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Seeds the manager's static slot with a playlist built like onCreate's but without adding
     * tracks, then sends EXPAND with the four resource-array ids, the file name and a save-after
     * flag. The spinner starts here, and the EXPANDED or expansion-error broadcast stops it.
     */
    private void expandPlaylist() {
        // Expand the playlist.
        Intent expandIntent = new Intent(
                "com.fenvetor.newjersey.Radio131545.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio131545_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Radio131545/radio_playlist_515084_504518_131545";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Playlist p = builder.build();
        Radio131545_PlaylistManager.setLoadedPlaylist(p);

        expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio131545_track_files);     // resource id
        expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio131545_track_titles);     // resource id
        expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio131545_track_descriptions); // resource id
        expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio131545_track_types);     // resource id

        expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME",
            "Radio131545_playlist.json");
        expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, then restores the saved first
     * visible row. Pending auto-play runs once both the playlist and the service exist. An
     * explicit index is used and cleared; with no auto-play request the method returns early,
     * otherwise autoPlayPending is cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio131545));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int firstPos = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                this.layoutManager.scrollToPosition(firstPos);
            }
        }

        if (playlist != null && audioService != null) {
            // Start playback if the service is stopped, or paused on another playlist.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: stopped, or paused on another playlist; a
                // service paused on this playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void showTrackInfoDialog(final AudioItem item,
                                     final StreamInfo streamInfo) {
        // The pending item and task are cleared at once, so callbacks that still arrive are
        // dropped. The dialog work is posted to the handler, which was created on the main thread
        // with this activity.
        pendingTrackInfoItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                    removeDialog(DialogId.GETTING_INFO);

                    String shoutcast;
                    // Compared by reference with StreamInfo.empty(), so only a fetched object
                    // builds the listener summary.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // With a song title, the dialog title is the item title, a blank line,
                        // then the song, joined with the system line separator.
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                                item.title + lineSep + lineSep + streamInfo.getSongTitle() :
                                item.title;
                        // A status of 0 shows offline and any other value online, followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast =
                                getString(streamInfo.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        lineSep +
                                        getString(R.string.metadata_current_listeners,
                                            Integer.valueOf(streamInfo.currentListeners),
                                            Integer.valueOf(streamInfo.uniqueListeners)) +
                                        lineSep +
                                        getString(R.string.metadata_peak_listeners,
                                            Integer.valueOf(streamInfo.peakListeners)) +
                                        lineSep +
                                        getString(R.string.metadata_max_listeners,
                                            Integer.valueOf(streamInfo.maxListeners)) +
                                        lineSep +
                                        getString(R.string.metadata_bitrate,
                                            Integer.valueOf(streamInfo.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DialogId.TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void refreshPlaybackUi() {
        // Works only when the service plays this playlist. It sets the title if the title view has
        // not been looked up, shows the position or 0:00, restarts the one-second progress loop
        // while playing, and sets the play and pause buttons.
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    int progress = audioService.getPosition();
                    // Get the current position.
                    setTimeText(progress != -1 ?
                            TimeFormatter.format(progress) :
                            "0:00");
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Starts the once-a-second progress chain, replacing a pending one.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(
                                    progressUpdater,
                                    1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this
     * activity's playlist, play otherwise, so a service playing another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean disablePlayButtons = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (disablePlayButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (disablePlayButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when a service is known and its playlist matches this activity's by isSameAs; it does
     * not check whether anything is actually playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no separate grant and the answer is true; from M on, the
     * user-controlled write-settings state is read.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and a phone radio for ringtones; each failure shows a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its localized name for the toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String name = getString(id);
        return name;
    }

    /**
     * With no telephony manager the device is assumed to have a phone; only PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null) {
            return true;
        }

        switch (telMgr.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_NONE:
                return false;
            default:
                return true;
        }
    }

    /**
     * Stores the pending type and index and asks the user. Yes opens the system screen for
     * modifying settings with request code 50, and onActivityResult resumes from there; no, any
     * other button or a cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the system screen where the user can allow modifying system settings.
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Records the request, then checks the storage write permission. When it is missing, it asks,
     * after a rationale dialog if the system suggests one, using the type 1, 2 or 3 as request
     * code. When granted, it maps the type, sets the ringtone and clears the pending values.
     */
    private void requestRingtoneSet(final int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingPermissionType is read when the button is clicked, so
                                    // the request code is whatever the field holds at that moment.
                                    ActivityCompat.requestPermissions(Radio131545.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                case DialogInterface.BUTTON_NEUTRAL:
                                default: {
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No Explanation needed, we can request permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // The permission is already granted.
            switch (ringtoneType) {
                // 1 is ringtone, 2 notification and 3 alarm, the same mapping
                // onRequestPermissionsResult uses; any other value sets nothing.
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts, and adds the uri for URL
     * items. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". With no
     * title, the uri alone is used. A non-empty result is wrapped in the listening_to string;
     * otherwise an empty string is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playMessage = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist, hasAlbum, hasYear;

            hasArtist = artist != null && artist.length() > 0;
            hasAlbum = album != null && album.length() > 0;
            hasYear = year != null && year.length() > 0;
            playMessage = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                playMessage += " (";
                // Commas join only the parts that exist; for example title "Song" with album "B"
                // and no artist or year gives "Song (B)".
                if (hasArtist) {
                    playMessage += artist;
                    if (hasAlbum) {
                        playMessage += ", " + album;
                    }
                    if (hasYear) {
                        playMessage += ", " + year;
                    }
                } else if (hasAlbum) {
                    playMessage += album;
                    if (hasYear) {
                        playMessage += ", " + year;
                    }
                } else if (hasYear) {
                    playMessage += year;
                }
                playMessage += ")";
            }

            // For a shareable item the uri follows after one space, such as "Song (A, 1999)"
            // followed by a space and the uri.
            if (item.isShareable()) {
                if (playMessage.length() > 0) {
                    playMessage += " ";
                }
                playMessage += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            playMessage = item.uri;
        }

        return playMessage.length() > 0 ? getString(R.string.listening_to, playMessage) : "";
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be a different object, then persists the name under PLAYLIST_MODE with commit(), which
     * writes before returning.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        ShuffleMode newMode = mode;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        final Playlist newPlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the activity's playlist by field; the saved
     * REPEAT_MODE is what the repeat indicator's cycle and the playlist receiver read back.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        RepeatMode newMode = mode;
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * "Radio".toLowerCase() + "_event" always gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The saved preference wins; then the activity playlist's mode, then the service's, with
     * SEQUENTIAL as the last default.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getSettingsPrefs();
        String name = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws if the stored name is not a ShuffleMode constant.
        return name != null ? ShuffleMode.valueOf(name) : null;
    }

    /**
     * Priority: saved preference, then the activity playlist's mode, then OFF.
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSettingsPrefs();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (name != null) {
            return RepeatMode.valueOf(name);
        }
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return RepeatMode.OFF;
    }

    /**
     * A fixed preferences file name, shared with any code that opens the same name;
     * getPreferences, used for the list position, is private to this activity instead.
     */
    private SharedPreferences getSettingsPrefs() {
        // Store the shuffle and repeat modes persistently.
        SharedPreferences prefs = getSharedPreferences(
                "com.fenvetor.newjersey.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * True for any non-null value that differs from lastHtml; null is never new, and while
     * lastHtml is null every non-null value is new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Yes and No share one listener, which tells them apart by its which argument; a back-press
     * cancel goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.yes, listener)
               .setNegativeButton(android.R.string.no, listener)
               .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * With no refresh item yet, the request is kept in showProgress and replayed by
     * onCreateOptionsMenu; with one, its action view is expanded and the deferred request cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    /**
     * Collapses the refresh action view if present and clears any deferred request, so a menu
     * rebuilt later shows no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showProgress = false;
    }

    /**
     * Stores the first fully visible row, 0 when there is none (NO_POSITION), plus the playlist's
     * player state and current index in this activity's preferences; refreshPlaylistView reads
     * listIndex back.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and removeDialog; they must
     * differ from each other within this activity.
     */
    private static class DialogId {
        static final int TRACK_INFO = 2;
        static final int GETTING_INFO = 3;
    }

}
