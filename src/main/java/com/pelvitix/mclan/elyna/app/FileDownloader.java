package com.pelvitix.mclan.elyna.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI (http or https) to TO_PATH, one request at a time. Extras: FROM_URI, TO_PATH,
 * ACCEPT_HEADER (the Accept request header), OVERWRITE (false: an existing TO_PATH counts as
 * downloaded), UNACCEPTABLE_MIME_TYPES (responses of these types are refused), TIMESTAMP (when
 * the download was requested), and AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, which are
 * only handed back. The body goes to TO_PATH + ".part", which is renamed to TO_PATH when complete.
 *
 * Broadcasts ...FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES: long,
 * TOTAL_BYTES 0 when the size is unknown), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE for a
 * refused MIME type), each with FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT.
 *
 * The CANCEL action (FROM_URI, TIMESTAMP) is handled in onStartCommand on the main thread, so it
 * reaches a download that is running: every download of that url requested at or before TIMESTAMP
 * is cancelled, a queued one when its turn comes, a running one between two chunks.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.pelvitix.mclan.elyna.app.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.pelvitix.mclan.elyna.app.extra.";
    private static final String BROADCAST = "com.pelvitix.mclan.elyna.app.FileDownloader.broadcast.";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** url -> time of its latest CANCEL. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager broadcastManager;
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                final String url = intent.getStringExtra(EXTRA + "FROM_URI");
                if (url != null && url.length() > 0) {
                    final long time = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
                    cancelTimes.merge(url, time, Math::max);
                }
                // The CANCEL intent itself is still queued and does nothing in onHandleIntent.
            } else if (!intent.hasExtra(EXTRA + "TIMESTAMP")) {
                intent.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private boolean isCancelled(final String url, final long requestTime) {
        final Long cancelTime = cancelTimes.get(url);
        return stopped || (cancelTime != null && requestTime <= cancelTime.longValue());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        final String to = intent.getStringExtra(EXTRA + "TO_PATH");
        final long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcast("ERROR", intent, null);
            return;
        }
        if (isCancelled(from, requestTime)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        final File target = new File(to);
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.isFile()) {
            // Only complete files are ever renamed to TO_PATH.
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        download(intent, from, target, requestTime);
    }

    private void download(final Intent intent, final String from, final File target, final long requestTime) {
        final File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            final File directory = target.getAbsoluteFile().getParentFile();
            if (directory != null) {
                directory.mkdirs();
            }
            final URLConnection urlConnection = new URL(from).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                broadcast("ERROR", intent, null);
                return;
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcast("ERROR", intent, null);
                return;
            }
            final String mimeType = getMimeType(connection.getContentType());
            final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (mimeType.length() > 0 && refused != null) {
                for (String type : refused) {
                    if (type != null && mimeType.equalsIgnoreCase(type.trim())) {
                        broadcast("ERROR", intent, getString(R.string.audio_cache_unacceptable_mime_type, mimeType, from));
                        return;
                    }
                }
            }

            final long total = Math.max(connection.getContentLengthLong(), 0L);
            long done = 0;
            long lastProgressBytes = -1;
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new FileOutputStream(temp);
                try {
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    long lastProgressTime = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled(from, requestTime)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        final long now = System.currentTimeMillis();
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                            lastProgressTime = now;
                            lastProgressBytes = done;
                            broadcastProgress(intent, done, total);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (cancelled || isCancelled(from, requestTime)) {
                broadcast("CANCELLED", intent, null);
                return;
            }
            if (total > 0 && done < total) {
                // The connection ended before the announced length.
                broadcast("ERROR", intent, null);
                return;
            }
            if (done != lastProgressBytes) {
                broadcastProgress(intent, done, total > 0 ? total : done);
            }
            if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                broadcast("ERROR", intent, null);
                return;
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (final IOException | RuntimeException e) {
            broadcast("ERROR", intent, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /** "audio/wav; charset=x" -> "audio/wav"; "" for none. */
    private static String getMimeType(final String contentType) {
        if (contentType == null) {
            return "";
        }
        final int semicolon = contentType.indexOf(';');
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.ROOT);
    }

    private void broadcastProgress(final Intent request, final long done, final long total) {
        final Intent broadcast = createBroadcast("PROGRESS", request);
        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", done);
        broadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcast(final String what, final Intent request, final String errorMessage) {
        final Intent broadcast = createBroadcast(what, request);
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @SuppressWarnings("deprecation")
    private Intent createBroadcast(final String what, final Intent request) {
        final Intent broadcast = new Intent(BROADCAST + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        broadcast.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        final Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        return broadcast;
    }
}
