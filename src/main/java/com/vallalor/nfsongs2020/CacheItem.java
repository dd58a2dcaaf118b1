/*
 * An immutable record for one cached audio entry, together with the states that both download and
 * playback put it in; changing an entry means building a new item.
 */
package com.vallalor.nfsongs2020;

/**
 * One entry of an AudioCacheMap: the cached file's name inside the cache directory, the
 * temporary path of its download, whether the file is cached, its status and its value (the
 * playback position kept for the track). Items are immutable; the map replaces them.
 */
public final class CacheItem {

  /** Download states (AudioCacheService) and playback states (Audio568962) of an entry. */
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
    PLAYING, STREAMING, PAUSED, STOPPED
  }

  public final String fileName;
  public final String tempPath;
  public final boolean isCached;
  public final CacheState status;
  public final int value;

  CacheItem(String fileName, String tempPath, boolean isCached, CacheState status, int value) {
    this.fileName = fileName;
    this.tempPath = tempPath;
    this.isCached = isCached;
    this.status = status;
    this.value = value;
  }

  /**
   * The placeholder for an entry not known yet: no file, not cached, state NONE and position 0.
   */
  public static CacheItem empty() {
    return new CacheItem("", "", false, CacheState.NONE, 0);
  }
}
