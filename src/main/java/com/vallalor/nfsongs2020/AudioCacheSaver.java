/*
 * Writes a registered audio cache map to its file, one request at a time on the IntentService
 * worker thread. The result goes out as a local broadcast carrying the request's extras.
 */
package com.vallalor.nfsongs2020;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService's registry) to that file in
 * the app's files. Broadcasts SAVED, CANCELLED (nothing registered to save) or ERROR, with the
 * request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

  /** Distinct from R.id.audio_download_notification and from AudioCacheUpdater's. */
  private static final int NOTIFICATION_ID = 0x5A7E;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** The notification of the short foreground work of the saver and the updater. */
  static Notification notification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Each start command promotes the service before the intent is queued for the worker, so the
    // promotion happens even while an earlier request is still being saved.
    startForeground(NOTIFICATION_ID, notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getCache(filename);
    String result = "SAVED";
    // Nothing is registered under that name, so nothing is written and the file on disk is left as
    // it was.
    if (map == null) {
      result = "CANCELLED";
    } else {
      try {
        map.save(this, filename);
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.vallalor.nfsongs2020.AudioCacheSaver.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
  }
}
