/*
 * Turns one request that names a cache file into a loaded map held by AudioCacheService, plus a
 * single local broadcast that reports the outcome. IntentService runs each request on its worker
 * thread, one after another.
 */
package com.fenvetor.newjersey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an app-private cache file into a new AudioCacheMap, registers it with AudioCacheService
 * under the file's name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.fenvetor.newjersey.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing or empty name skips the read and reports ERROR.
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                // A map is registered only when read in full, so a failed read registers nothing.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        // The outcome word ends the action, so receivers register for one action per result; the
        // name is echoed back even when it is null.
        Intent broadcast = new Intent("com.fenvetor.newjersey.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // MERGE_AND_DELETE is passed through to the receiver and defaults to false; this service
        // does not act on it.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
