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

public class Radio131550
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material" instead of deciding locally.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //*********
    // General
    //*********

    // Toolbar color
    private int toolbarColor;

    // The station ID
    int stationId = -1;

    // Pending permission request (request code and track position)
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest this remembers a ringtone request while the user is
     * away in a permission dialog or the system settings screen. Despite its name it holds the
     * track position, which onRequestPermissionsResult passes to setRingtoneFromItem as the
     * position. Both fields set to -1 mean nothing is pending, and onActivityResult resumes only
     * when both differ from -1.
     */
    private int pendingPermissionType = -1;

    // Playback info
    private String statusText;

    // Type of player being used
    private PlayerType playbackMode = PlayerType.STREAM;

    // Audio service
    private AudioService audioService;

    // Cache service
    private AudioCacheService audioCacheService;

    // Toast message
    private Toast toast = null;

    // Toolbar icon color
    private int toolbarIconColor = -536870913;

    // Toolbar text color
    private int toolbarTextColor = -536870913;

    //**********************************
    // Receivers for Broadcast messages
    //**********************************

    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when null, and onStop unregisters it and sets it back to null, so a second
     * onStart without an onStop does not register twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Local Broadcast manager
    private LocalBroadcastManager broadcastManager;

    //******************
    // Track Info Dialog
    //******************

    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog: onSaveInstanceState reads it from the live scroll
     * view, onCreate restores it with a default of 0, onPrepareDialog scrolls back to it, and
     * showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * These strings are written by setTrackInfo and read by onPrepareDialog for dialog 2; they are
     * saved in the bundle so a recreated activity can rebuild the same dialog without fetching the
     * track info again. An empty or null string hides its whole section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while dialog 3 is up; onPrepareDialog reads it to choose
     * and start a task. It is saved as "GettingTrackInfo", and a non-null restored value makes
     * onCreate treat track info as showing. It is cleared by showTrackInfo, by cancelling the
     * progress dialog, by a failed asset open and by onDestroy.
     */
    AudioItem pendingItem;

    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask currentTask;

    /**
     * Volatile so a write from a background thread is seen by the UI thread. isNewHtml compares a
     * stream's URI against it: when they match, onPrepareDialog skips the stream query and shows
     * empty stream info at once. It is kept across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    //*******
    // Binding
    //*******

    // Callbacks for service binding, passed to bindService()
    private ServiceConnection playerConnection;
    /**
     * Callbacks for AudioCacheService; on connection they store the service, set cacheBound,
     * select the file "audio_cache.dat" and merge "Radio131550_cache.dat" into it, and on
     * disconnection they clear cacheBound and cacheSession.
     */
    private ServiceConnection cacheConnection;

    // Service bindings
    private boolean serviceBound = false;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;

    // Service starting
    private boolean serviceStarting = false;

    //*********
    // Options
    //*********

    // Enabled menu options
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate two places that must agree: onCreateTrackContextMenu adds the matching menu
     * entry only when a flag is true, and onContextItemSelected acts on that group only when the
     * same flag is true. With these values the share entry is the only one of the four that
     * appears.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share item: onCreateOptionsMenu shows it as an action with an icon when
     * true and removes it from the menu when false.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread;
     * showTrackInfo and onPrepareDialog use it to open and remove managed dialogs from there.
     */
    private final Handler handler = new Handler();

    // The device rotation
    private int rotation = -1;

    //*********************
    // Playlist management
    //*********************

    // Whether the playlist can be expanded by PlaylistManager
    private boolean playlistExpandable;

    // Whether to automatically start playing when entering this activity
    private boolean autoPlayOnStart;

    // Track to play automatically
    private int autoPlayTrack = -1;

    // Whether this instance is being retained
    private boolean retainingInstance;

    //*******
    // Cache
    //*******

    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;

    //*****************
    // Recycler Adapter
    //*****************

    protected RecyclerView recyclerView;
    /**
     * Saves the first fully visible row as "listIndex" in savePlaybackState, and
     * refreshPlaylistView scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    //**********
    // Playlist
    //**********

    private Playlist playlist;

    //***************
    // Playback views
    //***************

    private TextView trackTitleView;
    /**
     * The playback views are looked up lazily on first use. trackTitleView and seekBar are set
     * back to null in onStop, and playTrack also clears trackTitleView, so the next setTrackTitle
     * or updateNowPlayingUi call looks the view up again and rewrites the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    //****************
    // Refresh button
    //****************

    private MenuItem refreshMenuItem;

    //*******
    // Flags
    //*******

    // Whether the progress indicator should be started when options menu is rebuilt
    private boolean progressVisible;

    // Whether options menu should display Refresh button (playlist can be expanded)
    private boolean needsRefresh;

    // Whether track information is being displayed
    boolean showingTrackInfo;

    //*******
    // Timers
    //*******

    // Timer for blinking "current_time" TextView while paused
    private BlinkTimer blinkTimer;
    /**
     * Toggled by the blink runnable on every tick; its current value is the visibility the next
     * tick applies to the time text, so the text alternates between visible and invisible while
     * paused.
     */
    private boolean blinkVisible = false;

    // Run method for progress timer
    private Runnable progressUpdater;

    //*****************************
    // Overridden Template Methods
    //*****************************

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131550_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get the parent activity names array
     * @return The parent activity names array
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Determine if this is a detail activity
     * @return true if this is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Determine if the parent activity is reachable
     * @return true if the parent activity is reachable
     */
    @Override
    protected boolean isParentReachable() {
        // The decision comes entirely from the shared static parentChecker, which is given this
        // activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Get whether toolbar is enabled for this activity
     *
     * @return true if the toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handle the result when returning from the write settings screen.
     *
     * @param requestCode The request code
     * @param resultCode  The result code
     * @param intent      The result intent, if any
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the one requestWriteSettingsPermission passes to
        // startActivityForResult for the system write-settings screen. The result code is not
        // used; what matters is whether the app can now write settings. If it can and a request is
        // stored, the flow continues to the storage-permission step with the stored request code
        // and position; if it cannot, the stored request is dropped so a later callback cannot act
        // on it. super still receives every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        // onClick is also reachable from code, so a null view is ignored instead of failing on
        // getId.
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {

            // The Playlist object is set directly on the bound service and the player type field
            // is set to 3 before the play intent is sent. The intent carries the same player type
            // and the track index as extras. When no service is bound the tap does nothing.
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index; with no playlist the index sent is 0.
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                startService(intent);

                sendPlaybackEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {
                // Pause and stop send only the action to the running service, with no extras;
                // without a bound service nothing happens.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            // When the service holds this playlist, the service steps back itself. Otherwise only
            // the local playlist's current index moves, and the whole list is redrawn so the
            // selection marker follows; playback does not start. With no playlist at all a long
            // toast explains the error.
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

            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the local index moves with the MANUAL advance reason and the list is redrawn.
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

            // getPlaylistMode reads the saved preference first, so the toggle flips whatever mode
            // was last stored, even if the playlist object holds another. setShuffleMode then
            // stores the new mode and shows the toast text.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a null
            // repeat mode counts as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context menu items carry the row position as their item id and the action as their group
        // id, as set up in onCreateTrackContextMenu; an item id of -1 is not a track entry and
        // goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm follow one pattern. The app must first be
                // allowed to write system settings; if it already can, the storage-permission step
                // runs at once, otherwise the user is sent to the system screen and
                // onActivityResult resumes later. The request codes 1, 2 and 3 are later mapped to
                // ringtone types 1, 2 and 4. A disabled option breaks out and still returns true
                // at the end.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                // Shares a text line for the long-pressed row, not for the playing track. An empty
                // description from describeItem falls back to the listening_to text with the app
                // name for stationId. Only when an intent was built does startActivity run;
                // otherwise a toast explains why.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String listeningTo = describeItem(selectedItem);
                            String shareText = listeningTo.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, stationId))
                                    : listeningTo;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download then play: a play intent for AudioService is wrapped in a PendingIntent and
            // handed to the cache service, to be fired when the download completes. Only
            // downloadable items that are not live streams qualify; other items break out of the
            // switch.
            case 11:
                // Download and play when done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes;
                        // PendingIntents whose intents differ only in extras are treated as the
                        // same one, so differing codes keep one download's track index and title
                        // from overwriting another's.
                        int requestCode = RequestCodes.next();
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131550_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", title);
                        }
                        // A PendingIntent for a PlaylistManager load of
                        // "Radio131550_playlist.json" travels inside the play intent as an extra,
                        // next to the playlist id and the manager's action prefix.
                        Intent loadIntent = Radio131550_PlaylistManager.createLoadIntent(this,
                                "Radio131550_playlist.json");
                        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // getService can return null, so the null check guards the handoff. A
                        // bound cache service is called directly; otherwise the cache service is
                        // started with a DOWNLOAD intent that carries the source URI, AUTOPLAY
                        // true and the play PendingIntent.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            sendPlaybackEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when no PendingIntent could be made; the toast reports it
                        // and the event still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only: the item is queued on a bound cache service, or the cache service is
            // started with AUTOPLAY false and no play intent. Live streams and items that are not
            // downloadable fall through.
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service; with only a playlist the case breaks out and
            // returns true without doing anything.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                sendPlaybackEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop from the menu act only when the service is on this playlist and the
            // chosen row is its current track. Auto-start is switched off before the intent is
            // sent; rows that do not qualify break out.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Resets a track's saved progress to 0. For the current track of this playlist,
            // playback is stopped first; for other rows it works only with a bound cache service.
            // The list is redrawn so rows can show the reset position.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file of the item, either directly on a bound cache service or by
            // starting the cache service with a DELETE intent for the URI.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            // Unknown groups go to the superclass; every case that breaks out of the switch is
            // reported as handled by the return below.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //****************************************************
        // Establish connection to event broadcast subsystem
        //****************************************************

        broadcastManager = LocalBroadcastManager.getInstance(this);

        //*********************************************
        // Set the toolbar title
        //*********************************************

        setToolbarTitle(R.string.Radio131550_activity_title);

        //******************************************
        // Inflate the music controls
        //******************************************

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout. setInflatedId(View.NO_ID) makes the
        // inflated root keep the id it has in its own layout. When the layout has no stub this
        // step is skipped.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        //************************************
        // Setup listeners on the controls
        //************************************

        if (playButton == null) {
            // The buttons are looked up only when not already set, and each routes taps to
            // onClick.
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

        //***********************************
        // Create and configure RecyclerView
        //***********************************

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter content changes do not change its own size, so it
        // does not request a new layout on each change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is looked up once; it is later used for the app name in share text.
        if (stationId == -1) {
            stationId = AppUtils.getAppId(this);
        }

        //************************
        // Playlist initialization
        //************************

        boolean showingTrack = false;

        // A bundle means the activity is being recreated. The track-info fields, the status text
        // and the refresh flags come back from it under the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {

            // Restore the track info dialog
            showingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrack;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A stored pending item means an info fetch was in progress; counting it as showing
            // makes the playlist load below use a max age of 0.
            if (pendingItem != null) {
                showingTrack = true;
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
                // Puts the last status line back into the title view before the service
                // reconnects.
                setTrackTitle(statusText);
            }

            // Restore the refresh action item
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack names a row to play once the playlist and the service are both ready;
            // -1 means none. fromNotification is read so a launch from a notification does not
            // start playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is armed only on a fresh launch that did not come from a notification. For
        // example, a rotation has a bundle and gives false, and a tap on the launcher icon gives
        // true.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the PlaylistManager is not loading a playlist, load or build the playlist
        if (!Radio131550_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131550_track_types, R.array.Radio131550_track_files);
            // An expandable playlist is loaded from its saved JSON file by the manager;
            // needsRefresh makes onCreateOptionsMenu keep the Refresh item. The age limit 86400000
            // ms is 24 × 60 × 60 × 1000.
            if (playlistExpandable) {
                needsRefresh = true;
                // Max age is 1 day, or 0 when restoring with track info
                loadPlaylist(!showingTrackInfo && !showingTrack ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays. It gets the same path, expand mode and id as the builder in
                // expandPlaylist, the saved shuffle mode and repeat OFF.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio131550/radio_playlist_515084_504518_131550";

                // Create the playlist from the resource arrays
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio131550_track_files,
                        R.array.Radio131550_track_titles, R.array.Radio131550_track_descriptions, R.array.Radio131550_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                // refreshPlaylistView installs the adapter and, if the service is already bound,
                // runs the autoplay check.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131550_track_types, R.array.Radio131550_track_files);
            }
            // Shows the spinner for an expansion already running; if the options menu does not
            // exist yet, startRefreshing only records the request.
            if (Radio131550_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //**********************
        // Show banner ad
        //**********************

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in the rotation field.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the icon color from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a real color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Managed dialogs: onCreateDialog runs once per id until removeDialog discards that
        // dialog, while onPrepareDialog runs before every showDialog, which is where the content
        // is filled in.
        switch (id) {

            case 2: {
                // Track info dialog; its contents are set in onPrepareDialog()
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // saving a dialog that is no longer showing.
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
                // Show a dialog while the track info task runs
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task with interruption and drops
                // pendingItem. removeDialog(3) discards the dialog, so the next showDialog(3)
                // creates it again and onPrepareDialog starts a fresh task. Without a current task
                // the listener does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Create the options menu for this activity from XML.
     *
     * @param menu The menu to inflate into.
     * @return true if successful
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Conditionally show the share menu item if enabled
        if (shareMenuEnabled) {
            // When enabled, the share item is forced into the toolbar as an action with the black
            // share icon.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh should only display if playlist can be expanded
        if (needsRefresh) {
            // Save a reference to the refresh menu item so it can be animated
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                startRefreshing();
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

    @Override
    protected void onDestroy() {
        // Cancelling the task here means AsyncTask skips onPostExecute, so its result is not
        // delivered to this destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {
            // This item only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position and playback state are saved before the expansion replaces the
            // playlist; expandPlaylist also starts the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                sendPlaybackEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items are handled only when a playlist exists; otherwise handled stays
                // false and the superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service: its now-playing text wrapped in listening_to, unless
            // empty or equal to the no_track text, followed by a space and the URI of a shareable
            // current item. For example, text "Tune" with shareable URI "u" gives
            // listening_to("Tune") + " u". Without a service track, the local current item goes
            // through describeItem; an empty result falls back to the app name.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }

                String shareText = listeningTo.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, stationId))
                        : listeningTo;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);

                handled = true;
                break;
            }
            // The shuffle items change the mode but return false, so the superclass also receives
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }

        // Every item not marked handled above reaches the superclass, including the two shuffle
        // items.
        if (!handled) {
            // If menu item wasn't handled above, delegate to super.onOptionsItemSelected()
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the visible list row and playback state whenever the screen leaves the foreground,
        // so refreshPlaylistView can scroll back to it later.
        savePlaybackState();

        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it to true when the
        // instance is being retained.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is true and its view exists. Each
        // section's heading, divider and text are shown together when its string has text and
        // hidden together otherwise; the title falls back to the track_has_no_title text.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // Artist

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

                // Album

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

                // Year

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

                // Shoutcast

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream status block is filled by setTrackInfo only when real stream info was
                // received, so for files and empty stream info this section stays hidden.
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

                // Description

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Description is the last section and the only one that restores the saved scroll
                // offset.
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

                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted to run after layout has measured the new text;
                            // scrolling before that would have no content height to scroll into.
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
            // Dialog 3 starts the background lookup for pendingItem. For live streams a
            // StreamInfoTask queries the stream unless its URI matches lastBadHtml, in which case
            // empty stream info is shown at once. For assets an AssetInfoTask reads the file
            // descriptor, and other items go to a MetadataTask by URI. currentTask is set before
            // execute so a cancel can reach the task.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {  // it's a stream
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // Radio131550$15 is built with this activity and the item and is passed to
                        // StreamInfoTask as its callback.
                        Radio131550$15 streamCallback = new Radio131550$15(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                // Radio131550$16 is built with this activity and the item and is shared by the
                // asset and metadata branches as their callback.
                Radio131550$16 metadataCallback = new Radio131550$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                    currentTask = assetTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when it is set: folder
                        // "radio" with URI "a.mp3" opens "radio/a.mp3", while a null or empty
                        // folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        // When opening fails, the task and item are cleared and the progress
                        // dialog's removal is posted, so it runs after the current showDialog(3)
                        // call has finished preparing that dialog.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(metadataCallback);
                currentTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // The activity may have been recreated without a pending item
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request permissions callback for the external storage permission requested
     * before setting a ringtone, notification sound or alarm sound.
     *
     * @param requestCode  The request code passed to requestPermissions().
     * @param permissions  The requested permissions
     * @param grantResults The grant results for the permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request codes 1, 2 and 3 come from checkPermissionAndSetRingtone and map to ringtone
        // types 1, 2 and 4, the codes getRingtoneTypeName accepts. The track position comes from
        // pendingPermissionType. A denial or an empty result array does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear pending request and type
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are rechecked on restart: an EXPANDED status expands again, a
        // SAVED status reloads the saved file with the one-day age limit, and other statuses
        // change nothing.
        if (playlistExpandable) {

            AdHelper.reset();

            // Figure out the playlist status to determine the appropriate action
            PlaylistStatus status = Radio131550_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // If a saved playlist exists on disk, load it
                loadPlaylist(86400000L);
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
        // Marks that the activity is going through a configuration change with a retained
        // instance; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only when set; onCreate reads it back with getParcelable and
        // treats a non-null value as an info fetch in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog shows; otherwise the key is left
        // out and onCreate falls back to 0.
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

        // The spinner request, refresh-item flag and expandable flag are saved so
        // onCreateOptionsMenu and onCreate behave the same after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        //**************************************************************************
        // Connect to the service that handles foreground and background playback
        //**************************************************************************

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        //*****************************************************
        // Listen for messages from the services
        //*****************************************************

        if (audioReceiver == null) {
            // All receivers use LocalBroadcastManager, so they get only broadcasts sent inside
            // this process. This one covers state, now-playing text, position, track change and
            // error messages from the audio service.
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
            // The playlist manager's loaded, not-loaded, saved, expanded and error broadcasts are
            // handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.Radio131550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.newjersey.Radio131550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.newjersey.Radio131550.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is not cleared in onStop, so after a restart this refresh uses the
        // reference from the earlier binding until onServiceConnected replaces it; on the first
        // start it is null and the call changes nothing.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        //***************************
        // Save the playlist to disk
        //***************************

        if (playlistExpandable && !Radio131550_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any pending cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        //*****************************************
        // Remove the connection to the service
        //*****************************************

        if (serviceBound || serviceStarting) {
            // Also unbinds a bind that is still pending; serviceBound is set in onServiceConnected.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        //******************************
        // Unregister receivers
        //******************************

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

        // The blink and progress runnables are both posted on timeCurrentView, so removing them
        // here stops the timers while the screen is not visible.
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Clearing these views forces a fresh lookup and a rewritten title after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressVisible, so a later menu rebuild does not
        // restart it.
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {

        // A color of -1 leaves the controls' background as it is; titleColor is passed on
        // unchanged, and applyToolbarTheme treats -1 there as a request for the theme's color.
        if (color != -1) {
            // Set toolbar color
            toolbarColor = color;

            // Set transport layout color
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Set toolbar icon color
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout provides the ids this class looks up: recycler, music_controls,
        // contentAdLayout and the control views.
        setContentView(R.layout.audio_main);
    }

    //*********************
    // Implemented Methods
    //*********************

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        sendPlaybackEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // Invalid positions get no menu entries at all. Each entry is added with the action as
        // group id and the position as item id, which is how onContextItemSelected decodes it.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching setRingtoneFromItem, which refuses
        // ringtone type 1 without it.
        if (ringtoneEnabled && hasTelephony()) {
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

    //******************
    // Internal Methods
    //******************

    /**
     * Animate the refresh action.
     */
    private void startRefreshing() {
        // With a menu item, its action view is expanded to show the spinner and no request is left
        // pending. Without one, progressVisible records the request so onCreateOptionsMenu starts
        // the spinner when the menu is built. For example, calling this from onCreate before the
        // menu exists sets progressVisible to true.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Options menu has not been created yet
            pending = true;
        }
        progressVisible = pending;
    }

    /**
     * Stop the animation of the refresh action.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * Send a new intent to the service for playing a track.
     * @param position Selected track's position in the playlist
     */
    private void playTrack(int position) {

        // The local current index moves first, so the list shows the selection even when no
        // service is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is fetched through the adapter, so playback starts only when the adapter has
        // an item at that position and a service is bound.
        AudioItem selectedTrack = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selectedTrack != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Unlike the play button, this intent carries only the track index; the player type 3
            // is set on the service field above.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the title view makes updateNowPlayingUi look it up again and write the new
            // track's text.
            trackTitleView = null;

            // If the service is not bound, bind to the service.
            // Otherwise, update the now-playing UI.
            if (!serviceBound) {
                // When not bound, the same play intent is used to bind again; onServiceConnected
                // will then refresh the UI.
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {

        // statusText keeps the shown text so onSaveInstanceState can store it and the Stopped
        // handling can compare against no_track.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Show a toast message, reusing the same toast.
     *
     * @param message The message to display
     */
    private void showToast(String message) {

        // Null or empty messages are dropped. One Toast is reused, so quick repeated messages
        // replace the text on screen instead of queueing several toasts.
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

    private void stopBlinking() {
        // Forces the time text visible, since the blink may have stopped while it was hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Both the seek bar and the time text return to the start.
        setTimeText("0:00");
    }

    //****************
    // Event Handling
    //****************

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service currently holds this playlist, so a second
            // audio screen's playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
                intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);

                // The state extra holds the name of an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    case Preparing:

                        // Preparing takes the title from the service, shows the pause button as if
                        // playing, stops any blink and resets the progress to the start.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    case Stopped:

                        // Stopped resets progress and controls and blanks the title, unless the
                        // title is already the no_track text.
                        resetProgress();

                        updatePlayControls(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:

                        // Playing refreshes the title and time and restarts the once-a-second
                        // progress updater through updateNowPlayingUi.
                        updateNowPlayingUi();

                        updatePlayControls(true);

                        stopBlinking();

                        break;

                    case Paused:

                        // Paused shows the play button and blinks the time text.
                        updatePlayControls(false);

                        startBlinking();

                        break;

                    default:
                        break;
                }

                // After any state change every row is redrawn, so the adapter can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {

                int position;

                // The position extra, default 0, moves the seek bar when it exists and always
                // updates the time text through TimeFormatter.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track text. Non-empty text that arrives while the
                // service is stopped is replaced by an empty title, unless the title currently
                // shows no_track. For example, "Tune" arriving while stopped with title "Old"
                // gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {

                // Errors are shown in the title line, replacing the track text.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvetor.newjersey.Radio131550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the service is tracking this playlist
                boolean trackingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio131550_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist becomes the local one with repeat OFF and the saved
                    // shuffle mode, then goes to the service through attachPlaylist, redraws the
                    // list and is written back to disk.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    // If the service was on the old playlist, it is switched to the new object.
                    if (trackingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Resumes the paused blink, since a new playlist object may now match the
                    // service.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.fenvetor.newjersey.Radio131550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When no saved playlist can be loaded, it is rebuilt from resources, which also
                // starts the spinner.
                expandPlaylist();

            } else if ("com.fenvetor.newjersey.Radio131550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Check if the service is tracking this playlist
                boolean trackingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio131550_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);

                    refreshPlaylistView();

                    if (trackingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stop the progress indicator
                stopRefreshing();

            } else if ("com.fenvetor.newjersey.Radio131550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenvetor.newjersey.Radio131550.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the UI, by stopping the spinner.
                String errorString = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus checkStatus = PlaylistStatus.valueOf(errorString);
                    switch (checkStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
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

    //*****************
    // Recycle Adapter
    //*****************

    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // Add an adapter if it doesn't exist yet
        if (recyclerView.getAdapter() == null) {

            // The activity serves as the adapter's context, click listener and context-menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio131550));

        // Just update an existing PlaylistAdapter with the new playlist
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position from preferences
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState; with nothing saved it goes to
            // row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay runs only once both the playlist and the service exist; onServiceConnected
        // applies the same rule, so whichever comes second starts playback. A row starts when the
        // service is stopped, or paused on another playlist. For example, autoPlayTrack 2 with the
        // service paused elsewhere plays row 2, then both autoplay markers are cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean trackingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested row and without autoplay armed, nothing starts.
                if (!autoPlayOnStart) {
                    return;
                }
                final boolean trackingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    //******************************
    // Track Info Access and Storage
    //******************************

    private boolean isNewHtml(String html) {
        // True for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Close the progress dialog and show the track info dialog for the item.
     *
     * @param item Audio item to show the info for
     * @param info Stream information, if any
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        // Clear the current task
        currentTask = null;
        // The task and item are cleared at once on the calling thread, and the dialog work is
        // posted to the UI thread.
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Close the "Retrieving Track Info" dialog
                    removeDialog(3);

                    setTrackInfo(item, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {

        String shoutcast;
        // The info is compared by reference with what StreamInfo.empty() returns, so only that
        // value counts as having no stream data.
        if (info != null && info != StreamInfo.empty()) {

            String eol = System.getProperty("line.separator");

            // Only append the description to the title if it is set
            if (info.getSongTitle().length() > 0) {
                // The stream's song title goes below the item title after a blank line using the
                // platform separator; for example "Radio" and "Tune" give "Radio", a blank line,
                // then "Tune".
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Builds five lines: online when status is not 0 and offline otherwise, then current
            // and unique listeners, peak, maximum, and bitrate.
            StringBuilder shoutcastBuilder = new StringBuilder();
            shoutcastBuilder.append(getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline));
            shoutcastBuilder.append(eol);
            shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
            shoutcastBuilder.append(eol);
            shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
            shoutcastBuilder.append(eol);
            shoutcastBuilder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
            shoutcastBuilder.append(eol);
            shoutcastBuilder.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
            shoutcast = shoutcastBuilder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied here, so their dialog sections stay hidden;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    //*******************
    // Playlist Settings
    //*******************

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // The mode is written to the local playlist, to the service's playlist object and to the
        // "PLAYLIST_MODE" preference, which getPlaylistMode reads first. commit writes
        // synchronously before the toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Set the mode on the Audio Service playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // Save to the audio service
        if (audioService != null) {
            // The service gets the mode through its setter, the local playlist through its field,
            // and the preference file under "REPEAT_MODE". Playlists later delivered by the
            // manager are reset to OFF by the receiver.
            audioService.setRepeatMode(mode);
        }

        // Save the mode into the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the repeat mode
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hand the playlist to the audio service, keeping the service's current track selected.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        // In both shown calls the field already holds newPlaylist, so the equality check compares
        // the service's playlist with the new one. If they differ and the service's playlist is
        // not the same as the new one, the method returns and the service keeps its own. Otherwise
        // the service's current track is found in the new playlist, the player state is copied,
        // and the new playlist goes to the service. When the service has no playlist the new one
        // is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise that item is looked up in the new playlist by item,
                    // then by URI. For example, index 3 pointing elsewhere while the current item
                    // sits at 5 gives 5; an item that cannot be found gives -1, which is not
                    // applied.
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
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns the analytics event name for this activity type.
     */
    private static String sendPlaybackEvent() {
        // Lowercasing "Radio" gives the event name "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ask the PlaylistManager to load the saved playlist.
     *
     * @param maxAgeMillis Maximum age of the saved playlist file
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager loads "Radio131550_playlist.json" only if it is not older than maxAgeMillis;
        // with 0 the age limit is 0 ms. The outcome arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and the second one leads to expandPlaylist.
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131550.PlaylistManager.action.LOAD", null, this,
                Radio131550_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131550_playlist.json");
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ask the PlaylistManager to expand the playlist, then show the progress indicator.
     */
    private void expandPlaylist() {

        // The intent is built with the application context.
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131550.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131550_PlaylistManager.class);

        // An empty playlist with the same path, mode and id used in onCreate is set as the
        // manager's current playlist before the intent is sent, and the intent names the four
        // resource arrays to read tracks from.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio131550/radio_playlist_515084_504518_131550";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio131550_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131550_track_files);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131550_track_titles);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131550_track_descriptions);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131550_track_types);

        // Filename for saving
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131550_playlist.json");

        // The manager is asked to save after expanding, which is why the EXPANDED branch of the
        // receiver does not save.
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress indication
        startRefreshing();
    }

    /**
     * Ask the PlaylistManager to save the current playlist.
     */
    private void savePlaylist() {

        // The manager saves whatever playlist it holds as current, so the static current playlist
        // is set to this one before the service is started.
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131550.PlaylistManager.action.SAVE", null, this,
                Radio131550_PlaylistManager.class);

        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131550_playlist.json");

        // Set the current playlist so it can be saved
        Radio131550_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Show the pause button while this playlist is playing, else the play button.
     */
    private void updatePlayControls(boolean isPlaying) {

        // The pause button is shown only when playback is active and the service holds this
        // playlist; in every other case the play button is shown. The stop button is not changed.
        boolean activeState = true;
        if (!isPlaying) {
            activeState = false;
        } else {
            if (!isPlayingThisPlaylist()) {
                activeState = false;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activeState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activeState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the title, time and controls from the audio service.
     */
    private void updateNowPlayingUi() {

        int seekPosition;

        // Works only when the service holds this playlist. The title is written only when
        // trackTitleView is null, which happens after onStop or playTrack cleared it.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                seekPosition = audioService.getPosition();
                // A position of -1 shows "0:00".
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                // Any pending progress runnable is removed before posting, so only one
                // once-a-second loop runs at a time.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A named preference file, so shuffle and repeat modes live outside this activity's own
        // getPreferences file.
        return getSharedPreferences("com.fenvetor.newjersey.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPlayerPreferences();
        // The stored name is turned back into a constant. Without one, the local playlist's mode
        // wins, then the service's mode, then SEQUENTIAL; during onCreate the playlist and service
        // are usually still null, so the preference or SEQUENTIAL is used.
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist that isSameAs the local one, whether or not
        // audio is playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaybackState() {

        // Save the first visible list position
        if (layoutManager != null) {

            // Saves the first fully visible row; NO_POSITION, such as for an empty list, is stored
            // as 0. With a playlist, its player state name and current index are stored too.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
    }

    private boolean canWriteSettings() {
        // Writing system settings needs this runtime check from API 23; on earlier versions it is
        // granted at install.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        boolean hasTelephony;
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device
        // without a phone radio, counts as absent.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            hasTelephony = true;
        } else {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private boolean cachedFileExists(String fileName) {
        // The cache service is needed to map the file name to a path, so without it every file
        // counts as absent.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private String describeItem(AudioItem item) {

        // Title "Song", artist "A", album "B" and duration "3:20" give "Song (A, B, 3:20)". Artist
        // only gives "Song (A)"; album and duration give "Song (B, 3:20)". A shareable item adds a
        // space and its URI. An empty title falls back to the URI. A non-empty result is wrapped in
        // listening_to; an empty one is returned as "".
        String track = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                // The value described as duration in the comment above is read from item.year.
                String duration = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDuration = duration != null && duration.length() > 0;

                if (hasArtist || hasAlbum || hasDuration) {
                    track = title + " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                        if (hasDuration) {
                            track += ", " + duration;
                        }
                    } else if (hasAlbum) {
                        track += album;
                        if (hasDuration) {
                            track += ", " + duration;
                        }
                    } else if (hasDuration) {
                        track += duration;
                    }
                    track += ")";
                } else {
                    // Otherwise just display the title without any extra info
                    track = title;
                }

                if (item.isShareable()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }

            } else {  // title is empty

                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    track = item.uri;
                }
            }
        }

        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }

    private String getRingtoneTypeName(int ringtoneType) {

        int resId;

        // Accepts only types 1, 2 and 4, mapping them to ringtone, notification sound and alarm
        // sound text; any other value throws.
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

    private void setRingtoneFromItem(int position, int ringtoneType) {

        // Checks run in order: external storage mounted, playlist present, valid position, not a
        // live stream, and telephony for type 1. Only when all pass is SetRingtoneService started
        // with the item, the playlist folder and the type; each failure shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {

                    if (item.type.isLiveStream()) {

                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else {
                        if (!hasTelephony() && ringtoneType == 1) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the external storage permission, then set the ringtone, notification or alarm sound.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param position    The track position in the playlist
     */
    private void checkPermissionAndSetRingtone(int requestCode, final int position) {
        // Store the pending request
        pendingPermissionRequest = requestCode;
        // The request is stored before any dialog so the asynchronous callbacks can continue it
        // later.
        pendingPermissionType = position;

        // Without storage permission, a rationale dialog is shown first when the user denied it
        // before; its Yes button requests the permission with the stored code. Otherwise the
        // request is made at once, and onRequestPermissionsResult continues with the same code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // The user has denied it before, so provide an explanation first
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio131550.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear pending permission variables
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending permission variables
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            // The method returns here with the request still stored, since
            // onRequestPermissionsResult needs the position.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Set the ringtone if we have permission
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(position, 1);
                break;
            case 2:
                setRingtoneFromItem(position, 2);
                break;
            case 3:
                setRingtoneFromItem(position, 4);
                break;
            default:
                break;
        }

        // Clear pending permission variables
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Ask the user to allow this app to modify system settings.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param position    The track position in the playlist
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {

        // Stored so onActivityResult can continue after the user returns from the settings screen.
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;

        final String message = getString(R.string.write_settings_permission_request);

        // Listen for confirmation from user
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen needs a package: URI naming this app's package to
                        // open its own write-settings page.
                        intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
                        // Code 50 is the one onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear pending permission variables
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }

            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear pending permission variables
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // the dialog another way goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //************************
    // Play Button Management
    //************************

    private void applyToolbarTheme(int titleColor) {

        // Icon color, taken from the toolbar theme if not provided
        if (titleColor == -1) {
            // With -1, the text color of the toolbar theme becomes the icon color; if the theme
            // attribute is missing, resId is 0 and the previous toolbarIconColor is kept.
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                toolbarIconColor = titleColor;
            }
        } else {
            toolbarIconColor = titleColor;
        }

        // Toolbar text color
        toolbarTextColor = toolbarIconColor;
        // The text color starts as the icon color and is replaced by the theme's tint of it when
        // the theme attribute resolves.
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), toolbarIconColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            // SRC_IN replaces the icon's color while keeping its alpha shape; the same color is
            // applied to the pause and stop icons and to the title and time text.
            view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarIconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarIconColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //********
    // Timers
    //********

    // Toggles the visibility of the current time while paused
    {
        // Instance initializers run during construction, so blinkTimer, progressUpdater and both
        // service connections exist before onCreate or onStart use them.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    // Each tick applies the stored visibility and flips the flag, so the time text
                    // alternates between shown and hidden.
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

    // Updates the seek bar and current time once a second while playing
    {
        // Each run reads the service position and writes it to the seek bar and time text; -1
        // shows "0:00". The runnable posts itself again after 1000 ms only while the service is
        // playing, so the loop ends by itself on pause or stop.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPosition = audioService.getPosition();
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(seekPosition);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000L);
                        }
                        // The return keeps the text-only branch from running a second time when a
                        // seek bar exists.
                        return;
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    //*******************
    // Service Connection
    //*******************

    {

        playerConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // The binder is cast to ServiceBinder and the service comes from its
                // serviceReference.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

                // serviceBound is set before the UI refresh so later code sees the binding as
                // complete.
                serviceBound = true;

                updateNowPlayingUi();

                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // When the service already has a non-empty playlist that isSameAs the local
                    // one, the service's object replaces the local one and the adapter, so both
                    // share one object. An empty or missing service playlist receives the local
                    // one. A different non-empty playlist is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no playlist yet, so pass this one to it
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // The autoplay rule matches refreshPlaylistView: play when the service is
                    // stopped, or paused on another playlist. An explicit row wins over row 0, and
                    // both markers are cleared afterwards.
                    final boolean trackingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !trackingPlaylist)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                        return;
                    }
                    if (autoPlayOnStart) {
                        if (audioService.isStopped() || (audioService.isPaused() && !trackingPlaylist)) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag changes; audioService keeps its last reference.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // The service is stored and cacheBound set before the file calls, which run on the
                // UI thread inside the callback.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

                cacheBound = true;

                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio131550_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheSession = null;
            }
        };
    }

    //*******
    // Cache
    //*******

    // Synchronizes the cache states of the playlist items with the files and the playback state
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose fields the background loop reads.
         */
        Radio131550 radio;

        @Override
        protected Object doInBackground(Object[] params) {

            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;

            if (currentPlaylist != null && radio.audioCacheService != null) {

                // hasNetwork holds NetworkState.isStorageAvailable() and onWifi holds
                // NetworkState.isDownloadAllowed(); the first gates whether cached files count as
                // present, the second whether queued items are re-queued.
                boolean hasNetwork = NetworkState.isStorageAvailable();
                boolean onWifi = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {

                    // Whether this playlist is the one playing
                    boolean thisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is the empty item, so no row
                    // counts as the current track.
                    AudioItem currentItem = thisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = radio.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;

                            boolean currentTrack = item.isSameAs(currentItem);

                            // Only process items that are known by the audio cache service
                            if (radio.audioCacheService.isKnown(uri)) {

                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                                // The downloaded flag is checked against the disk: a downloaded
                                // item whose file is missing, or whose check fails because
                                // hasNetwork is false, is marked not downloaded. An item in state
                                // DOWNLOADED without the flag gets the flag if its file exists,
                                // and state NONE if not.
                                if (cacheItem.downloaded) {
                                    if (!(hasNetwork && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasNetwork && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloadable items that are not live streams are queued
                                // again when onWifi is true. PLAYING or STREAMING states left on
                                // rows that are not the current track of this playlist become
                                // STOPPED.
                                if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylist || !currentTrack)) {
                                    radio.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mark the playing state of the current item
                            if (thisPlaylist && currentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    radio.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are reconciled, with
                    // the same rules as above; items already consistent are skipped by continue,
                    // so they do not mark a change.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;

                            // Only process items that are known by the audio cache service
                            if (radio.audioCacheService.isKnown(uri)) {

                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (hasNetwork && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasNetwork && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            // The flag is boxed so it can pass through the untyped AsyncTask to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and at least one cache
            // state changed.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
