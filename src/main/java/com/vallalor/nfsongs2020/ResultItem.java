/*
 * Carries one result object from a task to its listener, with stream statistics and/or TrackInfo
 * filled in.
 */
package com.vallalor.nfsongs2020;

/**
 * What a track-info task found: a live stream's server statistics, or (trackInfo) a track's
 * metadata. empty() is the shared "nothing found" answer, matched by reference.
 */
final class ResultItem {
    /**
     * One shared instance: a caller that changes its fields would change the answer every later
     * empty() caller sees.
     */
    private static final ResultItem EMPTY = new ResultItem();

    /** Non-zero while the stream's source is connected. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts as "" rather than null, so getStreamTitle never returns null unless a caller assigns
     * it.
     */
    String streamTitle = "";
    TrackInfo trackInfo;

    static ResultItem empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
