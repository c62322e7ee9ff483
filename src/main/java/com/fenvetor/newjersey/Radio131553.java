/*
 * Plays a list of audio tracks through a bound playback service and keeps the screen in step with
 * it. The list is either built at once from resource arrays or, when those arrays call for
 * expansion, loaded, expanded and saved by a background playlist manager service that answers with
 * local broadcasts. Each new list is reconciled with the copy the playback service holds before it
 * is handed over. onStart binds the service and registers three receivers and onStop undoes both,
 * while onServiceConnected adopts or supplies the playlist and may auto-start a track; per-track
 * context actions cover a track-info dialog, sharing, setting a ringtone behind a permission
 * chain, and cache downloads.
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so every row tap and long-press arrives here with a list position.
 */
public class Radio131553 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Kept as fields so savePlaybackState can read the first fully visible row and
     * refreshPlaylistView can scroll back to it from preferences.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused afterwards: onPrepareDialog fills
     * its text views and onSaveInstanceState reads its scroll offset. Null until that dialog has
     * been created.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track-info scroll view; it is saved only while the dialog shows,
     * reset to 0 by showTrackInfo, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * This and the next five strings hold the contents of the track-info dialog. showTrackInfo
     * fills them, onPrepareDialog shows each non-empty one and hides the empty ones, and they
     * travel through the saved-instance bundle so a recreated activity can show the same dialog
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. The context menu sets it before
     * showDialog(3), onPrepareDialog reads it to pick a task, and showTrackInfo or a cancel clears
     * it; it is parcelled into the bundle only when non-null.
     */
    AudioItem pendingTrackItem;
    /**
     * The one running info task, if any. It is cancelled by onDestroy and by cancelling the
     * progress dialog, and showTrackInfo sets it back to null once a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Stream address whose last info fetch failed with code -1 or -3; isNewHtml compares against
     * it so dialog 3 skips a repeat fetch for that address. Declared volatile so a write from a
     * task callback is visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 marks it unset; onCreate then fills it from AppUtils.getAppId, and it is later passed to
     * AppUtils.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * True when the resource arrays need expansion, which routes the playlist through the manager
     * service; saved in the bundle and checked again by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * refreshPlaylistView or onServiceConnected first finds both playlist and service clears it,
     * so playback from index 0 is attempted at most once.
     */
    private boolean autoPlayPending;
    /**
     * Last text put into the title view, kept even when the view is absent; it is saved in the
     * bundle and compared with the no_track string to decide whether a stopped player should blank
     * the title.
     */
    private String statusText;
    private boolean retainedInstance;

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSession cacheSession;
    private CacheSyncTask cacheTask;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when it finds this set.
     */
    private boolean progressWhenReady;
    /**
     * This and pendingItemIndex carry the chosen sound kind (1 ringtone, 2 notification, 3 alarm)
     * and the list position across the write-settings screen and the storage-permission prompt; -1
     * in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerMode  = PlayerType.STREAM;
    /**
     * Created on first use and then reused, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private int iconColor = -536870913;
    private int iconColorDark = -536870913;
    /**
     * True while the track-info dialog is meant to be visible; both dismiss paths of dialog 2
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for an
     * expandable playlist and it is carried in the bundle across recreation.
     */
    private boolean needRefresh;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested turns true as soon
     * as bindService is called, so onStart and playTrack do not bind twice while the connection is
     * still pending. onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean cacheBound;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none. It takes
     * precedence over autoPlayPending and is reset to -1 after one attempt whether or not playback
     * started.
     */
    private int autoPlayTrack = -1;
    /**
     * Built with no looper argument while the activity is constructed, so it posts to the main
     * thread; dialog changes that follow task callbacks go through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Toggles the elapsed time on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible starts false, so the first tick hides the time, the second shows it,
            // and so on. The view must already have been looked up by setCurrentTimeText,
            // otherwise ticks do nothing.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs once per post: it writes the position, then posts itself again one second later
            // only while the service reports playing, so the loop ends by itself on pause or stop
            // and refreshPlaybackUi starts a new one. A position of -1 is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated, and the time view carries the
                // next post instead of the seek bar.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131553_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Start, stop
    // =============================

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same local broadcast manager registers and unregisters all three receivers in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131553_activity_title);

        // The controls layout is swapped into the stub at run time. Passing -1 (View.NO_ID) as the
        // inflated id leaves the inflated root with whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held and gets this activity as listener;
        // onClick tells them apart by view id.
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppId(this);
        }

        boolean gettingTrackInfo = false;
        boolean fromNotification = false;

        // Restoring from the bundle: gettingTrackInfo becomes true if the info dialog was showing
        // or a fetch was pending, which later makes the saved playlist load with a maximum age of
        // 0.
        if (savedInstanceState != null) {
            // Restore state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // Bundle keys here must match those written in onSaveInstanceState character for
            // character, including this one; a mismatch silently yields null or the default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // AudioItem extends Parcelable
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

            // The title view is refilled from the saved text at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from a plain intent gives true; a launch with fromNotification
        // set, or any recreation with a bundle, gives false.
        autoPlayPending = (savedInstanceState == null) && (! fromNotification);

        // Only when the manager is neither loading nor expanding does this screen decide how to
        // get a playlist; otherwise the manager's broadcast will deliver it.
        if (! Radio131553_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131553_track_types, R.array.Radio131553_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). When the info dialog was showing
                // or being fetched, 0 is passed instead.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable case: the list is built synchronously from the four resource
                // arrays, with repeat off, the current shuffle mode and the class name as playlist
                // id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio131553/radio_playlist_515084_504518_131553";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio131553_track_files, R.array.Radio131553_track_titles, R.array.Radio131553_track_descriptions, R.array.Radio131553_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView(); // Need to do this here in case audio service is already set up
            }
        }
        else {
            // The manager is busy: flags are recomputed only on a fresh start, a restored bundle
            // keeps its own values, and an expansion in progress shows the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131553_track_types, R.array.Radio131553_track_files);
                needRefresh = playlistExpandable;
            }

            boolean updating = Radio131553_PlaylistManager.isExpanding(this);
            if (updating) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the icon colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Need to check the player type preference. User could change it
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service (will call onServiceConnected() when the connection is made).
        if (! serviceBound && ! serviceBindRequested) {
            // The flag is set before binding so a second onStart or a playTrack before the
            // connection arrives does not bind again.
            serviceBindRequested = true;
            Intent intent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so every start/stop pair registers once.
        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.Radio131553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.newjersey.Radio131553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.newjersey.Radio131553.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until a service reference is held; on the first start onServiceConnected
        // repeats the refresh once the binding completes.
        refreshPlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // Called after onStop
        super.onRestart();

        // After a stop, an expandable playlist is refreshed from the manager's last status:
        // EXPANDED leads to a new expansion, SAVED to a reload of the file if it is at most 24
        // hours old; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Radio131553_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position, player state and current track go to preferences whenever the screen
        // leaves the foreground.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Written only when non-null; on restore getParcelable then yields null for the absent
        // key.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog is up; otherwise no offset is
        // written and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding; expandPlaylist asks the manager to save after expanding.
        if (playlistExpandable) {
            if (! Radio131553_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled with interruption and dropped; its doInBackground
        // checks isCancelled between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service.
        // Don't stop playing music in our notification service if user leaves the app.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Stopping the blinker could leave the time hidden mid-cycle, so the view is forced
        // visible and the progress loop is removed.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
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

        // Clearing these forces fresh lookups; refreshPlaybackUi writes the title only when
        // trackTitleView is null, so the next start shows current text.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears progressWhenReady so a restarted screen does not
        // resume a stale animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the pending item dropped so a late callback has no fetch
        // to complete; the service reference is cleared only here, not in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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
    protected void onToolbarSwatchReady(int statusBarColor, int titleBarColor) {
        // -1 means no status-bar colour was picked; otherwise the controls bar takes it as
        // background.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleBarColor);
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
    protected void onUserLeaveHint() {
    }

    private static String analyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Expansion runs in the manager service. An empty playlist carrying path, repeat off,
        // current shuffle mode and id is stored through setCurrentPlaylist first, then the intent
        // passes the resource array ids and the file name. The manager answers with
        // PLAYLIST_EXPANDED or an ERROR status, and both handlers stop the animation started
        // below.
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131553.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131553_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio131553/radio_playlist_515084_504518_131553";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio131553_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131553_track_files);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131553_track_titles);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131553_track_descriptions);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131553_track_types);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131553_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the file itself, which is why onStop skips
        // its own save while expansion runs.
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent); // Trigger playlist expansion in background

        startRefreshAnimation();
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with one tall row partly
            // scrolled or an empty list; position 0 is stored then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                // Can't tell what screen was selected; use the first one
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously and returns once the values are stored.
                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once with this activity as context and as both listeners; later
        // calls only swap the playlist it shows.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio131553);

            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Scrolls back to the row saved by savePlaybackState, or to the top when nothing was
        // saved.
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start the requested track unless the service is busy with this playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist): a stopped service always
                // allows the start, a paused one only when paused on another playlist, and a
                // playing one never. Example: paused on this same playlist gives false, so the
                // listener's paused track is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The explicit index is consumed after one attempt; autoPlayPending is also
                // cleared below, so the start-at-zero default cannot fire later.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            else {
                // Neither flag is set, so there is nothing to clear. When playlist or service is
                // still null none of this runs and the flags wait for onServiceConnected.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // The same file is used for the shuffle and repeat settings.
        return getSharedPreferences("com.fenvetor.newjersey.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The manager reads the named file and replies PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * makes the receiver start an expansion instead.
     */
    private void loadPlaylist(long maxAge) {
        // Request load of playlist
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131553.PlaylistManager.action.LOAD", null, this, Radio131553_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131553_playlist.json");
        // The limit comes from the caller, either 86400000 (one day) or 0.
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // Request save of playlist
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131553.PlaylistManager.action.SAVE", null ,this, Radio131553_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131553_playlist.json");
        // The playlist is handed over through the manager's static slot before the service starts,
        // since the intent carries only the file name.
        Radio131553_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local current index moves first, even if the item or the service turns out to be
            // absent below.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item comes from the adapter, which must already be attached; a null item or service
        // means only the index changes.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // The service is given this playlist, player type 3 and auto-start off before the play
            // intent with the chosen index is sent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulled so the next refreshPlaybackUi rewrites the title for the new track.
            trackTitleView = null;

            // If the binding was dropped, the same play intent is used to bind; onServiceConnected
            // then refreshes the UI.
            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play resumes at the playlist's current index, or 0 when there is no playlist; the
            // service is handed this playlist first so the command applies to it.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the local index moves and the rows are redrawn, with a toast when
                // there is no playlist.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; currentShuffleMode reads the mode from
                // the playlist, the service or SEQUENTIAL, in that order.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // or no mode the start is OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    repeatMode = playlist.repeatMode;
                }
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

    // Options menu
    // =================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is visible the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and its reference is stored so
        // startRefreshAnimation can expand it; a pending animation recorded before the menu
        // existed starts here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu and supplies the return
        // value.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // handled stays true for items fully dealt with here; false passes the item on to the base
        // class.
        boolean handled = true;

        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        // Refresh saves list position and player state first, then restarts expansion.
        if (id == R.id.refresh) {
            savePlaybackState();

            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.share) {
            // Share text prefers what the service is playing: its now-playing text unless empty or
            // the no_track string, followed by the current item's address when that item is
            // shareable. Without a current service track it falls back to the local current item.
            String listening = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0 && ! track.equals(getString(R.string.no_track))) {
                    listening = getString(R.string.listening_to, track);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listening = buildListeningText(playlist.getCurrentItem());
            }

            // With nothing to describe, the text becomes the listening_to string with the app
            // name.
            if (listening.length() == 0) {
                String appName = AppUtils.getAppName(this, themeColor);
                listening = getString(R.string.listening_to, appName);
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, listening);
            startActivity(sharingIntent);
        }
        else if (id == R.id.shuffle_mode_on) {
            // The shuffle items change the mode without a toast but still pass the item to the
            // base class by leaving handled false.
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
        }
        else if (id == R.id.repeat_mode_off) {
            // Repeat items count as handled only when a playlist exists; without one nothing
            // changes and the base class gets the item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
        }
        else {
            handled = false;
        }

        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    // Dialogs
    // ======================================

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info alert and id 3 the indeterminate progress shown while details are
        // fetched; other ids go to the base class.
        switch (id) {
        case 2: {
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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
        case 3: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // While a task is running, cancelling the progress dialog cancels the fetch, drops the
            // pending item and removes dialog 3 so it is no longer kept as a managed dialog; with
            // no task the cancel only dismisses it.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }
        default:
            break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Runs on every showDialog(2); nothing is filled unless showingTrackInfo is set and
            // the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line    = trackInfoView.findViewById(R.id.artist_line);
                    TextView text    = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each field block below follows one pattern: a non-empty value makes its
                    // heading, divider and text visible and sets the text, while an empty or null
                    // value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line    = trackInfoView.findViewById(R.id.album_line);
                    TextView text    = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum!= null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line   = trackInfoView.findViewById(R.id.year_line);
                    TextView text   = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line   = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView text   = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line   = trackInfoView.findViewById(R.id.description_line);
                    TextView text   = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted to the view's queue so it runs after the new
                            // text has been laid out, then moves to the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case 3: {
            // Dialog 3 decides how to fetch details for pendingTrackItem. Live streams use
            // StreamInfoTask unless the address failed last time; other items read local metadata,
            // either from an asset descriptor or from the item's address.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // An address equal to lastBadHtml skips the fetch and shows the dialog with
                    // empty stream info.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                            // Only error codes -1 and -3 record the address, so later requests for
                            // it skip the fetch; other codes leave the dialog waiting.
                            @Override public void onError(String url, int code) { if (code == -1 || code == -3) lastBadHtml = url; }
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        currentTask = task;

                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = item;

                    // Both metadata paths use this listener, which ignores the info it receives
                    // and shows the dialog with the item's own title and description.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, null);
                        }
                    };

                    // Assets are opened as file descriptors for AssetInfoTask; other non-stream
                    // items pass their address to MetadataTask.
                    if (item.isAsset()) {
                        // Asset
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;

                        try {
                            String assetName = item.uri;
                            // Assets are opened relative to the playlist folder when it is
                            // non-empty, e.g. folder "music" and uri "a.mp3" give "music/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && ! "".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetName);

                            task.execute(afd);
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();

                            // If the asset cannot be opened the fetch is abandoned, but the dialog
                            // still shows with the item's basic details; the swap is posted to the
                            // handler.
                            currentTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Regular file
                        MetadataTask task = new MetadataTask(callback);
                        currentTask = task;

                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Fetch state is cleared at once on the calling thread; the dialog work is posted so it
        // runs on the handler's main thread whichever thread delivers the result.
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Null or the shared empty instance means no stream details: the title is the
                    // item's own and the stream-status text is empty, which hides that section.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the item title gets two line separators and the song,
                        // e.g. item "Station" and song "Tune" give "Station", a blank line, then
                        // "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online when status is non-zero and offline otherwise, then
                        // current and unique listeners, peak, maximum and bitrate, each formatted
                        // by its string resource.
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
                    }

                    // Artist, album and year are always cleared, so only title, stream status and
                    // description can show; the scroll resets to the top before dialog 2 is shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Playback
    // ====================================

    private void refreshPlaybackUi() {
        // Configure the screen for the currently-loaded track
        if (audioService != null && isPlayingPlaylist()) {
            // Runs only while the service holds this playlist. The title is written only when
            // trackTitleView is null, which callers arrange by nulling it after a track change.
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                if (progress != -1) {
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                // Any pending progress post is removed before a new one, so repeated refreshes
                // keep a single once-a-second loop.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            // Play and pause buttons follow the service state in both the track and the no-track
            // case.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Syncs a newly loaded playlist with the one held by the audio service and hands it over
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Because both callers assign the playlist field to the new list before calling,
                // this compares the service's copy with the new list. When they differ, the new
                // list is handed over only if it describes the same playlist; otherwise the method
                // returns and the service keeps its own.
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted when it points at the item actually playing;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by address, and -1 results when it is absent or nothing plays.
                    int index = servicePlaylist.getCurrentIndex();

                    // Go with the current item
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // Example: the service played index 4 but the new list holds that item at
                    // index 6; the lookup finds 6. An index not valid for the new list leaves its
                    // current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, so the new list
                // carries the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, held an equal one, or held the same
            // playlist; the new list then replaces the service's copy.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setItemAsSoundWithPermission(int whichSound, final int itemIndex) {
        // The request is remembered first, because the rationale dialog and the system prompt both
        // complete later in callbacks.
        pendingRequestCode = whichSound;
        pendingItemIndex = itemIndex;

        // When WRITE_EXTERNAL_STORAGE is already granted the sound is set at once below.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a yes/no dialog explains the
            // request; yes opens the system prompt, while no or cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener;
                DialogInterface.OnCancelListener cancelListener;

                buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The sound kind 1, 2 or 3 doubles as the permission request code, so
                            // onRequestPermissionsResult can tell which sound to set.
                            ActivityCompat.requestPermissions(Radio131553.this,
                                    new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };

                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                String request = getString(R.string.file_save_permission_request);

                showPermissionDialog(request, buttonListener, cancelListener);
            }
            else {
                // Request permission from the user. Result goes to
                // onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichSound);
            }
        }
        else {
            // Permission already held: each code maps to its RingtoneManager type and the pending
            // request is cleared; any other code does nothing.
            switch (whichSound) {
            case 1:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettings(int whichSound, final int itemIndex) {
        // Same pending fields as the storage step, since a granted write-settings result leads
        // straight into it.
        pendingRequestCode = whichSound;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener buttonListener;
        DialogInterface.OnCancelListener cancelListener;

        buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Yes opens the system screen for this package's write-settings permission
                    // with request code 50, which onActivityResult matches.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };

        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        String request = getString(R.string.write_settings_permission_request);

        showPermissionDialog(request, buttonListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The screen's result code is ignored and the permission is re-checked directly. If
        // granted with a request still pending, the storage step runs next, so setting a sound
        // passes write settings, then storage, then setItemAsSound.
        if (requestCode == 50) {
            boolean granted = canWriteSettings();

            if (! granted) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
            else if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                setItemAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Handle permission request results
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
        case 2:
        case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // An empty grantResults means the prompt was dismissed; only a grant of the first
                // permission sets the sound, using the remembered list position.
                if (requestCode == 1) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                else if (requestCode == 2) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                else {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
        }
        default:
            // Other request codes go to the base class; the pending fields are cleared afterwards
            // in every case.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        this.pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void showPermissionDialog(String request,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons and tells them apart by the button code it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(request)
                .setPositiveButton(android.R.string.yes, buttonListener)
                .setNegativeButton(android.R.string.no, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onItemClick(int clickIndex) {
        // Negative positions are ignored.
        if (clickIndex < 0) {
            return;
        }

        playTrack(clickIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this playlist; in every other case play shows,
        // so exactly one of the two is visible when both exist.
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The mode is set on both the local and the service playlist, which after adoption may
            // be the same object, and persisted under PLAYLIST_MODE.
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so they change the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // Repeat goes to the service through its setter, to the local list directly, and to
            // preferences as REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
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

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference; the null checks that follow
            // allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service found paused on connect puts the elapsed time into blinking mode.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Set to blinking mode
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same as ours replaces the local one, so
                // screen and service hold one object; a null or empty one receives ours. A
                // different non-empty playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Service is already playing this playlist; use its copy instead
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // As in refreshPlaylistView(), the requested track starts only when the service is
                // stopped, or paused on a different playlist. An explicit AutoPlayTrack index takes
                // precedence over the start-at-zero default, and both flags are cleared so
                // refreshPlaylistView() cannot start playback a second time.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service reference is stored and the binding flagged before the two file
            // calls, which run in this order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio131553_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound   = false;
            // Losing the connection also drops the cache session.
            cacheSession = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // playback of a different playlist does not change these controls.
            String action = intent.getAction();

            if (! isPlayingPlaylist()) {
                // This isn't our playlist
                return;
            }

            if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
                intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is absent or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                case Stopped: {
                    // Stopped resets seek bar and time to zero, shows play, stops blinking with
                    // the time visible, and blanks a title that is not already the no_track text.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                case Playing: {
                    // Playing refreshes the whole panel, which restarts the progress loop, and
                    // ends any blinking.
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case Paused: {
                    // Paused shows play and starts blinking the elapsed time.
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                }
                case Preparing: {
                    if (audioService != null) {
                        // Preparing shows the new track's text from the service, shows pause in
                        // advance and resets the position to zero.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                }
                default:
                    break;
                }

                // Rows are redrawn after every state change so each row can reflect it.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
                else {
                    int value = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            }
            else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, a new non-empty text
                // blanks the title instead when the title currently holds something other than
                // no_track.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            value = "";
                        }
                    }
                }

                setTrackTitle(value);
            }
            else if ("com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title area.
                String value = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.newjersey.Radio131553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the list to the service is decided against the old playlist,
                // before it is replaced: yes when the service has none or holds the same playlist.
                boolean adoptPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    adoptPlaylist = (servicePlaylist == null) || (servicePlaylist.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A loaded list always starts with repeat off and keeps the current shuffle mode.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager passes the list through its static slot; a null slot leaves the
                // screen unchanged.
                Playlist inputPlaylist = Radio131553_PlaylistManager.getCurrentPlaylist();
                if (inputPlaylist != null) {
                    playlist = inputPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before the list view refresh so the current index taken from the
                    // service is already set when rows are drawn.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is saved back at once through the manager.
                    savePlaylist();

                    // adoptPlaylist can only be true when audioService was non-null above.
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Set to blinking mode
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvetor.newjersey.Radio131553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the list is rebuilt by expansion instead.
                expandPlaylist();
            }
            else if ("com.fenvetor.newjersey.Radio131553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean adoptPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    adoptPlaylist = (servicePlaylist == null) || (servicePlaylist.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Same order as for PLAYLIST_LOADED: adoptPlaylist was computed against the old
                // playlist, and the expanded playlist is adopted only if the manager actually has
                // one.
                Playlist inputPlaylist = Radio131553_PlaylistManager.getCurrentPlaylist();
                if (inputPlaylist != null) {
                    playlist = inputPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops whether or not the manager delivered a playlist.
                stopRefreshAnimation();
            }
            else if ("com.fenvetor.newjersey.Radio131553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvetor.newjersey.Radio131553.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extraStatus = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
                // valueOf throws on an unknown status name, while an absent extra yields null and
                // is ignored. Only an expansion error needs handling here, to stop the animation.
                PlaylistStatus status = extraStatus != null ? PlaylistStatus.valueOf(extraStatus) : null;
                if (status != null) {
                    switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING: {
                        stopRefreshAnimation();
                        break;
                    }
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
            }
            else if ("com.fenvetor.newjersey.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's records with files on storage and with what the playback
     * service is doing, off the main thread. doInBackground reports whether any record changed and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be set before execute, since both phases dereference it without a check.
         */
        Radio131553 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object ...params) {
            boolean changedSomething = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage and download availability are read once per run, so a change during the
                // run takes effect next time.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // matching tells whether the service plays this playlist; when it does not,
                    // AudioItem.empty() stands in for the current item and the current-item step
                    // below is skipped because matching is false.
                    boolean matching = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = matching ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked once per item, so a cancelled run stops between
                        // items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean current = item.isSameAs(audioItem);
                        // Only addresses the cache service already knows are checked; unknown
                        // items skip straight to the current-item step below.
                        if (activity.audioCacheService.isKnown(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A downloaded item stays marked as downloaded only while storage is
                            // available and its cache file exists; otherwise the flag is cleared.
                            if (cacheItem.downloaded) {
                                boolean save = false;
                                if (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                    save = true;
                                }

                                if (! save) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changedSomething = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean save = false;
                                if (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                    save = true;
                                }
                                if (save) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.NONE);
                                }

                                changedSomething = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Download queued items when caching is allowed
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                // Queued items go to the download queue only when they are
                                // downloadable and not live streams.
                                if (item.isDownloadable()) {
                                    if (! item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                            }
                            else
                            // Only the item the service is playing can be in a playing state
                            if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A playing or streaming record is set to STOPPED unless it is the
                                // service's current item on this playlist.
                                if (! matching || ! current) {
                                    activity.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.STOPPED);
                                    changedSomething = true;
                                }
                            }
                        }

                        // Reflect the audio service state on the current item
                        if (matching && current) {
                            // Playing while streaming maps to STREAMING, playing otherwise to
                            // PLAYING, and paused to PAUSED; in any other state the record is left
                            // as it is.
                            CacheItem.CacheState state = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }

                            if (state != null) {
                                activity.audioCacheService.onItemStatusChanged(uri, state);
                                changedSomething = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the downloaded flags and DOWNLOADED states
                    // are checked against storage; an item whose file is present, or whose record
                    // is neither, is skipped without counting a change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean save = false;
                                    if (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        save = true;
                                    }

                                    if (save) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean save = false;
                                    if (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        save = true;
                                    }
                                    if (save) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changedSomething = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed so it fits the Object result type; onPostExecute casts it back.
            return new Boolean(changedSomething);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedSomething = (Boolean) result;

            // The list is redrawn only when the run was not cancelled and something changed.
            if (! isCancelled() && changedSomething && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void applyToolbarColors(int color) {
        // -1 asks for the text colour of the toolbar theme, and if that theme is absent the icon
        // colour keeps its previous value; any other value is used directly.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = color;
            }
        }
        else {
            iconColor = color;
        }

        // The dark variant starts equal to the icon colour and is tinted only when a toolbar theme
        // exists.
        iconColorDark = iconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColorDark = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    iconColor);
        }

        // Play, pause and stop icons take the colour through SRC_IN, which keeps each icon's shape
        // and replaces its colour; the title and time text take it directly.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is absent, so onSaveInstanceState still saves it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String current) {
        // The view is looked up on first use; the blinker and the progress loop rely on this field
        // being filled here.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(current);
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when both exist and the service's playlist is the same as this screen's; most
        // service-driven updates are gated on it.
        boolean result =  audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());

        return result;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // The local playlist's mode comes first, then the service's, then SEQUENTIAL when neither
        // exists.
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null){
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private String soundTypeName(int ringtoneType) {
        int stringKey = 0;
        // Only the three RingtoneManager types have names; any other type throws, so callers pass
        // only these.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringKey = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringKey = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringKey = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringKey);
    }

    private boolean isNewHtml(String html) {
        // Null is never new. Example: after a fetch for address X failed, isNewHtml(X) is false
        // and isNewHtml(Y) is true.
        return html != null && ! html.equals(lastBadHtml);
    }

    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true for any phone type other than NONE, and also when no telephony manager is
        // available; setItemAsSound and the context menu use it to gate ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Build.VERSION_CODES.M writing system settings needs no run-time grant, so the
        // result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void startRefreshAnimation() {
        boolean progress = true;

        // If the menu is not built yet there is no item to expand; progressWhenReady records the
        // request and onCreateOptionsMenu starts it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressWhenReady = progress;
    }

    private void stopRefreshAnimation() {
        // progressWhenReady is cleared even when there is no item, so a later menu creation does
        // not start a stale animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Example: title "Song", artist "A", album empty and year "1999" give "Song (A, 1999)",
     * followed by the uri when shouldShareUri() is true. Without a title the uri is used alone,
     * and with neither, or a null item, the result is empty.
     */
    private String buildListeningText(AudioItem item) {
        String track = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;

                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;

                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;

                // Details are joined in artist, album, year order with commas; e.g. only album "B"
                // gives "Song (B)", while album "B" and year "2001" give "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The address is appended after a space when the item is shareable.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                track = title;
            }
            else {
                // Untitled items fall back to the address itself, if any.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    track = item.uri;
                }
            }
        }

        if (track.length() == 0) {
            return "";
        }
        String listening = getString(R.string.listening_to, track);
        return listening;
    }

    private void setItemAsSound(final int itemIndex, final int ringtoneType) {
        // External storage must be mounted; otherwise a toast names the sound kind and nothing is
        // sent.
        boolean extStorageAvailable = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            extStorageAvailable = true;
        }

        if (extStorageAvailable) {
            String message = null;

            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // Live streams cannot become sounds, and ringtones are refused when isGsmPhone
                    // is false; each refusal becomes a toast message.
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                    }
                    else if (! isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    }
                    else {
                        // The work is done by SetRingtoneService, which gets the item, the
                        // playlist folder and the ringtone type; its outcome comes back as a
                        // broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    message = getString(R.string.error_could_not_get_selected_item);
                }
            }
            else {
                message = getString(R.string.error_no_playlist);
            }

            // A message is set only on the refusal and error paths, so only those show a toast
            // here.
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position and the group id carries the action; -1 as id goes
        // straight to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        Intent intent = null;
        switch (group) {
        // Groups 1 to 3 set a ringtone, notification or alarm sound: write-settings permission is
        // requested first when not held, otherwise the storage step runs directly.
        case 1:
            if (ringtoneEnabled) {
                if (! canWriteSettings()) {
                    requestWriteSettings(1, position);
                }
                else {
                    setItemAsSoundWithPermission(1, position);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (! canWriteSettings()) {
                    requestWriteSettings(2, position);
                }
                else {
                    setItemAsSoundWithPermission(2, position);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (! canWriteSettings()) {
                    requestWriteSettings(3, position);
                }
                else {
                    setItemAsSoundWithPermission(3, position);
                }
            }
            break;
        case 4: {
            // Share builds the text with buildListeningText and the app-name fallback, and returns
            // true once the share activity starts.
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String listening = buildListeningText(audioItem);
                        if (listening.length() == 0) {
                            String appName = AppUtils.getAppName(this, themeColor);
                            listening = getString(R.string.listening_to, appName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listening);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        }
        // Track info remembers the item and shows the progress dialog; onPrepareDialog starts the
        // fetch.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case 11: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                    // Group 11 downloads and then plays. Each PendingIntent gets a fresh request
                    // code from RequestCodes, since pending intents that differ only in extras
                    // would otherwise be treated as the same one.
                    int reqCode = RequestCodes.next();

                    // Intent that starts playback once the download has finished
                    Intent waitingIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY", null, this, AudioService.class);
                    waitingIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", position);
                    waitingIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        waitingIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", playlist.id);
                    }

                    // The waiting intent names the playlist id and the manager prefix, and below
                    // also carries a pending intent that loads the saved playlist file through the
                    // manager.
                    waitingIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX", Radio131553_PlaylistManager.getActionPrefix());

                    String title = audioItem.title;
                    if (title != null && ! title.isEmpty()) {
                        waitingIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio131553_PlaylistManager.createLoadIntent(this, "Radio131553_playlist.json");
                    PendingIntent loadResponseIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    waitingIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT", loadResponseIntent);

                    PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, waitingIntent, 0);

                    if (pendingIntent != null) {
                        // With a bound cache service the download is asked for directly; otherwise
                        // a DOWNLOAD intent carries the address, autoplay on and the waiting
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        // A null pending intent means playback could not be arranged; the toast
                        // reports it and the event counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            break;
        }
        case 12: {
            // Group 12 queues a download with autoplay off; like group 11 it skips items that are
            // not downloadable or are live streams.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        }
        case 19: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Group 19 deletes the cached copy, directly or through a DELETE intent when
                    // the cache service is not bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                    }
                    else {
                        Intent deleteIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        }
        case 13: {
            // Group 13 cancels a download and needs the bound cache service; without it nothing
            // happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        }
        case 16: {
            // Groups 16 and 17 pause or stop only when the row is the service's current track on
            // this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        }
        case 17: {
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        }
        case 18: {
            // Group 18 resets the row's saved progress to 0, first stopping playback when the row
            // is the playing track; the list is redrawn only when something was done.
            if (audioService != null && playlist != null) {
                boolean found = false;

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    found = true;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                }
                else if (audioCacheService != null) {
                    found = true;
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                }

                if (found) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        // Groups 14 and 15 both play the row, as a tap does.
        case 14:
        case 15: {
            playTrack(position);

            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
        }
        default:
            return super.onContextItemSelected(item);
        }

        // Every known group reports the event as handled, even when its conditions stopped it from
        // doing anything.
        return true;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Positions outside the playlist get no menu. Item ids carry the position and group ids
        // match the actions in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem;

            audioItem = playlist.getItem(position);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; without one the header falls
                // back to a generic title.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires isGsmPhone, matching the refusal in setItemAsSound;
            // the other sound entries need only their flags.
            if (ringtoneEnabled) {
                if (isGsmPhone()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
