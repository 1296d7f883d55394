/*
 * Tests the player screen against AudioService through AppHost. Each test launches the activity,
 * then presses rows, buttons and options items, or picks from context menus. It checks both the
 * player's state and the views, which the screen updates from the player's broadcasts.
 * ShadowMediaPlayer reports every track as 3000 ms long, ready after 100 ms, and records each data
 * source it is asked about. Tests that need time to pass call host.run, and tests that only need
 * queued work done call host.settle, before reading anything.
 */
package com.pelvitix.mclan.elyna.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: the screen's list, controls and menus driving AudioService, and the
 * broadcasts driving the controls back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Row 2's track is played from this location. It is also the key under which the cache map
     * stores that track's file and saved progress.
     */
    private static final String REMOTE = "http://localhost:8765/music/remote_track.wav";

    private AppHost host;
    private ActivityController<Audio494375> controller;
    private Audio494375 activity;
    /**
     * Every data source the media player has been asked about, in order. The last entry is the
     * source of the most recent play.
     */
    private final List<DataSource> sources = new ArrayList<>();

    @Before
    public void setUp() {
        // The shared cache map outlives a test (a static registry): each test starts without it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host = new AppHost();
        // Every track reports a 3000 ms duration and a 100 ms preparation delay. That is why a
        // track shows "0:03" in total and why 3100 ms is enough for one to finish. The provider is
        // set before launch, so it also answers any source prepared while the screen starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 100);
        });
        controller = host.launch(null);
        activity = controller.get();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    /**
     * Takes the list's attached child at that index. It equals the row's position only while the
     * list shows its first rows from the top.
     */
    private View row(int position) {
        return ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * The options menu is the one the activity itself created, so the item and its id come from
     * the app's menu resource.
     */
    private void menu(int id) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        host.settle();
    }

    /** Builds the row's context menu as Android does; picks the entry of that group, if any. */
    private boolean context(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.settle();
                return true;
            }
        }
        return false;
    }

    /**
     * The 200 ms covers the 100 ms preparation delay, so the player is already playing when it is
     * checked.
     */
    private void playRow(int position) {
        row(position).performClick();
        host.run(200);
        assertTrue(player().isPlaying());
    }

    private String playing() {
        return player().hasTrack() ? player().getCurrentItem().title : null;
    }

    private String sharedText() {
        // Taking the next started activity removes it from the queue, so each share reads its own
        // intent.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String prefs(String key) {
        // The screen stores shuffle and repeat modes here as the names of their enum constants.
        return host.app.getSharedPreferences("com.pelvitix.mclan.elyna.app.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowThePlayer() {
        // 1500 ms after the tap, less 100 ms of preparation, the player is about 1400 ms in. That
        // shows as "0:01", and the seek bar maximum is the 3000 ms duration.
        row(1).performClick();
        host.settle();
        assertEquals("Still Evening", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        host.run(1500);
        assertTrue(player().isPlaying());
        assertEquals("Still Evening", playing());
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        playRow(0);
        host.run(1000);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        int position = player().getPosition();
        // Twelve 100 ms steps watch the paused time blink. Exactly two visibility changes in 1200
        // ms means it was hidden once and shown again. The unchanged position proves playback
        // really stopped.
        int flips = 0;
        boolean visible = true;
        for (int i = 0; i < 12; i++) {
            host.run(100);
            if (visible != shown(R.id.time_current)) {
                visible = !visible;
                flips++;
            }
        }
        assertEquals(2, flips);
        assertEquals(position, player().getPosition());

        click(R.id.play);
        assertTrue(player().isPlaying());
        assertTrue(shown(R.id.time_current));
        assertTrue(shown(R.id.pause));
        host.run(1000);
        assertTrue(shown(R.id.time_current));
        assertTrue(player().getPosition() > position);
    }

    @Test
    public void aRotationWhilePausedStopsTheOldScreensBlinkAndTheNewScreenBlinks() {
        playRow(0);
        click(R.id.pause);
        View oldTime = activity.findViewById(R.id.time_current);
        // After recreation the old time view must stay visible at every step, so the old screen's
        // blink no longer touches it. The new screen's time must be hidden at some step.
        controller.recreate();
        host.settle();
        activity = controller.get();
        boolean newScreenBlinked = false;
        for (int i = 0; i < 12; i++) {
            host.run(100);
            assertEquals(View.VISIBLE, oldTime.getVisibility());
            newScreenBlinked |= !shown(R.id.time_current);
        }
        assertTrue(newScreenBlinked);
    }

    @Test
    public void menuStopResetsTheControlsAndPlayStartsTheSelectedTrackAgain() {
        playRow(1);
        host.run(1000);
        menu(R.id.stop);
        assertFalse(player().hasTrack());
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));

        click(R.id.play);
        assertEquals("Still Evening", playing());
    }

    @Test
    public void prevAndNextGoThroughThePlayer() {
        playRow(0);
        click(R.id.next);
        assertEquals("Still Evening", playing());
        assertEquals("Still Evening", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Quiet Morning", playing());
        assertTrue(row(0).isActivated());
    }

    @Test
    public void prevAndNextMoveTheSelectionWhileThePlayerIsOnAnotherList() {
        // This playlist has an id the screen does not use, so the player's broadcasts about it
        // leave the controls alone.
        Playlist other = new Playlist();
        other.id = "another screen";
        other.items.add(new AudioItem("Elsewhere", "", "silence_two.wav", AudioItem.TrackType.FILE));
        player().setPlaylist(other);
        host.app.startService(new Intent(player().getPlayAction(), null, host.app, AudioService.class));
        host.run(200);
        assertEquals("Elsewhere", playing());
        // The player's broadcasts are for another list: the controls stay as they are.
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        // With the player on the other list, next and prev only move this screen's selection. The
        // two nexts reach row 1 and the prev returns to row 0, while "Elsewhere" keeps playing.
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertEquals("Elsewhere", playing());

        // Before the playlist manager answers, the screen has no playlist.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // This second activity is built outside the host and never settled, so it has no playlist
        // yet.
        Audio494375 early = Robolectric.buildActivity(Audio494375.class, launch).setup().get();
        early.findViewById(R.id.next).performClick();
        assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        playRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser set to true stands for a drag, and the player seeks
        // to 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2000, player().getPosition());
        assertEquals("0:02", text(R.id.time_current));
        // The player's own progress updates are no drag.
        seekBar.setProgress(500);
        assertEquals(2000, player().getPosition());
    }

    @Test
    public void finishedTrackGoesOnByTheRepeatAndShuffleModes() {
        playRow(2);
        // Row 2 ends after 3000 ms and row 3, "Live Radio", follows. With repeat off, the end of
        // the last row leaves no track.
        host.run(3100);
        assertEquals("Live Radio", playing());
        host.run(3100);
        assertFalse(player().hasTrack());
        assertEquals("No track", text(R.id.track_title));

        menu(R.id.repeat_mode_all);
        // With repeat all, the last row wraps to row 0. With repeat single, row 0 plays again, yet
        // next still moves on to row 1.
        playRow(3);
        host.run(3100);
        assertEquals("Quiet Morning", playing());

        menu(R.id.repeat_mode_single);
        host.run(3100);
        assertEquals("Quiet Morning", playing());
        click(R.id.next);
        assertEquals("Still Evening", playing());

        menu(R.id.repeat_mode_off);
        // A shuffled order in which some track is not followed by its neighbour in the list.
        Playlist list = player().getCurrentPlaylist();
        List<Integer> order;
        int i;
        // The loop reshuffles until some pair among the four entries is not list neighbours. For
        // example, [2, 3, 0, 1] stops at i = 1 because 0 is not 4, then row 3 is played and row 0
        // is expected next. i equal to 3 means all three pairs were neighbours, as in [0, 1, 2,
        // 3].
        do {
            menu(R.id.shuffle_mode_on);
            order = list.shuffledItems;
            for (i = 0; i < 3 && order.get(i + 1) == order.get(i) + 1; i++) {
            }
        } while (i == 3);
        playRow(order.get(i));
        host.run(3100);
        assertEquals(list.getItem(order.get(i + 1)).title, playing());
    }

    @Test
    public void shuffleAndRepeatAreStoredShownToastedAndHandedToThePlayer() {
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        ImageView play = activity.findViewById(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // The shuffle indicator takes the play button's colour filter when on and loses it when
        // off.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        // Starting from OFF, each click moves the repeat mode on one step: ONE_TRACK, then
        // ALL_TRACKS, then OFF. The stored name matches the player's RepeatMode name.
        String[][] cycle = {{"ONE_TRACK", "Repeating the current song"},
                {"ALL_TRACKS", "Repeating all songs"}, {"OFF", "Repeat is off"}};
        for (String[] step : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(step[0], prefs("REPEAT_MODE"));
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertEquals(step[0], player().getRepeatMode().name());
            assertEquals(step[0].equals("ONE_TRACK") ? R.drawable.ic_repeat_one_black_24dp
                    : R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // By this point shuffle is off, so the repeat indicator shares its off filter only
            // when repeat is OFF.
            assertEquals(step[0].equals("OFF"), repeat.getColorFilter().equals(shuffle.getColorFilter()));
        }

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // Preparing the menu again brings its check marks up to date with the modes just chosen
        // from it.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsWhatPlaysOrTheScreenName() {
        menu(R.id.share);
        // With nothing playing, the shared text uses the screen's name. Once a track plays, it
        // uses that track's title and file.
        assertEquals("Listening to Audio", sharedText());
        playRow(0);
        menu(R.id.share);
        assertEquals("Listening to Quiet Morning silence_one.wav", sharedText());
        // Context-menu group 4 shares the pressed row's track, here row 1, not the one playing.
        assertTrue(context(1, 4));
        assertEquals("Listening to Still Evening silence_two.wav", sharedText());
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuPlaysPausesAndStopsATrack() {
        // Group 16 is not offered before anything plays, and group 17 is not offered on row 0
        // while row 1 plays. Group 14 plays row 1, 16 pauses it and 17 stops it.
        assertFalse(context(1, 16));
        assertTrue(context(1, 14));
        host.run(200);
        assertEquals("Still Evening", playing());
        assertFalse(context(0, 17));
        assertTrue(context(1, 16));
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        assertTrue(context(1, 17));
        assertFalse(player().hasTrack());
    }

    @Test
    public void cachedDownloadPlaysFromItsFileAndRewindClearsItsPosition() throws IOException {
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        // The remote track is marked as cached, and an empty file is created at its cache path.
        // Playing row 2 must then hand the player that file's path, not the URL.
        cache.setFileName(REMOTE, cache.createFileName(REMOTE));
        cache.setCached(REMOTE, true);
        File file = new File(cache.getPath(REMOTE));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();

        playRow(2);
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
        host.run(1500);
        click(R.id.pause);
        // Pausing after about 1400 ms of play writes that position into the cache item.
        assertTrue(cache.getItem(REMOTE).progress > 1000);

        // Context group 18 on row 2 clears the stored progress, moves the player back to 0 and
        // resets the shown time.
        assertTrue(context(2, 18));
        assertEquals(0, cache.getItem(REMOTE).progress);
        assertEquals(0, player().getPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void unplayableTrackShowsTheErrorAsTitle() {
        // Preparing the remote source now throws, so the play fails. The failure shows in the
        // title, and the play button comes back.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        row(2).performClick();
        host.settle();
        assertFalse(player().hasTrack());
        assertEquals("Unable to play Remote Track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void timeFormatterGivesMinutesAndSeconds() {
        // Negative and sub-second values both give "0:00". Minutes are not wrapped into hours, so
        // 3,600,000 ms shows as "60:00".
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:09", TimeFormatter.format(9000));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("60:00", TimeFormatter.format(3600000));
    }
}
