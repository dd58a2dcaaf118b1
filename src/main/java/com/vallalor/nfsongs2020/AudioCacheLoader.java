/*
 * Loads a saved audio cache map on the IntentService worker thread, one request at a time. The
 * outcome reaches callers only through a local broadcast whose action ends in the result word.
 */
package com.vallalor.nfsongs2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files and registers the map under that
 * name in AudioCacheService's registry. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, with the
 * request's extras (EXTRA_FILENAME, EXTRA_MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    String result = "LOADED";
    try {
      AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException | IllegalArgumentException e) {
      result = "ERROR";
    }
    // putExtras copies the request's extras, so a receiver can match the reply to the filename it
    // asked for.
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.vallalor.nfsongs2020.AudioCacheLoader.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
  }
}
