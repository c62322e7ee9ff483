/*
 * Drives AudioService directly through onStartCommand with the play, pause, next, previous and
 * stop actions and checks both its state and the local broadcasts it sends. Each broadcast is
 * recorded as its action without the B prefix, followed by its STATE extra if it has one, so a
 * step can be compared against an exact ordered list. send() clears that list, delivers one
 * command, idles the main looper and returns a copy. The playlist is built from the Radio131532
 * resources, and idleFor moves the looper clock so playback position and track ends can happen.
 */
package com.fenvetor.newjersey;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService's state changes and broadcasts for the commands the station screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Shared prefixes: B for broadcast actions and E for extra keys; the receiver strips B before
     * recording a name.
     */
    private static final String B = "com.fenvetor.newjersey.broadcast.";
    private static final String E = "com.fenvetor.newjersey.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Entries such as "STATE_CHANGED Playing", in the order they arrived.
     */
    private final List<String> events = new ArrayList<String>();
    private BroadcastReceiver receiver;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        Stations.server();
        Stations.registerMedia();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + b);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring(B.length());
                if (intent.hasExtra(E + "STATE")) {
                    name += " " + intent.getStringExtra(E + "STATE");
                }
                events.add(name);
            }
        }, filter);
        // Created but never started through the controller; tests call onStartCommand and tearDown
        // calls onDestroy themselves.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Radio131532_track_files,
                R.array.Radio131532_track_titles, R.array.Radio131532_track_descriptions,
                R.array.Radio131532_track_types).build();
        // theNotificationReopensTheStation expects the notification to open the component whose
        // class name is this id.
        playlist.id = "com.fenvetor.newjersey.Radio131532";
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
    }

    /**
     * An index of -2 sends the action with no extras. Any other index adds it as TRACK_INDEX
     * together with PLAYER_TYPE 3. The copy keeps later events out of the returned list.
     */
    private List<String> send(String action, int index) {
        events.clear();
        Intent intent = new Intent(action);
        if (index != -2) {
            intent.putExtra(E + "TRACK_INDEX", index).putExtra(E + "PLAYER_TYPE", 3);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<String>(events);
    }

    @Test
    public void playPauseResumeNextAndStop() {
        // Playing from a stopped service sends, in order, the track change, the now-playing text,
        // Preparing and Playing.
        service.setPlaylist(playlist);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"),
                send(service.getPlayAction(), 1));
        assertTrue(service.isPlaying() && service.hasCurrentTrack());
        assertEquals("Morning show", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // 1200 ms of looper time moves the position to at least 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(service.getPosition() >= 1000);

        // Pausing reports the state and then the position it paused at.
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED"), send(service.getPauseAction(), -2));
        assertTrue(service.isPaused() && service.hasCurrentTrack());
        // A play for the same index while paused only resumes, so Playing is the single event.
        assertEquals("the paused track resumes", Arrays.asList("STATE_CHANGED Playing"), send(service.getPlayAction(), 1));

        send(service.getNextAction(), -2);
        assertEquals("Evening show", service.getNowPlayingText());
        send(service.getNextAction(), -2);
        // From index 1, next goes to 2 and then wraps to 0, the live stream.
        assertEquals("a manual next wraps to the live stream", 0, playlist.getCurrentIndex());
        assertEquals("a live stream has no position", -1, service.getPosition());
        // previous from 0 wraps back to the last index, 2.
        send(service.getPreviousAction(), -2);
        assertEquals(2, playlist.getCurrentIndex());

        // Stop sends only the state change and leaves no current track.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), send(service.getStopAction(), -2));
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
    }

    @Test
    public void theEndOfTheListStopsUnlessRepeated() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        // Drops the events from starting, so only what the track's end causes is left.
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // With repeat off, the last track ending stops play, and Stopped is the only event.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events);

        // With ALL_TRACKS the end of track 2 goes on to index 0 and playback continues.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotPlayIsReported() {
        // Nothing listens on localhost port 1, so track 1 cannot be opened; the item is changed
        // before the service gets the list.
        playlist.getItem(1).uri = "http://localhost:1/nothing.wav";
        service.setPlaylist(playlist);
        List<String> sent = send(service.getPlayAction(), 1);
        // Only the last broadcast is checked, whatever state events came before it.
        assertEquals("ERROR", sent.get(sent.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void theNotificationReopensTheStation() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The content intent of the foreground notification must name the station screen and carry
        // fromNotification set to true.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(playlist.id, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    /**
     * A play request for a list the service does not have carries the list's id, a title and a
     * PendingIntent for loading it. The title is shown at once, and play starts on index 2 of the
     * loaded list once the load has run.
     */
    @Test
    public void aPlayRequestForAnotherListLoadsItFirst() {
        Radio131532_PlaylistManager.setCurrentPlaylist(playlist);
        Radio131532_PlaylistManager manager = Robolectric.buildIntentService(Radio131532_PlaylistManager.class).create().get();
        // Saves the list first so the load that follows has a file to read.
        manager.onHandleIntent(new Intent("com.fenvetor.newjersey.Radio131532.PlaylistManager.action.SAVE")
                .putExtra("com.fenvetor.newjersey.PlaylistManager.extra.FILENAME", "Radio131532_playlist.json"));

        Intent play = new Intent(service.getPlayAction()).putExtra(E + "TRACK_INDEX", 2)
                .putExtra(E + "PLAYLIST_ID", playlist.id).putExtra(E + "TITLE", "Evening show")
                .putExtra(E + "PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 1,
                        Radio131532_PlaylistManager.createLoadIntent(app, "Radio131532_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        // Before any load the now-playing text already comes from the TITLE extra.
        assertEquals("Evening show", service.getNowPlayingText());
        Intent load = shadowOf(app).getNextStartedService();
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        // The list that was loaded matches the saved one by isSameAs.
        assertTrue(service.getPlaylist().isSameAs(playlist));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }
}
