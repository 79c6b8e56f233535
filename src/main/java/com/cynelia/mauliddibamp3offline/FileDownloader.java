/*
 * onStartCommand runs on the main thread before requests reach the IntentService queue, so it
 * records cancel times in the static map at once. onHandleIntent then takes queued requests one by
 * one on the worker thread. Between reads it checks isCancelled, which also turns true once the
 * service is destroyed. Every broadcast is built by result from the request intent, so each report
 * carries that request's extras.
 */
package com.cynelia.mauliddibamp3offline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, into a part file that takes
 * the final name once complete. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR,
 * each with the addresses, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT it was given. The
 * CANCEL action stops the downloads of FROM_URI requested before it.
 */
public class FileDownloader extends CacheWorkerService {
    static final String ACTION_CANCEL = "com.cynelia.mauliddibamp3offline.FileDownloader.action.CANCEL";
    /**
     * Progress broadcasts go out at most once per 250 ms while reading, plus one final report
     * after the last read.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250L;

    /**
     * Time of the latest cancel of each address.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader", false);
    }

    /**
     * A cancel is taken at once, not queued behind the download it stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP takes the current time, so it stops every request for
                // that address stamped up to now.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued like any other; onHandleIntent ignores it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        // A download stops only if the cancel is no older than its request: a cancel at 1000 stops
        // requests stamped 900 or 1000 but not 1100. A request without TIMESTAMP counts as 0, so
        // any recorded cancel of its address stops it.
        return cancelled || (cancelTime != null && cancelTime >= requestTime);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        long requestTime = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
        File target = new File(path);
        File part = new File(path + ".part");
        // Without OVERWRITE, an existing target is reported DOWNLOADED without touching the
        // network.
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && target.exists()) {
            send(result("DOWNLOADED", intent));
            return;
        }
        send(result("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            // Parameters are cut and the type is lowercased, so "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg"; a missing type becomes "".
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            // This is -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            part.getParentFile().mkdirs();
            long done = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes after the read but before the write, so data read after a
                    // cancel is never written.
                    if (isCancelled(uri, requestTime)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        sendProgress(intent, done, total);
                    }
                }
            }
            // The loop ends both on cancel and at end of stream, so cancel is checked again here;
            // the part file is removed and no partial download is left.
            if (isCancelled(uri, requestTime)) {
                part.delete();
                send(result("CANCELLED", intent));
                return;
            }
            // An unknown total is reported as the bytes done: 5000 bytes with no length gives 5000
            // of 5000.
            sendProgress(intent, done, total > 0 ? total : done);
            // The old file is removed first so the rename does not collide with it when OVERWRITE
            // replaces it.
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to move the download to " + path);
            }
            send(result("DOWNLOADED", intent));
        } catch (IOException | RuntimeException e) {
            part.delete();
            Intent error = result("ERROR", intent);
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            // This runs on every exit, including the early return after a cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * TOTAL_BYTES is -1 while the length is unknown.
     */
    private void sendProgress(Intent request, long done, long total) {
        Intent progress = result("PROGRESS", request);
        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        send(progress);
    }

    private Intent result(String name, Intent request) {
        Intent intent = newBroadcast(name);
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        // AUTOPLAY_INTENT is copied only when the request has it, so receivers can test for it
        // with hasExtra.
        if (request.hasExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT")) {
            intent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (android.os.Parcelable) request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        }
        return intent;
    }
}
