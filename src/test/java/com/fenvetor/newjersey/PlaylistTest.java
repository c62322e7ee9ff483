/*
 * Tests Playlist on its own. threeTracks builds small lists that test stepping under each repeat
 * mode and under shuffle, identity and lookups, and the rows of PlaylistAdapter in a RecyclerView
 * that is measured and laid out by hand. The expandability check reads the real station resource
 * arrays.
 */
package com.fenvetor.newjersey;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The playlist model's rules: stepping under the play modes, expandability and the adapter's rows. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Three "file" tracks with URIs a, b and c, titles A, B and C, empty descriptions and id
     * "list", so two calls give lists that match each other.
     */
    private Playlist threeTracks(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.id = "list";
        b.shuffleMode = shuffle;
        b.repeatMode = repeat;
        return b.addTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"file", "file", "file"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // The first manual step from a new list lands on index 0.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.COMPLETED);
        // With repeat OFF, COMPLETED on the last index gives -1, while MANUAL from there wraps to
        // 0, and previous from 0 wraps to 2.
        assertEquals("the end of the list ends play", -1, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("a manual step wraps", 0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS turns COMPLETED on index 2 into a wrap to 0.
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track on COMPLETED but still moves on with a MANUAL step.
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleStepsToAnotherTrack() {
        Playlist p = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(1);
        Set<Integer> seen = new HashSet<Integer>();
        // Across 50 manual steps from index 1, shuffle never stays on the current index, always
        // gives a valid one and reaches all three.
        for (int i = 0; i < 50; i++) {
            int before = p.getCurrentIndex();
            p.next(Playlist.AdvanceReason.MANUAL);
            assertNotEquals(before, p.getCurrentIndex());
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
            seen.add(p.getCurrentIndex());
        }
        assertEquals(3, seen.size());
    }

    @Test
    public void onlyStationsWithAPlaylistEntryAreExpandable() {
        // Radio131531's arrays are expandable and Radio131532's are not.
        assertTrue(Playlist.isExpandable(app, R.array.Radio131531_track_types, R.array.Radio131531_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio131532_track_types, R.array.Radio131532_track_files));
    }

    @Test
    public void identityAndLookups() {
        Playlist p = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist q = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Two separate builds match under isSameAs but not under isEqualTo, and isSameAs(null) is
        // false.
        assertTrue(p.isSameAs(q));
        assertFalse(p.isEqualTo(q));
        assertFalse(p.isSameAs(null));
        // Finds q's item at 2 in p, so the lookup works with an item from another list.
        assertEquals(2, p.indexOf(q.getItem(2)));
        assertEquals(1, p.indexOfUri("b"));
        assertEquals(-1, p.indexOfUri("x"));
        // An index past the end gives null, not an exception.
        assertNull(p.getItem(3));
    }

    @Test
    public void adapterShowsARowPerTrackAndReportsTaps() {
        Playlist p = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A one-element array lets the anonymous listener record the tapped position.
        final int[] tapped = {-1};
        PlaylistAdapter adapter = new PlaylistAdapter(app, new PlaylistAdapter.ItemClickListener() {
            public void onItemClick(int position) {
                tapped[0] = position;
            }
        }, null, p, R.layout.audio_list_row_radio131531);
        assertEquals(3, adapter.getItemCount());
        RecyclerView recycler = new RecyclerView(app);
        recycler.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(app));
        recycler.setAdapter(adapter);
        // Measures with spec 0 (UNSPECIFIED), then lays out at 480 by 800 so the rows are bound
        // and can be found by position.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(1);
        assertEquals("B", ((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString());
        row.itemView.performClick();
        assertEquals(1, tapped[0]);
    }
}
