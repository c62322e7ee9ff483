/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * caching through AudioCacheService and loading, expanding and saving through the
 * Radio131542_PlaylistManager service. Service results come back as local broadcasts to inner
 * receivers that onStart registers and onStop unregisters. The playlist field, the audioService
 * reference and the autoPlayTrack/autoPlayPending pair are shared by the service connection, the
 * receivers and refreshPlaylistView, and whichever of them first has both a playlist and a service
 * consumes the auto-play request. Track info runs in steps: pendingItem is set, showDialog calls
 * onPrepareDialog, a background task fills the trackInfo fields, and the result is shown on the
 * handler.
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

public class Radio131542 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppId; the share fallbacks pass it to
     * AppUtils.getAppName when no track text can be built.
     */
    int appTitleRes = -1;
    /**
     * Holds the last text given to setTrackTitle, even when the view is missing. It is saved under
     * "StatusText" and restored in onCreate so the title survives recreation, and the Stopped
     * handling compares it with the no_track string.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Pending ringtone request: 1, 2 and 3 select ringtone, notification and alarm sound in
     * setRingtoneWithPermission and onRequestPermissionsResult, and -1 means none. It doubles as
     * the permission request code.
     */
    private int permRequestCode = -1;
    /**
     * Playlist index that the pending ringtone request applies to, or -1. Each decline, cancel and
     * permission result resets it together with permRequestCode.
     */
    private int permRequestPosition = -1;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription are the texts of the track info dialog.
     * showTrackInfo or the metadata listener fills them, onPrepareDialog reads them, and they are
     * saved across recreation so a reopened dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is parcelled under
     * "GettingTrackInfo", so after recreation onCreate restores it and the fetch starts again when
     * the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * Running info task. Cancelling the progress dialog and onDestroy cancel it, and each result
     * path clears it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri whose stream info fetch last reported code -1 or -3. isNewHtml refuses to fetch that uri
     * again, and the dialog then shows empty stream info. Only the most recent such uri is kept,
     * and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onCreate loads the saved playlist or builds one directly, whether onRestart reloads, and
     * whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch not opened from a notification. It asks to play
     * track 0 once a service and a playlist are both present, and is cleared after the first
     * check.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is retained for a configuration change, and
     * cleared again in each onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These flags gate both the context menu entries and the matching actions in
     * onContextItemSelected. Nothing in this class reassigns them, so the values set here decide
     * which entries appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Toggled on each blinker tick to decide whether the time view is shown or hidden next.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks touch views and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu, so refreshRunning records a
     * progress request made before that. refreshNeeded decides whether the menu keeps the refresh
     * item at all; both are saved across recreation.
     */
    private MenuItem refreshItem;
    private boolean refreshRunning;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is played once and then reset,
     * and it takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheSyncTask;
    private CacheSession trackLoadTask;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceStarted marks a bind already
     * requested, so onStart does not bind twice before the connection arrives and onStop unbinds
     * in either case.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Binding can finish after onStart, so the playlist handover and the first auto-play check run
     * here when the service becomes available.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object; its get may return null, so
            // the steps below test audioService before use.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A service found paused on this playlist restarts the blinking time display, as a
            // Paused broadcast would.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // An empty service takes our playlist without starting; a service holding the same
                // list keeps its own copy, so both sides share one object and its index and state.
                if (pl == null || pl.size() == 0) {
                    // The service has no playlist yet, hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(pl)) {
                    // Use the service's copy of the current playlist
                    playlist = pl;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    // The adapter gets the service's copy so the rows show that copy's current
                    // index and state.
                    PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (plAdapter != null) {
                        plAdapter.setPlaylist(pl);
                    }
                }
                // Start any requested auto-play track
                if (autoPlayTrack >= 0) {
                    // Auto-play only starts when it would not interrupt this playlist. A stopped
                    // service plays, and so does one paused on another playlist; a service paused
                    // on the same list, or one that is playing, is left alone. Example:
                    // autoPlayTrack 2 with the service stopped plays track 2, then both flags
                    // clear.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when nothing was played, so the request is honoured at most
                    // once and refreshPlaylistView will not replay it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference, and onDestroy drops
            // it.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it calls selectFile with "audio_cache.dat" and
     * then mergeAndDelete with "Radio131542_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio131542_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The load session belongs to the lost cache connection, so its reference is dropped
            // too.
            trackLoadTask = null;
        }
    };
    /**
     * Each tick flips the time view between visible and invisible. The Paused state starts it, and
     * every stop is followed by making the view visible so the time never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text once a second while the service is playing. It reposts
     * itself only while isPlaying is true, so the loop ends on pause or stop. A position of -1
     * shows "0:00". It posts through the seek bar when there is one, otherwise through the time
     * view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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
     * Builds the text shared for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A shareable item gets a space and its url appended. An item with no
     * title uses only its url. A non-empty text goes through the listening_to format; otherwise the
     * result is empty.
     */
    private String describeItem (AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Only the non-empty fields go inside the parentheses. Example: no artist, album
                // "B" and year "2001" give "Song (B, 2001)"; with no artist, album or year the
                // title stays bare.
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (showAlbum) {
                            title += album;
                            if (showYear) {
                                title += ", " + year;
                            }
                        } else if (showYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // Checks the storage permission before setting the ringtone
    private void setRingtoneWithPermission(int permRequestCode, int position) {
        // Kept in fields because the answer may come later, through the rationale dialog,
        // onRequestPermissionsResult or onActivityResult, which all need the type and position.
        this.permRequestCode = permRequestCode;
        this.permRequestPosition = position;
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener. Only "yes" asks for the
                                // permission, using permRequestCode as the request code, and any
                                // other button clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio131542.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio131542.this.permRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio131542.this.permRequestCode = -1;
                                        Radio131542.this.permRequestPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio131542.this.permRequestCode = -1;
                                Radio131542.this.permRequestPosition = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt opens directly; its answer reaches
                // onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permRequestCode);
            }
        } else {
            // The permission is already held, so the code is mapped to a ringtone type at once.
            // Example: code 2 and position 5 call setRingtone(5, TYPE_NOTIFICATION); any other
            // code does nothing.
            switch (permRequestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the synchronous path so a later permission result cannot reuse a
            // finished request.
            this.permRequestCode = -1;
            this.permRequestPosition = -1;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, means the click had no row and is
        // ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs a phone, so this entry also requires hasTelephony; notification and
            // alarm sounds do not.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131542_activity_title);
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
    protected boolean isParentReachable() {
        // Whether the up navigation target can be reached is decided by the shared parentChecker
        // for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the manager to load "Radio131542_playlist.json", passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. onCreate and onRestart pass 86400000 ms (24 hours), while onCreate
     * passes 0 when the track info dialog is showing or being restored. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist (long maxAgeMillis) {
        // Ask the playlist manager to load the saved playlist;
        // the result arrives in PlaylistManagerReceiver
        Intent loadIntent = new Intent(
                "com.fenvetor.newjersey.Radio131542.PlaylistManager.action.LOAD",
                null,
                this,
                Radio131542_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131542_playlist.json");
        loadIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called from the stream info callback. The task and pendingItem are cleared at once, and the
     * dialog work is posted to the handler so it runs on the UI thread.
     */
    private void showTrackInfo (final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_DIALOG_ID);
                    String shoutcast = "";
                    // The StreamInfo.empty() instance marks "no info" and is compared by
                    // reference; that case shows the bare title and no stream section.
                    if (info != null && info != StreamInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A song title goes two line breaks below the item title. Example:
                            // item "Radio X" playing "Tune" gives "Radio X", an empty line, then
                            // "Tune".
                            trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, zero as offline; the listener counts,
                        // peak, maximum and bitrate follow, one per line.
                        if (info.status != 0) {
                            shoutcast += getString(R.string.metadata_status_online);
                        } else {
                            shoutcast += getString(R.string.metadata_status_offline);
                        }
                        shoutcast += line;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += line;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += line;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += line;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams give no artist, album or year, so these are emptied and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_DIALOG_ID);
                    // The uri passed the check before the fetch; this repeats the lookup against
                    // lastBadHtml as it stands after the fetch.
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, which tell themselves apart by the which argument. Null
     * listeners are allowed, as the asset error message uses, and then either button just closes
     * the dialog.
     */
    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts only when it plays this playlist, so another list playing
        // leaves the play button shown. Exactly one of play and pause is visible; the buttons are
        // looked up lazily after onStop.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the name is mapped to
     * a full path through getCachePath and checked on disk.
     */
    private boolean cachedFileExists (String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * A null uri is never new. Any other uri is new unless it equals the one uri remembered as
     * failed, so a different failing stream replaces the record.
     */
    private boolean isNewHtml (String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * On API 23 and later the write-settings permission is granted on a system screen, not by a
     * runtime prompt. "Yes" opens that screen for this package with request code 50, and
     * onActivityResult resumes the pending request when it returns.
     */
    private void promptWriteSettings(int permRequestCode, int position) {
        this.permRequestCode = permRequestCode;
        this.permRequestPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio131542.this.permRequestCode = -1;
                                Radio131542.this.permRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio131542.this.permRequestCode = -1;
                        Radio131542.this.permRequestPosition = -1;
                    }
                });
    }

    // Moves the current position of the service's playlist onto the loaded one
    private void syncServicePlaylist (Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service still holds the activity's current playlist object, no index
                // needs moving. Otherwise the service's list must match the loaded one by
                // isSameAs; if it does not, the method returns and leaves the service untouched.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The old index is trusted only while it still points at the service's current
                    // item. If not, that item is searched in the loaded list, first as an item and
                    // then by uri. Example: the current item at old index 3 sits at index 5 after
                    // loading, so indexOf returns 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(
                                    oldPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the loaded list (-1) leaves the loaded list's own
                    // current index as it was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state so the rows and the saved
                // state match what is playing.
                loaded.playerState = audioService.getState();
            }
            // This runs also when the service had no playlist, which hands it the loaded list.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be a different
     * object, and stores its name under "PLAYLIST_MODE" with a synchronous commit so
     * getPlaylistMode reads it back at once. A null or empty message skips the toast, as the
     * options menu uses.
     */
    private void setPlaylistMode (Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist pl;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        } else {
            pl = null;
        }
        if (pl != null) {
            pl.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode (Playlist.RepeatMode mode, String message) {
        // The service is told through setRepeatMode, the local list directly, and the name is
        // stored under "REPEAT_MODE" before the optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with both a service and a playlist and when the service's list isSameAs ours;
        // most UI updates and all service broadcasts are gated on it.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTimeText (String text) {
        // The view is looked up lazily and may be missing; without it the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void applyToolbarColors (int playerPrimaryColor) {
        int toolbarTheme;
        // -1 means no colour was given, so the toolbar theme's text colour is used; without a
        // toolbar theme primaryColor keeps its previous value.
        if (playerPrimaryColor == -1) {
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                playerPrimaryColor = toolbarPrimaryColor;
                primaryColor = toolbarPrimaryColor;
            }
        } else {
            primaryColor = playerPrimaryColor;
        }
        secondaryColor = primaryColor;
        // secondaryColor starts as primaryColor and is replaced by the theme's tint for it when a
        // toolbar theme exists. The play, pause and stop icons are tinted with SRC_IN and both
        // texts take primaryColor.
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarSecondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
            secondaryColor = toolbarSecondaryColor;
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type. Each failure shows its own long toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone (int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Ringtones need telephony; other sound types do not
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty or null messages are ignored; the one Toast is created on first use and then only has
     * its text replaced.
     */
    private void showToast (String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void playTrack (int index) {
        if (playlist != null) {
            // The index is set on the playlist before the item is read, and the item comes from
            // the adapter, so a row that the adapter cannot give (null) stops the play request.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // The service is given our playlist before the play intent, so TRACK_INDEX refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
            startService(intent);
            // updateNowPlayingUi sets the title only while trackTitleView is null, so clearing it
            // here makes the new track's text appear.
            trackTitleView = null;
            // Without a binding the same play intent is also used to bind; the connection callback
            // then refreshes the UI.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setTrackTitle (String text) {
        // The text is stored before the view lookup so it is saved and restored even while the
        // view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel (int type) {
        String text;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + type);
        }
        return text;
    }

    static private String getEventName () {
        // Always gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with the fixed path, the automatic expand mode, the stored shuffle mode,
     * repeat off and the class name as id, and stores it with setLastPlaylist. The EXPAND request
     * then passes the four track resource arrays and asks the manager to save after expanding. The
     * refresh progress it starts is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.fenvetor.newjersey.Radio131542.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio131542_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio131542/radio_playlist_515084_504518_131542";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist automatic = builder.build();
        Radio131542_PlaylistManager.setLastPlaylist(automatic);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131542_track_files);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131542_track_titles);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131542_track_descriptions);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131542_track_types);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131542_playlist.json");
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so row views and
        // listeners are kept across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio131542));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // The "listIndex" value comes from the activity's own preferences, written by
        // savePlaybackState, not from the PREFS_NAME file; it restores the scroll after a reload.
        // It defaults to 0.
        SharedPreferences prefs = getPreferences (MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same auto-play rule as onServiceConnected. Whichever of the two runs first with both a
        // playlist and a service consumes the request, because both clear the flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the list position
     * kept by getPreferences.
     */
    private static final String PREFS_NAME = "com.fenvetor.newjersey.AudioActivity";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        // A stored name wins; valueOf throws IllegalArgumentException if it names no ShuffleMode.
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        // Without a stored name the local playlist's mode is used, then the service's, and
        // SEQUENTIAL when neither exists.
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved as the scroll position; NO_POSITION, as with an
            // empty list, is stored as 0. Nothing is written before layoutManager exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and current index are saved only when a playlist
                        // exists, next to the scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean result;
        // Settings.System.canWrite exists from API 23 (M); earlier releases grant the permission
        // at install, so the result there is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshProgress() {
        // Before the menu exists, refreshRunning records the request and onCreateOptionsMenu
        // starts the progress later. With the item present, its action view is expanded at once
        // and refreshRunning becomes false.
        refreshRunning = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshProgress() {
        // Collapses the action view if the item exists, and in every case drops a pending start
        // request.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshRunning = false;
    }

    private void updateNowPlayingUi() {
        // Only acts while the service plays this playlist, so another list's playback does not
        // overwrite this screen.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only while trackTitleView is null, which is
                // after onStop or playTrack reset it; broadcasts update it otherwise.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Pending callbacks are removed before reposting so only one update loop
                        // runs, however often this is called.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist () {
        Intent intent = new Intent(
                "com.fenvetor.newjersey.Radio131542.PlaylistManager.action.SAVE",
                null,
                this,
                Radio131542_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131542_playlist.json");
        // The SAVE request carries only the file name; the playlist is stored with setLastPlaylist
        // before the request is started.
        Radio131542_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the content ad layout after the base class's delayed-load handling.
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play passes the playlist's current index, or 0 without a playlist, and works
                    // only with a service reference.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent (
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // Send clicks to the service if it is playing this playlist
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()));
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
                            Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    // Send clicks to the service if it is playing this playlist
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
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
                            Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                    // SEQUENTIAL.
                    switch (getPlaylistMode()) {
                        case SEQUENTIAL:
                            setPlaylistMode (
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                            break;

                        default:
                            setPlaylistMode (
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                            break;
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist
                    // the current mode counts as OFF.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode (
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode (
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode (
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission and pick the ringtone type; the
        // position comes from permRequestPosition. A denial does nothing, and other codes go to
        // the superclass.
        switch (requestCode) {
            case 1: {
                // If the request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, granted or not, so a later callback cannot act on an old
        // request.
        permRequestCode = -1;
        permRequestPosition = -1;
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the code promptWriteSettings used. If write access is now granted, the request
            // goes on to the storage permission step; if not, it is dropped.
            case 50:
                if (canWriteSettings()) {
                    // Continue the pending ringtone request
                    if (permRequestCode != -1 && permRequestPosition != -1) {
                        setRingtoneWithPermission (permRequestCode, permRequestPosition);
                    }
                } else {
                    permRequestCode = -1;
                    permRequestPosition = -1;
                }

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index given when the menu was built, and the group id selects
        // the action.
        int index = item.getItemId();

        // No item was selected
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // For groups 1 to 3 write-settings access comes first, then the storage permission.
            // The event counts as handled even when a later step fails or is declined.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission (1, index);
                    } else {
                        promptWriteSettings (1, index);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission (2, index);
                    } else {
                        promptWriteSettings (2, index);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission (3, index);
                    } else {
                        promptWriteSettings (3, index);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String body = describeItem(audioItem);
                            // describeItem gives "" for an item with no title and no url, so the
                            // app name is shared instead.
                            if (body.length() == 0) {
                                // Share the app name instead
                                body = AppUtils.getAppName(
                                        this, appTitleRes);
                                body = getString (R.string.listening_to, body);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Sets pendingItem and shows the progress dialog; onPrepareDialog starts the fetch for
            // it. The case ends at the final return true.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download, then play. Each PendingIntent gets a fresh request code from
                        // RequestCodes.next(), so it is not matched with an earlier PendingIntent
                        // for the same service.
                        int playAfterCacheCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        // Intent that plays the track once it is cached
                        Intent playIntent = new Intent(
                            "com.fenvetor.newjersey.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                        // The play intent names the track, the player type, the playlist id and
                        // the manager prefix. It also carries a PendingIntent that loads
                        // "Radio131542_playlist.json", so playback can find the list after the
                        // download.
                        if (playlist != null) {
                            playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra(
                            "com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio131542_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio131542_PlaylistManager.createLoadIntent(
                            this,
                            "Radio131542_playlist.json");
                        PendingIntent loadPending = PendingIntent.getService(
                            this,
                            RequestCodes.next(),
                            loadIntent,
                            0x0);
                        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        PendingIntent pending = PendingIntent.getService(
                            this,
                            playAfterCacheCode,
                            playIntent,
                            0x0);
                        if (pending != null) {
                            // With a bound cache service the download is started directly; without
                            // one a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                            // is sent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pending);
                            } else {
                                Intent intent = new Intent(
                                        "com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Queues a download with no playback afterwards; live streams and items that cannot be
            // downloaded are not queued.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; with none the event falls through to the
            // final return true without action.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the row that is the current track of the service's copy
            // of this playlist; any other row does nothing.
            case 16:
                if (audioService != null) {
                    boolean canControl = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(index)) {
                        canControl = true;
                    }
                    if (canControl) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    boolean canControl = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(index)) {
                        canControl = true;
                    }
                    if (canControl) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 18:
                // Reset the position of the track
                if (audioService != null && playlist != null) {
                    boolean updateCache = false;
                    // On the track that is playing, playback stops before its stored position is
                    // reset to 0. For another row only the cache position is reset, which needs
                    // the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updateCache = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        updateCache = true;
                    }
                    if (updateCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or sends a DELETE intent to
            // AudioCacheService when none is bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.fenvetor.newjersey.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Unknown groups go to the superclass. Every group that reaches a break still returns
            // true below, so the event counts as handled even when no action ran.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131542_activity_title);
        // Inflate controls from stub
        ViewStub controlsStub =
                (ViewStub) findViewById(R.id.music_controls);
        // The controls come from radio_controls inflated into the stub, so the play, pause and
        // stop buttons can only be found after this. NO_ID keeps the inflated root's own id.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTitleRes == -1) {
            appTitleRes = AppUtils.getAppId(this);
        }
        boolean fromNotification = false;
        boolean restoringTrackInfo = false;
        // The restore runs before any playlist work so showingTrackInfo and pendingItem can choose
        // the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start gives true; a recreation or a start from the notification
        // gives false, so an existing session is not restarted.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is already loading, no second request is sent. A fresh start computes
        // expandability, and a running expansion brings back the refresh progress.
        if (Radio131542_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio131542_track_types,
                    R.array.Radio131542_track_files);
            }
            if (Radio131542_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio131542_track_types,
                R.array.Radio131542_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // An expandable list is loaded from the saved file with a 24-hour max age, or 0
                // while track info is showing or being restored, and PLAYLIST_LOADED fills the
                // view later.
                loadPlaylist(
                    (!showingTrackInfo && !restoringTrackInfo) ?
                        86400000L : 0L);
            } else {
                // Build the playlist from the bundled track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio131542/radio_playlist_515084_504518_131542";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(
                    this,
                    R.array.Radio131542_track_files,
                    R.array.Radio131542_track_titles,
                    R.array.Radio131542_track_descriptions,
                    R.array.Radio131542_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors (-1);
    }

    private static final int DIALOG_TRACK_INFO_DIALOG_ID = 2;

    private static final int DIALOG_GETTING_TRACK_INFO_DIALOG_ID = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Both ways of closing clear showingTrackInfo, so a
                                        // recreation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running track info task
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only cleans up while a task runs; it cancels the task,
                        // forgets the item and removes the dialog so it is created fresh next
                        // time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_DIALOG_ID);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon, or removed when shareVisible is
        // false.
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
        // The refresh item exists only while refreshNeeded is true; a progress start requested
        // before the menu existed is carried out here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshRunning) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {

        // Cancels a running info task and drops the item and service references before the
        // activity goes.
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

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Items that leave executed false also go to the superclass; false is returned only when
        // the superclass does not handle them either, as with the shuffle items.
        boolean executed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before expanding so the view can scroll back to it
                // after the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode (shuffleMode, null);
                executed = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode (shuffleMode, null);
                executed = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode (repeatMode, null);
                } else {
                    executed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode (repeatMode, null);
                } else {
                    executed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode (repeatMode, null);
                } else {
                    executed = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            case R.id.share:
                // Share the track the service has, else the playlist's current track
                String body = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        body = describeItem(currentItem);
                    }
                }
                // With no track text, the app name goes into the listening_to format so the shared
                // text is never empty.
                if (body.length() == 0) {
                    // Share the app name instead
                    body = AppUtils.getAppName(
                            this, appTitleRes);
                    body = getString (R.string.listening_to, body);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(shareIntent);

                break;

            default:
                executed = false;
                break;
        }

        if (!executed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();
        // The scroll position and playback state are saved on each pause, because the activity may
        // be killed after this.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        String title;

        if (id == DIALOG_TRACK_INFO_DIALOG_ID) {
            // Each of the five sections is shown only when its text is non-empty; an empty title
            // falls back to track_has_no_title.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is posted so it runs after the dialog's layout has
                                // sized the content; an earlier scrollTo could be clamped.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_DIALOG_ID) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use StreamInfoTask unless their uri is the one marked bad, in which
                // case empty info is shown at once without a network request.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.Callback reporter = new StreamInfoTask.Callback() {
                            // Codes -1 and -3 mark the uri as bad, so later requests for it skip
                            // the fetch; other error codes are ignored.
                            @Override public void onError(String url, int code) { if (code == -1 || code == -3) lastBadHtml = url; }
                            @Override
                            public final void onStreamInfo (final StreamInfo info) {
                                showTrackInfo (item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(reporter);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo (item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener reporter = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_DIALOG_ID);
                                        if (trackInfo != null) {
                                            if (trackInfo.hasMetadata()) {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = trackInfo.album;
                                                trackInfoArtist = trackInfo.artist;
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description != null ? item.description : "";
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO_DIALOG_ID);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are opened by path: folder "tracks" and uri "a.mp3" give
                    // "tracks/a.mp3", while a null or empty folder uses the uri alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(reporter);
                        this.infoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder == null || "".equals(folder)) {
                                folder = "";
                            } else {
                                folder += "/";
                            }
                            url = folder + url;
                            AssetFileDescriptor aFd = getAssets().openFd(url);
                            assetTask.execute(aFd);
                        } catch(IOException e){
                            // When the asset cannot be opened, the task and item are cleared and
                            // an error dialog naming the track replaces the progress dialog.
                            e.printStackTrace();
                            this.infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_DIALOG_ID);
                                        String title = item.title;
                                        String body = getString(R.string.error_opening_audio_track, title);
                                        showConfirmDialog(body, null, null);
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(reporter);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No item is pending, for example after a recreation where the fetch had already
                // ended, so the progress dialog is removed; posting lets the removal follow the
                // show that is under way.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh on restart. A manager status of EXPANDED expands again,
        // SAVED reloads with a 24-hour max age, and other states leave the list as it is.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio131542_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle unusedSavedInstanceState) {
        super.onRestoreInstanceState(unusedSavedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Keys match the reads in onCreate; the scroll offset is taken from the live ScrollView
        // only while the info dialog is showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The service is bound with a START intent and not started, so it lives as long as the
        // binding; serviceStarted stops a second bind before onServiceConnected runs.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent(
                "com.fenvetor.newjersey.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so registrations never pile up.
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
            IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.Radio131542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.newjersey.Radio131542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.newjersey.Radio131542.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            // An expandable list is saved when the activity leaves view, unless the manager is
            // already saving.
            if (!Radio131542_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is still pending. Only the flags are reset;
        // audioService keeps its reference until onDestroy.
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Cached view references are dropped so the next start looks them up again and
        // updateNowPlayingUi sets the title afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
        // The blinker stops and the time view is made visible, so a hidden tick does not leave it
        // invisible.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor) {
        // A dark colour of -1 leaves the controls background unchanged; the primary colour goes to
        // applyToolbarColors, where -1 means use the theme.
        if (primaryDarkColor != -1) {
            toolbarColor = primaryDarkColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

        }
        applyToolbarColors (primaryColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    final class CacheSyncTask extends AsyncTask {

        Radio131542 activity;

        // Brings the cache states of the playlist items in line with the files and the player
        @Override
        protected final Object doInBackground(Object[] array) {
            // True when any cache state was changed, so onPostExecute knows to redraw the list.
            boolean divergence = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean hasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item so no row counts as current.
                    if (hasPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int ix = 0; ix < count; ++ix) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(audioItem);
                            if (activity.cacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A kept item stays marked as downloaded only while storage is
                                // available and its file still exists; in every other case it is
                                // marked as not downloaded.
                                if (cacheItem.downloaded) {
                                    // Kept files that vanished are no longer downloaded
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        divergence = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService
                                            .onItemStatusChanged(url, CacheItem.CacheState.NONE);
                                    }
                                    divergence = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // While downloads are allowed, queued items are queued again, but
                                // only if they can be cached and are not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!hasPlaylist || !isCurrentItem)) {
                                    activity.cacheService
                                        .onItemStatusChanged(url, CacheItem.CacheState.STOPPED);
                                    divergence = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Each run reports a
                            // change for it.
                            if (hasPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService
                                            .onItemStatusChanged(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.onItemStatusChanged(url, CacheItem.CacheState.PLAYING);
                                    }
                                    divergence = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.onItemStatusChanged(url, CacheItem.CacheState.PAUSED);
                                    divergence = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int ix = 0; ix < count; ++ix) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        divergence = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService
                                            .onItemStatusChanged(url, CacheItem.CacheState.NONE);
                                    }
                                    divergence = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(divergence);
        }

        @Override
        protected final void onPostExecute(Object booleanObject) {
            boolean divergence = (Boolean) booleanObject;
            // A cancelled run does not touch the adapter; otherwise any change redraws every row.
            if (!isCancelled()) {
                if (divergence) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist, so another list's
            // playback leaves the screen alone.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
                intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {

                    // Preparing already shows the pause button and resets the time to "0:00", so a
                    // slow start does not look idle.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused blinks the time display; the other states stop the blinker and show
                    // the time steadily.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the seek bar and time and clears the title, unless the title
                    // is the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so the current track's row shows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which shows "0:00".
                    int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, any other text blanks the title
                // unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title once playback has stopped
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {
                // setTrackTitle stores the error in the statusText field, so it survives a
                // rotation.
                String errorMessage = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.newjersey.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service follows this list is decided before the playlist field is
            // replaced: a service with no list, or one with the same list, counts.
            if ("com.fenvetor.newjersey.Radio131542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio131542_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    // The loaded list gets repeat OFF and the stored shuffle mode, is synced with
                    // the service and shown, and is saved again.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.fenvetor.newjersey.Radio131542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenvetor.newjersey.Radio131542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio131542_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.fenvetor.newjersey.Radio131542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving
            } else if ("com.fenvetor.newjersey.Radio131542.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorName = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    // valueOf throws for a name that is no PlaylistStatus; only an expanding error
                    // stops the refresh progress.
                    PlaylistStatus state = PlaylistStatus.valueOf(errorName);
                    switch (state) {
                        case ERROR_LOADING:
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
}
