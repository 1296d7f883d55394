/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistState both in a field and in shared preferences, and reports its
 * outcome through local broadcasts. The loaded or expanded playlist is kept in a static field that
 * callers read through getCurrentPlaylist. EXPAND and SAVE both work on that static playlist, so a
 * load or a setCurrentPlaylist call must come first. A CANCEL request is handled on the main
 * thread in onStartCommand, which sets flags that the worker checks once its current step returns.
 */
package com.pelvitix.mclan.elyna.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.pelvitix.mclan.elyna.app.Playlist.PlaylistExpander.ExpanderState;
import com.pelvitix.mclan.elyna.app.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio494375_PlaylistManager
extends IntentService {
    /**
     * Shared by every instance and by static callers. A successful load or expand replaces it, and
     * EXPAND and SAVE read it. It is not volatile.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the work in progress so that onStartCommand and onDestroy, on the main thread, can
     * cancel it while the worker is still inside it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * In-memory copy of the status. updateStatus keeps it in step with the copy stored in
     * preferences, which readStatus reads.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;

    public Audio494375_PlaylistManager() {
        super("Audio494375_PlaylistManager");
    }

    // A maximum age of 0 loads the saved playlist however old it is.
    static Intent createLoadIntent(Context context, String filename) {
        // The action is getActionPrefix() plus "action.LOAD", which is the action onHandleIntent
        // matches for loading.
        Intent intent = new Intent("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.action.LOAD", null, context,
                Audio494375_PlaylistManager.class);
        intent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Receivers learn which failure happened from the STATUS extra, which holds the name of the
     * current status. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio494375_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Prefix for both request actions and broadcast actions. Broadcast actions have the form
     * prefix + "broadcast.NAME", for example prefix + "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so it works from any component, whether or
     * not the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio494375_PlaylistManager.readStatus(contextWrapper) == PlaylistState.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving also counts it as saving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistState playlistState = Audio494375_PlaylistManager.readStatus(contextWrapper);
        return playlistState == PlaylistState.LOADING || playlistState == PlaylistState.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistState playlistState = Audio494375_PlaylistManager.readStatus(contextWrapper);
        return playlistState == PlaylistState.SAVING || playlistState == PlaylistState.EXPANDING;
    }

    /**
     * Returns a playlist only when the file is read without cancellation or failure and is fresh
     * enough. Otherwise it returns null, having set FRESH, STALE, NOT_FOUND or ERROR_LOADING as
     * the case may be.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistState playlistState;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The time is taken before the read, so the time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                this.playlistFile.read(this, filename);
                // When the read is cancelled or fails without an exception, null is returned
                // without a status change, so the status stays LOADING as set by onHandleIntent.
                if (!this.playlistFile.isCancelled() && this.playlistFile.state != FileState.FAILED) {
                    long age = now - this.playlistFile.timestamp;
                    // A timestamp in the future gives a negative age and counts as stale unless
                    // maxAgeMillis <= 0. With maxAgeMillis a day (24 h), a file written 25 h
                    // ago is STALE.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        Playlist playlist = new Playlist(this.playlistFile, this);
                        this.updateStatus(PlaylistState.FRESH);
                        // AudioService is told about the playlist before the caller broadcasts it
                        // or stores it as current.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    this.updateStatus(PlaylistState.STALE);
                    return null;
                }
                return null;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separate from other I/O errors, and no
                // stack trace is printed.
                playlistState = PlaylistState.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistState = PlaylistState.ERROR_LOADING;
            }
            this.updateStatus(playlistState);
            return null;
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name, and updateStatus only
     * ever stores name().
     */
    static PlaylistState readStatus(ContextWrapper contextWrapper) {
        PlaylistState playlistState = PlaylistState.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                playlistState = PlaylistState.valueOf(sharedPreferences.getString("STATUS", PlaylistState.UNKNOWN.name()));
            }
            return playlistState;
        }
        return playlistState;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an error
     * broadcast. Otherwise it writes the file, then sets SAVED and broadcasts PLAYLIST_SAVED. Any
     * IOException ends in ERROR_SAVING instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.updateStatus(PlaylistState.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                Playlist.PlaylistFile file = this.playlistFile;
                // The file's state tracks progress: WRITING here, then DONE or FAILED.
                file.state = FileState.WRITING;
                DataOutputStream stream = null;
                try {
                    // MODE_PRIVATE: an existing file of that name is overwritten.
                    stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                    file.write(stream);
                    file.state = FileState.DONE;
                } catch (IOException e) {
                    file.state = FileState.FAILED;
                    // Rethrown so that the outer catch skips the SAVED path and the method falls
                    // through to ERROR_SAVING.
                    throw e;
                } finally {
                    // The nested try makes sure close still runs even when flush throws. An
                    // exception from either of them also leads to ERROR_SAVING.
                    if (stream != null) {
                        try {
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    }
                }
                // Reached only when writing, flushing and closing have all succeeded.
                this.updateStatus(PlaylistState.SAVED);
                Intent intent = new Intent();
                intent.setAction(Audio494375_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.updateStatus(PlaylistState.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    // The status is also kept in the preferences so other components can read it.
    private void updateStatus(PlaylistState playlistState) {
        this.status = playlistState;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistState.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onHandleIntent call, so every broadcast in this class can rely on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a read or write in progress as cancelled, except while a save is running, so that
        // a save is left to complete. An expander that is pending or running is cancelled.
        if (this.status != PlaylistState.SAVING && this.playlistFile != null && (this.playlistFile.state == FileState.READING || this.playlistFile.state == FileState.WRITING)) {
            this.playlistFile.state = FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == ExpanderState.PENDING || this.expander.state == ExpanderState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.action.LOAD".equals(action)) {
                this.updateStatus(PlaylistState.LOADING);
                String filename = intent.getStringExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the maximum age defaults to a day.
                long maxAgeMillis = intent.getLongExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename never reaches loadPlaylist; it ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns and takes precedence over the
                    // result. CANCELLED_LOADING replaces whatever status loadPlaylist set, and any
                    // playlist it returned is dropped.
                    if (this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.updateStatus(PlaylistState.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist == null) return;
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio494375_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers can
                        // fetch it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    // The STATUS extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the read was cancelled or failed without an
                    // exception.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Audio494375_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                this.updateStatus(PlaylistState.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if ("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.action.EXPAND".equals(action)) {
                // Expanding works on the static current playlist. Without one, the request ends at
                // ERROR_EXPANDING with an error broadcast that carries neither a filename nor an
                // ID.
                this.updateStatus(PlaylistState.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // The four resource IDs default to 0 when absent. Callers must supply all
                    // four, since each one is looked up with getStringArray.
                    int filesResId = intent.getIntExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.FILENAME");
                    // Saving is requested only when the flag is set and the filename is not empty.
                    // A null filename passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    if (this.cancelled) {
                        this.updateStatus(PlaylistState.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        expanded = null;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        expanded = null;
                        if (resources != null) {
                            // Stored in the field so that a CANCEL can reach it during expand. The
                            // playlist's header, options, settings and extras are copied onto it
                            // before expanding.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.header = playlist.header;
                                this.expander.options = playlist.options;
                                this.expander.settings = playlist.settings;
                                this.expander.extras = playlist.extras;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    } else {
                        expanded = null;
                    }
                    // A cancellation during expand takes precedence, so the expanded result is
                    // discarded and CANCELLED_EXPANDING is reported with the original playlist ID.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.updateStatus(PlaylistState.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        // AudioService is told about the expanded playlist before it becomes the
                        // current playlist and is broadcast.
                        this.updateStatus(PlaylistState.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audio494375_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving follows the broadcast, so receivers see PLAYLIST_EXPANDED first.
                        // savePlaylist then moves the status from EXPANDED through SAVING to SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                            return;
                        }
                    } else {
                        this.updateStatus(PlaylistState.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                this.updateStatus(PlaylistState.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.action.SAVE".equals(action)) {
                // If no playlist is current, savePlaylist turns this SAVING into ERROR_SAVING.
                this.updateStatus(PlaylistState.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.FILENAME"));
                return;
            }
            // By the time a CANCEL intent reaches the worker, onStartCommand has already acted on
            // it, so nothing remains to do here.
            if ("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
