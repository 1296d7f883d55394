/*
 * Loads a cache file on the IntentService's worker thread, one request at a time. It hands the
 * resulting map to AudioCacheService's registry under the file's name, where AudioCacheSaver looks
 * maps up by that same name. Callers learn the outcome only through local broadcasts whose action
 * suffix names the result. The merge-and-delete flag is not acted on here; it is echoed back so
 * the receiver can decide what to do with the loaded map.
 */
package com.pelvitix.mclan.elyna.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap of the private app file named by FILENAME, registers it under that name
 * (AudioCacheService.registerCacheMap) and broadcasts ...AudioCacheLoader.broadcast.LOADED; or
 * FILE_NOT_FOUND, ERROR (unreadable file or no name), CANCELLED (the service was stopped while
 * reading, nothing registered). Each broadcast carries FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.pelvitix.mclan.elyna.app.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.pelvitix.mclan.elyna.app.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.pelvitix.mclan.elyna.app.AudioCacheLoader.broadcast.";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A missing or empty name is reported as ERROR, echoing the name as received, which may be
        // null.
        if (fileName == null || fileName.length() == 0) {
            broadcast("ERROR", fileName, mergeAndDelete);
            return;
        }
        final AudioCacheMap map;
        try {
            map = AudioCacheMap.readFile(this, fileName, null);
        } catch (final FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is its
            // subclass; in the other order a missing file would be reported as ERROR.
            broadcast("FILE_NOT_FOUND", fileName, mergeAndDelete);
            return;
        } catch (final IOException e) {
            broadcast("ERROR", fileName, mergeAndDelete);
            return;
        }
        // Checked only after the read, so a stop during reading discards the map instead of
        // registering it.
        if (stopped) {
            broadcast("CANCELLED", fileName, mergeAndDelete);
            return;
        }
        // The cache service attaches its own listener and delete callback when it takes the map.
        AudioCacheService.registerCacheMap(fileName, map);
        broadcast("LOADED", fileName, mergeAndDelete);
    }

    private void broadcast(final String what, final String fileName, final boolean mergeAndDelete) {
        // For example, BROADCAST + "LOADED" gives the action ending in
        // AudioCacheLoader.broadcast.LOADED.
        final Intent broadcast = new Intent(BROADCAST + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(broadcast);
    }
}
