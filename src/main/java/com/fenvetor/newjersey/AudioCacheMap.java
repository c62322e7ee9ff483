package com.fenvetor.newjersey;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries of one cache file, keyed by source uri. Safe to use from several
 * threads. The static read and write helpers are the file format of audio_cache.dat, shared by
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onDeleteResult(String uri, String path, boolean status);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    private static final int MAGIC = 0x41434D46; // "ACMF"
    private static final int VERSION = 1;

    /** Absolute cache directory, set by NetworkStateInitProvider when the process starts. */
    static volatile String directory;
    private static final Map<String, Object> fileLocks = new HashMap<String, Object>();

    /** Told when the map deletes a file itself. */
    public volatile MapListener mapListener;
    /** Told of every change, with the entry's current state. */
    public volatile CacheSession.StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public synchronized boolean isKnown(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy of the entry, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.state == state) return;
            item.state = state;
        }
        changed(key, state);
    }

    public void setCached(String key, boolean cached) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.downloaded == cached) return;
            item.downloaded = cached;
            state = item.state;
        }
        changed(key, state);
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.progress == progress) return;
            item.progress = progress;
            state = item.state;
        }
        changed(key, state);
    }

    /**
     * For a known key its file name. Any other string is taken as a file name: an absolute one is
     * returned as it is, a relative one resolved against getDirectory(); null or "" gives "".
     */
    public String getPath(String key) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null) return item.fileName;
        }
        if (key == null || key.length() == 0) return "";
        if (new File(key).isAbsolute()) return key;
        return new File(getDirectory(), key).getAbsolutePath();
    }

    /** Sets the entry's file name; a file left at a different old path is deleted. */
    public void setPath(String key, String path) {
        String oldPath;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = entry(key);
            oldPath = item.fileName;
            if (oldPath.equals(path)) return;
            item.fileName = path;
            state = item.state;
        }
        deleteFile(key, oldPath);
        changed(key, state);
    }

    public String getDirectory() {
        return directory;
    }

    /** The file under getDirectory() a download of uri is written to. */
    public String createPath(String uri) {
        String name = uri;
        int ix = name.indexOf('?');
        if (ix >= 0) name = name.substring(0, ix);
        ix = name.indexOf('#');
        if (ix >= 0) name = name.substring(0, ix);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String extension = "";
        ix = name.lastIndexOf('.');
        if (ix > 0) {
            extension = name.substring(ix);
            name = name.substring(0, ix);
        }
        if (name.length() == 0) name = "audio";
        name = name + "-" + String.format("%08x", uri.hashCode()) + extension;
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies the entries of other into this map. Other's entry wins, unless only the entry here
     * is downloaded. The losing entry's file is deleted when it is not the winner's.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> incoming = other.snapshot();
        Map<String, String> losers = new LinkedHashMap<String, String>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : incoming.entrySet()) {
                CacheItem theirs = e.getValue();
                CacheItem ours = items.get(e.getKey());
                CacheItem winner = theirs;
                CacheItem loser = ours;
                if (ours != null && ours.downloaded && !theirs.downloaded) {
                    winner = ours;
                    loser = theirs;
                }
                items.put(e.getKey(), winner);
                if (loser != null && !loser.fileName.equals(winner.fileName)) {
                    losers.put(e.getKey(), loser.fileName);
                }
            }
        }
        for (Map.Entry<String, String> e : losers.entrySet()) {
            deleteFile(e.getKey(), e.getValue());
        }
    }

    /** The lock loader, saver and updater hold while they use the cache file filename. */
    static Object fileLock(String filename) {
        synchronized (fileLocks) {
            Object lock = fileLocks.get(filename);
            if (lock == null) {
                lock = new Object();
                fileLocks.put(filename, lock);
            }
            return lock;
        }
    }

    /** Reads the app-private cache file filename; FileNotFoundException if there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        synchronized (fileLock(filename)) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                    throw new IOException("Not an audio cache file: " + filename);
                }
                AudioCacheMap map = new AudioCacheMap(null);
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.fileName = in.readUTF();
                    item.downloaded = in.readBoolean();
                    String state = in.readUTF();
                    item.progress = in.readInt();
                    try {
                        item.state = CacheItem.CacheState.valueOf(state);
                    } catch (IllegalArgumentException ex) {
                        item.state = CacheItem.CacheState.NONE;
                    }
                    // The download ended with the process that ran it.
                    if (item.state == CacheItem.CacheState.DOWNLOADING) item.state = CacheItem.CacheState.QUEUED;
                    map.items.put(key, item);
                }
                return map;
            } finally {
                in.close();
            }
        }
    }

    /** Writes map to the app-private file filename through filename + ".tmp" and a rename. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        Map<String, CacheItem> entries = map.snapshot();
        synchronized (fileLock(filename)) {
            String tmpName = filename + ".tmp";
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(tmpName, Context.MODE_PRIVATE)));
            try {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeInt(entries.size());
                for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                    CacheItem item = e.getValue();
                    out.writeUTF(e.getKey());
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
            } finally {
                out.close();
            }
            if (!context.getFileStreamPath(tmpName).renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to rename " + tmpName + " to " + filename);
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> result = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            result.put(e.getKey(), copy(e.getValue()));
        }
        return result;
    }

    /** The entry for key, created when missing. Called with the lock held. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheState state) {
        CacheSession.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    private void deleteFile(String key, String path) {
        if (path == null || path.length() == 0) return;
        File file = new File(path);
        if (!file.exists()) return;
        file.delete();
        MapListener listener = mapListener;
        if (listener != null) listener.onDeleteResult(key, path, !file.exists());
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.state = item.state;
        result.downloaded = item.downloaded;
        result.fileName = item.fileName;
        result.progress = item.progress;
        return result;
    }
}
