/*
 * Background step for bundled tracks: it points a MediaMetadataRetriever at the first descriptor's
 * slice and hands the retriever to readMetadata.
 */
package com.vallalor.nfsongs2020;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's metadata from its asset file descriptor, which it closes. A track that
 * cannot be read gives ResultItem.empty().
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    protected ResultItem doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Try-with-resources closes the descriptor once the source is set. On failure the
        // retriever is released here, since readMetadata never receives it.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (IOException | RuntimeException e) {
            release(retriever);
            return ResultItem.empty();
        }
        return readMetadata(retriever);
    }
}
