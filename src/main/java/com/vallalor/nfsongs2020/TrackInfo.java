/*
 * Holds a track's artist, album and year as plain strings, set once in the constructor.
 */
package com.vallalor.nfsongs2020;

/**
 * A track's own metadata, as MediaMetadataRetriever reads it. A field is null when the track does
 * not carry it.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
