/*
 * Callback types for audio cache clients; StatusListener gets the entry's key and its new status.
 */
package com.vallalor.nfsongs2020;

/**
 * What a client of the audio cache is given; AudioCacheService implements it.
 */
public interface AudioCacheApi {

  /** Told of every change of an entry, with the entry's status after the change. */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
  }
}
