/*
 * doInBackground runs on the AsyncTask worker thread. It fetches the statistics page with read and
 * turns its body into a ResultItem with parse. Any failure is noted in errorCode rather than
 * thrown. onPostExecute, on the main thread, reports a non-zero errorCode through onError before
 * the base class hands the result to onResult. A task object runs once, so address and errorCode
 * belong to that single run.
 */
package com.vallalor.nfsongs2020;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast-style statistics page, 7.html at the stream's host and port. Its
 * body is "current listeners,status,peak,max,unique listeners,bitrate,stream title". When the page
 * cannot be had the listener hears onError(the stream's address, code) and then ResultItem.empty().
 */
final class StreamInfoTask extends TrackInfoTask<String> {
    interface Listener extends TrackInfoTask.ResultListener {
        void onError(String error, int resultCode);
    }

    /** The page is not a statistics page. */
    static final int ERROR_BAD_PAGE = -1;
    /** The page cannot be read from the server. */
    static final int ERROR_CANNOT_READ = -3;

    private static final Pattern BODY = Pattern.compile(
        "<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String address;
    /**
     * Stays 0 on success; both error codes are non-zero, which is what onPostExecute tests.
     */
    private int errorCode;

    StreamInfoTask(Listener listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    protected ResultItem doInBackground(String... uris) {
        address = uris[0];
        String page;
        try {
            page = read(new URL(new URL(address), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_CANNOT_READ;
            return ResultItem.empty();
        }
        ResultItem result = parse(page);
        if (null == result) {
            errorCode = ERROR_BAD_PAGE;
            return ResultItem.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ResultItem result) {
        if (0 != errorCode) {
            // Called before super.onPostExecute, so the listener always hears the error before the
            // empty result.
            listener.onError(address, errorCode);
        }
        super.onPostExecute(result);
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A Shoutcast server answers other clients with the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Reads to end of stream into memory and decodes it as UTF-8; the connection is
        // disconnected whether reading succeeds or throws.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Null when the page has no body of seven comma-separated fields with six numbers first.
     */
    static ResultItem parse(String page) {
        // The lazy group with DOTALL takes everything up to the first closing body tag, across
        // line breaks.
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The title is last and may hold commas of its own.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ResultItem result = new ResultItem();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field is the status; the first is the current listener count, which is
            // not the order of ResultItem's fields.
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.streamTitle = fields[6].trim();
        return result;
    }
}
