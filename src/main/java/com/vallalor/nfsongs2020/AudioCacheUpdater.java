/*
 * Records a finished download in an audio cache other than the active one and writes that cache
 * back to its file. The registered map is preferred over the file, and only the file is written.
 * Foreground promotion and the shared notification work as in AudioCacheSaver.
 */
package com.vallalor.nfsongs2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (EXTRA_KEY) in the cache EXTRA_AUDIO_CACHE_FILENAME,
 * which is not the service's current one: in its registered map, else in its file, and saves
 * that file. Broadcasts SAVED, CANCELLED (that cache exists no more) or ERROR, with the request's
 * extras (EXTRA_KEY, EXTRA_PATH, the autoplay extras). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

  /** Distinct from R.id.audio_download_notification and from AudioCacheSaver's. */
  private static final int NOTIFICATION_ID = 0x5A7F;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is dropped with no broadcast at all.
    if (!"com.vallalor.nfsongs2020.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
        intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCache(filename);
      // The file is loaded only when it exists, so a cache with neither a map nor a file ends as
      // CANCELLED rather than raising FileNotFoundException.
      if (map == null && getFileStreamPath(filename).exists()) {
        map = AudioCacheMap.load(this, filename);
      }
      if (map == null) {
        result = "CANCELLED";
      } else {
        // A key with no entry gets one here, named by fileNameFor. Each call notifies the map's
        // statusListener, and a freshly loaded map has none.
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        map.save(this, filename);
      }
    } catch (IOException | IllegalArgumentException e) {
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.vallalor.nfsongs2020.AudioCacheUpdater.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
  }
}
