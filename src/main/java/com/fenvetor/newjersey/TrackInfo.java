package com.fenvetor.newjersey;

/**
 * The tags of an audio file. A missing tag is "", never null.
 */
final class TrackInfo {

    String title = "";
    String artist = "";
    String album = "";
    String year = "";

    boolean hasMetadata() {
        return !title.isEmpty() || !artist.isEmpty() || !album.isEmpty() || !year.isEmpty();
    }
}
