/*
 * Stand-in for the remote audio host and the live-stream server that URL tracks and live streams
 * name; neither can be reached here. It serves on loopback only, for the tests and the start: the
 * files of a folder, a live stream at /stream, and the stream's status page /7.html, whose
 * figures come from its own state. It is not part of the app.
 */
package com.cynelia.mauliddibamp3offline.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StreamServer implements AutoCloseable {
    private static final long MAX_STREAM_MILLIS = 60000L;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final int bitrateKbps;
    private final int maxListeners;
    private volatile String songTitle;
    private volatile boolean stopping;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> clients = ConcurrentHashMap.newKeySet();

    public StreamServer(File folder, String songTitle, int bitrateKbps, int maxListeners) throws IOException {
        this.folder = folder;
        this.songTitle = songTitle;
        this.bitrateKbps = bitrateKbps;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", this::status);
        server.createContext("/stream", this::stream);
        server.createContext("/", this::file);
        server.setExecutor(executor);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    /**
     * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
     */
    private void status(HttpExchange exchange) throws IOException {
        // The second field is always 1, so the page reports the stream online even with no source.
        // A SHOUTcast server reports 0 in that case.
        String line = listeners.get() + ",1," + peakListeners.get() + "," + maxListeners + ","
                + clients.size() + "," + bitrateKbps + "," + songTitle;
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Sends silence at the stream's bitrate until the listener leaves, the server stops or a
     * minute has passed.
     */
    private void stream(HttpExchange exchange) throws IOException {
        if (listeners.get() >= maxListeners) {
            send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            // A 128 kbps stream sends 16000 bytes a second, i.e. 1600 zero bytes every 100 ms.
            // Despite the audio/mpeg type these are not MP3 frames, and a real stream has no
            // one-minute limit.
            byte[] chunk = new byte[bitrateKbps * 1000 / 8 / 10];
            long end = System.currentTimeMillis() + MAX_STREAM_MILLIS;
            try (OutputStream out = exchange.getResponseBody()) {
                while (!stopping && System.currentTimeMillis() < end) {
                    out.write(chunk);
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            listeners.decrementAndGet();
            exchange.close();
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String name = file.getName().toLowerCase(Locale.US);
        String type = name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        stopping = true;
        server.stop(0);
        executor.shutdownNow();
    }
}
