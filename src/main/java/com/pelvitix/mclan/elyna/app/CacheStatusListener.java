package com.pelvitix.mclan.elyna.app;

/**
 * Told by an AudioCacheMap whenever an item's status is set, with the item's url (its key).
 */
public interface CacheStatusListener {
    void onStatusChanged(String url, CacheItem.CacheItemStatus status);
}
