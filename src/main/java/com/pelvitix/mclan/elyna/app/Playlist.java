/*
 * Keeps an ordered track list with its shuffle and repeat modes, a current index and a shuffled
 * play order, and moves through the list with advance and previous. PlaylistExpander turns four
 * parallel string arrays into a Playlist, optionally replacing each FOLDER entry with the sorted
 * audio files of that directory, and can be cancelled from another thread. PlaylistFile saves a
 * Playlist as one JSON object in the app's private files and reads it back. Every path that loads
 * items repairs shuffledItems to a permutation of 0..size-1 and checks currentIndex against the
 * item count, because both depend on the list size.
 */
package com.pelvitix.mclan.elyna.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with its play modes and current track.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /**
     * Why the playlist moves on: the user asked (MANUAL) or a track finished (COMPLETED).
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * Compared by isSameAs; PlaylistExpander.toPlaylist also derives a class name from it when
     * none is set.
     */
    public String id;
    public String name;
    public String description;
    /** Asset folder put in front of asset track names; null or "" for the assets' root. */
    public String folder;
    public String source;
    public String header;
    public String options;
    public String settings;
    public String extras;
    /** The screen that shows this playlist (full class name). */
    public String className;
    /**
     * Public and replaceable; size(), isValidIndex and the play order all read it afresh, so a
     * null list counts as empty.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** The shuffled order: a permutation of 0..size-1. */
    public List<Integer> shuffledItems = new ArrayList<>();
    /**
     * In SHUFFLE mode advance and previous walk shuffledItems. Any order that no longer fits the
     * item count is replaced through shuffle before it is used.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /** Never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Where the tracks came from. */
    public PlaylistExpander.Origin origin = PlaylistExpander.Origin.RESOURCES;

    /**
     * Holds -1 when no track is current. It is written only with values checked against the items,
     * but it can still go stale when items shrink, which is why getCurrentIndex checks it again.
     */
    private int currentIndex = -1;

    /**
     * Starts empty with default modes; toPlaylist and fromJson fill the public fields afterwards.
     */
    public Playlist() {
    }

    /**
     * Builds the playlist from what the file read.
     */
    public Playlist(PlaylistFile file, Context context) {
        // A null file, or one that has read no playlist, leaves the defaults in place. Otherwise
        // the lists become new ArrayLists, so adding or removing entries in the file's playlist
        // doesn't change this one.
        if (file != null && file.playlist != null) {
            copyFrom(file.playlist);
        }
    }

    /**
     * Items are copied before currentIndex and the order are checked, because both checks measure
     * against the new size. A null mode or state falls back to the default the field starts with.
     */
    private void copyFrom(Playlist other) {
        id = other.id;
        name = other.name;
        description = other.description;
        folder = other.folder;
        source = other.source;
        header = other.header;
        options = other.options;
        settings = other.settings;
        extras = other.extras;
        className = other.className;
        items = new ArrayList<>(other.items != null ? other.items : Collections.<AudioItem>emptyList());
        shuffledItems = new ArrayList<>(other.shuffledItems != null ? other.shuffledItems
                : Collections.<Integer>emptyList());
        shuffleMode = other.shuffleMode != null ? other.shuffleMode : ShuffleMode.SEQUENTIAL;
        repeatMode = other.repeatMode != null ? other.repeatMode : RepeatMode.OFF;
        expandMode = other.expandMode != null ? other.expandMode : ExpandMode.AUTOMATIC;
        playbackState = other.playbackState != null ? other.playbackState : AudioService.PlaybackState.Stopped;
        origin = other.origin != null ? other.origin : PlaylistExpander.Origin.RESOURCES;
        currentIndex = isValidIndex(other.currentIndex) ? other.currentIndex : -1;
        // An order saved for a different item count, for example [0,1] for three items, is
        // replaced with a fresh shuffle.
        if (!isValidOrder(shuffledItems)) {
            shuffle();
        }
    }

    /**
     * True when the context's own track list (the array named after its class,
     * e.g. Audio494375_track_types) holds a FOLDER entry.
     */
    public static boolean isExpandable(Context context) {
        // A null context, or no array of that name, gives false.
        if (context == null) {
            return false;
        }
        Resources resources = context.getResources();
        int id = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types", "array",
                context.getPackageName());
        // getIdentifier returns 0 when the resources hold no array of that name, so a screen
        // without its own track list is not expandable.
        if (id == 0) {
            return false;
        }
        try {
            for (String type : resources.getStringArray(id)) {
                if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.FOLDER) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // Thrown when the id cannot be read as a string array; that also counts as not
            // expandable.
            return false;
        }
        return false;
    }

    /**
     * Nothing to load: the class keeps no lazily loaded state.
     */
    public static void ensureLoaded() {
    }

    /**
     * Every index check goes through this, so a null items list behaves like an empty playlist
     * instead of throwing.
     */
    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** Null when the index is invalid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Null when the index is invalid. */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        // Rechecked on each read: a currentIndex of 4 after items shrink to three tracks reads as
        // -1.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /** An invalid index clears the current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** Null when no track is current. */
    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when no track is current.
        return index >= 0 && index == getCurrentIndex();
    }

    /** The same playlist: both have the same non-null id. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids are never the same, not even a playlist compared with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A new random order of 0..size-1 in shuffledItems.
     */
    public void shuffle() {
        // Collections.shuffle uses its own default random source, so each call gives a new order.
        // With no items the order is empty, which isValidOrder accepts for size 0.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // The list is replaced, not changed in place, so a reference taken earlier from playOrder
        // keeps the old order.
        shuffledItems = order;
    }

    /**
     * Moves to the next track of the play order. A finished track with repeat ONE_TRACK stays
     * current; past the end ALL_TRACKS (and a manual next with ONE_TRACK) wraps to the first.
     *
     * @return false when there is no next track; the index then stays
     */
    public boolean advance(AdvanceReason reason) {
        // With no items there is nothing to move to, whatever the modes.
        int size = size();
        if (size == 0) {
            return false;
        }
        int current = getCurrentIndex();
        // A finished track under ONE_TRACK repeats: the index stays, and true tells the caller to
        // play it again. A MANUAL next skips this branch and moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track, playback starts at the head of the play order. In SHUFFLE mode
        // that is the first shuffled position, not necessarily index 0.
        if (current == -1) {
            currentIndex = order.get(0);
            return true;
        }
        // Finds the current track's position in the play order. In SEQUENTIAL mode it equals the
        // index; in SHUFFLE mode, order [2,0,1] with current 0 gives position 1, so the next track
        // is 1.
        int position = order.indexOf(current);
        if (position + 1 < size) {
            currentIndex = order.get(position + 1);
            return true;
        }
        // At the end, with size 3, SEQUENTIAL and current 2: ALL_TRACKS moves to 0, ONE_TRACK
        // moves to 0 only on a MANUAL next, and OFF returns false with 2 still current.
        if (repeatMode == RepeatMode.ALL_TRACKS
                || (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.COMPLETED)) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track of the play order; at the start it wraps to the last unless
     * repeat is OFF. Without a current track it selects the first.
     *
     * @return false when there is no previous track; the index then stays
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        int current = getCurrentIndex();
        // As in advance, having no current track selects the head of the order, not the tail.
        if (current == -1) {
            currentIndex = order.get(0);
            return true;
        }
        // In SEQUENTIAL mode the position is the index itself; in SHUFFLE mode it is where that
        // index sits in shuffledItems.
        int position = order.indexOf(current);
        if (position > 0) {
            currentIndex = order.get(position - 1);
            return true;
        }
        // Any repeat mode, ONE_TRACK included, wraps here: order [2,0,1] at current 2 goes to 1,
        // the last entry.
        if (repeatMode != RepeatMode.OFF) {
            currentIndex = order.get(size - 1);
            return true;
        }
        return false;
    }

    /**
     * The order advance and previous walk: shuffledItems in SHUFFLE mode (made afresh when it does
     * not fit the items), else 0..size-1.
     */
    private List<Integer> playOrder() {
        // The shuffled list itself is returned, not a copy, so callers only read it.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!isValidOrder(shuffledItems)) {
                shuffle();
            }
            return shuffledItems;
        }
        // SEQUENTIAL builds the identity order afresh on each call, so it always matches the
        // current item count.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * True when order holds each of 0..size-1 exactly once. With three items, [2,0,1] passes;
     * [0,2,2] fails on the repeated 2, [0,1] fails on length, and any null entry fails.
     */
    private boolean isValidOrder(List<Integer> order) {
        int size = size();
        if (order == null || order.size() != size) {
            return false;
        }
        boolean[] seen = new boolean[size];
        for (Integer index : order) {
            if (index == null || index < 0 || index >= size || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows the checked current index, so a stale index appears as -1.
        return "Playlist{" + id + ", " + size() + " items, current " + getCurrentIndex() + "}";
    }

    /**
     * Builds a playlist from the four track arrays, either as they are (setTracks and build) or
     * with each FOLDER entry expanded into the audio files of that directory (expand and
     * toPlaylist).
     */
    public static class PlaylistExpander {

        /** Where the track lists come from. */
        public enum Origin {RESOURCES, FILE}

        /**
         * PENDING until expand starts, RUNNING while it walks the entries, DONE after expand or
         * build, and CANCELLED once cancel is called. expand and build set DONE only when the
         * state is not CANCELLED.
         */
        public enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED}

        /** The audio file names a FOLDER entry expands into. */
        static final String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".ogg", ".m4a", ".aac", ".flac"};

        public String id;
        public String name;
        public String description;
        public String folder;
        public String source;
        /**
         * Copied to the playlist, where null becomes RESOURCES.
         */
        public Origin origin = Origin.RESOURCES;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String header;
        public String options;
        public String settings;
        public String extras;
        /**
         * Volatile so that a cancel from another thread is seen by the loops in expand and
         * expandFolder, which check it between entries and between files.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * Replaced as a whole by setTracks or expand. toPlaylist copies it, so playlists built
         * earlier keep their own lists.
         */
        private List<AudioItem> items = new ArrayList<>();

        /**
         * Records the context's full class name, which toPlaylist passes on as the playlist's
         * screen. A null context leaves it null.
         */
        public PlaylistExpander(Context context) {
            if (context != null) {
                className = context.getClass().getName();
            }
        }

        /**
         * Sets only id and name; with no class name, toPlaylist derives one from an id that
         * contains a slash.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Takes the arrays as they are: one FILE, STREAM or FOLDER item per entry.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The files array sets the count. Shorter titles, descriptions or types arrays give ""
            // for the missing entries, and longer ones are cut off. FOLDER entries stay single
            // items here and are not expanded.
            List<AudioItem> list = new ArrayList<>();
            int count = files != null ? files.length : 0;
            for (int i = 0; i < count; i++) {
                list.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
                        AudioItem.TrackType.fromName(at(types, i))));
            }
            items = list;
        }

        /**
         * The playlist of the tracks as set.
         */
        public Playlist build() {
            // build never sets RUNNING and does not depend on whether expand ran. A cancelled
            // expander still returns a playlist of the current items but keeps the CANCELLED
            // state.
            Playlist playlist = toPlaylist();
            if (state != ExpanderState.CANCELLED) {
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        /**
         * Takes the arrays, expanding each FOLDER entry into the audio files of that directory
         * (absolute, or relative to external storage), sorted by name. Stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Returns this so the call can be chained into toPlaylist. If it is already cancelled,
            // the items from earlier stay unchanged.
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            List<AudioItem> list = new ArrayList<>();
            int count = files != null ? files.length : 0;
            // A cancel between entries stops the walk. The entries done so far still become the
            // items, and the state stays CANCELLED.
            for (int i = 0; i < count && !isCancelled(); i++) {
                String file = files[i];
                String title = at(titles, i);
                String itemDescription = at(descriptions, i);
                AudioItem.TrackType type = AudioItem.TrackType.fromName(at(types, i));
                // A FOLDER entry's own title is not used: each file found gets a title from its
                // file name, plus the entry's description.
                if (type == AudioItem.TrackType.FOLDER) {
                    list.addAll(expandFolder(file, itemDescription));
                } else {
                    list.add(new AudioItem(title, itemDescription, file, type));
                }
            }
            items = list;
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * An empty or blank path yields no tracks. A relative path such as Music/Podcasts is
         * resolved under external storage. listFiles returns null for a missing, non-directory or
         * unreadable path, which also yields no tracks. Only plain files with an audio extension
         * are kept, and subfolders are not entered.
         */
        private List<AudioItem> expandFolder(String path, String itemDescription) {
            List<AudioItem> list = new ArrayList<>();
            if (path == null || path.trim().length() == 0) {
                return list;
            }
            File directory = new File(path.trim());
            if (!directory.isAbsolute()) {
                directory = new File(Environment.getExternalStorageDirectory(), path.trim());
            }
            File[] children = directory.listFiles();
            if (children == null) {
                return list;
            }
            List<File> audioFiles = new ArrayList<>();
            for (File child : children) {
                if (child.isFile() && isAudioFile(child.getName())) {
                    audioFiles.add(child);
                }
            }
            // Sorts ignoring case, then by exact name to break ties, so "A.mp3" always comes
            // before "a.mp3".
            Collections.sort(audioFiles, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    int result = a.getName().compareToIgnoreCase(b.getName());
                    return result != 0 ? result : a.getName().compareTo(b.getName());
                }
            });
            for (File audioFile : audioFiles) {
                if (isCancelled()) {
                    break;
                }
                String fileName = audioFile.getName();
                // Cuts the last extension, so "01 Intro.mp3" becomes "01 Intro". The dot > 0 test
                // keeps a name like ".mp3" whole instead of leaving an empty title.
                int dot = fileName.lastIndexOf('.');
                String title = dot > 0 ? fileName.substring(0, dot) : fileName;
                list.add(new AudioItem(title, itemDescription, audioFile.getAbsolutePath(),
                        AudioItem.TrackType.FILE));
            }
            return list;
        }

        static boolean isAudioFile(String fileName) {
            // Matching the lower-cased name against AUDIO_EXTENSIONS makes "SONG.MP3" count.
            // Locale.US keeps the lower-casing from changing letters under locales with special
            // case rules.
            String lower = fileName.toLowerCase(Locale.US);
            for (String extension : AUDIO_EXTENSIONS) {
                if (lower.endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The playlist of the current items, with this expander's id, names, texts and modes.
         * Without a class name, one is taken from an id of the form "Screen/playlist_...".
         */
        public Playlist toPlaylist() {
            // Works for both paths: after setTracks the items are one per entry; after expand the
            // FOLDER entries have become files.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.folder = folder;
            playlist.source = source;
            playlist.header = header;
            playlist.options = options;
            playlist.settings = settings;
            playlist.extras = extras;
            playlist.className = className;
            // Example: id "Main/playlist_1" with no class name gives this package plus ".Main".
            // The > 0 test skips an id that starts with a slash.
            if (playlist.className == null && id != null && id.indexOf('/') > 0) {
                playlist.className = Playlist.class.getPackage().getName() + "." + id.substring(0, id.indexOf('/'));
            }
            playlist.origin = origin != null ? origin : Origin.RESOURCES;
            playlist.expandMode = expandMode != null ? expandMode : ExpandMode.AUTOMATIC;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            // Copies the items so later setTracks or expand calls leave this playlist alone, and
            // shuffle builds a matching order. The current index stays -1.
            playlist.items = new ArrayList<>(items);
            playlist.shuffle();
            return playlist;
        }

        /**
         * Only sets the flag. Work in progress sees it at its next check and stops there, keeping
         * what it has gathered.
         */
        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * A missing array, or an index past its end, gives "" rather than null or an exception.
         */
        private static String at(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }
    }

    /**
     * A playlist saved as JSON in the app's private files, with the time it was written.
     */
    public static class PlaylistFile {

        /**
         * READING while read runs, then DONE or FAILED. CANCELLED is set from outside, and read
         * stops at its next check.
         */
        public enum FileState {READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * Written into each file next to the timestamp.
         */
        private static final int VERSION = 1;

        /** Starts as DONE: nothing in progress. */
        public volatile FileState state = FileState.DONE;
        /** When the file was written (ms since the epoch). */
        public long timestamp;
        /** The playlist to write, or the one read. */
        public Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the playlist file from the app's private files.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no valid playlist (state FAILED)
         */
        public void read(Context context, String filename) throws IOException {
            // Steps: open, collect all bytes, parse, then assign timestamp and playlist together
            // only after both parsed. A failed or cancelled read therefore keeps the previous
            // values. A missing file is an IOException from openFileInput; the state becomes
            // FAILED before it is rethrown.
            if (isCancelled()) {
                return;
            }
            state = FileState.READING;
            InputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (IOException e) {
                setStateUnlessCancelled(FileState.FAILED);
                throw e;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel during reading returns quietly: no exception, no new playlist, and
                    // the state still CANCELLED. The finally block still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing or non-numeric timestamp throws JSONException, which becomes an
                // IOException below like any other malformed content.
                long time = json.getLong("timestamp");
                Playlist read = fromJson(json);
                timestamp = time;
                playlist = read;
                setStateUnlessCancelled(FileState.DONE);
            } catch (JSONException | RuntimeException e) {
                // RuntimeException is caught too, so any failure while building the playlist also
                // leaves FAILED and surfaces as an IOException naming the file.
                setStateUnlessCancelled(FileState.FAILED);
                throw new IOException("Invalid playlist file " + filename, e);
            } catch (IOException e) {
                setStateUnlessCancelled(FileState.FAILED);
                throw e;
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing left to read
                }
            }
        }

        /**
         * Writes the playlist as JSON with the current time as its timestamp.
         */
        public void write(DataOutputStream out) throws IOException {
            // Takes the time at the call and keeps it in timestamp even if writing then fails. A
            // null playlist is written as an empty one. Only the bytes are written; closing out is
            // left to the caller.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = toJson(playlist != null ? playlist : new Playlist());
                json.put("version", VERSION);
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Unable to write playlist", e);
            }
        }

        /**
         * Every state change in read goes through here, so a CANCELLED state set earlier is kept.
         */
        private synchronized void setStateUnlessCancelled(FileState newState) {
            if (state != FileState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * org.json's put removes a key whose value is null, so null fields are absent from the
         * file, and string() reads them back as null. The current index is stored already checked,
         * as -1 when there is none.
         */
        static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source);
            json.put("header", playlist.header);
            json.put("options", playlist.options);
            json.put("settings", playlist.settings);
            json.put("extras", playlist.extras);
            json.put("className", playlist.className);
            json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
            json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            json.put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null);
            json.put("playbackState", playlist.playbackState != null ? playlist.playbackState.name() : null);
            json.put("origin", playlist.origin != null ? playlist.origin.name() : null);
            json.put("currentIndex", playlist.getCurrentIndex());
            JSONArray items = new JSONArray();
            if (playlist.items != null) {
                // A null item is written as an empty object, so the array keeps one entry per item
                // and the saved indexes still line up.
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    if (item != null) {
                        itemJson.put("title", item.title);
                        itemJson.put("description", item.description);
                        itemJson.put("url", item.url);
                        itemJson.put("type", item.type != null ? item.type.name() : null);
                        itemJson.put("artist", item.artist);
                        itemJson.put("album", item.album);
                        itemJson.put("year", item.year);
                    }
                    items.put(itemJson);
                }
            }
            json.put("items", items);
            JSONArray order = new JSONArray();
            if (playlist.shuffledItems != null) {
                for (Integer index : playlist.shuffledItems) {
                    // A null entry is saved as -1, which isValidOrder rejects on reading, so the
                    // order is then reshuffled.
                    order.put(index != null ? index.intValue() : -1);
                }
            }
            json.put("shuffledItems", order);
            return json;
        }

        /**
         * A missing "items" array throws JSONException. A missing "shuffledItems" gives an empty
         * order, which is valid only for an empty playlist, so otherwise it is reshuffled.
         */
        static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.description = string(json, "description");
            playlist.folder = string(json, "folder");
            playlist.source = string(json, "source");
            playlist.header = string(json, "header");
            playlist.options = string(json, "options");
            playlist.settings = string(json, "settings");
            playlist.extras = string(json, "extras");
            playlist.className = string(json, "className");
            // enumValue needs the exact constant name: "SHUFFLE" matches, while "shuffle" or an
            // unknown name falls back to the default.
            playlist.shuffleMode = enumValue(ShuffleMode.class, string(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
            playlist.repeatMode = enumValue(RepeatMode.class, string(json, "repeatMode"), RepeatMode.OFF);
            playlist.expandMode = enumValue(ExpandMode.class, string(json, "expandMode"), ExpandMode.AUTOMATIC);
            playlist.playbackState = enumValue(AudioService.PlaybackState.class, string(json, "playbackState"),
                    AudioService.PlaybackState.Stopped);
            playlist.origin = enumValue(PlaylistExpander.Origin.class, string(json, "origin"),
                    PlaylistExpander.Origin.RESOURCES);
            JSONArray items = json.getJSONArray("items");
            List<AudioItem> list = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(itemJson, "title"), string(itemJson, "description"),
                        string(itemJson, "url"), AudioItem.TrackType.fromName(string(itemJson, "type")));
                item.artist = string(itemJson, "artist");
                item.album = string(itemJson, "album");
                item.year = string(itemJson, "year");
                list.add(item);
            }
            playlist.items = list;
            List<Integer> order = new ArrayList<>();
            JSONArray shuffled = json.optJSONArray("shuffledItems");
            if (shuffled != null) {
                for (int i = 0; i < shuffled.length(); i++) {
                    order.add(shuffled.getInt(i));
                }
            }
            playlist.shuffledItems = order;
            if (!playlist.isValidOrder(order)) {
                playlist.shuffle();
            }
            // Set after the items so the saved index is checked against the loaded count. An index
            // past the end, or a missing key, leaves no current track.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        /**
         * Treats a missing key and an explicit JSON null alike, as null.
         */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.has(key) && !json.isNull(key) ? json.getString(key) : null;
        }

        /**
         * Walks the constants instead of calling valueOf, so an unknown name gives the fallback
         * rather than an exception.
         */
        private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
            if (name != null) {
                for (E constant : type.getEnumConstants()) {
                    if (constant.name().equals(name)) {
                        return constant;
                    }
                }
            }
            return fallback;
        }
    }
}
