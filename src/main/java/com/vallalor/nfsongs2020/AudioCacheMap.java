/*
 * LRU store of audio cache entries plus their on-disk format. Reads and the set methods go through
 * one lock on the map. Every set method builds a fresh CacheItem from the current one and stores
 * it through put, which tells statusListener. Eviction happens inside
 * LinkedHashMap.removeEldestEntry after each insertion. save and load write and read a flat binary
 * list of entries in recency order. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater use
 * save and load.
 */
package com.vallalor.nfsongs2020;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries, keyed by URL, most recently used last. The files live in the
 * "audio_cache" directory of the app's files. Beyond the capacity, the least recently used entry
 * is dropped and its cached file deleted, which removedListener is told of. Every change of an
 * entry is told to statusListener. Safe to use from several threads.
 */
public class AudioCacheMap {

  public interface EntryRemovedListener {
    void onEntryRemoved(String url, String path, boolean success);
  }

  /** Holds nothing: its capacity is 0, so whatever is put in is dropped at once. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public volatile AudioCacheApi.StatusListener statusListener;
  public volatile EntryRemovedListener removedListener;

  private final int capacity;
  private final LinkedHashMap<String, CacheItem> entries;

  public AudioCacheMap(int capacity, EntryRemovedListener removedListener) {
    this.capacity = capacity;
    this.removedListener = removedListener;
    // Access order is true, so get and put move an entry to the end and iteration starts at the
    // least recently used one. containsKey does not count as a use, so hasEntry leaves the order
    // alone.
    entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // With capacity 0, as in EMPTY, each insertion pushes the size to 1 and is removed at
        // once.
        if (size() <= AudioCacheMap.this.capacity) {
          return false;
        }
        CacheItem item = eldest.getValue();
        // Only an entry whose file is flagged cached gets its file deleted and the listener told.
        // An uncached entry is dropped silently. The file is deleted even when no listener is set.
        if (item.isCached) {
          String path = pathOf(item);
          boolean deleted = new File(path).delete();
          EntryRemovedListener listener = AudioCacheMap.this.removedListener;
          if (listener != null) {
            listener.onEntryRemoved(eldest.getKey(), path, deleted);
          }
        }
        return true;
      }
    };
  }

  public String getDirectory() {
    return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getPath();
  }

  private String pathOf(CacheItem item) {
    return new File(getDirectory(), item.fileName).getPath();
  }

  /** A stable name for the URL's file: a name-based UUID of the URL, with the URL's extension. */
  static String fileNameFor(String url) {
    String ext = MimeTypeMap.getFileExtensionFromUrl(url);
    String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
    return ext.isEmpty() ? name : name + "." + ext;
  }

  public synchronized boolean hasEntry(String url) {
    return entries.containsKey(url);
  }

  /** The entry of the URL, or CacheItem.empty() when there is none. */
  public synchronized CacheItem getEntry(String url) {
    // The get also marks the entry as recently used.
    CacheItem item = entries.get(url);
    return item != null ? item : CacheItem.empty();
  }

  public synchronized boolean isFileCached(String url) {
    CacheItem item = entries.get(url);
    return item != null && item.isCached;
  }

  /** The full path of the URL's file, or "" when the URL has no entry. */
  public synchronized String getFilePath(String url) {
    CacheItem item = entries.get(url);
    return item != null ? pathOf(item) : "";
  }

  /** The cached file's URI when the URL's file is cached, otherwise the URL itself. */
  public synchronized String getEntryUrl(String url) {
    CacheItem item = entries.get(url);
    // Only a flagged entry is redirected to its file; a pending download still resolves to the
    // remote URL.
    return (item != null && item.isCached) ? Uri.fromFile(new File(pathOf(item))).toString() : url;
  }

  /** The stored temporary path, else the file path with ".tmp" (as FileDownloader writes). */
  public synchronized String getTempPath(String url) {
    CacheItem item = entries.get(url);
    if (item == null) {
      return "";
    }
    // An entry with tempPath "" and fileName "u.mp3" gives "<files>/audio_cache/u.mp3.tmp".
    return item.tempPath.length() > 0 ? item.tempPath : pathOf(item) + ".tmp";
  }

