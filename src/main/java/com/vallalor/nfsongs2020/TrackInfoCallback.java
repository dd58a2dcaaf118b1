/*
 * Called with a track's metadata once it has been read.
 */
package com.vallalor.nfsongs2020;

/**
 * Receives a track's metadata; null when it could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
