/*
 * Runs the playlist manager services one intent at a time and watches what they report through
 * local broadcasts. listen resets the shared current playlist and records every manager broadcast.
 * run builds a service for one intent, and await sleeps and idles the main looper until the
 * expected broadcast has arrived, because results come later rather than during startCommand.
 * write saves the bundled tracks in the app's own file format so that LOAD has something to read.
 * The tests cover first launch and refresh, freshness by file age, a broken file, a cancel during
 * a read, a save with nothing to save, and both managers handing an expanded list to a waiting
 * play.
 */
package com.vallalor.nfsongs2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast." and a name.
     */
    private static final String PREFIX = "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.";
    /**
     * Prefix for the extra keys, such as FILENAME, STATUS and the resource-id extras.
     */
    private static final String EXTRA = "com.vallalor.nfsongs2020.PlaylistManager.extra.";
    private static final String FILE = Audio568962.PLAYLIST_FILENAME;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // The current playlist is static, so it is cleared here to keep one test's list out of the
        // next test.
        Audio568962_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // ERROR is listened for along with the others, so a failed load or save still becomes the
        // latest broadcast.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsTheM3uAndSavesThenRefreshRebuildsTheList() {
        Host host = new Host();
        Audio568962 activity = host.launch(Audio568962.class).get();
        assertEquals("[Track One, Track Two, Track Three, Track Four]", titles(activity));
        // The uri of the fourth item is its bare file name.
        assertEquals("track4.wav", Audio568962_PlaylistManager.getCurrentPlaylist().getUri(3));
        assertTrue(app.getFileStreamPath(FILE).exists());
        // With no saved file, the first start expands the list and then writes the file, which
        // leaves the status SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio568962_PlaylistManager.getStatus(app));

        Playlist before = Audio568962_PlaylistManager.getCurrentPlaylist();
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshItem");
        activity.onOptionsItemSelected(refresh);
        // While a refresh is running, the menu item shows an action view; it is removed once pump
        // has let the manager finish.
        assertNotNull(refresh.getActionView());
        host.pump();
        assertNull(refresh.getActionView());
        // A refresh builds a new Playlist object with the same four titles.
        assertNotSame(before, Audio568962_PlaylistManager.getCurrentPlaylist());
        assertEquals("[Track One, Track Two, Track Three, Track Four]", titles(activity));
    }

    @Test
    public void aFileIsFreshWithinItsMaxAgeAndStaleBeyondIt() throws Exception {
        write();
        // A freshly written file loads, giving PLAYLIST_LOADED and the status FRESH.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", run(load()).getAction());
        assertEquals(PlaylistStatus.FRESH, Audio568962_PlaylistManager.getStatus(app));
        assertEquals("Track Four", Audio568962_PlaylistManager.getCurrentPlaylist().getItem(3).title);

        File file = app.getFileStreamPath(FILE);
        // 2 * 86400000 ms sets the file's time two days back; the load then answers
        // PLAYLIST_NOT_LOADED with STALE, so the allowed age is under two days.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Intent notLoaded = run(load());
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aBadFileIsALoadErrorNotACrash() throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            // JSON that is cut off cannot be parsed; the load reports ERROR_LOADING through a
            // broadcast instead of throwing.
            out.write("{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("ERROR_LOADING", run(load()).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelDuringALoadEndsItCancelled() throws Exception {
        write();
        // Keeps the real file's text so it can be fed through the pipe once the file has been
        // replaced.
        String json = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()),
            StandardCharsets.UTF_8);
        File fifo = app.getFileStreamPath(FILE);
        assertTrue(fifo.delete());
        // mkfifo must exit with 0; a read from the named pipe then blocks until something writes
        // to it.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());

        ServiceController<Audio568962_PlaylistManager> manager =
            Robolectric.buildService(Audio568962_PlaylistManager.class, load()).create().startCommand(0, 1);
        // Opening the pipe waits for the manager's read to open it: the load is under way.
        try (FileOutputStream writer = new FileOutputStream(fifo)) {
            // CANCEL arrives while the manager's read is open but before any bytes are written, so
            // the load sees the cancel while it is in progress.
            manager.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 2);
            writer.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // The first recorded broadcast is ERROR with CANCELLED_LOADING, not PLAYLIST_LOADED.
        Intent error = await(1);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aSaveWithNoPlaylistIsASaveError() throws Exception {
        // listen cleared the current playlist, so SAVE has nothing to write and fails.
        Intent error = run(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio568962_PlaylistManager.getStatus(app));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachManagerHandsTheExpandedListToAPlayWaitingForIt() throws Exception {
        // Both manager classes go through the same steps; the EXPAND action is built from the
        // class's simple name with underscores turned into dots.
        for (Class<?> manager : new Class<?>[] {Audio568962_PlaylistManager.class, Audio568961_PlaylistManager.class}) {
            AudioService service = new Host().service(AudioService.class);
            // A PLAY for id "list", which the new service does not hold, so the service waits for
            // a list with that id.
            service.onStartCommand(new Intent("com.vallalor.nfsongs2020.audio.action.PLAY")
                .putExtra("com.vallalor.nfsongs2020.extra.PLAYLIST_ID", "list")
                .putExtra("com.vallalor.nfsongs2020.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(app, 0,
                        Audio568962_PlaylistManager.createLoadIntent(app, FILE), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            Playlist.Builder builder = new Playlist.Builder(app);
            builder.id = "list";
            builder.playlistFile = "Audio568962/playlist_1";
            // Called by reflection so one body serves both classes; the list has id "list" and no
            // tracks added yet.
            ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist",
                ReflectionHelpers.ClassParameter.from(Playlist.class, builder.build()));

            // EXPAND fills the current list from the four resource arrays, after which the waiting
            // service can take it.
            Robolectric.buildService((Class<? extends Service>) manager, new Intent("com.vallalor.nfsongs2020."
                    + manager.getSimpleName().replace("_", ".") + ".action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio568962_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio568962_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio568962_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio568962_track_types)).create().startCommand(0, 1);
            // Waits up to 500 polls of 10 ms, about five seconds, for the service to receive a
            // list.
            for (int i = 0; i < 500 && null == service.getPlaylist(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(4, service.getPlaylist().size());
            // The service holds the same object the manager keeps as current, not a copy.
            assertSame(ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist"), service.getPlaylist());
        }
    }

    /** The bundled tracks and the m3u's, saved as the app saves them. */
    private void write() throws Exception {
        Resources res = app.getResources();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.playlistFile = "Audio568962/playlist_1";
        // The list is built from the four track arrays plus the folder name and written to FILE by
        // the app's Serializer.
        new Playlist.Serializer(builder.addTracks(res.getStringArray(R.array.Audio568962_track_files),
            res.getStringArray(R.array.Audio568962_track_titles),
            res.getStringArray(R.array.Audio568962_track_descriptions),
            res.getStringArray(R.array.Audio568962_track_types)).build()).write(app, FILE);
    }

    private Intent load() {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Runs one manager intent as Android would and gives its last broadcast. */
    private Intent run(Intent intent) throws InterruptedException {
        // The count taken before the start lets await wait for exactly one new broadcast.
        int count = broadcasts.size();
        Robolectric.buildService(Audio568962_PlaylistManager.class, intent).create().startCommand(0, 1);
        return await(count + 1);
    }

    private Intent await(int count) throws InterruptedException {
        // Each poll sleeps 10 ms and then idles the main looper, at most 500 times; afterwards it
        // returns the latest broadcast whether or not the count was reached.
        for (int i = 0; i < 500 && broadcasts.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String titles(Audio568962 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Reads from the adapter, so every item is counted rather than only the rows laid out.
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles.toString();
    }
}