  public synchronized CacheItem.CacheState getStatus(String url) {
    return getEntry(url).status;
  }

  public synchronized void setTempPath(String url, String path) {
    // A URL with no entry gets a new one here, so any set method creates the entry and may evict
    // the eldest.
    CacheItem old = current(url);
    put(url, new CacheItem(old.fileName, path, old.isCached, old.status, old.value));
  }

  public synchronized void setStatus(String url, CacheItem.CacheState status) {
    CacheItem old = current(url);
    put(url, new CacheItem(old.fileName, old.tempPath, old.isCached, status, old.value));
  }

  public synchronized void setFlag(String url, boolean isCached) {
    CacheItem old = current(url);
    put(url, new CacheItem(old.fileName, old.tempPath, isCached, old.status, old.value));
  }

  public synchronized void setValue(String url, int value) {
    CacheItem old = current(url);
    put(url, new CacheItem(old.fileName, old.tempPath, old.isCached, old.status, value));
  }

  public synchronized void setValueStatus(String url, int value, CacheItem.CacheState status) {
    CacheItem old = current(url);
    put(url, new CacheItem(old.fileName, old.tempPath, old.isCached, status, value));
  }

  /** The URL's entry, or a new one named after the URL. */
  private CacheItem current(String url) {
    CacheItem item = entries.get(url);
    return item != null ? item
        : new CacheItem(fileNameFor(url), "", false, CacheItem.CacheState.NONE, 0);
  }

  /**
   * The listener is called inside the caller's synchronized method, on the caller's thread, after
   * the entry is stored.
   */
  private void put(String url, CacheItem item) {
    entries.put(url, item);
    AudioCacheApi.StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(url, item.status);
    }
  }

  /** Takes in every entry of other; where both hold a URL, other's entry wins. */
  public void merge(AudioCacheMap other) {
    // Other's entries are copied under other's lock before this lock is taken, so the two locks
    // are never held together. Merging two maps into each other therefore cannot deadlock.
    List<Map.Entry<String, CacheItem>> others = other.snapshot();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> e : others) {
        // This inserts directly rather than through put, so statusListener is not told of merged
        // entries. Eviction still applies.
        entries.put(e.getKey(), e.getValue());
      }
    }
  }

  private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
    // The copy lets save write the entries to the file without holding the lock.
    return new ArrayList<>(entries.entrySet());
  }

  /** Writes every entry, least recently used first, to the named file in the app's files. */
  void save(Context context, String filename) throws IOException {
    // The snapshot follows access order, so load, which re-inserts in file order, restores the
    // same recency.
    List<Map.Entry<String, CacheItem>> all = snapshot();
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
        context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
      // Format: an int count, then per entry the URL, fileName and tempPath, the cached flag, the
      // status name and the int value.
      out.writeInt(all.size());
      for (Map.Entry<String, CacheItem> e : all) {
        CacheItem item = e.getValue();
        out.writeUTF(e.getKey());
        out.writeUTF(item.fileName);
        out.writeUTF(item.tempPath);
        out.writeBoolean(item.isCached);
        out.writeUTF(item.status.name());
        out.writeInt(item.value);
      }
    }
  }

  /** Reads a map written by save; FileNotFoundException when there is no such file. */
  static AudioCacheMap load(Context context, String filename) throws IOException {
    // Loaded maps get the default capacity and no removed listener. A file holding more entries
    // than that capacity loses its oldest entries while loading, and their cached files are
    // deleted.
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(
        context.openFileInput(filename)))) {
      for (int n = in.readInt(); n > 0; n--) {
        String url = in.readUTF();
        // Java evaluates the constructor's arguments left to right, so the fields are read in the
        // order save wrote them.
        map.entries.put(url, new CacheItem(in.readUTF(), in.readUTF(), in.readBoolean(),
            CacheItem.CacheState.valueOf(in.readUTF()), in.readInt()));
      }
    }
    return map;
  }
}
