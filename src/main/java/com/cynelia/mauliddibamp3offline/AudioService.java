/*
 * Keeps one MediaPlayer for the current track of the held Playlist and moves it through State,
 * mirroring each state into the playlist and announcing it by local broadcast. Commands arrive as
 * start intents. A PLAY for another playlist waits in pendingPlaylistId and pendingTrackIndex
 * until onPlaylistLoaded or onPlaylistExpanded hands over a matching playlist, found through the
 * static running reference on the main thread. prepare picks a finished download first, then a
 * bundled asset, then the stream address; player callbacks then start, advance, retry or fail.
 * Bound screens read position, duration and modes directly.
 */
package com.cynelia.mauliddibamp3offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it and send it PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS intents; it reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.cynelia.mauliddibamp3offline.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String BROADCAST_PREFIX = "com.cynelia.mauliddibamp3offline.broadcast.";
    private static final String EXTRA_PREFIX = "com.cynelia.mauliddibamp3offline.extra.";
    /**
     * The cache file whose downloads are played from disk instead of being streamed.
     */
    static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * A stream gets at most this many extra attempts after errors. retryCount is reset only when a
     * waiting playlist is delivered.
     */
    static final int MAX_RETRIES = 3;

    /**
     * Lets the static playlist callbacks reach the live service without keeping it alive.
     * onDestroy clears it only while it still points at this instance, so a newer service's entry
     * survives.
     */
    private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);
    /**
     * The static callbacks post here, so the pending fields are changed on the main thread, where
     * onStartCommand also runs.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    int retryCount;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private boolean playWhenReady;
    private boolean streaming;
    private String pendingPlaylistId;
    /**
     * -1 means no play is waiting.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<AudioService>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running.get() == this) {
            running.clear();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY means the system
        // doesn't recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // playIndex drops any index that isValidIndex rejects, such as -1, so moving past
                // either end leaves playback as it is.
                playIndex(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playIndex(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY that names another playlist than the one held waits for that playlist: the load
     * intent it carries asks the playlist manager for it, and onPlaylistLoaded resumes the play.
     */
    private void onPlay(Intent intent) {
        // With no TRACK_INDEX extra the current track is resumed or replayed. With no playlist the
        // default is -1, which playIndex ignores.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A different playlist id always waits for a load, and the method returns. With no load
        // intent in the extras, the play is simply dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the wait, so a later delivery of that
                    // playlist won't start playing.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        // Resuming the same paused track restarts the prepared player instead of preparing it
        // again.
        if (playlist != null && index == playlist.getCurrentIndex() && state == State.Paused && player != null) {
            playWhenReady = true;
            player.start();
            setState(State.Playing);
            return;
        }
        playIndex(index);
    }

    /**
     * Hands the playlist to a running service that waits for a playlist with its id.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /**
     * An expansion replaces the playlist with this id; a play waiting for it starts once the
     * playlist holds the track asked for.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        deliverPlaylist(expanded);
    }

    /**
     * Acts only when a service is alive, waits for this id, and the waited-for index is valid in
     * the delivered playlist. An expansion that still lacks the track leaves the wait in place for
     * the next one.
     */
    private static void deliverPlaylist(final Playlist delivered) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                if (service != null && delivered != null && delivered.id != null
                        && delivered.id.equals(service.pendingPlaylistId)
                        && delivered.isValidIndex(service.pendingTrackIndex)) {
                    int index = service.pendingTrackIndex;
                    // The wait is cleared before playing, so a second delivery of the same
                    // playlist won't restart the track.
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                    service.setPlaylist(delivered);
                    service.retryCount = 0;
                    service.playIndex(index);
                }
            }
        });
    }

    private void playIndex(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playWhenReady = true;
        playlist.setCurrentIndex(index);
        prepare(playlist.getItem(index));
    }

    private void prepare(AudioItem item) {
        // Each track gets a fresh MediaPlayer. Releasing the old one also resets streaming.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        setState(State.Preparing);
        // Sent before the source is set, so listeners hear of the new track even when preparing
        // then fails and an ERROR broadcast follows.
        sendBroadcast("TRACK_CHANGED", null, null);
        sendBroadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getNowPlayingText());
        try {
            String cachedPath = getDownloadedPath(item);
            // streaming is set only in the network branch, and onError's retry depends on it.
            streaming = false;
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(getAssetPath(playlist.folder, item));
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // Closed whether or not setDataSource succeeded.
                    descriptor.close();
                }
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparation ends in onPrepared or onError. Until then the state stays Preparing and
            // isPrepared is false.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so their toString is used instead.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * An asset track's path: relative to the folder when there is one, else the uri itself.
     */
    static String getAssetPath(String folder, AudioItem item) {
        // Example: folder "tracks" with uri "a.mp3" gives "tracks/a.mp3"; a null or "" folder
        // gives "a.mp3".
        return (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
    }

    /**
     * The file of a finished download of the track, or null when it is not on disk.
     */
    static String getDownloadedPath(AudioItem item) {
        // Only the AUDIO_CACHE_FILENAME cache is consulted. When getCache returns null, the track
        // counts as not downloaded and is played from its asset or stream.
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        if (cache == null || item.uri == null) {
            return null;
        }
        CacheItem cacheItem = cache.getItem(item.uri);
        // An entry marked downloaded whose file is gone falls back to the asset or the stream.
        if (cacheItem.downloaded && cacheItem.fileName != null && new File(cacheItem.fileName).exists()) {
            return cacheItem.fileName;
        }
        return null;
    }

    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        sendBroadcast("ERROR", "ERROR_MESSAGE", message);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // pause clears playWhenReady, so a pause while Preparing ends in Paused instead of
        // playing.
        if (playWhenReady) {
            mediaPlayer.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // -1 from next, or having no playlist, stops the service. Any other index is handed to
        // playIndex.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next == -1) {
            stop();
        } else {
            playIndex(next);
        }
    }

    /**
     * A stream that fails is tried again up to MAX_RETRIES times; anything else stops with an
     * error.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Example: a stream that fails three times in a row is prepared again three times, and the
        // fourth error, with retryCount at 3, stops with an error. Downloaded files and assets
        // fail at once.
        if (streaming && retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            playIndex(playlist.getCurrentIndex());
        } else {
            fail("Playback error " + what + " (" + extra + ")");
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition());
        broadcaster.sendBroadcast(intent);
    }

    private void pause() {
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        }
        // Cleared even when not playing, so a track still being prepared stays paused once ready.
        playWhenReady = false;
    }

    private void stop() {
        releasePlayer();
        playWhenReady = false;
        setState(State.Stopped);
        // stopSelf ends the started service. Bound clients keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist. setPlaylist does the same for a playlist handed over
            // later.
            playlist.playerState = newState;
        }
        sendBroadcast("STATE_CHANGED", "STATE", newState.name());
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendBroadcast(String name, String extraName, String extraValue) {
        Intent intent = newBroadcast(name);
        if (extraName != null) {
            intent.putExtra(EXTRA_PREFIX + extraName, extraValue);
        }
        broadcaster.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist to play from now on; what plays keeps playing until the next PLAY.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The new playlist takes the current state, and the old one keeps the last state it had.
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * Whether a track being prepared starts once it is ready; PLAY sets it.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        // Position, duration and seek all pass through this check, returning -1 or doing nothing
        // while Preparing or Stopped.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * The current track's title, else its address; empty while there is none.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults are OFF here and SEQUENTIAL for shuffle, and setRepeatMode
        // does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
