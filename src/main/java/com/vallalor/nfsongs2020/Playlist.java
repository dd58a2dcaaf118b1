/*
 * Holds an ordered track list with a current index, and works out next and previous tracks from a
 * play order and a repeat mode. The order array is a permutation of track indexes that shuffle
 * redraws in place from a random source shared by all playlists; in sequential mode a fresh
 * identity order is used instead. Builder collects tracks from resource arrays or .m3u files,
 * possibly on a worker thread that another thread can cancel, and build makes the playlist.
 * Serializer writes a playlist as JSON to app-private storage and reads it back through a Builder.
 */
package com.vallalor.nfsongs2020;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a play order (sequential or shuffled) and a
 * repeat mode.
 */
public class Playlist {
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats only at a track's end (an AUTOMATIC advance); a Next press still moves on.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL is a Next press; AUTOMATIC is the end of a track. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** Track types of the resource arrays; any other type ("audio") is an ordinary track. */
    static final String TYPE_LIVE = "live";
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * Static, so every playlist draws its shuffles from the same sequence until reset replaces it.
     */
    private static Random random = new Random();

    public String id;
    public String name;
    public String description;
    public String category;
    public String artworkUrl;
    public String extraInfo;
    public long created;
    public long modified;
    public int version;
    /** The assets folder that bundled tracks are relative to. */
    public String folder;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Held as given; build passes a fresh ArrayList, so a builder's later additions do not reach
     * it.
     */
    private final List<AudioItem> items;
    /** The play order: order[k] is the index of the k-th track to play. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex only ever stores -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity order, so an unshuffled playlist plays 0, 1, 2, ...
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Starts a new shuffle sequence. */
    static void reset() {
        random = new Random();
    }

