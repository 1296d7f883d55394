/*
 * Holds the download cache's per-url records in insertion order and stores them in a compact
 * binary file. Mutators create an item on first use and report changes to statusListener, which is
 * how an owner learns the map needs saving. read and readFile, write and writeFile convert to and
 * from the stored form, and writeFile goes through a temporary file under a global lock. merge
 * folds another map's items into this one, preferring pinned entries. createFileName and
 * getDirectory decide where a url's download is stored, while the item records only its file name.
 */
package com.pelvitix.mclan.elyna.app;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache of one cache file: CacheItems keyed by url. The cached files themselves live
 * in one folder on external storage (getDirectory). The methods are synchronized because the
 * saver and updater read or change a registered map on their worker threads; the status listener
 * is called outside the lock.
 *
 * File format (a private app file, see readFile/writeFile), big-endian DataOutputStream:
 * int MAGIC, int VERSION, int item count, then per item: UTF key, UTF status name, boolean pinned,
 * UTF file name ("" for none), int progress (ms).
 */
public class AudioCacheMap {

    /** Told about deleted cached files of this map. */
    public interface DeleteCallback {
        void onDeleteResult(String url, String path, boolean success);
    }

    /** A shared map that stands for "no map": it ignores every change. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int MAGIC = 0x41434d50; // "ACMP"
    /**
     * read rejects any other version instead of guessing the layout.
     */
    private static final int VERSION = 1;
    // The saver and the updater may write the same file at once: one write at a time.
    private static final Object FILE_LOCK = new Object();

