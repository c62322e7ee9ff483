/*
 * The service reads an audio item, an asset folder and a RingtoneManager type from the intent
 * extras, maps the type to a public sounds directory and builds media store values that flag only
 * that type. It opens the source, gets an output either from a media store insert (API 29 and
 * later) or from a plain file followed by an insert (earlier), copies the bytes and makes the
 * inserted uri the default for the type. The result starts as ERROR and changes only when an
 * insert returned a uri. The broadcast is sent after the try block whether or not an exception was
 * caught.
 */
package com.fenvetor.newjersey;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (from the assets or
 * its web address) to the matching folder of the external storage, registers the copy with the
 * media store and makes it the default sound of that type. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Both the extra keys and the broadcast actions share this prefix, for example PREFIX +
     * "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.fenvetor.newjersey.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // The default 0 matches none of the three types below, so a missing extra gives a null
        // directory and an ERROR result.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        String result = PREFIX + "ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
            if (item != null && item.uri != null && directory != null) {
                // For example "sounds/bell.mp3" gives "bell.mp3", which is used both as the file
                // name and to guess the MIME type.
                String name = Uri.parse(item.uri).getLastPathSegment();
                String mime = URLConnection.guessContentTypeFromName(name);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                // The source is opened before any output exists, so if opening throws, nothing is
                // inserted or written.
                InputStream in = open(item, folder);
                Uri uri;
                OutputStream out;
                if (Build.VERSION.SDK_INT >= 29) {
                    // The media store places the file itself under the sounds folder of its type.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null uri gives a null stream, and copy then only closes the input.
                    out = uri != null ? getContentResolver().openOutputStream(uri) : null;
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    File file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // The file is created only once its directory exists; if mkdirs fails, out and
                    // uri stay null and the result stays ERROR.
                    out = dir.isDirectory() || dir.mkdirs() ? new FileOutputStream(file) : null;
                    uri = out != null ? getContentResolver().insert(
                            MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values) : null;
                }
                // Runs even when out is null, so that the input stream is always closed.
                copy(in, out);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = PREFIX + "RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // IntentFilter matching requires every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** An asset is opened under the playlist's folder, anything else at its web address. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "pop" and uri "a.mp3" the asset path is "pop/a.mp3"; a null or empty
            // folder uses the uri as it is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // getResponseCode sends the request and waits for the status line.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /** Copies and closes both; a null out only closes in. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            if (out != null) {
                byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8192 bytes until read returns no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            // The nested finally closes out even if closing in throws.
            try {
                in.close();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }
}
