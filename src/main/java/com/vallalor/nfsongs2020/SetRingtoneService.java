/*
 * Each intent is handled on IntentService's worker thread, one at a time. onHandleIntent reads the
 * item, folder and type, and store picks the shared directory and MediaStore flag for the type.
 * store then opens the source through open and copies it with copy into either a
 * MediaStore-created entry or a file. The resulting content Uri becomes the system default, and
 * any IOException or SecurityException along the way turns into the ERROR broadcast.
 */
package com.vallalor.nfsongs2020;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset under AUDIO_FOLDER, or a remote file) to the shared Ringtones,
 * Notifications or Alarms place, registers it with MediaStore and makes it the default sound of
 * RINGTONE_TYPE (a RingtoneManager type). Answers with a local RINGTONE_SET broadcast, or ERROR
 * with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
  public static final String EXTRA_AUDIO_ITEM = "com.vallalor.nfsongs2020.SetRingtoneService.AUDIO_ITEM";
  public static final String EXTRA_AUDIO_FOLDER = "com.vallalor.nfsongs2020.SetRingtoneService.AUDIO_FOLDER";
  public static final String EXTRA_RINGTONE_TYPE = "com.vallalor.nfsongs2020.SetRingtoneService.RINGTONE_TYPE";
  public static final String RINGTONE_SET = "com.vallalor.nfsongs2020.SetRingtoneService.RINGTONE_SET";
  public static final String ERROR = "com.vallalor.nfsongs2020.SetRingtoneService.ERROR";
  public static final String EXTRA_ERROR_MESSAGE = "com.vallalor.nfsongs2020.extra.ERROR_MESSAGE";

  public SetRingtoneService() {
    super(SetRingtoneService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // Without the extra, the item is installed as the phone ringtone.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    Intent result;
    try {
      Uri uri = store(item, folder, type);
      // Changing a system default needs the write-settings permission; a refusal arrives as
      // SecurityException and is reported like an I/O failure.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = new Intent(RINGTONE_SET);
    } catch (IOException | SecurityException e) {
      result = new Intent(ERROR);
      // String.valueOf turns a null exception message into the text "null", so the extra is never
      // absent.
      result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
    }
    // A filter matches only intents whose categories it all lists, so receivers must include
    // CATEGORY_DEFAULT in their filters to hear these.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /**
   * From Android 10 the file goes in through MediaStore itself (RELATIVE_PATH); before, it is
   * written to the public directory and its path registered.
   */
  private Uri store(AudioItem item, String folder, int type) throws IOException {
    String directory;
    String flag;
    // Any type other than notification or alarm, for example TYPE_ALL, is stored and flagged as a
    // ringtone.
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        break;
      case RingtoneManager.TYPE_ALARM:
        directory = Environment.DIRECTORY_ALARMS;
        flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        break;
      default:
        directory = Environment.DIRECTORY_RINGTONES;
        flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        break;
    }
    // The file name is the last segment of the item's uri, for example "tones/bell.mp3" gives
    // "bell.mp3"; items with the same last segment overwrite each other.
    String name = Uri.parse(item.uri).getLastPathSegment();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    // Guessed from the extension alone; an unknown extension gives a null MIME type.
    values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
    values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
    // Marked not-music and flagged with the chosen kind so the system sound pickers list it and
    // music players skip it.
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    values.put(flag, true);

    ContentResolver resolver = getContentResolver();
    Uri uri;
    // Opened before the try so that the finally only closes a stream that exists; a failure to
    // open propagates with nothing to clean up.
    InputStream in = open(item, folder);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // The row is created first and MediaStore chooses where the file lives; the bytes are then
        // written through the Uri it returns.
        uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (null == uri) {
          throw new IOException("MediaStore refused " + name);
        }
        copy(in, resolver.openOutputStream(uri));
      } else {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The return value is ignored: an existing directory is fine, and a failure shows up when
        // the FileOutputStream cannot be created.
        dir.mkdirs();
        File file = new File(dir, name);
        copy(in, new FileOutputStream(file));
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Read after copy has closed the file, so the size is the complete length.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // The collection is picked from the path itself, so the row goes to the collection that
        // owns that storage location.
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
        // A row left from an earlier copy of the same file would clash with the new one.
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        uri = resolver.insert(collection, values);
        if (null == uri) {
          throw new IOException("MediaStore refused " + path);
        }
      }
    } finally {
      in.close();
    }
    return uri;
  }

  private InputStream open(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      // A non-empty folder is prefixed, for example folder "audio" and uri "bell.mp3" open the
      // asset "audio/bell.mp3"; a null or empty folder opens the uri as is.
      String path = null != folder && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
      return getAssets().open(path);
    }
    // Anything not an asset is fetched over the network with a plain URL stream.
    return new URL(item.uri).openStream();
  }

  /**
   * Always closes the output, even when reading fails, but leaves the input to the caller, which
   * closes it in store's finally.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
    } finally {
      out.close();
    }
  }
}
