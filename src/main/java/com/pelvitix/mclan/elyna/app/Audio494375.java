package com.pelvitix.mclan.elyna.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An activity for playing audio files from the application's assets, or from a file system directory.
 */
public class Audio494375 extends AndromoActivity implements View.OnClickListener,
        AudioItemAdapter.OnItemClickListener, AudioItemAdapter.OnCreateItemContextMenuListener {

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog and onPrepareDialog fills it.
     * Preparing DIALOG_GETTING_TRACK_INFO is what starts the metadata load, and the load's
     * callbacks then remove that progress dialog and show DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These three codes serve three roles. They are the context menu group ids for the save
     * actions, the request code passed to requestPermissions, and the key that
     * setRingtoneWithPermission and onRequestPermissionsResult map to a RingtoneManager type.
     */
    private static final int REQUEST_SAVE_RINGTONE = 1;
    private static final int REQUEST_SAVE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SAVE_ALARM_SOUND = 3;
    /**
     * Code for the write-settings screen started by requestWriteSettings. Its value differs from
     * the codes 1 to 3, so onActivityResult can tell it apart.
     */
    private static final int REQUEST_ENABLE_WRITE_SETTINGS_FOR_RINGTONE = 50;

    private static boolean enabledByDefault = true;
    /**
     * Static, so one navigator serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();
    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in playerConnection and cleared only in onDestroy. Until the service
     * first connects it is null, and the player actions below then do nothing, or fall back to
     * changing only the local playlist.
     */
    private AudioService audioService;
    /**
     * Each receiver field is created and registered in onStart only while it is null, and is
     * unregistered and set back to null in onStop. A non-null value therefore means the receiver
     * is registered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds bindService's return value from onStart and is set true again when the connection
     * arrives. A failed bind leaves it false, so the next onStart tries again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync pass is kept. startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated fresh in onCreateDialog. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved only while the dialog shows, reset to 0
     * for each new load and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. They are filled by fillTrackInfo or the tag loader
     * callback and kept in the saved state, so the dialog can be filled again after the activity
     * is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a load is under way;
     * onSaveInstanceState stores it under "GettingTrackInfo", and each loader callback clears it.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata loader. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by every loader callback.
     */
    TrackInfoTask metadataTask;
    /**
     * Written by the download listener and compared in isUrlChanged. A live stream whose URL
     * equals this value is not queried again: it goes straight to the dialog with empty
     * statistics.
     */
    volatile String lastUrl;
    /**
     * Decides whether the playlist comes from the manager service (load, expand, save in onStop
     * and onRestart) or is built directly from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, playerConnection and refreshAdapter start track 0 once the service and playlist
     * are both present, and then clear it. autoPlayTrack takes precedence over it.
     */
    private boolean restartPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True means a spinner was requested before the refresh menu item existed. onCreateOptionsMenu
     * applies it once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu. It is set only when the playlist is expandable,
     * because a refresh re-expands through the manager.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. When the service already plays an equal playlist, it is
     * replaced by the service's own instance so both share the current index and order.
     */
    private Playlist playlist;
    private AudioCacheHelper cacheHelper;
    /**
     * Views looked up lazily through findViewById and cached here. onStop clears seekBar and
     * titleView, and playTrackAt clears titleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in activity_000_classes, found once in onCreate and -1 when absent.
     * ActivityNames uses it for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * -1 means no pending request. pendingPosition holds a list position.
     */
    private int pendingRequestCode = -1;
    /**
     * Set together with pendingRequestCode by setRingtoneWithPermission and requestWriteSettings.
     * Both go back to -1 once the request is carried out, refused or cancelled, so a stale
     * position is never reused.
     */
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new mode message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Tint values that applyToolbarTheme replaces. controlColor keeps this start value only when
     * the theme has no toolbar_theme style and no swatch color has come.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceBinding marks that a bindService call
     * was made, so onStart does not bind twice. It stays true after connecting and is cleared in
     * onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected. showShareItem
     * controls the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean showShareItem = true;
    /**
     * Flipped on each blink tick. It decides whether the next tick shows or hides the current-time
     * view.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed. The metadata callbacks post their dialog work to
     * it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is consumed once by
     * playTrackAt in playerConnection or refreshAdapter and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Once bound, this shares or hands over the playlist, starts a requested track and refreshes
     * the controls. It runs each time a bind completes, including after every onStart.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's LocalBinder holding a reference to the service. The checks
            // below allow for get() yielding null.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A player that is paused on this same playlist makes the current time blink at once.
            // This matches what the Paused broadcast does later.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
            }
            // There are three cases. If the service has a non-empty playlist equal to ours, its
            // instance is adopted. If it has none or an empty one, ours is handed to it. If it
            // plays a different non-empty playlist, it is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getCurrentPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // the service already plays this playlist, so share its state
                        playlist = currentPlaylist;
                        // Every hand-over in this class resets the service's start index to 0 and
                        // switches its auto-play flag off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launch intent wins over restartPending. Both are
                // cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    restartPending = false;
                } else if (restartPending) {
                    playTrackAt(0);
                    restartPending = false;
                }
            }
            // The indicators are read from preferences, so they show correctly even when no
            // playlist has arrived yet.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared file audio_cache.dat, merges this activity's own
     * cache file into it when one may exist, and then starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // With a map loaded under another file name, that file is saved and closed before
            // switching. With a map but no name, the shared file is set with true. With no map at
            // all, it is set with false.
            if (audioCacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                    if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                        audioCacheService.setCurrentFile("audio_cache.dat", true);
                    } else {
                        // switch from the current cache file to the shared one
                        audioCacheService.saveCache(audioCacheService.currentFileName);
                        audioCacheService.closeCache(audioCacheService.currentFileName);
                        audioCacheService.setCurrentFile("audio_cache.dat", false);
                    }
                }
            } else {
                audioCacheService.setCurrentFile("audio_cache.dat", false);
            }
            // The merge is skipped when the service holds a not-found marker for
            // Audio494375_cache.dat, or when that file is already the current one.
            // AudioCacheLoader gets the merge-and-delete flag.
            if (!AudioCacheService.hasNotFoundMarker(audioCacheService, "Audio494375_cache.dat")
                    && !"Audio494375_cache.dat".equals(audioCacheService.currentFileName)) {
                // merge this activity's own cache file into the shared one
                Intent mergeIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.FILENAME", "Audio494375_cache.dat");
                mergeIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(mergeIntent);
            }
            // Brings the playlist's cache states in line with the files now that the service is here.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flags and helper are cleared. audioCacheService itself keeps its reference.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    // blinks the current time while the player is paused
    private PeriodicTask statusBlinker = new PeriodicTask(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the view between visible and hidden, so with PeriodicTask's interval
            // the time blinks. stopStatusBlink leaves the view visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once a second from the service. It posts itself again only
     * while the service reports playing, so a pause or stop ends the chain, and refreshPlayerUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position. The label then shows 0:00
                    // instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner goes into contentAdLayout, the same container onCreate fills.
        AdLoader.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type reported to analytics through the superclass.
        return getString(R.string.Audio494375_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same array that onCreate searches for activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and list, restores the dialog and menu state from the bundle, and then
     * gets a playlist. It is either requested from the manager service or built directly from
     * resources. Binding and receiver registration happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio494375_activity_title);

        // Inflates the player controls in place of the stub. With NO_ID the inflated root keeps
        // the id from its own layout. A failed inflation hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons share this activity as listener, and onClick tells them apart by view id.
        // Missing views are skipped, so layouts without some controls still work.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used later without null checks in several places, so the audio_main
        // layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // Marks the list's size as independent of its adapter's contents, so adapter changes do
        // not resize the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this activity's position by full class name, made of the package, a dot and the
        // array entry. For example, entry "Audio494375" matches
        // com.pelvitix.mclan.elyna.app.Audio494375. The index stays -1 when no entry matches.
        if (activityIndex == -1) {
            // find this activity's position in the list of top-level activities
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean gettingTrackInfo;
        // Restores what onSaveInstanceState wrote, under the same keys. gettingTrackInfo becomes
        // true when the dialog was showing or a track info load was pending, which changes the age
        // passed to loadPlaylist below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status text goes straight back into the title view, so a now-playing line
            // survives recreation before the service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // A spinner that was running before recreation is requested again, and
            // onCreateOptionsMenu applies it when the refresh item exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // A track index in the launch intent is played once the service and playlist are both
        // present.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        restartPending = false;

        // When the manager service is already loading, the playlist will come through its
        // broadcast. Otherwise an expandable playlist is loaded from the saved file, or a fixed
        // one is built here from four parallel resource arrays and shown at once.
        if (!Audio494375_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist file up to a day old is used. While track info is being
                // restored, the limit passed is 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Same id that expandPlaylist uses, so a built playlist and an expanded one carry
                // the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio494375/playlist_928814_408968_494375";
                expander.origin = Playlist.PlaylistExpander.Origin.RESOURCES;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio494375_track_files),
                        resources.getStringArray(R.array.Audio494375_track_titles),
                        resources.getStringArray(R.array.Audio494375_track_descriptions),
                        resources.getStringArray(R.array.Audio494375_track_types));
                // Modes come from preferences, so the built playlist matches the indicators.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // Without saved state the flags are worked out again. With saved state, the restored
            // values above stay.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            // Shows the spinner while the manager is still expanding, as the PLAYLIST_EXPANDED
            // broadcast will stop it.
            if (Audio494375_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.showBanner(this, findViewById(R.id.contentAdLayout));

        // The display rotation at creation is kept in rotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch color yet, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onDestroy() {
        // Stops the metadata loader so its callbacks do not go on posting dialog work after the
        // activity is gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        // A blinker left running would post itself on the main looper for good.
        stopStatusBlink();
        // Dropped here, not in onServiceDisconnected, so the reference lasts through stop and
        // restart.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions. Items the switch handles return true. Others, including the two shuffle items
     * whose handled flag stays false, are passed to the superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // The stop request goes to the service as a started-service intent carrying its stop
            // action, not as a direct method call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The list position is saved before the manager re-expands the playlist. The new list
            // arrives through PLAYLIST_EXPANDED, which stops the spinner started by
            // expandPlaylist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Always only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Set without a toast, as the menu shows the checked mode.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes from the menu need a playlist. Without one, the item goes on to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The service's current track is preferred. Its title goes into the listening_to text,
            // and its URL is appended after a space outside that text. Example: title T and URL U
            // give listening_to(T) + " U". The title is left out when it is empty or equals the
            // no_track text.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is used, through the
                    // same formatting as the context menu share.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // without a current track, share the activity title instead
                if (text.length() == 0) {
                    // The fallback names the activity through its index in the top-level list.
                    text = getString(R.string.listening_to,
                            ActivityNames.getName(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;

        }
        // Handled items return true without asking the superclass.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Attaches the playlist to the list adapter, restores the saved list position and starts a
     * pending track, if any.
     */
    private void refreshAdapter() {
        // Called from onCreate with a built playlist and from the playlist broadcasts with a
        // loaded one. It may run before the service connects, in which case only the list is
        // updated.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context menu
        // listener. Later calls only swap its playlist, which keeps the view's adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioItemAdapter(this, this, this, playlist));

        } else {
            AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState into the same activity-private preferences, so
        // the list reopens near the row that was at its top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Playback can start from here only when both the playlist and the service exist.
        // Otherwise playerConnection does it when the service arrives.
        if (playlist != null && audioService != null) {
            // The requested track starts when the player is stopped or preparing, or is paused on
            // another playlist.
            if (autoPlayTrack >= 0) {
                // opened with a track to play
                boolean isSamePlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
                // Playback starts while the player is stopped or preparing, or paused on another
                // playlist. A track that is already playing is not restarted.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        || audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when the player state kept the track from starting, so the request
                // is used once.
                autoPlayTrack = -1;

            } else if (restartPending) {
                // Unlike the auto-play case, a stopped player is not restarted here: only one that
                // is preparing, or paused on another playlist.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so restartPending needs no reset.
                return;
            }
            restartPending = false;
        }
    }

    /**
     * Selects the position locally, hands the playlist to the service and asks it to play that
     * index. Nothing is sent when the adapter, its playlist or the item at the position is
     * missing, or when the service has not connected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is looked up in the adapter's playlist. Normally that is the same object as
        // playlist, set by refreshAdapter or playerConnection.
        AudioItemAdapter adapter = (AudioItemAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        }
        if (item != null && audioService != null) {
            // The service gets the whole playlist before the play intent, so TRACK_INDEX refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.pelvitix.mclan.elyna.app.extra.TRACK_INDEX", position);

            startService(intent);

            // Cleared so the next setTitleText looks the view up again.
            titleView = null;
            
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // then refreshes the controls. When bound, the controls are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler, the music_controls stub and contentAdLayout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * When a list item is clicked, play the track at that position.
     */
    @Override
    public final void onItemClick(int position) {

        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id holds the row position, for onContextItemSelected to read back. Example: the Download
     * entry for row 3 is added as group 12, id 3. An invalid position gives no menu entries at
     * all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                // Pause and stop are offered only for the track the service is on, in this
                // playlist.
                boolean current = audioService != null && playlist.isSameAs(audioService.getCurrentPlaylist())
                        && playlist.isCurrentIndex(position);
                if (current) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Rewind needs the player for the current track. For other tracks it needs the
                // cache service, which keeps the saved progress.
                if (audioService != null && (current || audioCacheService != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // A cached track's row tap already plays its file: no download is offered.
                if (item.isRemote() && !item.type.isLiveStream()
                        && !(audioCacheService != null && audioCacheService.isItemCached(item.url))) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                // Download state comes from the cache map. Cancel is offered while queued or
                // downloading, and delete once the file is cached.
                if (audioCacheService != null && audioCacheService.cacheMap != null) {
                    CacheItem.CacheItemStatus status = audioCacheService.cacheMap.getStatus(item.url);
                    if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (audioCacheService.isItemCached(item.url)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony. hasTelephony counts a missing
            // TelephonyManager as present.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(REQUEST_SAVE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(REQUEST_SAVE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(REQUEST_SAVE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu. -1 is not such a
        // position, so the item goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Group 6, track info, is handled after the switch. Every other group, including the
            // save and share actions, goes through the switch.
            if (groupId != 6) {
                switch (groupId) {
                    // If settings can be written, the save continues to the storage check.
                    // Otherwise the user is sent to the write-settings screen first, and
                    // onActivityResult resumes the same request code and position.
                    case REQUEST_SAVE_RINGTONE:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(REQUEST_SAVE_RINGTONE, position);
                                return true;
                            }
                            requestWriteSettings(REQUEST_SAVE_RINGTONE, position);
                            return true;
                        }
                        break;
                    case REQUEST_SAVE_NOTIFICATION_SOUND:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(REQUEST_SAVE_NOTIFICATION_SOUND, position);
                                return true;
                            }
                            requestWriteSettings(REQUEST_SAVE_NOTIFICATION_SOUND, position);
                            return true;
                        }
                        break;
                    case REQUEST_SAVE_ALARM_SOUND:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(REQUEST_SAVE_ALARM_SOUND, position);
                                return true;
                            }
                            requestWriteSettings(REQUEST_SAVE_ALARM_SOUND, position);
                            return true;
                        }
                        break;
                    // Shares one row's track. The text comes from buildNowPlayingText, and the
                    // activity name is the fallback when that text is empty.
                    case 4:
                        if (shareTrackEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(position);
                                if (track != null) {
                                    String text = buildNowPlayingText(track);
                                    // Without a playlist or item only a toast is shown. The case
                                    // then breaks and the item still counts as handled below.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            ActivityNames.getName(this, activityIndex)) : text;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    case 11:
                        // download the track and play it when done
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent distinct.
                                // PendingIntents whose intents differ only in extras would
                                // otherwise be matched to one and share its extras.
                                int requestCode = RequestCodes.next();
                                String title = track.title;
                                // Play request for the cache service to fire once the download is
                                // done. It names the track index, playlist id and manager prefix,
                                // plus a PendingIntent that reloads the saved playlist file, so it
                                // can act without this activity.
                                Intent playIntent = new Intent("com.pelvitix.mclan.elyna.app.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.PLAYER_TYPE", 0);
                                playIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.PLAYLIST_ID", playlist.id);
                                playIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio494375_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio494375_PlaylistManager.createLoadIntent(this,
                                        "Audio494375_playlist.json");
                                playIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                // Flags 0 means an existing PendingIntent with the same request
                                // code and intent would be reused.
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                                if (autoplayIntent != null) {
                                    // With the cache service bound, the download is queued by a
                                    // direct call. Otherwise the same request, with the autoplay
                                    // intent as an extra, is sent by startService.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(track.url, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.pelvitix.mclan.elyna.app.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI",
                                                track.url);
                                        downloadIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Downloads without playing, through the service's defaults when bound or an
                    // AUTOPLAY=false intent when not. Local files and live streams are skipped.
                    case 12:
                        // download the track without playing it
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItemWithDefaults(track.url);
                                    return true;
                                }
                                Intent downloadIntent = new Intent(
                                        "com.pelvitix.mclan.elyna.app.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // cancel a queued or running download
                        if (playlist != null && audioCacheService != null) {
                            // The cancel goes to FileDownloader with the URL, the current time and
                            // the cache file name. It is sent only while the map still reports the
                            // item queued or downloading.
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String url = track.url;
                                if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
                                    CacheItem.CacheItemStatus status = audioCacheService.cacheMap.getStatus(url);
                                    if (status == CacheItem.CacheItemStatus.QUEUED
                                            || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                        Intent cancelIntent = new Intent(
                                                "com.pelvitix.mclan.elyna.app.FileDownloader.action.CANCEL",
                                                null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI", url);
                                        cancelIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.TIMESTAMP",
                                                System.currentTimeMillis());
                                        cancelIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.AUDIO_CACHE_FILENAME",
                                                audioCacheService.currentFileName);
                                        audioCacheService.startService(cancelIntent);
                                        return true;
                                    }
                                }
                            }
                        }
                        break;
                    // Same path as a row tap.
                    case 14:
                    case 15:
                        playTrackAt(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop act only if the position is still the service's current track
                    // in this playlist, since the player may have moved on after the menu opened.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getCurrentPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getCurrentPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                            return true;
                        }
                        break;
                    case 18:
                        // rewind the track to its beginning
                        if (audioService != null && playlist != null) {
                            // For the current track the player seeks to 0 and the stored progress
                            // resets. For any other track only the stored progress resets, which
                            // needs the cache service. The list is redrawn so progress indicators
                            // update.
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getCurrentPlaylist())
                                    && playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        // delete the downloaded file
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(track.url);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.pelvitix.mclan.elyna.app.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.FROM_URI", track.url);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    // Unknown groups go to the superclass, the only case in the switch that does
                    // so.
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // The progress dialog's onPrepareDialog starts the load for pendingTrack.
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrack = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // Every case that breaks out of the switch lands here, so the item counts as handled
            // even when its conditions failed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the text shared for a track: its title with artist, album and year, followed by its
     * URL where it has one.
     * 
     * @param item
     *            The item from which we'll get the title and details
     * @return The "listening to" text for the item
     */
    private String buildNowPlayingText(AudioItem item) {
        // The details in brackets join whichever of artist, album and year are present, with
        // commas, and the URL follows after a space. Example: title T, artist A, no album, year Y
        // and URL U give listening_to("T (A, Y) U"). With no title, the URL alone is used, and
        // with neither an empty string goes into the text.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // Here title is never empty, so the URL always follows a space.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;

            } else {
                // without a title, identify the item by its URL
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Handles the control buttons. Each action depends on the service and playlist being present,
     * and without them it does nothing or shows a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {

            // Play hands the playlist over again and starts its current index, or 0 without a
            // playlist. Player type 0 goes with the request.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.pelvitix.mclan.elyna.app.extra.TRACK_INDEX", playlist != null ? playlist
                            .getCurrentIndex() : 0);
                    intent.putExtra("com.pelvitix.mclan.elyna.app.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                return;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                return;

            // When the service is on this playlist it steps the track. Otherwise only the local
            // selection moves, and the list is redrawn to show it.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;

            // Toggles between sequential and shuffle, with a toast naming the new state.
            case R.id.indicator_shuffle:

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                return;

            // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. The
            // toast names the new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode state = getRepeatMode();
                switch (state) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Empty or null messages show nothing. The shared Toast instance is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Unbind from the background audio player service and unregister the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Runs in this order: save an expandable playlist unless the manager is already saving
        // one, stop the sync pass, unbind both services, unregister the receivers, drop cached
        // views and stop the spinner. onStart reverses each of these.
        if (playlistExpandable && !Audio494375_PlaylistManager.isSaving(this)){
            savePlaylist();
        }

        // A sync pass could otherwise keep reading the cache service after it is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // serviceBinding is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // These two are looked up again when next needed, after the layout may have changed.
        titleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }

    /**
     * Bind to the background audio player service and register the receivers.
     */
    @Override
    protected void onStart() {
        // Binds both services and registers the receivers that onStop removed. The UI is refreshed
        // at the end from whatever service reference is still held.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action binds without asking for playback. onServiceConnected then decides what
        // to hand over or play.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.pelvitix.mclan.elyna.app.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.pelvitix.mclan.elyna.app.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Player events. All are ignored by AudioServiceReceiver unless the service is on this
        // playlist.
        if (audioReceiver == null) {
            // player events
            IntentFilter filter = new IntentFilter("com.pelvitix.mclan.elyna.app.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvitix.mclan.elyna.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvitix.mclan.elyna.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvitix.mclan.elyna.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvitix.mclan.elyna.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        // Ringtone results. The receiver only matches the two actions and takes no action on
        // either.
        if (ringtoneReceiver == null) {
            // ringtone events
            IntentFilter filter = new IntentFilter("com.pelvitix.mclan.elyna.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvitix.mclan.elyna.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // Manager results. LOADED and EXPANDED bring a new playlist, NOT_LOADED triggers an
        // expansion, and ERROR can stop the spinner.
        if (playlistReceiver == null) {
            // playlist events
            IntentFilter filter = new IntentFilter(
                    "com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            // cache events: a loaded cache file brings the sync pass
            IntentFilter filter = new IntentFilter("com.pelvitix.mclan.elyna.app.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        
        // Before the service first connects this shows the idle controls, with no track and zero
        // times.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the activity rereads the manager's state. An expanded playlist is
        // expanded again, and a saved one is loaded again if it is less than a day old.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistState state = Audio494375_PlaylistManager.readStatus(this);
            if (state == PlaylistState.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistState.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the list position when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position, plus the playlist's state and index, each time the activity
        // leaves the front.
        savePlaybackState();
        
        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change. onPause clears it again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match those read in onCreate. A pending track is stored so the info load can be
        // restarted after recreation.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved under "StartProgressWhenActionReady", so a spinner that was running is requested
        // again after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each of the sections artist, album, year, station statistics and
        // description is shown with its heading and divider when its text is non-empty, and hidden
        // as a whole otherwise. The title always shows, with a placeholder when empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the track_has_no_title text instead of an empty
                        // line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posting runs the scroll after layout, when the content has its
                            // height. It happens only when a description is shown.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the load for pendingTrack. Live streams fetch
            // station statistics, assets are read through a file descriptor, and anything else is
            // read by URL. Without a pending track the dialog is just removed.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A stream whose URL failed last time, as recorded in lastUrl, skips the
                    // download and shows the dialog without statistics.
                    if (isUrlChanged(track.url)) {
                        // get the station statistics
                        pendingTrack = track;
                        DownloadTask downloadTask = new DownloadTask(new DownloadTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                onMetadataReady(track, metadata);
                            }

                            // The failure path removes the progress dialog and shows a toast. No
                            // info dialog follows.
                            @Override
                            public void onError(String url, int code) {
                                // Only ERROR_NOT_STATISTICS and ERROR_NO_ANSWER record the failing
                                // url in lastUrl; any other code leaves it unchanged.
                                if (code == DownloadTask.ERROR_NOT_STATISTICS
                                        || code == DownloadTask.ERROR_NO_ANSWER) {
                                    lastUrl = url;
                                }
                                // Both are cleared before posting, so a later prepare of the
                                // progress dialog does not start the same load again.
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // The progress dialog is removed before the long toast appears.
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio494375.this, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                        // Stored so cancelling the progress dialog or destroying the activity can
                        // stop it.
                        metadataTask = downloadTask;
                        downloadTask.execute(track.url);
                        return;
                    }
                    onMetadataReady(track, TrackMetadata.empty());
                    return;
                }

                // Kept while the load runs, so a recreation saves it and can start the load again.
                pendingTrack = track;
                FileLoadTask.Listener onTrackInfoLoad = new FileLoadTask.Listener() {
                    @Override
                    public void onTagsLoaded(final String title, final String album, final String artist,
                            final String year) {
                        // Tag results are handled on the handler. A non-empty tag title wins over
                        // the playlist title, and the description always comes from the playlist
                        // item. The statistics section is empty for files.
                        metadataTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Assets are opened through an AssetFileDescriptor rather than a URL. The path is
                // made relative to the playlist's folder.
                if (track.isAsset()) {
                    // the track is in the assets and not in the file system
                    AssetFileLoadTask assetLoadTask = new AssetFileLoadTask(onTrackInfoLoad);
                    metadataTask = assetLoadTask;
                    try {
                        String assetFile = track.url;
                        // After a rotation the load restarts before the playlist is loaded again.
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and file "a.mp3" give "music/a.mp3". A null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;
                        assetLoadTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(track, TrackMetadata.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset tracks are read from their URL by FileLoadTask, with the same
                // listener.
                FileLoadTask metadataLoader = new FileLoadTask(onTrackInfoLoad);
                metadataTask = metadataLoader;
                metadataLoader.execute(track.url);
                return;
            }
            // Posted, so the removal happens after the framework has finished preparing and
            // showing this dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Fills the track info fields from the item and, for streams, from the station statistics.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata trackInfo) {
        // Fills the dialog fields for a live stream. The title gets the station name after a blank
        // line. The statistics text lists online status, current and unique listeners, peak,
        // maximum and bitrate, one per line. Artist, album and year are emptied.
        String shoutcast;
        // The shared empty metadata object is recognized by identity, and then only the item's
        // title and description are shown.
        if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getStationName().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getStationName() : item.title;
            // A non-zero online value selects the online text.
            shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a stream info load from a listener or directly. The dialog swap is posted to the
     * handler, whichever thread made the call.
     */
    private void onMetadataReady(final AudioItem pendingItem, final TrackMetadata trackInfo) {
        // Cleared before posting, so cancelling the progress dialog no longer finds a task to
        // stop.
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(pendingItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isUrlChanged(pendingItem.url);
                }
            });
        }
    }

    /**
     * False for a null URL and for the URL that last failed. Every other URL counts as changed and
     * gets a new statistics request.
     */
    private boolean isUrlChanged(String url) {
        return url != null && !url.equals(lastUrl);
    }

    /**
     * Builds the two managed dialogs. Their contents are filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case DIALOG_TRACK_INFO: {
                // Each creation inflates a new view and replaces trackInfoView, which
                // onPrepareDialog and onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Both OK and cancel clear showingTrackInfo, so a recreation does not show the
                // dialog again.
                return builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling during a load stops the loader and removes the dialog, so the
                        // next request builds it anew. Without a running task, only the dialog's
                        // own cancel happens.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu from audio_list_options_menu. The share and refresh items are
        // kept or removed by the flags, and a deferred spinner is applied once its item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the bar with its icon when enabled, and removed from the
        // menu otherwise.
        if (showShareItem) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while the item exists, so the spinner helpers do nothing on a
        // removed item.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the modes in preferences. Any shuffle mode other
        // than SHUFFLE checks "off".
        MenuItem shuffleMenu = menu
                .findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu
                    .getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem mode = null;
                switch (getShuffleMode()) {
                default:
                    mode = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
                    break;
                case SHUFFLE:
                    mode = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
                    break;
                }
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu
                .findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu
                    .getSubMenu();
            if (repeatSubmenu != null) {
                // ONE_TRACK and ALL_TRACKS map to their own entries, and anything else checks
                // "off".
                Playlist.RepeatMode state = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (state) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMode = repeatSubmenu.findItem(modeId);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A ProgressBar as action view shows the spinner. Without the menu item yet, only
     * refreshAnimating is set, and onCreateOptionsMenu calls this again once the item exists.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            refreshItem.setActionView(new ProgressBar(this));
            refreshAnimating = false;
        } else {
            // start once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Clears both the spinner and a deferred request, so a menu built later does not show it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshAnimating = false;
    }

    /**
     * Continues a pending ringtone request once the user has returned from the write settings
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. The grant is read again through canWriteSettings
        // rather than from resultCode.
        if (requestCode == REQUEST_ENABLE_WRITE_SETTINGS_FOR_RINGTONE) {

            if (canWriteSettings()) {
                // Resumes the save stored by requestWriteSettings. setRingtoneWithPermission
                // clears the pending pair itself unless it has to ask for storage permission.
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                // remove the pending request
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // Other request codes go to the superclass unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answers the storage permission request made by setRingtoneWithPermission, whose request code
     * is one of the three save codes. A grant saves the pending position as the matching type, and
     * the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE_RINGTONE:
            case REQUEST_SAVE_NOTIFICATION_SOUND:
            case REQUEST_SAVE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Maps the request code to a RingtoneManager type. Example:
                    // REQUEST_SAVE_ALARM_SOUND becomes TYPE_ALARM.
                    int type = RingtoneManager.TYPE_RINGTONE;
                    switch (requestCode) {
                        case REQUEST_SAVE_RINGTONE:
                            type = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case REQUEST_SAVE_NOTIFICATION_SOUND:
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case REQUEST_SAVE_ALARM_SOUND:
                            type = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    // pendingPosition holds the list position saved by
                    // setRingtoneWithPermission.
                    setRingtone(pendingPosition, type);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // remove the pending request
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Saves the request, then checks external storage permission. If it is missing, a rationale
     * dialog or a direct request follows, and onRequestPermissionsResult carries on. If it is
     * granted, the sound is set at once and the pending pair cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses pendingRequestCode, which the dialog leaves
                                // unchanged, so the answer maps back to the same type.
                                ActivityCompat.requestPermissions(Audio494375.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                // Refusing the rationale drops the request, as does cancelling the
                                // dialog.
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            // Without a rationale to show, the system request goes out at once with the same code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Permission is already granted here, so the save runs right away.
        switch (requestCode) {
            case REQUEST_SAVE_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SAVE_NOTIFICATION_SOUND:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SAVE_ALARM_SOUND:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the user to allow writing system settings. On OK it opens the system screen for this
     * package, with the answer coming back in onActivityResult. On cancel or dismissal it drops
     * the pending request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelvitix.mclan.elyna.app"));
                        // The result arrives in onActivityResult under
                        // REQUEST_ENABLE_WRITE_SETTINGS_FOR_RINGTONE.
                        startActivityForResult(intent, REQUEST_ENABLE_WRITE_SETTINGS_FOR_RINGTONE);
                        return;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument. Back or
        // touching outside goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).show();
    }

    /**
     * Checks in this order, with a toast for each failure: external storage mounted, a playlist, a
     * valid item, not a live stream, and telephony for the ringtone type. It then starts
     * SetRingtoneService with the item, the folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder goes with the item so the service can find asset tracks stored
                    // under the playlist folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelvitix.mclan.elyna.app.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelvitix.mclan.elyna.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelvitix.mclan.elyna.app.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }
    
    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        // -1 means no light swatch color, so the controls keep their background. The dark color
        // goes on to applyToolbarTheme either way.
        if (lightColor != -1) {
            toolbarColor = lightColor;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(darkColor);
    }
    
    private void applyToolbarTheme(int darkColor) {
        // -1 takes the text color of the toolbar_theme style. Without that style controlColor
        // keeps its value. The indicator color is then the theme's secondary text color derived
        // from controlColor, or controlColor itself.
        if (darkColor == -1) {
            int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (style != 0) {
                darkColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, style));
                controlColor = darkColor;
            }
        } else {
            controlColor = darkColor;
        }
        indicatorColor = controlColor;
        int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (style != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, style),
                    controlColor);
        }

        // Buttons and times get controlColor. Shuffle and repeat get the dimmer indicatorColor
        // here, and the indicator updates tint the active mode with controlColor.
        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the files on storage and the
     * player's state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio494375 activity;

        @Override
        protected final Object doInBackground(Object[] data) {
            Playlist currentPlaylist = activity.playlist;
            boolean change = false;
            // With no playlist or no cache service, the pass changes nothing and returns false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read-only storage also counts, as only the presence of the cached file is
                // checked.
                String storageState = Environment.getExternalStorageState();
                boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Wi-Fi state decides whether queued downloads are restarted below.
                boolean wifi = NetworkUtils.isWifiConnected();

                // With the player present, file checks are combined with player state. The else
                // branch below does only the file checks.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService
                            .getCurrentPlaylist());
                    AudioItem playerItem;
                    // When the player is on another playlist, AudioItem.none() stands in, so no
                    // row counts as the player's track.
                    if (samePlaylist) {
                        playerItem = activity.audioService.getCurrentItem();
                    } else {
                        playerItem = AudioItem.none();
                    }
                    int count = activity.playlist.size();
                    // The cancellation check on each item lets startCacheSync and onStop stop the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            // Tracks are matched by normalized URL, ignoring case. Example: two
                            // URLs differing only in letter case count as the same track.
                            boolean sameTrack = playerItem != null
                                    && item.url != null
                                    && playerItem.url != null
                                    && AudioItem.normalizeUrl(item.url)
                                            .equalsIgnoreCase(AudioItem.normalizeUrl(playerItem.url));
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned item whose file is missing or unreadable loses its pin.
                                // A downloaded, unpinned item becomes pinned when its file exists,
                                // and is reset to NONE otherwise. Example: DOWNLOADED with the
                                // file present is pinned and marks a change.
                                if (cacheItem.pinned) {
                                    if (!(mounted && activity.isCachedFileAvailable(cacheItem.key))) {
                                        // the file is gone, so it can no longer be pinned
                                        activity.audioCacheService.setItemPinned(url, false);
                                        change = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (mounted && activity.isCachedFileAvailable(cacheItem.key)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        // the file is gone, so mark it none
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                    change = true;
                                }
                                CacheItem.CacheItemStatus cacheStatus = cacheItem.status;
                                // Queued items are started again while Wi-Fi is up, for remote
                                // non-stream tracks only. Items marked playing or streaming that
                                // are not the player's current track are set to STOPPED.
                                if (wifi && cacheStatus == CacheItem.CacheItemStatus.QUEUED) {
                                    // a queued download can start now that we have wifi
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItemWithDefaults(item.url);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheItemStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheItemStatus.STREAMING)
                                        && (!samePlaylist || !sameTrack)) {
                                    // marked as playing, but it is not the player's current track
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheItemStatus.STOPPED);
                                    change = true;
                                }
                            }
                            // The player's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state. This runs whether or not the cache already
                            // had an entry for its URL.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    change = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheItemStatus.PAUSED);
                                    change = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the file checks run, so playing states stay as
                    // stored.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(mounted && activity.isCachedFileAvailable(cacheItem.key))) {
                                        // the file is gone, so it can no longer be pinned
                                        activity.audioCacheService.setItemPinned(url, false);
                                        change = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (mounted && activity.isCachedFileAvailable(cacheItem.key)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        // the file is gone, so mark it none
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                    change = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any status or pin was changed, which onPostExecute uses to redraw.
            return change;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            Boolean update = (Boolean) value;
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs the sync pass again, cancelling one still under way. It is started when the cache service
     * connects, when it has loaded a cache file and when a playlist arrives, as the shared cache map
     * and the list load in either order.
     */
    private void startCacheSync() {
        // cancel(true) asks the old task to stop. Its loop checks isCancelled per item, and a
        // cancelled task skips onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * A null or empty key counts as missing. Otherwise the file at the service's path for that key
     * must exist.
     */
    private boolean isCachedFileAvailable(String key) {
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getItemPath(key)).exists();
    }

    /**
     * True when the service's playlist matches this activity's, whether or not audio is playing.
     * The controls and broadcasts are gated on it.
     */
    boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    /**
     * Before Android M no permission is needed to write settings, so this is then always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device with no phone type, typically Wi-Fi only, cannot take a ringtone. A missing
     * TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * statusText is updated even without a view, and it is saved and restored with the instance
     * state.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Like setTitleText and setTotalTimeText, this looks the view up once and then reuses it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes both bar and label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Updates the seek bar, times, title and buttons from the player's state.
     */
    private void refreshPlayerUi() {
        // Always looks the seek bar up anew, because onStop clears it. Without a seek bar in the
        // layout, nothing is updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls come alive only when the service is on this playlist. Otherwise the
            // idle state below shows no track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the status only when there is none, it is the
                    // no_track text, or the title view is not cached. A now-playing text from a
                    // broadcast is kept otherwise.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getTrackTitle());
                    }
                    // -1 from the service means no position yet, shown as 0 and 0:00.
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second updater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service is on this playlist. The time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Play or pause is shown from the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: disabled bar, zero times, the no_track title, no blinking, and a list
            // redraw so no row looks active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopStatusBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startStatusBlink() {
        if (statusBlinker != null) {
            // The running flag keeps a second call from starting another chain of ticks.
            if (!statusBlinker.running) {
                statusBlinker.handler.postDelayed(statusBlinker.runnable, statusBlinker.intervalMillis);
                statusBlinker.running = true;
            }
        }
    }

    private void stopStatusBlink() {
        // Stopping needs the current-time view, which is left visible so a stop during a hidden
        // tick does not leave it hidden.
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.handler.removeCallbacks(statusBlinker.runnable);
            statusBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void expandPlaylist() {
        // initialize this activity's playlist manager
        Intent expandIntent = new Intent("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio494375_PlaylistManager.class);

        // The manager receives an empty playlist with the same id and the current modes through
        // its static slot. It then fills it from the four resource arrays named in the extras and
        // saves it to Audio494375_playlist.json. The result comes back as PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio494375/playlist_928814_408968_494375";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio494375_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio494375_track_files);
        expandIntent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio494375_track_titles);
        expandIntent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio494375_track_descriptions);
        expandIntent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio494375_track_types);
        expandIntent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.FILENAME", "Audio494375_playlist.json");
        expandIntent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows the spinner, or defers it until the menu exists.
        updateRefreshItem();
    }

    /**
     * Hands the playlist to the manager through its static slot before the SAVE intent, which
     * names the target file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.action.SAVE", null,
                this, Audio494375_PlaylistManager.class);
        saveIntent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.FILENAME", "Audio494375_playlist.json");
        Audio494375_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(long age) {
        // "age" is how long ago the file may have been saved to still be used
        Intent loadPlaylistIntent = new Intent("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.action.LOAD",
                null, this, Audio494375_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.FILENAME",
                "Audio494375_playlist.json");
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        loadPlaylistIntent.putExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(loadPlaylistIntent);
    }

    /**
     * Hands the newly loaded playlist to the player, keeping the player's current track selected.
     */
    private void synchronizePlaylists(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing is handed over. When the service has no
        // playlist, the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getCurrentPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureLoaded();
                Playlist oldPlaylist = playlist;
                boolean same = true;
                // The old local playlist counts as the same as the service's when it is the same
                // object or all ten fields compare equal.
                if (oldPlaylist != currentPlaylist) {
                    if (oldPlaylist != null) {
                        if (!ObjectUtils.equal(currentPlaylist.name, oldPlaylist.name)
                                || !ObjectUtils.equal(currentPlaylist.id, oldPlaylist.id)
                                || !ObjectUtils.equal(currentPlaylist.description, oldPlaylist.description)
                                || !ObjectUtils.equal(currentPlaylist.folder, oldPlaylist.folder)
                                || !ObjectUtils.equal(currentPlaylist.shuffleMode, oldPlaylist.shuffleMode)
                                || !ObjectUtils.equal(currentPlaylist.expandMode, oldPlaylist.expandMode)
                                || !ObjectUtils.equal(currentPlaylist.repeatMode, oldPlaylist.repeatMode)
                                || !ObjectUtils.equal(currentPlaylist.source, oldPlaylist.source)
                                || !ObjectUtils.equal(currentPlaylist.items, oldPlaylist.items)
                                || !ObjectUtils.equal(currentPlaylist.shuffledItems, oldPlaylist.shuffledItems)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // When they differ and the service plays another playlist entirely, the
                    // service is left alone and keeps its own.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's index is the first guess for the new list's selection.
                    int index = currentPlaylist.getCurrentIndex();
                    // The labelled blocks choose which index to select in the new list. The
                    // player's index is kept when the new list holds the player's current item
                    // there. Otherwise the item is searched for by equals, then by URL ignoring
                    // case. -1 means no match. For example, if the player is on a track that sits
                    // at position 5 in the new list, index becomes 5.
                    findIndex: {
                        if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                findItem: {
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break findItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                // After the equals search fails, the URL search runs. -1 remains
                                // when neither matches.
                                if (index == -1) {
                                    // fall back to matching the URL
                                    String url = currentItem.url;
                                    if (newPlaylist.items != null && url != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (url.equalsIgnoreCase(newPlaylist.items.get(index).url)) {
                                                break findIndex;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's own selection as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's playback state, so the list shows the right
                // state for its current row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to both playlists, saves it under "PLAYLIST_MODE" and shows an optional
     * toast. When shuffling, the local list is shuffled first and its order is then offered to the
     * service's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode state, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = state;
            if (state == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getCurrentPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = state;
            if (state == Playlist.ShuffleMode.SHUFFLE) {
                // Example: both lists hold 10 tracks, so the service gets a copy of the local
                // order and both agree. With 8 against 10, the service's list shuffles on its own.
                // An empty service list also takes the copy.
                boolean keepSeed = false;
                if (playlist != null && playlist.shuffledItems != null) {
                    // if the lists have the same number of tracks, they can share the shuffle
                    if (playerPlaylist.items == null || playerPlaylist.items.size() == 0
                            || playlist.shuffledItems.size() == playerPlaylist.items.size()) {
                        playerPlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        keepSeed = true;
                    }
                }
                if (!keepSeed) {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(state);
        // commit writes to disk before returning, so getShuffleMode reads the new mode at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", state.name());
                prefsEditor.commit();
            }
        }
        // Only the button path passes a toast. Menu and mode changes pass null.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode state) {
        ImageButton image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (state) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current icon and tints it as active. Every other mode resets
                // the icon and uses the dimmer tint.
                case SHUFFLE:
                    image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode state, String toast) {
        // The service is told first, then the local playlist, then preferences under
        // "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(state);
        }
        if (playlist != null) {
            playlist.repeatMode = state;
        }
        updateRepeatIndicator(state);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", state.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode state) {
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (state) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the plain icon,
                // tinted as active.
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode state = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Preferences win, with OFF as default. The playlist and service are asked only if no
            // preferences object comes back. valueOf throws for a stored name that matches no
            // mode.
            state = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (state == null) {
            if (playlist != null) {
                state = playlist.repeatMode;
            } else if (audioService != null) {
                state = audioService.getRepeatMode();
            } else {
                state = Playlist.RepeatMode.OFF;
            }
        }
        return state;
    }

    /**
     * Same rule as getRepeatMode, for the "PLAYLIST_MODE" key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode state = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            state = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (state == null) {
            if (playlist != null) {
                state = playlist.shuffleMode;
            } else if (audioService != null) {
                state = audioService.getShuffleMode();
            } else {
                state = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return state;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's state and index
     * when there is one. These go in getPreferences, separate from the modes file in getPrefs.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Named file holding the shuffle and repeat modes, apart from the activity-private preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelvitix.mclan.elyna.app.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service is on this playlist. Otherwise
        // play shows.
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
        int typeId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            // Only the three RingtoneManager types used in this class are accepted. Any other
            // value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // neither result needs any handling here
            if ("com.pelvitix.mclan.elyna.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelvitix.mclan.elyna.app.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Each LOADED broadcast from the cache service starts a new sync pass, cancelling any that is
     * running.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // registered for the cache service's LOADED broadcast only
            startCacheSync();
        }
    }

    /**
     * Reacts to the manager service. LOADED and EXPANDED adopt the playlist in its static slot
     * with the modes from preferences, NOT_LOADED starts an expansion, and ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced. True when the service has no
                // playlist, or plays one equal to the old local list.
                boolean playerWasRestarted = audioService != null
                        && (audioService.getCurrentPlaylist() == null
                        || audioService.getCurrentPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio494375_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes from preferences override those stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // synchronizePlaylists runs before the adapter refresh, so the selection taken
                    // from the player is in place when the list is drawn and a pending track is
                    // started.
                    synchronizePlaylists(playlist);
                    refreshAdapter();
                    startCacheSync();
                    updateModeIndicators();

                    // The loaded playlist, now carrying the current modes, is handed back to the
                    // manager to save.
                    savePlaylist();
                    // A service with no playlist, or playing the old list, gets the new one, even
                    // when synchronizePlaylists kept the old one.
                    if (playerWasRestarted) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                    }
                }
            } else if ("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is built afresh from resources.
                expandPlaylist();
            } else if ("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as for a load, except that the manager already saved the result, so
                // no save follows here.
                boolean playerWasRestarted = audioService != null
                        && (audioService.getCurrentPlaylist() == null
                        || audioService.getCurrentPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio494375_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylists(playlist);
                    refreshAdapter();
                    startCacheSync();
                    updateModeIndicators();

                    if (playerWasRestarted) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when no playlist came, so the spinner does not hang.
                stopRefreshAnimation();
            } else if ("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do once saved
            } else if ("com.pelvitix.mclan.elyna.app.Audio494375.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent
                        .getStringExtra("com.pelvitix.mclan.elyna.app.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws for an unknown status name, and only ERROR_EXPANDING has an
                    // effect.
                    PlaylistState status = PlaylistState
                            .valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the player controls when the audio service reports a change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Broadcasts are ignored while the service plays another playlist, so its events do
            // not change this activity's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pelvitix.mclan.elyna.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateId = intent
                        .getStringExtra("com.pelvitix.mclan.elyna.app.extra.STATE");
                intent.getIntExtra("com.pelvitix.mclan.elyna.app.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant, as valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateId);
                switch (state) {
                    // Preparing shows the pause button and a reset time before audio starts, and
                    // stops any blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // refreshPlayerUi restarts the once-a-second updater and reads the new
                    // duration.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    // Pause shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the active row shows its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelvitix.mclan.elyna.app.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast and 0 is the default. The seek bar must
                // already have been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelvitix.mclan.elyna.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.pelvitix.mclan.elyna.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. After a stop, a text that replaces a
                // shown title is blanked instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // when stopped after a track is played, show a blank now playing
                        title = "";
                    }
                }
                setTitleText(title);
            } else if ("com.pelvitix.mclan.elyna.app.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do for a track change
            } else if ("com.pelvitix.mclan.elyna.app.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title line.
                String error = intent.getStringExtra("com.pelvitix.mclan.elyna.app.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

}
