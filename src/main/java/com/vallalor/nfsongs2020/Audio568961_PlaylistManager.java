/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by intent action:
 * loading reads through a Playlist.Serializer in loadPlaylist, expanding builds a new playlist
 * from the current one plus four resource string arrays, and saving writes through a Serializer in
 * savePlaylist. The current playlist sits in a static field that every instance shares. Each
 * status change goes to a volatile field and to private SharedPreferences, so the static queries
 * such as isLoading read the persisted value. The cancel action is handled in onStartCommand,
 * before the queue, by setting a flag and cancelling the live loader or expander.
 */
package com.vallalor.nfsongs2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio568961_PlaylistManager extends IntentService {
    /** PlaylistManager actions */
    private static final String LOAD_ACTION = "com.vallalor.nfsongs2020.Audio568961.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST = "com.vallalor.nfsongs2020.Audio568961.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST = "com.vallalor.nfsongs2020.Audio568961.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand on the main thread rather than in onHandleIntent, so it can
     * interrupt work already running on the worker thread.
     */
    private static final String CANCEL_PLAYLIST_EVENTS = "com.vallalor.nfsongs2020.Audio568961.PlaylistManager.action.CANCEL";

    /** PlaylistManager broadcasts */
    private static final String PLAYLIST_MANAGER_BROADCAST_PACKAGE = "com.vallalor.nfsongs2020.Audio568961.PlaylistManager.broadcast.";
    /**
     * All result actions share one prefix and carry CATEGORY_DEFAULT, so receivers can filter on
     * these exact strings.
     */
    static final String PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PACKAGE + "PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PACKAGE + "PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PACKAGE + "PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PACKAGE + "PLAYLIST_SAVED";
    static final String PLAYLIST_ERROR = PLAYLIST_MANAGER_BROADCAST_PACKAGE + "ERROR";


    /** PlaylistManager extra data */
    static final String FILENAME = "com.vallalor.nfsongs2020.PlaylistManager.extra.FILENAME";
    static final String FILES_RES_ID = "com.vallalor.nfsongs2020.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID = "com.vallalor.nfsongs2020.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "com.vallalor.nfsongs2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = "com.vallalor.nfsongs2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Set on loaded and expanded broadcasts, and on error broadcasts whenever a playlist id is
     * known.
     */
    static final String PLAYLIST_ID = "com.vallalor.nfsongs2020.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent the
     * load branch uses one day.
     */
    static final String MAX_AGE_MILLISECS = "com.vallalor.nfsongs2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when FILENAME is the empty string.
     */
    static final String SAVE_AFTER_EXPANDING = "com.vallalor.nfsongs2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String STATUS = "com.vallalor.nfsongs2020.PlaylistManager.extra.STATUS";

    /**
     * Shared preferences file that holds the last status, so static callers can query it without a
     * service instance.
     */
    private static final String PREFS_NAME = "com.vallalor.nfsongs2020.Audio568961.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static and shared by all instances; it is replaced when a loaded or expanded broadcast is
     * sent and read through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio568961_PlaylistManager() { super("Audio568961_PlaylistManager"); }

    /**
     * Also reused as the writer when saving; volatile because onStartCommand and onDestroy cancel
     * it from the main thread.
     */
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Builder expander;

    /**
     * Nothing in this class resets it, so once set it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns UNKNOWN when the key is absent; stored values are always written with name(), so
     * valueOf gets back a valid constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if(prefs != null) {
            if(prefs.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Same prefix as the action and broadcast constants; adding "broadcast." gives
     * PLAYLIST_MANAGER_BROADCAST_PACKAGE.
     */
    public static String getPackagePrefix() {
        return "com.vallalor.nfsongs2020.Audio568961.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio568961_PlaylistManager.class);

        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L); // Don't worry about cache, just load playlist

        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving, because an expand may end in
        // a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper sends through this manager, so it must be set before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while SAVING, so a write already under way is left to
        // finish; the state is set directly on the serializer.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.Serializer.State.CANCELLED;

        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if(intent == null)
            return;

        final String action = intent.getAction();

        if(LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(FILENAME);
            // Default when the extra is absent: 1000 × 60 × 60 × 24 = 86,400,000 ms.
            // createLoadIntent always passes 0, which skips the age check.
            final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, /* 1000ms * 60s * 60m * 24h = a day's-worth of milliseconds */ 1000L * 60L * 60L * 24L);

            // A null or empty filename fails at once; for null, broadcastError adds no FILENAME
            // extra.
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loadPlaylist returns. A cancelled expander from an earlier expand
            // request also counts, and loadPlaylist leaves the status at LOADING on cancel, so it
            // is set here.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if(playlist != null) {
                // Playlist was successfully loaded

                if(playlist != null)
                    broadcastPlaylistLoaded(filename, playlist);
            } else {
                // Playlist was not loaded

                final Intent broadcast = new Intent();

                broadcast.setAction(PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS tells the receiver why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra(STATUS, status.name());
                broadcast.putExtra(FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
            }
        } else if(EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            if(currentPlaylist != null) {
                // The id is captured now because broadcastPlaylistExpanded replaces
                // currentPlaylist before the later error paths could read it.
                final String currentPlaylistId = currentPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0), titlesResId = intent.getIntExtra(TITLES_RES_ID, 0), descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0), trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // A missing filename still passes this test; savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if(currentPlaylist != null) {
                        final Resources resources = getResources();

                        if(resources != null) {
                            // The new builder keeps the current playlist's id and name, so the
                            // expanded playlist replaces it under the same id.
                            expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);

                            if(expander != null) {
                                // Expand the playlist with the items from the given resource arrays

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.artworkUrl = currentPlaylist.artworkUrl;
                                expander.extraInfo = currentPlaylist.extraInfo;
                                // The playlist folder is copied into the builder's playlistFile
                                // field.
                                expander.playlistFile = currentPlaylist.folder;

                                playlist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }
                }

                // Cancellation is checked again after the build, because cancel() can arrive from
                // the main thread during addTracks.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is told of the expanded playlist before the broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast the expanded playlist
                        if(playlist != null)
                            broadcastPlaylistExpanded(playlist);

                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else {
                // With no current playlist, the error broadcast carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if(SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(FILENAME);

            // Saves the static current playlist; when it is null, savePlaylist sets ERROR_SAVING
            // and broadcasts an error.
            savePlaylist(currentPlaylist, filename);
        }
    }

    /**
     * Returns null whenever no playlist is produced: failed read (ERROR_LOADING), cancel (status
     * left as is), stale (STALE), missing file (NOT_FOUND) or other IOException (ERROR_LOADING).
     * Only on success does it set FRESH and tell AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.Serializer();

        if(loader != null) {
            try {
                // The time is taken before the read, so the time spent reading is not counted in
                // the age.
                final long now = System.currentTimeMillis();

                loader.read(this, filename);
                if(loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(loader.isCancelled() || loader.hasFailed())
                    return playlist;

                // Example: a timestamp 90,000,000 ms before now with the one-day default of
                // 86,400,000 is stale. A negative duration, meaning a timestamp in the future, is
                // also treated as stale.
                final long duration = now - loader.timestamp;
                if(maxAgeMillisecs > 0 && (duration < 0 || duration > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // The playlist is built only after the age check passes, so a stale file is never
                // turned into a Playlist.
                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before the caller sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch(IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The new serializer replaces loader, so cancel and onDestroy target the writer;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.Serializer(playlist);

            if(loader != null) {
                // The loader is also the thing that saves the playlist
                try { loader.write(this, filename); setStatus(PlaylistStatus.SAVED); broadcastSaved(filename); } catch(IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            // This action matches no branch in onHandleIntent, so once it is queued by super it
            // does nothing there.
            if(CANCEL_PLAYLIST_EVENTS.equals(action)) {
                cancelled = true;

                if(loader != null)
                    loader.state = Playlist.Serializer.State.CANCELLED;

                if(expander != null)
                    expander.cancel();

                // Stopping leads to onDestroy, which cancels a pending or running loader or
                // expander again, apart from a loader whose save is in progress.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is updated first, so broadcasts built right afterwards read the new status name.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();

        broadcast.setAction(PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS holds whatever failure status the caller set just before, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        broadcast.putExtra(STATUS, status.name());
        if(filename != null) broadcast.putExtra(FILENAME, filename);
        if(playlistId != null) broadcast.putExtra(PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent broadcast = new Intent();

        broadcast.setAction(PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Sending the loaded broadcast is also what makes the loaded playlist current;
        // loadPlaylist itself does not set it.
        currentPlaylist = playlist;

        broadcast.putExtra(FILENAME, filename);
        broadcast.putExtra(PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent broadcast = new Intent();

        broadcast.setAction(PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The expanded playlist becomes current here, before receivers get the broadcast and
        // before any save after expanding.
        currentPlaylist = playlist;

        broadcast.putExtra(PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();

        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }
}
