/*
 * Exercises the playlist screen and the Playlist rules beneath it. setUp clears the external Music
 * folder and puts two audio files and a text file in it, so a fresh expansion yields the four
 * shipped entries followed by a_tune and B_tune (SHIPPED). Screen tests launch through AppHost and
 * read titles from the recycler's child rows; the saved-list tests write Audio494375_playlist.json
 * themselves through save, backdating its timestamp, and read the outcome from the
 * PlaylistManager's stored status. The remaining tests call Playlist, PlaylistFile and
 * PlaylistExpander directly.
 */
package com.pelvitix.mclan.elyna.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvitix.mclan.elyna.app.Playlist.AdvanceReason;
import com.pelvitix.mclan.elyna.app.Playlist.RepeatMode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen and its expandable playlist, and the playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenAndPlaylistTest {
    /**
     * The name under which the playlist is saved in the app's private files, written by save and
     * deleted or corrupted by the age-check test.
     */
    private static final String FILE = "Audio494375_playlist.json";
    private static final long HOUR = 3600000L;
    /**
     * a_tune sorts before B_tune, so the folder entries are ordered without regard to case, and
     * notes.txt never appears.
     */
    private static final List<String> SHIPPED = Arrays.asList("Quiet Morning", "Still Evening", "Remote Track",
            "Live Radio", "a_tune", "B_tune");

    private AppHost host;
    private File music;

    @Before
    public void setUp() throws IOException {
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        // Files left by an earlier test would change the expansion, so the folder is emptied
        // before the three fresh files are made.
        music.mkdirs();
        for (File f : music.listFiles()) {
            f.delete();
        }
        touch(music, "B_tune.mp3");
        touch(music, "a_tune.wav");
        touch(music, "notes.txt");
        host = new AppHost();
    }

    @Test
    public void opensTheScreenWithTheExpandedListControlsAndAd() {
        Audio494375 activity = host.launch(null).get();
        host.run(1500);
        assertEquals(activity.getString(R.string.Audio494375_activity_title), activity.getTitle().toString());
        assertEquals(SHIPPED, titles(activity));
        assertSame(Audio494375_PlaylistManager.getCurrentPlaylist(), adapter(activity).playlist);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        ViewGroup ad = activity.findViewById(R.id.contentAdLayout);
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }

    @Test
    public void loadsASavedListUpToADayOldElseExpandsAndSaves() throws Exception {
        // 23 hours old is still loaded as saved; 25 hours old is replaced by a fresh expansion
        // that is written back with a current timestamp and status SAVED.
        save(one("Saved Tune"), 23 * HOUR);
        ActivityController<Audio494375> controller = host.launch(null);
        assertEquals(Arrays.asList("Saved Tune"), titles(controller.get()));
        // The first activity is fully destroyed so the second launch starts its load from the file
        // again.
        controller.pause().stop().destroy();
        host.settle();

        save(one("Saved Tune"), 25 * HOUR);
        Audio494375 activity = host.launch(null).get();
        assertEquals(SHIPPED, titles(activity));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(host.app, FILE);
        assertEquals(SHIPPED.size(), file.playlist.size());
        assertTrue(System.currentTimeMillis() - file.timestamp < HOUR);
        assertEquals(PlaylistState.SAVED, Audio494375_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void refreshExpandsAgainWithProgressOnTheMenuItem() throws IOException {
        Audio494375 activity = host.launch(null).get();
        touch(music, "c_tune.ogg");
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        // While the expansion runs the refresh item shows a ProgressBar as its action view,
        // removed once it completes.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(refresh.getActionView());
        // c_tune sorts after a_tune and B_tune, so it lands at index 6, right after them.
        assertEquals("c_tune", titles(activity).get(6));
    }

    @Test
    public void refreshKeepsThePlayersTrackWhenAFileSortsBeforeIt() throws IOException {
        Audio494375 activity = host.launch(null).get();
        ViewGroup list = activity.findViewById(R.id.recycler);
        // Row 4 is a_tune; a_b.mp3 sorts before it, so after the refresh the playing track moves
        // to row 5, and "next" must play B_tune, the row after the moved one.
        list.getChildAt(4).performClick();
        host.run(200);
        touch(music, "a_b.mp3");
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        host.settle();
        assertTrue(list.getChildAt(5).isActivated());
        activity.findViewById(R.id.next).performClick();
        host.run(200);
        assertEquals("B_tune", host.service(AudioService.class).getCurrentItem().title);
    }

    @Test
    public void restartReloadsASavedListAndExpandsAnExpandedOne() throws IOException {
        ActivityController<Audio494375> controller = host.launch(null);
        Audio494375 activity = controller.get();
        controller.pause().stop();
        host.settle();
        touch(music, "c_tune.ogg");
        // After a stop the restart builds a new Playlist from the saved file, so c_tune, added
        // after saving, is not in it.
        Playlist before = adapter(activity).playlist;
        controller.restart().resume();
        host.settle();
        assertNotSame(before, adapter(activity).playlist);
        assertEquals(SHIPPED, titles(activity));

        controller.pause().stop();
        host.settle();
        // Forcing the stored status to EXPANDED makes the next restart expand the folder again,
        // which picks up c_tune.
        host.app.getSharedPreferences("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistState.EXPANDED.name()).commit();
        controller.restart().resume();
        host.settle();
        assertEquals("c_tune", titles(activity).get(6));
    }

    @Test
    public void keepsTheListPositionAcrossPauseAndRestore() throws IOException {
        for (int i = 0; i < 12; i++) {
            // Twelve more files make the list long enough to scroll to row 9.
            touch(music, "d_" + (10 + i) + ".mp3");
        }
        ActivityController<Audio494375> controller = host.launch(null);
        ViewGroup list = controller.get().findViewById(R.id.recycler);
        list.scrollTo(0, list.getChildAt(9).getTop());
        controller.pause().stop().destroy();
        host.settle();
        Audio494375 activity = host.launch(null).get();
        list = activity.findViewById(R.id.recycler);
        // A relaunched activity must return to the same scroll offset, here the top of row 9.
        assertEquals(list.getChildAt(9).getTop(), list.getScrollY());
    }

    @Test
    public void startsTheTrackNamedByTheLaunchIntent() {
        // AutoPlayTrack holds a row index: 1 is "Still Evening", the second shipped entry, and the
        // player must be playing it.
        host.launch(new Intent().putExtra("AutoPlayTrack", 1));
        host.run(500);
        AudioService player = host.service(AudioService.class);
        assertEquals("Still Evening", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void playlistFileRoundTripAndTheManagersAgeCheck() throws Exception {
        Playlist playlist = one("Saved Tune");
        playlist.items.add(new AudioItem("Two", "second", "/x/two.mp3", AudioItem.TrackType.FILE));
        playlist.items.get(0).artist = "Artist";
        playlist.shuffledItems = new ArrayList<>(Arrays.asList(1, 0));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // The current index, shuffle order and both modes must survive a write and a read through
        // PlaylistFile.
        playlist.setCurrentIndex(1);
        save(playlist, 0);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(host.app, FILE);
        Playlist read = new Playlist(file, host.app);
        assertEquals(playlist.items, read.items);
        assertEquals(playlist.shuffledItems, read.shuffledItems);
        assertEquals(Arrays.asList(playlist.id, playlist.shuffleMode, playlist.repeatMode, 1),
                Arrays.asList(read.id, read.shuffleMode, read.repeatMode, read.getCurrentIndex()));

        // 23 hours is FRESH, 24 hours and a minute is STALE, and a timestamp one hour in the
        // future is STALE as well.
        assertEquals(PlaylistState.FRESH, load(23 * HOUR));
        assertEquals(PlaylistState.STALE, load(24 * HOUR + 60000));
        assertEquals(PlaylistState.STALE, load(-HOUR));
        host.app.deleteFile(FILE);
        // With no file the status is NOT_FOUND; unparsable JSON gives ERROR_LOADING.
        assertEquals(PlaylistState.NOT_FOUND, load(null));
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("{not json".getBytes());
        }
        assertEquals(PlaylistState.ERROR_LOADING, load(null));
    }

    @Test
    public void aFolderEntryExpandsIntoItsAudioFilesSorted() throws IOException {
        File other = new File(host.app.getCacheDir(), "other");
        // mkdirs makes sub.mp3 a directory, which the expansion must skip although its name ends
        // like an audio file.
        new File(other, "sub.mp3").mkdirs();
        touch(other, "Z.FLAC");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("S/p", "p");
        // "Music" resolves to the cleared external folder, "one.wav" is kept as a FILE titled One,
        // the type match ignores case ("folder"), and the missing "nowhere" adds nothing.
        Playlist playlist = expander.expand(new String[] {"Music", "one.wav", other.getPath(), "nowhere"},
                new String[] {"M", "One", "O", "N"}, new String[] {"music", "d", "other", "n"},
                new String[] {"FOLDER", "FILE", "folder", "FOLDER"}).toPlaylist();
        // Titles drop the extension, even an uppercase one such as .FLAC, and the four items also
        // get a shuffle order of four.
        assertEquals(Arrays.asList("a_tune", "B_tune", "One", "Z"), titlesOf(playlist));
        AudioItem first = playlist.getItem(0);
        assertEquals(new File(music, "a_tune.wav").getAbsolutePath(), first.url);
        assertEquals("music", first.description);
        assertEquals(AudioItem.TrackType.FILE, first.type);
        assertEquals(4, playlist.shuffledItems.size());
    }

    @Test
    public void advanceAndPreviousFollowTheShuffleAndRepeatModes() {
        Playlist p = three();
        // From a fresh playlist a manual advance lands on index 0; with no repeat, previous from
        // the first and a completed advance from the last both return false and keep the index.
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        assertFalse(p.advance(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats on completion but a manual advance moves on, wrapping from 2 to 0.
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 gives 2 and a completed advance from 2 gives
        // 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In shuffle the moves follow the order 2, 0, 1: from 0 the next is 1; from 1 the order
        // wraps to 2; previous from 2 wraps back to 1.
        p.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.advance(AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        p.advance(AdvanceReason.COMPLETED);
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void isSameAsComparesNonNullIds() {
        Playlist a = three();
        Playlist b = new Playlist();
        b.id = "S/p";
        assertTrue(a.isSameAs(b));
        b.id = "S/q";
        assertFalse(a.isSameAs(b));
        assertFalse(a.isSameAs(null));
        a.id = null;
        b.id = null;
        // Two null ids never count as the same playlist.
        assertFalse(a.isSameAs(b));
    }

    /**
     * A null age leaves the file as it is; otherwise a fresh one is written. The LOAD intent names
     * the file, and the status the manager stores is returned.
     */
    private PlaylistState load(Long age) throws Exception {
        if (age != null) {
            save(one("Saved Tune"), age);
        }
        Intent intent = new Intent(Audio494375_PlaylistManager.getActionPrefix() + "action.LOAD", null, host.app,
                Audio494375_PlaylistManager.class).putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.FILENAME",
                FILE);
        host.app.startService(intent);
        host.settle();
        return Audio494375_PlaylistManager.readStatus(host.app);
    }

    private void save(Playlist playlist, long age) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistFile(playlist).write(new DataOutputStream(bytes));
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // The timestamp written by PlaylistFile is overwritten with now minus age, so a positive
        // age backdates the file and a negative one dates it in the future.
        json.put("timestamp", System.currentTimeMillis() - age);
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private static Playlist one(String title) {
        Playlist playlist = new Playlist();
        playlist.id = "Audio494375/playlist_928814_408968_494375";
        playlist.items.add(new AudioItem(title, "saved", "silence_one.wav", AudioItem.TrackType.FILE));
        // Shuffling fills shuffledItems, which the round trip compares.
        playlist.shuffle();
        return playlist;
    }

    private static Playlist three() {
        Playlist playlist = new Playlist();
        playlist.id = "S/p";
        for (int i = 0; i < 3; i++) {
            playlist.items.add(new AudioItem("t" + i, "", "t" + i + ".wav", AudioItem.TrackType.FILE));
        }
        return playlist;
    }

    private static AudioItemAdapter adapter(Audio494375 activity) {
        return (AudioItemAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler))
                .getAdapter();
    }

    private static List<String> titles(Audio494375 activity) {
        ViewGroup list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only the recycler's child views are read, so this lists the rows laid out, not the whole
        // playlist.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_item_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> titlesOf(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    private static void touch(File dir, String name) throws IOException {
        // An empty file is enough, since the expansion goes by name.
        new FileOutputStream(new File(dir, name)).close();
    }
}
