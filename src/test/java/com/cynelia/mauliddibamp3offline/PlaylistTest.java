/*
 * Tests for Audio546855_PlaylistManager's load, expand, save and cancel work on a JSON file in the
 * app's private files, with each outcome read back through readStatus. Tests also cover Playlist's
 * next, previous and shuffle rules on lists built in code. Some tests go through a launched screen
 * and broadcasts recorded before the launch. Others call onStartCommand and onHandleIntent on a
 * service built directly, so each step runs synchronously in the given order.
 */
package com.cynelia.mauliddibamp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PlaylistTest extends AppTestBase {
    /**
     * Saved playlist file; several tests delete or rewrite it to force a particular manager path.
     */
    private static final String FILE = "Audio546855_playlist.json";

    /**
     * Reads the text1 title of each row up to the adapter's item count.
     */
    private List<String> rowTitles(Audio546855 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < list.getAdapter().getItemCount(); index++) {
            titles.add(((TextView) row(screen, index).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private PlaylistManagerStatus status() {
        return Audio546855_PlaylistManager.readStatus((android.content.ContextWrapper) app);
    }

    @Test
    public void firstOpenExpandsTheBundledTracksAndSavesThem() throws Exception {
        List<Intent> notLoaded = record(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        Audio546855 screen = Host.launch(Audio546855.class).get();

        // With no file yet, the screen reports NOT_FOUND, expands the three bundled tracks and
        // saves them with a positive timestamp.
        assertEquals("NOT_FOUND", notLoaded.get(0).getStringExtra("com.cynelia.mauliddibamp3offline.PlaylistManager.extra.STATUS"));
        assertEquals(List.of("Tone A", "Tone C", "Tone E"), rowTitles(screen));
        assertEquals(PlaylistManagerStatus.SAVED, status());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        assertEquals(3, saved.getJSONArray("items").length());
        assertTrue(saved.getLong("timestamp") > 0);
    }

    @Test
    public void nextOpenLoadsAFreshFileAndExpandsAStaleOne() throws Exception {
        // A full first lifecycle leaves a saved file, so the second launch loads it instead of
        // expanding.
        Host.launch(Audio546855.class).pause().stop().destroy();
        Host.settle();
        // Both actions share one list, so its first entry shows which path the launch took.
        List<Intent> loaded = record(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_EXPANDED");
        List<Intent> notLoaded = record(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        Audio546855 screen = Host.launch(Audio546855.class).get();
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", loaded.get(0).getAction());
        assertTrue(notLoaded.isEmpty());
        assertEquals(3, rowTitles(screen).size());

        // A file stamped two days ago is too old.
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Two days is 2 × 86,400,000 ms before now, which is past the freshness limit.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Cleared so index 0 reflects the second launch; notLoaded was still empty, so its first
        // entry is the stale report.
        loaded.clear();
        Audio546855 second = Host.launch(Audio546855.class).get();
        assertEquals("STALE", notLoaded.get(0).getStringExtra("com.cynelia.mauliddibamp3offline.PlaylistManager.extra.STATUS"));
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", loaded.get(0).getAction());
        assertEquals(3, rowTitles(second).size());
    }

    @Test
    public void refreshRebuildsFromTheArraysWithTheSpinnerRunningMeanwhile() {
        Audio546855 screen = Host.launch(Audio546855.class).get();
        // The file is deleted first so that its reappearance proves the refresh saved it.
        app.getFileStreamPath(FILE).delete();
        List<Intent> expanded = record(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        screen.onMenuItemSelected(0, optionsItem(screen, R.id.refresh));
        // The refresh item shows an action view, the spinner, while work is pending; settling
        // finishes the work and clears it.
        assertNotNull(MenuItemCompat.getActionView(optionsItem(screen, R.id.refresh)));
        Host.settle();
        assertNull(MenuItemCompat.getActionView(optionsItem(screen, R.id.refresh)));
        assertEquals(1, expanded.size());
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistManagerStatus.SAVED, status());
    }

    @Test
    public void stoppingTheScreenSavesThePlaylist() {
        ActivityController<Audio546855> controller = Host.launch(Audio546855.class);
        // Deleted so that only the save triggered by pausing and stopping can recreate it.
        app.getFileStreamPath(FILE).delete();
        controller.pause().stop();
        Host.settle();
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsALoadOrAnExpandThatHasNotFinished() {
        List<Intent> errors = record(MANAGER + "broadcast.ERROR");
        Audio546855_PlaylistManager manager = Robolectric.buildService(Audio546855_PlaylistManager.class).create().get();
        Intent cancel = new Intent(MANAGER + "action.CANCEL");
        // The cancel arrives before either job, so the load ends CANCELLED_LOADING. The expand
        // that follows still sees it and ends CANCELLED_EXPANDING, and each cancelled job
        // broadcasts one error.
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(Audio546855_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());

        Audio546855_PlaylistManager.setPlaylist(new Playlist.Builder(app).build());
        manager.onHandleIntent(expandIntent());
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());
        Host.settle();
        assertEquals(2, errors.size());
    }

    @Test
    public void aPlayWaitingForAnExpansionStartsOnTheExpandedTracks() {
        Playlist.Builder empty = new Playlist.Builder(app);
        // The empty list carries the screen's id so the PLAY names it, but it has no tracks, so
        // index 1 only exists after the expand runs.
        empty.id = Audio546855.class.getName();
        Audio546855_PlaylistManager.setPlaylist(empty.build());
        app.startService(new Intent("com.cynelia.mauliddibamp3offline.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", Audio546855.class.getName())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, expandIntent().setClass(app, Audio546855_PlaylistManager.class), 0)));
        Host.settle();
        assertTrue(Host.service(AudioService.class).isPlaying());
        assertEquals("Tone C", Host.service(AudioService.class).getNowPlayingText());
    }

    /**
     * Builds an expand request from the four track array resources; callers add a target class
     * where one is needed.
     */
    private Intent expandIntent() {
        String extra = "com.cynelia.mauliddibamp3offline.PlaylistManager.extra.";
        return new Intent(MANAGER + "action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Audio546855_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio546855_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio546855_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio546855_track_types);
    }

    @Test
    public void managerErrors() throws Exception {
        Audio546855_PlaylistManager manager = Robolectric.buildService(Audio546855_PlaylistManager.class).create().get();
        String extra = "com.cynelia.mauliddibamp3offline.PlaylistManager.extra.";

        // Saving with no playlist fails, and so do saving and loading with an empty file name and
        // expanding with no playlist.
        Audio546855_PlaylistManager.setPlaylist(null);
        manager.onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(extra + "FILENAME", FILE));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());

        Audio546855_PlaylistManager.setPlaylist(new Playlist.Builder(app).build());
        manager.onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(extra + "FILENAME", ""));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());

        manager.onHandleIntent(new Intent(MANAGER + "action.LOAD").putExtra(extra + "FILENAME", ""));
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());

        Audio546855_PlaylistManager.setPlaylist(null);
        manager.onHandleIntent(expandIntent());
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, status());

        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            // The JSON stops inside the first item, so parsing fails and the load ends
            // ERROR_LOADING.
            out.write("{\"timestamp\": 1, \"items\": [{\"uri\"".getBytes(StandardCharsets.UTF_8));
        }
        manager.onHandleIntent(Audio546855_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
    }

    private static Playlist playlistOf(int size, Playlist.RepeatMode repeatMode) {
        // Built without a context, with each item given only a uri, which is enough for the index
        // rules.
        Playlist.Builder builder = new Playlist.Builder();
        builder.items = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "track" + index + ".wav";
            builder.items.add(item.build());
        }
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        // With repeat off, next from the last index returns -1 for both reasons; from index 0,
        // previous returns -1 and next returns 1.
        Playlist off = playlistOf(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertEquals(-1, off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(-1, off.next(Playlist.AdvanceReason.MANUAL));
        off.setCurrentIndex(0);
        assertEquals(-1, off.previous());
        assertEquals(1, off.next(Playlist.AdvanceReason.MANUAL));

        Playlist one = playlistOf(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // One-track repeat replays index 2 when a track ends, but a manual next at the end still
        // returns -1.
        assertEquals(2, one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(-1, one.next(Playlist.AdvanceReason.MANUAL));

        Playlist all = playlistOf(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // next also moves the current index, so after wrapping from 2 to 0, previous wraps back to
        // 2.
        assertEquals(0, all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, all.previous());
    }

    @Test
    public void shuffleKeepsEveryTrackOnceWithTheCurrentFirst() {
        Playlist playlist = playlistOf(20, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling with current index 7 puts 7 first; equal set and list sizes of 20 prove that
        // no index repeats.
        playlist.shuffle();
        assertEquals(20, new HashSet<>(playlist.shuffledItems).size());
        assertEquals(20, playlist.shuffledItems.size());
        assertEquals(Integer.valueOf(7), playlist.shuffledItems.get(0));
        List<Integer> visited = new ArrayList<>();
        int index;
        // With repeat off, manual next walks the shuffled order until -1, visiting the other 19
        // entries exactly in that order.
        while ((index = playlist.next(Playlist.AdvanceReason.MANUAL)) != -1) {
            visited.add(index);
        }
        assertEquals(playlist.shuffledItems.subList(1, 20), visited);
        assertFalse(visited.contains(7));
    }
}
