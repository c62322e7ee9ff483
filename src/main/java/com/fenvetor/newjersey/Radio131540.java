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
 * Acts as its own click listener for the control buttons and as both listener interfaces of
 * PlaylistAdapter, which is why refreshPlaylistView passes this three times when it builds the
 * adapter; row taps arrive in onItemClick and long-press menus are filled in
 * onCreateTrackContextMenu.
 */
public class Radio131540 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /*
     * Local variables
     */
    private static boolean initialized = true;
    /**
     * Index used to look up the app name for the share fallback text; -1 means not yet resolved,
     * and onCreate fills it from AppUtils.getAppId before anything reads it.
     */
    int themeIndex = -1;
    /**
     * Static, so one checker is shared by every instance of this class; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Window accent color received in onToolbarSwatchReady and painted behind the music controls;
     * it is only assigned when that callback passes a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it survives rotation through the StatusText key, and the
     * receiver compares it with the no_track string to decide whether a stopped player blanks the
     * title.
     */
    private String statusText;

    /**
     * Request code 1, 2 or 3 (ringtone, notification sound, alarm sound) that is waiting on a
     * permission outcome; -1 means nothing is pending. It is set before any dialog opens so the
     * later callbacks know what to finish.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to become a sound, paired with pendingRequestCode; both
     * are reset to -1 together after each outcome, whether granted, refused or cancelled.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused with only its text replaced, so consecutive
     * messages go through one Toast object.
     */
    private Toast toast = null;

    /**
     * ARGB color for the control icons and texts; 0xdf in the top byte is an alpha of 223 out of
     * 255 over white. applyToolbarTheme replaces it with a color taken from the toolbar theme or
     * from the toolbar swatch.
     */
    private int controlColor = 0xdfffffff;
    /**
     * Tint derived from controlColor through ThemeUtils.getTintColor when a toolbar theme is
     * found, otherwise equal to controlColor.
     */
    private int controlTintColor = 0xdfffffff;

    /**
     * True from onServiceConnected until onStop or a disconnect; together with serviceBinding it
     * keeps onStart from binding twice and tells onStop whether unbindService has to be called.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, before the connection arrives, so a second onStart
     * does not issue another bind while the first one is still in flight.
     */
    private boolean serviceBinding = false;
    /**
     * These three flags gate the ringtone, notification and alarm entries both when the context
     * menu is built and when a choice is handled; with their current false values those entries
     * are not added to the menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the Share entry of the track context menu and its handler in onContextItemSelected.
     */
    private boolean shareAllowed = true;
    /**
     * Keeps the Share action in the options menu and pins it to the toolbar with its icon; when
     * false, onCreateOptionsMenu removes the item.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-state blink; the blink runnable applies it to the time view and then
     * flips it for the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * True when the resource track list has entries that the playlist manager must expand; it
     * decides whether onStop saves the list and whether onRestart reloads it, and it is kept
     * across rotation.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification; the first time both a
     * playlist and a service exist, track 0 is played if the service is stopped or paused on a
     * different list, and the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * The list shown in the RecyclerView; it can be a different object from the service's
     * playlist, so matches between them go through isSameAs rather than identity.
     */
    private Playlist playlist;
    /**
     * Refresh action of the options menu, or null before the menu exists or when refresh was
     * removed; showRefreshProgress expands its action view as the busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh indicator request that arrived before the menu item existed, so
     * onCreateOptionsMenu can show it later; it is also kept across rotation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the Refresh item stays in the options menu; it is set when the playlist turns out to
     * be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; restored after rotation so
     * onPrepareDialog refills the dialog, and cleared by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /*
     * Track info
     */

    private View trackInfoView;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied when the
     * dialog is prepared; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Track info text fields: fillTrackInfo writes them, onSaveInstanceState and onCreate carry
     * them across rotation, and onPrepareDialog hides the section of any field that is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; a non-null value in saved state tells onCreate that a
     * fetch was under way, and showTrackInfo clears it once results arrive.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Location that isNewBadHtml compares against to decide whether a live stream's statistics are
     * fetched; declared volatile so a write on one thread is seen by reads on others.
     */
    volatile String lastBadHtml;

    /*
     * Views
     */

    private SeekBar seekBar;
    /**
     * Views are looked up lazily on first use and some references are cleared in onStop, so the
     * helpers check each one for null before touching it.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Carries the audio service, ringtone and playlist manager broadcasts inside the app process;
     * it is obtained in onCreate and used to register and unregister the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Track list; onCreate gives it a LinearLayoutManager, and the first refreshPlaylistView
     * creates its adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /*
     * Audio service
     */

    private AudioService audioService;

    /*
     * Cache service
     */

    private AudioCacheService audioCacheService;
    /**
     * True while the cache service connection is up; cleared on disconnect together with
     * playbackSession.
     */
    private boolean cacheBound;
    private CacheSession playbackSession;
    /**
     * Background cache status task; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheTask;

    /*
     * Service binding
     */

    final private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder has to be a ServiceBinder; the service object is taken from its
            // serviceReference, so any other binder type fails with a ClassCastException here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Open cache file
            audioCacheService.selectFile("audio_cache.dat");
            // Merge playlist cache and delete file
            audioCacheService.mergeAndDelete("Radio131540_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            playbackSession = null;
            isCachingEnabled();
        }
    };

    final private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when the AudioService binding completes: it syncs the control bar, resumes the
        // pause blink, shares or adopts a playlist and then runs any pending autoplay.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // Same binder contract as the cache connection: the service object comes from
            // ServiceBinder.serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            isTimeOnlyDisplay();
            // Runs after audioService is set, since refreshPlayerUi returns early unless a service
            // is present and on this playlist.
            refreshPlayerUi();

            // Resume blinking if the service is paused on our playlist
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Three cases for the service's playlist: null or empty, so ours is handed over;
            // matching ours by isSameAs, so the service's own object replaces ours in the field
            // and in the list view; or a different list, which is left untouched.
            if (playlist != null && audioService != null) {
                final Playlist list = audioService.getPlaylist();
                if (list == null || list.size() == 0) { // The audio service's playlist is not set or is empty
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the value this activity uses wherever it sets the service's
                    // player type or a PLAYER_TYPE extra.
                    audioService.playerType = 3;
                    // isCachingEnabled returns false, so autostart is set to false here.
                    audioService.setAutoStart(isCachingEnabled());
                } else if (playlist.isSameAs(list)) // The audio service's playlist seems to match ours -- attach it
                    {
                    // Load list into playlist view
                    playlist = list;
                    // Set service's player type
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCachingEnabled());
                    isCachingEnabled();
                    // Update playlist view
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    // The adapter does not exist until refreshPlaylistView first runs; in that
                    // case the adopted list is shown when it does.
                    if (adapter != null)
                        adapter.setPlaylist(list);
                    }
                isCachingEnabled();
                // An explicit track from the launching intent wins over the generic autoplay; it
                // plays when the service is stopped, or paused on a different playlist, because &&
                // binds tighter than ||. Example: the service is paused on this same list, so
                // nothing is started, yet the request is still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrack(autoPlayTrack);
                    // Both requests are cleared and the method returns, so track 0 is not started
                    // a second time by the autoPlayPending branch below.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                    }
                // Fresh launch without an explicit track: the first track plays under the same
                // idle-service rule, and the flag is cleared so it fires once.
                if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrack(0);
                    autoPlayPending = false;
                    }
                }
            }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /*
     * Task for updating cache states
     */

    final class CacheRefreshTask extends AsyncTask {

        /*
         * Local variables
         */

        Radio131540 radio;

        /**
         * Cancellation needs no cleanup here; doInBackground checks isCancelled between tracks and
         * onPostExecute returns early for a cancelled run.
         */
        @Override
        protected final void onCancelled() {
            }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Runs off the UI thread and reads the activity's fields through radio, which has to
            // be assigned before execute is called; the result is whether any row's cache status
            // changed.
            final Playlist list = radio.playlist;
            boolean updateNeeded = false;
            if (list != null && radio.audioCacheService != null) {
                // Read once per run: whether cached files may be used at all, and whether queued
                // downloads may start now.
                final boolean cachingAllowed = NetworkState.isStorageAvailable();
                final boolean queuingAllowed = NetworkState.isDownloadAllowed();
                String fileName;
                CacheItem item;
                AudioItem trackItem, currentTrackItem;
                int trackCount, i;
                boolean playing, currentTrack;
                CacheItem.CacheState state;
                // With an audio service the task also derives live play states per row; without
                // one, only the downloaded flags are reconciled with the files on disk.
                if (radio.audioService != null) {
                    // The service's current item is used only when the service plays this list;
                    // otherwise the rows are compared against AudioItem.empty().
                    playing = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    currentTrackItem = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = radio.playlist.size();
                    updateNeeded = false;
                    // The loop condition also checks isCancelled, so a cancel from onStop ends the
                    // scan between two tracks.
                    for (i = 0; i < trackCount && !isCancelled(); ++i) {
                        trackItem = radio.playlist.getItem(i);
                        if (trackItem != null) {
                            fileName = trackItem.uri;
                            currentTrack = trackItem.isSameAs(currentTrackItem);
                            // Tracks the cache does not know skip the file checks but can still
                            // receive a play state further down.
                            if (radio.audioCacheService.isKnown(fileName)) {
                                item = radio.audioCacheService.getItem(fileName);
                                // A downloaded flag is kept only while caching is allowed and the
                                // cached file exists; otherwise it is cleared and the row marked
                                // for redraw.
                                if (item.downloaded) {
                                    if (!(cachingAllowed && radio.cachedFileExists(item.fileName))) {
                                        radio.audioCacheService.setDownloaded(fileName, false);
                                        updateNeeded = true;
                                        }
                                    }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The state says DOWNLOADED but the flag is not set: the flag
                                    // is set when the file is present and usable, otherwise the
                                    // state drops to NONE; either way the row changed.
                                    if (cachingAllowed && radio.cachedFileExists(item.fileName))
                                        radio.audioCacheService.setDownloaded(fileName, true);
                                    else
                                        radio.audioCacheService.onItemStatusChanged(fileName, CacheItem.CacheState.NONE);
                                    updateNeeded = true;
                                    }
                                // See if we are queued
                                state = item.state;
                                // Items still waiting in the queue are re-queued when downloads
                                // are allowed, skipping live streams and items that cannot be
                                // downloaded.
                                if (queuingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                        radio.audioCacheService.queueDownload(trackItem.uri);
                                    } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !currentTrack)) {
                                    // A row left in PLAYING or STREAMING after the service moved
                                    // to another track or another list is set back to STOPPED.
                                    radio.audioCacheService.onItemStatusChanged(fileName, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while the
                            // service plays it and PAUSED while paused; this also covers tracks
                            // the cache did not know.
                            if (playing && currentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    radio.audioCacheService.onItemStatusChanged(fileName, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updateNeeded = true;
                                    }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.onItemStatusChanged(fileName, CacheItem.CacheState.PAUSED);
                                        updateNeeded = true;
                        }
                    }
                        }
                    }
                } else {
                    // Without a service: the same download-flag reconciliation as above, but
                    // consistent rows are skipped with continue and no play states are touched.
                    trackCount = radio.playlist.size();
                    updateNeeded = false;
                    for (i = 0; i < trackCount && !isCancelled(); i++) {
                        trackItem = radio.playlist.getItem(i);
                        if (trackItem != null) {
                            fileName = trackItem.uri;
                            if (radio.audioCacheService.isKnown(fileName)) {
                                item = radio.audioCacheService.getItem(fileName);
                                if (item.downloaded) {
                                    if (cachingAllowed && radio.cachedFileExists(item.fileName))
                                        continue;
                                    radio.audioCacheService.setDownloaded(fileName, false);
                                    } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cachingAllowed && radio.cachedFileExists(item.fileName))
                                        radio.audioCacheService.setDownloaded(fileName, true);
                                    else
                                        radio.audioCacheService.onItemStatusChanged(fileName, CacheItem.CacheState.NONE);
                                }
                                // Reached only after one of the two correcting calls above has
                                // run.
                                updateNeeded = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                final AudioCacheService cacheService = radio.audioCacheService;
            }
            // Boxed result handed to onPostExecute, which redraws the list only when it is true.
            return new Boolean(updateNeeded);
        }

        @Override
        protected final void onPostExecute(final Object updateNeeded) {

            /*
             * Check if we are still running
             */

            if (isCancelled())
                return;


            /*
             * Only update recycler view when needed
             */

            if (!(Boolean)updateNeeded || radio.recyclerView == null)
                return;


            /*
             * Update recycler view
             */

            final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
            // A full notifyDataSetChanged is used because the scan does not record which rows
            // changed.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Timer callback for the paused state: it applies blinkVisible to the time view and then flips
     * it, so successive ticks alternate hidden and shown; stopBlinking forces the view back to
     * VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation read in onCreate; it stays -1 when no display is found.
     */
    private int rotation = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, which the dialog calls in showTrackInfo and onPrepareDialog need.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it goes back
     * to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Progress tick: it reads the service position, shows it, and reposts itself after 1000 ms
     * only while the service is playing, so a pause or stop ends the loop; refreshPlayerUi starts
     * it and onStop removes it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    // getPosition returns -1 when no position is known; the bar then receives -1
                    // and the text shows 0:00 instead of a formatted value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    // Without a seek bar only the elapsed time text is updated, following the same
                    // -1 rule.
                    isTimeOnlyDisplay();
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                        setTimeText(TimeFormatter.format(seekPosition));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * The four switches below return fixed values: seeking false, time-only display true,
     * now-playing text true, caching false. Because isCachingEnabled returns false, the
     * setAutoStart(isCachingEnabled()) calls in the service connection pass false.
     */
    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isTimeOnlyDisplay() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)". A shareable link appends " " and the location. With no title the location alone is
     * used. A non-empty result is wrapped in the listening_to string; with nothing to share it is
     * empty.
     */
    private String getListeningText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            nowPlayingText = item.title;
            final String artistName = item.artist;
            final String albumName = item.album;
            final String trackYear = item.year;
            final boolean hasArtist = artistName != null && artistName.length() > 0;
            final boolean hasAlbum = albumName != null && albumName.length() > 0;
            final boolean hasYear = trackYear != null && trackYear.length() > 0;
            // Metadata goes into one pair of parentheses, joined with ", ", and only the parts
            // that are non-empty appear.
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText += " (";
                // Artist leads when present, otherwise album leads. Example: title "Song", album
                // "B", year "1999" and no artist gives "Song (B, 1999)"; a year alone gives "Song
                // (1999)".
                if (hasArtist) {
                    nowPlayingText += artistName;
                    if (hasAlbum)
                        nowPlayingText += ", " + albumName;
                    if (hasYear)
                        nowPlayingText += ", " + trackYear;
                } else if (hasAlbum) {
                    nowPlayingText += albumName;
                    if (hasYear)
                        nowPlayingText += ", " + trackYear;
                } else if (hasYear)
                    nowPlayingText += trackYear;
                nowPlayingText += ")";
            }
            // A shareable item appends its location after a space, so the share text carries a
            // link to the item.
            if(item.isShareable() )
                nowPlayingText += (nowPlayingText.length() ) > 0 ? " " + item.uri: item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0)
            nowPlayingText = item.uri;
        // An empty result means nothing to share; callers then substitute the app name in the
        // listening_to text.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /*
     * Set ringtone, asking for storage permission if needed
     */

    private void setRingtoneWithPermission(final int requestCode, final int index) {
        // Records what is being asked for before any prompt, because the rationale dialog, the
        // permission callback and the retry from onActivityResult all read these two fields rather
        // than the parameters.
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        // External storage write permission has to be held before the ringtone service runs; when
        // it is missing, the method returns and the work continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal an explanation dialog comes first, and only its positive
            // button issues the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked request code doubles as the permission request code,
                                // so onRequestPermissionsResult can tell ringtone (1),
                                // notification (2) and alarm (3) apart.
                                ActivityCompat.requestPermissions(Radio131540.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No, or any other button, abandons the request by resetting both
                                // parked values.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
                // The parked values stay set on this path so the permission callback can finish
                // the job.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already held: the request code is mapped to its RingtoneManager type and the
        // job runs now; an unknown code does nothing.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct run, so a later write-settings result cannot replay an old
        // request.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /*
     * Ask the playlist manager to load the saved playlist
     */

    private void loadPlaylist(final long maxAge) {
        // Asks the playlist manager service to load the saved JSON playlist; the outcome arrives
        // in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131540.PlaylistManager.action.LOAD", null, this, Radio131540_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131540_playlist.json");
        // Callers pass 86400000 ms, which is 24 × 60 × 60 × 1000, or 0 from onCreate when track
        // info is showing or pending.
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /*
     * Show track info dialog on the UI thread
     */

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Called with finished fetch results; the task references are dropped at once, while the
        // dialog work is posted to the handler so it runs on the UI thread.
        currentTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, and onPrepareDialog fills id 2 from the fields fillTrackInfo sets
                    // here.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    void killTrackInfoTimer() {
        currentTask = null;
    }

    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    void startTrackInfoTimer() {
        trackInfoItem = null;
    }

    /**
     * The mode goes to both the shown list and the service's list, since they can be different
     * objects, and its name is stored under PLAYLIST_MODE, where getShuffleMode reads it back.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // appears or the next getShuffleMode call reads it.
                editor.commit();
            }
        }
        // The options menu passes null, so only the shuffle indicator button shows a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern for repeat: the service goes through its setter, the shown list is set
     * directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /*
     * Fill track info fields from item and stream metadata
     */

    private void fillTrackInfo(final AudioItem item, final StreamInfo info) {
        String shoutcastText;
        // StreamInfo.empty() is compared by reference, so only that exact object counts as no
        // data; any other StreamInfo fills the statistics.
        if (info != null && info != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // A reported song title is placed under the item title after two line separators;
            // otherwise the item title stands alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Status 0 reads as offline and any other value as online; current and unique
            // listeners, peak, maximum and bitrate follow, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked here, so onPrepareDialog hides those three sections
        // for results that came through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by its which argument;
        // dismissing the dialog goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause is shown only when the service is playing this screen's playlist. Example: playing
        // is true but the service is on another list, so Play stays visible and Pause is gone.
        final boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private boolean cachedFileExists(final String fileName) {
        // False for a missing service or an empty name before the file system is touched;
        // otherwise the service's cache path for the name is checked for an existing file.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean isNewBadHtml(final String location) {
        // True for any non-null location that differs from lastBadHtml; with lastBadHtml null,
        // every non-null location counts as new.
        return location != null && !location.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        // Parks the request like setRingtoneWithPermission, explains why, then opens the system
        // screen for managing write-settings access for this package; the return lands in
        // onActivityResult with request code 50.
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /*
     * Hand a newly loaded playlist to the audio service, keeping the current track
     */

    private void attachPlaylist(final Playlist newPlaylist) {
        // Gives the service a newly loaded list while keeping the track it is on; without a
        // service or a list nothing happens.
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // If the service's list is not the one that was shown before, it is replaced only
                // when it matches the new list by isSameAs; an unrelated list stays in place and
                // the method returns.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist))
                        return;
                    // The current index is recovered from the service: its list's index if that
                    // entry is still the service's current item, otherwise the item's position in
                    // the new list, searched first by item and then by URI.
                    int position = current.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(current.getItem(position), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1)
                                position = newPlaylist.indexOfUri(item.uri);
                        } else
                            position = -1;
                    }
                    // A position of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, in which case the new list is handed over
            // without index recovery.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(final String message) {
        // Null or empty text shows nothing, and no Toast is created for it.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     * Apply control colors from the toolbar theme
     */

    private void applyToolbarTheme(int color) {
        // -1 asks for the toolbar theme's text color; if the theme attribute is missing,
        // controlColor keeps its previous value.
        if (color == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        } else
            controlColor = color;
        // The tint starts as the control color and is refined through the theme when one is found.
        controlTintColor = controlColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            controlTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        // Play, pause and stop icons get the color as an SRC_IN filter, which keeps each icon's
        // shape and replaces its color; title and time text get it as text color, and views
        // missing from the layout are skipped.
        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(controlColor);
        final TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(controlColor);
        final ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    private void setRingtoneFromItem(final int index, final int type) {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and for ringtones a phone radio; the first one that fails shows its own toast
        // and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds can
                    // still be set on a device without a phone radio.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist's folder and the
                    // RingtoneManager type; its outcome is broadcast back to SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(final String text) {
        // The time view is found on first use; text is dropped when the layout has no such view.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void playTrack(final int index) {
        // The shown list's index moves first, even if nothing is played afterwards.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback needs an adapter row at the index and a service reference; recyclerView itself
        // must already be set, which onCreate does.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autostart is switched off because an explicit play intent follows.
            audioService.setAutoStart(false);
            // The play request goes through startService with the track index, so it reaches the
            // service even before a binding exists.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view reference makes refreshPlayerUi look it up again and show
            // the service's now-playing text.
            trackTitleView = null;
            // Without a binding the UI refresh waits for onServiceConnected, which calls
            // refreshPlayerUi itself.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setTrackTitle(final String text) {
        // statusText follows every title change so rotation can restore it.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private String getRingtoneTypeName(final int type) {
        final int resId;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, and the callers here pass only those three.
        switch (type) {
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

    /*
     * Expand playlist
     */

    private void expandPlaylist() {
        // Requests expansion of the resource-defined tracks: a skeleton playlist with this class's
        // name as id is stored through setLoadedPlaylist first, then the resource array ids go in
        // the intent and the manager is asked to save after expanding; the result arrives as
        // PLAYLIST_EXPANDED.
        final Intent intent = new Intent("com.fenvetor.newjersey.Radio131540.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131540_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio131540/radio_playlist_515084_504518_131540";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio131540_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131540_track_files);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131540_track_titles);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131540_track_descriptions);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131540_track_types);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131540_playlist.json");
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh indicator stays up until the expanded or error broadcast hides it.
        showRefreshProgress();
    }

    /*
     * Refresh playlist view
     */

    private void refreshPlaylistView() {
        // The adapter is built once and later fed the new list, then the saved scroll position is
        // restored and any pending autoplay runs.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131540));
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by savePlaylistPosition; 0, the top row, is used when nothing
            // was saved.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            // Same autoplay rule as onServiceConnected: an explicit track first, otherwise track 0
            // for a fresh launch, each only when the service is stopped or paused on another list.
            if (autoPlayTrack >= 0) {
                final boolean attached = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !attached)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Nothing pending: the method returns before the clearing step, which would change
                // nothing.
                if (!autoPlayPending)
                    return;
                final boolean attached = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !attached)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvetor.newjersey.AudioActivity", Context.MODE_PRIVATE);
    }

    /*
     * Get shuffle mode
     */

    private Playlist.ShuffleMode getShuffleMode() {
        // Starts from the saved mode; the fallbacks run only when no mode has been saved.
        Playlist.ShuffleMode mode = null;
        final SharedPreferences preferences = getAudioPreferences();
        final String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            // Fallback order without a stored mode: the shown list's mode, then the service's,
            // then SEQUENTIAL.
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaylistPosition() {
        // Writes the list position, the play state name and the current track index to this
        // activity's private preferences; onPause and the refresh action call it.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; 0 is stored instead so refreshPlaylistView scrolls
            // to the top.
            if (position == -1)
                position = 0;
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Return true if we are currently using playlist that is playing
     */

    private boolean isPlayingThisPlaylist() {
        // Uses isSameAs, so a service list counts as this playlist even when it is a different
        // object.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlinking() {
        // The time view is made visible again so a blink stopped in its hidden phase does not
        // leave the time hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions have no such runtime check
        // here, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /*
     * Check for telephony
     */

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE means no phone
        // radio, which blocks the ringtone entry and action.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        final boolean pending;
        // Expands the refresh action view as a busy indicator, or records that it is wanted so
        // onCreateOptionsMenu shows it once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else
            pending = true;
        refreshProgressPending = pending;
    }

    private void resetSeekBar() {
        // Finds the seek bar on first use, zeroes it when present and shows 0:00.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // The pending flag is cleared as well, so a later menu creation does not bring the
        // indicator back.
        refreshProgressPending = false;
    }

    private void refreshPlayerUi() {
        // Does nothing unless the service is on this playlist. The title is set only when the view
        // reference was cleared, which playTrack and onStop do.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                final int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps a single progress loop even when this runs
                    // several times in a row.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else
                setTimeText("0:00");
            // The buttons follow the service's playing state, filtered through
            // updatePlayPauseButtons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The list travels through the manager's static setLoadedPlaylist slot, and SAVE targets
        // the same JSON file that loadPlaylist reads.
        final Intent intent = new Intent("com.fenvetor.newjersey.Radio131540.PlaylistManager.action.SAVE", null, this, Radio131540_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131540_playlist.json");
        Radio131540_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /*
     * onActivityResult
     */

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only code 50, the write-settings screen, is handled here; every code, 50 included, is
        // then passed to the parent.
        switch (requestCode) {

            /*
             * Write settings permission request
             */

            case 50: {
                // The result code is not used; the permission itself is checked. With it granted,
                // a parked request resumes through the storage permission step; otherwise it is
                // dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /*
     * onBackPressed
     */

    @Override
    public void onBackPressed() {

        // Default back pressed handling
        super.onBackPressed();
    }

    /*
     * onClick
     */

    @Override
    public void onClick(final View view) {

        // Check for view
        if (view == null)
            return;

        // Act on view
        final int id = view.getId();
        // Play hands the service this playlist and starts from its current index, or 0 without a
        // playlist; nothing happens without a service reference.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent as service intents whichever playlist the service is on.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it is on this playlist; otherwise only the
            // shown list's current index moves and the rows are redrawn, and without a list a
            // toast appears.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between two modes; any mode other than SEQUENTIAL turns shuffle off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {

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

    /*
     * onContextItemSelected
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index and the group id the action, as set in
        // onCreateTrackContextMenu; an id of -1 goes to the parent.
        int index = item.getItemId();
        if (index != -1) {
            final int groupId = item.getGroupId();
            // Group 6 is track info; the other groups are actions handled in the switch.
            if (groupId != 6) {
                Intent shareIntent = null;
                switch (groupId) {
                    /*
                     * Set ringtone
                     */

                    case 1:
                        // Ringtone-type actions need the system-settings write permission first
                        // and the storage permission second, inside setRingtoneWithPermission; a
                        // disallowed action breaks out and still ends with return true below.
                        if (ringtoneAllowed) {
                            if (canWriteSettings())
                                setRingtoneWithPermission(1, index);
                            else
                                requestWriteSettingsPermission(1, index);
                            return true;
                    }
                    break;


                    /*
                     * Set notification sound
                     */

                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings())
                                setRingtoneWithPermission(2, index);
                            else
                                requestWriteSettingsPermission(2, index);
                            return true;
                            }
                        break;


                    /*
                     * Set alarm sound
                     */

                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings())
                                setRingtoneWithPermission(3, index);
                            else
                                requestWriteSettingsPermission(3, index);
                            return true;
                            }
                        break;


                    /*
                     * Share
                     */

                    case 4:
                        // Share builds its text from the chosen item and falls back to the app's
                        // name when that text is empty; the chooser starts only when an intent was
                        // built.
                        if (shareAllowed) {

                        /*
                         * Get selected audio item if possible
                         */

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = getListeningText(audioItem);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));

                                /*
                                 * Share text
                                 */

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                }
                                else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                                else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        /*
                         * Start activity
                         */

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                            }
                        }
                        break;

                    /*
                     * Download
                     */

                    case 11:
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                /*
                                 * Get autoplay pending intent
                                 */

                                final int code = RequestCodes.next();
                                final Playlist pl = playlist;
                                final String autoName = audioItem.title;
                                // The autoplay intent names the track index, player type, playlist
                                // id, manager action prefix and, when present, the title.
                                final Intent autoIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY", null, this, AudioService.class);
                                autoIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
                                autoIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);

                                /*
                                 * Fill in autoplay info
                                 */

                                if (pl != null)
                                    autoIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", pl.id);
                                autoIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX", Radio131540_PlaylistManager.getActionPrefix());
                                if (autoName != null && !autoName.isEmpty())
                                    autoIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", autoName);

                                /*
                                 * Send real autoplay intent through the playlist manager
                                 */

                                final Intent loadIntent = Radio131540_PlaylistManager.createLoadIntent(this, "Radio131540_playlist.json");
                                // The load request for the saved playlist travels inside the
                                // autoplay intent as a PendingIntent.
                                autoIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                /*
                                 * Get pending intent on which to receive download
                                 */
                                final PendingIntent pendingIntent = PendingIntent.getService(this, code, autoIntent, 0);
                                // A bound cache service takes the download directly; otherwise an
                                // intent starts the cache service with the same URI and the
                                // autoplay PendingIntent.
                                if (pendingIntent != null) {

                                    /*
                                     * Start download request
                                     */

                                    if (audioCacheService != null)
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                        else {
                                        final Intent intent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
                                        intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    } else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returns true once the item qualified, whether or not the
                                // PendingIntent was created.
                                return true;
                            }
                        }
                        break;


                    /*
                     * Queue download
                     */

                    case 12:
                        // Queueing carries no autoplay request; a bound cache service queues it,
                        // otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                    return true;
                                    }
                                else {
                                    final Intent intent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
                                    startService(intent);
                                    }
                                return true;
                                }
                            }
                        break;


                    /*
                     * Cancel
                     */

                    case 13:
                        // Cancelling needs the bound cache service; without it the selection
                        // breaks out.
                        if (playlist != null && audioCacheService != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                            }
                        }
                        break;


                    /*
                     * Play track
                     */

                    case 14:
                    // Groups 14 and 15 both start the chosen track.
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;


                    /*
                     * Pause
                     */

                    case 16:
                        // Pause and stop act only on the track the service is on within this
                        // playlist; for other rows they break out.
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;


                    /*
                     * Stop
                     */

                    case 17:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;


                    /*
                     * Reset progress
                     */

                    case 18:
                        // Resetting progress first stops playback when the row is the current
                        // track, then stores position 0 in the cache; true is returned only when
                        // an adapter exists to redraw.
                        if (audioService != null && playlist != null) {
                            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
                            boolean updateUi = false;
                            if (isPlaying) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null)
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                updateUi = true;
                                }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                updateUi = true;
                                    }
                            if (updateUi) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                        break;


                    /*
                     * Delete download
                     */

                    case 19:
                        // Deletion goes to the bound cache service, or else through a DELETE
                        // intent to it.
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(audioItem.uri);
                                    return true;
                                }
                                final Intent intent = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;

                    default:
                        // Unknown groups go to the parent.
                        return super.onContextItemSelected(item);
                }
            }

            /*
             * Track info
             */

            else if (playlist != null) {
                // Track info only records the item and opens the progress dialog; onPrepareDialog
                // for id 3 starts the fetch.
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            // Group 6 and the handled groups that break out of the switch end here with true.
            return true;
            }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in order: toolbar title, inflated controls, button listeners, the list,
     * restored state, autoplay extras, then a playlist from resources or from the manager, and
     * finally ads, rotation and colors.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Broadcast manager
         */

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        /*
         * Start toolbar
         */

        setToolbarTitle(R.string.Radio131540_activity_title);

        /*
         * View stub
         */

        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is filled with radio_controls; an inflated id of -1 keeps the ids defined in
        // that layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        /*
         * Play button
         */

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        /*
         * Pause button
         */

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        /*
         * Stop button
         */

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        /*
         * Playlist view
         */

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Item changes do not resize the RecyclerView itself, so it can skip measuring its own
        // bounds again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = AppUtils.getAppId(this);

        /*
         * Get saved instance state
         */

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch target counts as pending track info even when the dialog flag was
            // false.
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the title text that was shown before rotation.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        /*
         * Check intent
         */

        boolean noAutoPlay = false;
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // A launch from the notification suppresses the generic autoplay; an AutoPlayTrack
            // extra is still honored.
            noAutoPlay = intent.getBooleanExtra("fromNotification", false);
            }
        // Only a first creation autoplays; a recreated activity has saved state and skips it.
        autoPlayPending = savedInstanceState == null && !noAutoPlay;


        /*
         * Finish up loading playlist
         */

        if (!Radio131540_PlaylistManager.isLoadingOrExpanding(this)) {

            /*
             * Expandable playlist
             */

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131540_track_types, R.array.Radio131540_track_files);
            // Expandable lists come from the manager: the saved JSON is loaded with a one-day max
            // age, or 0 when track info is showing or pending.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
                } else {

                /*
                 * Local playlist
                 */

                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Otherwise the list is built from four parallel resource arrays (files, titles,
                // descriptions, types) and shown at once.
                builder.path = "Radio131540/radio_playlist_515084_504518_131540";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio131540_track_files, R.array.Radio131540_track_titles, R.array.Radio131540_track_descriptions, R.array.Radio131540_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Manager busy: on a first creation expandability is worked out here since no saved
            // state carries it, and the manager's broadcast will deliver the list.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131540_track_types, R.array.Radio131540_track_files);
            if (Radio131540_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        /*
         * Allow volume control
         */

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /*
         * Add content ad
         */

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        /*
         * Get rotation
         */

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyToolbarTheme take the color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /*
     * Create dialogs
     */

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
        // the activity keeps each one until removeDialog.
        Dialog dialog = null;
        switch (id) {

            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // OK and cancel both clear showingTrackInfo, so a later rotation does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                }
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                dialog = progressDialog;
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling aborts a running fetch and removes the dialog so the next
                        // request builds a fresh one; with no task running nothing else happens.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /*
     * onCreateOptionsMenu
     */

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon, or removed when disabled.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            menu.removeItem(R.id.share);
        // Refresh stays only when needed for an expandable list; an indicator request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /*
     * onDelayedAdLoad
     */

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container as onCreate.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /*
     * onDestroy
     */

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch. Unbinding happens in onStop; here only the service
        // reference is dropped.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        // Reset track info item if we were getting it
        trackInfoItem = null;

        // Reset audio service object
        audioService = null;


        /*
         * Parent
         */

        super.onDestroy();
    }

    /*
     * onOptionsItemSelected
     */

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // doDefault stays true for items not consumed here, and those reach the parent.
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        // Handle ourselves, otherwise defer to parent
        boolean doDefault = true;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // Going to the current track shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                doDefault = false;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expanded one.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                doDefault = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat items act only with a playlist; otherwise they pass on to the parent.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    doDefault = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    doDefault = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    doDefault = false;
                }
                break;

            case R.id.share: {
                String nowPlayingText = "";
                // Share prefers the service's now-playing text, skipping it when empty or equal to
                // no_track, and appends the service item's URI when shareable; without a current
                // service track it uses the shown list's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                        final String trackName = audioService.getNowPlayingText();
                        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, trackName);
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlayingText.length() > 0)
                                nowPlayingText += " ";
                            nowPlayingText += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getListeningText(playlist.getCurrentItem());
                }
                // An empty text falls back to the app's name.
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                doDefault = false;
                break;
            }

            // Shuffle items leave doDefault true, so after the mode changes the parent also
            // receives them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                doDefault = false;
                break;

            default:
                break;
        }
        if (!doDefault)
            return true;
        if (super.onOptionsItemSelected(item))
            return true;
        return false;
    }

    /*
     * onPause
     */

    @Override
    protected void onPause() {

        /*
         * Parent
         */

        super.onPause();

        // Save playlist position
        savePlaylistPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again.
        retainingInstance = false;
    }

    /*
     * onPrepareDialog
     */

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        /*
         * Parent
         */

        super.onPrepareDialog(id, dialog);

        /*
         * Dialog-specific setup
         */

        switch (id) {

            /*
             * Show track info
             */

            case 2: {
                // Runs before each display. For id 2 each section (artist, album, year, stream
                // statistics, description) shows its heading, divider and text when its field is
                // non-empty and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                        }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                        }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                        }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                        }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            /*
                             * Scroll to last position
                             */

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted so it runs after the text has been laid out,
                            // using the offset saved in trackInfoScrollY.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                        } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                        }
                }
            }
            break;

            /*
             * Request track info
             */

            case 3: {
                final AudioItem item = trackInfoItem;
                // For id 3 the fetch is chosen by the kind of item, and the task's listener later
                // calls back with the result; a missing item posts UnableToGetTrackInfoTask
                // instead.
                if (item != null) {

                    /*
                     * Fire off task to start getting info
                     */

                    if (item.type.isLiveStream()) {
                        // Live streams: a location that passes isNewBadHtml is queried for stream
                        // statistics; otherwise the dialog opens at once with empty stream info.
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            final ItemLoadListener streamListener = new ItemLoadListener(this, item);
                            StreamInfoTask metaDataTask = new StreamInfoTask(streamListener);
                            currentTask = metaDataTask;
                            metaDataTask.execute(new String[]{item.uri});
                        } else
                                showTrackInfo(item, StreamInfo.empty());
                        } else {
                        trackInfoItem = item;

                        final Radio131540TrackInfoListener taskListener = new Radio131540TrackInfoListener(this, item);
                        // Bundled assets are read through an AssetFileDescriptor, with the
                        // playlist folder prefixed when set. Example: folder "f" and uri "a.mp3"
                        // open "f/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                            currentTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});

                                } catch (IOException x) {
                                // Opening the asset failed: the fetch state is cleared and
                                // ShowTrackInfoTask is posted for the item.
                                x.printStackTrace();
                                currentTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new ShowTrackInfoTask(this, item));
                            }
                            } else {
                            // Other tracks go to MetadataTask with their URI.
                            MetadataTask metaDataTask = new MetadataTask(taskListener);
                            currentTask = metaDataTask;
                            metaDataTask.execute(new String[]{item.uri});
                        }
                    }
                    } else if (handler != null)    // Just in case
                    handler.post(new UnableToGetTrackInfoTask(this));
                }
            break;
        }
    }

    /*
     * onPrepareOptionsMenu
     */

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        /*
         * Parent
         */

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * onRequestPermissionsResult
     */

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are the storage requests from setRingtoneWithPermission; on a grant the
        // parked index is used with the matching type. An empty result array, as for an
        // interrupted request, counts as a refusal.
        switch (requestCode) {

            /*
             * Set ringtone
             */

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final int index = pendingRingtoneType;
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;


            /*
             * Set notification
             */

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final int index = pendingRingtoneType;
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;


            /*
             * Set alarm
             */

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final int index = pendingRingtoneType;
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                }
            }
            break;


            /*
             * Parent
             */

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared whatever the code or result.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /*
     * onRestart
     */

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, returning to the screen acts on the manager's last status:
        // EXPANDED triggers another expansion, SAVED a one-day load, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio131540_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                } else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
            }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        /*
         * Parent
         */

        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * onResume
     */

    @Override
    protected void onResume() {

        /*
         * Parent
         */

        super.onResume();

    }

    /*
     * onRetainCustomNonConfigurationInstance
     */

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the parent's value is returned; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        /*
         * Parent
         */

        super.onSaveInstanceState(outState);


        /*
         * Track info
         */

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        // The info fields are saved even when no dialog is open, so onCreate can restore them
        // unconditionally.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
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

    /*
     * onStart
     */

    @Override
    protected void onStart() {

        /*
         * Parent
         */

        super.onStart();


        /*
         * Get player type
         */

        playerType = PodcastPreferences.getPlayerType(this);


        /*
         * Bind service
         */

        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before binding, and the START intent carries player type 3;
            // BIND_AUTO_CREATE creates the service when it is not running.
            serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        /*
         * Create receivers
         */

        if (audioServiceReceiver == null) {
            // Each receiver is created and registered once per start; onStop unregisters it and
            // sets the field to null, so the next onStart registers a new one.
            final IntentFilter intentFilter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.newjersey.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.newjersey.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.newjersey.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }


        /*
         * Refresh audio object state
         */

        refreshPlayerUi();
    }

    /*
     * onStop
     */

    @Override
    protected void onStop() {

        /*
         * Parent
         */

        super.onStop();

        // Save playlist
        if (playlistExpandable && !Radio131540_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Kill task if we have one running
        if (cacheTask != null) {
            // The cache task stops at its next isCancelled check, and the reference is dropped.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind service
        if (serviceBound || serviceBinding) {
            // Unbinds whether the connection completed or was still pending.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
            }

        // Unregister receivers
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

        // Blinking and the progress loop end when the screen is no longer visible.
        stopBlinking();
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);

        // Reset view references
        trackTitleView = null;
        // Dropped view references are looked up again on next use.
        seekBar = null;

        // Also clears a pending indicator request.
        hideRefreshProgress();
    }

    /*
     * onToolbarSwatchReady
     */

    @Override
    protected void onToolbarSwatchReady(final int windowColor, final int controlColor) {

        /*
         * Base
         */

        if (windowColor != -1) {

        /*
         * Accented window
         */

            toolbarColor = windowColor;
            // -1 means no accent color, and the control bar keeps its background.
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
            }
        // The swatch's control color is passed on; -1 there makes applyToolbarTheme read the
        // theme.
        applyToolbarTheme(controlColor);
    }

    /*
     * onUserLeaveHint
     */

    @Override
    protected void onUserLeaveHint() {
    }

    /*
     * setContentView
     */

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * Analytics event name
     */

    private static String getEventName() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /*
     * Playlist item click
     */

    @Override
    public final void onItemClick(final int index) {

        // Ignore invalid index
        if (index < 0)
            return;

        // Play the track
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Populate playlist item context menu
     */

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        // Each entry uses the playlist index as item id and the action as group, which
        // onContextItemSelected reads back; out-of-range indexes get no entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is added only for a non-null item; a null item gets the
                // generic header.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires a phone radio.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131540_activity_title);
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
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /*
     * isParentReachable
     */

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     * Set ringtone broadcast listener
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Compares the action against the two it was registered for; neither comparison
            // changes activity state.
            final String action = intent.getAction();
            if (!"com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.fenvetor.newjersey.SetRingtoneService.ERROR".equals(action);
        }
    }

    /*
     * Playlist manager broadcast listener
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            /*
             * Handle messages
             */

            final String action = intent.getAction();
            if ("com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Attachment is judged before the field is replaced: the service had no list, or
                // one matching the list shown until now.
                final boolean playlistWasAttached = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                /*
                 * Get loaded playlist from playlist manager
                 */

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Loaded lists take the stored shuffle mode and repeat OFF.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio131540_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {

                    /*
                     * Use loaded playlist
                     */

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylist may already give the list to the service; when it was
                    // attached before, it is set once more explicitly below.
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved back to the JSON file.
                    savePlaylist();
                    if (playlistWasAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        }
                    isSeekEnabled();
                    isTimeOnlyDisplay();
                    refreshPlayerUi();

                    // Resume blinking if the service is paused on our playlist
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                    isCachingEnabled();
                    }
                return;
                }
            if ("com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list: expand from resources instead.
                expandPlaylist();
                return;
            }
            if ("com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as a load, without saving here since expansion asked the
                // manager to save; the indicator is hidden even when no list came back.
                final boolean attached = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio131540_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {

                    /*
                     * Update playlist
                     */

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    if (attached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        }
                    isCachingEnabled();
                    }
                hideRefreshProgress();
                return;
                }
            // Only ERROR carries a status to act on; SAVED needs no action.
            if (!"com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fenvetor.newjersey.Radio131540.PlaylistManager.broadcast.ERROR".equals(action)) {

                /*
                 * Get error
                 */

                String error = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {

                        /*
                         * Handle other playlist manager errors
                         */

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;


                        /*
                         * Check for playlist expand error
                         */

                        case ERROR_EXPANDING:
                            // An expansion error ends the refresh indicator; save and load errors
                            // change nothing here.
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                        }
                    }
                }
            }
    }

    /*
     * Audio cache broadcast listener
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCachingEnabled();
        }
    }

    /*
     * Audio service broadcast listener
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            /*
             * Ignore if not playing this playlist
             */

            final String action = intent.getAction();
            // Broadcasts arriving while the service is missing or on another playlist are ignored.
            if (!isPlayingThisPlaylist())
                return;


            /*
             * Check for state changed
             */

            if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
                intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the service's text, the pause button and a zeroed time.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped resets the bar and blanks the title, unless the title is the
                    // no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                            break;
                    case Playing:
                        isSeekEnabled();
                        isTimeOnlyDisplay();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows Play and starts the blink on the time view.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Force a blink cycle
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }


                /*
                 * Check for position change
                 */

            else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the bar when present and always rewrite the time text.
                    final int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else
                    {
                    isTimeOnlyDisplay();
                    final int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                    }
                }


                /*
                 * Check for now playing text change
                 */

            else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; with the service stopped, other text is blanked
                // while the current title is not no_track.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
                }


                /*
                 * Check for error (track changes are ignored)
                 */

            else if (!"com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action) && "com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; TRACK_CHANGED is excluded before this
                // check.
                final String error = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
                }
            }
    }

}
