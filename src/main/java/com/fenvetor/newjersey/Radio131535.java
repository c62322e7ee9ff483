/*
 * Shows a radio station's playlist in a list with play, pause and stop controls, and drives
 * playback through a bound AudioService instead of playing audio itself. onCreate either builds
 * the playlist directly from the track resource arrays or asks the Radio131535_PlaylistManager
 * service to load or expand it. Those results come back as local broadcasts to
 * PlaylistManagerReceiver, while AudioServiceReceiver copies playback state, position and
 * now-playing text into the views. onStart binds the player and registers the receivers, and
 * onStop saves, unbinds and unregisters, so the two must stay paired. Context menu items share
 * tracks, show track info through two managed dialogs, manage cached downloads, or set a track as
 * a sound after a settings and storage permission chain.
 */
package com.fenvetor.newjersey;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio131535 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Created once in the static initializer and consulted only by isParentReachable, so one
     * checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private static boolean enabled;
    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the three
     * receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop reset it to null on purpose, because
     * updatePlaybackUi writes the now-playing text only while this field is null; clearing it
     * forces the next refresh to show the new title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Looked up lazily because the inflated controls layout may have no seek bar. progressUpdater
     * and the position broadcast both handle the null case by updating only the time text.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist this screen lists. When the bound service already holds a playlist that
     * isSameAs this one, onServiceConnected swaps in the service's instance so the list and the
     * player share one current index and state.
     */
    private Playlist playlist;
    /**
     * Set when a refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * sees it and calls showRefreshProgress again once refreshItem is available. Saved across
     * recreation as StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * -1 until onCreate fills it from AppUtils.getAppId; it is later passed to AppUtils.getAppName
     * to build the fallback share text when no track text is available.
     */
    int appColor;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause; nothing else in
     * this class reads it.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is only set
     * for expandable playlists and is restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist that the manager service must
     * expand. It turns on file loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay request for a fresh launch. setupList and onServiceConnected each consume it once
     * they have both a playlist and a service, and then clear it so playback starts at most once.
     */
    private boolean autoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. When set it wins
     * over autoPlay, and it is reset to -1 after one use.
     */
    private int autoPlayTrack;
    private PlayerType playerType;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested covers the gap between
     * bindService and that callback, so onStart and playTrack do not bind twice, and onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Every use is
     * null-checked because the binding is asynchronous and the binder's reference may be empty.
     */
    private AudioService audioService;
    /**
     * The text last put in the track title view. It is saved in the bundle and compared against
     * the no_track string when playback stops.
     */
    private String statusText;
    private CacheSession cacheSession;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Feature switches for the context menu. Only canShare starts true, and onContextItemSelected
     * checks each one again before acting.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean canShare;
    /**
     * Keeps the toolbar share action; when false onCreateOptionsMenu removes it.
     */
    private boolean showShare;
    private CacheSyncTask cacheSyncTask;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) held while the write-settings screen,
     * the rationale dialog or the system permission prompt is open; -1 when nothing is pending.
     * pendingPosition holds the playlist index of the chosen track. Every outcome resets both to
     * -1.
     */
    private int pendingPermissionRequest;
    private int pendingPosition;
    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat messages replaces the
     * shown text instead of queueing several toasts.
     */
    private Toast toast;
    /**
     * Inflated once by onCreateDialog for dialog 2 and kept so that onPrepareDialog can fill its
     * fields and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open. It is set in showTrackInfo, cleared by the
     * dialog's OK and cancel handlers, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState, reset to 0
     * for each new info result, and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. applyStreamInfo fills these fields, onPrepareDialog
     * hides any section whose text is empty or null, and they all go into the bundle so a rotated
     * dialog shows the same data.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackDescription;
    String trackShoutcast;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * GettingTrackInfo so a recreated activity knows a fetch was under way, and cleared once the
     * info or an error arrives.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the StreamInfoTask error callback when the error code is -1 or -3. isNewHtml
     * compares a stream URI against it, and a match makes onPrepareDialog show empty stream info
     * at once instead of fetching again.
     */
    volatile String lastBad7Html;
    private int toolbarColor;
    /**
     * Colour applied to the control icons and texts by applyToolbarColors. The constructor gives
     * it a default that stays in place when neither a colour nor a toolbar theme is available.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Repeatedly runs the constructor's runnable to toggle the time text while playback is paused.
     * startBlinking and stopBlinking drive it, and onStop stops it.
     */
    private BlinkTimer blinkTimer;
    /**
     * Visibility the next blink tick applies; each tick flips it, so the time text alternates
     * shown and hidden.
     */
    private boolean blinkOn;
    /**
     * Bound to the thread that constructs the activity, which is the main thread. showTrackInfo
     * and the error paths post through it so that dialog and toast changes made from task
     * callbacks run on the UI thread.
     */
    private final Handler handler;
    /**
     * Each receiver is non-null only between registration in onStart and unregistration in onStop;
     * the null checks there keep a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The refresh action item, or null when the menu has not been built yet or has no refresh
     * item; showRefreshProgress and finishRefresh expand and collapse it.
     */
    private MenuItem refreshItem;
    private int lastRotation;
    /**
     * Connection for the AudioService binding opened in onStart and playTrack.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Self-rescheduling one-second tick that updates the seek bar and elapsed time.
     */
    private Runnable progressUpdater;
    
    /**
     * -1 marks "none" for the app color, pending permission, pending position, rotation and autoplay
     * track. Share is enabled by default, while ringtone, notification and alarm items stay off.
     */
    public Radio131535() {
        this.appColor = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPosition = -1;
        // Default player type; onStart replaces it with the stored preference each time the screen
        // becomes visible.
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.canSetRingtone = false;
        this.canSetNotification = false;
        this.canSetAlarm = false;
        this.canShare = true;
        this.showShare = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Runs once the AudioService binding completes. It stores the service, refreshes the
        // controls, reconciles the two playlists and then performs any pending autoplay.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder holds a reference to the service, and get() may return null, which is
                // why the steps below check audioService before using it.
                Radio131535.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Radio131535.this.serviceBound = true;
                Radio131535.this.updatePlaybackUi();
                if (Radio131535.this.audioService != null && Radio131535.this.isCurrentPlaylist() && Radio131535.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    // A service already paused on this playlist makes the time text blink at once,
                    // without waiting for the next state broadcast.
                    Radio131535.this.startBlinking();
                }
                if (Radio131535.this.playlist != null && Radio131535.this.audioService != null) {
                    final Playlist servicePlaylist = Radio131535.this.audioService.getPlaylist();
                    // Three cases: the service holds a non-empty playlist that isSameAs ours, so
                    // we adopt its instance and its current index; it holds a different non-empty
                    // playlist, so it is left alone because another screen owns playback; or it
                    // holds none or an empty one, so ours is handed over.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio131535.this.playlist.isSameAs(servicePlaylist)) {
                            Radio131535.this.playlist = servicePlaylist;
                            Radio131535.this.audioService.playerType = 3;
                            Radio131535.this.audioService.setAutoStart(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio131535.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Radio131535.this.audioService.setPlaylist(Radio131535.this.playlist);
                        Radio131535.this.audioService.playerType = 3;
                        Radio131535.this.audioService.setAutoStart(false);
                    }
                    // Autoplay may start only when the player is idle for this screen: stopped, or
                    // paused on some other playlist. A player paused on this playlist is not
                    // restarted, so a paused station stays paused when the screen reconnects.
                    final boolean mayAutoPlay = Radio131535.this.audioService.isStopped() || (Radio131535.this.audioService.isPaused() && !Radio131535.this.isCurrentPlaylist());
                    // An explicit track from the launching intent takes priority over plain
                    // autoplay. Both requests are cleared even when playback was not allowed, so a
                    // later reconnect never replays them.
                    if (Radio131535.this.autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            Radio131535.this.playTrack(Radio131535.this.autoPlayTrack);
                        }
                        Radio131535.this.autoPlayTrack = -1;
                        Radio131535.this.autoPlay = false;
                        return;
                    }
                    if (Radio131535.this.autoPlay) {
                        if (mayAutoPlay) {
                            Radio131535.this.playTrack(0);
                        }
                        Radio131535.this.autoPlay = false;
                    }
                }
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio131535.this.serviceBound = false;
            }
        };
        // Connection for the cache service. On connect it selects the shared cache file and folds
        // this screen's older cache file into it.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio131535.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Radio131535.this.cacheBound = true;
                Radio131535.this.cacheService.selectFile("audio_cache.dat");
                Radio131535.this.cacheService.mergeAndDelete("Radio131535_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio131535.this.cacheBound = false;
                Radio131535.this.cacheSession = null;
            }
        };
        // Blink tick: each run sets the time view to the state in blinkOn and then flips it, for
        // example visible, invisible, visible.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio131535.this.timeCurrentView != null) {
                    Radio131535.this.timeCurrentView.setVisibility(Radio131535.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                    Radio131535.this.blinkOn = !Radio131535.this.blinkOn;
                }
            }
        });
        // Each tick copies the service position into the seek bar (when present) and the time
        // text, with -1 shown as 0:00. It queues the next tick 1000 ms later only while the
        // service reports playing, so the chain ends by itself on pause or stop; updatePlaybackUi
        // starts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio131535.this.audioService != null) {
                    if (Radio131535.this.seekBar != null) {
                        final int position = Radio131535.this.audioService.getPosition();
                        if (position != -1) {
                            Radio131535.this.seekBar.setProgress(position);
                            Radio131535.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio131535.this.seekBar.setProgress(position);
                            Radio131535.this.setTimeText("0:00");
                        }
                        if (Radio131535.this.audioService.isPlaying()) {
                            Radio131535.this.seekBar.postDelayed(Radio131535.this.progressUpdater, 1000L);
                        }
                        return;
                    }
                    final int position = Radio131535.this.audioService.getPosition();
                    if (position != -1) {
                        Radio131535.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio131535.this.setTimeText("0:00");
                    }
                    if (Radio131535.this.audioService.isPlaying()) {
                        Radio131535.this.timeCurrentView.postDelayed(Radio131535.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Builds the share text. Example: title "T" with artist "A", album "B" and year "Y" gives "T
     * (A, B, Y)". Without an artist, album "B" and year "Y" give "T (B, Y)". A shareable URI is
     * appended after a space. With no title the URI alone is used. A non-empty result is wrapped in
     * the listening_to string; otherwise the result is empty.
     */
    private String getListeningText(final AudioItem item) {
        // Starts empty so that an item with neither title nor URI yields an empty string, which
        // callers replace with the app-name text.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year
                // exists; a title alone stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable item gets its URI appended after a space, for example "T (A)" and
                // URI u give "T (A) u"; otherwise the URI is dropped.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                // With no title the URI is used whether or not the item is shareable, since it is
                // the only text there is.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }
    
    /**
     * A color of -1 means "take the text colour of the toolbar theme". Any other value is used
     * directly. The icons are tinted with SRC_IN so only their opaque pixels take the colour.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // Without a toolbar theme primaryColor is left as it was, so the constructor default
            // or a colour from an earlier call stays in use.
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.primaryColor = color;
            }
        }
        else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // secondaryColor starts equal to primaryColor and becomes the theme tint of it only
            // when a toolbar theme exists.
            this.secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void applyStreamInfo(final AudioItem item, final StreamInfo streamInfo) {
        String shoutcast;
        // StreamInfo.empty() is compared by reference, so only that shared instance, or null,
        // counts as "no stream data".
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" with song title "Song" gives "Station", two line
            // separators, then "Song"; an empty song title leaves just "Station".
            this.trackTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            // Builds the stream section from five lines in order: online or offline status,
            // current and unique listeners, peak, maximum and bitrate.
            shoutcast = this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + lineSeparator + this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + lineSeparator + this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + lineSeparator + this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            this.trackTitle = item.title;
            shoutcast = "";
        }
        this.trackShoutcast = shoutcast;
        // Streams have no artist, album or year here, so these are blanked each time and
        // onPrepareDialog hides their sections.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }
    
    private boolean canWriteSettings() {
        // From API 23 writing system settings (needed to change sounds) is a special permission
        // checked at run time; earlier releases grant it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    private boolean isCachedFileOnDisk(final String filename) {
        // Null when there is no cache service, or when the name is null or empty; otherwise it
        // asks whether the file exists under the cache service's path.
        return this.cacheService != null && filename != null && filename.length() > 0 && new File(this.cacheService.getCachePath(filename)).exists();
    }
    
    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track.
     * Callers have already stored newPlaylist in this.playlist, so the isEqualTo test below
     * compares the service's list with the new one.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list differs from the new one, the new list is still adopted,
                // but only if it isSameAs the service's list; otherwise the service is playing
                // another playlist and must not be touched, so the method returns.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if its item matches the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first by item and then by URI. Example: the playing item was index 3 before
                    // expansion and is index 5 after, so index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state onto the new list before the service
                // receives it, so the list rows show the right state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays. The builder
     * with path and modes travels through the manager's static shared slot, the resource IDs
     * travel as extras, and the result returns as PLAYLIST_EXPANDED or ERROR to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenvetor.newjersey.Radio131535.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio131535_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio131535/radio_playlist_515084_504518_131535";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        // The shared playlist must be set before startService, because the manager reads it when
        // it handles the intent.
        Radio131535_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131535_track_files);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131535_track_titles);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131535_track_descriptions);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131535_track_types);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131535_playlist.json");
        // Makes the manager write the expanded playlist to the file itself, which is why the
        // PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the spinner now or defers it until the menu exists.
        this.showRefreshProgress();
    }
    
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Preferences file shared by the audio screens for shuffle and repeat modes. It differs from
     * the inherited getPreferences(int) used by savePosition and setupList, which is private to
     * this activity.
     */
    private SharedPreferences getPreferences() {
        return this.getSharedPreferences("com.fenvetor.newjersey.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Resolution order: the saved PLAYLIST_MODE name, then this playlist's mode, then the
     * service's mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = this.getPreferences();
        if (preferences != null) {
            final String name = preferences.getString("PLAYLIST_MODE", null);
            if (name != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(name);
            }
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    private String getSoundName(final int soundType) {
        // Maps sound types 1, 2 and 4 to their display names for error toasts. Any other value
        // throws, so callers must pass one of those three.
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A device counts as having a phone when the telephony service is missing or its phone
        // type is anything but PHONE_TYPE_NONE (0).
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    private boolean isCurrentPlaylist() {
        // True only when this screen's playlist isSameAs the one loaded in the service, that is,
        // when the player controls and broadcasts refer to this list.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    private boolean isNewHtml(final String url) {
        // A URI counts as new when it differs from the last one whose stream fetch failed; null is
        // never new.
        return url != null && !url.equals(this.lastBad7Html);
    }
    
    /**
     * maxAge is passed as MAX_AGE_MILLISECS. Callers use 86,400,000 (24 h) or 0.
     */
    private void loadPlaylistFile(final long maxAge) {
        final Intent intent = new Intent("com.fenvetor.newjersey.Radio131535.PlaylistManager.action.LOAD", null, this, Radio131535_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131535_playlist.json");
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    
    /**
     * Last step of the set-as-sound chain. Without the storage permission it shows a rationale
     * dialog or asks directly, and the answer reaches onRequestPermissionsResult with the same
     * request code. With the permission it acts at once, mapping request code 3 to sound type 4.
     */
    private void requestStoragePermission(final int pendingPermissionRequest, final int pendingPosition) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPosition = pendingPosition;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // which is -1 for the positive button. The negative button shares this
                        // listener and falls into the default case, which drops the pending
                        // request.
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Radio131535.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio131535.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Radio131535.this.pendingPermissionRequest = -1;
                                Radio131535.this.pendingPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio131535.this.pendingPermissionRequest = -1;
                        Radio131535.this.pendingPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
            return;
        }
        switch (pendingPermissionRequest) {
            case 1: {
                this.setAsSound(pendingPosition, 1);
                break;
            }
            case 2: {
                this.setAsSound(pendingPosition, 2);
                break;
            }
            case 3: {
                this.setAsSound(pendingPosition, 4);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPosition = -1;
    }
    
    /**
     * Shown when system settings cannot be written. Yes opens the system page for this package
     * under request code 50, and onActivityResult continues with requestStoragePermission once the
     * permission is granted.
     */
    private void requestWriteSettings(final int pendingPermissionRequest, final int pendingPosition) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPosition = pendingPosition;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
                        Radio131535.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio131535.this.pendingPermissionRequest = -1;
                        Radio131535.this.pendingPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio131535.this.pendingPermissionRequest = -1;
                Radio131535.this.pendingPosition = -1;
            }
        });
    }
    
    /**
     * The playlist goes through the manager's static shared slot rather than the intent, so it
     * must be set before startService; the reply arrives as PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.fenvetor.newjersey.Radio131535.PlaylistManager.action.SAVE", null, this, Radio131535_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131535_playlist.json");
        Radio131535_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Remembers the first fully visible row, or 0 when no row is fully visible, plus the
     * playlist's player state and current track. setupList reads listIndex back to restore the
     * scroll position. commit writes synchronously.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * index is the playlist index and soundType is 1, 2 or 4. External storage must be mounted.
     * Live streams cannot be used, and a ringtone is refused on devices without telephony. The
     * outcome comes back through SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int soundType) {
        // Needs mounted external storage; otherwise a long toast names the sound type that could
        // not be set.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An index outside the playlist leaves item null and shows the "could not get
                // selected item" toast.
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundName(soundType)), 1).show();
                    }
                    else if (!this.hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                    else {
                        // The chosen item, the playlist folder and the sound type go to
                        // SetRingtoneService, which reports back through the RINGTONE_SET and
                        // ERROR broadcasts.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundName(soundType)), 1).show();
        }
    }
    
    /**
     * Resets progress to 0 and the time to 0:00 after playback stops; the seek bar is looked up
     * first in case it was cleared in onStop.
     */
    private void setPlaybackText() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }
    
    /**
     * Applies the mode to the service and to this playlist, stores it as REPEAT_MODE, and shows
     * the message when one is given; menu callers pass null to skip the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * The service may hold a different instance of the playlist, so both this playlist and the
     * service's get the mode before it is stored as PLAYLIST_MODE, the key getShuffleMode reads.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = this.getPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }
    
    /**
     * Starts the track at index through the service. The index becomes the playlist's current
     * index, and the service is started with the play action, so recyclerView must already exist.
     * Nothing happens when the adapter has no item there or no service is bound yet.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Cleared so the next updatePlaybackUi loads the new now-playing text.
            this.trackTitleView = null;
            // Binding here as well as in onStart lets a tap that started the service also attach
            // to it; bindRequested stops onStart from binding a second time.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, 1);
                return;
            }
            this.updatePlaybackUi();
        }
    }
    
    private void setTrackTitle(final String statusText) {
        // Stored so onSaveInstanceState can restore it and the Stopped state can tell a real title
        // from the no_track placeholder.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    private void setupList() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls, after a playlist reload, swap the
        // playlist into the existing adapter so the list keeps its adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio131535));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            // Restores the row that savePosition stored, defaulting to the top.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay waits until both playlist and service exist. Whichever of this method and
        // onServiceConnected runs second performs it, using the same stopped-or-paused-elsewhere
        // rule and clearing the request.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            if (!this.autoPlay) {
                return;
            }
            final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                this.playTrack(0);
            }
        }
        this.autoPlay = false;
    }
    
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Yes and No share one click listener, which tells them apart by the button argument; the
        // cancel listener covers back-button dismissal.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Spins the refresh item now if the menu exists; otherwise it records the request so
     * onCreateOptionsMenu can start the spinner later.
     */
    private void showRefreshProgress() {
        boolean startProgressWhenReady = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }
    
    /**
     * Collapses the spinner and drops any deferred request so a menu built later does not start
     * spinning.
     */
    private void finishRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }
    
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }
    
    private void stopBlinking() {
        // The time view is made visible again because a blink may have left it hidden. Nothing
        // happens when the view has not been looked up.
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * Called from task callbacks. It clears the task and item right away so onSaveInstanceState
     * stops saving a pending fetch, then posts the swap from the progress dialog (3) to the info
     * dialog (2) onto the UI thread.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio131535.this.removeDialog(3);
                    Radio131535.this.applyStreamInfo(trackInfoItem, streamInfo);
                    Radio131535.this.trackInfoScrollY = 0;
                    Radio131535.this.showingTrackInfo = true;
                    Radio131535.this.showDialog(2);
                    Radio131535.this.isNewHtml(trackInfoItem.uri);
                }
            });
        }
    }
    
    /**
     * Shows pause instead of play only when the service is playing and the playlist is this
     * screen's; playback of another playlist leaves play showing. Visibility 8 is GONE and 0 is
     * VISIBLE.
     */
    private void updatePlayButtons(boolean playing) {
        if (playing && this.isCurrentPlaylist()) {
            playing = true;
        }
        else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }
    
    /**
     * Does nothing unless the service plays this screen's playlist. With a current track it
     * refreshes title and time, and when playing restarts the one-second tick; without a track it
     * shows 0:00.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isCurrentPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing the queued tick first keeps a single chain alive; without it
                    // repeated calls would stack chains and the time would update several times a
                    // second.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as -1 for a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        // The group ID encodes the action and the item ID encodes the playlist position, which
        // onContextItemSelected reads back. Invalid positions get no menu items.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Group 6 (track info) is offered only when the row has an item.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, matching the refusal in setAsSound.
        if (this.canSetRingtone && this.hasPhone()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.canSetNotification) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.canSetAlarm) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.canShare) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio131535_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Passes "material" to the shared checker to decide whether the parent screen can be
        // reached.
        return Radio131535.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code used by requestWriteSettings. If writing settings is now allowed
        // and a request is still pending, the chain continues to the storage step; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPosition != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPosition);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Play hands this playlist to the service and starts its current index, or 0 without a
            // playlist. It works only once the service is bound.
            case R.id.play: {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    else {
                        index = 0;
                    }
                    intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
                    intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                return;
            }
            case R.id.pause: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            case R.id.prev: {
                // When the service plays this list, prev and next go to the service. Otherwise
                // only the local cursor moves and the list redraws, without starting playback.
                if (this.isCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                return;
            }
            case R.id.next: {
                if (this.isCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                return;
            }
            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, with a toast
                // naming the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
                // mode counts as OFF, so the first tap picks ONE_TRACK.
                final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            default: {
                return;
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item ID of -1 carries no playlist position, so the menu item is left to the base
        // class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. When system settings
            // cannot be written the settings screen comes first; otherwise the storage permission
            // step. The group number becomes the request code that later maps to sound types 1, 2
            // and 4.
            case 1: {
                if (this.canSetRingtone) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.canSetNotification) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.canSetAlarm) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (this.canShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String listeningText = this.getListeningText(item);
                            // An empty listening text, for example from an item with neither title
                            // nor URI, falls back to "listening to" with the app name.
                            final String shareText = listeningText.length() == 0
                                    ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appColor)) : listeningText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Group 6 stores the item and opens the progress dialog; onPrepareDialog
                        // then starts the fetch that fits the item type.
                        item.type.isLiveStream();
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Group 11 downloads a track and plays it when done. It applies only to
                    // downloadable items that are not live streams.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // The play and playlist-load PendingIntents get separate request codes
                        // from RequestCodes.next(), which keeps them distinct.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX", Radio131535_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", title);
                        }
                        final Intent createLoadIntent = Radio131535_PlaylistManager.createLoadIntent(this, "Radio131535_playlist.json");
                        // Includes a pending load of the saved playlist file so the player can
                        // load this playlist when the download ends.
                        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), createLoadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
                        // Uses the bound cache service when present and otherwise sends a DOWNLOAD
                        // intent with AUTOPLAY true and the same pending play intent.
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true, pendingIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Group 12 only queues the download, with AUTOPLAY false in the intent
                        // fallback.
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                // Group 13 cancels through the bound cache service only; without it nothing
                // happens.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause (16) and stop (17) act only when the chosen row is the current track of
                // the service's playlist, so acting on another row leaves playback alone.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Group 18 resets the stored progress of the track to 0. If it is the playing
                    // track, playback stops first. The list redraws only when something changed,
                    // which needs the cache service unless the track was playing.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Group 19 deletes the cached file through the bound service, or with a
                        // DELETE intent when unbound.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio131535_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Inflates the radio controls into the stub. -1 (View.NO_ID) keeps the inflated root's
            // own ID. If inflation returns null the stub is hidden with GONE (8).
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The list is required and used without a null check, so the layout must contain
        // R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appColor == -1) {
            this.appColor = AppUtils.getAppId(this);
        }
        boolean shouldAutoPlay = false;
        // true while the track info dialog was shown or still loading
        boolean trackInfoPending;
        // Restores the dialog and refresh state written by onSaveInstanceState. A saved
        // GettingTrackInfo item means a fetch was under way, which also counts as pending.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay applies only to a fresh launch; recreation, or arriving from the notification,
        // leaves playback as it is.
        if (bundle == null && !fromNotification) {
            shouldAutoPlay = true;
        }
        this.autoPlay = shouldAutoPlay;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the playlist. On a fresh start expandability is still computed so the refresh
        // item appears, and an ongoing expansion shows the spinner.
        if (Radio131535_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                final boolean expandable = Playlist.isExpandable(this, R.array.Radio131535_track_types, R.array.Radio131535_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Radio131535_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131535_track_types, R.array.Radio131535_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // Passes a maximum file age of 86,400,000 ms (24 h) normally and 0 when the track
                // info dialog was showing or loading.
                if (!this.showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                this.loadPlaylistFile(maxAge);
            }
            else {
                // A playlist that needs no expansion is built directly from the resource arrays
                // and listed at once, without the manager.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio131535/radio_playlist_515084_504518_131535";
                final Playlist.PlaylistBuilder builder = playlistBuilder.addTracks(this, R.array.Radio131535_track_files, R.array.Radio131535_track_titles, R.array.Radio131535_track_descriptions, R.array.Radio131535_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.setupList();
            }
        }
        // 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 applies the toolbar theme's text colour until onToolbarSwatchReady supplies a real
        // one.
        this.applyToolbarColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The info view is kept in a field because onPrepareDialog fills it each time and
                // onSaveInstanceState reads its scroll. OK and cancel both clear showingTrackInfo
                // so it is not reopened after rotation.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio131535.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio131535.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so it is
                // rebuilt for the next request; with no task running, cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio131535.this.trackInfoTask != null) {
                            Radio131535.this.trackInfoTask.cancel(true);
                            Radio131535.this.trackInfoTask = null;
                            Radio131535.this.trackInfoItem = null;
                            Radio131535.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShare) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, keeping share visible in the toolbar.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. Saving it in refreshItem lets a
        // deferred spinner request start now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // Stops any running info fetch so its callback does not act on a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before the list is rebuilt by expansion.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Always answers with the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle choices set the mode silently but report unhandled, so the base class
                // also gets the item.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices apply only with a playlist; otherwise they report unhandled.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // With a current track the text is "listening to" plus the service's now-playing
                // text, skipping the no_track placeholder, followed by the URI when shareable.
                // Without one it uses the local playlist's current item, and an empty result falls
                // back to the app name.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getListeningText(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appColor)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position even if the process ends before the next
        // start.
        this.savePosition();
        this.retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills each section from the track fields; an empty or null field hides its
        // heading, divider and text with GONE (8). Only the description path restores the saved
        // scroll, posted so it runs after layout.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        text = this.trackTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(0);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(0);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio131535.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for trackInfoItem. Live streams use StreamInfoTask unless
            // their URI matches the last failed one; assets use AssetInfoTask; other items use
            // MetadataTask. Each result or error replaces the progress dialog.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (this.isNewHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final StreamInfoTask.Callback streamCallback = new StreamInfoTask.Callback() {
                            // Codes -1 and -3 record the URI, so the next info request for the
                            // same stream skips the fetch and shows empty stream info.
                            @Override public void onError(String url, int code) { if (code == -1 || code == -3) lastBad7Html = url; }
                            @Override
                            public final void onStreamInfo(final StreamInfo streamInfo) {
                                Radio131535.this.showTrackInfo(trackInfoItem, streamInfo);
                            }
                            
                            public final void onSelected(final Object o) {
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { trackInfoItem.uri });
                        return;
                    }
                    this.showTrackInfo(trackInfoItem, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = trackInfoItem;
                final TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        // Passes null stream info, so applyStreamInfo shows only the item title
                        // and description.
                        Radio131535.this.showTrackInfo(trackInfoItem, null);
                    }
                    
                    public final void onSelected(final Object o) {
                    }
                };
                if (trackInfoItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = trackInfoItem.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder. For example folder "f"
                        // with uri "a.mp3" opens "f/a.mp3", and an empty or null folder opens
                        // "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio131535.this.removeDialog(3);
                                    Toast.makeText(Radio131535.this, R.string.error_audiotrack_info_unavailable, 1).show();
                                }
                            });
                        }
                        return;
                    }
                }
                final MetadataTask metadataTask = new MetadataTask(callback);
                this.trackInfoTask = metadataTask;
                metadataTask.execute(new String[] { trackInfoItem.uri });
                return;
            }
            // No item to look up, for example after recreation lost it, so the progress dialog is
            // removed with an error toast.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio131535.this.removeDialog(3);
                        Toast.makeText(Radio131535.this, R.string.error_audiotrack_info_unavailable, 1).show();
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // 0 is PERMISSION_GRANTED. Request codes 1, 2 and 3 map to sound types 1, 2 and 4,
                // and pendingPosition supplies the track.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared for every request code, granted or not, so a stale position is
        // never reused.
        this.pendingPermissionRequest = -1;
        this.pendingPosition = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist: EXPANDED status re-expands, SAVED reloads the file
        // when under 24 hours old, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus playlistStatus = Radio131535_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only while a fetch is running; showTrackInfo clears it first.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll is read only while it is showing; otherwise the last stored value is
        // kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Player type comes from the stored preference each time the screen becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and BIND_AUTO_CREATE (1), so the service is created if
        // needed. The flags keep this from repeating while a bind is outstanding.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            // The player's state, text, position, track and error broadcasts go to
            // AudioServiceReceiver through the local broadcast manager.
            final IntentFilter intentFilter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.newjersey.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.newjersey.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.newjersey.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // Broadcasts from this screen's playlist manager action prefix: loaded, not loaded,
            // saved, expanded and error.
            final IntentFilter intentFilter = new IntentFilter("com.fenvetor.newjersey.Radio131535.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.newjersey.Radio131535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.newjersey.Radio131535.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.newjersey.Radio131535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.newjersey.Radio131535.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls now in case the service was already bound.
        this.updatePlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist on leaving, unless the manager is saving or expanding
        // already.
        if (this.playlistExpandable && !Radio131535_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even when only a bind was requested, because bindService registered the
        // connection and leaving it would leak it.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        // Removes queued progress ticks from both views, since either one may hold the next post.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // Clears cached views so the next start looks them up again, and makes updatePlaybackUi
        // reload the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.finishRefresh();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // A toolbar colour of -1 leaves the controls background unchanged; the text colour is
        // always applied, and -1 there means the theme colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    static {
        // Runs once per class load; the parent checker is shared by all instances.
        Radio131535.enabled = true;
        Radio131535.parentChecker = new AndromoActivity.ParentChecker();
    }
    
    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the player state. It returns whether anything changed, and onPostExecute redraws the
     * list when it did. The radio field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio131535 radio;
        
        @Override
        protected final Object doInBackground(final Object... params) {
            final Playlist playlist = this.radio.playlist;
            boolean changed = false;
            if (playlist != null && this.radio.cacheService != null) {
                final boolean storageAvailable = NetworkState.isStorageAvailable();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.radio.audioService != null) {
                    final boolean isCurrent = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used so no row matches
                    // the playing track.
                    final AudioItem currentItem = isCurrent ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.radio.playlist.size();
                    changed = false;
                    // Stops early when cancelled; onStop cancels the task.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isPlayingItem = item.isSameAs(currentItem);
                            if (this.radio.cacheService.isKnown(uri)) {
                                final CacheItem cacheItem = this.radio.cacheService.getItem(uri);
                                // A record marked downloaded whose file is missing, or whose
                                // storage is unavailable, loses the flag. One with state
                                // DOWNLOADED but no flag gets the flag when the file is present
                                // and otherwise drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.radio.isCachedFileOnDisk(cacheItem.fileName))) {
                                        this.radio.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.radio.isCachedFileOnDisk(cacheItem.fileName)) {
                                        this.radio.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.radio.cacheService.onItemStatusChanged(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With downloads allowed, a QUEUED downloadable non-stream item is
                                // queued again. A record left PLAYING or STREAMING for an item
                                // that is not playing now is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingItem)) {
                                    this.radio.cacheService.onItemStatusChanged(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (isCurrent && isPlayingItem) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        service = this.radio.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.radio.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.radio.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.onItemStatusChanged(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the disk checks run; a file that is present and
                    // already flagged causes no change.
                    final int size = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.radio.cacheService.isKnown(uri)) {
                                final CacheItem cacheItem = this.radio.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.radio.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.radio.cacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.radio.isCachedFileOnDisk(cacheItem.fileName)) {
                                        this.radio.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.radio.cacheService.onItemStatusChanged(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.radio.playlist != null) {
                final AudioCacheService service = this.radio.cacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // A cancelled task or a pass with no changes leaves the list alone.
            if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen's controls reflect
            // only its own playback.
            if (!Radio131535.this.isCurrentPlaylist()) {
                return;
            }
            if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
                intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; Enum.valueOf throws for null or
                // unknown values.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new now-playing text and the pause button, stops
                    // blinking and resets progress to 0:00.
                    case Preparing: {
                        if (Radio131535.this.audioService != null) {
                            Radio131535.this.setTrackTitle(Radio131535.this.audioService.getNowPlayingText());
                        }
                        Radio131535.this.updatePlayButtons(true);
                        Radio131535.this.stopBlinking();
                        if (Radio131535.this.seekBar != null) {
                            Radio131535.this.seekBar.setProgress(0);
                        }
                        Radio131535.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio131535.this.setPlaybackText();
                        Radio131535.this.updatePlayButtons(false);
                        Radio131535.this.stopBlinking();
                        // Stopped clears the title unless it already shows the no_track text.
                        if (Radio131535.this.statusText != null && !Radio131535.this.statusText.equals(Radio131535.this.getString(R.string.no_track))) {
                            Radio131535.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio131535.this.updatePlaybackUi();
                        Radio131535.this.updatePlayButtons(true);
                        Radio131535.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio131535.this.updatePlayButtons(false);
                        Radio131535.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After each state change the list redraws so the row indicators match.
                final RecyclerView.Adapter adapter = Radio131535.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio131535.this.seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    final int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    Radio131535.this.seekBar.setProgress(position);
                    Radio131535.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    Radio131535.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0)));
                }
            }
            else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a real text is blanked when the
                // title is not the placeholder, so a stopped player shows no stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio131535.this.getString(R.string.no_track);
                }
                else if (Radio131535.this.audioService != null && Radio131535.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio131535.this.statusText != null && !Radio131535.this.statusText.equals(Radio131535.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio131535.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action) && "com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio131535.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvetor.newjersey.Radio131535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service adopts the loaded list is decided before this.playlist is
                // replaced: the service takes it when it has no list or holds the same list as the
                // old one. Deciding afterwards would compare against the new list.
                boolean adoptPlaylist = false;
                if (Radio131535.this.audioService != null && (Radio131535.this.audioService.getPlaylist() == null || Radio131535.this.audioService.getPlaylist().isSameAs(Radio131535.this.playlist))) {
                    adoptPlaylist = true;
                }
                // Loaded lists always start with repeat OFF and the saved shuffle mode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio131535.this.getShuffleMode();
                final Playlist sharedPlaylist = Radio131535_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio131535.this.playlist = sharedPlaylist;
                    Radio131535.this.playlist.repeatMode = repeatMode;
                    Radio131535.this.playlist.shuffleMode = shuffleMode;
                    Radio131535.this.syncServicePlaylist(Radio131535.this.playlist);
                    Radio131535.this.setupList();
                    // The loaded list is written back through savePlaylistFile right after it is
                    // listed.
                    Radio131535.this.savePlaylistFile();
                    if (adoptPlaylist) {
                        Radio131535.this.audioService.setPlaylist(Radio131535.this.playlist);
                        Radio131535.this.audioService.playerType = 3;
                    }
                    Radio131535.this.updatePlaybackUi();
                    if (Radio131535.this.audioService != null && Radio131535.this.isCurrentPlaylist() && Radio131535.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio131535.this.startBlinking();
                    }
                }
            }
            else if ("com.fenvetor.newjersey.Radio131535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from the resource arrays
                // instead.
                Radio131535.this.expandPlaylist();
            }
            else if ("com.fenvetor.newjersey.Radio131535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean adoptPlaylist = false;
                if (Radio131535.this.audioService != null && (Radio131535.this.audioService.getPlaylist() == null || Radio131535.this.audioService.getPlaylist().isSameAs(Radio131535.this.playlist))) {
                    adoptPlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio131535.this.getShuffleMode();
                final Playlist sharedPlaylist = Radio131535_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio131535.this.playlist = sharedPlaylist;
                    Radio131535.this.playlist.repeatMode = repeatMode;
                    Radio131535.this.playlist.shuffleMode = shuffleMode;
                    Radio131535.this.syncServicePlaylist(Radio131535.this.playlist);
                    Radio131535.this.setupList();
                    // Unlike a load, no save follows, because the expand request asked the manager
                    // to save after expanding.
                    if (adoptPlaylist) {
                        Radio131535.this.audioService.setPlaylist(Radio131535.this.playlist);
                        Radio131535.this.audioService.playerType = 3;
                    }
                }
                // The spinner collapses even when no shared playlist arrived.
                Radio131535.this.finishRefresh();
            }
            else if (!"com.fenvetor.newjersey.Radio131535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fenvetor.newjersey.Radio131535.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expanding error collapses the spinner; save and load errors are
                    // ignored here.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio131535.this.finishRefresh();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.newjersey.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
