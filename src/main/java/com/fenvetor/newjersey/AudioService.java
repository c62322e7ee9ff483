/*
 * Plays one playlist at a time through a single MediaPlayer, which is rebuilt for each track and
 * prepared asynchronously. Commands arrive as start intents. A play request for a list that is not
 * loaded, or is outdated, is parked in pendingPlaylistId and pendingIndex while the list's load
 * PendingIntent runs. The manager's callback on its worker thread is then posted to the main
 * looper before anything plays. Each state change is mirrored into the playlist, the foreground
 * notification and a STATE_CHANGED broadcast, while bound screens read the fields directly through
 * the binder.
 */
package com.fenvetor.newjersey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a station's playlist with a MediaPlayer. Screens bind to it to read its state and send it
 * commands through startService; it reports through local broadcasts and keeps playing while no
 * screen is bound, with a notification that leads back to the station.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.fenvetor.newjersey.audio.action.";
    private static final String EXTRA = "com.fenvetor.newjersey.extra.";
    private static final String BROADCAST = "com.fenvetor.newjersey.broadcast.";
    private static final String CHANNEL = "audio_playback";
    /**
     * Also the request code of the notification's content PendingIntent.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** The player type of the last request. */
    public int playerType;

    /**
     * Posting the playlist managers' callbacks here runs playLoaded and the outdated flag on the
     * main thread, the same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * state starts as Stopped, and setState is its only writer afterwards.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean autoStart;
    /** A newer version of the playlist was expanded by its manager. */
    private boolean playlistOutdated;
    /** The id and track of a play request that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * -1 means the current track, or the first, as in play.
     */
    private int pendingIndex;

    /** Called by a playlist manager on its worker thread when it has read a playlist. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Reading the volatile field once gives the same service to both the null check and the
        // post. With no running service the result is dropped.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    service.playLoaded(loaded);
                }
            });
        }
    }

    /** Called by a playlist manager on its worker thread when it has expanded a playlist. */
    static void onPlaylistExpanded(final Playlist before) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    // Only an expansion of the list now held marks it outdated, so the next play
                    // request for that id reloads it instead of reusing it.
                    if (before != null && before.isSameAs(service.playlist)) {
                        service.playlistOutdated = true;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // The player type from earlier requests is kept when the extra is absent.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A load starts only when a load intent is given and the held list is absent, has
            // another id, or is outdated; otherwise the held list plays at once. Example: with
            // list A loaded and fresh, a request for A plays now, while a request for B is parked
            // until B arrives.
            if (playlistId != null && load != null
                    && (playlist == null || !playlistId.equals(playlist.id) || playlistOutdated)) {
                // A later request overwrites these, so only the last parked request is played.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null) {
                    // The title is shown while the list loads, before any track is known.
                    setNowPlayingText(title);
                }
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the parked request and reports the exception's
                    // text as the error.
                    pendingPlaylistId = null;
                    fail(e.toString());
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while Playing, so a Preparing player carries on. The position is
            // sent after the state change and is -1 for a live stream.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                        .putExtra(EXTRA + "SEEK_POSITION", getPosition()));
            }
        } else if (getStopAction().equals(action)) {
            // Stop releases the player and ends the started service; while a screen is bound, the
            // service stays alive until it unbinds.
            stopPlayer();
            stopSelf();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // Next and Previous move the playlist's cursor first, then play whatever index it
                // lands on.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the system does not restart the service to replay a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        // instance is cleared only if no newer service has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list that later track indexes refer to, in the shuffle and repeat modes the
     * listener last chose; playback is not started.
     */
    public void setPlaylist(Playlist playlist) {
        // Only a different list object clears the outdated flag; passing the same list again keeps
        // it.
        if (playlist != this.playlist) {
            playlistOutdated = false;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // Saved modes override the list's own, which act only as defaults when nothing is
            // stored.
            SharedPreferences prefs = getSharedPreferences("com.fenvetor.newjersey.AudioActivity", MODE_PRIVATE);
            playlist.shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", playlist.shuffleMode.name()));
            playlist.repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", playlist.repeatMode.name()));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded and not stopped. */
    public boolean hasCurrentTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** The current track comes over the network rather than from a local file. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** The position in the current track in ms; -1 when unknown, as for a live stream. */
    public int getPosition() {
        // Anything other than a non-live track in Playing or Paused gives -1, which includes a
        // player still preparing.
        if (player == null || currentItem == null || currentItem.type.isLiveStream()
                || (state != PlaybackState.Playing && state != PlaybackState.Paused)) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list the mode reads SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Whether the service may start playing a list that arrives without a request. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** Stops the current track, so it starts from the beginning next time. */
    public void stopPlayback() {
        stopPlayer();
    }

    /** A loaded list that a play request waits for is played; others only when autoStart is on. */
    private void playLoaded(Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // A list matching the parked id comes before autoStart: it is installed and its parked
        // index is played.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingIndex);
        } else if (autoStart && state == PlaybackState.Stopped && loaded.isSameAs(playlist)) {
            setPlaylist(loaded);
            play(-1);
        }
    }

    /** Plays a track of the playlist; -1 plays the current track, or the first. */
    private void play(int index) {
        // An empty or missing list reports an error, which also stops any player.
        if (playlist == null || playlist.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            // The current index can be -1 before any track has played, and max turns that into 0.
            // Example: index -1 with current 3 plays track 3; with current -1 it plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Asking to play the paused track resumes it where it stopped instead of rebuilding the
        // player.
        if (state == PlaybackState.Paused && item == currentItem && playlist.isCurrent(index)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // This compares identity, so replaying the same AudioItem object sends no TRACK_CHANGED.
        boolean changed = item != currentItem;
        // The old player is released before the new one exists, so any late callback of the old
        // one fails the mp == player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        if (changed) {
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        }
        // An empty or missing title falls back to the uri.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Preparing already brings the service into the foreground, before the asynchronous
        // prepare starts.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder: folder a and uri b.mp3 open
                // a/b.mp3.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player no longer needs the descriptor once setDataSource returns, so it
                    // is closed here whether that call succeeds or not.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once, and onPrepared starts playback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Runtime errors such as IllegalStateException are reported in the same way as I/O
            // errors.
            fail(getString(R.string.error_opening_audio_track, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player that was replaced before it finished preparing is ignored.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player && playlist != null) {
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            // An index of -1 after the advance means the playlist has no next track, so playback
            // stops.
            if (playlist.getCurrentIndex() == -1) {
                stopPlayer();
            } else {
                play(playlist.getCurrentIndex());
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            AudioItem item = currentItem;
            fail(getString(R.string.error_opening_audio_track, item != null ? item.title : ""));
        }
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion for it.
        return true;
    }

    private void fail(String message) {
        stopPlayer();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stopPlayer() {
        releasePlayer();
        // stopPlayer on a service that is already stopped sends nothing more.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    /** Records the state in the playlist, updates the notification and tells the screens. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Stopped) {
            // Stopped leaves the foreground and removes the notification. Every other state
            // reposts it, so the icon, title and text follow the change.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent().putExtra("fromNotification", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The playlist id is used as the class name of the screen to open; without an id the
        // intent names no component.
        if (playlist != null && playlist.id != null) {
            open.setComponent(new ComponentName(this, playlist.id));
        }
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(playlist != null && playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(state != PlaybackState.Paused)
                .build();
    }

    private void broadcast(Intent intent) {
        // Every report carries CATEGORY_DEFAULT, as the cache services' broadcasts do.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
