/*
 * Persists a map that AudioCacheService already holds in memory to its cache file, and reports the
 * result by local broadcast. For each start the service enters the foreground before the request
 * is queued, showing the shared low-importance notification that notification() builds. It leaves
 * the foreground in onDestroy, once IntentService has worked through its queue and stopped.
 */
package com.fenvetor.newjersey;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that app-private file and
 * broadcasts SAVED or ERROR. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.fenvetor.newjersey.extra.";
    /** Not R.id.audio_download_notification, which stays while downloads run. */
    private static final int NOTIFICATION_ID = 1315301;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before the request is queued so that it comes soon after
        // startForegroundService. Each start repeats it with the same id, which only refreshes the
        // one notification.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Nothing is read from disk here: a name for which getCacheMap returns null ends in ERROR
        // without touching the file.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // write copies the entries first, then writes a .tmp file and renames it under the
                // file's lock, so a write that throws leaves the previous file as it was.
                AudioCacheMap.write(this, filename, map);
                result = "SAVED";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.fenvetor.newjersey.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // true removes the notification together with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    /** The notification of the cache file services while they run in the foreground. */
    static Notification notification(Context context) {
        // Notification channels exist only from Android O; on older releases the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is missing, so the Saver and the Updater share
            // the one audio_cache channel over repeated calls.
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        // setOnlyAlertOnce keeps the repeated startForeground calls from alerting again for the
        // same notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .build();
    }
}
