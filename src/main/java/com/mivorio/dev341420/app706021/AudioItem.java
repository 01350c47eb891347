/*
 * Holds a track's text, its uri and where its audio comes from, and is passed between components
 * as a Parcelable. Identity is uri plus title, so artist, album, year, description and source are
 * ignored when items are compared.
 */
package com.mivorio.dev341420.app706021;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * One track of a playlist: a file in the app's assets, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track's audio comes from. */
    public enum Source {
        ASSET, REMOTE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * empty() returns this one shared instance; its fields are not final, so a change to it is
     * seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    String title;
    String description;
    String uri;
    String artist = "";
    String album = "";
    String year = "";
    Source source;

    AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Anything not an asset counts as remote, so a STREAM item is remote too.
     */
    boolean isRemote() {
        return source != Source.ASSET;
    }

    /**
     * Also needs an http or https uri, so a remote item with another scheme is not shareable.
     */
    boolean isShareableUrl() {
        return isRemote() && URLUtil.isNetworkUrl(uri);
    }

    /** True when other stands for the same track: the same uri and title. */
    boolean matches(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /**
     * True when both are the same object, including both null; otherwise a null a gives false and
     * matches handles a null b.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match createFromParcel's read order: title, description, uri, artist, album, year, then
     * the source by name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Source starts as null and is set from its name only after the three text fields are
            // read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
