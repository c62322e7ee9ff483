/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback through
 * a bound audio service. onCreate builds the playlist from resource arrays when no track is
 * external. Otherwise it asks a playlist manager service to load or expand the playlist, and that
 * service answers with local broadcasts that replace the playlist and refresh the list. Between
 * onStart and onStop the activity is bound to the audio service and has three local broadcast
 * receivers registered. Those receivers keep the title, the time display and the controls in step
 * with the service. Long-press menu items set ringtones after permission checks, share tracks,
 * fetch track info into dialogs, or send download and playback requests to the cache and audio
 * services.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows. The adapter therefore calls back into onItemClick and
 * onCreateTrackContextMenu with a row's list index.
 */
public class Radio131538 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppId. Both share paths pass it to
     * AppUtils.getAppName for the fallback text that names the app.
     */
    int appTheme = -1;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker sharedActivityHelper =
            new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    private int toolbarColor;
    private String statusText;
    private SeekBar seekBar;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Starts as STREAM and is re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the progress once the item is created. It is kept across
     * recreation under "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only when the
     * playlist has external tracks that can be expanded.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resources contain tracks that the playlist manager must load or expand.
     * It gates the load, save and expand requests in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private CacheSession nowPlayingHelper;
    private Toast toast = null;
    /**
     * onCreate calls applyToolbarColors, which overwrites this when it obtains a text color. It
     * then tints the play, pause and stop icons and the title and time text.
     */
    private int nowPlayingColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Becomes true only in the connection callback and false on disconnect or in onStop; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so that onStart does not bind a second time while the connection
     * is pending. onStop unbinds when either this or serviceBound is true.
     */
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * Flipped on every blink tick; when it is true the tick shows the time view, and when it is
     * false the tick hides it.
     */
    private boolean blinkVisible = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * The ringtone, notification and alarm flags start false and gate both the context-menu
     * entries and their handlers; share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so posted runnables may touch views.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The display rotation at onCreate, or -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * The pending ringtone choice (1 ringtone, 2 notification, 3 alarm) while a permission step is
     * in progress, -1 when none. It doubles as the runtime permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the list index of the track waiting for permission, not a RingtoneManager type, and -1
     * when nothing is pending. Every permission outcome resets it.
     */
    private int pendingRingtoneType  = -1;
    /**
     * Taken from the "AutoPlayTrack" intent extra. Whichever of refreshList or onServiceConnected
     * first has both a playlist and a service consumes it once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only on a fresh launch that did not come from the notification. It asks for track 0 to
     * start once both the playlist and the service are available.
     */
    private boolean autoPlayPending;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * The track info fields are filled just before showDialog(2), read by onPrepareDialog, and
     * saved and restored with the instance state so a visible info dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The item whose info is being fetched; it is non-null while progress dialog 3 is up. It is
     * saved as "GettingTrackInfo" so that onCreate can tell a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream URL whose last info request failed with code -1 or -3; isNewHtml compares against
     * it to skip another request. volatile makes a write from the task callback visible to other
     * threads.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean configChanging;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Toggles the elapsed time display on and off while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Shows the view when blinkVisible is true and hides it otherwise, then flips the
            // flag, so successive ticks alternate. With a null time view the tick does nothing and
            // the flag is not flipped.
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

    /**
     * Wires the controls and the list, restores saved state, decides auto-play, and then either
     * builds the playlist directly or defers to the playlist manager. The manager branch relies on
     * refreshNeeded and progressPending being set before the options menu is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131538_activity_title);
        // Inflates the radio control row in place of the stub; with NO_ID the inflated root keeps
        // whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up once and cached, the same way updatePlayControls does, and its
        // clicks are routed to onClick.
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
        // setHasFixedSize tells the list that item changes never alter its own size, so adapter
        // updates do not relayout the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1, so a value that is already set is kept.
        if (appTheme == -1) {
            appTheme = AppUtils.getAppId(this);
        }

        // The local copy shadows the field. The field gets the saved flag, while the local copy is
        // also true when a fetch was in flight. Example: saved ShowingTrackInfo=false with a
        // GettingTrackInfo item present gives field false and local true, so the load below uses a
        // maximum age of 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                    showingTrackInfo =
                            savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view right away; it is null when
            // nothing was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlay;
        boolean noList = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            noList = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation (saved state present) or a launch with fromNotification=true gives
        // autoPlay false; a normal fresh launch gives true.
        autoPlay = savedInstanceState == null && !noList;
        autoPlayPending = autoPlay;

        // When the manager is already loading or expanding, the activity waits for its broadcast
        // instead of starting another request.
        boolean loadingOrExpanding =
                Radio131538_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            // Determine whether or not the playlist has any external tracks.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131538_track_types, R.array.Radio131538_track_files);

            // Expandable playlists are not built here; the manager loads the saved JSON file. A
            // maximum age of 0 is passed when a track info dialog was showing or pending, and
            // 86,400,000 ms (24 hours) otherwise.
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMilliseconds = showingTrackInfo ? 0L : 86400000L;
                scheduleExpandPlaylist(maxAgeMilliseconds);
            } else {
                // Fixed playlists are built from the four parallel track arrays.
                // getPlaylistModeDefault returns SEQUENTIAL here because neither the playlist nor
                // the service exists yet. refreshList then creates the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio131538/radio_playlist_515084_504518_131538";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio131538_track_files, R.array.Radio131538_track_titles, R.array.Radio131538_track_descriptions, R.array.Radio131538_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistModeDefault();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131538_track_types, R.array.Radio131538_track_files);
                refreshNeeded = playlistExpandable;
            }
            // startRefreshProgress only marks the progress as pending if the menu is not built
            // yet.
            if (Radio131538_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout);

        // Only the rotation is read from the display.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource as the toolbar title set in onCreate.
        return getString(R.string.Radio131538_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the shared activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void updatePlayControls(boolean isPlaying) {
        // Play state counts only while the service is on this activity's playlist. Example: the
        // service is playing another playlist, so isPlaying becomes false and the play button is
        // shown. The stop button is never changed here.
        isPlaying = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        IntentFilter filter;

        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so registrations stay balanced across start and stop cycles.
        if (audioServiceReceiver == null) {
            // The audio service broadcasts for state, now-playing text, position, track change and
            // errors all go to AudioServiceReceiver.
            filter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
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
            // The SetRingtoneService result and error broadcasts go to SetRingtoneReceiver.
            filter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The playlist manager's loaded, not-loaded, saved, expanded and error broadcasts
            // drive playlist replacement in PlaylistManagerReceiver.
            filter = new IntentFilter("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Has no effect until audioService is set; the connection callback calls it again once
        // bound.
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and the current track each time the activity leaves the
        // foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. EXPANDED status re-runs the expansion with progress
        // shown, and SAVED requests a load with a 24-hour maximum age. Every other status leaves
        // the playlist unchanged.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio131538_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                scheduleExpandPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hands the current playlist to the manager for saving, except while the manager is
        // already saving or expanding.
        if (playlistExpandable &&
                !Radio131538_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) may interrupt the sync task's thread; clearing the field lets a later sync
        // start fresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is needed whether the connection completed or is still pending; both flags are
        // cleared so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // Stops blinking and forces the time visible so it is not left hidden by an unfinished
        // blink.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // The progress runnable may be queued on either view, depending on whether the seek bar
        // existed, so both queues are cleared.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // Clearing the cached title view makes the next updatePlaybackUi write the title again;
        // the seek bar is looked up again when the Stopped state arrives.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears progressPending.
        stopRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same content layout that onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play request so that the
                    // TRACK_INDEX extra refers to this playlist's indices.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist it moves the track itself; otherwise only
                // the highlighted row changes and nothing plays.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles on the effective mode: the playlist's mode, else the service's. Example:
                // SEQUENTIAL becomes SHUFFLE with the "shuffle is on" toast, and any other mode
                // becomes SEQUENTIAL.
                if (getPlaylistModeDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
                // counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

   @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;

        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up the info rows and scroll view inside it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                return builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // recording the dialog as showing.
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
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one; the removal happens only when a task
                        // exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll happens after layout, because before
                            // layout the scroll view has no content height to scroll into; the
                            // saved trackInfoScrollY is restored this way.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == 3) {
            // The item is copied to a final local because the callbacks below run later and may
            // outlive later changes to trackInfoItem.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                // Live streams are queried for stream status, while other tracks have their file
                // metadata read.
                if (trackItem.type.isLiveStream()) {
                    String trackUrl = trackItem.uri;
                    // A URL equal to lastBadHtml skips the request and shows the item with empty
                    // stream info.
                    if (isNewHtml(trackUrl)) {
                        trackInfoItem = trackItem;
                        StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                            // Codes -1 and -3 record the URL so that later requests for it are
                            // skipped.
                            @Override public void onError(String url, int code) { if (code == -1 || code == -3) lastBadHtml = url; }
                            @Override
                            public void onStreamInfo(final StreamInfo result) {
                                // Checked again because onError may have marked this URL in the
                                // meantime.
                                if (isNewHtml(trackItem.uri)) {
                                    showTrackInfo(trackItem, result);
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackUrl});
                    } else {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = trackItem;
                    // Closes the progress dialog and fills the info fields. An empty metadata
                    // title falls back to the item title. Null metadata gives blank artist, album
                    // and year, and the item description is used in both cases.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            if (metadata != null) {
                                String title = metadata.title;
                                trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                trackInfoArtist = metadata.artist;
                                trackInfoAlbum = metadata.album;
                                trackInfoYear = metadata.year;
                            } else {
                                trackInfoTitle = trackItem.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Bundled asset tracks are opened from the APK. Example: folder "music" and
                    // uri "a.mp3" open "music/a.mp3", and an empty or null folder opens "a.mp3".
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String trackFilename = trackItem.uri;
                            String trackFolder = playlist != null ? playlist.folder : null;
                            if (trackFolder != null && !"".equals(trackFolder)) {
                                trackFilename = trackFolder + '/' + trackFilename;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(trackFilename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On a failed open the same fallback info is shown, posted to the
                            // handler so the dialog switch happens after the current prepare call
                            // returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any track that is neither a live stream nor an asset has its metadata
                        // read from its uri by MetadataTask.
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }

                }
            } else {
                // With no item to query, the progress dialog is removed on the next main-loop
                // pass.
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

    // Creates and populates the Options Menu (on the menu bar)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only when the playlist can be expanded. Progress that was
        // requested before the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        return super.onPrepareOptionsMenu(menu);
    }

    // Determine how the user selected an option from the options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled records whether this method consumed the item; any item left unhandled is passed
        // to the base class.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This always reports that there is no current track.
                Toast.makeText(Radio131538.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so after changing the mode the item is also
            // offered to the base class. A null message means no toast.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat cases count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position and current track are saved before the expansion replaces
                // the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                // A stop request is sent only when bound, but the item counts as handled either
                // way.
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                AudioService svc = audioService;
                // Prefers the service's now-playing text. The no_track placeholder is not shared,
                // and a shareable item's uri is appended after a space.
                if (svc != null && svc.hasCurrentTrack()) {
                    String trackTitle = svc.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = svc.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else {
                    // Without a service track the playlist's selected row is used; an index of -1
                    // leaves the text empty.
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem selectedItem = playlist.getCurrentItem();
                            nowPlaying = buildNowPlayingText(selectedItem);
                        }
                    }
                }
                // Example: with nothing to say, the shared text is listening_to filled with the
                // app name.
                String shareText =
                        nowPlaying.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appTheme)) : nowPlaying;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is up and its view exists;
        // otherwise no key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set as the activity is being torn down for reconfiguration.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps a finishing task from posting dialogs to a destroyed activity. The
        // service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextTitleColor) {
        // -1 means no swatch color, so the control row keeps its background; the text and icon
        // colors are updated in every case.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(bodyTextTitleColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the "material" key.
        return sharedActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean handled = false;
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Group 1, ringtone. If system settings can already be written, it goes on to
                    // the storage permission step. Otherwise the user is asked to grant
                    // write-settings access first, and the choice and index are stored for
                    // onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    // Group 2 takes the same route as the ringtone case, for the notification
                    // sound.
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    // Group 3 takes the same route, for the alarm sound.
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    // Group 4 shares the long-pressed row rather than the current track. An empty
                    // text falls back to listening_to with the app name, and a missing item or
                    // playlist shows a toast instead.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                String shareText =
                                        nowPlaying.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.appTheme)) : nowPlaying;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 6: {
                    // Group 6 stores the row and shows the progress dialog; onPrepareDialog for
                    // dialog 3 starts the actual fetch.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // The returned value is not used.
                            selectedItem.type.isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: {
                    // Group 11, download and then play. It applies only to downloadable, non-live
                    // rows. A PLAY intent for this index is wrapped in a PendingIntent, together
                    // with a pending load intent for the playlist file, and handed to the cache
                    // service.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next; intents
                            // differing only in extras would otherwise match, so the system could
                            // reuse the earlier PendingIntent.
                            int listRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent startIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                startIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            startIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX", Radio131538_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio131538_PlaylistManager.createLoadIntent(this, "Radio131538_playlist.json");
                            PendingIntent listIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            startIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT", listIntent);
                            PendingIntent contentIntent = PendingIntent.getService(this, listRequestCode, startIntent, 0);
                            if (contentIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent carries the uri, AUTOPLAY true and the pending play
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, contentIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    String url = selectedItem.uri;
                                    downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", url);
                                    downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", contentIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    // Group 12 queues a download with no auto-play, for the same downloadable,
                    // non-live rows only.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                String url = selectedItem.uri;
                                downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", url);
                                downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {
                    // Group 13 cancels a download, and only does so when the cache service is
                    // bound.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 15:
                case 14: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 16: {
                    // Groups 16 and 17 pause or stop only when this row is the service's current
                    // track on this same playlist. Auto-start is turned off first.
                    if (audioService != null && playlist != null) {
                        boolean deleteSource = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
                        if (deleteSource) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopRequest = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(stopRequest);
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean deleteSource = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
                        if (deleteSource) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopRequest = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopRequest);
                        }
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    // Group 18 resets the row's saved progress to 0, stopping playback first if
                    // the row is playing now. The list is redrawn only when something was changed.
                    if (audioService != null && playlist != null) {
                        boolean notify = false;
                        boolean deleteSource = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
                        if (deleteSource) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                String sourceUri = playlist.getUri(index);
                                audioCacheService.setProgress(sourceUri, 0);
                            }
                            notify = true;
                        } else {
                            if (audioCacheService != null) {
                                String sourceUri = playlist.getUri(index);
                                audioCacheService.setProgress(sourceUri, 0);
                                notify = true;
                            }
                        }
                        if (notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: {
                    // Group 19 deletes the cached copy through the bound service, or with a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                String url = selectedItem.uri;
                                deleteIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sends a LOAD request for the playlist JSON file; the argument is passed as the
     * MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void scheduleExpandPlaylist(long delayAmount) {
        Intent expandIntent =
                new Intent("com.fenvetor.newjersey.Radio131538.PlaylistManager.action.LOAD", null, this, Radio131538_PlaylistManager.class);
        expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131538_playlist.json");
        expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", delayAmount);
        startService(expandIntent);
    }

    /**
     * Sends an EXPAND request with the four track array resource ids and saving enabled, and shows
     * refresh progress until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.fenvetor.newjersey.Radio131538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131538_PlaylistManager.class);
        // The base playlist has the same path, id and modes as the one built in onCreate. It is
        // published through setSharedPlaylist before startService, so it is in place when the
        // request is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio131538/radio_playlist_515084_504518_131538";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistModeDefault();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio131538_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131538_track_files);
        expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131538_track_titles);
        expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131538_track_descriptions);
        expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131538_track_types);
        expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131538_playlist.json");
        expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    private void startRefreshProgress() {
        // The menu may not be created yet; progressPending makes onCreateOptionsMenu start the
        // progress later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshProgress() {
        // Collapses the action view if the item exists and always clears the pending flag, so a
        // stale request cannot restart the progress.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with the radio row layout; later calls only swap its
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131538));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the first fully visible row that savePlaybackState stored under "listIndex",
        // defaulting to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        // Auto-play needs both the playlist and the service; when either is missing the flags are
        // kept for onServiceConnected. An explicit index wins and is cleared even when nothing
        // plays; otherwise the pending flag plays track 0.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist, so changed stays
                // false and the user's paused track is left alone.
                boolean changed = audioService.isStopped();
                if (!changed && audioService.isPaused()) {
                    changed = !isCurrent;
                }
                if (changed) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                boolean changed = audioService.isStopped();
                if (!changed && audioService.isPaused()) {
                    changed = !isCurrent;
                }
                if (changed) {
                    playTrack(0);
                }
            } else {
                // With neither auto-play request pending, it returns before the final flag reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as a RecyclerView NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If access was
        // granted, the stored choice and index resume at the storage permission step; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone choices passed by setRingtoneWithPermission. A
        // grant applies the stored list index with the matching RingtoneManager type. An empty
        // result array, as for a cancelled request, counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice and index are cleared after every result, granted or not.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        // Builds the menu only for a valid row. The item id is the list index and the group id is
        // the action code handled by onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem selectedItem = playlist.getItem(listIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry is offered only on devices with a phone radio, as isCellular
                // reports.
                if (isCellular()) {
                    menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundAllowed) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible. The player
            // state name and current index are added when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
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
                    // commit writes synchronously, so the values are stored before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    private void updatePlaybackUi() {
        AudioService service = audioService;
        if (service != null) {
            // Does nothing unless the service is on this playlist. The title is written only when
            // the view is not cached yet, which is right after onStop or playTrack.
            if (isPlaybackActive()) {
                if (service.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int position = service.getPosition();
                    // A position of -1 shows "0:00"; other positions are formatted by
                    // TimeFormatter.
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean playing = service.isPlaying();
                    if (playing) {
                        if (timeCurrentView != null) {
                            // Removing the callback first keeps repeated calls from queuing more
                            // than one progress tick; the first tick runs one second later.
                            timeCurrentView.removeCallbacks(progressRunnable);
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayControls(service.isPlaying());
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistModeDefault() {
        // Precedence is the playlist's mode, then the bound service's mode, then SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private SharedPreferences getAppPreferences() {
        // A named preferences file shared by name. It differs from getPreferences, which
        // savePlaybackState uses and which is private to this activity.
        return getSharedPreferences("com.fenvetor.newjersey.AudioActivity", MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is written to both the local and the service playlist, which may be the same
        // object, then persisted under PLAYLIST_MODE. A toast appears only for a non-empty
        // message.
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
        SharedPreferences prefs = getAppPreferences();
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is updated through its setter, then the local playlist; REPEAT_MODE is
        // persisted and a toast appears only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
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

    private boolean isPlaybackActive() {
        // True only when the service is bound, a playlist exists and the service is on this same
        // playlist as isSameAs defines it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the app's ServiceBinder, which holds a reference to the service; the
            // steps below check the result for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceBound becomes true only here. serviceStarting stays true until onStop resets
            // both.
            serviceBound = true;
            // Refreshes the controls, then resumes blinking if the service is paused on this
            // playlist.
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            // If the service already has tracks from this same playlist, the activity adopts the
            // service's copy so both share current-track state. An empty or missing service
            // playlist receives this activity's playlist instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean compatible = playlist.isSameAs(servicePlaylist);
                    if (compatible) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // As in refreshList, play starts only when the service is stopped, or paused on a
                // different playlist. The pending flags are cleared so refreshList will not play
                // again.
                boolean changed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Unlike refreshList, the explicit-index path also clears autoPlayPending here.
                if (autoPlayTrackIndex >= 0) {
                    if (changed) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (changed) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // After connecting, it selects the shared cache file and then merges this activity's
            // own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio131538_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // nowPlayingHelper is cleared along with the bound flag.
            cacheServiceBound = false;
            nowPlayingHelper = null;
        }
    };

    private void applyToolbarColors(int textColor) {
        // -1 means take the text color from the toolbar theme. When that attribute does not
        // resolve, nowPlayingColor keeps its previous value.
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                nowPlayingColor = textColor;
            }
        } else {
            nowPlayingColor = textColor;
        }
        toolbarAccentColor = nowPlayingColor;

        // The accent is a tint derived from the now-playing color when the toolbar theme resolves;
        // otherwise it equals the now-playing color.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), nowPlayingColor);
        }

        // The play, pause and stop icons and the title and time text all take nowPlayingColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(nowPlayingColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(nowPlayingColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(nowPlayingColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(nowPlayingColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(nowPlayingColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is saved with the instance state and checked against no_track when playback
        // stops or the now-playing text changes.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private boolean isCellular() {
        // Without a TelephonyManager the device counts as cellular. PHONE_TYPE_NONE, a device with
        // no phone radio, returns false.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every 1000 ms while the service is playing, on the seek bar when one
            // is cached and on the time view otherwise. onStop removes it from both.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A -1 position is still handed to the seek bar as-is, while the text shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void setTimeText(String posText) {
        // The time view is looked up once and cached; nothing happens when the layout has no such
        // view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(posText);
        }
    }

    /**
     * Example: title "Song", artist "A" and year "1999" with no album give "Song (A, 1999)", then
     * a space and the uri if it is shareable. Without a title only the uri is used. A non-empty
     * result is wrapped in listening_to; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String trackTitle = "";
        if (selectedItem != null) {
            String nowPlayingText = selectedItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0 ) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasSub = hasArtist || hasAlbum || hasYear;
                // Example: album "B" and year "2001" with no artist give "Song (B, 2001)"; year
                // "2001" alone gives "Song (2001)".
                if (hasSub) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }
                if (selectedItem.isShareable()) {
                    if (nowPlayingText.length() > 0 ) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += selectedItem.uri;
                }
                trackTitle = nowPlayingText;
            } else {
                // Without a title the uri is used whether or not the item is shareable. A null or
                // empty uri leaves the text empty and the method returns "".
                String url = selectedItem.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = selectedItem.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    private void savePlaylist() {
        // Publishes the current playlist through setSharedPlaylist, then asks the manager to write
        // it to the JSON file; PLAYLIST_SAVED is the reply.
        Intent saveIntent =
                new Intent("com.fenvetor.newjersey.Radio131538.PlaylistManager.action.SAVE", null, this, Radio131538_PlaylistManager.class);
        saveIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131538_playlist.json");
        Radio131538_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or new playlist nothing happens. Without a service playlist the new
        // one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a playlist equal to the old one, only the player state is
                // copied. Otherwise the service's list must be the same playlist as the new one,
                // or the service is left unchanged.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept if it still names the service's
                    // current item. Otherwise the item is searched in the new list, then its uri.
                    // Example: the current item X sits at index 5 of the new list, so the new list
                    // selects 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A not-found index of -1 is applied only if isValidIndex accepts it.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so the list shows the right play state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setRingtoneWithPermission(int requestChoice, int listIndex) {
        // Stores the choice and index first so that the permission callbacks can resume them.
        permissionRequestCode = requestChoice;
        pendingRingtoneType = listIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog explains it first; Yes requests the
            // permission, while No or cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String dialogMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(dialogMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // By the time Yes is tapped the field still equals
                                        // requestChoice, so onRequestPermissionsResult receives
                                        // codes 1 to 3.
                                        ActivityCompat.requestPermissions(Radio131538.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        /* fall through */
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestChoice);
            }
        } else {
            // With storage permission already granted it applies the choice at once and clears the
            // pending state.
            switch (requestChoice) {
                case 1: {
                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    }
                case 2: {
                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    }
                case 3: {
                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
                    }
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void setRingtone(int listIndex, int ringtoneType) {
        // Requires mounted external storage, a valid index, a non-live track and, for ringtones, a
        // phone radio; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem;
                if (playlist.isValidIndex(listIndex)) {
                    selectedItem = playlist.getItem(listIndex);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its folder and the RingtoneManager type go to SetRingtoneService,
                    // which reports back with RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", selectedItem);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        // Maps TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to display names; any other type
        // throws IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    private void requestWriteSettingsPermission(int requestChoice, int listIndex) {
        // Opens the system screen for this package's write-settings access with request code 50,
        // so onActivityResult can resume the stored choice.
        permissionRequestCode = requestChoice;
        pendingRingtoneType = listIndex;
        String dialogMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                dialogMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                /* fall through */
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no user-granted write-settings access to check, so
        // the method returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYesListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder popup = new AlertDialog.Builder(this);
        popup.setMessage(message);
        popup.setPositiveButton(android.R.string.yes, onYesListener);
        // Both buttons share one listener, which tells them apart by the which argument.
        popup.setNegativeButton(android.R.string.no, onYesListener);
        popup.setOnCancelListener(onCancelListener);
        popup.create().show();
    }

    private void playTrack(int listIndex) {
        // The index is set even when no adapter item exists; the play request is sent only when
        // the adapter returns an item and the service is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", listIndex);
                startService(startIntent);
                // Clearing the cached title view makes the next updatePlaybackUi rewrite the title
                // for the new track.
                trackTitleView = null;
                // If the connection is gone, the play intent is also used to bind again; otherwise
                // the controls are refreshed at once.
                if (!serviceBound) {
                    serviceStarting = true;
                    ServiceConnection connection = playbackConnection;
                    bindService(startIntent, connection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so each new message replaces the one on screen instead of
            // queuing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        // The task fields are cleared right away; the dialog work is posted to the main-thread
        // handler.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // StreamInfo.empty() is compared by identity. Example: a station titled
                    // "Radio" with song "Hit" gives the title "Radio", two line separators, then
                    // "Hit". The status, listener, peak, maximum and bitrate lines follow.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String s = System.getProperty("line.separator");
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? trackItem.title + s + s + streamInfo.getSongTitle() : trackItem.title;
                        int isOnline = streamInfo.status;
                        trackInfoShoutcast = getString(isOnline != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += s + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        trackInfoShoutcast += s + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        trackInfoShoutcast += s + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        trackInfoShoutcast += s + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String s) {
        // False for null. Example: with lastBadHtml "u", isNewHtml("u") is false and any other URL
        // is true.
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * A class for asynchronously keeping Cache Manager data up-to-date.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio131538 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            Boolean result = false;
            Playlist currentPlaylist = activity.playlist;
            // Runs only when a playlist exists and the cache service is bound.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean allowCache = NetworkState.isStorageAvailable();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                AudioService service = activity.audioService;
                if (service != null) {
                    boolean isCurrent = activity.playlist.isSameAs(service.getPlaylist());
                    // Off this playlist, an empty item stands in for the current track, so no row
                    // matches it.
                    AudioItem currentTrack = isCurrent ? service.getCurrentItem() : AudioItem.empty();
                    int trackTotal = activity.playlist.size();
                    result = Boolean.valueOf(false);
                    for (int i = 0; i < trackTotal; i++) {
                        // Cancellation is checked before each track, so onStop's cancel ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem info = activity.playlist.getItem(i);
                        if (info != null) {
                            String trackUri = info.uri;
                            boolean isCurrentTrack = info.isSameAs(
                                    currentTrack);
                            if (activity.audioCacheService.isKnown(trackUri)) {
                                CacheItem item = activity.audioCacheService.getItem(trackUri);
                                if (item.downloaded) {
                                    // A record marked downloaded whose file is missing, or whose
                                    // caching is disallowed, is unmarked. Example: a null or empty
                                    // fileName unmarks it.
                                    if (!allowCache ||
                                            activity.audioCacheService == null ||
                                            item.fileName == null ||
                                            item.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getCachePath(item.fileName)).exists()) {
                                        activity.audioCacheService.setDownloaded(trackUri, false);
                                        result = Boolean.valueOf(true);
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(item.fileName)).exists()) {
                                        activity.audioCacheService.setDownloaded(trackUri, true);
                                    } else {
                                        activity.audioCacheService.onItemStatusChanged(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    result = Boolean.valueOf(true);
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // When downloads are allowed, QUEUED records of downloadable,
                                // non-live tracks are queued again.
                                if (allowDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(info.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track that is not the
                                    // service's current one becomes STOPPED.
                                    if (!isCurrent || !isCurrentTrack) {
                                        activity.audioCacheService.onItemStatusChanged(trackUri, CacheItem.CacheState.STOPPED);
                                        result = Boolean.valueOf(true);
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing, and
                            // PAUSED while paused.
                            if (isCurrent && isCurrentTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.onItemStatusChanged(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.onItemStatusChanged(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = Boolean.valueOf(true);
                                } else if (service.isPaused()) {
                                    activity.audioCacheService.onItemStatusChanged(trackUri, CacheItem.CacheState.PAUSED);
                                    result = Boolean.valueOf(true);
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; play-state marks are
                    // left untouched.
                    Playlist currentPlaylist2 = activity.playlist;
                    int currentPlaylistCount = currentPlaylist2.size();
                    for (int i = 0; i < currentPlaylistCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem info = currentPlaylist2.getItem(i);
                        if (info != null) {
                            String trackUri = info.uri;
                            if (activity.audioCacheService.isKnown(trackUri)) {
                                CacheItem item = activity.audioCacheService.getItem(trackUri);
                                if (item.downloaded) {
                                    if (!allowCache ||
                                            activity.audioCacheService == null ||
                                            item.fileName == null ||
                                            item.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getCachePath(item.fileName)).exists()) {
                                        activity.audioCacheService.setDownloaded(trackUri, false);
                                        result = Boolean.valueOf(true);
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && activity.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(item.fileName)).exists()) {
                                        activity.audioCacheService.setDownloaded(trackUri, true);
                                    } else {
                                        activity.audioCacheService.onItemStatusChanged(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    result = Boolean.valueOf(true);
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is always a Boolean; the list is redrawn only when something changed and
            // the task was not cancelled.
            boolean needRefresh = ((Boolean) result).booleanValue();
            if (!isCancelled() && needRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // All broadcasts are ignored unless the service is on this activity's playlist.
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
                intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause control, stops blinking and
                    // zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing rewrites the time and restarts the one-second progress tick
                        // through updatePlaybackUi.
                        updatePlaybackUi();
                        updatePlayControls(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the elapsed time.
                        updatePlayControls(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // Stopped zeroes the progress and stops blinking. The title is blanked
                        // unless it is the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra defaults to 0.
                    int pos = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Example: the service is stopped and the title reads a
                // track name, so the new text is replaced by "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    boolean stopped =
                            audioService != null
                                    && audioService.getState() == AudioService.PlaybackState.Stopped;
                    if (stopped) {
                        boolean wasPlaying =
                                statusText != null
                                        && !statusText.equals(getString(R.string.no_track));
                        if (wasPlaying) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a null message leaves the title unchanged.
                String message = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are matched, and neither branch acts on them.
            if ("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvetor.newjersey.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isCurrent is computed against the old playlist before it is replaced, and shuffle is
            // read while the old playlist still holds the user's mode. Then the shared playlist is
            // adopted with repeat OFF, synced to the service, listed, saved and shown.
            if ("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrent =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistModeDefault();
                Playlist newPlaylist = Radio131538_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // Resumes blinking when the service is paused on the newly adopted playlist.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved playlist could be loaded, the activity falls back to a full
                // expansion.
                expandPlaylist();
            } else if ("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without saving or blinking; progress stops
                // even when no playlist arrived.
                boolean isCurrent =
                        audioService != null
                                && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistModeDefault();
                Playlist newPlaylist = Radio131538_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                stopRefreshProgress();
            } else if ("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvetor.newjersey.Radio131538.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name. Only ERROR_EXPANDING stops the refresh
                // progress.
                String statusName = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
