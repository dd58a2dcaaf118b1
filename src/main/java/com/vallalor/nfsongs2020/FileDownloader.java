/*
 * Serves download and cancel requests one at a time on a single worker thread, in arrival order. A
 * download writes to a .tmp file beside the target and renames it into place only when it is
 * complete, broadcasting DOWNLOADING, then PROGRESS, then DOWNLOADED, CANCELLED or ERROR locally.
 * A cancel is put in a shared set as soon as it arrives on the main thread. The worker's read loop
 * polls that set between reads. When the cancel's own queued turn comes, it reports only a cancel
 * that no download consumed.
 */
package com.vallalor.nfsongs2020;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH + ".tmp", then moves it to TO_PATH, one request
 * after another. Every broadcast carries the request's extras. The CANCEL action cancels the
 * download of its FROM_URI, whether running or still queued.
 */
public class FileDownloader extends IntentService {

  /**
   * Sent as the intent action, with the same FROM_URI as the download to stop.
   */
  static final String ACTION_CANCEL = "com.vallalor.nfsongs2020.FileDownloader.action.CANCEL";
  /**
   * Prefix of every broadcast action; reply appends the state word, e.g. ...broadcast.PROGRESS.
   */
  private static final String BROADCAST = "com.vallalor.nfsongs2020.FileDownloader.broadcast.";
  /**
   * Optional list of lower-case MIME types; a response whose type equals one of them exactly is
   * refused.
   */
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
      "com.vallalor.nfsongs2020.extra.UNACCEPTABLE_MIME_TYPES";

  /** URLs whose cancel has come in and not yet been met by their download. */
  private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Noted at once on the main thread; the worker is busy with the download it cancels.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    if (ACTION_CANCEL.equals(intent.getAction())) {
      // No download met this cancel (none ran for the URL): the entry is told it is cancelled.
      if (cancelled.remove(from)) {
        send(reply("CANCELLED", intent));
      }
    } else {
      download(intent, from);
    }
  }

  private void download(Intent request, String from) {
    String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    File to = new File(toPath);
    File temp = new File(toPath + ".tmp");
    // A cancel that arrived while this request waited in the queue stops it before any network
    // use.
    if (cancelled.remove(from)) {
      send(reply("CANCELLED", request));
      return;
    }
    // Only a finished download is ever moved to TO_PATH, so a file there is complete.
    if (to.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
      send(reply("DOWNLOADED", request));
      return;
    }
    send(reply("DOWNLOADING", request));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(from).openConnection();
      String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Any code outside 200–299 is an error, e.g. 206 passes but 304 or 404 do not.
      if (code / 100 != 2) {
        error(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
        return;
      }
      String type = connection.getContentType();
      // Parameters are cut off and the type lower-cased, e.g. "Audio/MPEG; charset=x" becomes
      // "audio/mpeg"; a missing header gives the empty string.
      String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
      List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      if (unacceptable != null && unacceptable.contains(mimeType)) {
        error(request, "Unacceptable content type " + mimeType + ": " + from);
        return;
      }
      // An unknown length (-1) is reported as a total of 0.
      long total = Math.max(connection.getContentLengthLong(), 0);
      boolean wasCancelled = false;
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[8192];
        long done = 0;
        long lastReport = SystemClock.uptimeMillis();
        int n;
        // The set is checked before each read, and remove both tests for and consumes the cancel,
        // so the cancel's own queued turn later sends nothing.
        while (!(wasCancelled = cancelled.remove(from)) && (n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
          done += n;
          // Progress goes out at most about every 500 ms of uptime, and only after a read, so a
          // stalled stream sends none.
          if (SystemClock.uptimeMillis() - lastReport >= 500) {
            lastReport = SystemClock.uptimeMillis();
            send(reply("PROGRESS", request)
                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
          }
        }
      }
      if (wasCancelled) {
        // Only the partial .tmp is removed; TO_PATH is never written by a cancelled download.
        temp.delete();
        send(reply("CANCELLED", request));
      } else if (temp.renameTo(to)) {
        send(reply("DOWNLOADED", request));
      } else {
        temp.delete();
        error(request, "Unable to move the download to " + toPath);
      }
    } catch (IOException e) {
      // Any connection, read or write failure drops the partial file and reports the exception's
      // text.
      temp.delete();
      error(request, e.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private Intent reply(String what, Intent request) {
    // Copying all request extras lets receivers match a reply to its request by FROM_URI, TO_PATH
    // or any other extra they set.
    return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
  }

  private void error(Intent request, String message) {
    send(reply("ERROR", request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
  }

  private void send(Intent message) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(message);
  }
}
