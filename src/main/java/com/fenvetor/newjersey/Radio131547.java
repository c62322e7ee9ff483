/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView and drives a bound
 * AudioService by sending it start intents for play, pause, stop, next and previous. The playlist
 * is either built at once from resource arrays or, when it can be expanded, loaded or expanded by
 * the playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both and saves an expandable playlist, while the service connection decides whether
 * playback starts automatically. Track info goes through two managed dialogs: id 3 shows progress
 * while a task fetches data, and id 2 shows the result. Setting a ringtone, notification or alarm
 * sound needs the write-settings permission and then the storage permission, and the request code
 * and position are held in fields across those callbacks.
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
 * Handles its own button clicks, plus the row clicks and row context menus that PlaylistAdapter
 * reports, because refreshList passes this activity to the adapter as both of those listeners.
 */
public class Radio131547 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sharingEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the app id has not been looked up yet; onCreate fills it from AppUtils.getAppId,
     * and the share fallbacks pass it to AppUtils.getAppName.
     */
    int iconIndex = -1;
    /**
     * Last text given to setTrackTitle. It is saved in instance state and restored in onCreate,
     * and the receiver compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * Set only in onServiceConnected and cleared in onDestroy; onStop unbinds but leaves this
     * reference in place.
     */
    private AudioService audioService;
    /**
     * serviceBound is set once the connection arrives, and serviceBinding is set as soon as
     * bindService is called. Together they stop onStart from binding twice and tell onStop whether
     * to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * A non-null receiver means it is registered with broadcastManager; onStop unregisters it and
     * sets it to null so the next onStart registers a new one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Filled by cacheServiceConnection. Where it is null, the context menu actions fall back to
     * starting AudioCacheService with an intent, and PlayerSyncTask does no cache work.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSession cacheHolder;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated afresh each time onCreateDialog builds dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved with instance state, reset to 0 by
     * showTrackInfo, and applied when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * Track info strings that setTrackInfo fills and onPrepareDialog shows, one row per field; an
     * empty or null value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up. It is parcelled into saved state, so
     * a restart can resume the fetch, and cleared once the fetch ends or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch task; it is kept so that cancelling dialog 3 or destroying the activity can
     * stop it.
     */
    TrackInfoTask currentTask;
    /**
     * Stream URL compared by isNewHtml; a live stream whose URI equals it is shown with empty
     * stream info and no new fetch. Volatile, so a write from a background thread is seen on the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK and cancel listeners set it
     * back to false.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * True when the playlist comes through the playlist manager (load, expand, save) rather than
     * from the resource arrays directly.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; refreshList or
     * onServiceConnected then play track 0 once if the service can take it, and clear the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the activity hands over state for a configuration change and cleared in
     * onPause.
     */
    private boolean retained;

    private PlayerSyncTask syncTask;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner that was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is set when the playlist can
     * be expanded.
     */
    private boolean refreshNeeded;

    /**
     * Request kind (1 ringtone, 2 notification, 3 alarm) and playlist position of a sound request
     * in progress; -1 in both means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated messages replace the text instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Icon and text color for the music controls; applyToolbarTheme replaces this starting value
     * from the toolbar theme or the swatch.
     */
    private int textColor = -536870913;
    private int tintedColor = -536870913;

    /**
     * Context menu and action bar switches; the ringtone, notification and alarm entries are off,
     * and sharing is on.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Views cached after the first findViewById. onStop and playTrack set trackTitleView to null,
     * which makes updateNowPlaying write the title again on its next call.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Visibility phase that the blink runnable flips on each tick while playback is paused.
     */
    private boolean textBlinkState = false;

    /**
     * Built when the activity is constructed, so it posts to that thread's looper; showTrackInfo
     * and the fetch error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra; -1 means none. It is played once when the
     * service is ready and then reset.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker, with the "material" key, whether the parent screen can be
        // reached from this activity.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the share text for an item. Metadata follows the title in parentheses, joined by ",
     * ". Title "T" with album "A", artist "R" and year "Y" gives "T (A, R, Y)"; with only artist
     * and year it gives "T (R, Y)". Shareable items add a space and the URL. Without a title only
     * the URL is used and the metadata is dropped. A non-empty result goes through
     * R.string.listening_to; otherwise an empty string is returned.
     */
    private String nowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;

        if (item != null)
        {
            String itemTitle = item.title;
            String itemAlbum = item.album;
            String itemArtist = item.artist;
            String itemYear = item.year;

            // Metadata is added only when a title exists; a titled item with no album, artist or
            // year keeps its bare title.
            if (itemTitle != null && itemTitle.length() > 0)
            {
                if (itemAlbum != null && itemAlbum.length() > 0)
                {
                    hasAlbum = true;
                }

                if (itemArtist != null && itemArtist.length() > 0)
                {
                    hasArtist = true;
                }

                if (itemYear != null && itemYear.length() > 0)
                {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear)
                {
                    itemTitle += " (";

                    if (hasAlbum)
                    {
                        itemTitle += itemAlbum;

                        if (hasArtist)
                        {
                            itemTitle += ", " + itemArtist;
                        }

                        if (hasYear)
                        {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            itemTitle += itemArtist;

                            if (hasYear)
                            {
                                itemTitle += ", " + itemYear;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                itemTitle += itemYear;
                            }
                        }
                    }

                    itemTitle += ")";
                }

                // The URI is added after any parenthesised metadata, so "T (A)" with a shareable
                // URI u becomes "T (A) u".
                if (item.isShareable())
                {
                    if (itemTitle.length() > 0)
                    {
                        itemTitle += " ";
                    }

                    itemTitle += item.uri;
                }

                nowPlaying = itemTitle;
            }
            else
            {
                String itemUrl = item.uri;

                if (itemUrl != null && itemUrl.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * This is the storage step of setting a sound from a track. requestCode 1, 2 or 3 picks
     * ringtone, notification or alarm, and position is the playlist position. Both are stored
     * because the answer arrives later through a dialog or a permission callback. Every path that
     * ends the request resets both to -1.
     */
    private void requestRingtonePermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // The result comes in three ways: run at once when storage permission is held, show a
        // rationale dialog first, or ask the system directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The platform returns true here when the user has turned the permission down before
            // without choosing never to be asked again, so an explanation comes before the next
            // system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode because the dialog answer
                                // comes later; the result comes back to onRequestPermissionsResult
                                // under that code.
                                ActivityCompat.requestPermissions(Radio131547.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Any answer other than yes ends the request, so both pending
                                // values go back to -1 and a later permission result cannot act on
                                // a stale position.
                                pendingRequestCode = -1;
                                pendingPosition = -1;

                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;

                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            }
            else
            {
                // The system prompt's answer arrives in onRequestPermissionsResult with this same
                // code, 1, 2 or 3, which that method maps back to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission is already held, so the sound is set at once and no callback will follow.
            switch (requestCode)
            {
                case 1:
                    // Here position is the track position, passed as setRingtoneFromTrack's first
                    // argument.
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request finished here, so the pending values are cleared.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves the yes and no buttons and tells them apart by the button
        // constant it receives; back or tapping outside goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isNewHtml(String url)
    {
        // False for a null URL. With lastBadHtml null, any non-null URL counts as new; once
        // lastBadHtml holds "u", only URLs other than "u" do.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean fileAvailable(String fileName)
    {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the cache path the service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON if it is no older than the
     * given age; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131547.PlaylistManager.action.LOAD", null,
                this, Radio131547_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131547_playlist.json");
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist, not through the
     * intent, so it is set before the SAVE intent starts the service.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131547.PlaylistManager.action.SAVE", null,
                this, Radio131547_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131547_playlist.json");
        Radio131547_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131547_activity_title);

        // The controls come from a ViewStub that is given the radio_controls layout;
        // setInflatedId(View.NO_ID) keeps the inflated root without a new id.
        ViewStub viewStubMusicControls = (ViewStub) findViewById(R.id.music_controls);

        if (viewStubMusicControls != null)
        {
            viewStubMusicControls.setLayoutResource(R.layout.radio_controls);
            viewStubMusicControls.setInflatedId(View.NO_ID);

            if (viewStubMusicControls.inflate() == null)
            {
                viewStubMusicControls.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once and wired to onClick; the null checks let a layout
        // without that button still work.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, since this call and later uses of recyclerView
        // have no null check. Fixed size lets RecyclerView skip relayout of the list itself when
        // adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconIndex == -1)
        {
            iconIndex = AppUtils.getAppId(this);
        }

        // True when a track info dialog was showing or being fetched before the restart.
        boolean restoringTrackInfo = false;

        // Restores what onSaveInstanceState wrote; each key string here must match the one used
        // there, including "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track info fetch was running before the restart; dialog 3 is
            // brought back by the platform and its onPrepareDialog restarts the fetch.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfo != null)
            {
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

            // Puts the last status text back into the title view, since the inflated controls
            // start with their layout default.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is meant only for a fresh start: a restored instance or a launch with
        // fromNotification true leaves it off.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already working on this playlist, no new request is sent; its
        // broadcast will deliver the playlist later.
        if (!Radio131547_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = (Playlist.isExpandable(this, R.array.Radio131547_track_types, R.array.Radio131547_track_files));

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Age limit for the cached playlist: 0 when a track info dialog is being restored,
                // otherwise 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that cannot be expanded is built here from the four resource arrays
                // with automatic expand mode, the stored shuffle mode and repeat off; its id is
                // this class name, which identifies the playlist elsewhere.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio131547/radio_playlist_515084_504518_131547";

                builder = builder.addTracks(this,
                        R.array.Radio131547_track_files,
                        R.array.Radio131547_track_titles,
                        R.array.Radio131547_track_descriptions,
                        R.array.Radio131547_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                // At this point audioService is normally still null because binding happens in
                // onStart, so refreshList only sets up the adapter and scroll, and auto-play waits
                // for onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // playlist stays null here until the manager's broadcast arrives. A fresh start works
            // out whether the playlist can be expanded; a restored start keeps the saved flags.
            if (savedInstanceState == null)
            {
                playlistExpandable = (Playlist.isExpandable(this, R.array.Radio131547_track_types, R.array.Radio131547_track_files));
                refreshNeeded = playlistExpandable;
            }

            if (Radio131547_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layoutContentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layoutContentAd);

        // The display rotation at creation time is recorded in rotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme until
        // onToolbarSwatchReady delivers a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // -1 means no primary color was found, so the controls keep their background; the accent
        // color is still passed on and is applied as the control text and icon color.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout layoutMusicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (layoutMusicControls != null)
            {
                layoutMusicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    // A color of -1 means the color is taken from the toolbar theme.
    private void applyToolbarTheme(int primaryColor)
    {
        int toolbarThemeId;

        // When no color is given, the text color of the toolbar theme is used; if the theme
        // attribute is missing (id 0), textColor keeps whatever value it had before.
        if (primaryColor == -1)
        {
            toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                textColor = primaryColor;
            }
        }
        else
        {
            textColor = primaryColor;
        }

        tintedColor = textColor;

        // tintedColor starts equal to textColor and is replaced by the theme's tint only when a
        // toolbar theme exists.
        toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
        {
            tintedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null)
        {
            // SRC_IN keeps each icon's shape and replaces its pixels with textColor; play, pause
            // and stop get the same color as the title and time text.
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null)
        {
            title.setTextColor(textColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);

        if (time != null)
        {
            time.setTextColor(textColor);
        }

        final ImageView stop = (ImageView) findViewById(R.id.stop);

        if (stop != null)
        {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio131547_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layoutContentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layoutContentAd);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is handing state over for a configuration change; onPause clears
        // the flag.
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only a running fetch is saved; when it is absent, getParcelable in onCreate returns null
        // and no fetch is resumed.
        if (gettingTrackInfo != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Dialog 2 shows the fetched track info. Its view is inflated here and kept in
            // trackInfoView, because onPrepareDialog fills it before each showing.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both mark the dialog as closed, so a later save does not
                        // bring it back after a restart.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, positiveListener)
                        .setOnCancelListener(cancelListener)
                        .create();

            // Dialog 3 is an indeterminate wait while a task fetches info; the fetch itself starts
            // in onPrepareDialog.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelTaskListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task, forgets the item and removes the
                        // dialog, so a later showDialog(3) builds a fresh dialog and runs
                        // onPrepareDialog again.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                };

                progressDialog.setOnCancelListener(cancelTaskListener);
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Each of the five info rows is a heading, a divider line and a text view that are
            // shown together when the value is non-empty and hidden together otherwise; the title
            // row stays and falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistLabel = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistLabel != null)
                    {
                        artistLabel.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistLabel != null)
                    {
                        artistLabel.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumLabel = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumLabel != null)
                    {
                        albumLabel.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumLabel != null)
                    {
                        albumLabel.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearLabel = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearLabel != null)
                    {
                        yearLabel.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearLabel != null)
                    {
                        yearLabel.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastLabel != null)
                    {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastLabel != null)
                    {
                        shoutcastLabel.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionLabel != null)
                    {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted because the text was just set and the
                            // ScrollView has not laid out its new content yet; it runs only when a
                            // description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionLabel != null)
                    {
                        descriptionLabel.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Called each time dialog 3 is shown. It starts the fetch that matches the item kind
            // and records the task in currentTask so it can be cancelled.
            final AudioItem finalItem = gettingTrackInfo;

            if (finalItem != null)
            {
                if (finalItem.type.isLiveStream())
                {
                    // A live stream whose URI equals lastBadHtml skips the network fetch and is
                    // shown at once with empty stream info, which leaves only the title and
                    // description.
                    if (isNewHtml(finalItem.uri))
                    {
                        gettingTrackInfo = finalItem;
                        Radio131547$15 callback = new Radio131547$15(this, finalItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        currentTask = streamTask;
                        streamTask.execute(new String[] {finalItem.uri});
                    }
                    else
                    {
                        showTrackInfo(finalItem, StreamInfo.empty());
                    }
                }
                else
                {
                    gettingTrackInfo = finalItem;
                    final Radio131547$16 callback = new Radio131547$16(this, finalItem);

                    // Asset tracks are opened from the APK assets, prefixed with the playlist
                    // folder when there is one: folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (finalItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTask = assetTask;

                        try
                        {
                            String assetPath = finalItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                assetPath = folder + "/" + assetPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        }
                        catch (IOException exception)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // runnable built with this activity and the item is posted to the
                            // handler.
                            exception.printStackTrace();
                            currentTask = null;
                            gettingTrackInfo = null;

                            if (handler != null)
                            {
                                handler.post(new Radio131547$17(this, finalItem));
                            }
                        }
                    }
                    else
                    {
                        // Other tracks have their metadata read from the URI by MetadataTask.
                        MetadataTask metadataTask = new MetadataTask(callback);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[] {finalItem.uri});
                    }
                }
            }
            else
            {
                // With no item to fetch, a runnable built with this activity is posted instead of
                // starting any task.
                if (handler != null)
                {
                    handler.post(new Radio131547$18(this));
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // The fetch is marked finished right away; the dialog work is posted so it runs on the
        // handler's thread.
        currentTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Order matters: the progress dialog is removed and the fields are filled
                    // before dialog 2 is shown, because onPrepareDialog reads those fields; the
                    // scroll is reset so new info starts at the top.
                    removeDialog(3);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        String shoutcastText;

        // StreamInfo.empty() is compared by identity; any other non-null value is treated as real
        // server data.
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0)
            {
                // A song title from the stream goes under the item title after a blank line, for
                // example "Station", an empty line, then "Song".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines separated by the platform line separator: online when status is non-zero
            // and offline otherwise, then current and unique listeners, peak, maximum and bitrate.
            shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Stream info carries no artist, album or year, so those rows are emptied and hidden while
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        // Code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission; it continues to the storage permission step only when
        // access was granted and a request is still stored.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                {
                    requestRingtonePermission(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // grantResults can be empty when the permission prompt was interrupted, so the
                // length is checked before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, granted or not, so no request outlives
        // its answer.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere takes
        // effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives cannot bind twice; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens on the in-process LocalBroadcastManager for the service's state, now-playing
        // text, position, track change and error broadcasts.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.newjersey.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.newjersey.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.newjersey.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // The ringtone service reports success or error through these two actions.
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Covers every outcome of a load, save or expand request sent to the playlist manager.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.newjersey.Radio131547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.newjersey.Radio131547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.newjersey.Radio131547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.newjersey.Radio131547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.newjersey.Radio131547.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // audioService is not cleared in onStop, so after a restart this can read the previously
        // connected service before the new connection arrives.
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is handed to the manager to save, unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && !Radio131547_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds while a bind is still pending too, and resets both flags so onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stopping the blink could leave the time text in its hidden phase, so it is made visible
        // again, and the pending progress tick is removed.
        if (blinkController != null)
        {
            blinkController.stop();
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // These views are looked up again on next use, which lets updateNowPlaying reset the title
        // after the restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list scroll position and the playlist's player state and index each time the
        // activity pauses.
        savePlaybackState();
        retained = false;
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled, so its callback is not left pointing at a destroyed
        // activity.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: EXPANDED status starts another
        // expansion, and SAVED reloads the saved copy if it is under a day old.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Radio131547_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int viewId = view.getId();
        boolean sendAnalyticsEvent = false;

        if (viewId == R.id.play)
        {
            // Play hands this playlist to the service first, then starts the play action at the
            // playlist's current index, or 0 with no playlist, with player type 3.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                serviceIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);

                startService(serviceIntent);

                sendAnalyticsEvent = true;
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // While the service is playing this playlist, previous and next go to the service;
            // otherwise only the local cursor moves and the list is redrawn to show the new
            // current row.
            if (isPlaybackActive())
            {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlaybackActive())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL
            // counts as on.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or
            // mode is treated as OFF, so the first tap sets ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode)
            {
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

        if (sendAnalyticsEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1 for a row that is no longer
        // bound, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each menu entry uses its group id as the action and its item id as the playlist
        // position; onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, matching the check in
            // setRingtoneFromTrack.
            if (showRingtoneOption && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The playlist position was stored as the item id when the menu was built; -1 is passed to
        // super.
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean sendAnalyticsEvent = false;

        switch (item.getGroupId())
        {
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Storing the item before showDialog(3) matters, because the dialog's
                        // onPrepareDialog starts the fetch for gettingTrackInfo.
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }

                break;

            // Groups 1, 2 and 3 need WRITE_SETTINGS first and the storage permission after it. The
            // position rides along as pendingPosition.
            case 1:
                if (showRingtoneOption)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;

            case 2:
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;

            case 3:
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;

            case 4:
                if (showShareOption)
                {
                    String shareText = "";
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // An item with no title and no URI yields empty text, and the share
                            // then falls back to "listening to" plus the app name.
                            shareText = nowPlayingText(audioItem);

                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, iconIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;

            // Groups 14 and 15 both play the selected row.
            case 14:
            case 15:
                playTrack(position);
                sendAnalyticsEvent = true;
                break;

            case 16:
                // Pause and stop act only when the service is playing this playlist and the
                // selected row is its current track; otherwise nothing happens.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                break;

            // Resets the stored playback progress of the row to 0. If the row is playing now,
            // playback stops first; otherwise the reset needs a bound cache service.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean updateList = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }

                        updateList = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updateList = true;
                        }
                    }

                    if (updateList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    // Download-and-play is offered only for items that are downloadable and not
                    // live streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code, because with flags 0
                        // Android returns an existing PendingIntent that matches action, component
                        // and request code and keeps its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX", Radio131547_PlaylistManager.getPackagePrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", title);
                        }

                        // The play intent carries a second PendingIntent that reloads this
                        // playlist's JSON file, alongside the playlist id and the manager prefix.
                        Intent reloadPlaylistIntent = Radio131547_PlaylistManager.createLoadIntent(this, "Radio131547_playlist.json");
                        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), reloadPlaylistIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            // A bound cache service downloads directly with the play
                            // PendingIntent; without it, the same request goes to
                            // AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null)
                            {
                                sendAnalyticsEvent = true;
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                                sendAnalyticsEvent = true;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }

                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Queues a plain download. The fallback intent sets AUTOPLAY false and
                        // carries no play intent.
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case 13:
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // here.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (sendAnalyticsEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share action on, the share item sits in the action bar with the share icon;
        // with it off, the item is removed from the menu.
        if (showShareAction)
        {
            MenuItem item = (MenuItem) menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the playlist can be expanded. A spinner requested
        // before the menu existed starts now, because refreshMenuItem is finally set.
        if (refreshNeeded)
        {
            refreshMenuItem = (MenuItem) menu.findItem(R.id.refresh);

            if (progressPending)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = true;
        boolean sendAnalyticsEvent = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Shuffle items change the mode silently and leave itemHandled false, so super also
            // sees the selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            // Repeat items work only with a playlist; without one, the selection goes to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    itemHandled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String shareText = "";

                // The service's now-playing text is used unless it is the no_track placeholder,
                // and a shareable current item adds its URI after a space.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String shareTitle = audioService.getNowPlayingText();

                    if (shareTitle != null && shareTitle.length() > 0 && !shareTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, shareTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = nowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, iconIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                // Saves the scroll position before asking the manager to rebuild the playlist,
                // since refreshList scrolls back to it when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                sendAnalyticsEvent = true;
                break;

            default:
                itemHandled = false;
        }

        if (sendAnalyticsEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        if (!itemHandled)
        {
            // An unhandled item returns false only when super also declines it.
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The mode goes to both the local playlist and the service's copy, which can be a
        // different object, and is stored by name; commit writes synchronously.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Repeat mode goes to the service through its setter, while the local playlist field is
        // set directly; the name is stored under REPEAT_MODE.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // Shared app-wide settings file for playback modes; the list scroll state uses the
        // activity's own getPreferences instead.
        return getSharedPreferences("com.fenvetor.newjersey.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        // A stored name takes priority. A name that is not a ShuffleMode constant makes valueOf
        // throw IllegalArgumentException.
        String modeName = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;

        if (modeName != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // With nothing stored, the local playlist's mode is used, then the service's, and
        // SEQUENTIAL only when neither object exists.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Records the first fully visible row; -1, meaning none is fully visible, is stored as
            // 0, the value refreshList scrolls back to.
            int completelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (completelyVisibleItem == -1)
            {
                completelyVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", completelyVisibleItem);

                    if (playlist != null)
                    {
                        // Player state and current index are saved alongside the scroll position
                        // while a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive()
    {
        // True only when the service is connected and holds a playlist that isSameAs this one;
        // most service broadcasts and controls are ignored otherwise.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) there is no separate write-settings grant, so access counts
        // as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package's write-settings access; its
                        // return is handled in onActivityResult under code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is available; otherwise a phone type of NONE
        // marks a device without a phone radio.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    private void startRefreshSpinner()
    {
        // Expands the refresh item's action view when the menu exists; otherwise progressPending
        // is set so onCreateOptionsMenu can start it later.
        boolean spinnerPending = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinnerPending = false;
        }

        progressPending = spinnerPending;
    }

    private void stopRefreshSpinner()
    {
        // Clears any pending request too, so a menu built later does not start a spinner that is
        // no longer wanted.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The first call creates the adapter with this activity as click and context listener;
        // later calls only swap in the new playlist.
        if (adapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio131547));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            // Scrolls back to the row stored by savePlaybackState, or row 0 when nothing was
            // saved.
            int firstVisibleItem = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Auto-play needs both the playlist and the service; when either is missing, the flags
        // stay set for onServiceConnected to handle.
        if (playlist != null && audioService != null)
        {
            // An explicit track wins over the default auto-play: a launch with AutoPlayTrack 2
            // while the service is stopped plays index 2, then resets the field to -1.
            if (autoPlayTrack >= 0)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(audioServicePlaylist);
                boolean isStopped = audioService.isStopped();
                boolean isPaused = audioService.isPaused();

                // Playback starts only when the service is stopped, or when it is paused on another
                // list.
                if (isStopped || (isPaused && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(audioServicePlaylist);
                boolean isStopped = audioService.isStopped();
                boolean isPaused = audioService.isPaused();

                if (isStopped || (isPaused && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }

            // Cleared whenever this block runs, even when playback did not start, so a later
            // refresh never starts it.
            autoPlayPending = false;
        }
    }

    // Brings the given playlist in line with the track and state of the audio service.
    private void syncPlaylistState(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // Without a service playlist, only setPlaylist below runs.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // A service playlist equal to the local one needs no index search. A service
                // playlist that does not match the new one is left alone, and the method returns
                // before setPlaylist.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when its item matches the service's
                    // current item; otherwise the current item is looked up in the new playlist,
                    // first as an item, then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes on the service's player state, and then the service is
                // switched to it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's play state on a
     * background thread, and returns whether any row changed. The owner field must be set before
     * execute, since every step reads through it.
     */
    final class PlayerSyncTask extends AsyncTask
    {
        Radio131547 owner;

        @Override
        protected Object doInBackground(final Object[] params)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean updateList = false;

            if (ownerPlaylist != null && owner.cacheService != null)
            {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    boolean playerActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays a different playlist, the current item is
                    // AudioItem.empty(), so no row counts as the current track.
                    AudioItem currentItem = playerActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (owner.cacheService.isKnown(url))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(url);

                                // A pinned item keeps its downloaded flag only while
                                // storageAvailable is true and its file still exists.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && owner.fileAvailable(cacheItem.fileName)))
                                    {
                                        owner.cacheService.setDownloaded(url, false);
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record in DOWNLOADED state without the downloaded flag
                                    // gets the flag when its file exists, and is reset to NONE
                                    // when it does not.
                                    if (storageAvailable && owner.fileAvailable(cacheItem.fileName))
                                    {
                                        owner.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.onItemStatusChanged(url, CacheItem.CacheState.NONE);
                                    }

                                    updateList = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED downloads are queued again only when downloadAllowed
                                // is true, and never for streams or for items that cannot be
                                // downloaded.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playerActive || !isCurrentTrack))
                                {
                                    owner.cacheService.onItemStatusChanged(url, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // live player; a current row that is neither playing nor paused is
                            // left as it is.
                            if (playerActive && isCurrentTrack)
                            {
                                CacheItem.CacheState newState;

                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                owner.cacheService.onItemStatusChanged(url, newState);
                                updateList = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flag and DOWNLOADED state are checked
                    // against the files on disk.
                    int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (owner.cacheService.isKnown(url))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(url);

                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && owner.fileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    owner.cacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageAvailable && owner.fileAvailable(cacheItem.fileName))
                                    {
                                        owner.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.onItemStatusChanged(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                updateList = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.cacheService;
            }

            // Boxed result for onPostExecute; true means some cache record changed and the list
            // needs redrawing.
            return new Boolean(updateList);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(final Object retVal)
        {
            Boolean updateList = (Boolean) retVal;

            // Redraws only when the task was not cancelled and something changed;
            // notifyDataSetChanged rebinds all rows.
            if (!isCancelled() && updateList && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The local cursor moves first, so the playlist given to the service already points at
            // the chosen track.
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter. With no adapter or no item at that index, nothing is
        // sent to the service.
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateNowPlaying write the new track's
                // title.
                trackTitleView = null;

                // If the connection has not arrived yet, the play intent is also used to bind, and
                // the title is updated when the connection arrives.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    private void updatePlayControls(boolean playing)
    {
        // Pause shows only while playing and while the service holds this playlist; otherwise play
        // shows.
        boolean showPause = playing && isPlaybackActive();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen reflects only its own
            // playback.
            if (!isPlaybackActive())
            {
                return;
            }

            if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
                intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant name and is mapped back with valueOf.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);

                switch (playerState)
                {
                    // Preparing shows the new title, the pause button and a zeroed seek bar and
                    // time, and stops any blink left from a pause.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);

                        if (blinkController != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        showCurrentTime("0:00");
                        break;

                    // updateNowPlaying restarts the one-second progress ticks when the service
                    // reports it is playing.
                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);

                        if (blinkController != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    // While paused, the time text blinks.
                    case Paused:
                        updatePlayControls(false);

                        if (blinkController != null)
                        {
                            blinkController.start();
                        }

                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        showCurrentTime("0:00");
                        updatePlayControls(false);

                        if (blinkController != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // When playback stops, the title is cleared unless it is the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPosition;

                if (seekBar != null)
                {
                    // The seek position updates the bar when it exists and always updates the time
                    // text.
                    seekPosition = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekPosition = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
                    showCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder. Text that arrives while the service
                // is stopped and the title holds a real name is blanked, keeping a stopped
                // player's title empty.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvetor.newjersey.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean samePlaylist;

            if ("com.fenvetor.newjersey.Radio131547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old local one; true when the service has no playlist.
                samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist always starts with repeat OFF and takes the stored shuffle
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio131547_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshList();
                    // The loaded list is saved back through the manager right after it is adopted.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlaybackActive())
                    {
                        AudioService.PlaybackState playerState = audioService.getState();

                        // If the service was left paused on this playlist, the time text starts
                        // blinking again.
                        if (playerState == AudioService.PlaybackState.Paused)
                        {
                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvetor.newjersey.Radio131547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no usable saved playlist exists, it is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.fenvetor.newjersey.Radio131547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio131547_PlaylistManager.getCurrentPlaylist();

                // Handled like a load, but without saving, since the expand request already asks
                // for SAVE_AFTER_EXPANDING; the refresh spinner stops either way.
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshList();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.fenvetor.newjersey.Radio131547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvetor.newjersey.Radio131547.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // The status extra is an enum constant name; only an expanding error stops the
                    // spinner, and save or load errors change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fenvetor.newjersey.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private void showCurrentTime(String time)
    {
        // The time view is looked up on first use; with no such view the text is dropped.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is kept even when no title view exists, so saved state and the receiver's
        // comparisons still see the latest text.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible; it is started for a paused
     * player and stopped on other states and in onStop.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder hands back the service through its serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            // A service already paused on this playlist starts the time blink at once.
            if (audioService != null && isPlaybackActive())
            {
                AudioService.PlaybackState playerState = audioService.getState();

                if (playerState == AudioService.PlaybackState.Paused)
                {
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this activity's playlist,
                // with auto-start off.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // When both refer to the same playlist, the activity adopts the service's
                    // instance, so the list and the player share one current index and state.
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            ((PlaylistAdapter) adapter).setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Auto-play only when the service is stopped, or paused on another playlist; it is
                // worked out after the playlist handover above.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                // Explicit track first, then the default track 0; both flags are cleared here
                // whether or not playback started.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file, then has the service merge the older per-screen file
            // into it and delete that file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio131547_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    private void updateNowPlaying()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is written only when the cached view was cleared, by playTrack, onStop
                // or a first call, so a text from a broadcast is not overwritten here.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                // A position of -1 means the service has none yet, and "0:00" is shown instead.
                if (position != -1)
                {
                    showCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    showCurrentTime("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing the pending tick first keeps one progress loop running even when
                    // this is called repeatedly.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                showCurrentTime("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the position once a second and reposts itself only while the service reports
            // playing, so the loop ends on pause or stop.
            if (audioService != null)
            {
                int position;

                if (seekBar != null)
                {
                    position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }

                    // The repost goes through the seek bar when it exists and through the time
                    // view otherwise; both post to the main thread.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    position = audioService.getPosition();

                    if (position != -1)
                    {
                        showCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        showCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void setRingtoneFromTrack(int position, int type)
    {
        String state = Environment.getExternalStorageState();

        // The sound file needs external storage in the "mounted" state, the value of
        // Environment.MEDIA_MOUNTED.
        if ("mounted".equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    // Live streams cannot become a sound; the toast names the requested kind
                    // through getRingtoneLabel.
                    if (item.type.isLiveStream())
                    {
                        String ringtoneLabel = getRingtoneLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone kind is blocked on devices without a phone radio;
                        // notification and alarm sounds still go ahead.
                        if (!hasTelephony())
                        {
                            if (type == RingtoneManager.TYPE_RINGTONE)
                            {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // The work goes to SetRingtoneService with the item, the playlist folder
                        // and the RingtoneManager type; its result comes back as a broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneLabel = getRingtoneLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneLabel(int type)
    {
        int stringId;

        // Only the three RingtoneManager types are accepted, and any other value throws; every
        // caller in this class passes one of the three.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    private static String getEventName()
    {
        // Gives "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";

        return eventName;
    }

    private void expandPlaylist()
    {
        // Requests a full rebuild: a playlist shell with the same path, id and modes is passed
        // through setCurrentPlaylist before the EXPAND intent, and the track resource arrays
        // travel as extras.
        Intent intent = new Intent("com.fenvetor.newjersey.Radio131547.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131547_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio131547/radio_playlist_515084_504518_131547";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio131547_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131547_track_files);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131547_track_titles);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131547_track_descriptions);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131547_track_types);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131547_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }
}
