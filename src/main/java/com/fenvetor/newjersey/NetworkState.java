package com.fenvetor.newjersey;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the audio cache can be used now. Called without a Context: the application Context is
 * kept here by NetworkStateInitProvider.
 */
public class NetworkState {

    static volatile Context context;

    /** The cache directory is usable: external storage is mounted when the directory is on it. */
    public static boolean isStorageAvailable() {
        String dir = AudioCacheMap.directory;
        if (dir != null && dir.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }
        return true;
    }

    /** A network is connected. True when no Context is set, so a download is tried. */
    public static boolean isDownloadAllowed() {
        Context c = context;
        if (c == null) return true;
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
