package com.fenvetor.newjersey;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track-info tasks (StreamInfoTask, AssetInfoTask, MetadataTask), the type of
 * the activities' task field. The callbacks run in onPostExecute, which AsyncTask skips once the
 * task is cancelled: after cancel(true) no callback fires.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The tags of the retriever's source, "" for each that is missing. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
