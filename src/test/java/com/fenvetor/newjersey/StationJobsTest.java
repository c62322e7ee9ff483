/*
 * Drives every station screen, Radio131531 through Radio131557, through the jobs a listener uses:
 * the three-row playlist, play, pause, stop and stepping, and shuffle and repeat with their
 * persistence, plus the track-info dialog, sharing and refresh. Each test starts screens through
 * Host, whose activity, views, player (audio) and clock (pass, settle, await) the assertions use.
 * Every Host is recorded so tearDown closes it even when an assertion fails. The expandable flag
 * splits the stations into nine that save a playlist status and offer refresh, and the others,
 * where the refresh item is absent.
 */
package com.fenvetor.newjersey;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job of a station screen, on every station, started as the host starts it with the station
 * stand-in serving its playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {

    /**
     * The name pattern uses the first parameter, so each run is reported as, for example,
     * Radio131540.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        List<Object[]> stations = new ArrayList<Object[]>();
        // Inclusive bounds give 27 stations, each passed as its class name suffix and its number.
        for (int n = 131531; n <= 131557; n++) {
            stations.add(new Object[]{"Radio" + n, n});
        }
        return stations;
    }

    private final int number;
    private final boolean expandable;

    public StationJobsTest(String name, int number) {
        this.number = number;
        // Every third number from 131531 up to 131555, nine in all; the tests expect these screens
        // to save a playlist status and show refresh.
        this.expandable = Arrays.asList(131531, 131534, 131537, 131540, 131543, 131546, 131549, 131552, 131555)
                .contains(number);
    }

    /**
     * Each screen started in a test, restarts included, so tearDown can close all of them.
     */
    private final List<Host> hosts = new ArrayList<Host>();

    private Host start() throws Exception {
        // The activity class is found by name, e.g. 131540 gives
        // com.fenvetor.newjersey.Radio131540; asSubclass throws ClassCastException if that class
        // is not an Activity.
        Host host = new Host(Class.forName("com.fenvetor.newjersey.Radio" + number).asSubclass(Activity.class));
        hosts.add(host);
        return host;
    }

    @After
    public void tearDown() {
        for (Host host : hosts) {
            host.close();
        }
    }

    /**
     * Fails with ClassCastException when the view is not a TextView and with NullPointerException
     * when the id is not found.
     */
    private static String text(Host host, int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The options menu as the toolbar shows it. */
    private Menu optionsMenu(Host host) {
        return ((Toolbar) host.view(R.id.toolbar)).getMenu();
    }

    /** The row's context menu as its long press builds it, and the entry of the given group. */
    private MenuItem contextItem(Host host, int position, int group) {
        // The menu is built here because no long press is performed; the row's own listener is
        // then called with it, just as a long press would call it.
        ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(host.activity());
        View row = host.row(position);
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first entry of the group is returned, and null when the row adds none; the
            // tests use group 6 for track info and 4 for sharing.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void opensWithItsPlaylistAndStartsTheFirstTrack() throws Exception {
        Host host = start();
        RecyclerView rows = host.rows();
        // A live entry and two recorded shows: row 0 is the live stream, and rows 1 and 2 are the
        // morning and evening files.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Radio " + number + " live", text(host.row(0), R.id.row_title));
        assertEquals("Morning show", text(host.row(1), R.id.row_title));
        Playlist playing = host.audio.getPlaylist();
        assertEquals("the live stream " + (expandable ? "the .pls names" : "of the arrays"),
                Stations.url(number, "live"), playing.getItem(0).uri);
        // Playback of the first entry starts on open, without any click.
        assertTrue(host.audio.isPlaying());
        assertEquals("Radio " + number + " live", text(host, R.id.track_title));
        if (expandable) {
            // The status is stored in a preferences file named after the station's class;
            // valueOf("") throws IllegalArgumentException when no status was saved.
            assertEquals(PlaylistStatus.SAVED, PlaylistStatus.valueOf(host.app.getSharedPreferences(
                    "com.fenvetor.newjersey.Radio" + number + ".PlaylistManager", 0).getString("STATUS", "")));
        }
    }

    @Test
    public void playsPausesStopsAndSteps() throws Exception {
        Host host = start();
        host.row(1).performClick();
        host.settle();
        assertEquals("Morning show", text(host, R.id.track_title));
        assertTrue(host.audio.isPlaying());
        // After 2.1 s the clock shows whole seconds, 0:02.
        host.pass(2100);
        assertEquals("0:02", text(host, R.id.time_current));

        host.view(R.id.pause).performClick();
        host.settle();
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, host.view(R.id.play).getVisibility());
        int before = host.view(R.id.time_current).getVisibility();
        // While paused, the current time blinks, so its visibility differs after half a second.
        host.pass(500);
        assertNotEquals("the paused time blinks", before, host.view(R.id.time_current).getVisibility());

        host.view(R.id.play).performClick();
        host.settle();
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, host.view(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.time_current).getVisibility());

        // Next from Morning show (row 1) moves to Evening show (row 2); prev goes back.
        host.view(R.id.next).performClick();
        host.settle();
        assertEquals("Evening show", text(host, R.id.track_title));
        host.view(R.id.prev).performClick();
        host.settle();
        assertEquals("Morning show", text(host, R.id.track_title));

        host.view(R.id.stop).performClick();
        host.settle();
        assertTrue(host.audio.isStopped());
        // Stop rewinds, so the clock returns to 0:00 and play is offered again.
        assertEquals("0:00", text(host, R.id.time_current));
        assertEquals(View.VISIBLE, host.view(R.id.play).getVisibility());

        host.row(1).performClick();
        host.settle();
        host.pass(1100);
        // After a fresh start and 1.1 s of play, the seek bar has reached at least 1000.
        assertTrue("the seek bar follows", ((SeekBar) host.view(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        Host host = start();
        Menu menu = optionsMenu(host);
        // Selected through the activity's handler with the toolbar's own items, as a tap on them
        // would be.
        host.activity().onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        host.activity().onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);

        // The first screen goes through pause and stop, with pending work settled, before it is
        // destroyed and a second screen of the same class starts.
        host.controller.pause().stop();
        host.settle();
        host.controller.destroy();
        Host again = start();
        // A row is played on the new screen before the modes are read from the player's playlist.
        again.row(2).performClick();
        again.settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, again.audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, again.audio.getPlaylist().repeatMode);
    }

    @Test
    public void theIndicatorsSwitchShuffleAndRepeatInTurn() throws Exception {
        Host host = start();
        // Each click flips shuffle between SHUFFLE and SEQUENTIAL.
        host.view(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
        host.view(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getPlaylist().shuffleMode);
        // Repeat moves from its starting mode to ONE_TRACK, then ALL_TRACKS, then OFF, one step
        // per click.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            host.view(R.id.indicator_repeat).performClick();
            assertEquals(mode, host.audio.getPlaylist().repeatMode);
        }
    }

    @Test
    public void aScreenOpenedAgainLeavesWhatPlaysAlone() throws Exception {
        Host host = start();
        host.row(1).performClick();
        host.settle();
        host.controller.pause().stop().destroy();
        // Built outside Host, so this test tears the second screen down itself at the end.
        ActivityController<? extends Activity> again = Robolectric.buildActivity(host.activity().getClass()).setup();
        host.settle();
        // Opening the screen again must not restart or change the track already playing.
        assertTrue(host.audio.isPlaying());
        assertEquals("Morning show", host.audio.getCurrentItem().title);
        again.pause().stop().destroy();
    }

    private Dialog trackInfo(final Host host, int position) throws Exception {
        // Clears the recorded dialogs, so getLatestDialog can only return the one this call opens.
        ShadowDialog.reset();
        // Robolectric prepares a managed dialog only when it creates it, the platform on every
        // show: the host drops the one shown before.
        host.activity().removeDialog(2);
        // Group 6 of the row's context menu opens the track-info dialog.
        host.activity().onContextItemSelected(contextItem(host, position, 6));
        // Waits until the dialog is showing and its content, with title_text, is in place.
        host.await(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.title_text));
        return dialog;
    }

    @Test
    public void showsTrackInfoForAStreamAndAFile() throws Exception {
        Host host = start();
        Dialog stream = trackInfo(host, 0);
        assertTrue(text(stream, R.id.title_text).startsWith("Radio " + number + " live"));
        // Reads the status page of the server the station URLs point at, with a browser-like
        // User-Agent, because StationServer answers /7.html with 404 to any agent lacking Mozilla.
        java.net.URLConnection page = new java.net.URL("http://localhost:8931/7.html").openConnection();
        page.setRequestProperty("User-Agent", "Mozilla/5.0");
        // With the tags stripped, the line splits on commas into current listeners, status, peak,
        // maximum, unique listeners, bitrate and title; StationServer's bitrate field is 8000 * 8
        // / 1000 = 64.
        String[] fields = new java.util.Scanner(page.getInputStream()).useDelimiter("\\A").next()
                .replaceAll("<[^>]*>", "").split(",");
        String status = text(stream, R.id.shoutcast_text);
        assertTrue(status, status.contains("Listeners: " + fields[0] + " (" + fields[4] + " unique)"));
        assertTrue(status, status.contains("Bitrate: " + fields[5] + " kbps"));
        stream.dismiss();

        // Row 2 is the evening file, whose dialog shows its title and the station's description.
        Dialog file = trackInfo(host, 2);
        assertTrue(text(file, R.id.title_text), text(file, R.id.title_text).startsWith("Evening show"));
        assertEquals("Recorded evening show of Radio " + number, text(file, R.id.description_text));
    }

    @Test
    public void aBadStatusPageIsNotAskedForAgain() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port; this server answers /7.html with a page that
        // has no status line and counts each request.
        HttpServer bad = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        bad.createContext("/7.html", ex -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>no status here</body></html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        bad.start();
        try {
            Host host = start();
            // Points the live entry at this server, so the dialog's status fetch goes to it.
            host.audio.getPlaylist().getItem(0).uri = "http://localhost:" + bad.getAddress().getPort() + "/live";
            trackInfo(host, 0).dismiss();
            assertEquals(1, asked.get());
            Dialog again = trackInfo(host, 0);
            // The second dialog for the same entry does not fetch the page again, and its title
            // still comes from the entry.
            assertEquals("the stored bad uri skips the fetch", 1, asked.get());
            assertEquals("Radio " + number + " live", text(again, R.id.title_text));
        } finally {
            // Stopped even when an assertion fails, so its port and threads do not outlive the
            // test.
            bad.stop(0);
        }
    }

    @Test
    public void sharesWhatPlaysAndARow() throws Exception {
        Host host = start();
        Menu menu = optionsMenu(host);
        host.activity().onOptionsItemSelected(menu.findItem(R.id.share));
        // The share option starts an ACTION_SEND activity whose text is "Listening to" followed by
        // the playing title and its URL.
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio " + number + " live " + Stations.url(number, "live"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 of row 1's context menu shares that row, here Morning show with the morning.wav
        // URL.
        host.activity().onContextItemSelected(contextItem(host, 1, 4));
        share = shadowOf(host.app).getNextStartedActivity();
        assertEquals("Listening to Morning show " + Stations.url(number, "morning.wav"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylist() throws Exception {
        Host host = start();
        Menu menu = optionsMenu(host);
        MenuItem refresh = menu.findItem(R.id.refresh);
        if (!expandable) {
            // Stations outside the expandable list have no refresh item at all.
            assertNull("only a list with a playlist entry can be refreshed", refresh);
            return;
        }
        host.activity().onOptionsItemSelected(refresh);
        // Selecting refresh expands the item's action view as progress and starts a service whose
        // action ends in action.EXPAND.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        // peek reads the started service without taking it off the queue.
        Intent expand = shadowOf(host.app).peekNextStartedService();
        assertTrue(expand.getAction().endsWith("action.EXPAND"));
        host.settle();
        // Once the expansion settles, the action view collapses, and the list still holds three
        // rows with the live stream first.
        assertFalse("the progress ends with the expansion", MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(3, host.rows().getAdapter().getItemCount());
        assertEquals(Stations.url(number, "live"), ((AudioItem) ((PlaylistAdapter) host.rows().getAdapter()).getItem(0)).uri);
    }
}
