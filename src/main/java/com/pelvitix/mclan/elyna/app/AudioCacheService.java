/*
 * Keeps a URL-keyed map of cached audio files for one named cache file, starts downloads into it,
 * and runs the loading and saving of that map through separate services whose results come back as
 * local broadcasts. Callers reach it through the AudioCacheApi methods on a bound instance, or
 * through the actions handled in onStartCommand. Downloads go to FileDownloader, saves to
 * AudioCacheSaver and loads to AudioCacheLoader. A finished download that belongs to a cache file
 * other than the current one is passed on to AudioCacheUpdater. Four inner receivers, registered
 * in onCreate and removed in onDestroy, update the map, the pending set and the active-download
 * count, then re-announce each result under the AudioCache broadcast actions. A static registry
 * maps cache file names to maps, so the saver and loader can find a map by the name carried in
 * their intents.
 */
package com.pelvitix.mclan.elyna.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi directly, so a client bound through the LocalBinder from onBind can
 * call the item methods and get results at once. The intent actions in onStartCommand cover
 * callers that only start the service.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * The four receivers are null while unregistered. onCreate creates and registers each one only
     * when it is null, and onDestroy unregisters it and sets it back to null, so neither method
     * registers a receiver twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Holds the URLs whose download was started or reported as DOWNLOADING and has had no final
     * result yet. The result handlers set it to null when their removal leaves it empty, and
     * addPendingDownload creates it again on demand, so each reader must check for null.
     */
    private Set<String> pendingDownloads;
    private int activeDownloads;

    /**
     * Assigned in onCreate. Each broadcast method and the item listener use it without a null
     * check, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file that cacheMap belongs to, set by setCurrentFile. It is sent with each
     * download, and the downloader receiver compares it with the name on each result to tell
     * whether the result is for the map that is current now.
     */
    String currentFileName = "";
    /**
     * The map that every AudioCacheApi method acts on. It is created in the constructor, replaced
     * by setCurrentFile and by a merge-and-delete load, and set to null in onDestroy, which is why
     * the item methods check it for null.
     */
    AudioCacheMap cacheMap;
    /**
     * Attached to whichever map is current. On each status change it stamps lastChangeTime,
     * broadcasts STATUS_CHANGE and then calls statusListener when that is set.
     */
    private CacheStatusListener itemListener;

    private CacheStatusListener statusListener;

    /**
     * hasChangedSinceSave compares these two times. For example, a change at 5000 ms and a save at
     * 4000 ms mean there are unsaved changes, and a later save at 6000 ms clears that state. Both
     * start at 0, so nothing counts as changed before the first status change.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Name of the save that is running. startSaver will not start a second save for the same name,
     * and the saver receiver acts only on results for this name, then clears it to "".
     */
    private String savingFileName;
    /**
     * Name of the regular load that is running. loadCache will not start that name again, and the
     * loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only when the name matches, then
     * clears it.
     */
    private String loadingFileName;

    /**
     * Name of a load that waits until the running save ends. Each of the saver receiver's SAVED,
     * CANCELLED and ERROR branches starts it and resets it.
     */
    private String queuedLoadName = "";

    /**
     * Static registry shared by every instance and created on first registration. A
     * ConcurrentHashMap does not accept null values, so registerCacheMap removes the key when
     * given a null map instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Created once in the constructor and handed to each map that this service makes current, so
     * deletions made by any of those maps are reported the same way.
     */
    private AudioCacheMap.DeleteCallback deleteCallback;

    /**
     * A null or empty key is ignored. A non-null map replaces any map already stored under the
     * key, and a null map removes the key.
     */
    public static void registerCacheMap(final String key, final AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (cacheMap != null) {
                    AudioCacheService.cacheMaps.put(key, cacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap findCacheMap(final String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Runs before onCreate, so it only builds the callbacks and a first map. broadcastManager is
     * still null here, and onCreate attaches itemListener to the map.
     */
    public AudioCacheService() {
        super();
        this.lastSaveTime = 0;
        this.lastChangeTime = 0;

        // Reports deletions that a map carries out itself: on success a DELETED broadcast with the
        // URL and path, on failure an ERROR broadcast with a formatted message.
        deleteCallback = new AudioCacheMap.DeleteCallback() {
            @Override
            public final void onDeleteResult(final String url, final String path, final boolean success) {
                if (success) {
                    broadcastDeleted(url, path);
                } else {
                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        // This first map is not registered under any name, so saveIfChanged cannot save it until
        // setCurrentFile gives the service a file name.
        cacheMap = new AudioCacheMap(deleteCallback);

        itemListener = new CacheStatusListener() {
            @Override
            public final void onStatusChanged(final String url, final CacheItem.CacheItemStatus status) {
                // Each status change counts as an unsaved change, so the next saveIfChanged starts
                // a save.
                lastChangeTime = System.currentTimeMillis();
                Intent broadcast = new Intent();
                broadcast.setAction("com.pelvitix.mclan.elyna.app.AudioCache.broadcast.STATUS_CHANGE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is sent as the enum constant's name, so a receiver can turn it back
                // into the enum with valueOf.
                broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.STATUS", status.name());
                broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.FILE", url);
                broadcastManager.sendBroadcast(broadcast);

                if (statusListener != null) {
                    statusListener.onStatusChanged(url, status);
                }
            }
        };
    }

    /**
     * Each item method below passes the call to cacheMap. When cacheMap is null, as after
     * onDestroy, it returns a neutral value instead: "" here, CacheItem.empty(), false, or no
     * action.
     */
    @Override
    public final String getItemPath(final String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    @Override
    public final CacheItem getItem(final String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(final String url) {
        if (cacheMap != null) {
            return cacheMap.hasItem(url);
        }
        return false;
    }

    @Override
    public final boolean isItemCached(final String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    @Override
    public final void setItemPinned(final String url, final boolean isPinned) {
        if (cacheMap != null) {
            cacheMap.setCached(url, isPinned);
        }
    }

    @Override
    public final void setItemStatus(final String url, final CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    @Override
    public final void setItemProgress(final String url, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    @Override
    public final boolean downloadItemWithDefaults(final String url) {
        return downloadItem(url, false, false, null);
    }

    @Override
    public final boolean deleteItem(final String url) {
        if (cacheMap != null && url != null && url.length() > 0 && NetworkUtils.isConnected()) {
            if (cacheMap.isCached(url)) {

                final String path = cacheMap.getPath(url);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    // When the file is already gone, the item is marked uncached and READY right
                    // away, without a DELETED broadcast.
                    if (!file.exists()) {
                        cacheMap.setCached(url, false);
                        cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                        return true;
                    }

                    // The map is changed only when the delete succeeds, so a failed delete leaves
                    // the item cached and reports ERROR instead.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(final boolean success) {
                            if (success) {
                                cacheMap.setCached(url, false);
                                cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean downloadItem(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPendingDownload(url)) {
            // Download is already pending
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0) {

            // If !overwrite but item is already in the cache, simply broadcast the path
            if (!overwrite && cacheMap.isCached(url)) {
                final String path = cacheMap.getPath(url);
                final File file = new File(path);
                // When the cached file is missing from disk, the code falls through and downloads
                // it again, even without overwrite.
                if (file.exists()) {
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelvitix.mclan.elyna.app.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI", url);
                    broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);

                    return true;
                }
            }

            // When offline, the method returns false and leaves the item's status and the
            // active-download count as they were.
            if (NetworkUtils.isConnected()) {
                // QUEUED is set before the downloader starts, so listeners see the request before
                // any DOWNLOADING result.
                cacheMap.setStatus(url, CacheItem.CacheItemStatus.QUEUED);

                final File cacheDirectory = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked. It returns false when the directory already
                // exists.
                cacheDirectory.mkdirs();

                // The file name has to be stored in the map before getPath is called just below,
                // because that path is built from the map's directory and this stored name.
                final String cacheFileName = cacheMap.createFileName(url);
                cacheMap.setFileName(url, cacheFileName);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI", url);
                downloadIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.TO_PATH", cacheMap.getPath(url));

                downloadIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.ACCEPT_HEADER", "audio/*");

                // The autoplay PendingIntent is only fired when a result carries the AUTOPLAY flag
                // as true.
                downloadIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now. If the current file
                // changes before the result arrives, the downloader receiver treats the result as
                // belonging to another file.
                downloadIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.pelvitix.mclan.elyna.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // The notification starts with empty text. PROGRESS results fill in the file name
                // and the progress bar later.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Each download started counts one active download. The DOWNLOADED, CANCELLED and
                // ERROR handlers of both receivers undo it, and the count is never allowed below
                // zero. Calls that start no download (already cached, no connection) leave it alone,
                // as no result would undo it.
                ++activeDownloads;
                // The notification goes up before the downloader is started, so the service is
                // already in the foreground then. It is only taken down once activeDownloads
                // drops back to zero in one of the result handlers.
                startForeground(R.id.audio_download_notification, notification);

                // The downloader is started only after startForeground, which follows the order
                // the existing comment above relies on.
                startService(downloadIntent);

                // The URL becomes pending only after the start, so isPendingDownload returns false
                // for it until this line runs.
                addPendingDownload(url);
                return true;

            } else {
                return false;
            }
        }
        return false;
    }

    private static void markNotFound(final Context context, final String fileName) {
        // Null or empty names are ignored. Otherwise a notfound_ flag for the name is set to true
        // in this service's private preferences, and apply writes it asynchronously.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }

        }
    }

    /**
     * Reads the flag written by markNotFound and returns false for an empty name or an unset flag.
     * Callers must pass a non-null name, because its length is read without a null check.
     */
    static boolean hasNotFoundMarker(final Context context, final String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Saves the current map under the given name. The name and map checks happen in startSaver.
     */
    final void saveCache(final String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Registers the map under fileName before starting the saver, because the saver is given only
     * the name and must find the map through findCacheMap. Asking for a different name while a
     * save runs replaces savingFileName, so the saver receiver then ignores the earlier save's
     * result.
     */
    private void startSaver(final String fileName, final AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCacheMap(fileName, map);
                saverIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME", fileName);
                savingFileName = fileName;
                // On API 26 and later, startForegroundService requires the started service to call
                // startForeground soon after it starts.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * The map registered under fileName stops reporting to this service. It stays registered, so
     * a saver started for it still finds it.
     */
    final void closeCache(final String fileName) {
        final AudioCacheMap map = findCacheMap(fileName);
        // Only a map that still reports to this service's itemListener is detached, so a map
        // attached to another listener is left untouched.
        if (map != null && map.statusListener == itemListener) {
            map.statusListener = null;
            map.deleteCallback = null;
        }
    }

    final void loadCache(final String fileName) {
        // A name already being loaded is not started again. The loader gets only the name and
        // reports back through AudioCacheLoaderReceiver. A queued load for the same name is
        // cleared, because this call starts it.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    /**
     * Tells clients that the named cache has been loaded into the current map.
     */
    final void broadcastLoaded(final String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvitix.mclan.elyna.app.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Tells clients that a URL is now stored at the given path. Both receivers send this once a
     * download result is final.
     */
    final void broadcastDownloaded(final String url, final String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvitix.mclan.elyna.app.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI", url);
        broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent both for deleteItem and for deletions a map reports through deleteCallback.
     */
    final void broadcastDeleted(final String url, final String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvitix.mclan.elyna.app.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI", url);
        broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A generic error with an empty FILE extra, so receivers that read FILE get "" instead of
     * null. It carries no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvitix.mclan.elyna.app.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for cancelled loads and saves, and carries the cache file name rather than a URL.
     */
    final void broadcastCancelled(final String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvitix.mclan.elyna.app.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same ERROR action as broadcastError, but with a message and the URL the error is about.
     */
    final void broadcastErrorMessage(final String url, final String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvitix.mclan.elyna.app.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.FILE", url);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void setCurrentFile(final String fileName, final boolean merge) {
        // When nothing is registered under fileName, a new empty map becomes current, is
        // registered and is loaded from storage. A registered map is attached and becomes current
        // instead. With merge set and a map different from the current one, the current items are
        // merged into it first. When it is the same object, no merge happens.
        AudioCacheMap map = findCacheMap(fileName);
        if (null == map) {
            // No cacheMap, create one and try to load a Cache from file
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = itemListener;

            AudioCacheService.registerCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = itemListener;
            if (merge) {
                if (cacheMap != null && map != cacheMap) { map.merge(cacheMap); }
            }
            cacheMap = map;
        }
        // The name is set only after the map has been switched, so it always names the map that is
        // current.
        currentFileName = fileName;
    }

    // Returns true if the URL has a download pending
    final boolean isPendingDownload(final String url) {
        // A null URL, or a set that is null, counts as not pending.
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    private void addPendingDownload(final String url) {
        // ArraySet ignores duplicates, so adding a URL that is already pending has no effect.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Handles the LOADED, CANCELLED, FILE_NOT_FOUND and ERROR results of AudioCacheLoader. The
     * MERGE_AND_DELETE extra marks a load of a separate file whose items are to be folded into the
     * current cache, as opposed to a regular load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean doSave = false;
            if ("com.pelvitix.mclan.elyna.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String fileName = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    // For merge-and-delete, the loaded map takes over as the current map, with the
                    // current items merged into it, and is registered under currentFileName. The
                    // source file is then deleted, marked as not found, and its registry entry
                    // removed.
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.pelvitix.mclan.elyna.app.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Copy saved items from the temporary cacheMap
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = findCacheMap(fileName);
                            if (map != null) {
                                if (map != null) {
                                    // Make the loaded map the current one
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = itemListener;
                                    if (map != cacheMap) {
                                        if (cacheMap != null) {
                                            map.merge(cacheMap);
                                        }
                                    }
                                    cacheMap = map;

                                    // Registering under currentFileName lets a later save of the
                                    // current name, which looks the map up by name, find the
                                    // merged map.
                                    registerCacheMap(currentFileName, cacheMap);
                                }

                                doSave = true;

                                // Delete the cache file
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(final boolean success) {
                                            // Result is ignored
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // After the merge the source file counts as gone, so
                                // hasNotFoundMarker reports it from now on.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                            }
                        }

                        // doSave is true only when the loaded map was found. Stamping
                        // lastChangeTime then makes the next saveIfChanged write the merged map
                        // under the current name.
                        if (doSave) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    } else
                    if (fileName.equals(currentFileName)) {
                        setCurrentFile(fileName, true);

                        if (fileName.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }
                        // The merged result counts as a change, so it is saved again when
                        // downloads finish or the service is destroyed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Clearing the name lets loadCache start the same file again later.
                        loadingFileName = "";
                    }
                }

            } else if ("com.pelvitix.mclan.elyna.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String fileName = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME");
                // Only the cancellation of the load that is running is passed on to clients.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }

            } else if ("com.pelvitix.mclan.elyna.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String fileName = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME");
                // A missing source file for a merge-and-delete only sets the marker. A missing
                // file for the running regular load becomes a generic ERROR broadcast.
                if (intent.getBooleanExtra("com.pelvitix.mclan.elyna.app.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            } else if ("com.pelvitix.mclan.elyna.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String fileName = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME");
                // Errors in a merge-and-delete load produce no broadcast. Only an error in the
                // running regular load is reported.
                if (intent.getBooleanExtra("com.pelvitix.mclan.elyna.app.extra.MERGE_AND_DELETE", false)) {
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which receives finished downloads that belong to a
     * cache file other than the current one. KEY carries the URL and PATH carries the stored file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvitix.mclan.elyna.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.KEY");
                if (key != null && key.length() > 0) {

                    final String path = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.PATH");

                    // The autoplay intent fires only when the AUTOPLAY flag is true. A
                    // CanceledException, thrown when the PendingIntent has been cancelled, is
                    // ignored.
                    boolean autoPlay = intent.getBooleanExtra("com.pelvitix.mclan.elyna.app.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.pelvitix.mclan.elyna.app.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (final PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // The download is counted down here only while it is still pending. If the
                    // downloader receiver could not match the URL to the current map, it left the
                    // URL pending and this handler counts it down. If it matched, it already
                    // counted it down, and this handler only broadcasts. Either way each download
                    // is counted once.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // When the last download ends, for example when the count drops from 1 to
                        // 0, a save starts if anything changed, and stopForeground(true) also
                        // removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.pelvitix.mclan.elyna.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // A cancelled or failed update only settles the pending set and the count. No
                // broadcast goes to clients.
                final String key = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.pelvitix.mclan.elyna.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only results for savingFileName are used. Each one clears
     * that name and then starts any load queued in queuedLoadName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvitix.mclan.elyna.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String fileName = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping the save time makes hasChangedSinceSave false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.pelvitix.mclan.elyna.app.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(saved);

                    savingFileName = "";
                    // A waiting load starts only once the save has ended, whether by success,
                    // cancellation or error.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }

            } else if ("com.pelvitix.mclan.elyna.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String fileName = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The cancellation is passed on with the file name, and the queued load still
                    // starts below.
                    broadcastCancelled(fileName);

                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }

            } else if ("com.pelvitix.mclan.elyna.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String fileName = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Save errors go out as the generic error, without a message or file.
                    broadcastError();

                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }

            }
        }
    }

    /**
     * Handles FileDownloader results. isCurrentFile tells whether a result was tagged with the
     * cache file that is current now. The action checks are separate ifs, but an intent has a
     * single action, so only one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String requestFileName = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = requestFileName != null && requestFileName.equals(currentFileName);

            if ("com.pelvitix.mclan.elyna.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String requestUrl = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI");
                if (requestUrl != null && requestUrl.length() > 0) {
                    // A result is applied to the map when it belongs to the current file, or when
                    // the current map has an entry for the URL anyway, for example after items
                    // were merged in.
                    if (isCurrentFile || cacheMap.hasItem(requestUrl)) {
                        final String path = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.TO_PATH");
                        cacheMap.setStatus(requestUrl, CacheItem.CacheItemStatus.DOWNLOADING);

                        // For a download started by downloadItem the URL is already pending and
                        // this changes nothing. Otherwise the URL becomes pending here, so a later
                        // final result settles it.
                        addPendingDownload(requestUrl);

                        Intent downloading = new Intent();
                        downloading.setAction("com.pelvitix.mclan.elyna.app.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI", requestUrl);
                        downloading.putExtra("com.pelvitix.mclan.elyna.app.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.pelvitix.mclan.elyna.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String requestUrl = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI");
                if (requestUrl != null && requestUrl.length() > 0) {

                    if (isCurrentFile || cacheMap.hasItem(requestUrl)) {
                        final String path = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.TO_PATH");
                        // The item is marked cached before its status becomes DOWNLOADED, so
                        // listeners that react to the status already see it as cached.
                        cacheMap.setCached(requestUrl, true);
                        cacheMap.setStatus(requestUrl, CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.pelvitix.mclan.elyna.app.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.pelvitix.mclan.elyna.app.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (final PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Read before the URL is removed from the pending set, because after the
                        // removal isPendingDownload would return false and the count would not go
                        // down.
                        boolean hasPendingDownload = isCurrentFile || isPendingDownload(requestUrl);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(requestUrl);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        broadcastDownloaded(requestUrl, path);
                        // With two downloads running, the first DOWNLOADED result lowers the count
                        // to 1 and the notification stays. The second lowers it to 0, which starts
                        // saveIfChanged and removes the notification.
                        if (hasPendingDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache file is passed to AudioCacheUpdater with
                    // action SET_DOWNLOADED. It gets all the original extras plus the file name,
                    // KEY and PATH, and only when all three are non-empty. The updater's result
                    // then arrives in AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        final String path = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.TO_PATH");
                        if (requestFileName != null && !requestFileName.isEmpty()
                                && requestUrl != null && !requestUrl.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.pelvitix.mclan.elyna.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.AUDIO_CACHE_FILENAME", requestFileName);
                            updateIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.KEY", requestUrl);
                            updateIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.pelvitix.mclan.elyna.app.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String requestUrl = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI");
                if (requestUrl != null && requestUrl.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(requestUrl)) {
                        // Missing byte counts default to 0. With a maximum of 0 and a determinate
                        // bar, NotificationCompat shows no progress bar. The counts are cast to
                        // int, so values above 2147483647 wrap.
                        final long progress = intent.getLongExtra("com.pelvitix.mclan.elyna.app.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.pelvitix.mclan.elyna.app.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.TO_PATH");
                        // Only the last path segment is shown: "/data/cache/a1.mp3" becomes
                        // "a1.mp3". When there is no '/', it splits on '\', so "x\y.mp3" becomes
                        // "y.mp3". A path with neither separator is shown as it is.
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            int index = filename.lastIndexOf('/');
                            if (index < 0) {
                                index = filename.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filename = filename.substring(index + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)progress, false)
                                .build();
                        // Posting with the id used by startForeground replaces the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.pelvitix.mclan.elyna.app.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String requestUrl = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI");
                if (requestUrl != null && requestUrl.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(requestUrl)) {
                        // Only an item present in the current map, or tagged with the current
                        // file, gets the CANCELLED status.
                        cacheMap.setStatus(requestUrl, CacheItem.CacheItemStatus.CANCELLED);
                    }
                    // For the current file the count is lowered even if the URL was not in
                    // pendingDownloads. A pending download of another file is counted down too,
                    // even when this map has no entry for it: no other result will come for it.
                    if (isCurrentFile || isPendingDownload(requestUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(requestUrl);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.pelvitix.mclan.elyna.app.FileDownloader.broadcast.ERROR".equals(action)) {

                final String requestUrl = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI");
                if (requestUrl != null && requestUrl.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(requestUrl)) {
                        // The downloader's message is passed on with the URL when it has one.
                        // Otherwise the generic error with an empty FILE is sent.
                        cacheMap.setStatus(requestUrl, CacheItem.CacheItemStatus.ERROR);

                        final String errorMessage = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.pelvitix.mclan.elyna.app.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.pelvitix.mclan.elyna.app.extra.FILE", requestUrl);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                    // Same bookkeeping as for CANCELLED: the URL leaves the pending set, and the
                    // count drops, never below zero.
                    if (isCurrentFile || isPendingDownload(requestUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(requestUrl);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Built once and reused for every download and progress update on the audio_cache channel that
     * onCreate creates. setOnlyAlertOnce keeps progress updates from alerting again. Because the
     * builder is shared, values set on it, such as progress, remain until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Both times start at 0, so this returns false until a status change. Equal times also count
     * as saved.
     */
    private boolean hasChangedSinceSave() {
        if (lastChangeTime > lastSaveTime) {
            return true;
        }
        return false;
    }

    /**
     * Saves the current map under currentFileName. startSaver ignores an empty name, so nothing is
     * saved before setCurrentFile has run.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26. On older versions the builder's channel id
        // has no effect. Low importance and the disabled lights, vibration and badge keep the
        // download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Makes sure a real map is current and reports status changes to this service before any
        // result can arrive.
        if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = itemListener;

        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mclan.elyna.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelvitix.mclan.elyna.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelvitix.mclan.elyna.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelvitix.mclan.elyna.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelvitix.mclan.elyna.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mclan.elyna.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelvitix.mclan.elyna.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelvitix.mclan.elyna.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver resets the name of any running save, so no
                // earlier save blocks a new one. The loader receiver below resets the running load
                // name the same way.
                savingFileName = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mclan.elyna.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelvitix.mclan.elyna.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pelvitix.mclan.elyna.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelvitix.mclan.elyna.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mclan.elyna.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pelvitix.mclan.elyna.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pelvitix.mclan.elyna.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, because the save is started with the current
        // map and registers it under currentFileName.
        saveIfChanged();

        // The map may stay in the static registry after this service is gone. Detaching it stops
        // status changes and deletions from calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = intent.getAction();
        if (action.equals("com.pelvitix.mclan.elyna.app.AudioCache.action.START")) {

        } else if (action.equals("com.pelvitix.mclan.elyna.app.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME");
            // Without a FILENAME extra, the save and load actions fall back to the current file
            // name. When that is also empty, saveCache and loadCache do nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save starts only when a status change came after the
            // last save.
            if (!intent.getBooleanExtra("com.pelvitix.mclan.elyna.app.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(fileName);
            }

        } else if (action.equals("com.pelvitix.mclan.elyna.app.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);

        } else if (action.equals("com.pelvitix.mclan.elyna.app.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.pelvitix.mclan.elyna.app.AudioCache.action.DOWNLOAD")) {

            String requestedUrl = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI");
            // Uses the same path as the API's downloadItem. A missing OVERWRITE or AUTOPLAY extra
            // counts as false, and a missing autoplay intent as null.
            downloadItem(requestedUrl,
                    intent.getBooleanExtra("com.pelvitix.mclan.elyna.app.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.pelvitix.mclan.elyna.app.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.pelvitix.mclan.elyna.app.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.pelvitix.mclan.elyna.app.AudioCache.action.DELETE")) {

            String requestedUrl = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI");
            // The result of deleteItem is not passed back. Clients learn the outcome from the
            // DELETED or ERROR broadcast.
            deleteItem(requestedUrl);

        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // we can rebind later on!
        return true;
    }
}
