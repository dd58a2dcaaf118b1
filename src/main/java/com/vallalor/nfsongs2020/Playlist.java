package com.vallalor.nfsongs2020;

import android.content.Context;
import android.content.res.Resources;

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

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL is a Next press; AUTOMATIC is the end of a track. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** Track types of the resource arrays. */
    static final String TYPE_AUDIO = "audio";
    static final String TYPE_LIVE = "live";
    static final String TYPE_PLAYLIST = "playlist";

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

    private final List<AudioItem> items;
    /** The play order: order[k] is the index of the k-th track to play. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Starts a new shuffle sequence. */
    static void reset() {
        random = new Random();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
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
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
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
        return isSameAs(other) && Arrays.equals(order, other.order);
    }

    /** Draws a new play order that starts with the current track, if any. */
    public void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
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
        if (AdvanceReason.AUTOMATIC == reason && RepeatMode.ONE_TRACK == repeatMode
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int[] playOrder = playOrder();
        int k = -1;
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                k = i;
            }
        }
        if (k + 1 < playOrder.length) {
            currentIndex = playOrder[k + 1];
        } else if (RepeatMode.ALL_TRACKS == repeatMode) {
            if (PlaybackOrder.SHUFFLE == playbackOrder) {
                currentIndex = -1;
                shuffle();
            }
            currentIndex = playOrder[0];
        } else {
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

        final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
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
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], playerType(types[i])));
            }
            return this;
        }

        static PlayerType playerType(String trackType) {
            return TYPE_LIVE.equals(trackType) ? PlayerType.LIVE_STREAM : PlayerType.STREAM;
        }

        public Playlist build() {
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
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
