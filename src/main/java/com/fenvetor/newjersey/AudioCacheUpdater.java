/*
 * Applies one finished download to a cache file and persists it, all under that file's lock, so a
 * Loader read or Saver write of the same file waits its turn. It uses the map AudioCacheService
 * already holds if there is one, otherwise reads the file, otherwise starts an empty map. Like
 * AudioCacheSaver, it runs in the foreground with the shared cache notification.
 */
package com.fenvetor.newjersey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: entry KEY of
 * AUDIO_CACHE_FILENAME gets file PATH, downloaded and DOWNLOADED. Broadcasts SAVED or ERROR
 * with all extras of the request. Started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.fenvetor.newjersey.extra.";
    /** Not R.id.audio_download_notification, which stays while downloads run. */
    private static final int NOTIFICATION_ID = 1315302;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        // Any other action, or a missing name, key or path, falls through to ERROR without
        // touching the file.
        if ("com.fenvetor.newjersey.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                // The outer lock spans the read, the change and the write. read and write take the
                // same lock again, which a Java monitor allows on the thread that already holds
                // it.
                synchronized (AudioCacheMap.fileLock(filename)) {
                    // Changing the registered map keeps the in-memory copy in step with the file,
                    // and any listeners set on it hear of the change.
                    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                    if (map == null) {
                        try {
                            map = AudioCacheMap.read(this, filename);
                        } catch (FileNotFoundException ex) {
                            // A missing file starts an empty map, so the entry is created fresh;
                            // any other read error ends in ERROR.
                            map = new AudioCacheMap(null);
                        }
                    }
                    // setPath deletes a file left at a different old path before the entry is
                    // marked downloaded. Each setter returns early when its value is unchanged.
                    map.setPath(key, path);
                    map.setCached(key, true);
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    AudioCacheMap.write(this, filename, map);
                }
                result = "SAVED";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.fenvetor.newjersey.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver match the answer to its KEY and PATH.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // true removes the notification together with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
