/*
 * Drives a radio playlist screen that lists tracks in a RecyclerView, shows play, pause and stop
 * controls with a title and time text, and controls AudioService by starting it with action
 * intents while reading its state through a bound connection. The playlist is built directly from
 * resource arrays, or, when those arrays make it expandable, loaded, expanded and saved as a JSON
 * file by Radio131533_PlaylistManager, which reports back through local broadcasts. onStart binds
 * the service and registers three receivers, and onStop undoes both, so service state and
 * broadcasts are only seen between those calls. Context-menu actions share tracks, show track
 * info, manage cached downloads and set a track as a system sound after permission checks.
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

public class Radio131533
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean featureEnabled = true;
  /**
   * Static, so every instance of this screen shares it; isParentReachable passes it this activity
   * and the argument "material".
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
  /**
   * Set by onToolbarSwatchReady only when the swatch color is not -1, and then used as the
   * background of the music controls layout.
   */
  private int toolbarColor;
  /**
   * The text last written through setTrackTitle, kept even when no title view exists yet. It is
   * saved as "StatusText" and restored in onCreate, and the receivers compare it with the no_track
   * string to decide whether a stopped player should blank the title.
   */
  private String statusText;
  /**
   * Filled by audioConnection once the bound service is delivered and cleared in onDestroy; it is
   * null until the first connection, so every use checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set by cacheConnection when the cache service connects and cleared when it disconnects.
   */
  private boolean cacheBound;
  /**
   * When this is null, download and delete requests fall back to starting AudioCacheService with
   * an action intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  /**
   * The three receivers are created and registered in onStart and unregistered and nulled in
   * onStop, so the null checks in onStart register each one exactly once per start.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Obtained in onCreate; the receivers must be unregistered from this same manager in onStop, or
   * they keep receiving after the screen stops.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop, so the background loop stops checking isCancelled and skips
   * its post-execute redraw.
   */
  private CacheSyncTask cacheTask;
  /**
   * The layout inflated for dialog 2. onPrepareDialog fills its sections, and onSaveInstanceState
   * reads its scroll view's position.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info text. It is saved across recreation and reapplied by a posted
   * scrollTo once dialog 2 has laid out.
   */
  int trackInfoScrollY;
  /**
   * Texts for dialog 2. An empty or null artist, album, year, stream-status or description hides
   * that section's heading, line and text, and an empty title is replaced by the
   * track_has_no_title string.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched for dialog 3. It is saved as the "GettingTrackInfo" parcel,
   * so onCreate treats a recreated screen as still restoring track info and does not pass the
   * 24-hour maximum age when it loads the playlist file.
   */
  AudioItem pendingItem;
  /**
   * The running metadata, stream or asset task. It is cancelled in onDestroy and when the progress
   * dialog is cancelled, and cleared by showTrackInfo and clearTrackInfoProgress.
   */
  TrackInfoTask pendingTask;
  /**
   * The volatile modifier makes writes to this field visible across threads. hasChangedHtml
   * returns false when a uri equals this value, so dialog 3 then shows the title without starting
   * a stream-info fetch; it is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * When true, onStop saves the playlist file, onRestart reloads or re-expands it, and onCreate
   * loads it instead of building from resources.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from the notification. It is consumed once by
   * whichever of onServiceConnected or updatePlaylistView first runs with both a playlist and a
   * service.
   */
  private boolean autoPlayOnStart;
  private boolean configChanging;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, held only while refreshNeeded is true; startRefreshProgress and
   * stopRefreshProgress expand and collapse its action view.
   */
  private MenuItem refreshItem;
  /**
   * True when a spinner was asked for before the menu item existed; onCreateOptionsMenu then
   * starts it, and the flag is saved as "StartProgressWhenActionReady".
   */
  private boolean refreshSpinning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists
   * and saved as "NeedRefreshAction".
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 should be showing; the OK button and cancel both clear it, and
   * onPrepareDialog only fills the views while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The playlist shown in the list. When isSameAs matches the service's playlist, this screen
   * counts as the one being played and the receivers and controls act on service state.
   */
  private Playlist playlist;
  private CacheSession loader;
  /**
   * The control views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so
   * they are looked up again, and updateNowPlaying only rewrites the title while trackTitleView is
   * null.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate replaces it with AppUtils.getAppId(this); the share paths later pass it to
   * AppUtils.getAppName for the fallback text.
   */
  int defaultColor = -1;
  /**
   * Together with pendingTrackIndex this remembers one set-as-sound request (1 ringtone, 2
   * notification, 3 alarm) while the settings screen or a permission prompt is open; both return
   * to -1 once the request is finished or declined.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed in onStart from PodcastPreferences, which returns STREAM when the preference is
   * unset or names no known type.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so each new message replaces the text of the toast already
   * showing.
   */
  private Toast toast = null;
  /**
   * iconColor and tintColor keep these starting values until applyToolbarColor replaces them.
   */
  private int iconColor = -536870913;
  private int tintColor = -536870913;
  /**
   * serviceBound is set when the connection is delivered, bindRequested when bindService is
   * called. onStart binds only when both are false, and onStop unbinds when either is set, so a
   * bind still pending at stop is released too.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags decide which items onCreateTrackContextMenu adds and which groups
   * onContextItemSelected acts on; ringtone, notification and alarm start off, share starts on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * Keeps the share item in the options menu and shows it as an action; when false the item is
   * removed.
   */
  private boolean showShareItem = true;
  /**
   * Flipped on each blink tick so the time text alternates between shown and hidden.
   */
  private boolean statusBlinkVisible = false;
  /**
   * Built with the no-argument constructor on the thread that creates the activity, so runnables
   * posted here run on that thread's looper, where dialogs and views can be touched.
   */
  private final Handler mainHandler = new Handler();
  /**
   * Display rotation captured in onCreate when a default display is available.
   */
  private int lastRotation = -1;
  /**
   * From the "AutoPlayTrack" intent extra, -1 when absent. When it is 0 or more it takes priority
   * over autoPlayOnStart, and it is reset to -1 after one use.
   */
  private int autoPlayTrack = -1;
  /**
   * Shares this screen's playlist with the bound service and runs any pending auto-play once both
   * exist.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder is unwrapped through the reference held in ServiceBinder; if that reference is
      // empty, audioService stays null and all the work below is skipped.
      Radio131533.this.audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
      Radio131533.this.serviceBound = true;
      Radio131533.this.updateNowPlaying();
      // onStop stopped the blinker, so it is restarted here when the service is still paused on
      // this playlist.
      if ((Radio131533.this.audioService != null) && (Radio131533.this.isPlayingThisPlaylist()) && (Radio131533.this.audioService.getState() == AudioService.PlaybackState.Paused) && (Radio131533.this.statusBlinker != null)) {
        Radio131533.this.statusBlinker.start();
      }
      if ((Radio131533.this.playlist != null) && (Radio131533.this.audioService != null))
      {
        Playlist servicePlaylist = Radio131533.this.audioService.getPlaylist();
        // A non-empty service playlist that matches this one is adopted as the same object, so
        // index and state changes on either side are seen by both; a non-empty playlist that does
        // not match is left with the service.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Radio131533.this.playlist.isSameAs(servicePlaylist))
          {
            Radio131533.this.playlist = servicePlaylist;
            Radio131533.this.audioService.playerType = 3;
            Radio131533.this.audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Radio131533.this.playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // Reached only when the service has no playlist or an empty one, so this screen's
          // playlist becomes the service's.
          Radio131533.this.audioService.setPlaylist(Radio131533.this.playlist);
          Radio131533.this.audioService.playerType = 3;
          Radio131533.this.audioService.setAutoStart(false);
        }
        // Playback may start when the service is stopped, or paused on another playlist. For
        // example, a service paused on this playlist gives false, so reconnecting does not restart
        // it.
        boolean canStart = (Radio131533.this.audioService.isStopped()) || ((Radio131533.this.audioService.isPaused()) && (!Radio131533.this.playlist.isSameAs(Radio131533.this.audioService.getPlaylist())));
        if (Radio131533.this.autoPlayTrack >= 0)
        {
          // Both flags are cleared whether or not playback started, so auto-play is tried at most
          // once, and the return keeps track 0 from also being played.
          if (canStart) {
            Radio131533.this.playTrack(Radio131533.this.autoPlayTrack);
          }
          Radio131533.this.autoPlayTrack = -1;
          Radio131533.this.autoPlayOnStart = false;
          return;
        }
        if (Radio131533.this.autoPlayOnStart)
        {
          if (canStart) {
            Radio131533.this.playTrack(0);
          }
          Radio131533.this.autoPlayOnStart = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; bindRequested stays set, so onStart does not bind again and
      // onStop still unbinds.
      Radio131533.this.serviceBound = false;
    }
  };
  /**
   * Selects "audio_cache.dat" first, then merges and deletes "Radio131533_cache.dat". The
   * per-screen file's entries end up with the shared file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // Unwrapped through ServiceBinder in the same way as the audio service, so both services
      // hand out their instance through that reference.
      Radio131533.this.audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
      Radio131533.this.cacheBound = true;
      Radio131533.this.audioCacheService.selectFile("audio_cache.dat");
      Radio131533.this.audioCacheService.mergeAndDelete("Radio131533_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Both the bound flag and the loader are dropped, so later requests fall back to the intent
      // path while audioCacheService is null.
      Radio131533.this.cacheBound = false;
      Radio131533.this.loader = null;
    }
  };
  /**
   * Each tick alternates the time text between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the
   * view's space, so the controls do not shift while it blinks.
   */
  private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio131533.this.timeCurrentView != null)
      {
        // Ticks do nothing when the time view has not been looked up yet.
        TextView timeView = Radio131533.this.timeCurrentView;
        int visibility;
        if (Radio131533.this.statusBlinkVisible) {
          visibility = 0;
        } else {
          visibility = 4;
        }
        timeView.setVisibility(visibility);
        Radio131533.this.statusBlinkVisible = (!Radio131533.this.statusBlinkVisible);
      }
    }
  });
  /**
   * Shows the service position every second; it reposts itself only while the service is playing,
   * so the chain stops after the first tick that sees a pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio131533.this.audioService != null)
      {
        if (Radio131533.this.seekBar != null)
        {
          int position = Radio131533.this.audioService.getPosition();
          // A position of -1 means the service has none, so the time shows "0:00" instead of a
          // formatted value.
          if (position != -1)
          {
            Radio131533.this.seekBar.setProgress(position);
            Radio131533.this.setTimeText(TimeFormatter.format(position));
          }
          else
          {
            Radio131533.this.seekBar.setProgress(position);
            Radio131533.this.setTimeText("0:00");
          }
          if (Radio131533.this.audioService.isPlaying()) {
            Radio131533.this.seekBar.postDelayed(Radio131533.this.progressUpdater, 1000L);
          }
          return;
        }
        // Without a seek bar only the time text is updated, and the next tick is posted on the
        // time view instead.
        int position = Radio131533.this.audioService.getPosition();
        if (position != -1) {
          Radio131533.this.setTimeText(TimeFormatter.format(position));
        } else {
          Radio131533.this.setTimeText("0:00");
        }
        if (Radio131533.this.audioService.isPlaying()) {
          Radio131533.this.timeCurrentView.postDelayed(Radio131533.this.progressUpdater, 1000L);
        }
      }
    }
  };
  
  // Builds "title (artist, album, year) [uri]" for sharing, wrapped in the "listening to" text;
  // empty when the item has neither title nor uri.
  private String getNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The parentheses are added only when at least one detail exists. For example, title
        // "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)", and artist "A" alone
        // gives "Song (A)".
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        if (item.isShareable()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      }
      else
      {
        // Without a title the uri is used alone, whether or not the item is shareable.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    // An empty result is returned unwrapped so callers can replace it with the "listening to" text
    // built from the app name.
    return text.length() == 0 ? "" : getString(R.string.listening_to, new Object[] { text });
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as -1 for no position, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Each menu item's group id names the action and its item id carries the track position, which
   * onContextItemSelected reads back with getGroupId and getItemId.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    // An invalid position leaves the menu empty, so no header and no actions are added.
    if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = this.playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone item also needs telephony, so a device whose phone type is none never offers
    // it.
    if ((this.ringtoneAllowed) && (hasTelephony())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (this.notificationAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (this.alarmAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (this.shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio131533_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent class names come from the activity_000_classes string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the return from the write-settings screen opened by
    // requestWriteSettingsPermission. If the grant now holds, the stored request continues to the
    // storage permission check; otherwise the pending request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
          setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      // Play does nothing until the service is bound. It first hands this playlist to the service
      // and then sends the PLAY action with the playlist's current index, or 0 when there is no
      // playlist.
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // While the service plays this playlist the command goes to the service; otherwise only the
      // local index moves and the list redraws, without starting playback.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Toast length 1 is LENGTH_LONG.
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // The mode read from preferences decides the toggle, so a saved SHUFFLE turns into
      // SEQUENTIAL on the next tap even if the local playlist differs.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode is
      // read as OFF, so the first tap picks ONE_TRACK.
      Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        return;
      default: 
        return;
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // An item id of -1 carries no track position, so the base class handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // The info action only records the track and shows the progress dialog; onPrepareDialog for
    // dialog 3 starts the fetch for pendingItem.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          selected.type.isLiveStream();
          this.pendingItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Sound groups first need the system write-settings grant. When it is missing, the settings
    // screen is offered, and onActivityResult resumes with the stored request code and track.
    case 1: 
      if (this.ringtoneAllowed)
      {
        if (canWriteSettings())
        {
          setAsSoundWithPermission(1, itemId);
          return true;
        }
        requestWriteSettingsPermission(1, itemId);
        return true;
      }
      break;
    case 2: 
      if (this.notificationAllowed)
      {
        if (canWriteSettings())
        {
          setAsSoundWithPermission(2, itemId);
          return true;
        }
        requestWriteSettingsPermission(2, itemId);
        return true;
      }
      break;
    // Request code 3 is later turned into sound type 4 by setAsSoundWithPermission or
    // onRequestPermissionsResult, because getRingtoneTypeName only accepts 1, 2 and 4.
    case 3: 
      if (this.alarmAllowed)
      {
        if (canWriteSettings())
        {
          setAsSoundWithPermission(3, itemId);
          return true;
        }
        requestWriteSettingsPermission(3, itemId);
        return true;
      }
      break;
    case 4: 
      if (this.shareAllowed)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem selected = this.playlist.getItem(itemId);
          if (selected != null)
          {
            String text = getNowPlayingText(selected);
            // When the item yields no text, the share falls back to the "listening to" string
            // filled with the app name.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.defaultColor) }) : text;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        if (shareIntent != null)
        {
          startActivity(shareIntent);
          return true;
        }
      }
      break;
    // Downloads a track and then plays it: the PLAY intent, with track index, playlist id, manager
    // prefix, optional title and a PendingIntent that loads "Radio131533_playlist.json", is
    // wrapped in a PendingIntent that the cache service fires after the download.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream()))
        {
          // Each PendingIntent gets its own code from RequestCodes.next(). Intents that differ
          // only in extras count as equal, and with flags 0 an existing match is reused with its
          // old extras, so distinct codes keep each request's own extras.
          int requestCode = RequestCodes.next();
          String title = selected.title;
          Intent playIntent = new Intent("com.fenvetor.newjersey.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
          if (this.playlist != null) {
            playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_ID", this.playlist.id);
          }
          playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_MANAGER_PREFIX", Radio131533_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.fenvetor.newjersey.extra.TITLE", title);
          }
          Intent loadIntent = Radio131533_PlaylistManager.createLoadIntent(this, "Radio131533_playlist.json");
          playIntent.putExtra("com.fenvetor.newjersey.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoplayIntent != null)
          {
            // A bound cache service is called directly; otherwise the DOWNLOAD action is started
            // with AUTOPLAY set and the same PendingIntent.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(selected.uri, false, true, autoplayIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
          return true;
        }
      }
      break;
    // Same download checks as above, but without a play request; the intent path sets AUTOPLAY to
    // false.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream()))
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.queueDownload(selected.uri);
            return true;
          }
          Intent downloadIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", selected.uri);
          downloadIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      break;
    case 13: 
      // Cancelling needs the bound cache service; when it is absent, the break still reaches the
      // final return true, as every break in this switch does.
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          this.audioCacheService.cancelDownload(selected.uri);
          return true;
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    case 16: 
      // Pause and stop act only when this track is the current one of the playlist the service is
      // playing.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)))
      {
        this.audioService.playerType = 3;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        return true;
      }
      break;
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        // Resets the saved progress of a track to 0. If it is the track the service is on,
        // playback is stopped first; either way the cache service must be bound for the reset, and
        // the list is redrawn.
        boolean changed = false;
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoStart(false);
          this.audioService.stopPlayback();
          if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
          }
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.playlistView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    case 19: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          if (this.audioCacheService != null)
          {
            // Deletes through the bound cache service, or by starting its DELETE action with the
            // track's uri.
            this.audioCacheService.deleteCached(selected.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.fenvetor.newjersey.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", selected.uri);
          startService(deleteIntent);
          return true;
        }
      }
      break;
    default: 
      return super.onContextItemSelected(item);
    }
    return true;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio131533_activity_title);
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    // The controls are inflated from radio_controls into the music_controls stub; an inflated id
    // of -1 (View.NO_ID) keeps the id of the inflated layout's root, and if nothing is inflated
    // the stub is set to GONE (8).
    if (viewStub != null)
    {
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(-1);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(8);
      }
    }
    // Each button is looked up only if not cached and wired to onClick; a layout without it is
    // skipped.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    this.playlistView = ((RecyclerView)findViewById(R.id.recycler));
    // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents change.
    this.playlistView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.playlistView.setLayoutManager(this.layoutManager);
    // Replaced only while still -1, so a value already set on this instance is kept.
    if (this.defaultColor == -1) {
      this.defaultColor = AppUtils.getAppId(this);
    }
    boolean restoringTrackInfo;
    // restoringTrackInfo becomes true if the info dialog was showing or a fetch was still pending.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Restoring the status text also writes it into the title view.
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      // A spinner that was pending at save time is replayed once onCreateOptionsMenu finds the
      // refresh item.
      this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      // The "fromNotification" extra stops a fresh launch from auto-playing, while "AutoPlayTrack"
      // names a track to start.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // Auto-play only on a fresh launch. A recreated activity or one opened from the notification
    // keeps the current playback.
    this.autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);
    if (!Radio131533_PlaylistManager.isLoading(this))
    {
      // With the manager idle, an expandable playlist is loaded from its file with a maximum age
      // of 86,400,000 ms (24 hours), or with 0 while track info is being shown or restored; the
      // result arrives through PlaylistManagerReceiver.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131533_track_types, R.array.Radio131533_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built at once from the four resource arrays, with AUTOMATIC
        // expansion, the saved shuffle mode, repeat OFF and this class's name as its id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio131533/radio_playlist_515084_504518_131533";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio131533_track_files, R.array.Radio131533_track_titles, R.array.Radio131533_track_descriptions, R.array.Radio131533_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        this.playlist = resourceBuilder.build();
        updatePlaylistView();
      }
    }
    else
    {
      // A load is already running, so nothing new is started; a fresh start recomputes
      // expandability, while a recreated screen keeps the values restored above, and an expansion
      // in progress restarts the spinner.
      if (savedInstanceState == null) {
        this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131533_track_types, R.array.Radio131533_track_files));
      }
      if (Radio131533_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // Stream 3 is the music stream, so the volume keys change playback volume while this screen is
    // in front.
    setVolumeControlStream(3);
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // Passing -1 uses the theme's text color until onToolbarSwatchReady supplies another.
    applyToolbarColor(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Managed dialogs are created once per id and refilled by onPrepareDialog on each showDialog;
    // dialog 2 shows track info and dialog 3 shows progress while it is fetched.
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Radio131533.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Radio131533.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
          // showDialog(3) builds a new one; nothing happens when no task is running.
          if (Radio131533.this.pendingTask != null)
          {
            Radio131533.this.pendingTask.cancel(true);
            Radio131533.this.pendingTask = null;
            Radio131533.this.pendingItem = null;
            Radio131533.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.showShareItem)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        // Action flag 2 is SHOW_AS_ACTION_ALWAYS, so share stays on the toolbar instead of the
        // overflow menu.
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept and captured only when a refresh is possible, and a spinner
    // requested before the menu existed starts now.
    if (this.refreshNeeded)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.refreshSpinning) {
        startRefreshProgress();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy()
  {
    // cancel(true) also interrupts the task's thread if it is running; the service reference is
    // dropped before the base class finishes.
    if (this.pendingTask != null)
    {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // handled is 1 for items fully dealt with here and 0 for items also passed to the base class.
    int handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = 1;
      break;
    case R.id.refresh: 
      // The list position is saved before the refresh replaces the playlist, and
      // updatePlaylistView scrolls back to it.
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = 1;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.share: 
      String text = "";
      // The service's now-playing text is used unless it is empty or the no_track string, and a
      // shareable current item adds its uri after a space; with no service track, the local
      // current item is described instead.
      if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { nowPlaying });
        }
        AudioItem current = this.audioService.getCurrentItem();
        if ((current != null) && (current.isShareable()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + current.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = getNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.defaultColor) }) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = 1;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      // handled stays 0 after the shuffle items, so the base class also receives them.
      handled = 0;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = 0;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = 1;
      break;
    default: 
      handled = 0;
      break;
    }
    if (handled == 0) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the list position, player state and current index every time the screen leaves the
    // foreground.
    savePlaybackState();
    this.configChanging = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Fills dialog 2 only while showingTrackInfo is set and the view exists. Each section is
      // VISIBLE (0) when its text is non-empty and GONE (8) when it is empty, so missing fields
      // leave no blank space.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            // scrollTo is posted so it runs after the dialog has laid out its text; run earlier,
            // it would be limited by the old content height.
            if (scrollView != null) {
              // restore the scroll position saved with the instance state
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio131533.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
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
    else if (id == 3)
    {
      AudioItem item = this.pendingItem;
      if (item != null)
      {
        // A live stream gets a stream-info fetch unless its uri equals lastBadHtml, in which case
        // the dialog shows with StreamInfo.empty() and no fetch runs.
        if (item.type.isLiveStream())
        {
          if (hasChangedHtml(item.uri))
          {
            this.pendingItem = item;
            Radio131533$15 streamCallback = new Radio131533$15(this, item);
            StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
            this.pendingTask = streamInfoTask;
            streamInfoTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        this.pendingItem = item;
        Radio131533$16 metadataCallback = new Radio131533$16(this, item);
        // An asset is opened from the app's assets, prefixed by the playlist folder when one is
        // set. For example, folder "music" and uri "a.mp3" open "music/a.mp3".
        if (item.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
          this.pendingTask = assetInfoTask;
          try
          {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // A failed open clears the fetch state and posts Radio131533$17 with the item on the
            // main handler.
            e.printStackTrace();
            this.pendingTask = null;
            this.pendingItem = null;
            if (this.mainHandler != null) {
              this.mainHandler.post(new Radio131533$17(this, item));
            }
            return;
          }
        }
        // Any other track is read by MetadataTask from its uri.
        MetadataTask metadataTask = new MetadataTask(metadataCallback);
        this.pendingTask = metadataTask;
        metadataTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item, Radio131533$18 is posted instead.
      if (this.mainHandler != null) {
        this.mainHandler.post(new Radio131533$18(this));
      }
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 map to sound types 1, 2 and 4; grantResults[0] of 0 is
    // PERMISSION_GRANTED, and an empty result array counts as denied.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(this.pendingTrackIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(this.pendingTrackIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(this.pendingTrackIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending request is cleared for every code, including ones passed to the base class.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Returning from the stopped state re-expands when the manager last expanded the playlist, and
    // reloads with the 24-hour maximum age when it last saved it; other statuses change nothing.
    if (this.playlistExpandable)
    {
      AdHelper.reset();
      PlaylistStatus status = Radio131533_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration change; onPause sets the flag back to false.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The keys here mirror the ones onCreate reads back, and the scroll offset is captured only
    // while dialog 2 shows.
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // The player type preference is re-read on each start.
    this.playerMode = PodcastPreferences.getPlayerType(this);
    // bindRequested blocks a second bind while the first connection is still pending; flag 1 is
    // BIND_AUTO_CREATE, so binding creates the service if it is not running.
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      Intent intent = new Intent("com.fenvetor.newjersey.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 3);
      bindService(intent, this.audioConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.broadcast.STATE_CHANGED");
      filter.addAction("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvetor.newjersey.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvetor.newjersey.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvetor.newjersey.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fenvetor.newjersey.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.fenvetor.newjersey.Radio131533.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvetor.newjersey.Radio131533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvetor.newjersey.Radio131533.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvetor.newjersey.Radio131533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvetor.newjersey.Radio131533.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Refreshes the controls from a service that is already bound; before the connection arrives
    // this returns at once.
    updateNowPlaying();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // Saves the playlist file unless the manager is already saving.
    if ((this.playlistExpandable) && (!Radio131533_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Unbinding while only requested also cancels a pending connection, and both flags reset so
    // the next onStart binds again.
    if ((this.serviceBound) || (this.bindRequested))
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // The blinker and progress chain stop here, and onServiceConnected or updateNowPlaying restart
    // them.
    if (this.statusBlinker != null) {
      this.statusBlinker.stop();
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.removeCallbacks(this.progressUpdater);
    }
    // Dropping the cached title view makes updateNowPlaying rewrite the title on the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshProgress();
  }
  
  /**
   * color of -1 leaves the controls background unchanged. textColor goes to applyToolbarColor,
   * where -1 means a theme-derived color.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    if (color != -1)
    {
      this.toolbarColor = color;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  private void setTrackTitle(String title)
  {
    // The text is stored even when no title view is found, so it is still saved in
    // onSaveInstanceState.
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }
  
  private void setTimeText(String text)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }
  
  private void applyToolbarColor(int color)
  {
    // With -1 the theme's text color is used; if the toolbar theme does not resolve, iconColor
    // keeps its previous value.
    if (color == -1)
    {
      int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeRes != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
        this.iconColor = color;
      }
    }
    else
    {
      this.iconColor = color;
    }
    // tintColor starts as iconColor and is replaced by ThemeUtils.getTintColor when the toolbar
    // theme resolves.
    this.tintColor = this.iconColor;
    int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), this.iconColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      // SRC_IN keeps each icon's shape and transparency but paints its pixels with iconColor.
      playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.iconColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.iconColor);
    }
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  private boolean hasChangedHtml(String uri)
  {
    // A null uri counts as unchanged, so no stream fetch is started for it.
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }
  
  private boolean cachedFileExists(String fileName)
  {
    // False when the cache service is unbound or the name is null or empty; otherwise the service
    // maps the name to a path that is checked on disk.
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getCachePath(fileName)).exists());
  }
  
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // The mode is applied to the service, the local playlist and the "REPEAT_MODE" preference;
    // commit writes synchronously, and a null or empty message shows no toast.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // Both the local and the service playlist get the mode, which after adoption may be one
    // object; "PLAYLIST_MODE" is the value getPlaylistMode reads back.
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // Pause is shown only when playing and the service plays this playlist; otherwise play is
    // shown, so one of the two buttons is visible.
    boolean playing = (isPlaying) && (isPlayingThisPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (playing) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (playing)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }
  
  private void setAsSoundWithPermission(int requestCode, int trackIndex)
  {
    // Records the request first so the rationale dialog and onRequestPermissionsResult can
    // continue it. Without WRITE_EXTERNAL_STORAGE, the rationale is shown when the system asks for
    // one; otherwise the permission is requested with requestCode as the code.
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // -1 is DialogInterface.BUTTON_POSITIVE; the stored code is used so
            // onRequestPermissionsResult maps it to a sound type.
            case -1: 
              ActivityCompat.requestPermissions(Radio131533.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio131533.this.pendingRequestCode);
              return;
            default: 
              Radio131533.this.pendingRequestCode = -1;
              Radio131533.this.pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio131533.this.pendingRequestCode = -1;
            Radio131533.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // With the storage permission held, the request runs at once; code 3 becomes sound type 4 and
    // unknown codes do nothing.
    switch (requestCode)
    {
    case 1: 
      setAsSound(trackIndex, 1);
      break;
    case 2: 
      setAsSound(trackIndex, 2);
      break;
    case 3: 
      setAsSound(trackIndex, 4);
      break;
    default: 
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * trackIndex is the track index and soundType the sound type (1, 2 or 4). External storage must
   * be mounted, live streams are refused, and a ringtone (1) needs telephony.
   */
  private void setAsSound(int trackIndex, int soundType)
  {
    // Storage state must be exactly "mounted"; read-only or missing storage reports the sound type
    // by name in the failure toast.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(soundType) }), 1).show();
            return;
          }
          // A ringtone needs telephony, so on a device whose phone type is none, only notification
          // and alarm sounds can be set.
          if ((!hasTelephony()) && (soundType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          // The track, the playlist folder and the sound type go to SetRingtoneService, which
          // reports back through the RINGTONE_SET and ERROR broadcasts.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.fenvetor.newjersey.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(soundType) }), 1).show();
  }
  
  private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener, which tells them apart by the which argument (-1 positive,
    // -2 negative).
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  private boolean isPlayingThisPlaylist()
  {
    // True when the service holds this playlist, whether it is playing, paused or stopped.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private SharedPreferences getPrefs()
  {
    // A named preferences file for repeat and shuffle modes, separate from getPreferences(0),
    // which holds this activity's list position and player state.
    return getSharedPreferences("com.fenvetor.newjersey.AudioActivity", Context.MODE_PRIVATE);
  }
  
  private String getRingtoneTypeName(int soundType)
  {
    int resId;
    // Only 1, 2 and 4 are accepted; a request code such as 3 passed here throws
    // IllegalArgumentException.
    if (soundType != 4)
    {
      switch (soundType)
      {
      case 1: 
        resId = R.string.ringtone;
        break;
      case 2: 
        resId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  private void showToast(String message)
  {
    // A null or empty message shows nothing.
    if ((message == null) || (message.length() <= 0)) {
      return;
    }
    if (this.toast == null) {
      this.toast = Toast.makeText(this, "", 0);
    }
    if (this.toast != null)
    {
      this.toast.setText(message);
      this.toast.show();
    }
  }
  
  private void startRefreshProgress()
  {
    boolean startPending;
    // Without a menu item yet, refreshSpinning stays true so onCreateOptionsMenu starts the
    // spinner later; once the action view is expanded the flag is false.
    if (this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      startPending = false;
    }
    else
    {
      startPending = true;
    }
    this.refreshSpinning = startPending;
  }
  
  void stopRefreshProgress()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.refreshSpinning = false;
  }
  
  private void startStatusBlink()
  {
    if (this.statusBlinker != null) {
      this.statusBlinker.start();
    }
  }
  
  private void stopStatusBlink()
  {
    // Restores VISIBLE because the last tick may have left the time text hidden; nothing happens
    // before the time view exists.
    if ((this.statusBlinker != null) && (this.timeCurrentView != null))
    {
      this.statusBlinker.stop();
      this.timeCurrentView.setVisibility(0);
    }
  }
  
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }
  
  private void playTrack(int position)
  {
    if (this.playlist != null) {
      // The index is set before the adapter lookup, and the item comes from the adapter, so a
      // position without an item or an unbound service stops here after moving the index.
      this.playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if ((item == null) || (this.audioService == null)) {
      return;
    }
    this.audioService.setPlaylist(this.playlist);
    this.audioService.playerType = 3;
    this.audioService.setAutoStart(false);
    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    playIntent.putExtra("com.fenvetor.newjersey.extra.TRACK_INDEX", position);
    startService(playIntent);
    // Nulling the title view makes updateNowPlaying rewrite the title for the new track.
    this.trackTitleView = null;
    // When not bound, the same PLAY intent is used to bind, and onServiceConnected later updates
    // the controls.
    if (!this.serviceBound)
    {
      this.bindRequested = true;
      bindService(playIntent, this.audioConnection, 1);
      return;
    }
    updateNowPlaying();
  }
  
  private void updateNowPlaying()
  {
    // Nothing changes unless the service holds this playlist.
    if ((this.audioService == null) || (!isPlayingThisPlaylist())) {
      return;
    }
    if (this.audioService.hasCurrentTrack())
    {
      if (this.trackTitleView == null) {
        setTrackTitle(this.audioService.getNowPlayingText());
      }
      int position = this.audioService.getPosition();
      setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
      // Removing any earlier post before reposting keeps a single progress chain running.
      if ((this.audioService.isPlaying()) && (this.timeCurrentView != null)) {
        this.timeCurrentView.removeCallbacks(this.progressUpdater);
        this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
      }
    }
    else
    {
      setTimeText("0:00");
    }
    updatePlayPauseButtons(this.audioService.isPlaying());
  }
  
  private boolean canWriteSettings()
  {
    // From API 23 the write-settings grant is checked at runtime with Settings.System.canWrite;
    // earlier versions grant it at install, so true is returned.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        // The positive button opens the write-settings screen for this package with request code
        // 50, whose result returns through onActivityResult; any other button or a cancel clears
        // the pending request.
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.fenvetor.newjersey"));
          Radio131533.this.startActivityForResult(intent, 50);
          return;
        default: 
          Radio131533.this.pendingRequestCode = -1;
          Radio131533.this.pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Radio131533.this.pendingRequestCode = -1;
        Radio131533.this.pendingTrackIndex = -1;
      }
    });
  }
  
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // True when no TelephonyManager is returned or the phone type is not 0 (PHONE_TYPE_NONE); a
    // Wi-Fi-only tablet reports 0 and gives false.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  private static String getEventName()
  {
    // Always returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.fenvetor.newjersey.Radio131533.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131533_PlaylistManager.class);
    // The skeleton playlist is passed through the static setCurrentPlaylist before the service
    // starts, so it must be set first; the service receives the four array ids and the file name,
    // and reports PLAYLIST_EXPANDED or ERROR.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Radio131533/radio_playlist_515084_504518_131533";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio131533_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131533_track_files);
    expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131533_track_titles);
    expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131533_track_descriptions);
    expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131533_track_types);
    expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131533_playlist.json");
    // Asks the manager to save the expanded playlist to the file itself, so the receiver does not
    // save after PLAYLIST_EXPANDED.
    expandIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshProgress();
  }
  
  /**
   * maxAge is passed as MAX_AGE_MILLISECS; the result comes back as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent loadIntent = new Intent("com.fenvetor.newjersey.Radio131533.PlaylistManager.action.LOAD", null, this, Radio131533_PlaylistManager.class);
    loadIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131533_playlist.json");
    loadIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }
  
  private void updatePlaylistView()
  {
    if (this.playlistView == null) {
      return;
    }
    // The adapter is created the first time and afterwards only given the new playlist, so list
    // state and listeners are kept.
    if (this.playlistView.getAdapter() == null)
    {
      this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio131533));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      // Scrolls to the "listIndex" saved by savePlaybackState, 0 when none is saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      // Same auto-play rules as onServiceConnected; here a used autoPlayTrack also clears
      // autoPlayOnStart, so only one start happens.
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayOnStart) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.autoPlayOnStart = false;
    }
  }
  
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.fenvetor.newjersey.Radio131533.PlaylistManager.action.SAVE", null, this, Radio131533_PlaylistManager.class);
    saveIntent.putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131533_playlist.json");
    // The playlist is handed over through the static setter before the SAVE action starts, as with
    // expandPlaylist.
    Radio131533_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(saveIntent);
  }
  
  // Hands the newly loaded playlist to the audio service, keeping the track it is currently on.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service still holds the local playlist, only the player state is copied over;
        // otherwise the service's playlist must match the new one, or it is left unchanged.
        if (!servicePlaylist.isEqualTo((Object)this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // When the service playlist's index no longer points at the item the service is on, the
          // new playlist is searched for that item, then for its uri. For example, a service on
          // uri X, now at position 5 in the new list, gets index 5.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied into the new playlist before the service receives
        // it.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }
  
  private Playlist.ShuffleMode getPlaylistMode()
  {
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    // A saved name is parsed with valueOf; without one, the local playlist's mode, then the
    // service's, then SEQUENTIAL is used.
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (shuffleMode == null)
    {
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
  
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      // The first fully visible row is saved, and 0 when none is fully visible, such as in a very
      // short window.
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            // With a playlist, its player state name and current index are saved alongside the
            // position.
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
  {
    // The fetch state is cleared at once, and the dialog work is posted to the main handler so
    // callers on other threads never touch the dialogs.
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.mainHandler != null) {
      this.mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio131533.this.removeDialog(3);
          String shoutcast;
          // empty() is compared by reference, meaning "no stream info". In that case the title
          // is shown alone.
          if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
          {
            String lineSeparator = System.getProperty("line.separator");
            // With stream info, the song title follows the track title after a blank line. For
            // example, "Station" and "Tune" give "Station", an empty line, then "Tune"; a status
            // of 0 shows offline, any other value online.
            Radio131533.this.trackInfoTitle = (streamInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title);
            shoutcast = new StringBuilder()
                .append(Radio131533.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                .append(Radio131533.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners) })).append(lineSeparator)
                .append(Radio131533.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streamInfo.peakListeners) })).append(lineSeparator)
                .append(Radio131533.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(streamInfo.maxListeners) })).append(lineSeparator)
                .append(Radio131533.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(streamInfo.bitrate) })).toString();
          }
          else
          {
            Radio131533.this.trackInfoTitle = item.title;
            shoutcast = "";
          }
          Radio131533.this.trackInfoShoutcast = shoutcast;
          // Artist, album and year are emptied, so dialog 2 hides those sections for this view.
          Radio131533.this.trackInfoArtist = "";
          Radio131533.this.trackInfoAlbum = "";
          Radio131533.this.trackInfoYear = "";
          Radio131533.this.trackInfoDescription = item.description;
          Radio131533.this.trackInfoScrollY = 0;
          Radio131533.this.showingTrackInfo = true;
          Radio131533.this.showDialog(2);
          Radio131533.this.hasChangedHtml(item.uri);
        }
      });
    }
  }
  
  void clearTrackInfoProgress()
  {
    // Only the task reference is cleared; pendingItem stays set.
    this.pendingTask = null;
  }
  
  void refreshTrackInfoViews()
  {
    this.trackInfoScrollY = 0;
  }
  
  void updateTrackInfoPanel()
  {
    this.pendingItem = null;
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service holds this playlist.
      if (!Radio131533.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.fenvetor.newjersey.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.fenvetor.newjersey.extra.STATE");
        intent.getIntExtra("com.fenvetor.newjersey.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the new title and the pause button, stops blinking and resets the
        // progress to 0.
        case Preparing: 
          if (Radio131533.this.audioService != null) {
            Radio131533.this.setTrackTitle(Radio131533.this.audioService.getNowPlayingText());
          }
          Radio131533.this.updatePlayPauseButtons(true);
          Radio131533.this.stopStatusBlink();
          if (Radio131533.this.seekBar != null) {
            Radio131533.this.seekBar.setProgress(0);
          }
          Radio131533.this.setTimeText("0:00");
          break;
        case Stopped: 
          Radio131533.this.resetSeekBar();
          Radio131533.this.updatePlayPauseButtons(false);
          Radio131533.this.stopStatusBlink();
          // A stopped player blanks the title, but an existing no_track message is kept.
          if ((Radio131533.this.statusText != null) && (!Radio131533.this.statusText.equals(Radio131533.this.getString(R.string.no_track)))) {
            Radio131533.this.setTrackTitle("");
          }
          break;
        case Playing: 
          Radio131533.this.updateNowPlaying();
          Radio131533.this.updatePlayPauseButtons(true);
          Radio131533.this.stopStatusBlink();
          break;
        case Paused: 
          // Paused shows the play button and starts blinking the time text.
          Radio131533.this.updatePlayPauseButtons(false);
          Radio131533.this.startStatusBlink();
          break;
        default: 
          break;
        }
        // After any state change the list is redrawn so row indicators follow the service.
        RecyclerView.Adapter adapter = Radio131533.this.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.fenvetor.newjersey.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Radio131533.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
          Radio131533.this.seekBar.setProgress(position);
          Radio131533.this.setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.fenvetor.newjersey.extra.SEEK_POSITION", 0);
        Radio131533.this.setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.fenvetor.newjersey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.fenvetor.newjersey.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string; a non-empty one is blanked while the service
        // is stopped, unless the title already shows no_track.
        if ((text != null) && (text.length() != 0))
        {
          if ((Radio131533.this.audioService != null) && (Radio131533.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio131533.this.statusText != null) && (!Radio131533.this.statusText.equals(Radio131533.this.getString(R.string.no_track)))) {
            text = "";
          }
        }
        else {
          text = Radio131533.this.getString(R.string.no_track);
        }
        Radio131533.this.setTrackTitle(text);
        return;
      }
      // TRACK_CHANGED changes nothing; an ERROR message, when present, replaces the title.
      if ((!"com.fenvetor.newjersey.broadcast.TRACK_CHANGED".equals(action)) && ("com.fenvetor.newjersey.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
        if (message != null) {
          Radio131533.this.setTrackTitle(message);
        }
      }
    }
  }
  
  /**
   * Reconciles each known cache record of the playlist with the files on disk and with what the
   * service is playing, off the main thread, and redraws the list when anything changed.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio131533 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
      {
        boolean cacheAvailable = NetworkState.isStorageAvailable();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (this.activity.audioService != null)
        {
          boolean isServicePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // Tracks only count as current when the service holds this playlist; otherwise they are
          // compared with AudioItem.empty().
          AudioItem current = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // isCancelled is checked on each pass, so cancelling in onStop ends the loop early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem entry = this.activity.playlist.getItem(i);
            if (entry != null)
            {
              String uri = entry.uri;
              boolean isCurrent = entry.isSameAs(current);
              if (this.activity.audioCacheService.isKnown(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  // A record marked downloaded whose file is missing, or whose storage is
                  // unavailable, is marked not downloaded.
                  if ((!cacheAvailable) || (!this.activity.cachedFileExists(cacheItem.fileName)))
                  {
                    this.activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cacheAvailable) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued records are requeued only when downloads are allowed and the track is
                // downloadable and not a live stream.
                if ((downloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((entry.isDownloadable()) && (!entry.type.isLiveStream())) {
                    this.activity.audioCacheService.queueDownload(entry.uri);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isServicePlaylist) || (!isCurrent)))
                {
                  this.activity.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while playing and PAUSED
              // while paused; in any other state the loop moves on without marking a change.
              if ((isServicePlaylist) && (isCurrent))
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  service = this.activity.audioCacheService;
                  if (this.activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  service = this.activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.onItemStatusChanged(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the audio service, only the file checks run, and playback states are left as
          // they are.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem entry = this.activity.playlist.getItem(i);
            if (entry != null)
            {
              String uri = entry.uri;
              if (this.activity.audioCacheService.isKnown(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((cacheAvailable) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                    continue;
                  }
                  this.activity.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheAvailable) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.audioCacheService.onItemStatusChanged(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService service = this.activity.audioCacheService;
      }
      // The flag is returned boxed because the task's result type is Object.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // A cancelled task or an unchanged cache skips the redraw.
      if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.playlistView != null))
      {
        RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean reattach = false;
      if ("com.fenvetor.newjersey.Radio131533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Whether to reattach is decided before the playlist is replaced, because the service's
        // playlist is compared with the old one.
        if ((Radio131533.this.audioService != null) && ((Radio131533.this.audioService.getPlaylist() == null) || (Radio131533.this.audioService.getPlaylist().isSameAs(Radio131533.this.playlist)))) {
          reattach = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio131533.this.getPlaylistMode();
        Playlist loaded = Radio131533_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          // A loaded playlist gets repeat OFF and the saved shuffle mode, is synced with the
          // service, shown, and saved back to the file.
          Radio131533.this.playlist = loaded;
          Radio131533.this.playlist.repeatMode = repeatMode;
          Radio131533.this.playlist.shuffleMode = shuffleMode;
          Radio131533.this.syncServicePlaylist(Radio131533.this.playlist);
          Radio131533.this.updatePlaylistView();
          Radio131533.this.savePlaylist();
          if (reattach)
          {
            Radio131533.this.audioService.setPlaylist(Radio131533.this.playlist);
            Radio131533.this.audioService.playerType = 3;
          }
          Radio131533.this.updateNowPlaying();
          // Blinking resumes when the service is paused on the new playlist.
          if ((Radio131533.this.audioService != null) && (Radio131533.this.isPlayingThisPlaylist()) && (Radio131533.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Radio131533.this.startStatusBlink();
          }
        }
        return;
      }
      if ("com.fenvetor.newjersey.Radio131533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A file that could not be loaded is rebuilt by expanding from the resource arrays.
        Radio131533.this.expandPlaylist();
        return;
      }
      if ("com.fenvetor.newjersey.Radio131533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as a load, but without saving, because the expand request already asked
        // the manager to save.
        if ((Radio131533.this.audioService != null) && ((Radio131533.this.audioService.getPlaylist() == null) || (Radio131533.this.audioService.getPlaylist().isSameAs(Radio131533.this.playlist)))) {
          reattach = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio131533.this.getPlaylistMode();
        Playlist expanded = Radio131533_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          Radio131533.this.playlist = expanded;
          Radio131533.this.playlist.repeatMode = repeatMode;
          Radio131533.this.playlist.shuffleMode = shuffleMode;
          Radio131533.this.syncServicePlaylist(Radio131533.this.playlist);
          Radio131533.this.updatePlaylistView();
          if (reattach)
          {
            Radio131533.this.audioService.setPlaylist(Radio131533.this.playlist);
            Radio131533.this.audioService.playerType = 3;
          }
        }
        // The spinner stops whether or not an expanded playlist was returned.
        Radio131533.this.stopRefreshProgress();
        return;
      }
      if ((!"com.fenvetor.newjersey.Radio131533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.fenvetor.newjersey.Radio131533.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.fenvetor.newjersey.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // Only ERROR_EXPANDING stops the spinner; loading and saving errors and a missing status
          // change nothing here.
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Radio131533.this.stopRefreshProgress();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.fenvetor.newjersey.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.fenvetor.newjersey.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
