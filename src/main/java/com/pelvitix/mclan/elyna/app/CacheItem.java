package com.pelvitix.mclan.elyna.app;

/**
 * One entry of an AudioCacheMap: a track's url, its download/play status, whether its download is
 * pinned (kept as a cached file), the cached file's name (in the map's directory) and the stored
 * play position in ms.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR;

        /** valueOf that gives NONE for null or an unknown name. */
        static CacheItemStatus fromName(final String name) {
            if (name != null) {
                for (CacheItemStatus status : values()) {
                    if (status.name().equals(name)) {
                        return status;
                    }
                }
            }
            return NONE;
        }
    }

    public String key;
    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean pinned;
    public String fileName = "";
    public int progress;

    public CacheItem(final String key) {
        this.key = key;
    }

    CacheItem(final CacheItem other) {
        this.key = other.key;
        this.status = other.status;
        this.pinned = other.pinned;
        this.fileName = other.fileName;
        this.progress = other.progress;
    }

    /** A new item with no key, status NONE, not pinned, no file: what a map answers for an unknown url. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
