/*
 * Parcelable record of one playlist track: its url, texts and a TrackType that decides whether
 * AudioService opens it from assets or streams it. Tracks are compared by url only, and one shared
 * empty item stands for no track. The parcel writes the fields in a fixed order with the enum
 * stored by name, so createFromParcel must read them in that same order.
 */
package com.talnolix.balkisee;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {
    /** How a track is played; a track-type string of the screens' arrays picks it. */
    public enum TrackType {
        ASSET,
        REMOTE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Reads a track-type string ("asset", "remote" or "live", any case). An empty or unknown
         * string gives REMOTE for an http(s) url and ASSET otherwise.
         */
        public static TrackType parse(String type, String url) {
            // Trimmed and lower-cased, so " Live " matches; null counts as an empty string.
            String name = type == null ? "" : type.trim().toLowerCase();
            if ("asset".equals(name)) {
                return ASSET;
            } else if ("remote".equals(name)) {
                return REMOTE;
            } else if ("live".equals(name)) {
                return LIVE;
            }
            return url != null && (url.startsWith("http://") || url.startsWith("https://")) ? REMOTE : ASSET;
        }
    }

    /**
     * Its null url makes the instance isSameTrack false against every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", null, TrackType.ASSET);

    /** Asset path relative to the playlist's folder, or an http(s) URL. */
    public String url;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType streamInfo;

    public AudioItem(String url, String title, String description, TrackType streamInfo) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamInfo = streamInfo;
    }

    /** The one item that is the same track as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return streamInfo == TrackType.ASSET;
    }

    public boolean isRemote() {
        // LIVE also counts as remote, so it is streamed, but only REMOTE is downloadable.
        return streamInfo == TrackType.REMOTE || streamInfo == TrackType.LIVE;
    }

    /** An on-demand network file, which the cache could store. */
    public boolean isDownloadable() {
        return streamInfo == TrackType.REMOTE;
    }

    public boolean isSameTrack(AudioItem other) {
        // Only urls are compared; titles and type are ignored. A null url never matches.
        return other != null && url != null && url.equals(other.url);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Reference equality comes first, so two nulls, or one item compared with itself, count as
        // the same track.
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum is written by name and read back with valueOf.
        out.writeString(streamInfo.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The three constructor arguments are read in the order writeToParcel wrote them;
            // streamInfo is set last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.streamInfo = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
