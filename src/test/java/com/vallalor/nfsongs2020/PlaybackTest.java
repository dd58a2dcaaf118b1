/*
 * Drives AudioService with start intents, clicks on Audio568962 and main-looper time, while
 * Robolectric's ShadowMediaPlayer acts as the player. giveTracksDurations gives each bundled wav a
 * known length, so the checks on durations and track ends have exact numbers. openScreen builds a
 * Host and launches the screen with the service already taken. playlist hands a fresh service a
 * list directly, and send delivers one action and then idles. The tests cover tapping and pausing,
 * refresh during play, the repeat and shuffle modes, an unopenable file, and a play that waits for
 * another list to load.
 */
package com.vallalor.nfsongs2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Asset folder holding track1.wav to track4.wav; list() sets it as every test playlist's
     * folder.
     */
    private static final String FOLDER = "Audio568962/playlist_1";
    /**
     * AudioService action prefix; send appends PLAY, NEXT or PREV.
     */
    private static final String ACTION = "com.vallalor.nfsongs2020.audio.action.";

    private Context app;
    private AudioService service;
    /**
     * Start ids for send and for direct onStartCommand calls, one higher each time.
     */
    private int startId;
    private Host host;

    /** Each bundled track lasts its number in seconds. */
    @Before
    public void giveTracksDurations() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int i = 1; i <= 4; i++) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/track" + i + ".wav")) {
                // MediaInfo takes the duration and then the preparation delay, in ms, keyed by the
                // asset's data source. Track i therefore lasts 1000 * i ms (track2 lasts 2000) and
                // prepares at once.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(1000 * i, 0));
            }
        }
    }

    private Audio568962 openScreen() {
        host = new Host();
        // The service is taken before launch so that the screen's binds and starts reach this same
        // object.
        service = host.service(AudioService.class);
        return host.launch(Audio568962.class).get();
    }

    private static void idle() {
        // Runs whatever is queued on the main looper now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int index) {
        // Calls onStartCommand directly rather than through Host, so the intent has no component
        // and is handled at once.
        service.onStartCommand(new Intent(ACTION + action).putExtra(
                "com.vallalor.nfsongs2020.extra.TRACK_INDEX", index), 0, ++startId);
        idle();
    }

    private static Playlist list(String id, String... files) {
        List<AudioItem> items = new ArrayList<>();
        for (String file : files) {
            // The title is the file name without .wav, so track2.wav gets the title track2.
            items.add(new AudioItem(file, file.replace(".wav", ""), "", PlayerType.STREAM));
        }
        Playlist playlist = new Playlist(items);
        playlist.id = id;
        playlist.folder = FOLDER;
        return playlist;
    }

    /** A running service that holds a list of these bundled files. */
    private Playlist playlist(String... files) {
        // A new Host makes a new service instance, so no state carries over from an earlier list.
        service = new Host().service(AudioService.class);
        // Clears the starts made while the service was created, so later getNextStartedService
        // checks see only what the test itself causes.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        service.setPlaylist(list("test", files));
        // Returns the service's own list, whose index and playerState the assertions then read.
        return service.getPlaylist();
    }

    @Test
    public void tappingARowPlaysItAndPauseHoldsIt() {
        Audio568962 activity = openScreen();
        // Index 1 is the second track; the 2000 ms checked below is its set duration.
        activity.onItemSelected(1);
        host.pump();

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(2000, service.getDuration());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        TextView title = activity.findViewById(R.id.track_title);
        assertEquals(service.getPlaylist().getItem(1).title, title.getText().toString());

        activity.findViewById(R.id.pause).performClick();
        host.pump();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaylist().playerState);
        // Once paused, the play button is shown again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void refreshWhileATrackPlaysGoesOnInTheExpandedList() {
        Audio568962 activity = openScreen();
        activity.onItemSelected(1);
        host.pump();
        // refreshItem is a private field of the screen, read by reflection so the test uses the
        // very menu item the screen made.
        activity.onOptionsItemSelected((MenuItem) ReflectionHelpers.getField(activity, "refreshItem"));
        host.pump();
        // After the refresh, the service plays from the same object the manager keeps as its
        // current list.
        assertSame(Audio568962_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());

        activity.findViewById(R.id.next).performClick();
        host.pump();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // 3.5 s of clock lets the track at index 2 play out, and the service moves on to index 3
        // by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(3, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theEndsFollowTheRepeatMode() {
        Playlist playlist = playlist("track1.wav", "track2.wav", "track3.wav");

        // OFF: Next past the last track stops; Previous on the first stays there.
        send("PLAY", 2);
        // The index extra is ignored for NEXT: at the last track with repeat off, playback stops
        // and the index stays 2.
        send("NEXT", 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(2, playlist.getCurrentIndex());
        send("PLAY", 0);
        // PREV on the first track with repeat off stays on index 0 and keeps playing.
        send("PREV", 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // ALL_TRACKS: both ends go round.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ends: PREV from index 0 goes to 2, and NEXT from 2 goes back to 0.
        send("PREV", 0);
        assertEquals(2, playlist.getCurrentIndex());
        send("NEXT", 0);
        assertEquals(0, playlist.getCurrentIndex());
        // Index 0 is track1.wav, whose set duration is 1000 ms.
        assertEquals(1000, service.getDuration());

        // ONE_TRACK: the end of a track plays it again; Next still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // track1 lasts 1000 ms, so 1.5 s passes its end; ONE_TRACK restarts it, and it stays on
        // index 0 and playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        send("NEXT", 0);
        assertEquals(1, playlist.getCurrentIndex());

        // OFF: the end of the last track stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        // track3 lasts 3000 ms, so 3.5 s passes its end; with repeat off and no track after it,
        // both the service and the list end in Stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReported() {
        // missing.wav is not among the assets, so opening index 1 fails.
        playlist("track1.wav", "missing.wav");
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.vallalor.nfsongs2020.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.vallalor.nfsongs2020.extra.ERROR_MESSAGE"));
            }
        }, filter);

        send("PLAY", 1);
        // Exactly one error is sent, holding error_unable_to_play_track formatted with the item
        // title "missing".
        assertEquals(Arrays.asList(app.getString(R.string.error_unable_to_play_track, "missing")), errors);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void aPlayForAListNotHeldLoadsItAndPlaysOnceHandedOver() {
        playlist("track1.wav");
        Intent load = new Intent(app, Audio568962_PlaylistManager.class);
        // The PLAYLIST_ID "other" differs from the held list's "test", so the service does not
        // play and instead fires the load PendingIntent.
        service.onStartCommand(new Intent(ACTION + "PLAY")
                .putExtra("com.vallalor.nfsongs2020.extra.TRACK_INDEX", 0)
                .putExtra("com.vallalor.nfsongs2020.extra.TITLE", "track2")
                .putExtra("com.vallalor.nfsongs2020.extra.PLAYLIST_ID", "other")
                .putExtra("com.vallalor.nfsongs2020.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, ++startId);
        // Firing the PendingIntent shows up as a started service for the manager, and playback
        // stays Stopped meanwhile.
        assertEquals(load.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // A list with the waiting id but no tracks is not taken.
        AudioService.onPlaylistExpanded(list("other"));
        idle();
        assertEquals("test", service.getPlaylist().id);

        Playlist other = list("other", "track1.wav", "track2.wav");
        AudioService.onPlaylistLoaded(other);
        idle();
        assertSame(other, service.getPlaylist());
        // The play waiting for the list lands on index 1, the item titled track2 as the TITLE
        // extra asked, even though the index extra was 0.
        assertEquals(1, other.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModes() {
        Audio568962 activity = openScreen();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        // One click turns shuffle on, shows a toast, and stores SHUFFLE under PLAYLIST_MODE in the
        // preferences file checked below.
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals("SHUFFLE", app.getSharedPreferences("com.vallalor.nfsongs2020.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        // The arrays pair up by index: starting from OFF, each click moves to the next mode and
        // shows its toast, so three clicks go ONE_TRACK, ALL_TRACKS, OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
    }

    @Test
    public void aShuffledListPlaysEveryTrackOnceBeforeRepeating() {
        Playlist playlist = playlist("track1.wav", "track2.wav", "track3.wav", "track4.wav");
        // The fields are set directly on the held list, and shuffle() builds the order before the
        // first NEXT.
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();

        List<Integer> played = new ArrayList<>();
        // Eight NEXT calls cover two full passes over the four tracks.
        for (int i = 0; i < 8; i++) {
            send("NEXT", 0);
            assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
            played.add(playlist.getCurrentIndex());
        }
        // Each pass of four holds four different indices, so every track plays once per pass and
        // ALL_TRACKS starts a second round.
        assertEquals(4, new HashSet<>(played.subList(0, 4)).size());
        assertEquals(4, new HashSet<>(played.subList(4, 8)).size());
    }
}
