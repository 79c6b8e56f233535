/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through local broadcasts and a status name stored in private SharedPreferences. A
 * load reads a file through Playlist.PlaylistFile, checks its age and keeps the result in the
 * static currentPlaylist. An expand builds a new playlist from four string-array resources plus
 * the current playlist's metadata, and can then save it. A save writes currentPlaylist to an
 * app-private file. A cancel intent is handled on the main thread in onStartCommand and sets flags
 * that onHandleIntent checks between steps, and an expand needs a playlist set first by a load or
 * setPlaylist.
 */
package com.cynelia.mauliddibamp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio546855_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, which getPrefix exposes so
     * receivers can match it.
     */
    private static final String ACTION_PREFIX = "com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager.";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";

    /**
     * Extra keys use a different prefix from the actions, so intents built elsewhere must use
     * exactly these keys.
     */
    private static final String EXTRA_PREFIX = "com.cynelia.mauliddibamp3offline.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";


    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    /**
     * This action does its work in onStartCommand; once it reaches onHandleIntent, it does nothing
     * there.
     */
    private static final String ACTION_CANCEL_SERVICE = ACTION_PREFIX+"action.CANCEL";
    private static final String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Holds the loader or writer of the most recent load or save; onDestroy and onStartCommand
     * read and change its state to cancel it.
     */
    private Playlist.PlaylistFile playlistLoader;
    private Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it outlives each service instance; a later expand or save intent and any
     * getCurrentPlaylist caller use what an earlier load or expand left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also copies it to SharedPreferences.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread and read on the worker; once true it stays true for this instance, so
     * any load or expand still queued ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Audio546855_PlaylistManager() {
        super("Audio546855_PlaylistManager");
    }

    /**
     * Passing 0 accepts a file of any age; an intent without this extra gets a one-day limit in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio546855_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // 0 disables the age check
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled, and sets
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled or FAILED load without an exception
     * leaves the caller's LOADING status. Example: now 10,000 and timestamp 4,000 give an age of
     * 6,000, so a limit of 5,000 gives STALE and a limit of 0 gives FRESH.
     */
    private Playlist loadPlaylist(String filenameOnly, long maxAgeMillisecs) {
        Playlist playlist = null;
        try {
            playlistLoader = new Playlist.PlaylistFile();
            if (playlistLoader != null) {
                // The time is taken before load, so the time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filenameOnly);
                if (!playlistLoader.isCancelled() && playlistLoader.state!= Playlist.PlaylistFile.State.FAILED) {
                    long fileAgeMillisecs = now - playlistLoader.timestampMillis;
                    // A negative age, meaning a timestamp after now, counts as stale whenever a
                    // positive limit is set.
                    if (maxAgeMillisecs<=0 ||
                            (fileAgeMillisecs>=0 && fileAgeMillisecs<=maxAgeMillisecs)) {
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistManagerStatus.NOT_FOUND);
            playlist = null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
            playlist = null;
        }
        return playlist;
    }

    /**
     * Static so other components can query progress without binding; returns UNKNOWN when nothing
     * has been stored, and valueOf throws IllegalArgumentException if the stored text is not an
     * enum name.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences!=null && sharedPreferences.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(
                    sharedPreferences.getString("STATUS",PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets a caller supply the playlist that a later expand or save works on, without a load.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Ends with either SAVED and a PLAYLIST_SAVED broadcast or ERROR_SAVING and an error
     * broadcast; MODE_PRIVATE replaces any existing file of that name.
     */
    private void savePlaylist(Playlist playlist, String filenameOnly) {
        if (playlist==null || filenameOnly==null || "".equals(filenameOnly)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filenameOnly, null);
            return;
        }
        setStatus(PlaylistManagerStatus.SAVING);
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader==null) {
            return;
        }
        try {
            // Marking the writer RUNNING lets onStartCommand see it as active work.
            playlistLoader.state = Playlist.PlaylistFile.State.RUNNING;
            DataOutputStream stream = null;
            try {
                stream = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filenameOnly, MODE_PRIVATE)));
                playlistLoader.write(stream);
                playlistLoader.state = Playlist.PlaylistFile.State.FINISHED;
            } catch (IOException e) {
                playlistLoader.state = Playlist.PlaylistFile.State.FAILED;
                // Rethrown so the outer catch sets ERROR_SAVING and broadcasts, after the finally
                // block closes the stream.
                throw e;
            } finally {
                if (stream!=null) {
                    // Close sits in its own finally, so the stream is closed even if flush throws;
                    // that exception then reaches the outer catch.
                    try {
                        stream.flush();
                    } finally {
                        stream.close();
                    }
                }
            }
            // Reached only when write, flush and close all succeeded.
            setStatus(PlaylistManagerStatus.SAVED);
            // broadcast result
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME,filenameOnly);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filenameOnly, null);
        }
    }

    /**
     * Uses commit, not apply, so readStatus in another component sees the new value as soon as
     * this returns; all callers run inside onHandleIntent on the worker thread, so the blocking
     * write does not hold up the UI.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.cynelia.mauliddibamp3offline.Audio546855.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences!=null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor!=null) {
                editor.putString("STATUS",status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status at send time, which is why every caller sets the status
     * first.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast error with the current status
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename!=null) {
            intent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)==PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        // EXPANDING counts as loading and saving because an expand replaces the playlist and may
        // then write it.
        return status==PlaylistManagerStatus.LOADING || status==PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status==PlaylistManagerStatus.SAVING || status==PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, unless the status is
        // SAVING.
        if (status!=PlaylistManagerStatus.SAVING && playlistLoader!=null) {
            if (playlistLoader.state== Playlist.PlaylistFile.State.PENDING ||
                    playlistLoader.state== Playlist.PlaylistFile.State.RUNNING ) {
                playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }

        }
        if (playlistExpander!=null) {
            if (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING ||
                    playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING) {
                // Only the expander's state is changed here; the thread building the playlist sees
                // it through isCancelled afterwards.
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status becomes LOADING first, so readStatus reports progress while the file
                // is read.
                setStatus(PlaylistManagerStatus.LOADING);
                final String filenameOnly = intent.getStringExtra(EXTRA_FILENAME);
                // A one-day limit applies when the extra is absent; createLoadIntent sends 0 to
                // turn the check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filenameOnly!=null && !"".equals(filenameOnly)) {
                    playlist = loadPlaylist(filenameOnly, maxAgeMillisecs);
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filenameOnly, null);
                    return;
                }
                // A playlist that loaded successfully is still dropped when cancellation is seen
                // here. AudioService is told about the playlist only once it is kept.
                if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) ||
                        (playlistExpander!=null && playlistExpander.isCancelled())) {
                    // A cancelled expander from an earlier expand on this instance also makes this
                    // load count as cancelled.
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filenameOnly, null);
                    return;
                }
                if (playlist!=null) {
                    // broadcast result
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before AudioService and receivers are told, so a
                        // receiver calling getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filenameOnly);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // broadcast PLAYLIST_NOT_LOADED intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, or
                    // LOADING when the loader failed or was cancelled without an exception.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filenameOnly);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                // An expand needs a playlist from an earlier load, expand or setPlaylist.
                if (oldPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String playlistId = oldPlaylist.id;
                // Each id is 0 when its extra is absent, so callers must send all four resource
                // ids.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filenameOnly = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename passes this check and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filenameOnly) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist!=null) {
                    Resources resources = getResources();
                    if (resources!=null) {
                        // The new playlist keeps the old id and title, and the lines below copy
                        // the rest of the metadata.
                        playlistExpander = new Playlist.PlaylistExpander(
                                oldPlaylist.id,
                                oldPlaylist.title);
                        if (playlistExpander!=null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.category = oldPlaylist.category;
                            playlistExpander.coverArt = oldPlaylist.coverArt;
                            playlist = playlistExpander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // The expander may have been cancelled by onStartCommand or onDestroy while the
                // tracks were being built.
                if (playlistExpander!=null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService receives the new playlist, while currentPlaylist still points
                    // to the old one.
                    AudioService.onPlaylistExpanded(playlist);
                    // broadcast result
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist now points to the expanded playlist, so a later save
                        // intent writes this one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save's status replaces EXPANDED, so the stored status ends as SAVED
                        // or ERROR_SAVING.
                        savePlaylist(playlist, filenameOnly);
                        // status has been set inside savePlaylist
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                final String filenameOnly = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filenameOnly);
            } else if (ACTION_CANCEL_SERVICE.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be mid-task, so cancelling here reaches
        // work that onHandleIntent is still doing.
        if (intent!=null && ACTION_CANCEL_SERVICE.equals(intent.getAction())) {
            // cancel any running work and stop the service
            cancelled = true;
            if (playlistLoader!=null) {
                playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (playlistExpander!=null) {
                playlistExpander.cancel();
            }
            // stopSelf asks the service to stop, and onDestroy then cancels whatever is still
            // pending or running.
            stopSelf();
        }
        // super queues every intent, including cancel, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