    /**
     * Volatile and read once into a local before each call, so it can be swapped from another
     * thread without taking the map's lock.
     */
    public volatile CacheStatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    /**
     * Insertion order is kept by copyItems and by the file. The map is guarded by this object's
     * monitor.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private static boolean isKey(final String url) {
        return url != null && url.length() > 0;
    }

    /** The url's item, created when absent; null for an empty url or the EMPTY map. */
    private CacheItem obtain(final String url) {
        // The check against EMPTY keeps the shared map from gaining items.
        if (!isKey(url) || this == EMPTY) {
            return null;
        }
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    private void notifyListener(final String url, final CacheItem.CacheItemStatus status) {
        final CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    /** The url's item (the live one), or CacheItem.empty() when absent; never null. */
    public synchronized CacheItem getItem(final String url) {
        // Callers get the map's own object, not a copy, so changes made through it bypass the lock
        // and the listener.
        final CacheItem item = isKey(url) ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(final String url) {
        return isKey(url) && items.containsKey(url);
    }

    /** True when the url's download is pinned. */
    public synchronized boolean isCached(final String url) {
        final CacheItem item = isKey(url) ? items.get(url) : null;
        return item != null && item.pinned;
    }

    /**
     * Pins or unpins the url's download. A change is reported to the status listener (with the
     * item's status), so the owner knows the map needs saving.
     */
    public void setCached(final String url, final boolean cached) {
        CacheItem.CacheItemStatus changedStatus = null;
        synchronized (this) {
            // Unpinning a url that has no item does nothing, so no empty item is created; pinning
            // such a url creates its item.
            if (!isKey(url) || (!cached && !items.containsKey(url))) {
                return;
            }
            final CacheItem item = obtain(url);
            if (item != null && item.pinned != cached) {
                item.pinned = cached;
                // The status is captured inside the lock and the listener is called after leaving
                // it, so the listener never runs with the map's lock held.
                changedStatus = item.status;
            }
        }
        // Only a real change is reported; pinning an already pinned url stays silent.
        if (changedStatus != null) {
            notifyListener(url, changedStatus);
        }
    }

    /** NONE when the url has no item. */
    public synchronized CacheItem.CacheItemStatus getStatus(final String url) {
        final CacheItem item = isKey(url) ? items.get(url) : null;
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    /** Sets the status (creating the item when absent) and tells the status listener. */
    public void setStatus(final String url, final CacheItem.CacheItemStatus status) {
        // null is stored as NONE, which matches what getStatus returns for a url with no item.
        final CacheItem.CacheItemStatus newStatus = status != null ? status : CacheItem.CacheItemStatus.NONE;
        synchronized (this) {
            final CacheItem item = obtain(url);
            if (item == null) {
                return;
            }
            item.status = newStatus;
        }
        // Unlike setCached and setProgress, every call reports, even when the status is unchanged.
        notifyListener(url, newStatus);
    }

    /** Stores the play position in ms (creating the item when absent); a change is reported like setCached. */
    public void setProgress(final String url, final int progress) {
        CacheItem.CacheItemStatus changedStatus = null;
        synchronized (this) {
            final CacheItem item = obtain(url);
            // Setting the same position again gives no report.
            if (item != null && item.progress != progress) {
                item.progress = progress;
                changedStatus = item.status;
            }
        }
        if (changedStatus != null) {
            notifyListener(url, changedStatus);
        }
    }

    /** getDirectory() + "/" + the item's file name; "" when the url has no file name. */
    public synchronized String getPath(final String url) {
        final CacheItem item = isKey(url) ? items.get(url) : null;
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        // Example: the file name abc.mp3 gives the external storage root, then
        // /AudioCache/abc.mp3.
        return getDirectory() + "/" + item.fileName;
    }

    /** The one folder of cached downloads, on external storage. */
    public String getDirectory() {
        // Worked out on each call from the current external storage root; the folder is not
        // created here.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A stable name for the url's file: the SHA-1 of the url in hex, plus the extension of the
     * url's last path segment (lower case, 1 to 5 letters or digits) when it has one.
     */
    public String createFileName(final String url) {
        final String source = url != null ? url : "";
        String name;
        try {
            // SHA-1 of the UTF-8 bytes gives 20 bytes, so the name is 40 hex digits, the same on
            // every call for the same url.
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(source.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two lower-case hex digits, high nibble first. Masking with 0xf
                // drops the sign bits of a negative byte, so 0xAB gives "ab".
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            name = hex.toString();
        } catch (final NoSuchAlgorithmException e) {
            // The fallback is the url's String hash in hex, at most 8 digits.
            name = Integer.toHexString(source.hashCode());
        }
        // Query and fragment are cut first so they can't supply the extension.
        String path = source;
        final int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        final int fragment = path.indexOf('#');
        if (fragment >= 0) {
            path = path.substring(0, fragment);
        }
        // With no slash, lastIndexOf gives -1 and the whole string is the segment.
        final String segment = path.substring(path.lastIndexOf('/') + 1);
        final int dot = segment.lastIndexOf('.');
        if (dot >= 0) {
            final String extension = segment.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
            // Example: a url ending in Song.MP3?x=1 gives the hash plus ".mp3". One ending in
            // track.flac2x (six characters after the dot) or with no dot keeps the bare hash.
            if (extension.matches("[a-z0-9]{1,5}")) {
                name = name + "." + extension;
            }
        }
        return name;
    }

    /** Sets the name of the url's file in getDirectory(), creating the item when absent. */
    public synchronized void setFileName(final String url, final String name) {
        final CacheItem item = obtain(url);
        if (item != null) {
            // null is stored as "", which getPath treats as no file.
            item.fileName = name != null ? name : "";
        }
    }

    /** Copies of all items, in insertion order. */
    synchronized List<CacheItem> copyItems() {
        // The copies are made under this map's lock, so merge can use them while holding only its
        // own lock.
        final List<CacheItem> copies = new ArrayList<CacheItem>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item));
        }
        return copies;
    }

    public void merge(final AudioCacheMap other) {
        // Merging a map into itself or into EMPTY does nothing. Because the other map is copied
        // first, the two maps' locks are never held together, so two maps merging into each other
        // cannot deadlock.
        if (other == null || other == this || this == EMPTY) {
            return;
        }
        final List<CacheItem> copies = other.copyItems();
        synchronized (this) {
            for (CacheItem item : copies) {
                final CacheItem mine = items.get(item.key);
                // Take the other map's item when this map lacks it, or when it is pinned there and not here.
                if (mine == null || (item.pinned && !mine.pinned)) {
                    // The stored item is the object made by copyItems, not the other map's own
                    // one. Merging never notifies the status listener.
                    items.put(item.key, item);
                }
            }
        }
    }

    /** Writes the map in the format described at the top. */
    public synchronized void write(final DataOutputStream out) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        // Written under the lock, so the count always matches the items that follow.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.key);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            // A null file name is written as "" because writeUTF needs a string; read gives ""
            // back.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeInt(item.progress);
        }
    }

    /** Reads a map written by write; IOException when the data is not such a map. */
    public static AudioCacheMap read(final DataInputStream in, final DeleteCallback deleteCallback) throws IOException {
        if (in.readInt() != MAGIC) {
            throw new IOException("not an audio cache file");
        }
        final int version = in.readInt();
        if (version != VERSION) {
            throw new IOException("unknown audio cache file version " + version);
        }
        final int count = in.readInt();
        // A negative count means damaged data. A count larger than the data ends in EOFException,
        // which is itself an IOException.
        if (count < 0) {
            throw new IOException("bad audio cache item count " + count);
        }
        final AudioCacheMap map = new AudioCacheMap(deleteCallback);
        for (int i = 0; i < count; i++) {
            final CacheItem item = new CacheItem(in.readUTF());
            item.status = CacheItem.CacheItemStatus.fromName(in.readUTF());
            item.pinned = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            // An item with an empty key is still read in full but then dropped, so the stream
            // stays aligned for the next item.
            if (isKey(item.key)) {
                map.items.put(item.key, item);
            }
        }
        return map;
    }

    /**
     * Reads the map from the private app file fileName (openFileInput). FileNotFoundException when
     * there is no such file, IOException when it cannot be read.
     */
    public static AudioCacheMap readFile(final Context context, final String fileName, final DeleteCallback deleteCallback)
            throws FileNotFoundException, IOException {
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports as FILE_NOT_FOUND.
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            return read(in, deleteCallback);
        } finally {
            // Closing the DataInputStream also closes the buffered and file streams under it.
            in.close();
        }
    }

    /**
     * Writes the map to the private app file fileName: first to fileName + ".tmp", then renamed,
     * so a failed write leaves the old file as it was.
     */
    public void writeFile(final Context context, final String fileName) throws IOException {
        synchronized (FILE_LOCK) {
            writeFileLocked(context, fileName);
        }
    }

    private void writeFileLocked(final Context context, final String fileName) throws IOException {
        final String tempName = fileName + ".tmp";
        boolean written = false;
        try {
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(tempName, Context.MODE_PRIVATE)));
            try {
                write(out);
            } finally {
                out.close();
            }
            // The rename replaces fileName only after the full write and close have succeeded.
            if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
                throw new IOException("unable to rename " + tempName + " to " + fileName);
            }
            written = true;
        } finally {
            if (!written) {
                // On any failure the partial temp file is removed; the exception still reaches the
                // caller.
                context.deleteFile(tempName);
            }
        }
    }
}
