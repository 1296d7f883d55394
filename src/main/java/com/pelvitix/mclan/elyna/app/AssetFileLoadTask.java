/*
 * Reads a bundled track's tags by pointing a MediaMetadataRetriever at the byte range that the
 * AssetFileDescriptor covers. load does the read and, whenever a descriptor is given, releases the
 * retriever and closes the descriptor in its finally block. deliver hands the result, null on
 * failure, to FileLoadTask's shared delivery for the listener.
 */
package com.pelvitix.mclan.elyna.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track in the app's assets through its AssetFileDescriptor, which the task
 * closes. Like FileLoadTask, a failure gives four nulls.
 */
public class AssetFileLoadTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final FileLoadTask.Listener listener;

    public AssetFileLoadTask(FileLoadTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] load(AssetFileDescriptor fd) {
        if (fd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because the descriptor's file can hold other data
            // around the track.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return FileLoadTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            FileLoadTask.release(retriever);
            close(fd);
        }
    }

    @Override
    protected void deliver(String[] tags) {
        FileLoadTask.deliverTags(listener, tags);
    }

    private static void close(AssetFileDescriptor fd) {
        if (fd != null) {
            try {
                fd.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }
}
