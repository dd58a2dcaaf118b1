/*
 * Starts AudioCacheService inside Robolectric and feeds it from a local HTTP server with three
 * paths: a song, an HTML page and a transfer that stalls halfway. Every cache broadcast is
 * recorded in got by a local receiver. await drives the host until the wanted broadcast is there.
 * The tests then check the service's entries, its file paths and the files on disk. setUp and
 * tearDown rebuild the server, host, service and receiver, so no state carries between tests.
 */
package com.vallalor.nfsongs2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Common prefix of the service's intents: actions are A + "action." + name and broadcasts are
     * A + "broadcast." + name.
     */
    private static final String A = "com.vallalor.nfsongs2020.AudioCache.";
    /**
     * Only the length matters: 100000 bytes sent in two halves of 50000, compared byte for byte
     * with what lands on disk.
     */
    private static final byte[] SONG = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so await can loop over the list while the receiver appends to it.
     */
    private final List<Intent> got = new CopyOnWriteArrayList<>();
    /**
     * Holds the second half of /slow.mp3 until counted down. tearDown counts it down so no server
     * thread stays blocked.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService cache;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than the default single thread, so a handler blocked on the gate does not
        // stop the other paths from being served.
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/song.mp3", "audio/mpeg", false);
        // Same bytes as the song, but an HTML content type, so the refusal can only come from the
        // header.
        serve("/page.mp3", "text/html; charset=utf-8", false);
        serve("/slow.mp3", "audio/mpeg", true);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // A filter matches only intents whose categories it all lists, so the category is needed
        // for broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(A + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The broadcast manager outlives a test, so its receivers go with it. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        cache.onDestroy();
        // Opened before the server stops, so a handler still waiting on the gate finishes instead
        // of hanging.
        slowGate.countDown();
        server.stop(0);
    }

    /** The slow one sends half the song, then waits for the gate before the rest. */
    private void serve(String path, String type, boolean slow) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is declared up front even for the slow path, so a client sees a
            // complete size while only half has arrived.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, SONG.length / 2);
                // Pushes the first half out at once, so the download is visibly under way while
                // the gate holds the rest.
                out.flush();
                if (slow) {
                    slowGate.await();
                }
                out.write(SONG, SONG.length / 2, SONG.length / 2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the pool thread can see it.
                Thread.currentThread().interrupt();
            }
        });
    }

    private void start(String action, String url) {
        // An explicit component plus an action string is what the service dispatches on; the URL
        // travels in EXTRA_FROM_URI.
        app.startService(new Intent(A + "action." + action, null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
    }

    /** Runs the host until the cache service has broadcast this. */
    private Intent await(String broadcast) {
        // Gives up after 30 pumps. Earlier broadcasts are searched too, so awaiting a name a
        // second time returns the old intent at once.
        for (int i = 0; i < 30; i++) {
            host.pump();
            for (Intent intent : got) {
                if ((A + "broadcast." + broadcast).equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        fail("no " + broadcast + " in " + got);
        return null;
    }

    @Test
    public void aDownloadIntentPutsTheFileInTheCache() throws Exception {
        String url = base + "/song.mp3";
        start("DOWNLOAD", url);
        Intent done = await("DOWNLOADED");

        String path = done.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The broadcast path must agree with getFilePath and lie directly in the cache directory.
        assertEquals(cache.getFilePath(url), path);
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isFileCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getEntry(url).status);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        String url = base + "/song.mp3";
        // The file: Uri of the cached copy, built the same way the cache names its files, so the
        // player's data source can be recognised.
        String file = Uri.fromFile(new File(cache.getCacheDirectory(), AudioCacheMap.fileNameFor(url))).toString();
        // The shadow player only prepares sources it knows. The 1234 ms duration (0 ms preparation
        // delay) marks that the cached file, not the stream, was played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1234, 0));
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(new Playlist(Collections.singletonList(new AudioItem(url, "Song", "", PlayerType.STREAM))));
        Intent play = new Intent("com.vallalor.nfsongs2020.audio.action.PLAY", null, app, AudioService.class);
        // With autoplay, the service fires the PendingIntent, which sends PLAY to AudioService
        // once the download is complete.
        app.startService(new Intent(A + "action.DOWNLOAD", null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, url).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        await("DOWNLOADED");
        // One more pump after DOWNLOADED lets the PLAY intent be delivered.
        host.pump();

        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals(1234, player.getDuration());
        // Playing with the registered duration and without streaming shows the local file was
        // used.
        assertFalse(player.isStreaming());

        // Asking again for a cached track starts no download, so no notification stays up.
        start("DOWNLOAD", url);
        await("ALREADY_IN_CACHE");
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String url = base + "/page.mp3";
        start("DOWNLOAD", url);
        Intent error = await("ERROR");

        // The error names the requested URL, and its message names the refused content type.
        assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE),
            error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getEntry(url).status);
        assertFalse(cache.isFileCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        // Neither the final file nor the partial temp file may be left after a refusal.
        assertFalse(new File(cache.getEntry(url).tempPath).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        start("DOWNLOAD", url);
        // Waiting for DOWNLOADING means the cancel reaches a transfer that is stuck at half on the
        // gate.
        await("DOWNLOADING");
        cache.cancelDownload(url);
        host.pump();
        // The gate opens only after cancelling; the loop then pumps up to 30 times until the entry
        // reaches CANCELLED.
        slowGate.countDown();
        for (int i = 0; i < 30 && cache.getEntry(url).status != CacheItem.CacheState.CANCELLED; i++) {
            host.pump();
        }

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getEntry(url).status);
        assertFalse(cache.isFileCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(new File(cache.getEntry(url).tempPath).exists());
    }

    @Test
    public void aSavedCacheLoadsBackEqual() {
        // The URLs are never fetched; the entries are set directly, so the host only has to look
        // like a URL.
        String[] urls = {"http://x/a.mp3", "http://x/b.ogg"};
        ServiceController<AudioCacheService> first =
            Robolectric.buildService(AudioCacheService.class).create();
        first.get().selectCache("saved.cache");
        host.pump();
        // The first entry gets a non-default value and status, and the second is marked cached, so
        // a reload that lost either would show.
        first.get().setEntryValueStatus(urls[0], 42, CacheItem.CacheState.PAUSED);
        first.get().setEntryFlag(urls[1], true);
        // Called directly with startId 1 to trigger the save without going through startService.
        first.get().onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        await("SAVED");
        CacheItem[] was = {first.get().getEntry(urls[0]), first.get().getEntry(urls[1])};
        first.destroy();
        AudioCacheService.registerCache("saved.cache", null);

        ServiceController<AudioCacheService> second =
            Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService fresh = second.get();
        fresh.selectCache("saved.cache");
        // LOADED means the fresh service read the saved file rather than starting an empty cache.
        await("LOADED");

        for (int i = 0; i < urls.length; i++) {
            CacheItem is = fresh.getEntry(urls[i]);
            assertEquals(was[i].fileName, is.fileName);
            assertEquals(was[i].tempPath, is.tempPath);
            assertEquals(was[i].isCached, is.isCached);
            assertEquals(was[i].status, is.status);
            assertEquals(was[i].value, is.value);
        }
        assertEquals(42, was[0].value);
        assertTrue(fresh.isFileCached(urls[1]));
        // The cached file name keeps the URL's extension.
        assertTrue(fresh.getFilePath(urls[1]).endsWith(".ogg"));
        second.destroy();
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = "http://x/c.mp3";
        // Marks the entry cached and writes a real file at its path, so DELETE has something to
        // remove.
        cache.setEntryFlag(url, true);
        File file = new File(cache.getFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);

        start("DELETE", url);
        Intent deleted = await("DELETED");

        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.isFileCached(url));
        // After deleting, the entry stays in the cache with status READY rather than being
        // removed.
        assertEquals(CacheItem.CacheState.READY, cache.getEntry(url).status);
    }
}
