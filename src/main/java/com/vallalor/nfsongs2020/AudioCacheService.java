/*
 * Keeps an in-memory map of cached audio entries keyed by URL and hands loading, saving,
 * downloading and updating to helper services through intents; their results come back as local
 * broadcasts to four receivers. currentKey names the active cache file, and the static registry
 * lets the saver, the loader and cache switches reach the same map objects. savingFilename and
 * loadingFilename each mark one request in flight, and broadcasts for other names are ignored.
 * pendingDownloads and foregroundCount track active downloads so the shared notification is
 * removed when the last one ends. lastChangeTime against lastSaveTime decides whether a save is
 * due. onCreate must run first, since it assigns broadcastManager and registers the receivers.
 */
package com.vallalor.nfsongs2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that loads the audio cache into memory, saves it back when
 * necessary, and downloads audio files into the cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Process-wide registry from cache filename to map, created lazily by the first registerCache
     * call, so it is null until then; requestSave, switchCache and the merge branch of the loader
     * receiver all go through it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Filename of the active cache, empty until switchCache sets it; save and load commands fall
     * back to it, and download intents carry it so their result broadcasts can be matched through
     * forCurrent.
     */
    private String currentKey = "";
    /**
     * Set to the current time by statusListener and after each accepted load or merge;
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only from a SAVED broadcast, to the timestamp the matching save request carried, not to
     * the time the save finished.
     */
    private long lastSaveTime;

    /**
     * URLs whose downloads are in progress. The set is created on first add and set back to null
     * when its last key is removed, so null means none are pending.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads currently counted against the foreground notification; each end handler subtracts
     * one, clamps at zero, then requests a save if needed and removes the notification.
     */
    private int foregroundCount;

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of the save in flight, or empty; requestSave refuses a second request for the same
     * name, and the saver receiver ignores broadcasts naming any other file.
     */
    private String savingFilename;
    /**
     * Filename of the plain load in flight, or empty; loadCache refuses a repeat request for it,
     * and CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are honoured only when they name it.
     */
    private String loadingFilename;
    /**
     * Filename to load once the current save ends; whether the save succeeds, is cancelled or
     * fails, a non-empty value starts loadCache and is then cleared.
     */
    private String queuedKey = "";
    /**
     * Extra listener that statusListener calls after sending its broadcast; it stays null unless
     * assigned, and is then skipped.
     */
    private AudioCacheApi.StatusListener externalListener;

    /**
     * Broadcast/Intent extras
     */
    public static final String ACTION_START =
            "com.vallalor.nfsongs2020.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE =
            "com.vallalor.nfsongs2020.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE =
            "com.vallalor.nfsongs2020.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD =
            "com.vallalor.nfsongs2020.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            "com.vallalor.nfsongs2020.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM =
            "com.vallalor.nfsongs2020.AudioCache.action.SET_ITEM";
    /**
     * Actions of the local broadcasts this service sends; every one is sent with CATEGORY_DEFAULT,
     * so a receiver's IntentFilter must include that category to match.
     */
    public static final String BROADCAST_STATUS_CHANGE =
            "com.vallalor.nfsongs2020.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.vallalor.nfsongs2020.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING =
            "com.vallalor.nfsongs2020.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.vallalor.nfsongs2020.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED =
            "com.vallalor.nfsongs2020.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED =
            "com.vallalor.nfsongs2020.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED =
            "com.vallalor.nfsongs2020.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED =
            "com.vallalor.nfsongs2020.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.vallalor.nfsongs2020.AudioCache.broadcast.ERROR";
    /**
     * EXTRA_FILENAME names a cache file, while EXTRA_FROM_URI carries the URL used as entry key
     * and EXTRA_TO_PATH the local file path.
     */
    public static final String EXTRA_FILENAME =
            "com.vallalor.nfsongs2020.extra.FILENAME";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.vallalor.nfsongs2020.extra.ACCEPT_HEADER";
    public static final String EXTRA_FROM_URI =
            "com.vallalor.nfsongs2020.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.vallalor.nfsongs2020.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.vallalor.nfsongs2020.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.vallalor.nfsongs2020.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.vallalor.nfsongs2020.extra.ERROR_MESSAGE";
    /**
     * EXTRA_FILE holds the URL in status and error broadcasts, and an empty string in errors that
     * carry no URL.
     */
    public static final String EXTRA_FILE =
            "com.vallalor.nfsongs2020.extra.FILE";
    public static final String EXTRA_AUTOPLAY =
            "com.vallalor.nfsongs2020.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.vallalor.nfsongs2020.extra.AUTOPLAY_INTENT";
    /**
     * On save requests this carries the request time, which the saver's SAVED broadcast returns
     * and which becomes lastSaveTime.
     */
    public static final String EXTRA_TIMESTAMP =
            "com.vallalor.nfsongs2020.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE =
            "com.vallalor.nfsongs2020.extra.OVERWRITE";
    public static final String EXTRA_STATUS =
            "com.vallalor.nfsongs2020.extra.STATUS";
    /**
     * When true on ACTION_SAVE_CACHE, the save is skipped unless hasUnsavedChanges reports a
     * change.
     */
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.vallalor.nfsongs2020.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.vallalor.nfsongs2020.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY =
            "com.vallalor.nfsongs2020.extra.KEY";
    public static final String EXTRA_PATH =
            "com.vallalor.nfsongs2020.extra.PATH";
    /**
     * Marks loads started by loadAndMerge; the loader receiver sends such results to its merge
     * branch and keeps them away from loadingFilename.
     */
    public static final String EXTRA_MERGE_AND_DELETE =
            "com.vallalor.nfsongs2020.extra.MERGE_AND_DELETE";

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Attached to every map this service creates or adopts: a successful removal sends
     * BROADCAST_DELETED with URL and path, and a failed one sends BROADCAST_ERROR with a formatted
     * message naming the path.
     */
    private AudioCacheMap.EntryRemovedListener deleteListener =
            new AudioCacheMap.EntryRemovedListener() {
            @Override
            public void onEntryRemoved(String url, String path, boolean success) {
                if (success) {
                    broadcastDeleted(url, path);
                }
                else {
                    broadcastErrorMessage(url,
                            getString(R.string.unable_to_delete_file, path));
                }
            }
            };

    /**
     * No status listener is passed here because statusListener is declared further down and is
     * still null while this initialiser runs; onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * SharedPreferences file holding not-found markers, one boolean per cache filename under the
     * key PREF_NF followed by the filename.
     */
    private static final String PREFS = "AudioCacheService";

    private static final String PREF_NF = "notfound_";

    /**
     * Mark file as not found. This will prevent endless attempts to find
     * files that are missing.
     * @param context the current Activity or Service context.
     * @param filename the not found filename.
     */
    private static void markNotFound(Context context, String filename) {
        // Null or empty names are ignored, so no key made of the bare prefix is ever written;
        // apply stores the flag asynchronously.
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NF + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reports the marker written by markNotFound, and false for a null or empty name or an absent
     * key; loadAndMerge uses it to skip files already known to be missing.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean isNF = false;
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (sp != null) {
                isNF = sp.getBoolean(PREF_NF + filename, false);
            }
        }
        return isNF;
    }

    /**
     * A null map removes the key instead of storing it, since ConcurrentHashMap rejects null
     * values; a null or empty key changes nothing.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, before any map has been registered, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap result = null;
        if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
            result = cacheMaps.get(key);
        }
        return result;
    }

    /**
     * Makes the map for filename the active one. If none is registered, a fresh map is created,
     * registered and loaded, and the old map is dropped without a merge. If one is registered, the
     * listeners are reattached and, when save is true and the map differs, the current map is
     * merged into it. currentKey is set before loadCache so the LOADED broadcast matches it. That
     * broadcast calls this method again, and since the map is now registered, the else branch
     * runs.
     */
    private void switchCache(String filename, boolean save) {
        AudioCacheMap nextCache = getCache(filename);
        boolean loadFile = false;
        if (nextCache == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadFile = true;
        }
        else {
            nextCache.removedListener = deleteListener;
            nextCache.statusListener = statusListener;
            if (save && (cache != null) && (nextCache != cache)) {
                nextCache.merge(cache);
            }
            cache = nextCache;
        }
        currentKey = filename;
        if (loadFile) {
            loadCache(filename);
        }
    }

    /**
     * Binding clients receive a ServiceBinder built around this instance and call the
     * AudioCacheApi methods on it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Builds the notification channel on Android O and later, where notifications need one,
     * ensures a map exists, attaches statusListener, and registers the four helper receivers. Each
     * registration is guarded by a null check, so a receiver is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
                NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the id used in getNotificationBuilder, or the
        // progress notification has no channel on these versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map, or the shared EMPTY one, is replaced by a real map so the status listener
        // can be attached below.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        cache.statusListener = statusListener;
        // Receives start, progress, completion, cancellation and error broadcasts from
        // FileDownloader.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.vallalor.nfsongs2020.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.vallalor.nfsongs2020.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.vallalor.nfsongs2020.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.vallalor.nfsongs2020.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.vallalor.nfsongs2020.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.vallalor.nfsongs2020.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.vallalor.nfsongs2020.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.vallalor.nfsongs2020.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first requestSave is not mistaken for a
                // duplicate.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.vallalor.nfsongs2020.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.vallalor.nfsongs2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.vallalor.nfsongs2020.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.vallalor.nfsongs2020.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first loadCache is not mistaken for a
                // duplicate.
                loadingFilename = "";
            }
        }
        // Receives the outcome of SET_DOWNLOADED requests forwarded to AudioCacheUpdater for cache
        // files other than the active one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.vallalor.nfsongs2020.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.vallalor.nfsongs2020.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.vallalor.nfsongs2020.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Each call adds one to foregroundCount and re-posts under the same notification id, so
     * several concurrent downloads share a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Dispatches command intents by action; START and SET_ITEM only ensure the service is running.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename falls back to currentKey; if both are empty, requestSave ignores
            // the call.
            if (((filename == null) || (filename.length() == 0)) && (currentKey != null) &&
                    (currentKey.length() > 0)) {
                filename = currentKey;
            }
            // Without the flag the save always runs; with it, a save happens only when
            // lastChangeTime is later than lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) && (currentKey != null) &&
                    (currentKey.length() > 0)) {
                filename = currentKey;
            }
            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // The URL is the entry key; overwrite, autoplay and the pending intent are passed
            // straight to download.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent intentToSend =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(key, overwrite, autoplay, intentToSend);
        }
        else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(key);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Receivers go first so no helper broadcast reaches a service being torn down. savingFilename
     * is cleared before saveIfChanged, so the final save is not refused as a duplicate. The save
     * is requested while cache is still set. The listeners are detached afterwards, so the map,
     * which stays in the static registry, no longer calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.removedListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Both times start at zero, so nothing counts as unsaved until the first status change or load
     * sets lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentKey, so nothing happens while no cache is selected, because requestSave
     * rejects an empty filename.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            requestSave(currentKey, cache);
        }
    }

    /**
     * Registers the active map under its key before the switch so switchCache can find it again
     * later, then requests its save.
     */
    private void registerAndSave() {
        registerCache(currentKey, cache);
        saveCache(currentKey);
    }

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration depends on it being
     * set first.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * forCurrent is true when the broadcast names the active cache file. Otherwise an action is
     * handled locally only when the active map already has the URL. Each action string has its own
     * if, and at most one matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean forCurrent = (filename != null) && filename.equals(currentKey);
            // Marks the entry as downloading and adds the URL to pendingDownloads, which is a
            // no-op when download already added it, so the end handlers later count it.
            if ("com.vallalor.nfsongs2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0) &&
                        (forCurrent || cache.hasEntry(key))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, toPath);
                }
            }
            // Completion sets the entry's flag and DOWNLOADED status, fires any autoplay intent,
            // reports BROADCAST_DOWNLOADED, and releases the foreground slot if the download was
            // counted.
            if ("com.vallalor.nfsongs2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrent || cache.hasEntry(key)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setFlag(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // explicitly ignored.
                                }
                            }
                        }
                        // Computed before the URL leaves pendingDownloads, since isPendingDownload
                        // would be false after the removal.
                        boolean countThis = forCurrent || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        // Example: with two downloads running, the count goes from 2 to 1 and the
                        // notification stays; the second completion takes it to 0, requests a save
                        // if needed, and removes the notification.
                        if (countThis) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The result names another cache file, so the original extras plus filename,
                    // key and path are forwarded to AudioCacheUpdater. When the active map also
                    // has the URL, both the local update above and this forward happen. On Android
                    // O and later, startForegroundService requires the started service to call
                    // startForeground promptly.
                    if (!forCurrent) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((filename != null) && (filename.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0)) {
                            Intent updateIntent = new Intent(
                                    "com.vallalor.nfsongs2020.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updateIntent.putExtra(EXTRA_KEY, key);
                            updateIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
            }
            // Example: a TO_PATH of "/data/files/cache/song.mp3" shows as "song.mp3"; with no '/',
            // the last backslash is tried, and with neither separator the whole path is shown.
            if ("com.vallalor.nfsongs2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0) &&
                        (forCurrent || cache.hasEntry(key))) {
                    long progress =
                            intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total =
                            intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (toPath != null) {
                        int slashpos = toPath.lastIndexOf('/');
                        if (slashpos < 0) {
                            slashpos = toPath.lastIndexOf('\\');
                        }
                        if (slashpos >= 0) {
                            toPath = toPath.substring(slashpos + 1);
                        }
                    }
                    else {
                        toPath = "";
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder
                            .setContentText(toPath)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the id passed to startForeground, so the foreground notification's
                    // progress is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Sets the CANCELLED status and releases the foreground slot when the download was
            // counted; no BROADCAST_CANCELLED is sent for downloads here.
            if ("com.vallalor.nfsongs2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrent || cache.hasEntry(key)) {
                        cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                        if (forCurrent || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A message from the downloader is passed on with the URL; without one, a generic
            // BROADCAST_ERROR with an empty EXTRA_FILE is sent.
            if ("com.vallalor.nfsongs2020.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrent || cache.hasEntry(key)) {
                        cache.setStatus(key, CacheItem.CacheState.ERROR);
                        String errMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errMsg != null) && (errMsg.length() > 0)) {
                            broadcastErrorMessage(key, errMsg);
                        }
                        else {
                            broadcastError();
                        }
                        if (forCurrent || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only broadcasts naming the save in flight are acted on, so a stale result after requestSave
     * replaced savingFilename is ignored. Every outcome clears savingFilename and then starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.vallalor.nfsongs2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    // A change made while the save was in flight stays unsaved.
                    lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, lastSaveTime);
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ((queuedKey != null) && (queuedKey.length() > 0)) {
                        loadCache(queuedKey);
                        queuedKey = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime untouched, so the changes still count as
            // unsaved.
            if ("com.vallalor.nfsongs2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedKey != null) && (queuedKey.length() > 0)) {
                        loadCache(queuedKey);
                        queuedKey = "";
                    }
                }
            }
            // A failed save also leaves lastSaveTime as it was, so a later saveIfChanged retries.
            if ("com.vallalor.nfsongs2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedKey != null) && (queuedKey.length() > 0)) {
                        loadCache(queuedKey);
                        queuedKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: plain loads started by loadCache, and merge loads from
     * loadAndMerge flagged with EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.vallalor.nfsongs2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean result = false;
                if (filename != null) {
                    if (filename.length() > 0) {
                        // A merge is accepted only for a file other than currentKey whose map is
                        // registered. That map becomes active with the current map merged in, and
                        // is registered under currentKey. The old file is deleted, marked not
                        // found so loadAndMerge does not ask again, and its key removed from the
                        // registry.
                        if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                            if (filename != null) {
                                if ((filename.length() > 0) && !filename.equals(currentKey)) {
                                    AudioCacheMap otherCache = getCache(filename);
                                    if (otherCache != null) {
                                        otherCache.removedListener = deleteListener;
                                        otherCache.statusListener = statusListener;
                                        if ((otherCache != cache) && (cache != null)) {
                                            otherCache.merge(cache);
                                        }
                                        cache = otherCache;
                                        registerCache(currentKey, cache);
                                        // getFileStreamPath resolves the name inside the app's
                                        // private files directory; the delete result is ignored.
                                        File f = getFileStreamPath(filename);
                                        String path = f.getAbsolutePath();
                                        if (f.exists()) {
                                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public void onDeleteResult(boolean deleted) {
                                                    // do nothing
                                                }
                                            }).execute(path);
                                        }
                                        markNotFound(AudioCacheService.this, filename);
                                        if (filename.length() > 0) {
                                            if (cacheMaps != null) {
                                                cacheMaps.remove(filename);
                                            }
                                        }
                                        result = true;
                                    }
                                }
                            }
                            // lastChangeTime moves only when a merge actually happened, so the
                            // merged map is written back under currentKey by the next conditional
                            // save.
                            if (result) {
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                        else {
                            // A plain load counts only while its file is still the active one;
                            // switchCache with save true merges the current map into the
                            // registered one if they differ.
                            if (filename.equals(currentKey)) {
                                switchCache(filename, true);
                                if (filename.equals(queuedKey)) {
                                    queuedKey = "";
                                }
                                // Marks the loaded data as changed, so the next saveIfChanged
                                // writes it back.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                loadingFilename = "";
                            }
                        }
                    }
                }
            }
            if ("com.vallalor.nfsongs2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge load, a missing file is marked so loadAndMerge stops requesting it; for
            // a plain load, it is reported as an error only when it names the load in flight.
            if ("com.vallalor.nfsongs2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            // Errors from merge loads are dropped silently; only the plain load in flight is
            // reported.
            if ("com.vallalor.nfsongs2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of updates forwarded for other cache files. When the downloader receiver
     * already removed the URL from pendingDownloads because the active map had it,
     * isPendingDownload is false here, so the foreground count is not decremented twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String filename;
            if ("com.vallalor.nfsongs2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    filename = intent.getStringExtra(EXTRA_PATH);
                    // EXTRA_AUTOPLAY and the pending intent arrive here because the forwarding
                    // copied all the downloader's extras.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // explicitly ignored.
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filename);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A URL that is not pending is still reported as downloaded, but the
                        // foreground count is left alone.
                        broadcastDownloaded(key, filename);
                    }
                }
            }
            // Cancellation and error only release the foreground slot for pending URLs; neither
            // sends a broadcast to clients.
            if ("com.vallalor.nfsongs2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.vallalor.nfsongs2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Built once and reused, so each progress update only changes the text and the bar.
     * setOnlyAlertOnce keeps repeated updates from alerting again, and setOngoing keeps the
     * notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    void broadcastLoaded(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_LOADED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Sent by download when the file already exists and no overwrite was asked for, with the URL
     * and the existing local path.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ALREADY_IN_CACHE);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, from);
        msg.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastDownloading(String from, String to) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_DOWNLOADING);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, from);
        msg.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(msg);
    }

    void broadcastDownloaded(String from, String to) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_DOWNLOADED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, from);
        msg.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(msg);
    }

    void broadcastDeleted(String from, String to) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_DELETED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, from);
        msg.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(msg);
    }

    void broadcastCancelled(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_CANCELLED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Carries no message and an empty EXTRA_FILE, so receivers cannot tell which URL or file
     * failed.
     */
    void broadcastError() {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Puts the URL or path in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE, under the same
     * action as broadcastError.
     */
    void broadcastErrorMessage(String from, String errMsg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errMsg);
        intent.putExtra(EXTRA_FILE, from);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False when nothing is pending or when from is null.
     */
    boolean isPendingDownload(String from) {
        return (pendingDownloads != null) && (from != null) &&
                pendingDownloads.contains(from);
    }

    /**
     * Adding a URL that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Initiate a download.
     * @param from the URL for the remote asset.
     * @param overwrite if true, overwrite/replace existing file (if it exists)
     * @param autoplay if true, play it only after the file has been saved
     *                 to disk.
     * @param intentToSend the intent pending, if it's not yet time
     *                     to play the file.
     * @return true if the file is already cached, already downloading,
     *         or the download was started.
     */
    public boolean download(String from, boolean overwrite, boolean autoplay,
                            PendingIntent intentToSend) {
        boolean result = false;
        // don't download it again if it's already in progress
        if (isPendingDownload(from)) {
            result = true;
        }
        else {
            // Returns false without side effects when no map is active or the URL is null or
            // empty.
            if ((cache != null) && (from != null) && (from.length() > 0)) {
                if (!overwrite) { // if not overwriting
                    // if the file is already in cache, and if it exists...
                    if (cache.isFileCached(from)) {
                        String tofile = cache.getFilePath(from);
                        File file = new File(tofile);
                        if (file.exists()) { // ... then it's already downloaded
                            cache.setStatus(from, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(from, tofile);
                            return true;
                        }
                    }
                }
                // Without connectivity nothing is queued and false is returned; no notification is
                // shown and the count does not change.
                if (ConnectivityUtils.isAvailable()) {
                    // Each download that starts enters the foreground and adds one to
                    // foregroundCount. The DOWNLOADED, CANCELLED and ERROR handlers subtract
                    // one each.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    cache.setStatus(from, CacheItem.CacheState.QUEUED);
                    // otherwise, download it.
                    new File(cache.getDirectory()).mkdirs();
                    String filename = cache.getTempPath(from);
                    cache.setTempPath(from, filename);
                    Intent intent = new Intent(AudioCacheService.this,
                            FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, from);
                    intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(from));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // currentKey travels with the request so the result broadcasts can set
                    // forCurrent, or be forwarded to the updater when the user has switched caches
                    // meanwhile.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (intentToSend != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, intentToSend);
                    }
                    // The downloader always gets false; the overwrite argument only decides
                    // whether the cached-file check above is skipped.
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    // Lists text/html as an unacceptable MIME type under the
                    // UNACCEPTABLE_MIME_TYPES extra.
                    ArrayList<String> unacceptables = new ArrayList<>();
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.vallalor.nfsongs2020.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptables);
                    startService(intent);
                    addPendingDownload(from);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Same as download with no overwrite, no autoplay and no pending intent.
     */
    public boolean enqueueDownload(String from) {
        return download(from, false, false, null);
    }

    /**
     * Sends a cancel only while the entry is QUEUED or DOWNLOADING; the CANCELLED broadcast that
     * follows releases the foreground slot.
     */
    public void cancelDownload(String from) {
        if ((cache != null) && (from != null) && (from.length() > 0)) {
            CacheItem.CacheState status = cache.getStatus(from);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                // if in the process of downloading this
                Intent intent =
                        new Intent("com.vallalor.nfsongs2020.FileDownloader.action.CANCEL",
                                null, getApplicationContext(),
                                FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
                startService(intent);
            }
        }
    }

    private void saveCache(String filename) {
        requestSave(filename, cache);
    }

    // the map is handed to AudioCacheSaver through the static registry
    private void requestSave(String filename, AudioCacheMap map) {
        // A second request for the name in flight is dropped. A different name replaces
        // savingFilename, so the earlier save's result broadcast is then ignored. The map is
        // registered before the saver starts.
        if ((filename != null) && (filename.length() > 0) && (map != null) &&
                !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Requests a plain load; a repeat request for the load in flight is dropped, and the result
     * arrives at the loader receiver.
     */
    void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) &&
                !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            // Starting the load clears a matching queued key, so the saver receiver does not start
            // it again.
            if (filename.equals(queuedKey)) {
                queuedKey = "";
            }
        }
    }

    /**
     * These accessors delegate to the active map and return false, an empty string or an empty
     * item when no map is active, as after onDestroy.
     */
    public boolean isFileCached(String url) {
        boolean result = false;
        if (cache != null) {
            result = cache.isFileCached(url);
        }
        return result;
    }

    public String getFilePath(String url) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(url);
        }
        return result;
    }

    /**
     * Returns true once a cached entry is found, before the asynchronous delete finishes; the real
     * outcome arrives as BROADCAST_DELETED or an error broadcast. If the file is already gone, the
     * entry is reset at once and nothing is broadcast.
     */
    public boolean deleteCachedFile(String url) {
        boolean result = false;
        if ((cache != null) && (url != null) && (url.length() > 0)) {
            if (ConnectivityUtils.isAvailable()) {
                if (cache.isFileCached(url)) {
                    String filename = cache.getFilePath(url);
                    if ((filename != null) && (filename.length() > 0)) {
                        File file = new File(filename);
                        if (file.exists()) {
                            new FileDeleteTask(
                                    new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onDeleteResult(boolean deleted) {
                                    if (deleted) {
                                        // Clears the cached flag and returns the entry to READY so
                                        // the URL can be downloaded again.
                                        cache.setFlag(url, false);
                                        cache.setStatus(url, CacheItem.CacheState.READY);
                                        broadcastDeleted(url, filename);
                                    }
                                    else {
                                        broadcastErrorMessage(url,
                                                getString(R.string.unable_to_delete_file, filename));
                                    }
                                }
                            }).execute(filename);
                        } else {
                            cache.setFlag(url, false);
                            cache.setStatus(url, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    public String getEntryUrl(String url) {
        String result = "";
        if (cache != null) {
            result = cache.getEntryUrl(url);
        }
        return result;
    }

    public CacheItem getEntry(String url) {
        CacheItem result;
        if (cache != null) {
            result = cache.getEntry(url);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    public boolean hasEntry(String url) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasEntry(url);
        }
        return result;
    }

    /**
     * The setters below do nothing while no map is active.
     */
    public void setEntryValue(String url, int value) {
        if (cache != null) {
            cache.setValue(url, value);
        }
    }

    public void setEntryValueStatus(String url, int value, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setValueStatus(url, value, status);
        }
    }

    public void setEntryStatus(String url, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    public void setEntryFlag(String url, boolean value) {
        if (cache != null) {
            cache.setFlag(url, value);
        }
    }

    public String getCacheDirectory() {
        String dir = "";
        if (cache != null) {
            dir = cache.getDirectory();
        }
        return dir;
    }

    /**
     * Cases: the same name does nothing. With no current key, switchCache merges the current
     * unnamed map into any registered one. Otherwise the current map is registered and saved under
     * its old key, then switchCache runs with save false, so the two stay separate. Example:
     * currentKey "a", selectCache("b") saves "a", then finds or creates and loads "b".
     */
    public void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentKey)) {
                    return;
                }
                if ((currentKey == null) || (currentKey.length() <= 0)) {
                    switchCache(filename, true);
                    return;
                }
                registerAndSave();
            }
            switchCache(filename, false);
        }
    }

    /**
     * Asks the loader to read oldKey as a merge load. It is skipped when oldKey is marked not
     * found or is the active key. loadingFilename is not set, so it neither blocks nor is blocked
     * by plain loads.
     */
    public void loadAndMerge(String oldKey) {
        if (oldKey.length() > 0) {

            if (!isNotFound(this, oldKey)) {
                if (!oldKey.equals(currentKey)) {
                    Intent intent = new Intent(AudioCacheService.this,
                            AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, oldKey);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Attached to each active map: every status change stamps lastChangeTime, sends
     * BROADCAST_STATUS_CHANGE and then calls externalListener if one is set.
     */
    private AudioCacheApi.StatusListener statusListener =
            new AudioCacheApi.StatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.CacheState status) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChanged(key, status);
                    if (externalListener != null) {
                        externalListener.onStatusChanged(key, status);
                    }
                }
            };

    private void broadcastStatusChanged(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The value is the enum name.
        intent.putExtra(EXTRA_STATUS, status.name());
        // The URL goes in EXTRA_FILE, the same extra error broadcasts use, so one receiver can
        // read both.
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }
}
