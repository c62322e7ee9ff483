/*
 * Tests Radio131531_PlaylistManager by calling onHandleIntent directly with EXPAND, SAVE, LOAD and
 * CANCEL intents. run() collects the local broadcasts that one intent causes and returns their
 * names without the per-station prefix; broadcasts keeps the whole intents so the STATUS extra can
 * be read. readStatus gives the status the manager stored for the station. expand() seeds the
 * current playlist before building its intent, and a load reads the file that an earlier expand or
 * save wrote, so tests expand first.
 */
package com.fenvetor.newjersey;

import android.app.Application;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A playlist manager's expand, save and load flow, with its status and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * P holds the per-station prefix for actions and broadcasts; X is the extras prefix that
     * carries no station name.
     */
    private static final String P = "com.fenvetor.newjersey.Radio131531.PlaylistManager.";
    private static final String X = "com.fenvetor.newjersey.PlaylistManager.extra.";
    private static final String FILE = "Radio131531_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cleared by run() before each intent.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Radio131531_PlaylistManager manager;

    private BroadcastReceiver receiver;

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Before
    public void setUp() throws Exception {
        Stations.server();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        manager = Robolectric.buildIntentService(Radio131531_PlaylistManager.class).create().get();
    }

    /**
     * Local broadcasts reach receivers only after the main looper is idled, so that happens before
     * the names are read.
     */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent b : broadcasts) {
            names.add(b.getAction().substring((P + "broadcast.").length()));
        }
        return names;
    }

    /**
     * Sets a built list with the station id and no tracks as the current playlist, then builds an
     * EXPAND intent naming the station's four resource arrays and the file, and asks for a save
     * after expanding.
     */
    private Intent expand() {
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.id = "com.fenvetor.newjersey.Radio131531";
        Radio131531_PlaylistManager.setCurrentPlaylist(seed.build());
        return new Intent(P + "action.EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Radio131531_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio131531_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio131531_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio131531_track_types)
                .putExtra(X + "FILENAME", FILE)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * maxAge is in milliseconds; staleMissingAndBrokenFilesAreNotLoaded shows that 0 never
     * expires.
     */
    private Intent load(long maxAge) {
        return new Intent(P + "action.LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * An expansion reports EXPANDED then SAVED and leaves three items, the first being the .pls
     * entry turned into a STREAM. Changes to the shuffle mode, the current index and an item's
     * year, saved again, all come back on load.
     */
    @Test
    public void expandsThePlsSavesAndLoadsTheList() {
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        assertEquals(PlaylistStatus.SAVED, Radio131531_PlaylistManager.readStatus(app));
        Playlist expanded = Radio131531_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        AudioItem live = expanded.getItem(0);
        assertEquals("the .pls entry became the stream it names", Stations.url(131531, "live"), live.uri);
        assertEquals(AudioItem.TrackType.STREAM, live.type);
        assertEquals("Radio 131531 live", live.title);
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.setCurrentIndex(2);
        expanded.getItem(2).year = "1999";
        run(new Intent(P + "action.SAVE").putExtra(X + "FILENAME", FILE));

        // A one-day maximum age (86400000 ms) is well past the file's age, so it loads with status
        // FRESH.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(86400000L)));
        assertEquals(PlaylistStatus.FRESH, Radio131531_PlaylistManager.readStatus(app));
        Playlist loaded = Radio131531_PlaylistManager.getCurrentPlaylist();
        // The loaded list is a new object that matches the expanded one.
        assertTrue(loaded != expanded && loaded.isSameAs(expanded));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        for (int i = 0; i < 3; i++) {
            AudioItem a = expanded.getItem(i), b = loaded.getItem(i);
            assertTrue(a.isSameAs(b));
            assertEquals(a.description, b.description);
            assertEquals(a.type, b.type);
            assertEquals(a.year, b.year);
        }
    }

    @Test
    public void staleMissingAndBrokenFilesAreNotLoaded() throws Exception {
        run(expand());
        // A 20 ms sleep makes the file older than the 10 ms maximum age used next.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load(10)));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(X + "STATUS"));
        assertEquals("a max age of 0 never expires", Arrays.asList("PLAYLIST_LOADED"), run(load(0)));

        app.deleteFile(FILE);
        // Only the stored status is checked here, not the broadcasts.
        run(load(0));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio131531_PlaylistManager.readStatus(app));

        // Writes text that is not valid JSON under the list's file name.
        java.io.FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("{ not json".getBytes("UTF-8"));
        out.close();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load(0)));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(X + "STATUS"));
    }

    /**
     * A builder with an unreachable .pls returns null from build(). An EXPAND handled after the
     * current playlist has been cleared ends in one ERROR and ERROR_EXPANDING.
     */
    @Test
    public void failedExpansionsEndInErrorExpanding() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "title");
        b.addTracks(new String[]{"http://localhost:1/none.pls"}, new String[]{"x"}, new String[]{""}, new String[]{"playlist"});
        assertNull("an unreachable .pls fails the build", b.build());

        Intent intent = expand();
        // Cleared after expand() has seeded it, so the intent is handled with no current list.
        Radio131531_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("ERROR"), run(intent));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio131531_PlaylistManager.readStatus(app));
    }

    @Test
    public void aCancelledExpansionIsReportedOnce() {
        Intent intent = expand();
        // CANCEL is delivered through onStartCommand before the expansion is handled; the
        // expansion then ends in one ERROR broadcast and CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
        assertEquals(Arrays.asList("ERROR"), run(intent));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio131531_PlaylistManager.readStatus(app));
    }
}
