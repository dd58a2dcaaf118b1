/*
 * Subclasses do their reading in doInBackground and return a ResultItem. The static helpers let
 * them read a MediaMetadataRetriever and always release it. onPostExecute passes the result on
 * unchanged.
 */
package com.vallalor.nfsongs2020;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks: the work runs off the main thread and the result is handed to the
 * listener on the main thread. A cancelled task answers nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ResultItem> {
    interface ResultListener {
        void onResult(ResultItem result);
    }

    private final ResultListener listener;

    TrackInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ResultItem result) {
        // AsyncTask runs this only for a task that was not cancelled; a cancelled task gets
        // onCancelled instead.
        listener.onResult(result);
    }

    /**
     * Reads artist, album and year from a retriever that has its data source, then releases it.
     */
    static ResultItem readMetadata(MediaMetadataRetriever retriever) {
        // The finally releases the retriever even when extraction throws, so the caller must not
        // use it again afterwards.
        try {
            ResultItem result = new ResultItem();
            result.trackInfo = new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            return result;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // A failure to release is only logged and never fails the task.
            e.printStackTrace();
        }
    }
}
