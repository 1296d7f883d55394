/*
 * Copies one track's audio into the public Ringtones, Notifications or Alarms folder and makes it
 * the system default for that sound type. IntentService runs onHandleIntent on a worker thread,
 * one intent at a time, so network and disk work stay off the main thread. openSource picks the
 * stream; store names the file and passes the stream to storeShared on Android 10 and later, or
 * storeLegacy before; the resulting MediaStore uri becomes the default. Every failing step throws
 * Failure with a user-facing message, which onHandleIntent turns into the ERROR broadcast.
 */
package com.pelvitix.mclan.elyna.app;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies its audio (an
 * asset, a file, or a download) into the public folder for that type (Ringtones, Notifications,
 * Alarms) as a MediaStore sound and makes it the default with RingtoneManager. The outcome is the
 * local broadcast RINGTONE_SET (extras RINGTONE_TYPE, RINGTONE_URI, RINGTONE_PATH, AUDIO_ITEM) or
 * ERROR (extras RINGTONE_TYPE, ERROR_MESSAGE, AUDIO_ITEM).
 */
@SuppressWarnings("deprecation")
public class SetRingtoneService extends IntentService {

    /**
     * Keeps these extra and action names distinct from those of other components.
     */
    private static final String PREFIX = "com.pelvitix.mclan.elyna.app.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** The MediaStore uri of the new sound (a Uri). */
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    /** The path of the copied file (a String). */
    public static final String EXTRA_RINGTONE_PATH = PREFIX + "RINGTONE_PATH";
    /**
     * A user-facing text from the app's strings, one for each kind of failed step.
     */
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    /** The player's download cache: a downloaded track is copied from its file. */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Applied to connecting and, separately, to each read of a download, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as -1, which directoryFor rejects, so the request ends in the error
        // for an invalid type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        try {
            Uri uri = store(item, folder, type);
            try {
                // Called only after the sound is stored, so a failed copy never changes the
                // current default.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } catch (RuntimeException e) {
                // SecurityException without the write-settings permission
                throw new Failure(getString(R.string.set_ringtone_error_default), e);
            }
            Intent result = new Intent(ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_RINGTONE_URI, uri);
            // Queried after the default is set. A row without a readable DATA path gives null, and
            // the path extra is then left out.
            String path = queryPath(uri);
            if (path != null) {
                result.putExtra(EXTRA_RINGTONE_PATH, path);
            }
            result.putExtra(EXTRA_AUDIO_ITEM, item);
            send(result);
        } catch (Failure failure) {
            Intent result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_ERROR_MESSAGE, failure.getMessage());
            // item is null when the intent carried none, and the extra is then left out.
            if (item != null) {
                result.putExtra(EXTRA_AUDIO_ITEM, item);
            }
            send(result);
        }
    }

    /**
     * A filter matches an intent only when it lists every category the intent has, so receivers of
     * these broadcasts must declare CATEGORY_DEFAULT.
     */
    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Copies the track's audio into the type's public folder as a MediaStore sound; its uri. */
    private Uri store(AudioItem item, String folder, int type) throws Failure {
        // The checks run in a fixed order (type, then a track with a url, then not a live stream),
        // so the message names the first problem found. Opening the source may download, and any
        // IOException or runtime failure there becomes the copy error. The finally block closes
        // the stream, and disconnects a download, whichever branch returns or throws.
        String directoryName = directoryFor(type);
        if (directoryName == null) {
            throw new Failure(getString(R.string.set_ringtone_error_type), null);
        }
        if (item == null || !item.hasUrl()) {
            throw new Failure(getString(R.string.set_ringtone_error_no_track), null);
        }
        if (item.type != null && item.type.isLiveStream()) {
            throw new Failure(getString(R.string.set_ringtone_error_live_stream), null);
        }
        Source source;
        try {
            source = openSource(item, folder);
        } catch (IOException | RuntimeException e) {
            throw new Failure(getString(R.string.set_ringtone_error_copy), e);
        }
        try {
            String name = fileName(source.name, source.mimeType);
            // Both branches consume source.in fully; the stream is closed afterwards in the
            // finally block.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? storeShared(source.in, name, directoryName, item, type)
                    : storeLegacy(source.in, name, directoryName, item, type);
        } finally {
            source.close();
        }
    }

    /**
     * Since Android 10 an app writes shared audio through MediaStore: a pending row in the type's
     * folder (RELATIVE_PATH), the audio through the row's uri, then the row is published.
     */
    private Uri storeShared(InputStream in, String name, String directoryName, AudioItem item, int type)
            throws Failure {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // The same string selects the old rows and labels the new one, so a later run finds this
        // copy to replace.
        String relativePath = directoryName + "/";
        // an earlier copy of the same name gives way to the new one
        removeRows(collection, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{relativePath, name});
        ContentValues values = soundValues(item, name, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // While IS_PENDING is 1 the row is hidden from other apps; it is cleared only after all
        // bytes are written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = null;
        try {
            uri = resolver.insert(collection, values);
        } catch (RuntimeException e) {
            // e.g. a MIME type the audio collection refuses
        }
        if (uri == null) {
            throw new Failure(getString(R.string.set_ringtone_error_media_store), null);
        }
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("cannot write " + uri);
            }
            // Zero bytes are treated as a failed copy. The catch below deletes the pending row in
            // that case as for any other failure.
            if (copy(in, out) <= 0) {
                throw new IOException("empty audio");
            }
            ContentValues published = new ContentValues();
            published.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Publishing makes the row visible; the uri returned here is the one set as the
            // default.
            resolver.update(uri, published, null, null);
            return uri;
        } catch (IOException | RuntimeException e) {
            try {
                resolver.delete(uri, null, null);
            } catch (RuntimeException ignored) {
                // the pending row expires by itself
            }
            throw new Failure(getString(R.string.set_ringtone_error_copy), e);
        }
    }

    /** Before Android 10: a file in the public folder, then its MediaStore row (DATA). */
    private Uri storeLegacy(InputStream in, String name, String directoryName, AudioItem item, int type)
            throws Failure {
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // An existing folder is used as it is; a missing one is created with its parents, and
        // failure to create it gives the storage error.
        if (directory == null || !(directory.isDirectory() || directory.mkdirs())) {
            throw new Failure(getString(R.string.set_ringtone_error_storage), null);
        }
        File file = new File(directory, name);
        String path = file.getAbsolutePath();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // an earlier copy of the same name leaves the media library first
        removeRows(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        try {
            // FileOutputStream replaces an existing file of the same name, and copy closes it even
            // when reading fails.
            if (copy(in, new FileOutputStream(file)) <= 0) {
                throw new IOException("empty audio");
            }
        } catch (IOException | RuntimeException e) {
            // A partial or empty file is removed so that nothing broken is left in the public
            // folder.
            file.delete();
            throw new Failure(getString(R.string.set_ringtone_error_copy), e);
        }
        ContentValues values = soundValues(item, name, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        // The size is read from the finished file, after copy has closed it.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        Uri uri = null;
        try {
            uri = getContentResolver().insert(collection, values);
        } catch (RuntimeException e) {
            // e.g. the media scanner already holds a row for the path
        }
        if (uri == null) {
            // the row the media scanner made for the new file, if any, gets the type's flags
            uri = findInMediaStore(collection, path);
            if (uri != null) {
                try {
                    // DATA is dropped so the update changes only the title, MIME type, artist and
                    // sound flags of the row that was found.
                    values.remove(MediaStore.MediaColumns.DATA);
                    getContentResolver().update(uri, values, null, null);
                } catch (RuntimeException e) {
                    uri = null;
                }
            }
        }
        if (uri == null) {
            throw new Failure(getString(R.string.set_ringtone_error_media_store), null);
        }
        return uri;
    }

    /** The MediaStore columns of a sound of the type. */
    private static ContentValues soundValues(AudioItem item, String name, int type) {
        // The title falls back to the file's base name: a blank title with the name "My Song.mp3"
        // gives "My Song". For the three accepted types exactly one IS_ flag is true, and IS_MUSIC
        // is always false.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.trim().length() > 0
                ? item.title.trim() : baseName(name));
        String mimeType = mimeTypeOf(name);
        // No MIME type is set when the name has no known audio extension.
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /** The file behind a MediaStore uri, or null. */
    private String queryPath(Uri uri) {
        // Any query failure or an empty result gives null; the cursor is closed on every path.
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // unknown
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Picks the stream in this order: a remote url (the download cache, else an HTTP download), an
     * asset, a url with a non-file scheme through the ContentResolver, and anything else as a file
     * path. Each returns a Source with the name used for the stored file and, when known, a MIME
     * type.
     */
    private Source openSource(AudioItem item, String folder) throws IOException {
        String url = item.url.trim();
        if (item.isRemote()) {
            // Looks the cache up by item.url. A cached copy avoids the network and takes its name
            // from the cache file.
            File cached = findCachedFile(item.url);
            if (cached != null) {
                return new Source(new FileInputStream(cached), cached.getName(), null, null);
            }
            URLConnection urlConnection = new URL(url).openConnection();
            // Only http and https connections are HttpURLConnections; any other scheme fails here.
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("not an http url: " + url);
            }
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            // Any status other than 200 is an error. The connection is disconnected first, because
            // no Source will own it.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters are cut off and the type normalised: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". A non-audio type such as text/html is dropped, so the extension
                // then comes only from the name.
                int semicolon = mimeType.indexOf(';');
                mimeType = (semicolon >= 0 ? mimeType.substring(0, semicolon) : mimeType).trim()
                        .toLowerCase(Locale.ROOT);
                if (!mimeType.startsWith("audio/")) {
                    mimeType = null;
                }
            }
            String path = new URL(url).getPath();
            String name = lastSegment(path);
            // Percent-decoding makes the name readable: "My%20Song.mp3" becomes "My Song.mp3", and
            // URLDecoder also turns '+' into a space. A malformed escape keeps the encoded name.
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (IllegalArgumentException e) {
                // keep the encoded name
            }
            return new Source(connection.getInputStream(), name, mimeType, connection);
        }
        // Asset names are relative: with folder "tracks", the url "a.mp3" opens "tracks/a.mp3"; a
        // null or empty folder opens "a.mp3".
        if (item.isAsset()) {
            // the same asset path as the player and the track info use
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            return new Source(getAssets().open(path), lastSegment(path), null, null);
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme != null && !"file".equalsIgnoreCase(scheme) && !url.startsWith("/")) {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot open " + url);
            }
            return new Source(in, lastSegment(uri.getPath()), getContentResolver().getType(uri), null);
        }
        File file = new File(scheme != null && !url.startsWith("/") ? uri.getPath() : url);
        return new Source(new FileInputStream(file), file.getName(), null, null);
    }

    /**
     * A cache entry counts only if it names an existing, non-empty regular file. A missing map, a
     * stale path or any runtime failure gives null, and openSource then downloads instead.
     */
    private static File findCachedFile(String url) {
        try {
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(CACHE_FILE);
            if (cacheMap != null && cacheMap.isCached(url)) {
                String path = cacheMap.getPath(url);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.isFile() && file.length() > 0) {
                        return file;
                    }
                }
            }
        } catch (RuntimeException e) {
            // no usable cache: download instead
        }
        return null;
    }

    /** Copies in to out and closes out; the number of bytes. */
    private static long copy(InputStream in, OutputStream out) throws IOException {
        // Leaves in open, since store closes it through Source. The returned count lets callers
        // treat zero bytes as a failure.
        long total = 0;
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
            }
        } finally {
            out.close();
        }
        return total;
    }

    /**
     * Gives the uri of the first row whose DATA equals path, or null when nothing matches or the
     * query fails.
     */
    private Uri findInMediaStore(Uri contentUri, String path) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(contentUri, cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            // not found
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Deletes the collection's rows that match, one by one (a row of another app stays). */
    private void removeRows(Uri collection, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                    selection, selectionArgs, null);
            while (cursor != null && cursor.moveToNext()) {
                try {
                    // Deletes by row id, so one refused delete doesn't stop the others.
                    getContentResolver().delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
                } catch (RuntimeException e) {
                    // not this app's
                }
            }
        } catch (RuntimeException e) {
            // nothing to remove
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Any other value, including an unknown or combined type, gives null, which store reports as
     * an invalid type.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /** A safe file name from the source's name, with an extension from the MIME type if it has none. */
    private static String fileName(String name, String mimeType) {
        // Replaces path separators, characters that file systems commonly reject, and control
        // characters with '_'; for example "a:b?c" becomes "a_b_c".
        String safe = name != null ? name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim() : "";
        // Leading dots are removed so the file is not hidden: ".mp3" becomes "mp3".
        while (safe.startsWith(".")) {
            safe = safe.substring(1);
        }
        if (safe.length() == 0) {
            safe = "sound";
        }
        // Only a name without an extension gets one: "track" with audio/mpeg becomes "track.mp3",
        // and with no MIME type it stays "track". An empty name ends as "sound" or "sound.mp3".
        if (extensionOf(safe).length() == 0) {
            String extension = extensionFor(mimeType);
            if (extension != null) {
                safe = safe + "." + extension;
            }
        }
        return safe;
    }

    /**
     * Gives the text after the last slash; a path ending in '/' gives "", which fileName turns
     * into "sound".
     */
    private static String lastSegment(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    private static String baseName(String name) {
        // The dot > 0 test keeps a name whose only dot is its first character whole.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        // Lower-cased. A trailing dot or a leading-only dot gives "", as with "song." or ".mp3".
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Used both ways: extension to MIME type when the platform map has no entry, and MIME type to
     * extension, where the first matching row wins, so audio/ogg maps back to ogg.
     */
    private static final String[][] AUDIO_TYPES = {
            {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"ogg", "audio/ogg"}, {"oga", "audio/ogg"},
            {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"flac", "audio/flac"}, {"mid", "audio/midi"},
            {"midi", "audio/midi"}, {"amr", "audio/amr"}, {"opus", "audio/ogg"}, {"wma", "audio/x-ms-wma"}};

    /** The MIME type of an audio file name, or null when unknown. */
    static String mimeTypeOf(String name) {
        String extension = extensionOf(name);
        if (extension.length() == 0) {
            return null;
        }
        // The platform's MimeTypeMap is asked first; the table only fills its gaps.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            return mimeType;
        }
        for (String[] entry : AUDIO_TYPES) {
            if (entry[0].equals(extension)) {
                return entry[1];
            }
        }
        return null;
    }

    /**
     * Checks the two wav aliases, then the table, then the platform map; null when none of them
     * knows the type.
     */
    private static String extensionFor(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        if ("audio/wav".equals(mimeType) || "audio/wave".equals(mimeType)) {
            return "wav";
        }
        for (String[] entry : AUDIO_TYPES) {
            if (entry[1].equals(mimeType)) {
                return entry[0];
            }
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /** An opened track: its stream, a file name and, when known, its MIME type. */
    private static final class Source {
        final InputStream in;
        final String name;
        final String mimeType;
        /**
         * Null except for downloads; close closes the stream first and then disconnects.
         */
        final HttpURLConnection connection;

        Source(InputStream in, String name, String mimeType, HttpURLConnection connection) {
            this.in = in;
            this.name = name;
            this.mimeType = mimeType;
            this.connection = connection;
        }

        /**
         * A close failure is ignored so that the disconnect still runs.
         */
        void close() {
            try {
                in.close();
            } catch (IOException e) {
                // closed anyway
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A failed step; its message is the broadcast's ERROR_MESSAGE. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * The cause keeps the underlying exception; only the message reaches the broadcast.
         */
        Failure(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
