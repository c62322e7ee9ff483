package com.fenvetor.newjersey;

/**
 * The fields of a stream server's status page (7.html). status 0 = offline.
 * empty() stands for "no stream info" and is compared by identity.
 */
final class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    String getSongTitle() {
        return songTitle;
    }

    static StreamInfo empty() {
        return EMPTY;
    }
}