    /** True when an entry of the resource arrays is a playlist file that must be read to become tracks. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Only the type array is consulted; one "playlist" entry is enough.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (TYPE_PLAYLIST.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out of range, including -1, gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return null != item ? item.uri : null;
    }

    public boolean isSelectable(int index) {
        return null != getItem(index);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the selection, e.g. with 3 tracks setCurrentIndex(3) leaves
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameAs, not equals, and returns the first such track.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match on the uri; the first track with it wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** The same list: the same id and the same tracks in the same places. */
    public boolean isSameAs(Playlist other) {
        if (null == other) {
            return false;
        }
        if (this == other) {
            return true;
        }
        // Ids compare null-safely (two null ids are equal), then the sizes, before the tracks are
        // compared pairwise in place.
        if ((null == id ? null != other.id : !id.equals(other.id)) || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same list played in the same order. */
    public boolean matches(Playlist other) {
        // Compares the stored order array even in SEQUENTIAL mode, so two equal lists shuffled
        // differently do not match.
        return isSameAs(other) && Arrays.equals(order, other.order);
    }

    /** Draws a new play order that starts with the current track, if any. */
    public void shuffle() {
        // Fisher–Yates: each position from the end swaps with a uniformly chosen one at or before
        // it, so every permutation is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // The current track is then swapped to the front, e.g. order {2, 0, 1} with current 1
        // becomes {1, 0, 2}; with no current track (-1) the order stays as drawn.
        int k = position();
        if (k > 0) {
            order[k] = order[0];
            order[0] = currentIndex;
        }
    }

    /** Where the current track stands in the play order, or -1. */
    private int position() {
        for (int k = 0; k < order.length; k++) {
            if (order[k] == currentIndex) {
                return k;
            }
        }
        return -1;
    }

    private int[] playOrder() {
        if (PlaybackOrder.SHUFFLE == playbackOrder) {
            return order;
        }
        // A new identity array on each call, so the stored shuffle order survives a switch to
        // SEQUENTIAL and back.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Moves to the next track of the play order and returns its index. At the end of a track
     * ONE_TRACK plays it again; past the last track ALL_TRACKS starts over (a shuffled list is
     * shuffled anew) and OFF stops: -1 is returned and the index stays.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only an end-of-track advance repeats; a Next press with ONE_TRACK falls through and
        // moves on.
        if (AdvanceReason.AUTOMATIC == reason && RepeatMode.ONE_TRACK == repeatMode
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int[] playOrder = playOrder();
        int k = -1;
        // With no current track k stays -1 and the order's first track is chosen; e.g. order {2,
        // 0, 1} with current 0 gives k = 1, so the next track is 1.
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                k = i;
            }
        }
        if (k + 1 < playOrder.length) {
            currentIndex = playOrder[k + 1];
        } else if (RepeatMode.ALL_TRACKS == repeatMode) {
            if (PlaybackOrder.SHUFFLE == playbackOrder) {
                // Clearing the index first keeps shuffle from pinning the finished track to the
                // front; because playOrder is the same array as order, playOrder[0] below reads
                // the new draw.
                currentIndex = -1;
                shuffle();
            }
            currentIndex = playOrder[0];
        } else {
            // Nothing follows the last track: the index stays on it.
            return -1;
        }
        return currentIndex;
    }

    /**
     * Moves to the previous track of the play order and returns its index. Before the first track
     * ALL_TRACKS goes round to the last; otherwise the first track stays current.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int[] playOrder = playOrder();
        // Starting k at 0 means a missing current track (-1) counts as the first, and the order's
        // first track is returned.
        int k = 0;
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                k = i;
            }
        }
        if (k > 0) {
            currentIndex = playOrder[k - 1];
        } else if (RepeatMode.ALL_TRACKS == repeatMode && isValidIndex(currentIndex)) {
            currentIndex = playOrder[playOrder.length - 1];
        } else {
            // At the first track without ALL_TRACKS the index stays, e.g. order {2, 0, 1} with
            // current 2 returns 2.
            currentIndex = playOrder[0];
        }
        return currentIndex;
    }

    public static class Builder {
        public String id;
        public String name;
        public String description;
        public String category;
        public String artworkUrl;
        public String extraInfo;
        public long created;
        public long modified;
        public int version;
        /** The assets folder of the tracks; it becomes the playlist's folder. */
        public String playlistFile;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Package-visible so that Serializer.read can fill it directly.
         */
        final List<AudioItem> items = new ArrayList<>();

        /**
         * The managers build with Builder(id, name), which has no Context: the application Context
         * of the last Builder(Context) reads the assets for them.
         */
        private static volatile Context appContext;

        /**
         * Written by the builder's thread and by cancel from another thread, hence volatile; it
         * starts as PENDING, which build treats as success.
         */
        private volatile Serializer.State state = Serializer.State.PENDING;

        public Builder(Context context) {
            // Every such builder overwrites the shared application Context, which builders made
            // with Builder(id, name) then use to read assets.
            appContext = context.getApplicationContext();
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per entry of the four string arrays. */
        public Builder fromResources(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            // Each array is read at index i for every file, so the other three must be at least as
            // long as the files array.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], playerType(types[i])));
            }
            return this;
        }

        /**
         * Adds one track per entry of the four arrays; a "playlist" entry (an .m3u file in the
         * assets under the folder, or at an http(s) address) is read here, on the caller's (the
         * manager's worker) thread, and the tracks it lists take its place. A cancel stops it; an
         * entry that cannot be read makes build() return null.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(Serializer.State.RUNNING);
            try {
                // The cancel is checked before each entry, so the entry in progress finishes; the
                // state then stays CANCELLED and build returns null.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (TYPE_PLAYLIST.equals(types[i])) {
                        addPlaylistFile(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], playerType(types[i])));
                    }
                }
                // setState leaves a CANCELLED state alone, so a cancel during the loop is not
                // hidden by FINISHED.
                setState(Serializer.State.FINISHED);
            } catch (IOException e) {
                e.printStackTrace();
                setState(Serializer.State.FAILED);
            }
            return this;
        }

        /**
         * Adds the tracks an .m3u file lists, titled by their #EXTINF line when there is one, else by
         * their file name. A relative entry is taken relative to the .m3u file.
         */
        private void addPlaylistFile(String file) throws IOException {
            // Only these two prefixes count as remote, matched case-sensitively; anything else is
            // an asset path.
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            InputStream in;
            if (remote) {
                in = new URL(file).openStream();
            } else if (null == appContext) {
                throw new IOException("No Context to read the asset " + file);
            } else {
                in = appContext.getAssets().open(null == playlistFile || playlistFile.isEmpty()
                    ? file : playlistFile + "/" + file);
            }
            // The reader takes over the stream and closes it, also on a cancel or an exception.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String title = null;
                String line;
                while (null != (line = reader.readLine()) && !isCancelled()) {
                    // A byte-order mark is dropped wherever it appears, then the surrounding
                    // whitespace.
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The title is the text after the first comma, e.g. "#EXTINF:215,Artist -
                        // Song" gives "Artist - Song"; a line with no comma gives no title.
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String uri = line.contains(":") ? line
                            : remote ? new URL(new URL(file), line).toString()
                            : file.substring(0, file.lastIndexOf('/') + 1) + line;
                        if (null == title || title.isEmpty()) {
                            // The fallback title is the last path segment of the line as written,
                            // e.g. music/song.mp3 gives song.mp3.
                            title = line.substring(line.lastIndexOf('/') + 1);
                        }
                        // Tracks from an .m3u are always ordinary streams with an empty
                        // description.
                        items.add(new AudioItem(uri, title, "", PlayerType.STREAM));
                        // Reset so that an #EXTINF title applies only to the next track line.
                        title = null;
                    }
                }
            }
        }

        /** A cancel is final: no later state replaces it. */
        private void setState(Serializer.State newState) {
            if (Serializer.State.CANCELLED != state) {
                state = newState;
            }
        }

        public void cancel() {
            // Set unconditionally, from any thread; running loops see it at their next check.
            state = Serializer.State.CANCELLED;
        }

        public boolean isCancelled() {
            return Serializer.State.CANCELLED == state;
        }

        public boolean isRunning() {
            return Serializer.State.RUNNING == state;
        }

        public boolean isPending() {
            return Serializer.State.PENDING == state;
        }

        static PlayerType playerType(String trackType) {
            // Any type other than "live", null included, gives STREAM.
            return TYPE_LIVE.equals(trackType) ? PlayerType.LIVE_STREAM : PlayerType.STREAM;
        }

        /** The playlist, or null when addTracks was cancelled or failed. */
        public Playlist build() {
            // PENDING and FINISHED both build; only CANCELLED and FAILED give null.
            if (isCancelled() || Serializer.State.FAILED == state) {
                return null;
            }
            // Copying the list keeps later additions to this builder out of the playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.category = category;
            playlist.artworkUrl = artworkUrl;
            playlist.extraInfo = extraInfo;
            playlist.created = created;
            playlist.modified = modified;
            playlist.version = version;
            playlist.folder = playlistFile;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            if (PlaybackOrder.SHUFFLE == playbackOrder) {
                // Shuffled with no current track yet, so the first track of the drawn order is
                // random.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Writes a playlist as JSON to a file of the app's files directory, with the time it was written,
     * and reads it back. A manager cancels a read by setting state to CANCELLED.
     */
    public static class Serializer {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because a manager sets CANCELLED from another thread while read runs.
         */
        public volatile State state = State.PENDING;
        /**
         * When the file was written, in ms since the epoch: the time stored in it, or the file's
         * modification time when that is older.
         */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set only by a completed read; getPlaylist builds from it.
         */
        private Builder builder;

        public Serializer() {
            this(null);
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; getPlaylist then gives the playlist. A missing file is a
         * FileNotFoundException, a bad one an IOException; a cancel leaves nothing read.
         */
        public void read(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            try {
                JSONObject json;
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Cancel is checked after each chunk, so a cancel stops the copy partway.
                    for (int n; -1 != (n = in.read(buffer)) && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                    if (isCancelled()) {
                        // Returns without an exception and leaves builder as it was; callers tell
                        // a cancel from success by isCancelled.
                        return;
                    }
                    json = new JSONObject(bytes.toString("UTF-8"));
                }
                // This also makes the context the shared one that later builders use for assets.
                Builder b = new Builder(context);
                // string() gives null for a key that is missing or JSON null, which is how write's
                // null fields come back.
                b.id = string(json, "id");
                b.name = string(json, "name");
                b.description = string(json, "description");
                b.category = string(json, "category");
                b.artworkUrl = string(json, "artworkUrl");
                b.extraInfo = string(json, "extraInfo");
                // Missing numbers read as 0.
                b.created = json.optLong("created");
                b.modified = json.optLong("modified");
                b.version = json.optInt("version");
                b.playlistFile = string(json, "folder");
                // A name that is not a constant throws IllegalArgumentException, which is reported
                // below as a bad file.
                b.playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", PlaybackOrder.SEQUENTIAL.name()));
                b.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                // tracks, each track's uri and playerType, and timestamp are required; any one
                // missing is a JSONException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), string(track, "title"),
                        string(track, "description"), PlayerType.valueOf(track.getString("playerType")));
                    item.album = string(track, "album");
                    item.artist = string(track, "artist");
                    item.year = string(track, "year");
                    b.items.add(item);
                }
                // Takes the older of the two times: stored 1000 with modification time 1200 gives
                // 1000, and with 900 it gives 900.
                timestamp = Math.min(json.getLong("timestamp"), context.getFileStreamPath(filename).lastModified());
                // builder is set only after every field has parsed, so a failed read leaves any
                // earlier result in place.
                builder = b;
                setState(State.FINISHED);
            } catch (IOException e) {
                setState(State.FAILED);
                // A FileNotFoundException for a missing file passes through unchanged.
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                setState(State.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /** The playlist read, or null when none was. */
        public Playlist getPlaylist(Context context) {
            // Each call builds a new Playlist from the same builder, shuffled anew when its order
            // is SHUFFLE.
            return null == builder ? null : builder.build();
        }

        /** Writes the playlist; a cancel does not stop a write. */
        public void write(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            try {
                // The same time goes into the file and into timestamp, so a read gives it back
                // unless the file's modification time is older.
                long now = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json's put drops a key whose value is null, so null fields are left out
                    // and read back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year)
                        .put("playerType", item.playerType.name()));
                }
                JSONObject json = new JSONObject().put("timestamp", now).put("id", playlist.id)
                    .put("name", playlist.name).put("description", playlist.description)
                    .put("created", playlist.created).put("modified", playlist.modified)
                    .put("version", playlist.version).put("category", playlist.category)
                    .put("artworkUrl", playlist.artworkUrl).put("extraInfo", playlist.extraInfo)
                    .put("folder", playlist.folder).put("playbackOrder", playlist.playbackOrder.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    // Indented by 2 spaces and encoded as UTF-8.
                    out.write(json.toString(2).getBytes("UTF-8"));
                }
                timestamp = now;
                setState(State.FINISHED);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                setState(State.FAILED);
                throw new IOException("Cannot write playlist file " + filename, e);
            }
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }

        /** A cancel is final: no later state replaces it. */
        private void setState(State newState) {
            if (State.CANCELLED != state) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return State.CANCELLED == state;
        }

        public boolean hasFailed() {
            return State.FAILED == state;
        }

        public boolean isRunning() {
            return State.RUNNING == state;
        }

        public boolean isPending() {
            return State.PENDING == state;
        }
    }
}
