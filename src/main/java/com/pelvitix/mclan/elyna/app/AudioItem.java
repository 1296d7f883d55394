/*
 * A playlist track held as plain public fields and passed between components as a Parcelable.
 * hasUrl, isRemote and isAsset classify the url by its text alone: http(s), no scheme and not
 * absolute, or neither. equals and hashCode cover every field, while isSame matches tracks by url
 * only. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.pelvitix.mclan.elyna.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One track of a playlist: an asset, a file on storage, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry named in the track type arrays.
     */
    public enum TrackType {
        /** A single audio file: an asset, a file on storage or a remote file. */
        FILE,
        /** A live stream (for example a SHOUTcast station). */
        STREAM,
        /** A directory whose audio files become the tracks. */
        FOLDER;

        /**
         * Only STREAM counts as live. FILE and FOLDER do not.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Case-insensitive valueOf; null or an unknown name gives FILE.
         */
        public static TrackType fromName(String name) {
            if (name != null) {
                // Trimmed and uppercased in Locale.US, so " stream " gives STREAM, and a locale
                // such as Turkish cannot map "file" to a name that matches nothing.
                String trimmed = name.trim().toUpperCase(Locale.US);
                for (TrackType type : values()) {
                    if (type.name().equals(trimmed)) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.\\-]*:.*", Pattern.DOTALL);
    /**
     * One shared instance with null texts and FILE. Its fields are public, so a change made
     * through one caller of none() is seen by all of them.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    /** Never null; FILE by default. */
    public TrackType type = TrackType.FILE;

    public AudioItem() {
    }

    public AudioItem(String title, String description, String url, TrackType type) {
        this.title = title;
        this.description = description;
        this.url = url;
        // A null type falls back to FILE, which keeps the field non-null.
        this.type = type != null ? type : TrackType.FILE;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Reads the name written by writeToParcel. A missing or unknown name gives FILE.
        type = TrackType.fromName(in.readString());
    }

    /**
     * One shared empty item.
     */
    public static AudioItem none() {
        return NONE;
    }

    /**
     * Trims the url; null gives "".
     */
    public static String normalizeUrl(String url) {
        return url == null ? "" : url.trim();
    }

    /**
     * Both null, or both with the same url (ignoring case, after normalizeUrl).
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    /**
     * An http or https url.
     */
    public boolean isRemote() {
        if (!hasUrl()) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A file in the app's assets: a url with no scheme that is not an absolute path.
     */
    public boolean isAsset() {
        if (!hasUrl()) {
            return false;
        }
        String trimmed = url.trim();
        return !trimmed.startsWith("/") && !SCHEME.matcher(trimmed).matches();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares every field exactly and by case, unlike isSame, which looks only at the url and
        // ignores case.
        return ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Hashes the same fields equals compares, with 17 as the seed and 31 as the multiplier, so
        // equal items give equal hashes.
        for (Object field : new Object[]{title, description, url, artist, album, year, type}) {
            result = 31 * result + (field != null ? field.hashCode() : 0);
        }
        return result;
    }

    @Override
    public String toString() {
        return "AudioItem{" + title + ", " + url + ", " + type + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written by name and read back through fromName, and the writes keep the
        // order the Parcel constructor reads in.
        dest.writeString(type.name());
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
