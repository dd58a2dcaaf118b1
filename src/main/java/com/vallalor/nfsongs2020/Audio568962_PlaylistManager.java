/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, reports
 * each outcome through local broadcasts, and records progress as a status name in private shared
 * preferences. Requests arrive as intents: onHandleIntent dispatches load, expand and save by
 * action, while cancel is caught in onStartCommand on the main thread so it can reach work already
 * in progress. A loaded or expanded playlist is kept in a static field shared with the static
 * accessors, and expansion needs one to be there already. Other components read progress through
 * the static status helpers, which go to the preferences rather than to a service instance.
 */
package com.vallalor.nfsongs2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio568962_PlaylistManager extends IntentService {
    /**
     * Request actions; LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL is acted
     * on in onStartCommand and matches no branch of onHandleIntent.
     */
    private static final String ACTION_EXPAND = "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.action.SAVE";
    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String PLAYLIST_NOT_LOADED = "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR = "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_EXPANDED = "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_LOADED = "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED = "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * constants rather than rebuild the strings.
     */
    private static final String EXTRA_FILENAME = "com.vallalor.nfsongs2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.vallalor.nfsongs2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.vallalor.nfsongs2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vallalor.nfsongs2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.vallalor.nfsongs2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.vallalor.nfsongs2020.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.vallalor.nfsongs2020.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vallalor.nfsongs2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.vallalor.nfsongs2020.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true in this class, so once an instance is cancelled, later load and expand
     * requests it handles report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Hold the builder or serializer in use so onStartCommand and onDestroy can cancel it from the
     * main thread; loader is also reused for saving.
     */
    private volatile Playlist.Builder expander;
    private volatile Playlist.Serializer loader;

    /**
     * Static, so the playlist outlives each service instance within the process; written by
     * broadcastLoaded, broadcastExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio568962_PlaylistManager() {
        super(Audio568962_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here so it is ready before the first intent is handled and every broadcast
        // helper can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default is one day. createLoadIntent always sends 0, which
                // skips the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING before any file
                // access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = load(filename, maxAge);
                    // Checked after load returns, so a playlist read before a cancel arrived is
                    // discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Handle the cancellation here and from the loader.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        // load has already stored the reason (STALE, NOT_FOUND or ERROR_LOADING),
                        // which broadcastNotLoaded sends as the status extra.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist cur = currentPlaylist;
                Playlist playlist = null;
                // Expansion rebuilds the current playlist, so a load or setCurrentPlaylist must
                // come first.
                if (cur == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = (cur != null ? cur.id : null);
                // All four resource ids are needed; a missing extra leaves 0, and
                // Resources.getStringArray throws NotFoundException for an unknown id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename passes this test, and save
                // then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, cur.id);
                    return;
                } else if (cur != null) {
                    Resources res = getResources();
                    // The new builder goes into expander before addTracks runs, so a cancel
                    // arriving during the build reaches it.
                    if (res != null &&
                            ((expander = new Playlist.Builder(cur.id, cur.name)) != null)) {
                        final String[] files = res.getStringArray(filesResId),
                                titles = res.getStringArray(titlesResId),
                                descriptions = res.getStringArray(descriptionsResId),
                                trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.Builder builder = expander;
                        // Copies the current playlist's metadata so the expanded result keeps its
                        // description, timestamps, version and folder.
                        builder.description = cur.description;
                        builder.created = cur.created;
                        builder.modified = cur.modified;
                        builder.version = cur.version;
                        builder.playlistFile = cur.folder;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Builder cancellation wins over any result, so a partly built playlist is never
                // published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then broadcastExpanded replaces currentPlaylist
                    // and notifies receivers.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);

                    if (saveAfterExpanding) {
                        // Runs after the expanded broadcast, so receivers hear of the expansion
                        // before the save finishes, and the save's status overwrites EXPANDED.
                        save(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled on the main thread rather than queued, so it takes effect while
            // onHandleIntent is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.Serializer.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the serializer is left alone so a write in progress can finish;
        // loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.Serializer.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        // Updates the field and the stored copy together, so broadcasts and getStatus agree.
        putStatus("STATUS", this.status = status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.vallalor.nfsongs2020.Audio568962.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit is synchronous, so the status is stored by the time setStatus returns and
                // getStatus sees it at once.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.vallalor.nfsongs2020.Audio568962.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        return new Intent(ACTION_LOAD, null, context, Audio568962_PlaylistManager.class).
                putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * The start time is taken before reading so read time does not count toward age, with diff =
     * start minus loader.timestamp. Example: maxAge 86,400,000, start 100,000,000, timestamp
     * 10,000,000 gives diff 90,000,000, which is over the limit, so the status becomes STALE and
     * null is returned. A negative diff is also STALE. A cancelled read leaves the status at
     * LOADING and returns null for the caller to report.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.Serializer();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.read(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long diff = start - loader.timestamp;
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a new serializer held in loader, then sends SAVED on success or ERROR_SAVING on any
     * IOException.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Serializer(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public static String getPrefsName() {
        return "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.";
    }

    /**
     * The status extra lets receivers tell causes apart, for example CANCELLED_LOADING from
     * ERROR_LOADING; the filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver that calls getCurrentPlaylist sees the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        // A null playlist sends nothing and leaves currentPlaylist unchanged.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio568962_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they work from any context without a service
     * instance and show the last status committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }
}
