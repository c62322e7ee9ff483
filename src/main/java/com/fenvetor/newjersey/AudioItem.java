package com.fenvetor.newjersey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a recorded file on a server, or a file in the app's
 * assets (a uri without a scheme, relative to the playlist's folder).
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry the station arrays name in their track_types: "stream" (live), "file"
     * (a recorded file) and "playlist" (a .pls that the playlist manager expands into streams).
     */
    public enum TrackType {
        STREAM, FILE, PLAYLIST;

        public boolean isLiveStream() {
            return this != FILE;
        }

        /** Unknown or missing names count as a recorded file. */
        static TrackType of(String name) {
            for (TrackType t : values()) {
                if (t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe form of isSameAs. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** Same track: same uri and title. */
    public boolean isSameAs(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return uri != null && !uri.contains("://");
    }

    /** A recorded file on a server, which can be downloaded and cached. */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isShareable();
    }

    /** The uri is a web address worth passing on. */
    public boolean isShareable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
