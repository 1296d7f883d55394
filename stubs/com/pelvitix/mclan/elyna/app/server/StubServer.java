/*
 * Stand-in for the app's remote server. The shipped track list names a remote audio file and a
 * live stream on http://localhost:8765 (see res/values/arrays.xml); this small HTTP server, built
 * on the JDK's com.sun.net.httpserver, answers them on the loopback address only:
 *
 *   /music/remote_track.wav  a short generated silent WAV (audio/wav, with Content-Length)
 *   /stream                  a live stream (audio/mpeg): silent MPEG frames written at about
 *                            their playing rate until the client goes, the server stops or
 *                            STREAM_LIMIT_MILLIS pass
 *   /7.html                  SHOUTcast v1 statistics of that stream, from the server's own counts:
 *                            CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE
 *   /notaudio.html           an HTML page (a MIME type the downloader refuses)
 *   anything else            404
 */
package com.pelvitix.mclan.elyna.app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class StubServer {

    /** The port the shipped track list names. */
    public static final int DEFAULT_PORT = 8765;
    /** The longest a stream connection lasts. */
    public static final long STREAM_LIMIT_MILLIS = 20000;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE_KBPS = 128;
    public static final String SONG_TITLE = "Loopback Radio - Quiet Hour";

    private static final Map<Integer, StubServer> RUNNING = new HashMap<>();

    private final HttpServer server;
    private final ExecutorService executor;
    private volatile boolean stopped;

    // listener statistics of /stream
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueClients = new HashSet<>();

    private final byte[] trackBytes = silentWav(8000, 1.0);

    /**
     * Starts the server on the loopback address, or returns the one already running on that
     * port. Port 0 picks a free port (see port()). Throws UncheckedIOException when the port
     * cannot be bound.
     */
    public static synchronized StubServer start(int port) {
        StubServer running = RUNNING.get(port);
        if (running != null && !running.stopped) {
            return running;
        }
        StubServer stub;
        try {
            stub = new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException("StubServer: cannot listen on port " + port, e);
        }
        RUNNING.put(port, stub);
        if (port == 0) {
            RUNNING.put(stub.port(), stub);
        }
        return stub;
    }

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        executor = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "StubServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", new Handler());
        server.start();
    }

    /** Stops the server; open streams end at their next chunk. */
    public void stop() {
        synchronized (StubServer.class) {
            if (stopped) {
                return;
            }
            stopped = true;
            RUNNING.values().removeIf(s -> s == this);
        }
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The body of /7.html for the current counts. */
    public synchronized String statistics() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueClients.size() + "," + BITRATE_KBPS + "," + SONG_TITLE + "</body></html>";
    }

    private final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
                if ("/music/remote_track.wav".equals(path)) {
                    send(exchange, head, HttpURLConnection.HTTP_OK, "audio/wav", trackBytes);
                } else if ("/stream".equals(path)) {
                    stream(exchange, head);
                } else if ("/7.html".equals(path)) {
                    send(exchange, head, HttpURLConnection.HTTP_OK, "text/html",
                            statistics().getBytes(StandardCharsets.UTF_8));
                } else if ("/notaudio.html".equals(path)) {
                    send(exchange, head, HttpURLConnection.HTTP_OK, "text/html",
                            ("<html><head><title>Not audio</title></head>"
                            + "<body><p>This page is not audio.</p></body></html>")
                            .getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, head, HttpURLConnection.HTTP_NOT_FOUND, "text/html",
                            "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                exchange.close();
            }
        }
    }

    private static void send(HttpExchange exchange, boolean head, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void stream(HttpExchange exchange, boolean head) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
        exchange.getResponseHeaders().set("icy-br", Integer.toString(BITRATE_KBPS));
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        if (head) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
            return;
        }
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueClients.add(client);
        }
        try {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0); // chunked, no length: a live stream
            byte[] frame = silentMp3Frame();
            // ten frames of 1152 samples at 44.1 kHz play for about 261 ms
            byte[] chunk = new byte[frame.length * 10];
            for (int i = 0; i < 10; i++) {
                System.arraycopy(frame, 0, chunk, i * frame.length, frame.length);
            }
            long end = System.currentTimeMillis() + STREAM_LIMIT_MILLIS;
            OutputStream out = exchange.getResponseBody();
            while (!stopped && System.currentTimeMillis() < end) {
                out.write(chunk);
                out.flush();
                Thread.sleep(250);
            }
            out.close();
        } catch (IOException e) {
            // the client went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** One MPEG-1 Layer III frame, 128 kbps, 44.1 kHz, mono, no CRC, with silent (empty) data. */
    private static byte[] silentMp3Frame() {
        byte[] frame = new byte[144 * BITRATE_KBPS * 1000 / 44100]; // 417 bytes, no padding
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
        frame[2] = (byte) 0x90; // 128 kbps, 44.1 kHz, no padding
        frame[3] = (byte) 0xC4; // mono
        return frame;
    }

    /** A silent 16-bit mono PCM WAV file. */
    static byte[] silentWav(int sampleRate, double seconds) {
        int samples = (int) (sampleRate * seconds);
        int dataBytes = samples * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataBytes);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + dataBytes);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeInt(out, 16);
        writeShort(out, 1); // PCM
        writeShort(out, 1); // mono
        writeInt(out, sampleRate);
        writeInt(out, sampleRate * 2); // byte rate
        writeShort(out, 2); // block align
        writeShort(out, 16); // bits per sample
        writeAscii(out, "data");
        writeInt(out, dataBytes);
        out.write(new byte[dataBytes], 0, dataBytes);
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >>> 8);
        out.write(value >>> 16);
        out.write(value >>> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >>> 8);
    }
}
