package com.fenvetor.newjersey;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current position and play modes. Playlists come from a
 * PlaylistBuilder (built from the station's resource arrays, or expanded by its playlist manager)
 * or from a PlaylistLoader (read back from the file the manager saved).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the listener asked for the next track; COMPLETED: the last one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static Random random;

    public String id;
    public String title;
    /** The assets folder that asset items' uris are relative to. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /** The player's state when this list was last handed over; never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /* Descriptive values the playlist managers carry from a list to its expanded form. */
    public String creator, info, annotation, image, filesPath, descriptionsPath, titlesPath,
            trackTypesPath, type, description, name, imageUrl, maxAge, singleton, version,
            minPlayListener, path, baseUrl, author, created, publisher, homepage, genre, artwork,
            website, category, lastUpdated, currentTrack, introFile, outroFile, introTitle,
            outroTitle, groupId, iconUrl, flags, url, order, shuffle, repeat, playOrder,
            currentIndex, position, baseDir, prefix, suffix, tag, dataPath, sortOrder, folderName,
            fileName, displayName, listUrl, pathPrefix, tagPrefix, cacheDir, expandedDir, extra,
            source, filename;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int current = -1;

    Playlist() {
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        current = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getCurrentItem() {
        return getItem(current);
    }

    public boolean isCurrent(int index) {
        return index == current;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public void previous() {
        if (items.isEmpty()) {
            current = -1;
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            current = shuffled();
        } else {
            current = current <= 0 ? items.size() - 1 : current - 1;
        }
    }

    /**
     * Moves to the next track. A track that ended is played again under ONE_TRACK; at the end of
     * the list an ended track leaves no current track unless ALL_TRACKS repeats, while a manual
     * step wraps to the first.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            current = -1;
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return;
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            current = shuffled();
        } else if (current + 1 < items.size()) {
            current++;
        } else {
            current = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
    }

    /** A random index other than the current one, when there is another. */
    private int shuffled() {
        prepare();
        if (items.size() == 1) {
            return 0;
        }
        int index = random.nextInt(items.size() - 1);
        return current >= 0 && index >= current ? index + 1 : index;
    }

    /** Same list: the same id, whatever version of it. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very list object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** True when a track of the arrays is a playlist that its manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Sets up the shared random source of shuffled play. */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /** The rest of the stream as UTF-8 text. */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        return data.toString("UTF-8");
    }

    /**
     * Reads a playlist back from, or writes it to, a file in the app's private storage (a JSON
     * object). A new instance serves one load or one save.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; a malformed file fails. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                JSONObject json = new JSONObject(readText(in));
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.current = json.getInt("current");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && state != LoadState.CANCELLED; i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = p;
                if (state != LoadState.CANCELLED) {
                    state = LoadState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("current", playlist.current)
                        .put("timestamp", timestamp).put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays of a station. Entries of type playlist
     * (.pls) are expanded into the streams they name; that fetch is the only network work, runs
     * on the caller's thread and can be cancelled from another.
     */
    public static class PlaylistBuilder {

        public String id;
        public String title;
        /** Becomes the playlist's folder. */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /* Descriptive values, carried over by the playlist managers. */
        public String creator, info, annotation, image, filesPath, descriptionsPath, titlesPath,
                trackTypesPath, type, description, name, imageUrl, maxAge, singleton, version,
                minPlayListener, baseUrl, author, created, publisher, homepage, genre, artwork,
                website, category, lastUpdated, currentTrack, introFile, outroFile, introTitle,
                outroTitle, groupId, iconUrl, flags, url, order, shuffle, repeat,
                currentIndex, position, baseDir, prefix, suffix, tag, dataPath, sortOrder,
                folderName, fileName, displayName, listUrl, pathPrefix, tagPrefix, cacheDir,
                expandedDir, extra, baseId;

        private final List<String[]> entries = new ArrayList<String[]>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[]{files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /** The playlist, or null when a playlist entry could not be fetched or the build was cancelled. */
        public Playlist build() {
            started = true;
            try {
                Playlist p = new Playlist();
                p.id = id;
                p.title = title;
                p.folder = path;
                p.expandMode = expandMode;
                p.shuffleMode = shuffleMode;
                p.repeatMode = repeatMode;
                for (String[] e : entries) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(e[3]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        expand(p, e);
                    } else {
                        p.items.add(new AudioItem(e[0], e[1], e[2], type));
                    }
                    if (cancelled) {
                        return null;
                    }
                }
                return p;
            } catch (IOException e) {
                return null;
            } finally {
                finished = true;
            }
        }

        /** Adds the streams of a .pls file: FileN entries, titled by TitleN when it is given. */
        private void expand(Playlist p, String[] entry) throws IOException {
            connection = (HttpURLConnection) new URL(entry[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry[0]);
                }
                String[] lines = readText(connection.getInputStream()).split("\r?\n");
                for (String line : lines) {
                    if (line.startsWith("File")) {
                        int eq = line.indexOf('=');
                        String number = line.substring(4, eq);
                        String streamTitle = entry[1];
                        for (String t : lines) {
                            if (t.startsWith("Title" + number + "=")) {
                                streamTitle = t.substring(t.indexOf('=') + 1);
                            }
                        }
                        p.items.add(new AudioItem(line.substring(eq + 1).trim(), streamTitle, entry[2],
                                AudioItem.TrackType.STREAM));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isPending() {
            return !started;
        }
    }
}
