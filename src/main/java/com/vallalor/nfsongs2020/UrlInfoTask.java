/*
 * Opens a URL with MediaMetadataRetriever on the worker thread and reads its tags through the
 * shared helpers.
 */
package com.vallalor.nfsongs2020;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's metadata from its URL. A track that cannot be read gives
 * ResultItem.empty().
 */
final class UrlInfoTask extends TrackInfoTask<String> {
    UrlInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    protected ResultItem doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload is the one that accepts a network URL; the map is empty, so
            // no extra headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // The retriever is released here because readMetadata, which would release it, is not
            // reached.
            release(retriever);
            return ResultItem.empty();
        }
        return readMetadata(retriever);
    }
}
