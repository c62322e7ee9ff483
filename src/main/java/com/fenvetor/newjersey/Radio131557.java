/*
 * Drives a radio playlist screen. It builds a playlist from string-array resources or gets one
 * from the Radio131557_PlaylistManager service, shows it in a RecyclerView, and turns button and
 * menu actions into start-service intents for a bound AudioService. The manager reports load, save
 * and expand results through local broadcasts, which PlaylistManagerReceiver applies.
 * AudioServiceReceiver turns playback broadcasts into title, elapsed-time and button updates.
 * onStart binds the service and registers the receivers, and onStop undoes both. Context-menu
 * actions can share a track, show its info dialog, or set it as a sound after the write-settings
 * and storage permission steps.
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
 * Acts as the click listener for the control buttons. It also serves as the adapter's item-click
 * and context-menu listener, so row taps arrive in onItemClick and row menus are built by
 * onCreateTrackContextMenu.
 */
public class Radio131557 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate resolves it through AppUtils. It is used only to put the app name
     * into share text when no track description is available.
     */
    int appId = -1;
    /**
     * These two fields carry a sound request across the write-settings and storage-permission
     * round trips. The first holds the sound kind, 1 to 3, taken from the context-menu group; the
     * second holds the playlist index. Every finished, refused or cancelled request resets both to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestCode2 = -1;
    /**
     * Replaced in onStart by the value PodcastPreferences returns, so the STREAM default only
     * lasts until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be up. It is saved across recreation and
     * cleared by the dialog's OK and cancel handlers; onPrepareDialog fills the dialog only while
     * it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState only while the dialog shows, and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the info dialog's sections. For artist, album, year, stream status and
     * description, a null or empty value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read by isNewHtml: a live stream whose uri equals this value gets an empty info display and
     * no status fetch. It is restored from the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is set before the wait dialog opens and read in
     * onPrepareDialog to pick a fetch. It is cleared when results arrive, when the fetch is
     * cancelled or when the activity is destroyed, and it is saved as a parcelable so a recreated
     * activity fetches again.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, kept so that cancelling the wait dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;

	/**
	 * The list the adapter shows. It is replaced wholesale when the manager broadcasts a loaded or
	 * expanded list, and when the connected service already holds the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Whether the track resources must go through the playlist manager to be expanded, rather than
	 * being built here. It decides what onCreate, onRestart and onStop do with the list.
	 */
	private boolean playlistExpandable;
    /**
     * Armed only on a first creation that did not come from a notification. Whichever runs first
     * with both a playlist and a service consumes it: refreshAdapter or the service connection.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The menu's refresh item, or null while there is no menu or the item was removed.
     * showRefreshAction expands its action view to show progress.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the menu existed, so that onCreateOptionsMenu can
     * show the progress once refreshItem has been found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It is removed when this is false.
     */
    private boolean refreshNeeded;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

	/**
	 * Set when the bound service connects and cleared in onDestroy. Every use checks it for null,
	 * because clicks and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService;
    /**
     * Set only when cacheConnection connects. While it is null, cache actions fall back to
     * explicit intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;

    /**
     * A background cache-status check; onStop cancels it and drops the reference.
     */
    private CacheStatusTask cacheTask;
    private CacheSession cacheSession;

	private SeekBar seekBar;

    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * One Toast reused by showToast, which replaces its text for each new message.
     */
    private Toast toast = null;
    /**
     * Colors for the control icons and labels. applyToolbarTheme overwrites both fields.
     */
    private int textColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarColor;

	/**
	 * audioBinding is set when bindService is called, and audioBound when onServiceConnected runs.
	 * onStart binds only when both are false. onStop unbinds when either is set, so a bind that is
	 * still pending is undone too.
	 */
	private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * These flags gate both the context-menu items and their handlers. Only shareAllowed starts
     * true, so share is the only sound-or-share entry offered unless these change.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
    private boolean shareIconVisible = true;

    /**
     * The visibility the next blink tick applies to the elapsed-time label. Each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity, so code running on other threads can post
     * view and dialog work through it, as showTrackInfo does.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The three receivers below are created and registered in onStart, then unregistered and set
     * to null in onStop. The null checks in onStart therefore register each of them once per
     * start.
     */
    private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * The index from the launch intent's AutoPlayTrack extra, or -1 for none. It is played at most
     * once, by refreshAdapter or the service connection, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then inverts it, so two ticks make one
        // hidden-and-shown cycle. Nothing happens until setCurrentTime or the Stopped branch has
        // looked up the label.
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * An empty body with no super call, so the base class's version of this callback does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the control bar into its stub and wires the buttons. It then restores the saved
     * track-info and menu state, decides whether to auto-play, and gets a playlist, either from
     * the manager service or by building it directly from string-array resources. Finally it sets
     * the volume stream, loads the ad and applies the toolbar text color.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        final Intent parentIntent;
        LinearLayout ll;
        ViewStub stub;
        boolean gettingTrackInfo;
        Display display;
        WindowManager wm;

        // bundle may be null!
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131557_activity_title);

	    boolean fromNotification = false;

        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

	        stub.setLayoutResource(R.layout.radio_controls);
			// -1 is the no-id value, so the inflated layout's root keeps whatever id it has in its
			// own layout file.
			stub.setInflatedId(-1);
			final View v = stub.inflate();
			if (v == null) {

				stub.setVisibility(View.GONE);
			}
        }

        // These lookups are lazy, like those in updatePlayControls, so a button that has already
        // been found is not looked up again.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The adapter is attached later by refreshAdapter, once a playlist exists; until then the
        // list stays empty.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppUtils.getAppId(this);
        }

        gettingTrackInfo = false;
        // On recreation this reads back the keys that onSaveInstanceState wrote. A saved
        // pendingTrack counts as being in track-info mode, and that later forces a fresh playlist
        // load instead of accepting a day-old one.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {

                gettingTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // Passing the restored text through setTrackTitle puts the last title back on the
            // control bar before the service reconnects.
            statusText = bundle.getString("StatusText");
	        if (statusText != null)
		        setTrackTitle(statusText);

            progressPending = bundle.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        parentIntent = getIntent();

        if (parentIntent != null) {

            // AutoPlayTrack asks for a specific index to be played. fromNotification only affects
            // the default autoplay of track 0, decided just below.
            autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack", -1);
	        fromNotification = parentIntent.getBooleanExtra("fromNotification", false);

        }

        // Autoplay is armed only on a first creation that did not come from a notification. A
        // recreation, which has a bundle, leaves the current playback alone.
        autoPlayPending = false;
        if (bundle == null) {
            if (! fromNotification)
                autoPlayPending = true;
        }

        /*
            Load the playlist if possible; build it from resources otherwise.
        */
        if (Radio131557_PlaylistManager.isLoading(this)) {
            // A load is already running, and its result will arrive as a PLAYLIST_LOADED
            // broadcast. Only a fresh creation recomputes expandability here, and an expansion in
            // progress shows the refresh progress at once.
            if (bundle == null) {

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio131557_track_types,
                        R.array.Radio131557_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio131557_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        } else {

            // No load is running. Expandable resources are sent through the manager with a
            // freshness limit, while plain resources are built into a playlist here and shown
            // immediately.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131557_track_types,
                    R.array.Radio131557_track_files);
            if (playlistExpandable) {

                refreshNeeded = true;

                long l;

                if (showingTrackInfo || gettingTrackInfo) {
                    /* Force reload if we're in "track info" mode. */
                    l = 0;
                } else {
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, so a saved playlist file up to one day
                    // old is accepted.
                    l = 1000 * 60 * 60 * 24;
                }

                loadPlaylist(l);

            } else {

                // The builder gets the same path, expand mode, repeat mode and class-name id that
                // expandPlaylist uses. Only the shuffle mode comes from the saved preference.
                Playlist.PlaylistBuilder b;

                b  = new Playlist.PlaylistBuilder(this);
                b.path = "Radio131557/radio_playlist_515084_504518_131557";
                b = b.addTracks(this, R.array.Radio131557_track_files,
                        R.array.Radio131557_track_titles,
                        R.array.Radio131557_track_descriptions,
                        R.array.Radio131557_track_types);
                b.expandMode = Playlist.ExpandMode.AUTOMATIC;
                b.shuffleMode = getPlaylistMode();
                b.repeatMode = Playlist.RepeatMode.OFF;
                b.id = this.getClass().getName();

                playlist = b.build();

                refreshAdapter();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    ll = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdHelper.loadAd(this, ll);

        // The trailing applyToolbarTheme call passes 0xffffffff, which as a Java int is -1. That
        // is the value applyToolbarTheme treats as "take the toolbar theme's text color".
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        if (display != null) {

            displayRotation = display.getRotation();
        }

        // Take the text color from the toolbar theme.

        applyToolbarTheme(0xffffffff);
    }

    /**
     * Reloads the ad into the same container that onCreate used, when the base class signals a
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        LinearLayout ll;

        super.onDelayedAdLoad();

        ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ll);
    }

    /**
     * Saves the list scroll position and the playback state each time the screen leaves the
     * foreground. It also clears retainingInstance, which onRetainCustomNonConfigurationInstance
     * sets.
     */
    @Override
    protected void onPause() {

        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * On return from the stopped state, an expandable list follows the manager's last recorded
     * status. An EXPANDED list is expanded again, and a SAVED one is reloaded if it is under a day
     * old. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
	    if (playlistExpandable) {

            AdHelper.reset();

            final PlaylistStatus ps = Radio131557_PlaylistManager.readStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (ps == PlaylistStatus.SAVED) {
                    loadPlaylist(1000 * 60 * 60 * 24);
                }
            }
        }
    }

	/**
	 * Cancels any info fetch and drops the pending item and the service reference before the base
	 * class tears down.
	 */
	@Override
    protected void onDestroy() {

        if (infoTask != null) {

            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;

		super.onDestroy();
	}

    /**
     * Binds to AudioService at most once per start and registers the three local receivers. Each
     * guard depends on onStop resetting the binding flags or nulling the receiver. The final
     * updatePlaybackUi does nothing while audioService is still null.
     */
    @Override
    protected void onStart() {

        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

		if (! audioBound) {

			if (! audioBinding) {

				audioBinding = true;
				final Intent intent;

				// The START action with BIND_AUTO_CREATE creates the service if it is not running.
				// audioService is set later, in audioConnection.onServiceConnected.
				intent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this,
                        AudioService.class);
				intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		IntentFilter filter;

		// Subscribes to playback state, now-playing text, position, track change and error
		// broadcasts from the audio service.
		if (audioServiceReceiver == null) {

            filter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.newjersey.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.newjersey.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.newjersey.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
			    broadcastManager.registerReceiver(audioServiceReceiver, filter);

        }

        // Result broadcasts from SetRingtoneService, which setAsSound starts.
        if (ringtoneReceiver == null) {

            filter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }

        }

		// Results from the playlist manager for load, no-load, save, expand and error.
		if (playlistReceiver == null) {

			filter = new IntentFilter("com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

	    updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is busy, cancels the cache
     * task, stops the blinking and the progress ticks with the time label left visible, unbinds,
     * and unregisters the receivers. Cached views are forgotten so they are looked up again.
     */
    @Override
    protected void onStop() {

        super.onStop();

	    if (playlistExpandable) {
		    if (! Radio131557_PlaylistManager.isBusy(this))
			    savePlaylist();
	    }

        if (cacheTask != null) {

            cacheTask.cancel(true);
            cacheTask = null;
        }

	    if (blinker != null)
		    blinker.stop();
	    if (timeCurrentView != null) {
		    timeCurrentView.setVisibility(View.VISIBLE);
		    // Removes any progress tick queued on the time label, so no tick runs while the screen
		    // is stopped.
		    timeCurrentView.removeCallbacks(progressUpdater);
	    }

	    // Checking audioBinding as well undoes a bind that was requested but has not connected
	    // yet; both flags are reset for the next onStart.
	    if (audioBound || audioBinding) {

		    unbindService(audioConnection);
		    audioBound = false;
            audioBinding = false;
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

	    // Nulling the title view makes updatePlaybackUi reload the title from the service on the
	    // next start, because it sets the title only while trackTitleView is null.
	    trackTitleView = null;
	    seekBar = null;
	    hideRefreshAction();
    }

    /**
     * Inflates the list menu, then either pins the share item with its icon or removes it. The
     * refresh item is kept only when refreshNeeded is set, and a progress request made before the
     * menu existed is replayed through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuItem item;
	    final MenuInflater inflater = getMenuInflater();

	    inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Fix up the share icon...

        if (shareIconVisible) {

            item = menu.findItem(R.id.share);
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

            if (progressPending)
                showRefreshAction();

        } else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * handled starts true. Cases that must also reach the base class set it to false, and the
     * result then comes from super. Both shuffle items are applied here and still passed to super.
     */
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		String string;
        boolean handled;

        handled = true;

		switch (id) {
			// With a service track, the text is the now-playing line, unless it is empty or the
			// no-track text, plus the item's uri if shareable. Otherwise the shown list's current
			// item is described. An empty result falls back to "listening to" with the app name.
			case R.id.share:
                string = "";

				if (audioService != null && audioService.hasCurrentTrack()) {

                    final String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        ! nowPlaying.equals(getString(R.string.no_track))) {

                        string = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem current = audioService.getCurrentItem();
                    if (current != null) {

                        if (current.isShareable()) {

                            if (string.length() > 0)
                                string = string + " ";
                            string = string + current.uri;
                        }
                    }
                } else {

					// Without a service track, the shown list's current item is described; a
					// current index of -1 leaves the text empty.
					if (playlist != null) {
						int idx = playlist.getCurrentIndex();

						if (idx != -1) {

							final AudioItem ai = playlist.getCurrentItem();

							string = describeTrack(ai);
						}
					}
				}

                if (string.length() == 0)
                    string = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appId));

                {
                    Intent i;

                    i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");

                    i.putExtra(Intent.EXTRA_TEXT, string);
                    startActivity(i);
                }
				break;
            // No jump is done here; the item only shows the no-current-track message.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
			case R.id.stop:

				if (audioService != null) {

					final Intent stopIntent;

					stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;

			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:

				// The three repeat items need a playlist. Without one they go to the base class.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
                    handled = false;
	            break;

			case R.id.repeat_mode_all:

				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
                    handled = false;
	            break;

			case R.id.repeat_mode_single:

				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
                    handled = false;
	            break;

            // Saves scroll and playback state, then asks the manager to expand the resources
            // again. That shows the refresh progress until the result broadcast arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;


			default:
				handled = false;
		}

		if (! handled) {
			boolean action;

			action = super.onOptionsItemSelected(item);
			if (action)
				return (true);
			else
				return (false);
		}

		return (true);
	}

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Returning from the "modify system settings" screen.
        if (requestCode == 50) {

            // If write-settings access was granted on that screen and a request is pending, the
            // sound flow resumes with the saved kind and index. Without the grant, the pending
            // request is dropped.
            if (canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingRequestCode2 != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestCode2);
            } else {

                pendingRequestCode = -1;
                pendingRequestCode2 = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Routes control-bar clicks. Play hands the shown playlist to the service and starts it at the
     * list's current index, or 0 with no list. Pause and stop go straight to the service. Previous
     * and next use the service only when it is playing this same list.
     */
    @Override
    public void onClick(final View v)
    {

        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {

	            if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

		            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);

		            startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {

	            if (audioService != null) {

		            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            startService(intent);
                }

            } else if (id == R.id.stop) {

	            if (audioService != null) {

		            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
                }

            } else if (id == R.id.prev) {

                // When the service is unbound or on another list, previous and next only move this
                // list's cursor and redraw the rows, so a later play starts from there.
                if (isPlayingCurrentPlaylist()) {

	                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {

                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

	        } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {

	                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {

                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

				// The toggle follows getPlaylistMode, which is the saved preference first, and
				// always writes the opposite mode back with a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {

				// Cycles the saved repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
				// for each step.
				final Playlist.RepeatMode rm = getRepeatModeDefault();

                switch (rm) {
                    case OFF:
		                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
			                getString(R.string.repeating_current_song));
                        break;

				    case ONE_TRACK:
		                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
			                getString(R.string.repeating_all_songs));
                        break;

				    case ALL_TRACKS:
		                setRepeatMode(Playlist.RepeatMode.OFF,
			                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
			}
        }
    }

    /**
     * Builds the per-track menu. The group id tells the actions apart and the item id carries the
     * playlist position, which onContextItemSelected reads back. An invalid position, or no
     * playlist, leaves the menu empty. Groups used here: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu,
                                       final int position) {

        final AudioItem ai;

        if (playlist != null) {

            if (playlist.isValidIndex(position)) {

	            ai = playlist.getItem(position);

                if (ai != null) {

                    menu.setHeaderTitle(ai.title);
	                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // Filter items that can't work in this device...

                if (ringtoneAllowed) {

                    // The ringtone entry also needs a phone. isCellularPhone returns true when no
                    // TelephonyManager is found as well.
                    if (isCellularPhone())
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {

                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {

                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {

                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reads the playlist position from the item id and the action from the group id. An item id of
     * -1 and unknown groups go to the base class. Each handled group returns true even when its
     * guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id;
        final int group;

        id = item.getItemId();
        if (id == -1) {
            return (super.onContextItemSelected(item));
        }

        group = item.getGroupId();

        Intent intent;
        Intent service;
        String string;

        intent = null;

        switch (group) {
            // Groups 1 to 3 share one pattern. When system settings are writable the request goes
            // straight to setRingtoneWithPermission; otherwise the user is first asked to grant
            // write-settings access, with the kind and index kept in the pending fields.
            case 1:

                if (ringtoneAllowed) {

                    if (canWriteSettings())
                        setRingtoneWithPermission(1, id);
                    else
	                    requestWriteSettingsPermission(1, id);
                }

                break;

            case 2:

                if (notificationAllowed) {

                    if (canWriteSettings())
                        setRingtoneWithPermission(2, id);
                    else
		                requestWriteSettingsPermission(2, id);
                }
                break;

            case 3:

                if (alarmAllowed) {

                    if (canWriteSettings())
                        setRingtoneWithPermission(3, id);
                    else
	                    requestWriteSettingsPermission(3, id);
                }
                break;

            // Share builds the text with describeTrack, falling back to the app name, and sends it
            // through an ACTION_SEND chooser. A missing playlist or item only shows a message.
            case 4:

                if (shareAllowed) {
                    if (playlist != null) {
                        final AudioItem ai;

                        ai = playlist.getItem(id);

                        if (ai != null) {
                            string = describeTrack(ai);

                            if (string.length() == 0)
                                string = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, string);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and opens the wait dialog. onPrepareDialog then starts the info
            // fetch that matches the item.
            case 6: {

                if (playlist != null) {
                    final AudioItem ai;

                    ai = playlist.getItem(id);
                    if (ai != null) {

                        ai.type.isLiveStream();

                        pendingTrack = ai;
                        showDialog(PLEASE_WAIT_DIALOG_ID);
                    }
                }

            } break;

            // Download then play, only for downloadable items that are not live streams. A play
            // intent for this index, playlist id, manager prefix and title is wrapped in a
            // PendingIntent and handed to the cache service along with the download request.
            case 11:

                if (playlist != null) {

                    final AudioItem ai;

	                ai = playlist.getItem(id);
                    if ((ai != null) && ai.isDownloadable()) {

                        if (! ai.type.isLiveStream()) {
                            final String title;
                            final Playlist currentPlaylist;
                            final int requestCode;
                            final Intent playIntent;
                            PendingIntent pi;

                            // requestCode is taken before the inner PendingIntent asks for its
                            // own, so the two PendingIntents are created with different request
                            // codes.
                            requestCode = RequestCodes.next();
                            currentPlaylist = playlist;
                            title = ai.title;

                            playIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null)
                                playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", currentPlaylist.id);

                            playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio131557_PlaylistManager.getActionPrefix());

                            if ((title != null) && (! title.isEmpty()))
                                playIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", title);

                            // The play intent also carries a PendingIntent that asks the manager
                            // to load the saved playlist file.
                            pi = PendingIntent.getService(this, RequestCodes.next(),
                                    Radio131557_PlaylistManager.createLoadIntent(this,
                                    "Radio131557_playlist.json"), 0);

                            playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT", pi);

                            pi = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pi != null) {

                                // Download the track, then play it.

                                if (audioCacheService != null)
                                    audioCacheService.download(ai.uri, false, true, pi);
                                else {
                                    service = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    service.putExtra("com.fenvetor.newjersey.extra.FROM_URI", ai.uri);
                                    service.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
                                    service.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", pi);
                                    startService(service);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay. It uses the bound cache service if there is one,
            // otherwise an explicit DOWNLOAD intent.
            case 12:

                if (playlist != null) {

                    final AudioItem ai;

	                ai = playlist.getItem(id);
                    if ((ai != null) && ai.isDownloadable()) {

                        if (! ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(ai.uri);
                            } else {
                                service = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                service.putExtra("com.fenvetor.newjersey.extra.FROM_URI", ai.uri);
                                service.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it this case does nothing.
            case 13:

                if (playlist != null) {
                    if (audioCacheService != null) {
                        final AudioItem ai;

        	            ai = playlist.getItem(id);

                        if (ai != null)
                            audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;

            // Both groups start playback at the chosen index through playTrack.
            case 14:
            case 15:

                playTrack(id);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, like stop below, is sent only when the service holds this same list and the
            // chosen index is its current track; any other row is ignored.
            case 16:

                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;

            case 17:

                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;

            // Resets a track's saved progress to 0, stopping playback first if it is the service's
            // current track on this list. A redraw returns true early; with no adapter, the final
            // return true is reached anyway.
            case 18:

                if (audioService != null && playlist != null) {
                    boolean changed;

                    changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(id), 0);

                        changed = true;

                    } else {

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return (true);
                        }
                    }
                }
                break;

            // Deletes the cached copy, through the bound cache service when present and otherwise
            // with a DELETE intent.
            case 19:

                if (playlist != null) {
                    final AudioItem ai;

	                ai = playlist.getItem(id);

                    if (ai != null) {

                        if (audioCacheService != null)
                            audioCacheService.deleteCached(ai.uri);
                        else {

                            service = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.fenvetor.newjersey.extra.FROM_URI", ai.uri);
                            startService(service);
                        }
                    }
                }

                break;

            default:
                return (super.onContextItemSelected(item));
        }

        return (true);
    }

    /**
     * Request codes 1 to 3 are the sound kinds that setRingtoneWithPermission passed to
     * requestPermissions. A grant sets the stored index as ringtone (1), notification (2) or alarm
     * (4). A denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestCode2, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestCode2, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestCode2, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including the ones passed to super.
        pendingRequestCode = -1;
        pendingRequestCode2 = -1;
    }

    /**
     * Writes the keys that onCreate reads back. pendingTrack is stored only when a fetch is
     * pending.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {

        super.onSaveInstanceState(bundle);

        if (pendingTrack != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrack);

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured from the live scroll view only while the dialog shows;
        // otherwise no offset is written, and onCreate reads the default 0.
        if (showingTrackInfo) {

            View view;

            if (trackInfoView != null) {
                view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);

        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {

        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks that an instance is being retained across a configuration change before delegating;
     * onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public String[] getParentClassNamesArray() {

        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable() {

        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {

        return (true);
    }

    /**
     * A swatch color of -1 leaves the control bar background alone. The text color is applied in
     * either case, and -1 there again means the theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(final int rgb, final int textRgb) {

        if (rgb != -1) {

            toolbarColor = rgb;

	        final LinearLayout music_controls_container =
			       (LinearLayout) findViewById(R.id.music_controls);
	        if (music_controls_container != null)
		        music_controls_container.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textRgb);
    }

    /**
     * A textRgb of -1 takes the color from the toolbar theme; with no toolbar theme set, textColor
     * keeps its previous value. The play, pause and stop icons are tinted with SRC_IN, which keeps
     * each icon's shape and replaces its color, and both labels get the same color.
     */
    private void applyToolbarTheme(int textRgb) {
        ImageView iv;
        TextView tv;
        int theme_id;

        // -1 means: take the text color from the toolbar theme.

        if (textRgb == -1) {
            theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme_id != 0) {
                textRgb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_id));
                textColor = textRgb;
            }
        } else
            textColor = textRgb;

        toolbarTextColor = textColor;

        // toolbarTextColor becomes the theme's tint of textColor when a toolbar theme exists, and
        // textColor itself otherwise.
        theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme_id), textColor);
        }

	    iv = (ImageView) findViewById(R.id.play);
	    if (iv != null)
		    iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

	    iv = (ImageView) findViewById(R.id.pause);
	    if (iv != null)
		    iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

	    tv = (TextView) findViewById(R.id.track_title);
	    if (tv != null)
		    tv.setTextColor(textColor);

	    tv = (TextView) findViewById(R.id.time_current);
	    if (tv != null)
		    tv.setTextColor(textColor);

	    iv = (ImageView) findViewById(R.id.stop);
	    if (iv != null)
		    iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Only 1, 2 and 4 are accepted, and any other value throws. Callers therefore pass the mapped
     * sound type: menu group 3 becomes 4 before it gets here.
     */
    private String soundTypeName(final int type) {

	    switch (type) {

		    case 1: /* ringtone */
			    return (getString(R.string.ringtone));
		    case 2: /* notification sound */
			    return (getString(R.string.notification_sound));
		    case 4: /* alarm sound */
			    return (getString(R.string.alarm_sound));
		    default:
			    throw new IllegalArgumentException("Invalid type: " + type);
	    }
    }

    /**
     * "Radio".toLowerCase() gives "radio", so the result is "radio_event".
     */
    private static String analyticsEventName() {

        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Looks the label up lazily. This is also where the label used by the blink timer and
     * progressUpdater is first found.
     */
    private void setCurrentTime(final String stringValue) {

        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null) {
            timeCurrentView.setText(stringValue);
        }
    }

    /** Plays the track at the given position of this activity's playlist. */

    private void playTrack(final int selectedTrack) {
        // The position indexes both the playlist and the adapter, so both must hold the same list.
        final Intent i;
        AudioItem item;
        PlaylistAdapter adapter;

        if (playlist != null) {

            // The cursor moves even if the service is not bound, so the selection is remembered
            // for a later play.
            playlist.setCurrentIndex(selectedTrack);
        }

        // The item comes from the adapter. A missing adapter or item stops here, with only the
        // cursor moved.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ?
            (AudioItem) adapter.getItem(selectedTrack) :
            null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", selectedTrack);
            startService(i);

            // Clearing the cached view makes updatePlaybackUi take the new title from the service.
            trackTitleView = null;

            // If the binding was lost, the same play intent is used to bind again;
            // onServiceConnected then refreshes the controls, so the update below is skipped.
            if (! audioBound) {

                audioBinding = true;

                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Negative positions are ignored, for example a row the adapter can no longer place.
     */
    @Override
    public void onItemClick(final int position) {

        if (position >= 0) {

            playTrack(position);

            analyticsEventName();
            getActivityTitleForAnalytics();

        }
    }

    /**
     * Uses the saved PLAYLIST_MODE preference first, then the shown list's mode, then the
     * service's mode, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode sm;

        sm = null;
        final String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            sm = Playlist.ShuffleMode.valueOf(savedMode);

        if (sm == null) {

            if (playlist != null)
                return (playlist.shuffleMode);
            if (audioService != null)
                return (audioService.getShuffleMode());
            sm = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (sm);
    }

    /**
     * Expands the refresh item's action view to show progress. Without the menu yet, the request
     * is parked in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            progressPending = false;

        } else {

            progressPending = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and always clears any parked request.
     */
    private void hideRefreshAction() {

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Private preferences shared under one fixed name, holding the saved repeat and shuffle modes.
     */
    private SharedPreferences getPlayerPrefs() {

        return (getSharedPreferences("com.fenvetor.newjersey.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * True when the telephony service is missing, or when it reports any phone type other than
     * none.
     */
    private boolean isCellularPhone() {
        final TelephonyManager tm;

        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Applies the playlist manager's results to this screen: it takes the new list, keeps the
     * user's modes, syncs the service and redraws.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action;
            PlaylistStatus status;
            String statusString;

            action = intent.getAction();

	        // wasPlaying is computed before the list is replaced. It is true when the service has
	        // no list at all or holds the same list as the one shown.
	        if ("com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final Playlist incoming;

		        boolean wasPlaying = (audioService != null) &&
				        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // The saved repeat and shuffle modes are read before the swap and reapplied to the
                // incoming list, so the loaded list carries the user's current choices. A null
                // incoming list ends handling with nothing changed.
                Playlist.RepeatMode rm = getRepeatModeDefault();
                Playlist.ShuffleMode sm = getPlaylistMode();

                incoming = Radio131557_PlaylistManager.getCurrentPlaylist();
                if (incoming == null)
                    return;

                playlist = incoming;
                playlist.repeatMode = rm;
                playlist.shuffleMode = sm;

                // The service is synced before the adapter redraws, and the list is then saved
                // back through the manager.
                Radio131557.this.performSynch(incoming);

                refreshAdapter();
                savePlaylist();

		        if (wasPlaying) {
			        audioService.setPlaylist(playlist);
			        audioService.playerType = 3;
		        }

		        updatePlaybackUi();

		        // A paused track on this list resumes the elapsed-time blinking after the reload.
		        if (audioService != null && isPlayingCurrentPlaylist() &&
				        audioService.getState() == AudioService.PlaybackState.Paused) {

			        if (blinker != null)
				        blinker.start();
		        }

            } else if ("com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved list, so the list is rebuilt from the resources through the
                // manager.
                expandPlaylist();

            } else if ("com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a load, except nothing is saved here, because expandPlaylist
                // already asked the manager to save after expanding. The refresh progress is
                // hidden even when no list came back.
                final Playlist expanded;

		        boolean wasPlaying = (audioService != null) &&
				        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode rm = getRepeatModeDefault();
		        Playlist.ShuffleMode sm = getPlaylistMode();

                expanded =
                    Radio131557_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {

                    playlist = expanded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    Radio131557.this.performSynch(expanded);

                    refreshAdapter();
		            if (wasPlaying) {
			            audioService.setPlaylist(playlist);
			            audioService.playerType = 3;
		            }
                }

                hideRefreshAction();

            } else if ("com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                /* already saved */

            } else if ("com.fenvetor.newjersey.Radio131557.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra names a PlaylistStatus constant. Only an expansion error needs
                // UI work here: hiding the refresh progress.
                statusString = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
	            if (statusString != null) {

		            status = PlaylistStatus.valueOf(statusString);
		            switch (status) {

			            case ERROR_EXPANDING:

				            hideRefreshAction();
				            break;

			            case ERROR_SAVING:
				            break;

			            case ERROR_LOADING:
				            break;

			            default:
				            break;
		            }
	            }
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, carrying over
     * the current track position when the service plays the same list.
     */
    private void performSynch(final Playlist incoming) {
        AudioItem current;
        int index;

        // Nothing is synced without a bound service or an incoming list.
        if (audioService == null || incoming == null)
            return ;

        Playlist queue = audioService.getPlaylist();

        // If the service's list differs from the one shown, the incoming list is used only when it
        // is the same playlist as the service's. Its position is then carried over from what the
        // service plays.
        if (queue != null) {
	        Playlist.prepare();
            if (!queue.isEqualTo(playlist)) {

                if (!queue.isSameAs(incoming))
                    return;

                // The service list's own index is kept when its item matches what the service
                // plays. Otherwise the playing item is searched for in the incoming list, first as
                // an item and then by uri. For example, if the service plays an item that now sits
                // at position 5, the cursor moves to 5.
                index = queue.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(queue.getItem(index),
                        audioService.getCurrentItem())) {

                    current = audioService.getCurrentItem();
                    if (current != null) {

                        index = incoming.indexOf(current);
                        if (index == -1)
                            index = incoming.indexOfUri(current.uri);
                    } else
                        index = -1;
                }

                // An index of -1, where the item was not found, leaves the incoming list's cursor
                // where it was.
                if (incoming.isValidIndex(index))
                    incoming.setCurrentIndex(index);
            }

            // The incoming list takes on the service's playback state so rows can show it.
            incoming.playerState = audioService.getState();
        }
	    // With no list in the service, the incoming list is simply handed over.
	    audioService.setPlaylist(incoming);
	    audioService.playerType = 3;
    }

    /**
     * Uses the saved REPEAT_MODE preference first, then the shown list's mode, then OFF.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {

        final String savedMode = getPlayerPrefs().getString("REPEAT_MODE", null);
        if (savedMode != null)
            return (Playlist.RepeatMode.valueOf(savedMode));
        if (playlist != null && playlist.repeatMode != null)
            return (playlist.repeatMode);
        return (Playlist.RepeatMode.OFF);
    }

    /**
     * Applies the mode to the service and to the shown list, then saves its name. A toast appears
     * only for non-empty text; the menu callers pass null.
     */
    private void setRepeatMode(final Playlist.RepeatMode rm, final String toast) {

        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }

        if (playlist != null) {
            playlist.repeatMode = rm;
        }

        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {

            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {

                // commit writes synchronously, so the next getRepeatModeDefault sees the new
                // value.
                ed.putString("REPEAT_MODE", rm.name());
                ed.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {

	        showToast(toast);
        }
    }

    /**
     * Sets the mode on the shown list and separately on the service's list, because the two may be
     * different objects, then saves its name for getPlaylistMode.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, final String toast) {
        final Playlist servicePlaylist;

        if (playlist != null) {

            playlist.shuffleMode = order;
        }

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        // The service's list is updated only when the service is bound and has a list.
        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = order;
        }

        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {

            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {

                ed.putString("PLAYLIST_MODE", order.name());
                ed.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {

            showToast(toast);
        }
    }

    /**
     * Ignores null and empty messages. Otherwise it creates the shared toast once and reuses it.
     */
    private final void showToast(final String message) {

        if ((message != null) && (message.length() > 0)) {

            // The toast is created with empty text, and the message is then set on every call.
            if (toast == null) {

                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Publishes the shown list through setCurrentPlaylist before starting the SAVE action, with
     * the fixed file name.
     */
    private void savePlaylist() {

        final Intent intent;

		intent = new Intent("com.fenvetor.newjersey.Radio131557.PlaylistManager.action.SAVE", null, this, Radio131557_PlaylistManager.class);
        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131557_playlist.json");

	    Radio131557_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
    }

	/**
	 * The age limit is passed to the manager. Callers pass 0 to force a reload, or one day.
	 */
	private void loadPlaylist(final long max_age_millisecs) {
        final Intent intent;

		intent = new Intent("com.fenvetor.newjersey.Radio131557.PlaylistManager.action.LOAD", null, this, Radio131557_PlaylistManager.class);
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131557_playlist.json");
		intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
		startService(intent);
	}

    /**
     * Seeds the manager with a builder list that has this screen's path, modes and id but no
     * tracks added. It then sends the resource ids for files, titles, descriptions and types and
     * asks for the result to be saved.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.fenvetor.newjersey.Radio131557.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131557_PlaylistManager.class);

        Playlist.PlaylistBuilder b;

        b = new Playlist.PlaylistBuilder(this);
        b.path = "Radio131557/radio_playlist_515084_504518_131557";
        b.expandMode = Playlist.ExpandMode.AUTOMATIC;
        b.shuffleMode = getPlaylistMode();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.id = this.getClass().getName();

        Radio131557_PlaylistManager.setCurrentPlaylist(b.build());

        intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio131557_track_files);

	    intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Radio131557_track_titles);

	    intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Radio131557_track_descriptions);

	    intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Radio131557_track_types);

	    intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131557_playlist.json");
	    intent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);

        // The progress stays visible until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status
        // hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, then scrolls to the row
     * that savePlaybackState stored. With both a list and a service, it runs the one pending
     * autoplay: the explicit index first, else track 0 when autoPlayPending is set.
     */
    private void refreshAdapter() {

        if (recyclerView == null)
            return ;

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio131557));

        } else {
            PlaylistAdapter adapter;

            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            // Defaults to row 0 when nothing was stored.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Playback starts only if the service is stopped, or paused on another list, so a track
        // from this list that is playing or paused is never restarted.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

				boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !wasPlaying)) {

                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay requested, it returns early and leaves the flag unchanged.
                if (! autoPlayPending)
                    return;
	            boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !wasPlaying)) {

                    playTrack(0);
                }
            }

            // Cleared after either branch, so autoplay is attempted at most once.
            autoPlayPending = false;
        }
    }

    /**
     * Saves the first fully visible row as listIndex, plus the list's player state name and
     * current index, in this activity's private preferences. Nothing is saved without a layout
     * manager.
     */
    private void savePlaybackState() {

        int pos = 0;
        SharedPreferences prefs;

        if (layoutManager != null) {

            // When no row is fully visible, NO_POSITION is stored as 0.
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor ed =
                    prefs.edit();

                if (ed != null) {

                    ed.putInt("listIndex", pos);

                    if (playlist != null) {
                        ed.putString("playerState",
                                playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
	}

	/**
	 * True when the service is bound and holds the same playlist as the one shown. Many paths use
	 * this to decide whether an action goes to the service or only to the local list.
	 */
	private boolean isPlayingCurrentPlaylist() {

		return ((audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

    /**
     * True only with a bound cache service and a non-empty path whose file, resolved by the
     * service, exists.
     */
    private boolean isCachedFilePresent(final String path) {

        return ((audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getCachePath(path)).exists());
    }

    /**
     * Turns audio service broadcasts into title, time, button and row updates for this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action;
            String stringValue;
	        AudioService.PlaybackState playbackState;

            action = intent.getAction();
            // Every broadcast is ignored while the service is unbound or playing another list.
            if (! isPlayingCurrentPlaylist())
		        return;

	        // The STATE extra must be the name of a PlaybackState constant, because valueOf is
	        // applied to it directly.
	        if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action)) {

                stringValue = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
                intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);

		        playbackState = AudioService.PlaybackState.valueOf(stringValue);
		        switch (playbackState) {

                    // A track is starting: the title comes from the service, the pause button
                    // shows, blinking stops, and the bar and time reset to 0:00.
                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayControls(true);

                        if (blinker != null && timeCurrentView != null) {

                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Resets the bar and time and shows play. The title is blanked unless it
                    // already reads the no-track text.
                    case Stopped:

		                if (seekBar == null)
			                seekBar = (SeekBar) findViewById(R.id.seekbar);

		                if (seekBar != null)
			                seekBar.setProgress(0);
		                setCurrentTime("0:00");

			            updatePlayControls(false);

                        if (blinker != null && timeCurrentView != null) {

                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

						// With statusText null the title is left as it is.
						if (statusText != null) {

                            if (! statusText.equals(getString(R.string.no_track))) {

                                setTrackTitle("");
                            }
						}

                        break;

                    // Refreshes the title, time and progress ticks, and stops any blinking left
                    // over from a pause.
                    case Playing:

			            updatePlaybackUi();

			            updatePlayControls(true);

                        if (blinker != null && timeCurrentView != null) {

                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Shows play and starts blinking the elapsed time until playback resumes or
                    // stops.
                    case Paused:

			            updatePlayControls(false);
                        if (blinker != null)
				            blinker.start();
                        break;

                    default:
                        break;
		        }

                // Rows are redrawn after every state change so they can show the new state.
                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action)) {

                // The SEEK_POSITION extra drives the bar when it exists and the time label in
                // either case; a missing extra reads as 0.
                if (seekBar != null) {

	                final int position =
	                    intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);

		            seekBar.setProgress(position);
		            setCurrentTime(TimeFormatter.format(position));
                }
                else {

                    final int position =
                        intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);

		            setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty or missing text becomes the no-track string. Non-empty text while the
                // service is stopped is blanked, unless the title already reads the no-track text.
                stringValue = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");

				if (stringValue == null || stringValue.length() == 0) {

					stringValue = getString(R.string.no_track);

				} else {

					// With statusText null the incoming text is shown as it is.
					if (audioService != null && audioService.getState() ==
							AudioService.PlaybackState.Stopped) {

						if (statusText != null) {

							if (! statusText.equals(getString(R.string.no_track))) {

								stringValue = "";
							}
						}
					}
				}

		        setTrackTitle(stringValue);

            } else if ("com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenvetor.newjersey.broadcast.ERROR".equals(action)) {

                // An error message replaces the title; a missing message changes nothing.
                stringValue = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
                if (stringValue != null) {

                    setTrackTitle(stringValue);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /** Connection to the audio service. */

    private ServiceConnection audioConnection = new ServiceConnection() {

        // The binder is a ServiceBinder whose serviceReference yields the service. From here on
        // audioService can be used and the controls are refreshed.
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder) {

            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

	        updatePlaybackUi();

	        if (audioService != null && isPlayingCurrentPlaylist() &&
			        audioService.getState() == AudioService.PlaybackState.Paused) {

		        if (blinker != null)
			        blinker.start();
	        }

	        // Reconciles the lists. A non-empty service list that is the same playlist replaces
	        // the shown one, keeping the service's position and state. A missing or empty service
	        // list receives the shown one.
	        if (playlist != null && audioService != null) {
		        Playlist incoming = audioService.getPlaylist();

		        if (incoming != null && incoming.size() != 0) {

			        if (playlist.isSameAs(incoming)) {

				        playlist = incoming;
				        audioService.playerType = 3;
				        audioService.setAutoStart(false);
				        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				        if (adapter != null)
						        adapter.setPlaylist(incoming);
			        }

		        } else {

			        audioService.setPlaylist(playlist);

			        audioService.playerType = 3;
			        audioService.setAutoStart(false);
		        }

		        // An explicit AutoPlayTrack from the launch intent wins over the default autoplay
		        // of track 0. Both flags are cleared so each runs at most once.
		        // As in refreshAdapter, autoplay starts only when the service is stopped, or paused
		        // on a different list.
		        final boolean idle = audioService.isStopped() ||
				        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
		        if (autoPlayTrack >= 0) {

			        if (idle)
				        playTrack(autoPlayTrack);
			        autoPlayTrack = -1;
                    autoPlayPending = false;
		        } else if (autoPlayPending) {

			        if (idle)
				        playTrack(0);
                    autoPlayPending = false;
		        }
	        }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {

            audioBound = false;
        }
    };

    /** Connection to the audio cache service. */

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at the shared cache file and folds this screen's own cache file
        // into it.
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio131557_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {

            audioCacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * True for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewHtml(final String html) {

        return ((html != null) && (! html.equals(lastBadHtml)));
    }

    /**
     * Called with a fetch result. It clears the fetch state at once, then uses the main handler to
     * close the wait dialog, fill the info fields and open the info dialog.
     */
    void showTrackInfo(final AudioItem item,
                       final StreamInfo info) {

        infoTask = null;
	    pendingTrack = null;
        if (mainHandler != null) {

            mainHandler.post(new Runnable() {
                public final void run() {
                    String separator;
                    String excerpt;

                    removeDialog(PLEASE_WAIT_DIALOG_ID);

                    // An info object that is the StreamInfo.empty() instance, compared by
                    // reference, counts as no stream data; the title is then the item's title
                    // alone.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        // No Shoutcast information

                        trackInfoTitle = item.title;
                        excerpt = "";

                    } else {

                        // With a song title, the title becomes the item title, two line separators
                        // and the song title, so it spans three lines with a blank line in the
                        // middle.
                        separator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                            excerpt = item.title + separator + separator + info.getSongTitle();
                        else
                            excerpt = item.title;

                        trackInfoTitle = excerpt;
                        // A nonzero status chooses the online text. Current and unique listeners,
                        // peak, maximum and bitrate lines follow, each after a line separator.
                        excerpt = getString(info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline);

                        excerpt = excerpt + separator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);

                        excerpt = excerpt + separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners);

                        excerpt = excerpt + separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners);

                        excerpt = excerpt + separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden for these items.
                    trackInfoShoutcast = excerpt;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialogs managed by the activity: each is created once per id and reused until removeDialog;
     * onPrepareDialog fills the content every time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        dialog = null;
        final LayoutInflater inflater;
        ProgressDialog pd;

        switch (id) {

            case TRACK_INFO_DIALOG_ID:

	            inflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

		                public void onClick(final DialogInterface dialog, final int which) {
			                showingTrackInfo = false;
		                }
	                })
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {

		                public void onCancel(final DialogInterface dialog) {
			                showingTrackInfo = false;
		                }
	                });

	            dialog = builder.create();

                break;
            case PLEASE_WAIT_DIALOG_ID:

                // Cancelling the wait dialog stops the running fetch and forgets the pending item.
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public final void onCancel(final DialogInterface d) {

                        if (infoTask != null) {

                            infoTask.cancel(true);
                            infoTask = null;
	                        pendingTrack = null;
                            removeDialog(PLEASE_WAIT_DIALOG_ID);
                        }
                    }
                });

                dialog = pd;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return (dialog);
    }

    /**
     * For the info dialog it fills the title, falling back to the no-title text, and each optional
     * section. For the wait dialog it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case TRACK_INFO_DIALOG_ID:

	            // Sections show only while showingTrackInfo is set and the view exists. Each
	            // section's heading, divider and text show together or hide together.
	            if (showingTrackInfo && trackInfoView != null) {

	                TextView tv;
	                View view;
	                View line;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {

                        tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))  ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }

		            view = trackInfoView.findViewById(R.id.artist_heading);
		            line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {

                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

		            view = trackInfoView.findViewById(R.id.album_heading);
		            line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {

                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

		            view = trackInfoView.findViewById(R.id.year_heading);
		            line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {

                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

		            view = trackInfoView.findViewById(R.id.shoutcast_heading);
		            line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {

                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

		            view = trackInfoView.findViewById(R.id.description_heading);
		            line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (tv != null) {

                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
	                        // The scroll is posted so it runs after layout, when the text's height
	                        // is known. The method returns here, after the last section.
	                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	                        if (scrollView != null) {

		                        scrollView.post(new Runnable() {
									                        public void run() {
										                        scrollView.scrollTo(0, trackInfoScrollY);
									                        }
		                        });
                            }

                            return;
                        }
                    } else {

                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
            break;
            case PLEASE_WAIT_DIALOG_ID: {
	            // Live streams get a status fetch on their uri unless it matches lastBadHtml.
	            // Assets are read from the playlist folder, and anything else gets a metadata
	            // fetch. Each path stores its task in infoTask so the dialog's cancel can stop it.
	            final AudioItem item = pendingTrack;
	            if (item != null) {

					// A live stream whose uri matches lastBadHtml is shown at once with empty
					// stream info.
					if (item.type.isLiveStream()) {

						// Fetch the stream's status unless its page failed before.

						if (isNewHtml(item.uri)) {

							pendingTrack = item;

							final StreamInfoTask streamTask = new StreamInfoTask(new Radio131557$15(this, item));

							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
							return;
						}

						showTrackInfo(item, StreamInfo.empty());
						return;
					}

					pendingTrack = item;

					final TrackInfoListener listener = new Radio131557$16(this, item);

					// Assets are opened through the asset manager and read as a file descriptor.
					if (item.isAsset()) {

						final AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;

						try {
							final String uri = item.uri;
							// Folder "music" with uri "a.mp3" gives "music/a.mp3". A null or empty
							// folder leaves "a.mp3" as it is.
							final String folder = (playlist != null) ? playlist.folder : null;
							final String path = (folder != null && !"".equals(folder)) ?
									folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							// A missing asset clears the pending state, then shows the track's
							// title and description.
							e.printStackTrace();

							infoTask = null;
							pendingTrack = null;
							if (mainHandler != null) {

								mainHandler.post(new Radio131557$17(this, item));
							}

							return;
						}
					}

					// Items that are neither live nor assets get a metadata fetch on their uri.
					final MetadataTask metadataTask = new MetadataTask(listener);
					infoTask = metadataTask;
					metadataTask.execute(new String[]{item.uri});
					return;
	            }

	            // With no pending track, the wait dialog is dismissed and the user is told.
	            if (mainHandler != null) {

		            mainHandler.post(new Radio131557$18(this));
	            }
            }
                break;
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a phone is present for ringtones. Each failure shows a
     * message and stops. Otherwise SetRingtoneService receives the item, its folder and the type
     * 1, 2 or 4.
     */
    private void setAsSound(final int itemId, final int type) {

        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem ai;

	    ai = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
        if (ai == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;
        }

        if (ai.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();

            return;
        }

        // Only the ringtone type needs a phone; notification and alarm sounds pass this check.
        if ((! isCellularPhone()) &&
            (type == 1)) {

            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
        }

        final Intent intent;

        // Results come back as RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver
        // receives.
        intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", ai);
		intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
    }

    /**
     * Records the pending request and explains it in a yes/no dialog. Yes opens the system screen
     * for managing write-settings access for this package.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {

		pendingRequestCode = requestCode;
		pendingRequestCode2 = itemId;

	    showConfirmDialog(getString(R.string.write_settings_permission_request),
		    new DialogInterface.OnClickListener() {

			    public void onClick(final DialogInterface dialog, final int which) {
    				switch (which) {

		    			case DialogInterface.BUTTON_POSITIVE:

                            final Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
                            // Request code 50 is the one onActivityResult checks to resume the
                            // request; "no" or cancelling drops it.
                            startActivityForResult(intent, 50);

				            break;

			            default:

				            pendingRequestCode = -1;
							pendingRequestCode2 = -1;
				            break;
					}
			    }
		    },
		    new DialogInterface.OnCancelListener() {

			    public void onCancel(final DialogInterface dialog) {

				    pendingRequestCode = -1;
				    pendingRequestCode2 = -1;
			    }
		    });
    }

    /**
     * From API 23 the app needs the per-app write-settings grant; earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= 23) {
            return (Settings.System.canWrite(this));
        }

        return (true);
    }

	/**
	 * The second gate is storage write permission. With it, setAsSound runs at once. Without it, a
	 * rationale dialog or a direct system prompt asks for it, using the sound kind as the request
	 * code, and the flow continues in onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int itemId) {

		pendingRequestCode = requestCode;
		pendingRequestCode2 = itemId;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// A rationale is shown first when the system says one is due; "yes" then asks with
			// pendingRequestCode, which equals requestCode here.
			if (ActivityCompat.
					shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int which) {

							switch (which) {

								case DialogInterface.BUTTON_POSITIVE:

									ActivityCompat.requestPermissions(Radio131557.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);

									break;

								default:

									pendingRequestCode = -1;
									pendingRequestCode2 = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {

						public void onCancel(final DialogInterface dialog) {

							pendingRequestCode = -1;
							pendingRequestCode2 = -1;
						}
					});

			} else {

				// The pending fields stay set, because onRequestPermissionsResult reads the index
				// from them.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

			return;
		}

		// Request code 1..3 maps to sound type ringtone, notification, alarm.

		switch (requestCode) {
			case 1:
				setAsSound(itemId, 1);
				break;
			case 2:
				setAsSound(itemId, 2);
				break;
			case 3:
				setAsSound(itemId, 4);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingRequestCode2 = -1;
	}

    /**
     * Builds the "listening to" text. A title with any non-empty artist, album or year gets them
     * in brackets; for example, title "Song", album "Live" and year "1999" give "Song (Live,
     * 1999)". Remote items add a space and the uri. Without a title the uri alone is used; with
     * neither, the result is empty.
     */
    private String describeTrack(final AudioItem ai) {
        String description;
        String name;
        String artist;
        String album;
        String year;
	    boolean artistAvailable;
	    boolean albumAvailable;
	    boolean yearAvailable;

        description = "";

        if (ai != null) {
            name = ai.title;
            if ((name != null) && (name.length() > 0)) {

                artist = ai.artist;
                album = ai.album;
                year = ai.year;

                artistAvailable = (artist != null) && (artist.length() > 0);
                albumAvailable = (album != null) && (album.length() > 0);
                yearAvailable = (year != null) && (year.length() > 0);

                if (artistAvailable || albumAvailable || yearAvailable) {

                    String details = name + " (";

                    // Artist leads and album and year follow after commas, so artist "A" and year
                    // "1999" give "Song (A, 1999)". Without an artist, the album leads.
                    if (artistAvailable) {
                        details = details + artist;

                        if (albumAvailable)
                            details = details + ", " + album;

                        if (yearAvailable)
                            details = details + ", " + year;
                    } else if (! albumAvailable) {

                        if (yearAvailable)
                            details = details + year;
                    } else {
                        details = details + album;

                        if (yearAvailable)
                            details = details + ", " + year;
                    }

                    name = details + ")";
                }

                description = ai.isShareable() ?
                        (name.length() > 0 ? name + " " : name) + ai.uri :
                        name;
            } else {

                String uri = ai.uri;

                if ((uri != null) && (uri.length() > 0))
                    description = ai.uri;
            }
        }

        // An empty description returns "" rather than a bare template, so callers can substitute
        // the app name.
        if (description.length() == 0)
            return ("");
        return (getString(R.string.listening_to, description));
    }

    /**
     * Acts only while the service is bound and on the shown list. It sets the title only while no
     * title view is cached, shows the position or 0:00, restarts the one-second progress tick
     * while playing, and sets the play and pause buttons.
     */
    private void updatePlaybackUi() {

	    if (audioService != null && isPlayingCurrentPlaylist()) {

		    if (audioService.hasCurrentTrack()) {

                if (trackTitleView == null) {

                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                setCurrentTime(position != -1 ?
                    TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {

                    // Removing any queued tick first keeps a single chain of ticks running,
                    // however often this is called.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }

            } else {

                setCurrentTime("0:00");
            }

			updatePlayControls(audioService.isPlaying());
	    }
    }

    /**
     * Pause shows and play hides only when started is true and the service is on this list;
     * otherwise the reverse. Both buttons are looked up lazily.
     */
    private void updatePlayControls(final boolean started) {
        boolean enabled;

        enabled = started && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {

            if (enabled)
	            playButton.setVisibility(View.GONE);
            else
	            playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {

            if (enabled)
	            pauseButton.setVisibility(View.VISIBLE);
            else
	            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each run reads the position and reschedules itself 1000 ms later while the service is
     * playing, so the ticks stop by themselves once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {
            int position;

            if (audioService != null) {

                if (seekBar != null) {

                    position = audioService.getPosition();

                    // A position of -1 means none is known, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));

                    } else {

                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // While the bar exists, the next tick is queued on it; otherwise it is queued
                    // on the time label.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {

                    position = audioService.getPosition();

                    if (position != -1)
                        setCurrentTime(TimeFormatter.format(position));
                    else
                        setCurrentTime("0:00");

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when no view exists, so it can be saved and restored and compared
     * by the broadcast handlers.
     */
    private void setTrackTitle(final String value) {

        statusText = value;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(value);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action;

            action = intent.getAction();

	        if ("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvetor.newjersey.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Brings the cache state of the playlist's items in line with the files and the player. */
    final class CacheStatusTask extends AsyncTask {
        /**
         * doInBackground reads the playlist and both services through this activity reference and
         * fetches each row's CacheItem from the cache service.
         */
        Radio131557 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Work is done only with a playlist and a bound cache service. Storage and download
            // availability are read once for the whole pass.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkState.isStorageAvailable();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With the audio service bound, each known item's flags are checked against the
                // cache files. Stale PLAYING or STREAMING states on items that are not playing
                // become STOPPED, and the current item takes its live state.
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null) {
                            final String uri = ai.uri;
                            final boolean isCurrentItem = ai.isSameAs(current);

                            if (activity.audioCacheService.isKnown(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded flag without a file clears the flag. A DOWNLOADED
                                // state with a file sets the flag, and without a file the state
                                // resets to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED item is requeued only when downloads are allowed and
                                // the item is downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(ai.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item becomes STREAMING or PLAYING while
                            // playing, or PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                final CacheItem.CacheState newStatus;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.onItemStatusChanged(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run, and rows that need no
                    // change are skipped with continue.
                    final int count = activity.playlist.size();

                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem ai = activity.playlist.getItem(i);

                        if (ai != null) {
                            final String uri = ai.uri;

                            if (activity.audioCacheService.isKnown(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Rows are redrawn only when the pass changed something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return (getString(R.string.Radio131557_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return ("Radio");
    }

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    protected static final int TRACK_INFO_DIALOG_ID = 2;

    final private static int PLEASE_WAIT_DIALOG_ID = 3;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The last title set by setTrackTitle. It is saved under StatusText, and compared with the
     * no-track string to decide whether to blank the title when playback stops.
     */
    private String statusText;
    private static boolean firstRun = true;

}
