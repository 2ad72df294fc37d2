/*
 * Parcelable record of a track's uri, display fields and kind of source. The static helpers decide
 * track identity by normalised uri, which the player uses to find the loaded track again in a
 * newer copy of a playlist. isCacheable limits the download cache to remote http(s) files. equals
 * and hashCode compare all seven fields, so two copies of one track with different titles are
 * unequal although isSameTrack holds.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: a bundled asset (uri is the asset's name), a remote file or a live
 * stream (uri is its URL).
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, REMOTE, LIVE;

        boolean isLive() {
            return this == LIVE;
        }

        /**
         * Maps a track type of R.array.Audio477105_track_types ("asset", "remote", "live").
         * Any other value counts as a bundled asset.
         */
        static Source fromType(String type) {
            // Case is ignored, so "LIVE" and "Live" both give LIVE; null gives ASSET.
            if ("live".equalsIgnoreCase(type)) return LIVE;
            if ("remote".equalsIgnoreCase(type)) return REMOTE;
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * null when never set; isAssetTrack, isRemote and isCacheable are then all false.
     */
    public Source source;

    public AudioItem() {
    }

    /**
     * An item with no uri and no source; it is the same track as nothing.
     */
    static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://host/a/" and " http://host/a" compare
     * equal (callers compare the results ignoring case). null gives "".
     */
    static String normalizeUri(String uri) {
        if (uri == null) return "";
        String r = uri.trim();
        if (r.endsWith("/")) {
            r = r.substring(0, r.length() - 1);
        }
        return r;
    }

    /**
     * True when both items are there and their uris agree after normalizeUri, ignoring case.
     */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.uri == null || b.uri == null) return false;
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Only remote files fetched over http(s) can be downloaded into the cache; live streams never
     * end, and assets are on the device already.
     */
    boolean isCacheable() {
        if (source != Source.REMOTE || uri == null) return false;
        String u = uri.trim().toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    boolean isAssetTrack() {
        return source == Source.ASSET;
    }

    /**
     * Remote files and live streams: the uri is a URL.
     */
    boolean isRemote() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album)
                && Objects.equals(year, other.year)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, album, year, source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Fields are written in the order that createFromParcel reads them back, so the two lists
        // must change together.
        dest.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String source = in.readString();
            // valueOf throws for a name this enum lacks; writeToParcel only ever writes names of
            // this enum.
            item.source = source != null ? Source.valueOf(source) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
