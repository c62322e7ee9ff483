package com.fenvetor.newjersey;

/**
 * Receives the result of an AssetInfoTask or MetadataTask on the UI thread.
 */
interface TrackInfoListener {

    /** info is null when the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
