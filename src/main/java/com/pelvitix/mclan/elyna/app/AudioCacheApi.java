/*
 * Defines what clients can do with the download cache, all keyed by the track's url. They can look
 * up an item, its path and its pinned state, and change its status, pinning and play position.
 * They can also ask to download or delete its cached file. downloadItemWithDefaults is the
 * no-overwrite, no-autoplay form of downloadItem.
 */
package com.pelvitix.mclan.elyna.app;

import android.app.PendingIntent;

/**
 * What the download cache offers its clients; AudioCacheService implements it over its current
 * AudioCacheMap. Urls are the cache keys.
 */
public interface AudioCacheApi {

    /** The cached file's path, "" when the url has no file name. */
    String getItemPath(String url);

    /** The url's item, CacheItem.empty() when there is none. */
    CacheItem getItem(String url);

    boolean hasItem(String url);

    /** True when the url's download is pinned (kept as a cached file). */
    boolean isItemCached(String url);

    void setItemPinned(String url, boolean isPinned);

    void setItemStatus(String url, CacheItem.CacheItemStatus status);

    /** Stores the play position (ms) of the url's track. */
    void setItemProgress(String url, int progress);

    /** downloadItem(url, false, false, null). */
    boolean downloadItemWithDefaults(String url);

    /** Deletes the url's cached file; true once the delete is under way. */
    boolean deleteItem(String url);

    /**
     * Queues a download of the url into the cache; with autoplay the autoplayIntent is
     * sent when it is done. True when the download was queued or the file is already cached.
     */
    boolean downloadItem(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
