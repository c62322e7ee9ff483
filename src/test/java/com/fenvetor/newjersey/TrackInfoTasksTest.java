/*
 * Checks the two background tasks behind track info. StreamInfoTask reads a Shoutcast status line
 * and reports either a StreamInfo, or StreamInfo.empty() followed by an error code; MetadataTask
 * turns a file's tags into a TrackInfo or null. Each test gets its own StationServer on a free
 * port and, where a special answer is needed, a second HttpServer that serves only /7.html. The
 * callback records each call as a short string in events, so one assert checks both which
 * callbacks ran and their order.
 */
package com.fenvetor.newjersey;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * StreamInfoTask against the station stand-in (7.html parse, error codes, cancel) and MetadataTask
 * with Robolectric's ShadowMediaMetadataRetriever as the decoder.
 *
 * AsyncTask under Robolectric 4.18.1 (PAUSED looper): execute() runs doInBackground on the real
 * AsyncTask executor and posts onPostExecute to the main looper. finish() waits for the
 * background work with task.get() and then idles the main looper, which runs onPostExecute.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Started fresh for each test on a system-chosen port, so its listener counts start at zero
     * and it does not clash with the default-port server the other tests share.
     */
    private stubs.StationServer station;
    private HttpServer other;
    /**
     * An open live-stream connection that keeps one listener counted while the task runs.
     */
    private HttpURLConnection listener;
    private final List<String> events = new ArrayList<>();
    private StreamInfo streamInfo;
    private TrackInfo trackInfo;

    private final StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            streamInfo = info;
            // Compared by identity with the shared empty() instance; any other object is recorded
            // as info.
            events.add(info == StreamInfo.empty() ? "empty" : "info");
        }

        @Override
        public void onError(String url, int code) {
            events.add("error " + url + " " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        station = new stubs.StationServer(0).start();
    }

    @After
    public void tearDown() {
        if (listener != null) {
            // Closing the stream makes the server's write loop fail, which ends its handler and
            // lowers its listener count.
            listener.disconnect();
        }
        if (other != null) {
            other.stop(0);
        }
        station.stop();
    }

    private String live() {
        return "http://localhost:" + station.getPort() + "/131531/live";
    }

    /** Waits for the background work, then runs onPostExecute on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The timeout makes a hung task fail the test after 20 s instead of blocking the run.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A server of our own that answers /7.html with the given status and body. */
    private String otherServer(int status, String body) throws Exception {
        other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/7.html", ex -> {
            // The body is sent as ISO-8859-1, with its exact byte length as the response length.
            byte[] b = body.getBytes(ISO_8859_1);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        other.start();
        // The task gets a /stream URL on this server, and the answers checked below come from this
        // server's /7.html.
        return "http://localhost:" + other.getAddress().getPort() + "/stream";
    }

    // 7.html

    @Test
    public void readsTheStatusLineOfTheStreamsServer() throws Exception {
        listener = (HttpURLConnection) new URL(live()).openConnection();
        InputStream in = listener.getInputStream();
        // Reading the 44-byte WAV header shows the server has entered stream(), where it counts
        // the listener and sets the song title.
        in.read(new byte[44]);

        StreamInfoTask task = new StreamInfoTask(callback);
        task.execute(new String[]{live()});
        finish(task);

        assertEquals(1, streamInfo.currentListeners);
        // StationServer always reports status 1, and a bitrate of 8000 * 8 / 1000 = 64.
        assertEquals(1, streamInfo.status);
        assertEquals(64, streamInfo.bitrate);
        assertEquals("Radio 131531 live", streamInfo.getSongTitle());
        // Rebuilding the line from the parsed fields must give the server's own status line, so no
        // field is dropped or reordered.
        assertEquals(station.statusLine(), streamInfo.currentListeners + "," + streamInfo.status + ","
                + streamInfo.peakListeners + "," + streamInfo.maxListeners + "," + streamInfo.uniqueListeners + ","
                + streamInfo.bitrate + "," + streamInfo.getSongTitle());
    }

    @Test
    public void songTitleIsTheRemainderWithItsCommas() throws Exception {
        StreamInfoTask task = new StreamInfoTask(callback);
        // Six numeric fields come first; the bitrate is the sixth, 128, and the title is
        // everything after it, commas included.
        task.execute(otherServer(200, "<html><body>2,1,3,32,2,128,Artist, Title, Part 2</body></html>"));
        finish(task);

        assertEquals("[info]", events.toString());
        assertEquals(128, streamInfo.bitrate);
        assertEquals("Artist, Title, Part 2", streamInfo.getSongTitle());
    }

    // error codes: onStreamInfo(empty()) first, then onError(uri, code)

    @Test
    public void pageThatIsNotTheStatusLineIsMinusOne() throws Exception {
        String uri = otherServer(200, "<html><body>Welcome to our radio</body></html>");
        StreamInfoTask task = new StreamInfoTask(callback);
        task.execute(uri);
        finish(task);

        // A 200 page without a status line gives empty() and then code -1.
        assertEquals("[empty, error " + uri + " -1]", events.toString());
    }

    @Test
    public void httpStatusOtherThan200IsMinusThree() throws Exception {
        String uri = otherServer(404, "not found");
        StreamInfoTask task = new StreamInfoTask(callback);
        task.execute(uri);
        finish(task);

        // Any status other than 200, here 404, gives -3.
        assertEquals("[empty, error " + uri + " -3]", events.toString());
    }

    @Test
    public void unusableUrlIsMinusThree() throws Exception {
        StreamInfoTask task = new StreamInfoTask(callback);
        // A string that is not a URL also gives -3, the same code as a bad HTTP status.
        task.execute("not a url");
        finish(task);

        assertEquals("[empty, error not a url -3]", events.toString());
    }

    @Test
    public void networkFailureIsMinusTwo() throws Exception {
        // Binding port 0 picks a free port; closing the socket at once leaves nothing listening
        // there, so the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        String uri = "http://localhost:" + closed.getLocalPort() + "/131531/live";
        closed.close();
        StreamInfoTask task = new StreamInfoTask(callback);
        task.execute(uri);
        finish(task);

        assertEquals("[empty, error " + uri + " -2]", events.toString());
        // The empty result passed first is the shared instance.
        assertSame(StreamInfo.empty(), streamInfo);
    }

    @Test
    public void noCallbackAfterCancel() throws Exception {
        // Run doInBackground at once on this thread, so its result waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            StreamInfoTask task = new StreamInfoTask(callback);
            task.execute(live());
            // cancel comes after doInBackground has already run but before the main looper
            // delivers its result; a cancelled AsyncTask gets onCancelled instead of
            // onPostExecute.
            task.cancel(true);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restores the normal executor so later tests run their tasks in the background again.
            ShadowPausedAsyncTask.reset();
        }

        // Neither onStreamInfo nor onError was called.
        assertTrue(events.isEmpty());
    }

    // MetadataTask

    private TrackInfo metadata(String uri) throws Exception {
        // The callback only stores the result, so the helper returns null when the task delivers
        // null.
        MetadataTask task = new MetadataTask(info -> trackInfo = info);
        task.execute(uri);
        finish(task);
        return trackInfo;
    }

    @Test
    public void readsTheTagsOfAFile() throws Exception {
        String uri = "http://localhost:" + station.getPort() + "/131531/evening.wav";
        // The shadow looks metadata up by data source, so the key is the URI with an empty header
        // map and must equal the source the task sets.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 131531");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        TrackInfo info = metadata(uri);

        assertTrue(info.hasMetadata());
        assertEquals("Evening", info.title);
        assertEquals("Radio 131531", info.artist);
        // Album was not registered, so it comes back as an empty string, not null.
        assertEquals("", info.album);
        assertEquals("2026", info.year);
    }

    @Test
    public void fileWithoutTagsGivesEmptyFields() throws Exception {
        TrackInfo info = metadata("http://localhost:" + station.getPort() + "/131531/morning.wav");

        assertNotNull(info);
        // With no tags registered, the info is still built, with empty fields.
        assertFalse(info.hasMetadata());
        assertEquals("", info.title);
        assertEquals("", info.year);
    }

    @Test
    public void unreadableFileGivesNull() throws Exception {
        String path = "/sdcard/Music/broken.mp3";
        // Registers an IllegalArgumentException for this path, so the retriever fails on it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());

        // A failure to read gives null rather than an empty TrackInfo.
        assertNull(metadata(path));
    }
}
