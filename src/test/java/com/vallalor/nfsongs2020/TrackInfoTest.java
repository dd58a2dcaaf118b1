/*
 * Tests the track-info dialog of Audio568962, for a bundled track and for a live stream whose
 * statistics page a local HttpServer serves. Each request sets activity.trackInfoItem, shows
 * dialog 3 and waits on the activity's trackInfoTask before idling the main looper, so the dialog
 * shows the result. The page field and the requests counter are shared with the server thread:
 * page sets what the server answers, and requests counts how often the screen fetched it. The
 * server is made lazily, once per test, and stopped afterwards.
 */
package com.vallalor.nfsongs2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Audio568962 activity;
    private HttpServer server;
    /**
     * The field is volatile because the server's handler thread reads it while the test thread
     * writes it.
     */
    private volatile String page;
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void openScreen() {
        activity = new Host().launch(Audio568962.class).get();
    }

    @After
    public void stopServer() {
        if (null != server) {
            server.stop(0);
        }
    }

    /** Lets the running fetch finish, then runs its answer on the main thread. */
    private void finishFetch() throws Exception {
        if (null != activity.trackInfoTask) {
            // get rethrows a failure of the task and times out after 10 seconds, so a hung or
            // failed fetch fails the test instead of blocking it.
            activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        // Idling runs whatever the finished task posted to the main thread, which is where the
        // dialog's views are filled in.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown(int id) {
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A null result means the view is GONE or INVISIBLE, so the null asserts check that the
        // field is hidden, not that it is empty.
        return View.VISIBLE == text.getVisibility() ? text.getText().toString() : null;
    }

    @Test
    public void trackInfoItemShowsTheBundledTracksTitleAndDescription() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, 0);
        // The info item has to be the first item, in group 6, for this test to open it.
        assertEquals(6, menu.getItem(0).getGroupId());
        activity.onContextItemSelected(menu.getItem(0));
        finishFetch();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track One", shown(R.id.title_text));
        assertEquals("A short low tone", shown(R.id.description_text));
        assertEquals(null, shown(R.id.artist_text));
        assertEquals(null, shown(R.id.shoutcast_text));
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedGivesTheErrorToast() throws Exception {
        // The name matches no bundled asset, so opening it fails.
        askForInfo(new AudioItem("missing.wav", "Gone", "", PlayerType.STREAM));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Even after the failure, dialog 3 stays the last dialog the activity showed.
        assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
    }

    private AudioItem liveStream(String path) throws Exception {
        if (null == server) {
            // Port 0 lets the system choose a free port, which liveStream then reads back into the
            // stream URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Only /7.html is served; other paths get the server's 404. Since every request below
            // was counted here, the screen fetched /7.html and not the stream path.
            server.createContext("/7.html", exchange -> {
                requests.incrementAndGet();
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                // The exact body length is sent, so the response is not chunked.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        return new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + path,
            "Radio", "Live", PlayerType.LIVE_STREAM);
    }

    private void askForInfo(AudioItem item) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so drop the shown one.
        activity.removeDialog(Audio568962.D_INFO);
        // The item is set before showDialog because preparing the dialog reads trackInfoItem.
        activity.trackInfoItem = item;
        activity.showDialog(3);
        finishFetch();
    }

    @Test
    public void statisticsPageGivesTheFiguresAndABadPageIsNotAskedAgain() throws Exception {
        // Worked figures: 12 listeners with 9 unique, 40 peak, 100 max and 128 kbps. Everything
        // after the sixth comma, comma included, is the song title.
        page = "<html><head></head><body>12,1,40,100,9,128,Some Artist - Song, Live</body></html>";
        askForInfo(liveStream("/;stream.mp3"));
        String nl = System.getProperty("line.separator");
        // The dialog title is the item's title, then a blank line, then the song title from the
        // page.
        assertEquals("Radio" + nl + nl + "Some Artist - Song, Live", shown(R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
            + "Max listeners: 100" + nl + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        // A page that parses leaves lastBadHtml null.
        assertEquals(null, activity.lastBadHtml);

        page = "<html><body>Not a statistics page</body></html>";
        AudioItem bad = liveStream("/bad");
        askForInfo(bad);
        assertEquals("Radio", shown(R.id.title_text));
        assertEquals(null, shown(R.id.shoutcast_text));
        // A page that does not parse records the item's uri in lastBadHtml and hides the
        // statistics.
        assertEquals(bad.uri, activity.lastBadHtml);
        assertEquals(2, requests.get());

        askForInfo(bad);
        assertEquals("Radio", shown(R.id.title_text));
        // Asking again for the same bad uri makes no request: the counter stays at 2, and only the
        // plain title is shown.
        assertEquals(2, requests.get());
    }
}
