/*
 * An IntentService that handles one queued request at a time on its worker thread. onStartCommand
 * posts a foreground notice before each request is queued. onHandleIntent passes SET_DOWNLOADED
 * requests to setDownloaded, which loads a cache map, marks one item and saves the map. Every
 * outcome is reported through broadcast. The stopped flag links the threads: onDestroy sets it on
 * the main thread, and setDownloaded reads it before it changes anything.
 */
package com.pelvitix.mclan.elyna.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for another cache file than the cache service's current one
 * (action SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY = url, PATH = the downloaded file,
 * AUTOPLAY, AUTOPLAY_INTENT). It changes the map registered under AUDIO_CACHE_FILENAME, else the
 * map read from that file, else a new map: the item gets PATH's file name, is pinned and
 * DOWNLOADED; then the map is written to the file. Broadcasts
 * ...AudioCacheUpdater.broadcast.SAVED with KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT and
 * AUDIO_CACHE_FILENAME; or ERROR (missing extras, unreadable or unwritable file) or CANCELLED
 * (the service was stopped first), each with KEY. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Package-private, so classes in this package can build the request intent with the same
     * action string.
     */
    static final String ACTION_SET_DOWNLOADED = "com.pelvitix.mclan.elyna.app.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * One prefix serves both the request extras and the broadcast extras, so a receiver reads KEY,
     * PATH and the others under the same names the sender used.
     */
    private static final String EXTRA = "com.pelvitix.mclan.elyna.app.extra.";
    private static final String BROADCAST = "com.pelvitix.mclan.elyna.app.AudioCacheUpdater.broadcast.";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // AudioCacheSaver.startForegroundNotice is called for every start request, before super
        // queues the intent, so the notice is already up while the intent waits its turn.
        AudioCacheSaver.startForegroundNotice(this, R.id.audio_cache_updater_notification, R.string.audio_cache_updating);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a request still loading its map sees the flag and reports
        // CANCELLED instead of writing.
        stopped = true;
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onHandleIntent(final Intent intent) {
        try {
            // A null intent or any other action does nothing and broadcasts nothing, but the
            // finally block still runs.
            if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
                setDownloaded(intent);
            }
        } finally {
            // In finally, so the notice is removed after early returns and after unchecked
            // exceptions from setDownloaded too.
            stopForeground(true);
        }
    }

    private void setDownloaded(final Intent intent) {
        final String cacheFileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        // Empty strings count as missing. The ERROR broadcast then carries whatever key was given,
        // which may be null.
        if (cacheFileName == null || cacheFileName.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            broadcast("ERROR", intent, key);
            return;
        }
        AudioCacheMap map = AudioCacheService.findCacheMap(cacheFileName);
        if (map == null) {
            try {
                // FileNotFoundException is caught before IOException because it is a subclass. A
                // missing file only means the map starts empty.
                map = AudioCacheMap.readFile(this, cacheFileName, null);
            } catch (final FileNotFoundException e) {
                map = new AudioCacheMap(null);
            } catch (final IOException e) {
                // An unreadable file is left alone rather than replaced by a map of one item.
                broadcast("ERROR", intent, key);
                return;
            }
        }
        // Checked once, after the possibly slow read and before any change. A stop that comes
        // after this point still lets the write finish.
        if (stopped) {
            broadcast("CANCELLED", intent, key);
            return;
        }
        // All maps keep their files in the same directory, so the name is enough.
        map.setFileName(key, new File(path).getName());
        map.setCached(key, true);
        map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
        try {
            // The whole map is rewritten, not just the changed item.
            map.writeFile(this, cacheFileName);
        } catch (final IOException e) {
            broadcast("ERROR", intent, key);
            return;
        }
        broadcast("SAVED", intent, key);
    }

    @SuppressWarnings("deprecation")
    private void broadcast(final String what, final Intent request, final String key) {
        // For example, what = "SAVED" gives the action BROADCAST + "SAVED".
        final Intent broadcast = new Intent(BROADCAST + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        // Only SAVED copies the request's extras. ERROR and CANCELLED carry KEY alone.
        if ("SAVED".equals(what)) {
            broadcast.putExtra(EXTRA + "PATH", request.getStringExtra(EXTRA + "PATH"));
            broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            // An absent AUTOPLAY extra is passed on as false.
            broadcast.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            final Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            // Added only when present, so a receiver finds the extra absent rather than set to
            // null.
            if (autoplayIntent != null) {
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        // A local broadcast reaches only receivers registered in this app's process.
        broadcastManager.sendBroadcast(broadcast);
    }
}
