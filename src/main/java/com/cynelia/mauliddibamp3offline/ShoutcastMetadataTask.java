/*
 * An AsyncTask that builds a status URL from the scheme and authority of the first stream URL,
 * dropping its path and query. It fetches a capped page in the background and parses it with
 * TrackMetadata.parse. onPostExecute hands the result to the listener on the main thread. A failed
 * connection, a bad response or a bad page all give TrackMetadata.empty().
 */
package com.cynelia.mauliddibamp3offline;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's server for its status page, /7.html beside the stream. A server that
 * doesn't answer with a status line gives TrackMetadata.empty().
 */
class ShoutcastMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    /**
     * Applied separately to the connect and to each read.
     */
    private static final int TIMEOUT_MILLIS = 5000;
    private static final int MAX_PAGE_BYTES = 16384;

    interface Listener {
        void onMetadataLoaded(TrackMetadata trackMetadata);
    }

    private final Listener listener;

    ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUrls) {
        Uri stream = Uri.parse(streamUrls[0]);
        String statusUrl = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statusUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // These servers send the stream itself to players; a browser gets the status page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                // The cap is checked before each read, so the page can reach 1023 bytes past
                // 16384. Cancelling stops reading, and whatever was read is still parsed.
                while (page.size() < MAX_PAGE_BYTES && !isCancelled() && (count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
            }
            // ISO-8859-1 maps every byte to one character, so any page decodes without error.
            return TrackMetadata.parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return for a response other than 200.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        // Runs on the main thread, and AsyncTask skips it when the task was cancelled.
        listener.onMetadataLoaded(trackMetadata);
    }
}
