/*
 * Runs a radio track list screen: it shows a playlist in a RecyclerView and drives playback
 * through a bound AudioService, downloads through AudioCacheService, and loading, expanding and
 * saving of the list through Radio131552_PlaylistManager, using bound calls, started intents and
 * local broadcasts. onCreate either builds a fixed playlist from resource arrays or asks the
 * manager to load a saved one. onStart binds the audio service and registers the broadcast
 * receivers; onStop saves an expandable list, unbinds and unregisters them again. The activity's
 * playlist field and the service's playlist are brought into step on connection, on load and on
 * play, and isPlayingThisPlaylist decides which broadcasts and buttons act on the service. Track
 * details come through a progress dialog whose preparation starts a background task; that task's
 * callback posts the filled-in info dialog to the main thread.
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
import android.media.MediaMetadataRetriever;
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
 * The adapter built in updatePlaylistView receives this activity as both its click listener and
 * its context menu listener, so row taps reach onItemClick and long presses reach
 * onCreateTrackContextMenu.
 */
public class Radio131552 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Read from the binder in playerConnection and set to null in onDestroy. Between those points
     * most code still tests it for null, because clicks and broadcasts can arrive before the
     * connection is made.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete actions fall
     * back to starting AudioCacheService with intents, and cancel-download does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that matches cache records to files and to player state; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and by onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is written to the instance state bundle as a
     * Parcelable, so onCreate can tell that a fetch was under way when the activity was recreated.
     */
    AudioItem pendingItem;
    /**
     * Background task that fetches track details. The result callbacks, the progress dialog's
     * cancel listener and onDestroy set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because the stream info callback writes it while the main thread reads it in
     * isDifferentFromLastBad. It holds the URI of the last stream whose info fetch failed.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager; it decides whether
     * onRestart refreshes and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. It is consumed by whichever of
     * updatePlaylistView or onServiceConnected first finds both a playlist and a connected
     * service.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedForConfig;

    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested while the refresh menu item did not exist
     * yet; onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be on screen; it is saved in the bundle and checked
     * by onPrepareDialog before filling the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist; // Current list of tracks
    private CacheSession loader;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 marks "not yet set". onCreate replaces it with AppUtils.getAppId, and the value is then
     * passed to AppUtils.getAppName when building share text.
     */
    int defaultColor = -1;
    /**
     * Together with pendingIndex this carries a ringtone request across the settings screen and
     * the permission prompt; -1 in both means no request is waiting.
     */
    private int permissionRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * onStart overwrites this from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept for showToast, so a newer message replaces the text of the shown toast
     * instead of queueing a second one.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor, which onCreate calls before anything is drawn in this color.
     */
    private int accentColor = -536870913;
    private int tintedColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called, so onStart does not bind twice while
     * the connection is still pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * With these three false, the ringtone, notification and alarm entries are left out of the
     * context menu and their menu handlers do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share entry in the track context menu, and shareVisible keeps the
     * share action in the toolbar.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Alternates on every blinker tick; while it is false the next tick hides the time display.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so runnables posted from background task
     * callbacks run there.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index passed in the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * priority over autoPlayPending and is reset once used.
     */
    private int autoPlayTrack = -1;

    // Keys for storing state in shared preferences file
    private static final String LAST_PLAYLIST_ITEM_KEY = "listIndex";
    /**
     * These two go through savePlaybackState into the activity's own preferences from
     * getPreferences, together with the list position key.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Shuffle and repeat keys live in the named file returned by getActivityPreferences, not in
     * the per-activity file.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    // Keys for storing state in instance state bundle
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Present in the bundle only while a track info fetch was running; its presence sets
     * gettingTrackInfo in onCreate.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    /**
     * Bundle key for progressPending; the string itself can be read by older saved states, so
     * changing it loses that value on restore.
     */
    private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Request codes related to requesting runtime permissions and setting media files
    private static final int WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int WRITE_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. The storage
     * codes 1 to 3 above double as permission request codes and as the soundType argument of
     * setSoundWithPermission.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialog API: showDialog creates a dialog through onCreateDialog the first
     * time, and runs onPrepareDialog on every show.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context menu item stores the track index as its item id; the group id picks the action
     * in onContextItemSelected.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_IMMEDIATELY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE_CURRENT = 16;
    private static final int MENU_GROUP_STOP_CURRENT = 17;
    private static final int MENU_GROUP_RELEASE_CURRENT = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Called on the main thread when bindService connects. It reconciles the activity's playlist
     * with the one the service holds, then runs any auto-play that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is read from the binder's serviceReference; later lines still
            // test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Updates title, time and buttons first, from whatever the service is already playing.
            refreshPlaybackUi();
            // A service paused on this playlist gets the blinking time display, as the Paused
            // broadcast would give it.
            if (audioService != null && isPlayingThisPlaylist()) {
                // We are reconnecting to a service that had been paused, so blink the time display
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist(); // Playlist object may still be null
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both lists hold the same tracks, the activity adopts the service's
                    // Playlist object so that current index and state are shared and not
                    // duplicated.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Service has a playlist that is the same as ours, use the Playlist object from the service
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the adopted object, so row highlighting
                        // follows the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has a null or empty playlist, just set it to the current list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Computed after the possible setPlaylist above, so it reflects the list the
                // service now holds.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // An explicit track wins over autoPlayPending; the early return skips the
                // first-track auto-play, and both flags are cleared either way.
                if (autoPlayTrack >= 0) {
                    // Restore playback to state before activity was destroyed
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Fresh launch without an explicit track: start the first row under the same
                // stopped-or-paused-elsewhere rule.
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; audioService keeps its reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // selectFile runs before mergeAndDelete, so the cache file named for this activity is
            // merged while "audio_cache.dat" is the selected one.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio131552_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache session goes with the service connection.
            loader = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. blinkOn starts false, so the
     * first tick hides the time and the second shows it; onStop and the playing states stop it and
     * force the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView == null) { return; }
            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
        }
    });

    // Updates the seek bar and time display once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a connected service the chain ends here.
            if (audioService == null) { return; }
            // When the seek bar is known, the bar both shows the position and carries the next
            // post; otherwise the time view carries it.
            if (progressBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(this, 1000L);
                }
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(this, 1000L);
            }
        }
    };

    //============================================================================================
    // Public callbacks
    //============================================================================================

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 for a row with no adapter position; such clicks are ignored.
        if (position < 0) {
            return;
        }
        // Play the item at the specified position
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Without a playlist, or for an index outside it, the menu is left empty and nothing is
        // shown.
        if (playlist == null || !playlist.isValidIndex(position)) { return; }
        AudioItem item = playlist.getItem(position);
        // The info entry needs a real item; with none, only a generic header and the other
        // permitted entries are added.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone choice is also hidden on devices whose telephony reports no phone type.
        if (ringtoneAllowed && hasCellularPhone()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    //============================================================================================
    //  Protected methods
    //============================================================================================

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131552_activity_title);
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
        // Parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. If the permission is now granted, the
        // stored sound type and track continue into the storage permission step; otherwise the
        // stored request is discarded.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Callback for Play, Pause etc buttons

    @Override
    public void onClick(View view) {
        if (view == null) { return; }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button always hands the current list to the service, so playing from
                // here makes this playlist the service's list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio131552.this, audioService.getClass());
                // The service resumes from the list's current index; with no list, track 0 is
                // sent.
                int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                // Use startService instead of binding, this will keep it resident
                // if we rotate or leave the activity
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio131552.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio131552.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If the service is playing another list, prev and next only move this list's
            // selection and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Radio131552.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String err = getString(R.string.error_no_playlist);
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio131552.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String err = getString(R.string.error_no_playlist);
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a
            // toast for the new state.
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
            // mode counts as OFF, so the first press asks for ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                default: break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu; -1 means an item this
        // screen did not add, so it goes to the superclass.
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Builds a play request that the cache service sends once the download is ready, so
            // the track starts playing from the downloaded copy.
            case MENU_GROUP_PLAY: {
                // Download the selected track and play it when the download is ready
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // The two PendingIntents get separate request codes; the system treats
                        // PendingIntents with the same request code and equal intents as one, and
                        // would otherwise reuse an earlier one.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String audioTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY", null,
                                Radio131552.this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131552_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", audioTitle);
                        }
                        // A PendingIntent for loading the saved playlist file is carried inside
                        // the play intent as an extra.
                        Intent loadIntent = Radio131552_PlaylistManager.createLoadIntent(this, "Radio131552_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY extras starts the service.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached when PendingIntent.getService returns null.
                        int resId = R.string.error_unable_to_start_audio_service;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                // Live streams, items that cannot be downloaded and missing items are consumed
                // without any message.
                return true;
            }
            case MENU_GROUP_RINGTONE:
                // When system settings may be written, the flow goes straight to the storage
                // permission step; otherwise the user is first asked to open the write-settings
                // screen. The request code also records which sound kind was chosen.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(WRITE_STORAGE_FOR_RINGTONE, track);
                    } else {
                        requestWriteSettings(WRITE_STORAGE_FOR_RINGTONE, track);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(WRITE_STORAGE_FOR_NOTIFICATION, track);
                    } else {
                        requestWriteSettings(WRITE_STORAGE_FOR_NOTIFICATION, track);
                    }
                }
                return true;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(WRITE_STORAGE_FOR_ALARM, track);
                    } else {
                        requestWriteSettings(WRITE_STORAGE_FOR_ALARM, track);
                    }
                }
                return true;
            // Stores the item and shows the progress dialog; the actual fetch starts in
            // onPrepareDialog for that dialog.
            case MENU_GROUP_INFO: {
                // Fetch the track info; the info dialog is shown when it is ready
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Shares describeTrack text for the row; when that is empty, a generic "listening to"
            // line with the app name is used.
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    // Share the track title along with the URI
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(track);
                        if (selectedItem != null) {
                            String selected = describeTrack(selectedItem);
                            if (selected.length() == 0) { selected = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)); }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, selected);
                        } else {
                            int err = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int err = R.string.error_no_playlist;
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Queues a download without auto-play; live streams and items that cannot be
            // downloaded are skipped.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            }
            // Both groups start the chosen row through the same play path as a tap.
            case MENU_GROUP_PLAY_IMMEDIATELY:
            case MENU_GROUP_RESUME:
                playTrackAt(track);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service is on this list and the chosen row is its
            // current track.
            case MENU_GROUP_PAUSE_CURRENT: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio131552.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case MENU_GROUP_STOP_CURRENT: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio131552.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // For the current track this stops playback and resets its saved progress to 0; for
            // any other track only the progress is reset, which needs the cache service. Rows are
            // redrawn when anything changed.
            case MENU_GROUP_RELEASE_CURRENT: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(track), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        // Reset the progress of a track that is not playing
                        cacheService.setProgress(playlist.getUri(track), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy, directly or through a DELETE intent to the cache service.
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                return true;
            }
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131552_activity_title);
        // The controls layout is inflated into the stub. Passing -1 (View.NO_ID) to setInflatedId
        // keeps the id set in the inflated layout itself.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) { stub.setVisibility(View.GONE); }
        }
        // Get UI control references
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        if (stopButton == null) { stopButton = (ImageButton)findViewById(R.id.stop); }
        if (stopButton != null) { stopButton.setOnClickListener(this); }

        // Initialize the RecyclerView and set a layout manager

        listView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter changes skip a full relayout.
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        // -1 marks not yet set, so an already set value is kept.
        if (defaultColor == -1) defaultColor = AppUtils.getAppId(this);

        // True when a saved bundle shows that a track info fetch was running; it makes the
        // playlist load with a 0 ms age limit below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore instance state
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_POSITION, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restores the track title line that setTrackTitle last showed.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        boolean notified = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A launch from the notification arrives with "fromNotification" set, which suppresses
            // auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            notified = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation gives a non-null bundle, so autoPlayPending is false and playback is
        // not restarted on every configuration change.
        autoPlayPending = (savedInstanceState == null && !notified);
        // When the manager is idle, an expandable list is loaded from its saved file, and a fixed
        // list is built here from resource arrays and shown at once.
        if (!Radio131552_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131552_track_types,
                    R.array.Radio131552_track_files);
            if (playlistExpandable) {
                refreshNeeded = true; // Show the refresh item
                // While the info dialog is being restored the age limit is 0 ms, not a day.
                if (showingTrackInfo || gettingTrackInfo) {
                    loadPlaylist(0L);
                } else {
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                    loadPlaylist(24L * 60L * 60L * 1000L); // Only load from raw if older than one day
                }
            } else {
                // The fixed list takes files, titles, descriptions and types from four parallel
                // resource arrays; its id is the activity class name, which refreshPlaylist also
                // uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio131552/radio_playlist_515084_504518_131552";
                builder = builder.addTracks(this,
                        R.array.Radio131552_track_files,
                        R.array.Radio131552_track_titles,
                        R.array.Radio131552_track_descriptions,
                        R.array.Radio131552_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle mode comes from the stored preference when present; repeat starts OFF.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // If the manager is still busy, the finished result arrives later through
            // PlaylistManagerReceiver. Only on a fresh start is expandability worked out again,
            // since otherwise the bundle supplied it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131552_track_types, R.array.Radio131552_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expand task is still running, start the progress indicator
            if (Radio131552_PlaylistManager.isExpanding(this)) { startRefreshAnimation(); }
        }
        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show a content ad at the bottom of the screen
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor use the toolbar theme's text color.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling clear the flag, so a recreated
                                // activity does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next showDialog
                        // builds a new one and onPrepareDialog starts a new fetch. If no task is
                        // running, nothing is cleared.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share action is pinned to the toolbar when visible; the refresh item is kept only
        // when refreshNeeded.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // refreshItem is captured so a spinner requested earlier, recorded in progressPending,
            // can start now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) { startRefreshAnimation(); }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not post dialogs to a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only shows a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Saves list position and player state before the list is replaced by the refresh.
                savePlaybackState(); // Used to restore state after view is created
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share: {
                String selected = "";
                // Share text prefers what the service is playing, skipping the "no track"
                // placeholder, and appends the track URI when the item is shareable. Without a
                // service track it uses describeTrack on the list's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        selected = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (selected.length() > 0) { selected += " "; }
                        selected = selected + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    selected = describeTrack(currentTrack);
                }
                // Empty text falls back to a "listening to" line with the app name.
                if (selected.length() == 0) { selected = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)); }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, selected);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The shuffle choices leave result false, so the item is still passed to the
            // superclass after the mode changes.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio131552.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }
        // Anything not handled above goes to the superclass; its answer is returned.
        if (!result) {
            boolean parentResult = super.onOptionsItemSelected(item);
            if (parentResult) {
                return true;
            } else {
                return false; // Nothing handled this
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // State is saved on every pause, because the activity may be destroyed without another
        // callback.
        savePlaybackState(); // Used to restore state if activity is later destroyed
        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skipped when the dialog is not meant to be showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) { break; }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String info = null;
                    // An empty or missing title shows the "no title" string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        info = trackInfoTitle;
                    } else {
                        info = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(info);
                }

                // Each section's heading, divider and text become visible together when the value
                // is non-empty, and are all hidden otherwise; artist, album, year, stream info and
                // description all follow this rule.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier could be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // A final local copy is used by the callbacks, because the pendingItem field is
                // cleared before they finish.
                final AudioItem pending = pendingItem;
                if (pending != null) {
                    // File and HTTP tracks get tag metadata; live streams get stream server
                    // statistics.
                    if (!pending.type.isLiveStream()) {
                        // File or http audio asset
                        pendingItem = pending;
                        // Called when a metadata task finishes. The task fields are cleared at
                        // once, and all dialog work is posted to uiHandler.
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler == null) {
                                    return;
                                }
                                // Must be run on main thread after returning from onPostExecute
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // The item's title is used unless the metadata has a
                                        // non-empty title. Album, artist and year start empty and
                                        // take the metadata values, which onPrepareDialog hides
                                        // when null or empty.
                                        trackInfoTitle = pending.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        if (metadata != null) {
                                            String title = metadata.title;
                                            if (title != null && title.length() > 0) {
                                                trackInfoTitle = title;
                                            }
                                            trackInfoAlbum = metadata.album;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoYear = metadata.year;
                                        }
                                        // Tag metadata has no stream section, so that part is
                                        // blank; the description comes from the item and the
                                        // scroll starts at the top.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pending.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        };
                        // Asset paths are relative to the playlist folder. Example: folder "music"
                        // and uri "a.mp3" open "music/a.mp3"; an empty or missing folder leaves
                        // the uri unchanged.
                        if (pending.isAsset()) {
                            // Asset file
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String url = pending.uri;
                                String basePath = (playlist != null) ? playlist.folder : null;
                                if (basePath != null && !"".equals(basePath)) {
                                    url = basePath + "/" + url;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(url);
                                assetTask.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(pending, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Http audio asset
                            MetadataTask metadataTask = new MetadataTask(callback);
                            infoTask = metadataTask;
                            metadataTask.execute(pending.uri);
                        }
                    } else {
                        // Shoutcast audio
                        if (!isDifferentFromLastBad(pending.uri)) {
                            // The stream failed last time, so give up immediately
                            showTrackInfo(pending, StreamInfo.empty());
                        } else {
                            pendingItem = pending;
                            StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    // A null or empty result marks this stream as failed, so the
                                    // next request for it skips the fetch.
                                    if (result == null || result == StreamInfo.empty()) {
                                        lastBadHtml = pending.uri;
                                    }
                                    showTrackInfo(pending, result);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(pending.uri);
                        }
                    }
                } else {
                    // No item to fetch, for example after a restore with nothing pending, so the
                    // progress dialog is removed again.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default: break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled request gives an empty result array, so nothing is started; the stored index
        // and code are reset in every branch below.
        if (requestCode == WRITE_STORAGE_FOR_RINGTONE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetSoundService(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
        } else if (requestCode == WRITE_STORAGE_FOR_NOTIFICATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetSoundService(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        } else if (requestCode == WRITE_STORAGE_FOR_ALARM) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetSoundService(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refresh the playlist if it's expandable and stale
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio131552_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L); // Load the playlist if it's older than one day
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
        // Marks that the activity is going through a configuration change; onPause clears it.
        retainedForConfig = true;
        Object o = super.onRetainCustomNonConfigurationInstance();
        return o;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch runs; its presence tells onCreate that the
        // progress dialog was open.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(PROGRESS_PENDING, progressPending);
        savedInstanceState.putBoolean(REFRESH_NEEDED, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set player type (controls when a player is created)
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; the START intent carries the player type
        // extra.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.fenvetor.newjersey.audio.action.START", null, Radio131552.this, AudioService.class);
            intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so they only get broadcasts sent in
        // this process; the null checks prevent registering twice before onStop clears them.
        if (audioReceiver == null) {
            IntentFilter  receiverFilter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.fenvetor.newjersey.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.fenvetor.newjersey.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.fenvetor.newjersey.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, receiverFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter  receiverFilter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter  receiverFilter = new IntentFilter("com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
        }

        // Brings the controls up to date if the service is already connected and playing this
        // list.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved only when expandable and when the manager is not already saving or expanding.
        if (playlistExpandable && !Radio131552_PlaylistManager.isSavingOrExpanding(this)) {
            // We only save the playlist if it's expandable, there's no point in saving stock playlists
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if the connection never arrived, because bindService was called and must be
        // paired with unbindService.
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
        // The time display is left visible and its one-second updater is removed, so neither runs
        // while the activity is stopped.
        if (blinker != null) { blinker.stop(); }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clear references here, they are looked up again when needed
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
        // Change color to match palette swatch
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        // A primaryDark of -1 makes applyThemeColor fall back to the toolbar theme's text color.
        applyThemeColor(primaryDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //=============================================================================================
    // Private methods
    //=============================================================================================

    private static String getAnalyticsEventName() {
        // Construct an event name from the app type, such as "radio_event"
        return "Radio".toLowerCase() + "_event";

    }

    /**
     * Builds "title (artist, album, year)" from the parts present. Example: title "Song", artist
     * "A", no album, year "2001" gives "Song (A, 2001)"; only a year gives "Song (2001)". For a
     * shareable item, " " and the URI follow.
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)", followed by the uri if it should be shown
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the URI alone is used. With neither, an empty string is
                // returned.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the "listening to" string; otherwise "" is returned so
        // callers can use their own fallback.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Clears the fetch fields at once and posts the dialog change to uiHandler, so it can be
     * called from a task callback off the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info the title gets two line separators and the current song title
     * appended, and the stream section lists status, listeners, peak, maximum and bitrate, one per
     * line. Without it, only the item title is kept. Artist, album and year are cleared in both
     * cases.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called right after playlist was set to the loaded list, so the isEqualTo check compares the
     * service's list with the new one. If the service holds a list that is neither equal nor the
     * same, the method returns without touching the service.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Hand a freshly loaded playlist to the audio service, keeping the current track if possible
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played.
                    // Otherwise the loaded list is searched by item and then by URI. Example: an
                    // expansion moves the playing track from row 3 to row 5, and indexOf finds 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Indexes don't match, find it using the audio item
                        AudioItem oldCurrent = audioService.getCurrentItem();
                        if (oldCurrent != null) {
                            currentIndex = loadedPlaylist.indexOf(oldCurrent);
                            if (currentIndex == -1) {
                                // If we can't find it by exact match, we try to detect by Uri alone
                                currentIndex = loadedPlaylist.indexOfUri(oldCurrent.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the loaded list's current index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Player state is copied so the new list reports the same playing or paused state.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startSetSoundService(int pendingIndex, int soundType) {
        // The ringtone file is written to external storage, so an unmounted volume stops the
        // request with a message that names the sound kind.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We have external storage, we can write files
            AudioItem selectedTrack = null;
            Playlist currentList = playlist;
            if (currentList != null) {
                if (currentList.isValidIndex(pendingIndex)) {
                    selectedTrack = currentList.getItem(pendingIndex);
                }
                if (selectedTrack != null) {
                    // Live streams cannot be set as sounds.
                    if (selectedTrack.type.isLiveStream()) {
                        // We can't use a radio stream for a ringtone
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone also needs a device with telephony; notification and alarm
                        // sounds do not.
                        if (hasCellularPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // Use an IntentService to set the ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                            intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", currentList.folder);
                            intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    int err = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
            } else {
                int err = R.string.error_no_playlist;
                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            }
        } else {
            // We do not have external storage, we can't write files
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Show pause if we are playing, play if not
        playing = (playing && isPlayingThisPlaylist());
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColor(int accentFallback) {
        // Use the toolbar theme's color unless a color was given
        if (accentFallback == -1) {
            int accentStyleRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (accentStyleRes != 0) {
                int neutral = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, accentStyleRes));
                accentColor = neutral;
            }
        } else {
            accentColor = accentFallback;
        }
        tintedColor = accentColor;
        // tintedColor defaults to the accent color and is adjusted by the themed tint when the
        // toolbar theme exists.
        int accentThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentThemeRes != 0) {
            tintedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, accentThemeRes), accentColor);
        }
        ImageView view = null;
        view = (ImageView)findViewById(R.id.play);
        // SRC_IN paints the icon's opaque pixels fully in the accent color.
        if (view != null) { view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) { view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) { text.setTextColor(accentColor); }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) { text.setTextColor(accentColor); }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null) { view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
    }

    private void setCurrentTimeText(String text) {
        // The view is found on first use and reused; without the view the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Set the text in our status message
        statusText = text;
        // statusText is stored before the view check, so the text is saved in the bundle even when
        // the view is missing.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrackAt(int index) {
        // The local current index moves even if the service is not connected, so the row selection
        // follows the tap.
        if (playlist != null) { playlist.setCurrentIndex(index); }
        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        // The track is read from the adapter; with no adapter or no service nothing is sent.
        AudioItem selectedTrack = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (selectedTrack != null && audioService != null) {
            // Send the PLAY action with the track index; bind if not yet bound
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio131552.this, audioService.getClass());
            intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
            // startService keeps the service running after unbind, so playback survives leaving
            // the screen; the same intent is reused for binding below.
            startService(intent);
            // Clear the current track text view, it is looked up again when needed
            trackTitleView = null;
            // When not bound, the UI refresh is left to onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setSoundWithPermission(int soundType, int index) {
        // Code and index are stored so the permission result and the rationale dialog can find
        // them later.
        permissionRequestCode = soundType;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Android reports that an explanation should be shown after an earlier refusal; then
            // the confirm dialog asks before requesting.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission if they agree
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio131552.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // We have permission, so do the work directly
            switch (soundType) {
                // With the permission granted, the storage code maps to a RingtoneManager type and
                // the stored request is cleared.
                case WRITE_STORAGE_FOR_RINGTONE:
                    startSetSoundService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_STORAGE_FOR_NOTIFICATION:
                    startSetSoundService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_STORAGE_FOR_ALARM:
                    startSetSoundService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingIndex = -1;
        }
    }

    private void requestWriteSettings(int soundType, int index) {
        // Stores the request, then asks the user to open the system screen for writing settings;
        // the answer comes back in onActivityResult with code 50.
        permissionRequestCode = soundType;
        pendingIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Let the user grant the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. The Toast is built once with empty text and then
        // reused through setText.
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

    private boolean isPlayingThisPlaylist() {
        // Returns true if this exact playlist is being used by the audio service
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isDifferentFromLastBad(String uri) {
        // Returns false both for the last failed stream and for a null uri.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean result = false;
        // From API 23 (Marshmallow) writing system settings needs a runtime grant checked with
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission has to be granted at runtime
            result = Settings.System.canWrite(this);
        } else {
            // The permission is granted at install time
            result = true;
        }
        return result;
    }

    private String getSoundTypeLabel(int soundType) {
        // Callers pass RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other
        // value throws IllegalArgumentException.
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }
    }

    private void startRefreshAnimation() { // Show a progress indicator
        // Without the menu item the request is remembered in progressPending and replayed by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true; // Start it when we show the item
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    //  ================  Methods used by service receiver
    private Playlist.ShuffleMode getPlaylistMode() {
        // Priority: stored preference, then the activity's list, then the service, then
        // SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        String modeName = (prefs != null) ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        if (modeName != null) { mode = Playlist.ShuffleMode.valueOf(modeName); }
        if (mode != null) { return mode; }
        if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        // The mode goes to both the local list and the service's list, since they can be different
        // objects, and is committed synchronously to preferences. mode must not be null because
        // name() is called on it.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) { servicePlaylist.shuffleMode = mode; }
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString(PLAYLIST_MODE_KEY, modeName);
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The service is set through its setter, the local list directly, and the preference is
        // committed synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString(REPEAT_MODE_KEY, modeName);
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private SharedPreferences getActivityPreferences() {
        // A named file; any code that opens the same name shares these keys, unlike
        // getPreferences, which is private to this activity.
        SharedPreferences prefs = getSharedPreferences("com.fenvetor.newjersey.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private void savePlaylist() {
        // The list goes to the manager through its static setter; the intent carries only the file
        // name.
        Intent saveIntent = new Intent("com.fenvetor.newjersey.Radio131552.PlaylistManager.action.SAVE", null,
                Radio131552.this, Radio131552_PlaylistManager.class);
        saveIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131552_playlist.json");
        Radio131552_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void savePlaybackState() {

        // The first fully visible row is stored; -1, when no row is fully visible, becomes 0.
        if (layoutManager == null) return;
        int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // Set default value for no valid selected track
        if (firstIndex == -1) {
            firstIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) { return; }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) { return; }
        // Save the last visible position in the track list
        editor.putInt(LAST_PLAYLIST_ITEM_KEY, firstIndex);
        // Save player state so we can restore it after configuration change
        if (playlist != null) {
            // The list's player state must be non-null here, since name() is called on it.
            AudioService.PlaybackState state = playlist.playerState;
            editor.putString(PLAYER_STATE_KEY, state.name());
            int currentTrack = playlist.getCurrentIndex();
            editor.putInt(CURRENT_TRACK_KEY, currentTrack);
        }
        editor.commit();

    }

    /**
     * The value is sent as MAX_AGE_MILLISECS. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long minPlaylistAgeMillis) {
        // Load the playlist from saved state, expand it if needed
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131552.PlaylistManager.action.LOAD", null,
                Radio131552.this, Radio131552_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131552_playlist.json");
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", minPlaylistAgeMillis);
        startService(intent);
    }

    private void refreshPlaylist() {
        // Build a playlist manager request to expand the current list
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131552.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131552_PlaylistManager.class);
        // The starting list has the path, modes and id but no tracks; the manager gets the track
        // resource array ids and fills it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio131552/radio_playlist_515084_504518_131552";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist initialPlaylist = builder.build();
        Radio131552_PlaylistManager.setCurrentPlaylist(initialPlaylist);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131552_track_files);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131552_track_titles);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131552_track_descriptions);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131552_track_types);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131552_playlist.json");
        // The manager is asked to save after expanding, so the EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void updatePlaylistView() {
        // The adapter is created once; later calls only give it the new list.
        if (listView == null) { return;}
        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(this,this, this, playlist, R.layout.audio_list_row_radio131552));
        }else {
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState; 0 when nothing was saved.
            int firstVisible = prefs.getInt(LAST_PLAYLIST_ITEM_KEY, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisible);
        }
        if (playlist != null && audioService != null) {
            boolean sameList = false;
            if (autoPlayTrack >= 0) {
                // Restore playback to state before activity was destroyed
                sameList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts when the service is stopped, or when it is paused on a different
                // list. A service paused on this list keeps its paused track.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            } else {
                return; // Nothing pending, leave autoPlayPending unchanged
            }
            autoPlayPending = false;
        }
    }

    private void refreshPlaybackUi() {
        // Does nothing unless the connected service is playing this list.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is re-read from the service only when the view reference was dropped,
                // as in onStop or playTrackAt.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // We are reconnecting to a running service, so start the time updater
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    // ================================================ Broadcast Receivers

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.newjersey.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the list is replaced: a service with no list, or with the same
                // tracks as the old list, counts as the same. With no service it stays false,
                // which keeps the setPlaylist call below from running on a null service.
                boolean sameList = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        sameList = true;
                    }
                }
                // A loaded list starts with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio131552_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    // The loaded list is saved again right away.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Restore state of audio service view
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // The service is paused, so blink the time display
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we didn't load from cache, re-expand the list
                refreshPlaylist();
            } else if ("com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        sameList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio131552_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.newjersey.Radio131552.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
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

    /**
     * Turns the audio service's local broadcasts into updates of the title, time, seek bar,
     * buttons and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore this broadcast if it is for another playlist
            if (!isPlayingThisPlaylist()) { return; }
            if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
                intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Show text for track
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        // Show the pause button, it's pending
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) { progressBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null) { progressBar = (SeekBar) findViewById(R.id.seekbar); }
                        if (progressBar != null) { progressBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears the title unless it already shows the "no track"
                        // placeholder.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start the blinker
                        if (blinker != null) { blinker.start(); }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing and paused marks
                // match.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing position extra is treated as 0.
                    int seekPosition = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String  text = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. Non-empty text is blanked when the service
                // is stopped and the title is not already the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // ================================================ Local Classes

    final class CacheSyncTask extends AsyncTask {
        // Sync the cache state in the UI with the cache service

        Radio131552 activity;

        @Override
        protected final Object doInBackground(Object[] param) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean needToRefresh = false;
                // When this is false, cachedFileExists is false for every row, so downloaded rows
                // are marked not downloaded.
                boolean pinnedOnly = NetworkState.isStorageAvailable();
                boolean online = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrentTrack is used only together with isCurrentPlaylist, so for a list
                    // the service is not playing no row counts as current.
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        // Cancellation is checked before each row, so onStop ends the walk early.
                        if (isCancelled()) break;
                        AudioItem inList = activity.playlist.getItem(i);
                        if (inList != null) {
                            String inListUri = inList.uri;
                            boolean isCurrentTrack = inList.isSameAs(current);
                            // Only URIs the cache service knows have a record to correct.
                            if (activity.cacheService.isKnown(inListUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(inListUri);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = pinnedOnly && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    // A row marked downloaded whose file is missing loses the
                                    // flag.
                                    if (!cachedFileExists) {
                                        // Pinned file is missing from the cache dir, mark it not downloaded
                                        activity.cacheService.setDownloaded(inListUri, false);
                                        needToRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = pinnedOnly && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cachedFileExists) {
                                        activity.cacheService.setDownloaded(inListUri, true);
                                    } else {
                                        activity.cacheService.onItemStatusChanged(inListUri, CacheItem.CacheState.NONE);
                                    }
                                    needToRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // While downloads are allowed, queued rows are queued again,
                                // except live streams and items that cannot be downloaded.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (inList.isDownloadable() && !inList.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(inList.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Set state to STOPPED unless the item actually matches the current item
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.onItemStatusChanged(inListUri, CacheItem.CacheState.STOPPED);
                                        needToRefresh = true;
                                    }
                                }
                            }
                            // Bring the cache state of the current track in line with the player
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState desiredCacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        desiredCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        desiredCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    desiredCacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (desiredCacheState != null) {
                                    activity.cacheService.onItemStatusChanged(inListUri, desiredCacheState);
                                    needToRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; playback states are left alone.
                    final int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem inList = activity.playlist.getItem(i);
                        if (inList != null) {
                            String inListUri = inList.uri;
                            if (activity.cacheService.isKnown(inListUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(inListUri);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = pinnedOnly && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cachedFileExists) {
                                        activity.cacheService.setDownloaded(inListUri, false);
                                        needToRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = pinnedOnly && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cachedFileExists) {
                                        activity.cacheService.setDownloaded(inListUri, true);
                                    } else {
                                        activity.cacheService.onItemStatusChanged(inListUri, CacheItem.CacheState.NONE);
                                    }
                                    needToRefresh = true;
                                }
                            }
                        }
                    }
                }
                result = needToRefresh;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object arg) {
            if (isCancelled()) { return; }
            // The result is the Boolean returned by doInBackground; a cancelled task skips the
            // redraw.
            boolean needToRefresh = (Boolean) arg;
            // If the cache state changed, refresh the visible rows
            if (needToRefresh) {
                if (activity.listView != null) {
                    RecyclerView.Adapter adapter = activity.listView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
