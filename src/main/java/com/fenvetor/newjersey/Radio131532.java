/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService by handing it this activity's Playlist and sending it action
 * intents. The playlist is either built directly from the Radio131532 track resource arrays or,
 * when those are expandable, loaded or expanded by Radio131532_PlaylistManager, whose local
 * broadcasts reach PlaylistManagerReceiver to install, sync and show it. While the service plays
 * this playlist, AudioServiceReceiver and a one-second progress runnable keep the title, elapsed
 * time and buttons in step with it. Context and options menus add a track info dialog fed by
 * background lookups, sharing, cache downloads, and ringtone setting behind a write-settings step
 * followed by a storage permission step. Binding and receiver registration happen in onStart and
 * are undone in onStop, while dialog and refresh state survive recreation through the saved bundle
 * and preferences.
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
 * The activity is its own click listener for the transport buttons and the adapter's row click and
 * context menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateTrackContextMenu.
 */
public class Radio131532 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when it receives a value other than -1, then used as the
     * background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle. It is saved and restored with the instance
     * state, and AudioServiceReceiver compares it with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;

    /**
     * Null until the audio connection delivers the service and again after onDestroy, so nearly
     * every use is guarded by a null check or by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Non-null while registered with localBroadcastManager; onStart registers it only when null,
     * and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Fetched once in onCreate; every receiver of this activity is registered and unregistered
     * through it, so they only hear broadcasts sent within the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync does not outlive the visible activity.
     */
    private Radio131532.CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created and reused afterwards: onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info content, reset to 0 for every new lookup and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings feed dialog 2. A null or empty artist, album, year, shoutcast or description
     * value hides that section, and all of them are saved and restored with the instance state so
     * a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The item that a track info lookup is pending for
    AudioItem pendingItem;
    /**
     * The background lookup started by onPrepareDialog for dialog 3. It is cancelled when that
     * progress dialog is cancelled or the activity is destroyed, and cleared as soon as a result
     * arrives.
     */
    TrackInfoTask currentTask;
    /**
     * The uri whose stream lookup is skipped in onPrepareDialog. It is kept across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Decided from the track type and file arrays through Playlist.isExpandable. When true the
     * playlist goes through the manager (load, expand, save on stop, refresh on restart); when
     * false it is built directly in onCreate.
     */
    private boolean playlistExpandable;
    // Set if the first track should be played once the audio service is ready
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /** The RecyclerView used to display the list of contents */
    protected RecyclerView recyclerView;
    /** The RecyclerView's LayoutManager */
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only when the options menu was created while refreshNeeded was set;
     * updateRefreshItem and hideRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * True while the refresh progress should show but the menu item does not exist yet. It is
     * saved in the bundle so a recreated menu starts the indicator again.
     */
    private boolean progressActive;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open. Its OK button and cancel both reset it, and
     * onCreate restores it to decide whether the playlist load uses a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. Manager broadcasts replace it wholesale, and onServiceConnected swaps
     * in the service's own object when both describe the same playlist, so later edits reach the
     * service directly.
     */
    private Playlist playlist;
    private CacheSession cacheHelper;
    /**
     * Looked up lazily by resetProgress and dropped in onStop. When present, progress updates go
     * to it as well as to the time text.
     */
    private SeekBar progressBar;
    /**
     * Cached views looked up by id on first use; a null field means the lookup has not happened
     * yet or was reset, and each user looks it up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means the accent color has not been resolved yet. onCreate fills it in once.
     */
    int accentColor = -1;

    /**
     * -1 in both fields means no permission request is waiting. Both are set and cleared together.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The request holds 1, 2 or 3, the same values handleStoragePermission uses as types and as
     * permission request codes; the target holds the playlist index of the chosen row.
     */
    private int pendingPermissionTarget = -1;

    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;

    private int textColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * bindingStarted turns true when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;

    /**
     * These flags decide which items onCreateTrackContextMenu adds and are checked again in
     * onContextItemSelected before acting; showShareAction decides whether the share item stays in
     * the options menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from the lookup
     * callbacks run on the UI thread, where dialogs can be changed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no specific track was requested to auto-play.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the bound AudioService, refreshes the controls from its state, reconciles its
     * playlist with this one and then consumes any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder returned by the service is a ServiceBinder; the service instance is taken
            // from its serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            hasTimeText();
            // Title, time and buttons are refreshed only if the service already plays this
            // playlist; updatePlaybackUi returns early otherwise.
            updatePlaybackUi();
            // A service that connects while paused on this playlist starts the elapsed time
            // blinking straight away, as the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like a missing one and replaced with this
                // activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The two playlists are the same
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // isCacheEnabled returns false, so the service's auto-start is turned off
                        // here.
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        // The adapter is switched to the service's object too, so the list and the
                        // service share one playlist.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, hand it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // As in showPlaylist, autoplay starts only when the service is stopped, or paused on
                // another playlist
                boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Pending auto-play is consumed here only when a playlist already exists. Otherwise
                // showPlaylist consumes it once the playlist arrives. A specific track wins over
                // the first-track default, and both flags end cleared.
                if (autoPlayTrack >= 0) {
                    // For example, with autoPlayTrack 3 and the service stopped, track 3 plays; if
                    // the service is already playing this playlist, nothing starts but the request
                    // is still dropped.
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy or
            // the next connection.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService and points it at the shared cache file. CacheSyncTask and the
     * download menu cases call the service directly while it is bound and fall back to start
     * intents otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared file is selected first, then the activity-specific file is handed to
            // mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio131532_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheHelper is dropped together with the binding.
            cacheBound = false;
            cacheHelper = null;
            isCacheEnabled();
        }
    };

    // Toggles the visibility of the elapsed time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible holds the visibility the next tick will apply, so the time text
                // alternates between visible and invisible. stopBlinking leaves it visible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the position every second while the service plays. Each run reschedules itself only
     * while isPlaying is still true, so the chain ends by itself when playback stops; onStop also
     * removes it from both views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (progressBar != null) {
                    position = audioService.getPosition();
                    // getPosition returns -1 when there is no position, which is shown as 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        // ProgressBar clamps -1 to its minimum of 0.
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on the progress bar when it exists and on the time
                    // view otherwise, which is why onStop removes callbacks from both.
                    if (audioService.isPlaying()) progressBar.postDelayed(progressRunnable, 1000);
                    return;
                }
                hasTimeText();
                // Without a progress bar only the time text is updated.
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * A non-empty result passes through the listening_to format string; an empty one stays empty.
     */
    private String describeItem(AudioItem audioItem) {
        // The result stays empty when the item is null or has neither title nor uri.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean has_artist = ((artist != null) && (artist.length() > 0));
                boolean has_album = ((album != null) && (album.length() > 0));
                boolean has_year = ((year != null) && (year.length() > 0));
                // The parenthesised part lists artist, album and year in that order, comma
                // separated, skipping empty ones. For title "Song", artist "A" and year "1999"
                // with no album, the text becomes "Song (A, 1999)".
                if (has_artist || has_album || has_year) {
                    title += " (";
                    if (has_artist) {
                        title += artist;
                        if (has_album) {
                            title += ", " + album;
                            if (has_year) title += ", " + year;
                        } else if (has_year) {
                            title += ", " + year;
                        }
                    } else if (has_album) {
                        title += album;
                        if (has_year) title += ", " + year;
                    } else if (has_year) {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable item has its uri appended after a space, so the shared text also
                // points at the track.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
                text = title;
            } else {
                // An item without a title falls back to its uri alone, and shareability is not
                // checked on this path.
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Reached once write-settings access is confirmed. The type and position are stored first
     * because the rationale dialog and onRequestPermissionsResult only see the stored values. If
     * the permission is already granted, the sound is set at once and the pending state cleared.
     */
    private void handleStoragePermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionTarget = position;
        int permissionWriteExternal = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionWriteExternal != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown only when the platform says one is due; its Yes button
            // makes the actual request, and No or cancel abandon it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Radio131532.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTarget = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, positiveListener, cancelListener);
            } else {
                // Without a rationale the request goes out directly, again with the type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        // Types 1, 2 and 3 map to the ringtone, notification and alarm sound types; any other
        // value sets nothing but still clears the pending state.
        switch (type) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Asks the manager service to read the saved playlist file. It answers with PLAYLIST_LOADED,
     * which installs the playlist, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long max_age_millis) {
        Intent i = new Intent("com.fenvetor.newjersey.Radio131532.PlaylistManager.action.LOAD", null, this,
                Radio131532_PlaylistManager.class);
        i.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131532_playlist.json");
        // onCreate passes 0 while a track info dialog is open or pending and 86400000 ms, one day,
        // otherwise; onRestart passes one day.
        i.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millis);
        startService(i);
    }

    /**
     * Called from the stream info callback. The task and pending item are cleared right away so a
     * later cancel has nothing to stop, and the dialog change is posted to the handler.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one; the fields are filled before showDialog(2)
                    // so onPrepareDialog finds them.
                    removeDialog(3);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The mode is set on both this activity's playlist and the service's, since the two can be
     * separate objects. It is persisted as the enum constant's name, so renaming a constant changes
     * what is stored. commit() writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the local playlist, then
     * stores the mode's name under REPEAT_MODE with a synchronous commit. A non-empty message is
     * shown as a toast; the menu choices pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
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

    /**
     * Fills the track info fields for a live stream or for an item whose metadata could not be
     * read. Artist, album and year are cleared, so dialog 2 shows only the title, the stream
     * status block and the description.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastDetail = "";
        // StreamInfo.empty() is compared by identity and treated like null, as no stream
        // information.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // A song title from the stream is added under the station title after a blank line;
            // for "Station" and "Tune" the title reads "Station", an empty line, then "Tune".
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineBreak + lineBreak + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A nonzero status selects the online text. The block then lists current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcastDetail += getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastDetail += lineBreak;
            shoutcastDetail += getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners));
            shoutcastDetail += lineBreak;
            shoutcastDetail += getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners));
            shoutcastDetail += lineBreak;
            shoutcastDetail += getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners));
            shoutcastDetail += lineBreak;
            shoutcastDetail += getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
        }
        trackInfoShoutcast = shoutcastDetail;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its button argument. Anything that
     * is not the positive button counts as a refusal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist. Otherwise
     * play shows. The two buttons are never visible together.
     */
    private void updatePlayButtons(boolean playing) {
        // paused is true when the pause button should be visible, that is when the service is
        // playing and plays this playlist.
        boolean paused = playing && isPlayingThisPlaylist();
        // The buttons are looked up here if onCreate did not find them, so this works whenever the
        // controls exist.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (paused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (paused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean hasSeekBar() {
        return false;
    }

    /**
     * False while the cache service is unbound or the path is null or empty. Otherwise the path is
     * resolved through the cache service before checking that the file exists.
     */
    private boolean isCachedFileAvailable(String cacheFilePath) {
        return audioCacheService != null && cacheFilePath != null && cacheFilePath.length() > 0
                && new File(audioCacheService.getCachePath(cacheFilePath)).exists();
    }

    /**
     * False for a null uri. Otherwise true unless the uri is the one stored in lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Callers check for -1 first and show 0:00 instead of formatting it.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Setting sounds needs write-settings access. Request code 50 brings the user back to
     * onActivityResult, where the stored type and position resume the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionTarget = position;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // This settings screen is where the user grants the per-app write-settings
                        // access that canWriteSettings checks.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this URI must be this app's own id, or the settings screen
                        // opens for a different app.
                        intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionTarget = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTarget = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, positiveListener, cancelListener);
    }

    // Keeps the current track of the service's playlist when the loaded playlist replaces it
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing when either the service or the new playlist is missing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the activity's old playlist and is not
                // the same as the new one, the service keeps its own and nothing is handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The index comes from the service playlist unless it is -1 or no longer
                    // points at the item the service reports as current; then the new playlist is
                    // searched for that item, and by its uri if the item itself is not found.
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
                    // An index that does not fit the new playlist, such as -1, leaves its current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, even when no
                // index was transferred.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist gets the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queuing behind it.
     */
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

    private static boolean hasTimeText() {
        return true;
    }

    /**
     * -1 means the color is taken from the toolbar theme. If the theme attribute is missing,
     * textColor keeps its previous value. toolbarTextColor gets a variant that contrasts with the
     * toolbar theme.
     */
    private void applyToolbarColor(int color) {
        // For -1 the color comes from the toolbar theme's text color.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // The tinted variant is computed here, but the buttons and texts below are colored with
        // textColor itself.
        toolbarTextColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in a fixed order, and each failure shows its own toast and stops: storage
     * mounted, playlist present, index valid, not a live stream, and a phone radio for the ringtone
     * type. The actual work happens in SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int type) {
        // All checks run before the service is started, so a refusal costs only a toast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String typeName = getRingtoneLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be saved as sounds, so they are refused with a message naming the
        // sound type.
        if (audioItem.type.isLiveStream()) {
            String typeName = getRingtoneLabel(type);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        boolean has_phone = hasPhoneService();
        // Notification and alarm sounds are still allowed without a phone radio. Only the ringtone
        // is refused.
        if (!has_phone && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist's folder and the RingtoneManager type;
        // its results come back as broadcasts to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * The view is cached after the first successful lookup; nothing happens when the layout has no
     * time view.
     */
    private void setTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    private static boolean hasStatusText() {
        return true;
    }

    /**
     * The playlist's current index moves even when the item or the service is missing and nothing
     * is played.
     */
    private void playTrack(int index) {
        // This move happens before the item check, so tapping a row moves the cursor even when
        // playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, and a missing adapter counts as no item.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item == null || audioService == null) return;

        // The service gets this playlist before the play intent, so the TRACK_INDEX extra refers
        // to this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        // The intent uses the service's own play action and class, so it reaches the running
        // service.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropping the cached title view makes updatePlaybackUi write the new now-playing text
        // instead of keeping the old one.
        trackTitleView = null;
        // The play intent is already started. When not yet bound, binding here lets
        // onServiceConnected refresh the UI, so it is skipped below.
        if (!serviceBound) {
            bindingStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updatePlaybackUi();
    }

    /**
     * statusText is kept separately for onSaveInstanceState and for the placeholder checks in
     * AudioServiceReceiver.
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

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Every playlist PlaylistManagerReceiver installs gets this repeat mode, whatever mode it was
     * saved with.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Only the three RingtoneManager types are valid. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        int labelId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Lowercases the activity type and adds a suffix, giving "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio";
        return eventName.toLowerCase() + "_" + "event";
    }

    /**
     * The playlist built here is registered with the manager before the EXPAND intent is sent. The
     * result arrives as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING has the manager write the
     * result to the same JSON file that loadPlaylist reads.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131532.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131532_PlaylistManager.class);

        // The builder carries no tracks; the manager reads them from the resource arrays passed by
        // id below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio131532/radio_playlist_515084_504518_131532";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        Radio131532_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131532_track_files);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131532_track_titles);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131532_track_descriptions);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131532_track_types);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131532_playlist.json");
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh progress, or marks it pending until the menu item exists; the EXPANDED
        // broadcast or an ERROR_EXPANDING error hides it.
        updateRefreshItem();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and then consumes
     * auto-play requests. Nothing happens until recyclerView exists.
     */
    private void showPlaylist() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, which keeps its
        // listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131532));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaybackState on pause and refresh; the default 0 scrolls to
        // the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a playlist or a service the auto-play flags stay set, and onServiceConnected
        // consumes them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing further to do unless the first-track default is pending.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Playlist and repeat modes live in this named file, separate from the activity's own
     * getPreferences file, which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.newjersey.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins; without one the playlist's mode is used, then the service's, and
     * SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                // valueOf throws IllegalArgumentException for a stored name that matches no
                // constant.
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }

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

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully visible,
     * and 0 is stored instead. Nothing is written while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * False while unbound or before a playlist exists. It gates button state, the receivers and the
     * transport controls.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Stops the timer and leaves the time text visible, but only when the time view was already
     * looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 the write-settings grant is per app and can change at any time. Earlier versions
     * need no grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone, so only PHONE_TYPE_NONE takes away
        // the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the item exists its progress view is expanded and progressActive ends false; when it
     * does not, progressActive turns true so onCreateOptionsMenu starts the indicator once it
     * finds the item.
     */
    private void updateRefreshItem() {
        // Show the progress indicator instead of the refresh icon, or once the item is created
        boolean hadNoItem = refreshItem == null;
        if (!hadNoItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressActive = hadNoItem;
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Collapses the refresh progress and clears the pending flag so a recreated menu does not
     * restart it.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Brings title, time, progress ticks and buttons in line with the service, but only while it
     * plays this activity's playlist.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) return;

        if (audioService.hasCurrentTrack()) {
            // The title is written only when no title view is cached, which playTrack and onStop
            // arrange by clearing the field.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            // The pending tick is removed before a new one is posted, so repeated calls keep a
            // single one-second chain instead of stacking several.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressRunnable);
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        // The buttons follow isPlaying, so a paused service shows the play button.
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * The playlist is registered with the manager first, so the SAVE intent has the current
     * playlist to write to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131532.PlaylistManager.action.SAVE", null, this,
                Radio131532_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131532_playlist.json");
        Radio131532_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Row taps play the tapped index; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the row index and its group selects the action, which is how
     * onContextItemSelected decodes it. Track info is offered only when the row has an item, and
     * the ringtone also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (canSetRingtone && hasPhoneService())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (canSetNotificationSound)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (canSetAlarmSound)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (canShare)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131532_activity_title);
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
     * Returns the parent classnames of this (top level list) class
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. When access was granted,
        // the stored type and index continue into the storage permission step; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTarget != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingPermissionTarget);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTarget = -1;
            }
        }
        // super still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        // Play hands this playlist to the service and starts its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The stored mode is toggled: SEQUENTIAL turns into SHUFFLE, and any other mode into
            // SEQUENTIAL, each with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * The row index is the item id and the action is the group id, both set when the menu was
     * built. An id of -1 belongs to no row and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The lookup is not started here: showDialog(3) shows the progress dialog, and
                    // onPrepareDialog reads pendingItem and starts the task.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Write-settings access is checked before the storage permission. Each step resumes the
            // next through the stored pending type and index.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            // Sharing uses describeItem for the row and falls back to the app name when it yields
            // nothing.
            case 4: {
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String detail = describeItem(audioItem);
                            if (detail.length() == 0) {
                                detail = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, detail);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Download and play: the item must be downloadable and not a live stream. A
            // PendingIntent carrying a play intent is given to the cache service so playback can
            // start once the download is done.
            case 11: {
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) return true;

                // Fresh request codes keep these PendingIntents apart from earlier ones, since
                // PendingIntents that match in intent and request code are reused.
                int requestCode = RequestCodes.next();
                Playlist selectedPlaylist = playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
                if (selectedPlaylist != null) {
                    playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", selectedPlaylist.id);
                }
                playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX", Radio131532_PlaylistManager.actionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", title);
                }
                // Lets the playlist be reloaded if the service is restarted
                Intent loadIntent = Radio131532_PlaylistManager.createLoadIntent(this, "Radio131532_playlist.json");
                playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // If the PendingIntent cannot be created, the action stops here with a toast.
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise a DOWNLOAD intent with the
                // same autoplay data starts it.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent i = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                    i.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
                    i.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(i);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Queues the download without playing, under the same downloadable and non-live
            // checks.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Both of these group ids simply play the chosen row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18: {
                if (audioService != null && playlist != null) {
                    // The cache download is cancelled in both branches. The list is redrawn only
                    // when something was actually done.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        // Stop playback of the item as well
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deleting the cached copy goes through the bound service, or a DELETE intent when
            // unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The order matters: views and the list first, then the saved state, then the auto-play flags,
     * and only then the playlist load, which may call showPlaylist and use all of the above.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131532_activity_title);

        // The controls stub is inflated with the radio controls layout; if inflation yields no
        // view the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // The three transport buttons send their clicks to onClick.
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

        // recyclerView must exist in audio_main. Later code calls getAdapter on it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept so savePlaybackState and showPlaylist can read and set the
        // scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppId(this);
        }

        // trackInfoPending is true when the saved state had the dialog open or a lookup under way;
        // either one makes the playlist load use a zero age limit.
        boolean trackInfoPending = false;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The saved title is shown right away, before the service connects.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh menu state is restored so onCreateOptionsMenu rebuilds the same item and
            // indicator.
            progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // An AutoPlayTrack extra requests that row; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // The first-track default applies only to a fresh launch that did not come from a
        // notification; a recreation or a notification tap does not set it.
        autoPlayPending = (bundle == null) && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Radio131532_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131532_track_types, R.array.Radio131532_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is one day. A track info dialog that is open or pending makes it 0.
                long max_age_millis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(max_age_millis);
            } else {
                // A playlist that needs no expansion is built from the four resource arrays and
                // shown at once; showPlaylist then finds no service yet, so auto-play waits for
                // onServiceConnected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio131532/radio_playlist_515084_504518_131532";
                builder = builder.addTracks(this, R.array.Radio131532_track_files, R.array.Radio131532_track_titles, R.array.Radio131532_track_descriptions, R.array.Radio131532_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();

                playlist = builder.build();

                showPlaylist();
            }
        } else {
            // On a fresh start during a running operation the expandable flags are computed here;
            // after recreation they came from the bundle.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131532_track_types, R.array.Radio131532_track_files);
            }
            // An expansion in progress shows the refresh indicator, or marks it pending until the
            // menu is built.
            if (Radio131532_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme; onToolbarSwatchReady may later apply
        // another one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info. Both OK and cancel clear showingTrackInfo, so a later
            // save records the dialog as closed.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Dialog 3 is the indeterminate progress shown during a lookup.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling it stops the running task, drops the pending item and removes the
                // dialog so the next lookup builds a new one. With no task running, the listener
                // does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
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
     * The refresh item is kept only for expandable playlists. When progressActive was restored as
     * true, the indicator is started again once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon; otherwise it is removed.
        if (showShareAction) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                // Start the progress animation as soon as the action item is created
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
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
     * The running lookup is cancelled and the pending item dropped, so nothing restarts it for this
     * instance.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true; anything else is passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so showPlaylist can restore it when
            // the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat choices act only when a playlist exists and give no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text comes from the service's now-playing text when it is active, skipping the
            // no_track placeholder, and otherwise from the playlist's current item. If both are
            // empty, the app name is used.
            case R.id.share: {
                String detail = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        detail = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (detail.length() > 0) detail += " ";
                        detail += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    detail = describeItem(playlist.getCurrentItem());
                }
                if (detail.length() == 0) {
                    detail = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, detail);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices leave handled false, so the item is also passed to super.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) return true;

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * The scroll position and player state are saved on every pause, so a later onCreate can
     * restore the list position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For dialog 2 it copies the stored track info into the view; for dialog 3 it starts the
     * lookup for pendingItem and routes its result back to dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Each section's heading, divider line and text are shown or hidden together,
                // depending on whether its field has text.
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
                        // The stored scroll offset is applied only when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out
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
            }
        } else if (id == 3) {
            // Live streams get stream information, assets are read from the APK, and anything else
            // goes to MetadataTask with its uri.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A uri recorded in lastBadHtml skips the network request and shows the dialog
                    // with empty stream information at once.
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Callback() {
                            // Either of the two error codes checked here records the url, so the
                            // next lookup for it skips the request.
                            @Override public void onError(String url, int code) { if (code == -1 || code == -3) lastBadHtml = url; }
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }
                        });
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                pendingItem = audioItem;
                // Shared by the asset and metadata tasks. Results are posted to the handler, and a
                // null info keeps the item's own title with empty artist, album and year.
                TrackInfoListener metadataListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // An empty title from the metadata falls back to the item
                                    // title.
                                    trackInfoTitle = info != null && info.title.length() > 0 ? info.title : audioItem.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    currentTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3";
                        // with a null or empty folder it is just "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(metadataListener);
                currentTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item there is nothing to look up, so the progress dialog is
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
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
     * Request codes 1 to 3 are the types from handleStoragePermission. Empty grantResults, as when
     * the request is interrupted, count as a denial. The pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The stored target index is used, so it must still refer to the same row as when the
        // request was made.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, including codes handled by super.
        pendingPermissionRequest = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. EXPANDED status repeats the expansion,
     * SAVED reloads with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            // The status comes from the manager; any status other than EXPANDED or SAVED leaves
            // the playlist as it is.
            PlaylistStatus status = Radio131532_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll position is read from the live view only while it is shown. Otherwise the
     * last stored value is not saved. The keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A pending lookup item is saved so a recreated activity knows a lookup was under way.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Written even when null, so a recreation does not keep an older value.
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        // These three flags let onCreate and onCreateOptionsMenu rebuild the refresh item and its
        // progress.
        bundle.putBoolean("StartProgressWhenActionReady", progressActive);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on each start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binding creates the service with the START action if needed and leads to
        // onServiceConnected.
        if (!serviceBound && !bindingStarted) {
            // Bind to the audio service
            bindingStarted = true;
            Intent intent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages
        // Each receiver is registered only while its field is null and unregistered in onStop, so a
        // start/stop pair never registers twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.Radio131532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.newjersey.Radio131532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.newjersey.Radio131532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.newjersey.Radio131532.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is already connected this refreshes the controls now; otherwise the
        // connection callback does it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio131532_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the audio service
        if (serviceBound || bindingStarted) {
            // Unbinding also covers a bind still waiting for its connection.
            unbindService(audioConnection);
            // The bind state is reset so the next onStart binds again.
            serviceBound = false;
            bindingStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Blinking and progress ticks stop while invisible; the connection callback, the state
        // broadcasts and updatePlaybackUi restart them.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressRunnable);
        }
        // These cached views are looked up again when next needed. A null trackTitleView also makes
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch color of -1 leaves the control bar background alone, and a text color of -1 makes
     * applyToolbarColor use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main must provide the recycler, the music controls stub and the ad layout that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives messages from the setting ringtone service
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
     * Handles the manager's answers: loaded and expanded playlists are installed and shown, a
     * failed load triggers an expansion, and expansion errors hide the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.newjersey.Radio131532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old one, so the service follows the new playlist only in those
                // cases.
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Stored modes in the loaded playlist are overridden: repeat by the default,
                // shuffle by the preference.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The playlist itself comes through the manager's static current playlist, not
                // through the intent.
                Playlist loadedPlaylist = Radio131532_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncWithServicePlaylist(playlist);
                    // showPlaylist runs after the sync so the list and the auto-play check see the
                    // reconciled current index.
                    showPlaylist();
                    // A loaded playlist is saved back at once. The expanded branch below does not
                    // save, because the expansion already saved.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeText();
                    // The controls are refreshed and paused playback starts blinking, as on
                    // connection.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.fenvetor.newjersey.Radio131532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No cached playlist could be loaded, expand it from the source
                expandPlaylist();
                return;
            }
            if ("com.fenvetor.newjersey.Radio131532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded playlist, without saving, followed by hiding
                // the refresh indicator even when no playlist came back.
                boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio131532_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncWithServicePlaylist(playlist);
                    showPlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshProgress();
                return;
            }
            // Only ERROR broadcasts reach this block. A missing status does nothing, valueOf
            // throws for an unknown status name, and only ERROR_EXPANDING has a visible effect,
            // hiding the refresh indicator.
            if (!"com.fenvetor.newjersey.Radio131532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.newjersey.Radio131532.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Receives messages from the audio system
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the UI of the playlist that is playing is updated
            if (!isPlayingThisPlaylist()) return;

            if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
                intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zero time, ending any
                    // blink.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress and shows play. The title is blanked unless it
                    // already shows the no_track text.
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes everything through updatePlaybackUi, which also restarts
                    // the one-second ticks.
                    case Playing: {
                        hasSeekBar();
                        hasTimeText();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and blinks the frozen time.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so their indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek positions update the bar when it exists and the time text in both cases; a
            // missing extra means 0.
            if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                hasTimeText();
                int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasStatusText();
                String track_title = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string. A non-empty one is blanked
                // while the service is stopped and the title is not the placeholder, matching the
                // Stopped case.
                if (track_title != null && track_title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        track_title = "";
                    }
                } else {
                    track_title = getString(R.string.no_track);
                }
                setTrackTitle(track_title);
                return;
            }
            // TRACK_CHANGED falls through without action; only ERROR shows its message as the
            // title.
            if (!"com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it.
         */
        Radio131532 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's fields directly. Without a
            // playlist or a bound cache service it reports no change.
            Playlist source = radio.playlist;
            boolean changed = false;
            if (source != null && radio.audioCacheService != null) {
                // Both conditions are read once per run rather than per item.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty(), and the current-item block below is skipped by its
                    // isCurrentPlaylist check.
                    AudioItem currentPlaylistItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so a cancelled run stops early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentPlaylistItem);
                            // Entries unknown to the cache service are touched only by the
                            // current-item block below.
                            if (radio.audioCacheService.isKnown(fromUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
                                // The downloaded flag is cleared when storage is gone or the cached
                                // file is missing.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        radio.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in state DOWNLOADED without the flag gets the flag
                                    // when its file exists. Otherwise it goes back to NONE.
                                    if (storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        radio.audioCacheService.onItemStatusChanged(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state is read from the CacheItem fetched before the updates
                                // above, so changes made in this iteration are not seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again when downloads are allowed,
                                // under the same downloadable and non-live checks as the menu;
                                // this does not set changed.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // PLAYING or STREAMING is kept only by the item the service is
                                    // playing. Any other entry in those states becomes STOPPED.
                                    radio.audioCacheService.onItemStatusChanged(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Any other state leaves the entry as it
                            // was.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState state;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        cacheService = radio.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = radio.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused is left
                                    // alone.
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = radio.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.onItemStatusChanged(fromUri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are checked against the
                    // files; playback states are not touched.
                    int count = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (radio.audioCacheService.isKnown(fromUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        radio.audioCacheService.onItemStatusChanged(fromUri, CacheItem.CacheState.NONE);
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
            // The flag is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task does not touch the list, even when it found changes.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
