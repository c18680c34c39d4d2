/*
 * Value type for one playlist track, passed between components as a Parcelable, for example in
 * AudioService's STATE_CHANGED broadcasts. Its uri decides the source: an http or https URL is a
 * web source, and anything else is an asset name resolved against the playlist folder. equals
 * compares every field. isSame compares only normalized uris, which playback uses to decide
 * whether a requested track is already loaded.
 */
package com.selvavel.doaa_zawaj;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset file name in the playlist's folder, or a web URL.
 */
public class AudioItem implements Parcelable {

    /** The values of the R.array.*_track_types entries. */
    public enum Type {
        FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared placeholder with null title, uri and description. With a null uri, isWebUrl is false,
     * so it counts as an asset.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        // The first four reads follow the constructor's parameter order, and the three after it
        // fill the metadata. Both must match the write order in writeToParcel.
        this(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebUrl() {
        String s = uri != null ? uri.toLowerCase() : "";
        return s.startsWith("http://") || s.startsWith("https://");
    }

    public boolean isAsset() {
        return !isWebUrl();
    }

    public boolean isDownloadable() {
        // Excludes web URLs whose type is LIVE_STREAM. Assets are never downloadable, because they
        // are not web URLs.
        return isWebUrl() && !type.isLiveStream();
    }

    /** The same track: the same object, or uris equal after normalizing, ignoring case. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    /** Trimmed and percent-decoded. */
    public static String normalizeUri(String uri) {
        return Uri.decode(uri.trim());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // Stricter than isSame: raw uris are compared case-sensitively and every metadata field
        // must match. hashCode uses the same fields, so the two stay consistent.
        return Objects.equals(title, other.title) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && Objects.equals(uri, other.uri) && Objects.equals(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, artist, album, year, uri, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
