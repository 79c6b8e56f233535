/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and lets each track be shared, downloaded, set as a ringtone, notification or alarm
 * sound, or opened in a track-info dialog. The list is built from four parallel string-array
 * resources, or, when Playlist.isExpandable says so, by a playlist manager service that loads,
 * expands and saves it as JSON and reports back through local broadcasts. onStart binds the player
 * and cache services and registers three receivers; onStop saves, unbinds and unregisters them
 * again. The playlist field is the shared state: it is handed to the player service, drawn by
 * PlaylistAdapter and checked against the download cache on a background task, while broadcasts
 * from the player keep the seek bar, title and buttons in step.
 */
package com.cynelia.mauliddibamp3offline;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio546855 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour from the latest toolbar swatch, applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It survives
     * recreation through the "StatusText" key and is compared with the no_track string to decide
     * whether the title may be replaced.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection; null before the first connection and again after
     * onDestroy, so every playback path checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Bound download cache; null outside a start/stop cycle. The context menu and the sync task
     * fall back to plain service intents, or skip cache work, when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast hub used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one cache sync runs at a time: startPlaylistCacheSync starts one only while this is
     * null, and only onStop cancels and clears it, so one sync runs per start/stop cycle.
     */
    private PlaylistCacheSyncTask playlistCacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved and restored so a rotated dialog reopens at
     * the same spot; reset to 0 for each fresh fetch.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog. Each fetch listener fills these before showDialog(2),
     * onPrepareDialog reads them, and all are carried across recreation by their "TrackInfo..."
     * keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null means the progress dialog 3 is active; onCreate
     * treats a restored value as a fetch in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live stream whose last metadata fetch came back null or empty. isNewBadStreamUri compares
     * against it so the same failing stream is not queried again; it is saved under
     * "LastBad7Html".
     */
    volatile String lastBadStreamUri;
    /**
     * Whether the list comes from the playlist manager (load, expand, save) rather than straight
     * from the resource arrays; decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter update plays track 0; cleared once acted
     * on.
     */
    private boolean playFirstTrackPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null while the menu is not built or the item was
     * removed; the refresh spinner is drawn into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it as soon as the item is found.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button and
     * cancel, and saved so onCreate picks a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist. It may be replaced by the service's own instance in
     * playerConnection, or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private AudioCacheTask loaderTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the default id; the share paths use its name when no track text
     * is available.
     */
    int radioStationId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of a sound assignment waiting on a
     * permission; -1 when none is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index for the pending sound assignment; -1 when none. Both fields are reset together
     * on every denial, cancel or completion.
     */
    private int pendingTrackIndex = -1;
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the last one instead of queueing
     * another.
     */
    private Toast toast = null;
    /**
     * Starting value for both colours until applyToolbarColors replaces them from the toolbar
     * theme or swatch.
     */
    private int highlightColor = -536870913;
    private int normalColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set just before
     * bindService so onStart does not bind twice while the connection is still pending. onStop
     * unbinds when either is true and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the per-track context menu entries; each one gates both adding the entry and
     * acting on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Puts the share item on the action bar with an icon; when false the item is removed from the
     * menu.
     */
    private boolean shareInActionBar = true;
    /**
     * Visibility the next blink tick will apply to the current-time label; flipped on every tick.
     */
    private boolean blinkShowing = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; used to
     * show or close dialogs after a fetch finishes.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is played
     * once, when both the playlist and the player service exist, then reset so a rebind does not
     * replay it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to the player service. On connect it either adopts the service's playlist or
     * hands its own to the service, then carries out any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder ibinder) {
            // The binder carries a reference to the service object itself, so the activity calls
            // AudioService methods directly rather than through intents alone.
            audioService = ((AudioService) ((ServiceBinder) ibinder).serviceReference.get());
            serviceBound = true;

            // Redraws seek bar, times, title and buttons now that the service state can be read.
            refreshPlayerUi();
            // A paused track of this playlist makes the current time blink, as the Paused
            // broadcast would.
            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.State.Paused)) {
                startTitleBlink();
            }

            // If the service already plays an equal playlist, the activity switches to the
            // service's instance so both sides see the same current index and order; if the
            // service has none, it gets the activity's. A different non-empty playlist in the
            // service is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        // Cleared before any explicit play so that adopting or handing over the
                        // playlist does not carry old retry or play-when-ready state forward.
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }

                // The launch intent's index wins over playFirstTrackPending; both flags are
                // cleared so a later reconnection does not start the track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    // Plays from the first entry when a first-track start was requested.
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }

            // The shuffle and repeat icons read their settings, which may fall back to the
            // service's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache. On connect it points the service at this app's cache file,
     * merges a per-activity cache file if one exists, and starts the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder ibinder) {
            // Same binder pattern as the player: the service object itself is taken from the
            // binder.
            audioCacheService = ((AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get());
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;
            // Switch the cache service to "audio_cache.dat". With another file already loaded,
            // that cache is stored and written to its file before switching; with a cache but no
            // usable file name it switches with true; with no cache at all it switches with false.
            // Nothing happens when the file is already current.
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                if (cacheService.currentCache != null) {
                    if (!filename.equals(cacheService.currentFilename)) {
                        if ((cacheService.currentFilename != null) && (cacheService.currentFilename.length() > 0)) {
                            AudioCacheService.putCache(cacheService.currentFilename, cacheService.currentCache);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.switchToFile(filename, false);
                        } else {
                            cacheService.switchToFile(filename, true);
                        }
                    }
                } else {
                    cacheService.switchToFile(filename, false);
                }
            }
            // Re-read the field, since the block above may have switched the service's file.
            cacheService = audioCacheService;
            String path = "Audio546855_cache.dat";
            // Only merged when the per-activity file is not reported missing and is not already
            // the active file.
            if ((path.length() > 0) && (!AudioCacheService.isNotFound(cacheService, path)) && (!path.equals(cacheService.currentFilename))) {
                // Merge the activity's legacy cache file into the shared cache
                Intent legacyIntent = new Intent(cacheService, AudioCacheLoader.class);
                // The loader merges that file into the active cache and deletes it afterwards.
                legacyIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME", path);
                legacyIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.MERGE_AND_DELETE", true);
                cacheService.startService(legacyIntent);
            }
            // The sync needs both the playlist and the cache service, so it can first start here.
            startPlaylistCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Cleared on disconnect so later code does not treat the cache as usable.
            cacheServiceBound = false;
            loaderTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the label if it was hidden and hides it if shown; with no time view
            // there is nothing to blink and the state stays put.
            if (currentTimeView != null) {
                if (blinkShowing) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkShowing = !blinkShowing;
            }
        }
    });

    /**
     * Polls the service once a second while playing and moves the seek bar and current time; -1
     * from getCurrentPosition is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted only while playing, so the loop ends by itself on pause or
                        // stop; refreshPlayerUi and the Playing broadcast start it again.
                        seekBar.postDelayed(Audio546855.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view and toolbar, so views looked up below already
        // exist.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        super.setToolbarTitle(R.string.Audio546855_activity_title);
        // The controls live in a ViewStub; NO_ID lets the inflated layout keep its own id, and the
        // stub is hidden if inflation yields nothing.
        ViewStub controlsStub = super.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseVisibility toggles them often;
        // the other buttons are only wired to onClick.
        if (this.playButton == null) this.playButton = super.findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) this.pauseButton = super.findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        ImageButton button;
        button = super.findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = super.findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = super.findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = super.findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);
        // Fixed size tells the RecyclerView that content changes never alter its own bounds, so it
        // skips relayout on adapter updates.
        this.recyclerView = super.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Fills in the station id used by the share fallback text.
        if (this.radioStationId == -1) this.radioStationId = StationNameResolver.getDefaultId(this);
        boolean gettingTrackInfo;
        // Restore state written by onSaveInstanceState; the key strings must match on both sides.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch interrupted by recreation counts as getting track info, so the playlist load
            // below asks for max age 0.
            if (this.pendingTrackInfoItem != null) gettingTrackInfo = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Put the last status text back into the title view before any service state arrives.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Refresh flags are restored so the menu built later can show the spinner and the
            // refresh item.
            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // An absent extra yields -1, meaning no autoplay.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstTrackPending = false;

        // While the manager is busy loading, this activity waits for its broadcast instead of
        // starting another load or building the list itself.
        if (!Audio546855_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally the saved playlist is accepted up to one day (DAY_IN_MILLIS) old. While
                // the track-info dialog is showing or being fetched, a max age of 0 is passed.
                loadPlaylistFromFile(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist right away from four parallel arrays; entry i of each array
                // describes track i.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio546855/playlist_989130_856181_546855";
                builder.state = Playlist.Builder.State.LOADING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio546855_track_files);
                String[] titles = resources.getStringArray(R.array.Audio546855_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio546855_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio546855_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.LOADING;
                // The labelled block lets a cancelled build leave early without reaching the
                // timestamp and LOADED state.
                load:
                {
                    // All four arrays must have the same length. For example 12 files with 11
                    // titles leaves items null, yet the playlist is still marked LOADED with a
                    // timestamp.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (int index = 0; index < length; index++) {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break load;
                            }
                            // Enum valueOf throws IllegalArgumentException when a type string
                            // names no AudioItem.Type constant.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[index]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[index];
                            itemBuilder.title = titles[index];
                            itemBuilder.description = descriptions[index];
                            itemBuilder.type = type;
                            builder.items.add(itemBuilder.build());
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.LOADED;
                }
                // Shuffle and repeat come from the saved settings, and the id is the class name,
                // as in expandPlaylistFromResources.
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.id = getClass().getName();
                playlist = builder.build();
                // Attaches the list and carries out any autoplay that can already run.
                updatePlaylistAdapter();
            }
        } else {
            // Without saved state, recompute the flags that a recreated instance would have
            // restored.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }

            // An expand already in progress shows the spinner, and the EXPANDED broadcast stops
            // it.
            if (Audio546855_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 asks applyToolbarColors to take its colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch is in progress, so onCreate reads null otherwise.
        if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadStreamUri);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        // Refresh and playlist flags, read back by onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the system write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted, the stored sound
        // assignment resumes; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    setTrackSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Stream mode is re-read on every start so a changed preference takes effect.
        this.streamMode = PodcastPreferences.getStreamMode(this);
        // Bind the player only when not bound and no bind is in flight; the START action and
        // player type 0 go with the binding intent.
        if (!this.serviceBound) {
            if (!this.serviceBinding) {
                this.serviceBinding = true;
                Intent playerIntent = new Intent("com.cynelia.mauliddibamp3offline.audio.action.START", null, this, AudioService.class);
                playerIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.PLAYER_TYPE", 0);
                bindService(playerIntent, this.playerConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start because onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so the pair stays balanced.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynelia.mauliddibamp3offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cynelia.mauliddibamp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cynelia.mauliddibamp3offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cynelia.mauliddibamp3offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cynelia.mauliddibamp3offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynelia.mauliddibamp3offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cynelia.mauliddibamp3offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }
        // Redraws the controls from whatever service state is already known.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist on the way out unless the manager is already saving.
        if ((playlistExpandable) && (!Audio546855_PlaylistManager.isSaving(this))) savePlaylistToFile();

        // Stop the background cache sync; the next start runs a new one.
        if (playlistCacheSyncTask != null) {
            playlistCacheSyncTask.cancel(true);
            playlistCacheSyncTask = null;
        }

        // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
        // guard.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // Balanced with the unconditional bind in onStart.
        unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        this.audioCacheService = null;

        // Receivers are removed on stop so broadcasts do not touch a hidden screen.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these views makes setTrackTitle and refreshPlayerUi look them up again after
        // restart.
        this.trackTitleView = null;
        this.seekBar = null;

        // The spinner is tied to the menu; onCreateOptionsMenu restarts it only if
        // refreshProgressPending is set again.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its listener does not try to show dialogs for a
        // destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInActionBar the share item always shows on the bar with an icon; otherwise it
        // is taken out of the menu.
        if (this.shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is started here.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressPending) startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle and repeat submenus tick the entry that matches the saved settings each time
        // the menu opens; for example a saved "ALL_TRACKS" repeat mode ticks repeat_mode_all.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleModeSetting = getShuffleModeSetting();
                MenuItem checkedItem = subMenu.findItem((shuffleModeSetting == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatModeSetting = getRepeatModeSetting();
                int repeatModeID = R.id.repeat_mode_off;
                switch (repeatModeSetting) {
                    case ONE_TRACK:
                        repeatModeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(repeatModeID);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled=false hands the item on to the base class at the end.
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text comes from the prepared service: "listening to" plus the now-playing text
            // unless it is empty or the no_track string, then the item uri if it can be shared.
            // Without a prepared service the playlist's current item is used, and the station name
            // fills in when nothing else gives text.
            case R.id.share:
                String playingMessage = "";
                if ((this.audioService != null) && (this.audioService.isPrepared())) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        playingMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentAudioSourceItem = this.audioService.getCurrentItem();
                    if ((currentAudioSourceItem != null) && (currentAudioSourceItem.hasShareableUri())) {
                        if (playingMessage.length() > 0) playingMessage = playingMessage + " ";
                        playingMessage = playingMessage + currentAudioSourceItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    playingMessage = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (playingMessage.length() == 0) {
                    playingMessage = getString(R.string.listening_to, StationNameResolver.getName(this, this.radioStationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingMessage);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // The list position is saved first, then the playlist is rebuilt from resources by the
            // manager, which reports back with PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat entries need a playlist; without one they go to the base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    applyRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // The shuffle entries apply the mode but still leave handled false, so the base class
            // sees them too.
            case R.id.shuffle_mode_off:
                applyShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                handled = false;
                break;
            default:
                handled = false;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return (handled);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;

        switch (id) {
            // Dialog 2 shows track info; dialog 3 is the indeterminate progress shown while info
            // is fetched.
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                d = trackInfoDialogBuilder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also stops the fetch. removeDialog
                        // discards it, so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                d = progressDialog;
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills the track-info dialog on every showing; each of artist, album, year,
                // stream status and description is hidden with its heading and divider when empty.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView nameText = trackInfoView.findViewById(R.id.title_text);
                    if (nameText != null) {
                        String nameString = "";
                        // An empty title still shows the track_has_no_title text.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            nameString = trackInfoTitle;
                        } else {
                            nameString = getString(R.string.track_has_no_title);
                        }
                        nameText.setText(nameString);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView contentView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentView != null) contentView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    contentView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentView != null) contentView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    contentView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentView != null) contentView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentView != null) contentView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    contentView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);

                            // Posted so the saved scroll offset is applied after the new text has
                            // been laid out; it only runs when a description is present.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentView != null) contentView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Preparing the progress dialog starts the fetch for pendingTrackInfoItem. Live
                // streams are queried for stream metadata, asset tracks read their tags locally,
                // and anything else is read from its uri.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose last query failed is shown at once with empty metadata,
                        // without a new network request.
                        if (isNewBadStreamUri(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            ShoutcastMetadataTask.Listener listener = new ShoutcastMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata trackMetadata) {
                                    // A null or empty answer marks this stream as failing for
                                    // later requests.
                                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                                        lastBadStreamUri = audioItem.uri;
                                    }
                                    showShoutcastInfo(audioItem, trackMetadata);
                                }
                            };
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(listener);
                            trackInfoTask = shoutcastTask;
                            // Returns so the progress dialog stays open until the listener fires.
                            shoutcastTask.execute(audioItem.uri);
                            return;
                        }
                        showShoutcastInfo(audioItem, TrackMetadata.empty());
                        return;
                    }
                    pendingTrackInfoItem = audioItem;
                    // The common listener for asset and uri fetches: it closes the progress
                    // dialog, fills the dialog fields and opens dialog 2.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            // The track's own title stands in when the file has no title tag.
                            trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            // Tag-based info has no stream block, so that section is hidden.
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist.folder;
                            // Asset paths are relative to the playlist folder; for example folder
                            // "music" and uri "a.mp3" open "music/a.mp3", while an empty or null
                            // folder opens "a.mp3".
                            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillShoutcastInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                    this.trackInfoTask = urlTask;
                    urlTask.execute(audioItem.uri);
                    return;
                }

                // With no item to fetch, the progress dialog is closed; the removal is posted so
                // it happens after this prepare call returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio546855.this.removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Builds the share text for a track. For example title "Song", artist "A", year "2000" and no
     * album gives "Song (A, 2000)"; album "B" alone gives "Song (B)". A shareable uri is appended
     * after a space, a track with no title uses its uri, and the result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear) details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in listening_to, even when the track yields no text.
        return getString(R.string.listening_to, text);
    }

    /**
     * requestCode 1, 2 and 3 become the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM. The pending fields let the permission callback find the track again.
     */
    private void setTrackSoundWithPermission(int requestCode, int trackIndex) {
        // Stored first so the permission result callback, or the dialog's buttons, can find the
        // request again.
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission, either explain first and ask on OK, or ask straight away.
        // The answer comes back in onRequestPermissionsResult under the same request code 1 to 3.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio546855.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission present: map the code to the RingtoneManager type, start the assignment and
        // clear the pending request.
        switch (requestCode) {
            case 1:
                setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    private void loadPlaylistFromFile(long maxAgeMillis) {
        // Asks the manager to read the saved JSON playlist; the answer arrives as PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent("com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.action.LOAD", null,
                this, Audio546855_PlaylistManager.class);
        intent.putExtra("com.cynelia.mauliddibamp3offline.PlaylistManager.extra.FILENAME", "Audio546855_playlist.json");
        // The caller chooses the maximum age of the saved playlist it will accept.
        intent.putExtra("com.cynelia.mauliddibamp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void fillShoutcastInfo(AudioItem item, TrackMetadata trackMetadata) {
        // With real metadata the title gets the current song under two line breaks, and the stream
        // block lists status, listeners, peak, maximum and bitrate on separate lines; a status of
        // 0 reads as offline. Without metadata only the track title is shown.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = (trackMetadata.getSongTitle().length() > 0) ? (item.title + sep + sep + trackMetadata.getSongTitle()) : item.title;
            trackInfoShoutcast =
                    getString(trackMetadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            sep + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
                            sep + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) +
                            sep + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) +
                            sep + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream info has no tag fields, so those sections are cleared and hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a stream metadata fetch: the task fields are cleared at once, and the dialog swap is
     * posted to the main thread handler.
     */
    private void showShoutcastInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillShoutcastInfo(item, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SHUFFLE keeps the current drawable and only tints it with the highlight colour;
            // SEQUENTIAL resets the drawable and uses the normal colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = normalColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, updates the icon,
     * persists the mode under "PLAYLIST_MODE" and optionally shows a toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service may hold a separate playlist object; it gets the same mode, and when
        // shuffling, the same order wherever the sizes allow.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedOrder = false;
                // Reuse the activity's shuffle order so both playlists play in the same order
                if (this.playlist != null && this.playlist.shuffledItems != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || this.playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffledItems = new ArrayList<>(this.playlist.shuffledItems);
                    copiedOrder = true;
                }
                // Example: if the activity shuffled 10 items but the service holds 12, the order
                // cannot be copied and the service shuffles its own list.
                if (!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getSettings();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name, which getShuffleModeSetting turns back into the mode
                // with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK are tinted
            // with the highlight colour, OFF with the normal colour.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = normalColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as applyShuffleMode: set the mode on service and playlist, update the icon,
     * persist it under "REPEAT_MODE" and optionally show a toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSettings();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; a back
        // press or outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause shows only when the service is playing this activity's playlist; otherwise play
        // shows. Exactly one of the two is visible whenever both views exist.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileOnDisk(String fileName) {
        // Downloaded files count only while the cache service is bound and the stored name exists
        // as a file path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    private void startPlaylistCacheSync() {
        // Needs the playlist and the bound cache service, and never starts a second task while one
        // is held.
        if (playlist != null && audioCacheService != null && playlistCacheSyncTask == null) {
            playlistCacheSyncTask = new PlaylistCacheSyncTask();
            playlistCacheSyncTask.activity = this;
            playlistCacheSyncTask.execute();
        }
    }

    private boolean isNewBadStreamUri(String uri) {
        // A null uri counts as already known, so no fetch is started for it.
        return uri != null && !uri.equals(this.lastBadStreamUri);
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Explains why system settings access is needed; OK opens the system screen for this
        // package with request code 50, and any other answer drops the pending request.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cynelia.mauliddibamp3offline"));
                        Audio546855.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the player service while keeping its place. If
     * the service holds a playlist that differs from the activity's and is not the same as the new
     * one, the service keeps it and nothing changes. Otherwise the current track is located in the
     * new list, the player state copied, and the new list installed.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkIntegrity();
                // Field-by-field comparison of the activity's and the service's playlist; a null
                // activity playlist never matches.
                Playlist activityPlaylist = this.playlist;
                boolean samePlaylist = true;
                if (activityPlaylist != currentPlaylist) {
                    if (activityPlaylist instanceof Playlist) {
                        if (!ObjectUtils.equal(currentPlaylist.name, activityPlaylist.name)
                                || !ObjectUtils.equal(currentPlaylist.id, activityPlaylist.id)
                                || !ObjectUtils.equal(currentPlaylist.type, activityPlaylist.type)
                                || !ObjectUtils.equal(currentPlaylist.folder, activityPlaylist.folder)
                                || !ObjectUtils.equal(currentPlaylist.shuffleMode, activityPlaylist.shuffleMode)
                                || !ObjectUtils.equal(currentPlaylist.state, activityPlaylist.state)
                                || !ObjectUtils.equal(currentPlaylist.repeatMode, activityPlaylist.repeatMode)
                                || !ObjectUtils.equal(currentPlaylist.timestamp, activityPlaylist.timestamp)
                                || !ObjectUtils.equal(currentPlaylist.items, activityPlaylist.items)
                                || !ObjectUtils.equal(currentPlaylist.shuffledItems, activityPlaylist.shuffledItems)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // A different playlist plays in the service, so it is left alone.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the playing item.
                    // Example: its index 4 holds "b.mp3" and "b.mp3" is playing, so 4 is kept;
                    // otherwise the new list is searched by item equality, then by uri ignoring
                    // case, and a hit at 7 becomes the index.
                    int reloadedPointer = currentPlaylist.getCurrentIndex();
                    if (reloadedPointer == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(reloadedPointer), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist, first by item, then by uri
                        AudioItem activeItem = audioService.getCurrentItem();
                        reloadedPointer = -1;
                        if (activeItem != null) {
                            if (newPlaylist.items != null) {
                                int numItems = newPlaylist.items.size();
                                for (int seekIndex = 0; seekIndex < numItems; seekIndex++) {
                                    if (activeItem.equals(newPlaylist.items.get(seekIndex))) {
                                        reloadedPointer = seekIndex;
                                        break;
                                    }
                                }
                            }
                            if (reloadedPointer == -1) {
                                String activeUrl = activeItem.uri;
                                if (newPlaylist.items != null && activeUrl != null) {
                                    int numItems = newPlaylist.items.size();
                                    for (int seekIndex = 0; seekIndex < numItems; seekIndex++) {
                                        if (activeUrl.equalsIgnoreCase(newPlaylist.items.get(seekIndex).uri)) {
                                            reloadedPointer = seekIndex;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index not found, or out of range in the new list, leaves the new list's
                    // own current index.
                    if (newPlaylist.isValidIndex(reloadedPointer)) {
                        newPlaylist.setCurrentIndex(reloadedPointer);
                    }
                }
                // Carries over whether the service is playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            // Installed even when the service had no playlist yet, with a fresh retry count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int color) {
        // -1 takes the primary colour of the toolbar theme; without that theme attribute the
        // highlight colour keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.highlightColor = color;
            }
        } else {
            this.highlightColor = color;
        }
        // The normal colour is a secondary tone derived from the toolbar theme and the highlight;
        // with no theme it equals the highlight.
        normalColor = this.highlightColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            normalColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.highlightColor);
        }
        // Playback buttons, title and times use the highlight colour; shuffle and repeat use the
        // normal colour until their mode highlights them.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.highlightColor);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.highlightColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.highlightColor);
        }
    }

    /**
     * soundType is a RingtoneManager type: ringtone, notification or alarm. Storage must be mounted
     * and the index valid. Live streams are refused, and a ringtone needs telephony.
     */
    private void setTrackSound(int trackIndex, int soundType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // telephony for ringtones. Each failure shows its own toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service copies the track and registers it; it reports through
                    // RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cynelia.mauliddibamp3offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cynelia.mauliddibamp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cynelia.mauliddibamp3offline.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        // The view is looked up lazily and cached in the field.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts a track: sets the activity's current index, reads the item from the adapter's
     * playlist, installs the playlist in the service and sends a play intent with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // No adapter, no adapter playlist, or a bad index yields null, and nothing is played.
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cynelia.mauliddibamp3offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view lets refreshPlayerUi re-read it and replace the title with the new
            // track's text.
            trackTitleView = null;
            // Not bound yet: bind with the same intent, and the connection callback refreshes the
            // UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Yields "audio_event": the type name in lower case plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType) {
        int resId;
        // Only the ringtone, notification and alarm types are valid; any other type throws
        // IllegalArgumentException.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // Recorded even without a view so saved state and the no_track checks still see the latest
        // text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylistFromResources() {
        Intent intent = new Intent("com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio546855_PlaylistManager.class);
        // A template playlist with path, modes and id is handed to the manager through a static
        // setter; the intent only names the four resource arrays and the JSON file.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio546855/playlist_989130_856181_546855";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.id = getClass().getName();
        Audio546855_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.cynelia.mauliddibamp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio546855_track_files);
        intent.putExtra("com.cynelia.mauliddibamp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio546855_track_titles);
        intent.putExtra("com.cynelia.mauliddibamp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio546855_track_descriptions);
        intent.putExtra("com.cynelia.mauliddibamp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio546855_track_types);
        intent.putExtra("com.cynelia.mauliddibamp3offline.PlaylistManager.extra.FILENAME",
                "Audio546855_playlist.json");
        // The manager writes the expanded list to the JSON file, so the EXPANDED handler does not
        // save it again.
        intent.putExtra("com.cynelia.mauliddibamp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Spinner runs until the EXPANDED or ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }

    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // A new playlist may need its cache flags reconciled.
        startPlaylistCacheSync();
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved as "listIndex" by savePlaybackPosition, 0 when none is
        // stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both playlist and service; if the service is missing, the flags wait for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or paused on another
                // playlist. A pause on this same playlist is left as it is.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending first-track request there is nothing to start.
                if (!playFirstTrackPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstTrackPending = false;
        }
    }

    private SharedPreferences getSettings() {
        // One named preferences file holds the shuffle and repeat settings.
        return getSharedPreferences("com.cynelia.mauliddibamp3offline.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences preferences = getSettings();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            // Enum valueOf never returns null and throws on an unknown name, so the fallbacks
            // below apply only when no preferences object is returned: the playlist's mode, then
            // the service's, then OFF.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences preferences = getSettings();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            // Same fallback order as getRepeatModeSetting, ending at SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // First fully visible row; -1 when no row is fully visible, stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // Player state name and current track index are stored with the list
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when bound and the service's playlist is the same as this one; most broadcast
        // and control paths use it to ignore other playlists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSystemSettings() {
        // Before Android M, writing system settings needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null manager counts as having telephony, so the ringtone option is not hidden.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            // Replaces the refresh icon with an indeterminate progress layout;
            // stopRefreshAnimation restores the icon by setting a null action view.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            // Menu not created yet; start once the refresh item exists
            pending = true;
        }
        refreshProgressPending = pending;
    }

    private void resetProgress() {
        if (seekBar == null) {
            // Looked up again because onStop clears the field.
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressPending = false;
    }

    private void refreshPlayerUi() {
        // Always re-looked up, since onStop nulls the seek bar field.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Controls are live only while the service plays this playlist; otherwise the else
            // path resets everything to idle.
            if (audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, no status is known, or
                    // it shows no_track, so error text from the service stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    // A duration of -1 is shown as 0:00.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; the time
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
                return;
            }
            // Idle state: disabled bar at 0, play button, zero times, no_track title, no blinking,
            // and rows redrawn without a playing mark.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.action.SAVE", null,
                this, Audio546855_PlaylistManager.class);
        intent.putExtra("com.cynelia.mauliddibamp3offline.PlaylistManager.extra.FILENAME",
                "Audio546855_playlist.json");
        // The playlist travels through a static setter, not the intent; the manager reads it when
        // handling SAVE.
        Audio546855_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (blinker != null) {
            Blinker currentBlinker = blinker;
            // The running flag keeps a second start from posting the blink task twice; the first
            // toggle comes one interval later.
            if (!currentBlinker.running) {
                currentBlinker.handler.postDelayed(currentBlinker.task, currentBlinker.interval);
                currentBlinker.running = true;
            }
        }
    }

    private void stopTitleBlink() {
        // Needs the time view; the label is forced visible so a stop never leaves it hidden
        // mid-blink.
        if (blinker != null && currentTimeView != null) {
            Blinker currentBlinker = blinker;
            currentBlinker.handler.removeCallbacks(currentBlinker.task);
            currentBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        // Reads both settings so the icons match what the service will use.
        updateShuffleIcon(getShuffleModeSetting());
        updateRepeatIcon(getRepeatModeSetting());
    }

    @Override
    public final void onTrackClick(int index) {
        // A negative index is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int vid = view.getId();
            // Play resumes the activity's playlist at its current index, or at 0 when there is no
            // playlist.
            if (vid == R.id.play) {
                if (this.audioService == null) return;
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.cynelia.mauliddibamp3offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cynelia.mauliddibamp3offline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } else if (vid == R.id.pause) {
                // Pause and stop are plain intents to the service's own actions.
                if (this.audioService == null) return;
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            } else if (vid == R.id.stop) {
                if (this.audioService == null) return;
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            } else if (vid == R.id.prev) {
                // While this playlist plays, the service moves tracks; otherwise only the
                // activity's pointer moves and the list redraws, with no audio.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (vid == R.id.indicator_shuffle) {
                String status;
                // Toggles between SEQUENTIAL and SHUFFLE from the saved setting and shows a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    status = getString(R.string.audio_shuffle_is_on);
                    applyShuffleMode(shuffleMode, status);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    status = getString(R.string.audio_shuffle_is_off);
                    applyShuffleMode(shuffleMode, status);
                }
            } else if (vid == R.id.indicator_repeat) {
                String status;
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        status = getString(R.string.repeating_current_song);
                        applyRepeatMode(repeatMode, status);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        status = getString(R.string.repeating_all_songs);
                        applyRepeatMode(repeatMode, status);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        status = getString(R.string.repeat_is_off);
                        applyRepeatMode(repeatMode, status);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu stores the track index as the item id and the action as the
        // group id.
        int itemIndex = item.getItemId();
        // -1 is no track index, so it goes to the base class.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track info: setting the pending item then showing dialog 3 makes onPrepareDialog
            // start the fetch.
            case 6: {
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
                return true;
            }
            // Sound entries: with system settings access the storage check follows; without it,
            // the system settings screen is requested first, and onActivityResult resumes.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSystemSettings()) setTrackSoundWithPermission(1, itemIndex);
                    else requestWriteSettingsPermission(1, itemIndex);
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) setTrackSoundWithPermission(2, itemIndex);
                    else requestWriteSettingsPermission(2, itemIndex);
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) setTrackSoundWithPermission(3, itemIndex);
                    else requestWriteSettingsPermission(3, itemIndex);
                }
                return true;
            // Share uses the same text as buildNowPlayingText, with the station name as a
            // fallback.
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNameResolver.getName(this, radioStationId));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Download and play: the cache service gets a PendingIntent that, once the file is
            // cached, starts the player at this index. The player also receives a PendingIntent to
            // reload this playlist from its JSON file.
            case 11: {
                if (playlist == null) return true;
                AudioItem dlItem = playlist.getItem(itemIndex);
                if (dlItem == null || !dlItem.isDownloadable() || dlItem.type.isLiveStream()) return true;
                // Distinct request codes keep these PendingIntents from replacing others with
                // matching intents.
                int requestCode = RequestCodes.next();
                String title = dlItem.title;
                Intent playIntent = new Intent("com.cynelia.mauliddibamp3offline.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.TRACK_INDEX", itemIndex);
                playIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio546855_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.TITLE", title);
                }
                Intent loadIntent = Audio546855_PlaylistManager.createLoadIntent(this, "Audio546855_playlist.json");
                playIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // PendingIntent.getService returns null only when it cannot be created with these
                // flags; a toast reports it.
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // Bound: call the cache directly; otherwise start it with a DOWNLOAD intent
                // carrying the same autoplay intent.
                if (audioCacheService != null) {
                    audioCacheService.download(dlItem.uri, false, true, autoplayIntent);
                } else {
                    Intent downloadIntent = new Intent("com.cynelia.mauliddibamp3offline.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI", dlItem.uri);
                    downloadIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(downloadIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Queue only; same checks as above, without autoplay.
            case 12: {
                if (playlist == null) return true;
                AudioItem dlItem = playlist.getItem(itemIndex);
                if ((dlItem != null) && (dlItem.isDownloadable() && (!dlItem.type.isLiveStream()))) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(dlItem.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.cynelia.mauliddibamp3offline.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI", dlItem.uri);
                    intent.putExtra("com.cynelia.mauliddibamp3offline.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            // Cancel is sent only when the cached status is queued or downloading; it names the
            // uri and the active cache file so the downloader can update the right cache.
            case 13: {
                if ((playlist == null) || (audioCacheService == null)) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem == null) {
                    return true;
                }
                AudioCacheService service = audioCacheService;
                String uriStr = audioItem.uri;
                if ((service.currentCache != null) && (uriStr != null) && (uriStr.length() > 0)) {
                    CacheItem.Status status = service.currentCache.getStatus(uriStr);
                    if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                        Intent cancelIntent = new Intent("com.cynelia.mauliddibamp3offline.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI", uriStr);
                        cancelIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                        service.startService(cancelIntent);
                    }
                }
                return true;
            }
            // Both play entries start the track through playTrack.
            case 15:
            case 14:
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the track the service is playing from this playlist;
            // other rows are ignored.
            case 16: {
                if ((audioService == null) || (playlist == null)) {
                    return true;
                }
                boolean currentTrack = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemIndex));
                if (currentTrack) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case 17: {
                if ((audioService == null) || (playlist == null)) {
                    return true;
                }
                boolean currentTrack = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemIndex));
                if (currentTrack) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            // Reset seeks the service to 0 for the playing track and sets the stored progress to
            // 0; a track that is not playing only has its stored progress reset, and only with a
            // bound cache.
            case 18: {
                if ((audioService == null) || (playlist == null)) {
                    return true;
                }
                boolean resetPosition = false;
                if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemIndex))) {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                    }
                    resetPosition = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                    resetPosition = true;
                }
                if (resetPosition) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Delete the cached file, directly or through a DELETE intent when the cache is
            // unbound.
            case 19: {
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem == null) return true;

                if (audioCacheService != null) {
                    audioCacheService.delete(audioItem.uri);
                } else {
                    Intent intent = new Intent("com.cynelia.mauliddibamp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex) {
        // Invalid rows get no menu at all.
        if ((playlist == null) || (!playlist.isValidIndex(itemIndex))) {
            return;
        }
        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem != null) {
            // Track info needs the item, so it appears only when one was found.
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with telephony, matching setTrackSound's refusal.
        if ((ringtoneMenuEnabled) && (hasTelephony())) {
            contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
        // The download and playback entries, each where its handler in onContextItemSelected acts.
        CacheItem cacheItem = audioCacheService != null && audioItem != null ? audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
        // Queued and downloading both count as in progress; a downloaded flag counts only if the
        // file is still present.
        boolean downloading = cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING;
        boolean downloaded = cacheItem.downloaded && isCachedFileOnDisk(cacheItem.fileName);
        // Downloading is offered only for downloadable, non-live tracks that are neither in
        // progress nor cached.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() && !downloading && !downloaded) {
            contextMenu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
        }
        if (downloading) contextMenu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
        // current means this row is the service's current item in this same playlist. Example:
        // current and playing gives Pause, Stop and Reset; current and paused gives Play, Stop and
        // Reset.
        boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
        if (!current || !audioService.isPlaying()) contextMenu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
        if (current && audioService.isPlaying()) contextMenu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
        if (current && !audioService.isStopped()) contextMenu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
        // Reset is useful for the playing track, or for any track whose progress the cache stores.
        if (current || audioCacheService != null) contextMenu.add(18, itemIndex, 0, R.string.audio_context_menu_reset_position);
        if (downloaded) contextMenu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546855_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded again when the base class signals a delayed load.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setTrackSoundWithPermission; a grant applies the stored track
        // index to the matching sound type, and a denial does nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, whether granted, denied or of another
        // code.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, the playlist is taken again from the manager's last recorded result:
        // rebuilt after an expand, or loaded from a save at most one day old.
        if (playlistExpandable) {
            AdLoader.reset();
            // The status is the manager's last recorded outcome.
            final PlaylistManagerStatus status = Audio546855_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylistFromResources();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause so updatePlaylistAdapter can scroll back to it.
        savePlaybackPosition();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the swatch gave no colour, and the controls keep their background.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // textColor may also be -1, which applyToolbarColors takes as "use the theme".
        applyToolbarColors(textColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before a configuration change and cleared in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cynelia.mauliddibamp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.cynelia.mauliddibamp3offline.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded playlist replaces the
     * activity's one; a missing save falls back to expanding from resources; expand errors stop
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // fromService ends true only when the service exists and holds no playlist or the one
            // this activity had, so only then is the new list pushed into it.
            boolean fromService = true;
            if ("com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
                    fromService = false;
                }
                // Settings are read before the playlist is replaced, so the user's modes override
                // those stored in the file.
                Playlist.RepeatMode savedRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode savedShuffleMode = getShuffleModeSetting();
                Playlist createdPlaylist = Audio546855_PlaylistManager.getCurrentPlaylist();
                if (createdPlaylist != null) {
                    playlist = createdPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Sync first so the service keeps its place, then redraw, update icons, and
                    // save so the file matches the adjusted modes.
                    syncWithServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIcons();
                    savePlaylistToFile();
                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Redraw controls, and blink if this playlist is paused.
                    refreshPlayerUi();
                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.State.Paused)) {
                        startTitleBlink();
                    }
                }
                return;
            }
            // No saved playlist, or too old: rebuild from resources, which saves a new file.
            if ("com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylistFromResources();
                return;
            }
            if ("com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
                    fromService = false;
                }
                // Same as LOADED, but without saving here, since the expand already wrote the
                // file.
                Playlist.RepeatMode savedRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist createdPlaylist = Audio546855_PlaylistManager.getCurrentPlaylist();
                if (createdPlaylist != null) {
                    playlist = createdPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    updateModeIcons();
                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR broadcast reaches the status check; PLAYLIST_SAVED needs no handling.
            if (!"com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cynelia.mauliddibamp3offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistManagerStatus
                    // constant.
                    PlaylistManagerStatus pmStatus = PlaylistManagerStatus.valueOf(status);
                    switch (pmStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;

            if ("com.cynelia.mauliddibamp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.STATE");
                // Enum valueOf throws NullPointerException on a missing state extra and
                // IllegalArgumentException on an unknown name.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing: show the new title and the pause button, stop blinking, and zero
                    // the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    // Stopped: reset progress and buttons, and blank a real title while keeping
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the progress loop through refreshPlayerUi.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    // Paused: show play and blink the current time.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so their playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cynelia.mauliddibamp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int progressPosition = intent.getIntExtra("com.cynelia.mauliddibamp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progressPosition);
                    setCurrentTime(TimeFormatter.format(progressPosition));
                }
            } else if ("com.cynelia.mauliddibamp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a real text arriving while stopped is blanked so a
                // stopped player does not show a stale title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.cynelia.mauliddibamp3offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cynelia.mauliddibamp3offline.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title with the service's message.
                String err = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's download-cache entry with the files on disk and the player's
     * state, off the main thread, and redraws the list if anything changed. The activity field
     * must be set before execute, as startPlaylistCacheSync does.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio546855 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedItems = false;
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
                String media = Environment.getExternalStorageState();
                // A read-only mount still counts, since cached files only need to be readable.
                boolean externalStorage = Environment.MEDIA_MOUNTED.equals(media) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(media);
                boolean networkAvailable = NetworkUtils.isConnected();
                // With a player, stale playing states are corrected too; without one only the
                // downloaded flags are checked.
                if (this.activity.audioService != null) {
                    boolean playingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When another playlist plays, the empty item stands in and no row counts as
                    // playing.
                    AudioItem audioServicePlayingItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int ceiling = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int index = 0; index < ceiling && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String workUri = audioItem.uri;
                        // An item is the playing one when its normalized uri matches the service's
                        // current item's, ignoring case.
                        boolean playingItem = (audioServicePlayingItem != null) && (audioItem.uri != null) && (audioServicePlayingItem.uri != null) &&
                                (AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(audioServicePlayingItem.uri)));
                        if (this.activity.audioCacheService.isDownloaded(workUri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(workUri);
                            // Flag set but file gone or storage missing clears the flag; status
                            // DOWNLOADED without the flag sets it if the file exists, else resets
                            // the status to NONE.
                            if (cacheItem.downloaded) {
                                if (!(externalStorage && this.activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setItemFlag(workUri, false);
                                    changedItems = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (externalStorage && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemFlag(workUri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(workUri, CacheItem.Status.NONE);
                                }
                                changedItems = true;
                            }
                            // Read from the snapshot taken above, so status changes made in this
                            // pass are not seen here.
                            CacheItem.Status statusBefore = cacheItem.status;
                            // Queued downloads are handed to the cache again when the network is
                            // up.
                            if ((networkAvailable) && (statusBefore == CacheItem.Status.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if (((statusBefore == CacheItem.Status.PLAYING) || (statusBefore == CacheItem.Status.STREAMING))
                                    && ((!playingPlaylist) || (!playingItem))) {
                                // PLAYING or STREAMING left on a row that is no longer the playing
                                // one becomes STOPPED.
                                this.activity.audioCacheService.setItemStatus(workUri, CacheItem.Status.STOPPED);
                                changedItems = true;
                            }
                        }
                        // The playing row gets STREAMING or PLAYING, or PAUSED when paused; a
                        // stopped player leaves it unchanged.
                        if ((playingPlaylist) && (playingItem)) {
                            CacheItem.Status newStatus;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.Status.STREAMING;
                                } else {
                                    newStatus = CacheItem.Status.PLAYING;
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.Status.PAUSED;
                            }
                            this.activity.audioCacheService.setItemStatus(workUri, newStatus);
                            changedItems = true;
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are checked against the disk, as
                    // in the first loop.
                    int ceiling = this.activity.playlist.size();
                    for (int index = 0; index < ceiling && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String workUri = audioItem.uri;
                        if (this.activity.audioCacheService.isDownloaded(workUri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(workUri);
                            if (cacheItem.downloaded) {
                                if (externalStorage && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemFlag(workUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (externalStorage && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemFlag(workUri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(workUri, CacheItem.Status.NONE);
                                }
                            }
                            changedItems = true;
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return changedItems;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changedItems = (Boolean) object;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changedItems && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
