/*
 * Checks the "Track info" dialog reached from a row's long-press menu. trackInfo taps the menu
 * entry, a progress dialog may show while the load runs, and after settling the info dialog shows
 * tag text for files and assets, or station statistics for the live stream, with shown reading one
 * section and countShowing confirming no stray dialogs remain. Some tests seed
 * ShadowMediaMetadataRetriever by data source; others call DownloadTask directly to check how a
 * statistics page is parsed and which error code each failure reports.
 */
package com.pelvitix.mclan.elyna.app;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Row indexes in the launched list: the bundled asset, the live stream and the first Music
     * folder file.
     */
    private static final int ASSET = 0, STREAM = 3, MUSIC_FILE = 4;
    private final AppHost host = new AppHost();

    /** Long-presses the row and taps "Track info" in the context menu that Android shows. */
    private static void trackInfo(Audio494375 activity, int row) {
        ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // In Robolectric the context menu shown on a long press is the latest dialog, so its
        // adapter holds the menu entries.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            if ("Track info".equals(String.valueOf(shadowOf(menu).getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Throws when the row's menu has no such entry, failing the test.
        throw new AssertionError("no Track info entry");
    }

    /** The text of a section of the latest dialog, null when the section is hidden. */
    private static String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A section that is present but not visible reads as null, which the tests use to check
        // that an empty tag is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static int countShowing() {
        int showing = 0;
        // A dialog can be recorded more than once, so the set counts each one once.
        for (Dialog dialog : new HashSet<>(ShadowDialog.getShownDialogs())) {
            showing += dialog.isShowing() ? 1 : 0;
        }
        return showing;
    }

    @Test
    public void assetAndFileTracksShowTheirTags() throws Exception {
        // the asset's descriptor is keyed by its offset in the package, the file by its path
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd("silence_one.wav");
        DataSource asset = DataSource.toDataSource("asset@" + fd.getStartOffset());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Quiet Band");
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        File song = new File(music, "Song.wav");
        song.createNewFile();
        // The file's tags are keyed by its path; it has no title tag, so the dialog falls back to
        // the item title "Song".
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), METADATA_KEY_ALBUM, "Home Tapes");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), METADATA_KEY_YEAR, "1999");
        Audio494375 activity = host.launch(null).get();

        trackInfo(activity, ASSET);
        // The progress dialog shows first; the info dialog replaces it only after settling.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();
        assertEquals("Dawn", shown(R.id.title_text));
        assertEquals("Quiet Band", shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertNull(shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A short bundled track", shown(R.id.description_text));
        // button1 is the positive button, closing the asset's dialog before the next request, so
        // only one dialog is showing at the end.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        trackInfo(activity, MUSIC_FILE);
        host.settle();
        assertEquals("Song", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("Home Tapes", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
        assertEquals("The audio files in the Music folder", shown(R.id.description_text));
        assertEquals(1, countShowing());
    }

    @Test
    public void liveStreamShowsStationStatistics() {
        Audio494375 activity = host.launch(null).get();
        trackInfo(activity, STREAM);
        host.settle();
        // The title shows the item title first and the station name from the statistics page last.
        assertTrue(shown(R.id.title_text).startsWith("Live Radio"));
        assertTrue(shown(R.id.title_text).endsWith("Loopback Radio - Quiet Hour"));
        String statistics = shown(R.id.shoutcast_text);
        assertTrue(statistics, statistics.startsWith("Status: online"));
        assertTrue(statistics, statistics.contains("Listeners: "));
        assertTrue(statistics, statistics.contains("Peak listeners: "));
        assertTrue(statistics, statistics.contains("Maximum listeners: 32"));
        assertTrue(statistics, statistics.endsWith("Bitrate: 128 kbps"));
        assertNull(shown(R.id.artist_text));
        assertEquals(1, countShowing());
    }

    @Test
    public void failingPageIsRecordedAndTheNextTimeShowsTheItemAtOnce() {
        Audio494375 activity = host.launch(null).get();
        // the shipped server's 7.html is good: a stream of this list whose 7.html is a 404
        Playlist playlist = ((AudioItemAdapter) activity.recyclerView.getAdapter()).playlist;
        AudioItem gone = new AudioItem("Gone Radio", "No statistics here",
                "http://localhost:8765/gone/stream", AudioItem.TrackType.STREAM);
        playlist.items.add(gone);
        try {
            activity.recyclerView.getAdapter().notifyDataSetChanged();
            host.settle();
            int row = playlist.size() - 1;
            trackInfo(activity, row);
            host.settle();
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            // The failed load leaves a toast and no dialog showing.
            assertEquals(0, countShowing());

            trackInfo(activity, row);
            // The second request does not fetch again: once the main looper is idle the dialog
            // already shows the item's own title and description, and no second toast appears.
            shadowOf(Looper.getMainLooper()).idle(); // no task runs: the dialog shows at once
            assertEquals("Gone Radio", shown(R.id.title_text));
            assertEquals("No statistics here", shown(R.id.description_text));
            assertNull(shown(R.id.shoutcast_text));
            assertEquals(1, ShadowToast.shownToastCount());
        } finally {
            playlist.items.remove(gone);
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoad() {
        Audio494375 activity = host.launch(null).get();
        trackInfo(activity, STREAM);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        host.settle();
        // After a cancel no info dialog follows the progress dialog and no error toast is shown.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(0, countShowing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void rotationRestartsTheLoadAndReopensTheDialogWhereItWasScrolled() {
        ActivityController<Audio494375> controller = host.launch(null);
        trackInfo(controller.get(), ASSET);
        // Recreating during the asset's load restarts it against the new activity, which shows the
        // item title "Quiet Morning", since no tags are seeded in this test.
        controller.recreate(); // the load restarts while the playlist is being loaded again
        host.settle();
        assertEquals("Quiet Morning", shown(R.id.title_text));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        trackInfo(controller.get(), STREAM);
        host.settle();
        String statistics = shown(R.id.shoutcast_text);
        // The scroll offset of 60 must carry over to the dialog rebuilt after recreation, with the
        // same statistics text.
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 60);
        Dialog before = ShadowDialog.getLatestDialog();
        controller.recreate();
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog() != before);
        assertEquals(statistics, shown(R.id.shoutcast_text));
        assertEquals(60, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
        assertEquals(1, countShowing());
    }

    @Test
    public void statisticsPageParsing() {
        // Only the body is read, as seven comma-separated fields: current listeners, online, peak,
        // maximum, unique listeners, bitrate and station name; the name keeps its own commas and
        // has &amp; decoded.
        TrackMetadata good = DownloadTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                + "</head><body>12,1,30,100,20,128,Song, with commas &amp; more</body></html>");
        assertEquals(12, good.currentListeners);
        assertEquals(1, good.online);
        assertEquals(30, good.peakListeners);
        assertEquals(100, good.maxListeners);
        assertEquals(20, good.uniqueListeners);
        assertEquals(128, good.bitrate);
        assertEquals("Song, with commas & more", good.getStationName());
        // The numbers in the title are ignored; the body's second field gives online 0.
        assertEquals(0, DownloadTask.parse("<html><head><title>1,1,2,3,4,5,6</title></head><body>3,0,3,8,3,64,"
                + "</body></html>").online);

        // A page with no numbers, only six fields, a non-number or an online value of -1 all parse
        // to null.
        assertNull(DownloadTask.parse("<html><head><title>Not audio</title></head>"
                + "<body><p>This page is not audio.</p></body></html>"));
        assertNull(DownloadTask.parse("<body>1,1,2,3,4,5</body>"));
        assertNull(DownloadTask.parse("<body>1,1,two,3,4,5,title</body>"));
        assertNull(DownloadTask.parse("<body>1,-1,2,3,4,5,title</body>"));
    }

    @Test
    public void errorCodes() {
        final List<String> results = new ArrayList<>();
        DownloadTask.Listener listener = new DownloadTask.Listener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
                results.add("ok");
            }

            @Override
            public void onError(String url, int code) {
                results.add(url + " " + code);
            }
        };
        // Each task's listener result is compared in the order the tasks were executed.
        new DownloadTask(listener).execute("http://localhost:8765/gone/stream"); // 7.html 404
        new DownloadTask(listener).execute("http://localhost:1/stream"); // nothing listens
        new DownloadTask(listener).execute("not a url");
        new DownloadTask(listener).execute("http://localhost:8765/stream");
        host.settle();
        // A missing statistics page reports -3; an unreachable port and a malformed URL both
        // report -1; the working stream loads.
        assertEquals("[http://localhost:8765/gone/stream -3, http://localhost:1/stream -1, not a url -1, ok]",
                results.toString());
    }
}
