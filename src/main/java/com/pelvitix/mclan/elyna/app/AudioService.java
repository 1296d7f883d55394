/*
 * Everything runs on the main thread: commands, MediaPlayer callbacks and the work that
 * onPlaylistLoaded posts to handler. onStartCommand maps actions to play, pause, stopPlayback and
 * startTrack. startTrack builds a new player and prepares it asynchronously, then onPrepared seeks
 * to the stored position and starts. onCompletion asks the playlist to advance and starts the next
 * track or stops. setState mirrors each state into the held playlist and broadcasts it. Positions
 * live in AudioCacheService's map under CACHE_FILE_NAME, keyed by url.
 */
package com.pelvitix.mclan.elyna.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: bundled assets, downloaded files from the
 * audio cache, local files and remote urls. Clients bind with the START action and send PLAY,
 * PAUSE, STOP, PREV and NEXT with startService. Every change is reported by a local broadcast.
 * The play position of a track that is paused, stopped or left is kept in the shared cache map,
 * and the track starts from there next time.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.pelvitix.mclan.elyna.app.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.pelvitix.mclan.elyna.app.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.pelvitix.mclan.elyna.app.audio.action.STOP";
    private static final String ACTION_PREV = "com.pelvitix.mclan.elyna.app.audio.action.PREV";
    private static final String ACTION_NEXT = "com.pelvitix.mclan.elyna.app.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.pelvitix.mclan.elyna.app.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.pelvitix.mclan.elyna.app.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.pelvitix.mclan.elyna.app.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.pelvitix.mclan.elyna.app.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pelvitix.mclan.elyna.app.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.pelvitix.mclan.elyna.app.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.pelvitix.mclan.elyna.app.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.pelvitix.mclan.elyna.app.broadcast.ERROR";

    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running service, for the static callbacks of the playlist manager. Set in onCreate,
     * cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * The track played when a PLAY names no valid track and the playlist has no current one.
     */
    public int startIndex;

    /**
     * One-shot: the first setPlaylist after it is set clears it and starts playback.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Changed only through setState, which also copies it into the held playlist.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so work posted from the playlist manager's thread runs on the
     * thread that owns player and the pending fields.
     */
    private Handler handler;

    /**
     * A PLAY for a playlist the service does not hold waits here until onPlaylistLoaded hands
     * that playlist over.
     */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set. -1 is not a valid index, so play then uses
     * its fallbacks.
     */
    private int pendingTrackIndex = -1;

    /**
     * The action strings are private, so a client gets them from a bound instance to build its
     * startService intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by the playlist manager, on its worker thread, for every playlist it loads. Plays the
     * track a waiting PLAY named once its playlist arrives.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once into a local, so a concurrent onDestroy cannot clear it
        // partway through this method.
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A loaded playlist other than the awaited one is ignored and leaves the wait in
                // place. Any new command clears the wait first.
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                    int index = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // Plays the index the PLAY carried. -1 falls back as play describes.
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by the playlist manager, on its worker thread, before it hands out an expanded list.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        // Nothing to hold: setPlaylist always replaces the held list, so the screen hands it over.
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Holds the given playlist in place of the current one; a null playlist is ignored. A track
     * already playing plays on, and the playlist's modes decide what follows it. With auto play
     * set, the track at startIndex starts at once.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        playlist = newPlaylist;
        // The new playlist gets the current state at once, since setState updates only the
        // playlist held when it runs.
        playlist.playbackState = state;
        if (autoPlay) {
            // Cleared before play, so a later setPlaylist does not restart playback.
            autoPlay = false;
            play(startIndex);
        }
    }

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     * The track being prepared, played or paused; null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // a track without a title is named by its url
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title
                : currentItem.url;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    /**
     * The play position in ms: -1 without a player, 0 while preparing.
     */
    public int getPosition() {
        if (player == null) {
            return -1;
        }
        // isPrepared is true only when Playing or Paused, so a preparing player gives 0 and is not
        // asked its position.
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    /**
     * The track's length in ms: -1 without a track, and while it is not known yet.
     */
    public int getDuration() {
        if (currentItem == null || player == null || !isPrepared()) {
            return -1;
        }
        return player.getDuration();
    }

    public void seekTo(int position) {
        // Ignored while preparing or stopped. Otherwise the requested position is also broadcast,
        // so the screen's seek bar moves at once.
        if (player != null && isPrepared()) {
            player.seekTo(position);
            sendPosition(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode
                : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so onPlaylistLoaded can find the service as soon as it exists.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only on API 26 and later. Low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The position is stored before the release, because storePosition needs the player.
        storePosition();
        releasePlayer();
        // Drops any onPlaylistLoaded work still queued, so none runs after the service is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        // Cleared only if it still points here, so a newer instance is not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The screen may bind with a PLAY intent; it is sent with startService too, and acted on there.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // An intent without an action is ignored and leaves any waiting PLAY in place.
            return START_NOT_STICKY;
        }
        // any new command replaces a PLAY still waiting for its playlist
        pendingPlaylistId = null;

        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is requested only when the PLAY carries both an id and a load intent, and the
            // id is not the held playlist's. Otherwise the index is played in the held playlist.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // another playlist: have it loaded, and play once onPlaylistLoaded hands it over
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the load intent can no longer be sent, the wait is dropped and the PLAY
                    // does nothing.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // STOP keeps the position, so the track resumes from there next time.
            stopPlayback(true);
        } else if (ACTION_PREV.equals(action)) {
            // previous and advance return false when there is nowhere to go, and the current track
            // then plays on.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT passes MANUAL, while a finished track passes COMPLETED in onCompletion.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index: resumes it when it is the paused current track, else starts it.
     * An invalid index resumes the current track, or starts the playlist's current track, or
     * startIndex, or the first.
     */
    private void play(int index) {
        // With no playlist, or an empty one, every PLAY is ignored.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // resume acts only when Paused, so an invalid index does nothing while a track is
            // playing or preparing.
            if (currentItem != null) {
                resume();
                return;
            }
            int current = playlist.getCurrentIndex();
            // For index -1: current index 3 is valid, so 3 plays. With no valid current index,
            // startIndex 5 plays if valid, or else 0.
            index = playlist.isValidIndex(current) ? current : playlist.isValidIndex(startIndex) ? startIndex : 0;
        }
        AudioItem item = playlist.getItem(index);
        // isSame compares urls without case, so the same url at another index only moves the
        // current index. A track still preparing keeps preparing.
        if (currentItem != null && player != null && AudioItem.isSame(item, currentItem)) {
            // the same track goes on where it is
            playlist.setCurrentIndex(index);
            resume();
            return;
        }
        startTrack(index);
    }

    private void resume() {
        if (state == PlaybackState.Paused && player != null) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            // Stored after the pause, so the kept position is where playback stopped.
            storePosition();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Leaves the current track (keeping its position) and prepares the track at index. onPrepared
     * starts it.
     */
    private void startTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An index outside the playlist or a track without a url is ignored, and the current track
        // plays on.
        if (item == null || !item.hasUrl()) {
            return;
        }
        // Stored before the release, because storePosition reads the old player, and before
        // currentItem changes, so the position goes to the old track's url.
        storePosition();
        releasePlayer();
        // The index and currentItem change before the broadcasts, so receivers of TRACK_CHANGED
        // read the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;

        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off. It needs
        // the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // The state comes first: the screen reads it when the title arrives.
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        sendNowPlayingText(getTrackTitle());
        // Called for every track, so the notification built from getTrackTitle shows the new
        // title.
        startForeground(R.id.audio_player_notification, buildNotification());
        try {
            setDataSource(player, item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * An asset is read through its file descriptor, a downloaded track from its cached file, any
     * other track from its url or path.
     */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // The playlist folder is put in front of the asset name, as the screen does.
            String folder = playlist.folder;
            // Folder "albums" and url "a.mp3" give "albums/a.mp3". A null or empty folder uses the
            // url as it is.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // Closed in finally, so the descriptor is released even when setDataSource throws.
                fd.close();
            }
            return;
        }
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(CACHE_FILE_NAME);
        // A cached file is used only when it is marked cached and still exists, so a deleted
        // download plays from its url again.
        if (cacheMap != null && cacheMap.isCached(item.url)) {
            String path = cacheMap.getPath(item.url);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                mediaPlayer.setDataSource(path);
                return;
            }
        }
        mediaPlayer.setDataSource(item.url);
    }

    /**
     * Releases the player and reports Stopped, optionally keeping the position of the track.
     */
    private void stopPlayback(boolean keepPosition) {
        if (keepPosition) {
            storePosition();
        }
        releasePlayer();
        // Cleared after the release, so getTrackTitle now gives no_track and getCurrentItem gives
        // null.
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText("");
        stopForeground(true);
        // This ends only the started part of the service; bound clients keep it alive until they
        // unbind.
        stopSelf();
    }

    /**
     * Stops and sends the ERROR broadcast. It comes after Stopped, so the screen's title shows it.
     */
    private void fail() {
        // The title is read before stopPlayback clears currentItem; otherwise the message would
        // name no_track.
        String title = getTrackTitle();
        // false: the position of a track that failed is not stored.
        stopPlayback(false);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra("com.pelvitix.mclan.elyna.app.extra.ERROR_MESSAGE",
                getString(R.string.audio_player_error, title));
        sendLocalBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player already replaced or released are ignored.
        if (mediaPlayer != player || currentItem == null) {
            return;
        }
        // Starts from the stored position, unless that is past the end.
        int position = getStoredPosition(currentItem);
        // A stored 30000 ms in a 25000 ms track starts at 0. A stored 0 starts at 0 as well, and
        // live streams always get 0 from getStoredPosition.
        boolean resumed = position > 0 && position < mediaPlayer.getDuration();
        if (resumed) {
            mediaPlayer.seekTo(position);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        if (resumed) {
            // Sent after Playing, so the screen moves its seek bar to the restored position.
            sendPosition(position);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // A finished track starts from the beginning next time.
        setStoredPosition(currentItem, 0);
        releasePlayer();
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            // false: the position was already reset to 0, so nothing more is stored.
            stopPlayback(false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Errors from old players are ignored. Returning true in both cases keeps the player from
        // calling onCompletion.
        if (mediaPlayer == player) {
            fail();
        }
        // handled: no onCompletion follows
        return true;
    }

    /**
     * Keeps the play position of the current track in the cache map. Live streams have none.
     */
    private void storePosition() {
        if (player != null && isPrepared()) {
            setStoredPosition(currentItem, player.getCurrentPosition());
        }
    }

    private void setStoredPosition(AudioItem item, int position) {
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(CACHE_FILE_NAME);
        // A missing cache map, a null item, an item without a url or a live stream stores nothing.
        if (cacheMap != null && item != null && item.hasUrl() && !item.type.isLiveStream()) {
            cacheMap.setProgress(item.url, position);
        }
    }

    private int getStoredPosition(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(CACHE_FILE_NAME);
        if (cacheMap != null && item.hasUrl() && !item.type.isLiveStream()) {
            return cacheMap.getItem(item.url).progress;
        }
        return 0;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored so anything reading the held playlist sees the same state the broadcast
        // reports.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.pelvitix.mclan.elyna.app.extra.STATE", newState.name());
        // This service always sends player type 0.
        intent.putExtra("com.pelvitix.mclan.elyna.app.extra.PLAYER_TYPE", 0);
        sendLocalBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("com.pelvitix.mclan.elyna.app.extra.NOW_PLAYING_TEXT", text);
        sendLocalBroadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra("com.pelvitix.mclan.elyna.app.extra.SEEK_POSITION", position);
        sendLocalBroadcast(intent);
    }

    /**
     * Every player broadcast is local and carries the default category, as the screen's filter
     * asks.
     */
    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The foreground notification: the track title and the playlist name. A tap opens the
     * playlist's screen, or the app's launch screen.
     */
    private Notification buildNotification() {
        Intent open;
        // With a className, the playlist's own screen opens; otherwise the app's launch intent,
        // which may be null, in which case the notification gets no tap action.
        if (playlist != null && playlist.className != null) {
            open = new Intent().setClassName(this, playlist.className);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        PendingIntent contentIntent = null;
        if (open != null) {
            open.putExtra("fromNotification", true);
            // NEW_TASK is required to start an activity from a service context. SINGLE_TOP reuses
            // the screen if it is already on top.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE exists from API 23, and a PendingIntent must declare its
                // mutability on newer platform versions.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // With FLAG_UPDATE_CURRENT, a rebuilt notification updates the extras of a matching
            // PendingIntent that already exists.
            contentIntent = PendingIntent.getActivity(this, 0, open, flags);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getTrackTitle())
                .setContentText(playlist != null && playlist.name != null ? playlist.name : "")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
