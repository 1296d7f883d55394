package com.pelvitix.mclan.elyna.app;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags (title, album, artist, year) of a file path or an http(s) url with
 * MediaMetadataRetriever. A track whose tags cannot be read gives four nulls, so the caller falls
 * back to the item's own fields.
 */
public class FileLoadTask extends TrackInfoTask<String, String[]> {

    public interface Listener {
        void onTagsLoaded(String title, String album, String artist, String year);
    }

    private final Listener listener;

    public FileLoadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] load(String path) {
        if (path == null || path.trim().length() == 0) {
            return null;
        }
        path = path.trim();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = path.toLowerCase(Locale.ROOT);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else if (lower.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(path).getPath());
            } else {
                retriever.setDataSource(path);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // IllegalArgumentException for a missing or unreadable source
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void deliver(String[] tags) {
        deliverTags(listener, tags);
    }

    /** title, album, artist, year of the retriever's source (each may be null). */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void deliverTags(Listener listener, String[] tags) {
        if (listener == null) {
            return;
        }
        if (tags == null || tags.length < 4) {
            listener.onTagsLoaded(null, null, null, null);
        } else {
            listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : null;
    }
}
