/*
 * Each test starts from no registered cache map and builds a new AppHost, which brings its own
 * stub server and service instances. setUp also registers a local receiver that records every
 * cache and progress broadcast as a string in events, in arrival order. Tests then drive the
 * screen's context menu through entry and choose, or call AudioCacheService directly, and settle
 * the host. They assert on the service's items, the files on disk, the order of events, the
 * foreground notification and the cache file read back from storage. writeCache and cachedFile
 * prepare on-disk state before launch.
 */
package com.pelvitix.mclan.elyna.app;

import static com.pelvitix.mclan.elyna.app.CacheItem.CacheItemStatus.CANCELLED;
import static com.pelvitix.mclan.elyna.app.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.pelvitix.mclan.elyna.app.CacheItem.CacheItemStatus.DOWNLOADING;
import static com.pelvitix.mclan.elyna.app.CacheItem.CacheItemStatus.ERROR;
import static com.pelvitix.mclan.elyna.app.CacheItem.CacheItemStatus.NONE;
import static com.pelvitix.mclan.elyna.app.CacheItem.CacheItemStatus.QUEUED;
import static com.pelvitix.mclan.elyna.app.CacheItem.CacheItemStatus.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache: downloads from a track's context menu, cancel, delete,
 * refused and failed downloads, the cache file kept across launches, the old file merged, the
 * updater for another cache file and the sync pass; then the map's and the receivers' rules.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * The port must equal AppHost.SERVER_PORT, where the host starts the stub server.
     */
    private static final String SERVER = "http://localhost:8765";
    private static final String REMOTE = SERVER + "/music/remote_track.wav";
    private static final String STREAM = SERVER + "/stream";
    private static final String MISSING = SERVER + "/missing.wav";
    /**
     * Child indices in the launched screen's recycler; entry reads the row view at this index.
     */
    private static final int REMOTE_ROW = 2;
    private static final int STREAM_ROW = 3;
    /**
     * Group ids of the context-menu entries; entry matches on group id, not item id.
     */
    private static final int PLAY_WHEN_DONE = 11, DOWNLOAD = 12, CANCEL = 13, DELETE = 19;

    private AppHost host;
    /**
     * Status changes add their STATUS extra, other cache broadcasts add their last action segment,
     * and progress and error broadcasts add formatted lines.
     */
    private final List<String> events = new ArrayList<>();

    /** A fresh process: no cache map registered. Done after each test too, for the other tests. */
    @After
    public void forgetMaps() {
        // Both file names that the tests open are cleared, so a map registered in one test is not
        // seen in the next.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("other.dat", null);
    }

    @Before
    public void setUp() {
        forgetMaps();
        // The device's storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction("com.pelvitix.mclan.elyna.app.AudioCache.broadcast." + action);
        }
        filter.addAction("com.pelvitix.mclan.elyna.app.FileDownloader.broadcast.PROGRESS");
        // The default category is added so that broadcasts carrying it still match; a filter that
        // lacks a category the intent carries rejects that intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the cache service's receivers, so a progress is on the notification here.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.STATUS");
                if (action.endsWith("PROGRESS")) {
                    NotificationManager manager = context.getSystemService(NotificationManager.class);
                    // The notification is read at the moment of the broadcast, which is why the
                    // receiver's registration order matters.
                    Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
                    events.add("progress " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                            + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + " "
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                } else if (action.endsWith("AudioCache.broadcast.ERROR")) {
                    events.add("ERROR " + intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.FILE") + ": "
                            + intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.ERROR_MESSAGE"));
                } else {
                    // The status extra wins when present; otherwise, for example, an action ending
                    // in ".DELETED" records "DELETED".
                    events.add(status != null ? status : action.substring(action.lastIndexOf('.') + 1));
                }
            }
        }, filter);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private boolean inForeground() {
        return shadowOf(cache()).getLastForegroundNotification() != null;
    }

    /** Builds the row's context menu as Android does and gives the entry of that group, or null. */
    private static MenuItem entry(Audio494375 screen, int row, int group) {
        ViewGroup list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the menu through the row view, as a long press would, so the screen's own menu
        // code decides which entries appear.
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item in the group, or null, which tests use to assert that an
            // entry is hidden.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void choose(Audio494375 screen, int row, int group) {
        MenuItem item = entry(screen, row, group);
        assertNotNull("context menu entry " + group, item);
        // A true return means the screen handled the selection.
        assertTrue(screen.onContextItemSelected(item));
    }

    /** Writes a cache file with AudioCacheMap's own writer, one item. */
    private void writeCache(String name, String url, CacheItem.CacheItemStatus status, boolean pinned,
            String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(url, status);
        map.setFileName(url, fileName);
        map.setCached(url, pinned);
        // The file is written into app storage under this name in the same format the service
        // reads.
        map.writeFile(host.app, name);
    }

    private File cachedFile(String name) throws Exception {
        // Cached files live in the directory of AudioCacheMap.EMPTY; an empty file is created
        // there so that checks find the file present.
        File file = new File(AudioCacheMap.EMPTY.getDirectory(), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void downloadFromTheContextMenuIsQueuedShownAndSaved() throws Exception {
        Audio494375 screen = host.launch(null).get();
        choose(screen, REMOTE_ROW, DOWNLOAD);
        // The item is QUEUED as soon as the entry is chosen; the download itself runs only inside
        // settle.
        assertEquals(QUEUED, cache().getItem(REMOTE).status);
        host.settle();

        File file = new File(cache().getItemPath(REMOTE));
        assertEquals(new File(cache().cacheMap.getDirectory()), file.getParentFile());
        // Both the file on disk and the final progress line must show 16044 bytes, proving that a
        // whole download was written and shown.
        assertEquals(16044, file.length());
        String progress = "progress 16044/16044 " + file.getName();
        assertTrue(events.toString(), events.contains(progress));
        // The order checked is QUEUED before DOWNLOADING before the first DOWNLOADED, and the full
        // progress line before the last DOWNLOADED.
        assertTrue(events.toString(), events.indexOf("QUEUED") < events.indexOf("DOWNLOADING")
                && events.indexOf("DOWNLOADING") < events.indexOf("DOWNLOADED")
                && events.indexOf(progress) < events.lastIndexOf("DOWNLOADED"));
        assertFalse(inForeground());
        // A new map read from disk, so the assertions prove the result was saved and not merely
        // held in memory.
        CacheItem saved = AudioCacheMap.readFile(host.app, "audio_cache.dat", null).getItem(REMOTE);
        assertEquals(DOWNLOADED, saved.status);
        assertTrue(saved.pinned);
        assertEquals(file.getName(), saved.fileName);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileThroughTheReloadedPlaylist() throws Exception {
        List<DataSource> sources = new ArrayList<>();
        // Records every data source the player opens; the last one is what is playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 100);
        });
        Audio494375 screen = host.launch(null).get();
        AudioService player = host.service(AudioService.class);
        Playlist other = new Playlist();
        other.id = "another screen's list";
        // The player is switched to another list first, so the test can prove that the screen's
        // current playlist is loaded again.
        player.setPlaylist(other);

        choose(screen, REMOTE_ROW, PLAY_WHEN_DONE);
        // Five 100 ms steps, each settled, cover the download and the 100 ms prepare delay that
        // AppHost gives every source.
        host.run(500);

        String path = cache().getItemPath(REMOTE);
        assertTrue(new File(path).isFile());
        // An empty list compares as null, so a failure reports the mismatch instead of an index
        // error.
        assertEquals(DataSource.toDataSource(path), sources.isEmpty() ? null : sources.get(sources.size() - 1));
        assertTrue(player.isPlaying());
        assertEquals(REMOTE, player.getCurrentItem().url);
        assertEquals(Audio494375_PlaylistManager.getCurrentPlaylist().id, player.getCurrentPlaylist().id);
    }

    @Test
    public void cancelAQueuedDownloadFromTheContextMenu() throws Exception {
        Audio494375 screen = host.launch(null).get();
        choose(screen, REMOTE_ROW, DOWNLOAD);
        // Cancel is chosen before any settle, while the download is still queued.
        choose(screen, REMOTE_ROW, CANCEL);
        host.settle();

        assertEquals(CANCELLED, cache().getItem(REMOTE).status);
        assertFalse(new File(cache().getItemPath(REMOTE)).exists());
        assertFalse(inForeground());
        assertNull(entry(screen, REMOTE_ROW, CANCEL));
    }

    @Test
    public void cancelARunningDownloadFromTheContextMenu() throws Exception {
        Audio494375 screen = host.launch(null).get();
        // The live stream is a download that runs until cancelled; the menu offers no download of it.
        cache().downloadItem(STREAM, false, false, null);
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // Handed over by hand: the host's settle would wait for the worker to finish.
        host.service(FileDownloader.class).onStartCommand(download, 0, 1000);
        // Polls for up to 250 × 20 ms = 5 s, idling the main looper so that status broadcasts
        // posted from the worker are handled.
        for (int i = 0; i < 250 && cache().getItem(STREAM).status != DOWNLOADING; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(DOWNLOADING, cache().getItem(STREAM).status);

        choose(screen, STREAM_ROW, CANCEL);
        host.settle();

        assertEquals(CANCELLED, cache().getItem(STREAM).status);
        String path = cache().getItemPath(STREAM);
        // Neither the final file nor its ".part" file may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertFalse(inForeground());
    }

    @Test
    public void deleteADownloadFromTheContextMenu() throws Exception {
        Audio494375 screen = host.launch(null).get();
        choose(screen, REMOTE_ROW, DOWNLOAD);
        host.settle();
        File file = new File(cache().getItemPath(REMOTE));
        assertTrue(file.isFile());

        choose(screen, REMOTE_ROW, DELETE);
        host.settle();

        assertFalse(file.exists());
        // A delete returns the item to READY and unpins it, and the menu stops offering Delete.
        assertEquals(READY, cache().getItem(REMOTE).status);
        assertFalse(cache().isItemCached(REMOTE));
        assertTrue(events.contains("DELETED"));
        assertNull(entry(screen, REMOTE_ROW, DELETE));
    }

    @Test
    public void refusedTypesAndServerErrorsEndInErrorAndTheNotificationGoes() throws Exception {
        host.launch(null);
        String page = SERVER + "/notaudio.html";
        cache().downloadItem(page, false, false, null);
        cache().downloadItem(MISSING, false, false, null);
        // The service is in the foreground while the two failing downloads are pending, and leaves
        // it after both end.
        assertTrue(inForeground());
        host.settle();

        assertEquals(ERROR, cache().getItem(page).status);
        assertEquals(ERROR, cache().getItem(MISSING).status);
        // Only the refused page's message is compared; the missing file is checked by its status
        // alone.
        assertTrue(events.toString(), events.contains("ERROR " + page + ": "
                + host.app.getString(R.string.audio_cache_unacceptable_mime_type, "text/html", page)));
        assertFalse(new File(cache().getItemPath(page)).exists());
        assertFalse(new File(cache().getItemPath(MISSING)).exists());
        assertFalse(inForeground());
    }

    @Test
    public void theCacheFileIsLoadedAtLaunch() throws Exception {
        cachedFile("saved.wav");
        writeCache("audio_cache.dat", REMOTE, DOWNLOADED, true, "saved.wav");
        Audio494375 screen = host.launch(null).get();

        assertTrue(cache().isItemCached(REMOTE));
        assertNotNull(entry(screen, REMOTE_ROW, DELETE));
        // Its row plays the cached file: no download is offered.
        assertNull(entry(screen, REMOTE_ROW, DOWNLOAD));
        assertNull(entry(screen, REMOTE_ROW, PLAY_WHEN_DONE));
    }

    @Test
    public void theOldCacheFileIsMergedOnceAndDeleted() throws Exception {
        writeCache("audio_cache.dat", REMOTE, DOWNLOADED, true, "remote.wav");
        // Both files are present at launch; the test expects the second file's item in the service
        // and the second file removed.
        writeCache("Audio494375_cache.dat", STREAM, READY, false, "");
        ActivityController<Audio494375> controller = host.launch(null);

        assertTrue(cache().hasItem(REMOTE));
        assertEquals(READY, cache().getItem(STREAM).status);
        assertFalse(new File(host.app.getFilesDir(), "Audio494375_cache.dat").exists());

        // Written again, it is not merged a second time when the screen binds again.
        writeCache("Audio494375_cache.dat", MISSING, READY, false, "");
        // Stopping and restarting the screen makes it bind again in the same process, and the file
        // written again must be neither merged nor deleted.
        controller.stop();
        controller.restart();
        host.settle();
        assertFalse(cache().hasItem(MISSING));
        assertTrue(new File(host.app.getFilesDir(), "Audio494375_cache.dat").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInItByTheUpdater() throws Exception {
        // Another cache file is open when its downloads start; the screen switches to the shared one.
        cache().setCurrentFile("other.dat", false);
        cache().downloadItem(REMOTE, false, false, null);
        cache().downloadItem(MISSING, false, false, null);
        cache().downloadItem(STREAM, false, false, null);
        // The stream would otherwise run until it is cancelled; this cancel, keyed by the same
        // FROM_URI, makes it end.
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI", STREAM)
                .putExtra("com.pelvitix.mclan.elyna.app.extra.TIMESTAMP", System.currentTimeMillis()));
        host.launch(null);
        assertEquals("audio_cache.dat", cache().currentFileName);

        CacheItem recorded = AudioCacheMap.readFile(host.app, "other.dat", null).getItem(REMOTE);
        assertEquals(DOWNLOADED, recorded.status);
        assertTrue(recorded.pinned);
        assertTrue(new File(AudioCacheMap.EMPTY.getDirectory(), recorded.fileName).isFile());
        assertTrue(events.contains("DOWNLOADED"));
        // The shared map is left alone, and every result counts down the downloads.
        assertFalse(cache().hasItem(REMOTE) || cache().hasItem(MISSING) || cache().hasItem(STREAM));
        assertFalse(inForeground());
    }

    @Test
    public void theSyncPassPinsAndUnpinsByTheFilesAtAColdStart() throws Exception {
        // Pinned, its file deleted while the app was closed; downloaded and unpinned, its file there.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(REMOTE, DOWNLOADED);
        map.setFileName(REMOTE, "deleted.wav");
        map.setCached(REMOTE, true);
        map.setStatus(STREAM, DOWNLOADED);
        map.setFileName(STREAM, cachedFile("stream.wav").getName());
        map.writeFile(host.app, "audio_cache.dat");
        Audio494375 screen = host.launch(null).get();

        // Pinned but with its file gone ends up uncached; downloaded with its file present ends up
        // cached.
        assertFalse(cache().isItemCached(REMOTE));
        assertNull(entry(screen, REMOTE_ROW, DELETE));
        assertTrue(cache().isItemCached(STREAM));

        // The cache file read again after the list is on screen: the pass runs once it is loaded.
        writeCache("audio_cache.dat", REMOTE, DOWNLOADED, true, "deleted.wav");
        // The file is read again after launch and settled, and the pass unpins REMOTE again.
        cache().loadCache("audio_cache.dat");
        host.settle();
        assertFalse(cache().isItemCached(REMOTE));
    }

    @Test
    public void aDownloadOfACachedTrackLeavesNoNotification() throws Exception {
        cachedFile("saved.wav");
        writeCache("audio_cache.dat", REMOTE, DOWNLOADED, true, "saved.wav");
        host.launch(null);

        cache().downloadItem(REMOTE, false, false, null);
        host.settle();
        // With the file already cached, the item becomes READY and no foreground notification is
        // left behind.
        assertEquals(READY, cache().getItem(REMOTE).status);
        assertFalse(inForeground());
    }

    @Test
    public void theMapSurvivesItsFileAndMergesByPin() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(REMOTE, DOWNLOADED);
        map.setFileName(REMOTE, "remote.wav");
        map.setCached(REMOTE, true);
        map.setProgress(STREAM, 1234);
        map.writeFile(host.app, "round.dat");
        AudioCacheMap read = AudioCacheMap.readFile(host.app, "round.dat", null);
        assertEquals(DOWNLOADED, read.getStatus(REMOTE));
        assertTrue(read.isCached(REMOTE));
        assertEquals(map.getPath(REMOTE), read.getPath(REMOTE));
        assertEquals(1234, read.getItem(STREAM).progress);
        // An item that was given only a progress value reads back with status NONE.
        assertEquals(NONE, read.getStatus(STREAM));

        // Merging takes the other map's new items and its pinned ones over unpinned ones only.
        AudioCacheMap mine = new AudioCacheMap(null);
        mine.setStatus(REMOTE, READY);
        mine.setProgress(STREAM, 5);
        read.setStatus(MISSING, ERROR);
        mine.merge(read);
        // REMOTE is pinned only in read, so read's item replaces mine's. STREAM is unpinned in
        // both, so mine keeps its progress of 5. MISSING is new to mine and is added with ERROR.
        assertTrue(mine.isCached(REMOTE));
        assertEquals(5, mine.getItem(STREAM).progress);
        assertEquals(ERROR, mine.getStatus(MISSING));
    }
}
