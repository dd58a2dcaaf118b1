/*
 * Value object for one track, passed between components as a Parcelable. The uri decides how the
 * track is reached: isAsset for bundled files, isDownloadable for http and https addresses.
 * Identity for playback is isSameAs on uri, title and player type, with the shared empty item
 * never matching anything.
 */
package com.vallalor.nfsongs2020;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A uri without a scheme names a bundled asset, relative to the
 * playlist's folder; any other uri is a remote file or stream.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.STREAM);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public PlayerType playerType;

    public AudioItem(String uri, String title, String description, PlayerType playerType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.playerType = playerType;
    }

    /**
     * Fields are read in the same order writeToParcel writes them; playerType travels as its enum
     * name.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        playerType = PlayerType.valueOf(in.readString());
    }

    /**
     * The shared empty item, matched by reference: it is the same as no item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return null != uri && uri.length() > 0 && !uri.contains(":");
    }

    public boolean isDownloadable() {
        return null != uri && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * An asset path means nothing outside the app, so only a remote uri is shared.
     */
    public boolean hasShareableUri() {
        return isDownloadable();
    }

    public boolean isSameAs(AudioItem other) {
        // Description, album, artist and year are ignored. The empty item is never the same, even
        // as itself.
        return null != other && this != EMPTY && other != EMPTY && equal(uri, other.uri)
            && equal(title, other.title) && playerType == other.playerType;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // A null first item gives false, and isSameAs gives false for a null second one.
        return null != a && a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return null == a ? null == b : a.equals(b);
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
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(playerType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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
