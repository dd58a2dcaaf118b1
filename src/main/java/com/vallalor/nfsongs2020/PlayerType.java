/*
 * Tells ordinary tracks from live streams, which players treat as endless and without duration.
 */
package com.vallalor.nfsongs2020;

/**
 * How a track is played: STREAM is an ordinary track (a bundled asset or a remote file), LIVE_STREAM
 * a live radio stream that has no end and no duration.
 */
public enum PlayerType {
    STREAM,
    LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
