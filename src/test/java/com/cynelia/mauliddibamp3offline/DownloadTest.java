/*
 * Tests the app's offline downloads against a local server that serves the app's asset files. Each
 * test launches the Audio546855 screen through Host, acts on playlist rows through their context
 * menus or sends intents straight to the cache service, and then checks the result. The checks
 * look at AudioCacheService's in-memory items, files on disk and local broadcasts captured with
 * record(). setUp writes a three-row playlist before each launch, and the server is closed after
 * each test.
 */
package com.cynelia.mauliddibamp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.cynelia.mauliddibamp3offline.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class DownloadTest extends AppTestBase {
    /**
     * Path, under the served assets directory, of the file that row 0 points at; most tests
     * download this one.
     */
    private static final String TONE = "/Audio546855/playlist_989130_856181_546855/tone_523.wav";
    /**
     * Action prefix of the cache service's broadcasts; tests append DOWNLOADING, DELETED, SAVED,
     * LOADED or ALREADY_IN_CACHE.
     */
    private static final String CACHE = "com.cynelia.mauliddibamp3offline.AudioCache.broadcast.";

    private StreamServer server;
    private String url;

    @Before
    public void setUpRemoteHost() throws Exception {
        // Reports external storage as mounted, so code that checks the storage state sees it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new StreamServer(new File("src/main/assets"), "Night Song", 128, 8);
        url = server.url(TONE);
        // Row order matters to every test: row 0 is the served file, row 1 the "/stream" path and
        // row 2 an HTML page, all as URL items.
        savePlaylist(app, item(url, "Remote Tone", AudioItem.Type.URL), item(server.url("/stream"), "Long Tone", AudioItem.Type.URL),
                item(server.url("/Html147565/index.html"), "Not Audio", AudioItem.Type.URL));
    }

    @After
    public void stopRemoteHost() {
        server.close();
    }

    /**
     * Null until Host has created the service, or after it has been destroyed.
     */
    private static AudioCacheService cacheService() {
        return Host.service(AudioCacheService.class);
    }

    /**
     * Runs the screen to its end and settles, so unbinds and any stops the screen triggers take
     * effect before the simulated restart.
     */
    private static void close(ActivityController<Audio546855> controller) {
        controller.pause().stop().destroy();
        Host.settle();
    }

    @Test
    public void downloadKeepsTheTrackForOfflinePlay() {
        // Keeps every progress broadcast; only the last one is checked, for the total byte count.
        List<Intent> progress = record("com.cynelia.mauliddibamp3offline.FileDownloader.broadcast.PROGRESS");
        // What the notification shows at each progress report.
        IntentFilter progressFilter = new IntentFilter("com.cynelia.mauliddibamp3offline.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Integer> shown = new ArrayList<>();
        // Reads the download notification at the moment of each progress broadcast, so the last
        // entry is the notification's max after the final report.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progressFilter);
        ActivityController<Audio546855> controller = Host.launch(Audio546855.class);
        Audio546855 screen = controller.get();
        assertTrue(contextMenu(screen, row(screen, 0)).contains("Download and play"));
        // pickContext settles, so the download has finished on its background task before the
        // checks run.
        pickContext(screen, row(screen, 0), "Download");

        String path = cacheService().getItemPath(url);
        // The same 16044 must match the file length, the last progress TOTAL_BYTES and the
        // notification's EXTRA_PROGRESS_MAX.
        assertEquals(16044, new File(path).length());
        assertTrue(cacheService().getItem(url).downloaded);
        assertEquals(16044L, progress.get(progress.size() - 1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(Integer.valueOf(16044), shown.get(shown.size() - 1));
        // The download was saved to the cache file, and the restart below relies on that file.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        close(controller);

        // A new process: nothing in memory, the cache comes back from its file.
        Host.reset();
        // With memory cleared, the menu and playback can only be right if the cache was read back
        // from audio_cache.dat.
        screen = Host.launch(Audio546855.class).get();
        List<String> menu = contextMenu(screen, row(screen, 0));
        assertTrue(menu.contains("Delete download"));
        assertFalse(menu.contains("Download"));
        tapRow(screen, 0);
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // Playing but not streaming shows the player took the downloaded file, not the URL.
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysTheFileOnceItIsThere() {
        Audio546855 screen = Host.launch(Audio546855.class).get();
        pickContext(screen, row(screen, 0), "Download and play");
        AudioService player = Host.service(AudioService.class);
        assertTrue(cacheService().getItem(url).downloaded);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        // Index 0 is the row that was picked.
        assertEquals(0, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void cancelDownloadStopsItAndRemovesThePart() throws Exception {
        // Row 1; its download is still running when it is cancelled.
        String stream = server.url("/stream");
        Audio546855 screen = Host.launch(Audio546855.class).get();
        List<Intent> downloading = record(CACHE + "DOWNLOADING");
        // Called without settling, so the download goes on on its own thread. The loop below runs
        // only the main looper, up to 200 times 10 ms (about two seconds), until DOWNLOADING
        // arrives.
        screen.onContextItemSelected(contextItem(screen, row(screen, 1), "Download"));
        for (int wait = 0; wait < 200 && downloading.isEmpty(); wait++) {
            Host.runMain();
            Thread.sleep(10);
        }
        String path = cacheService().getItemPath(stream);
        // While a download runs, its data goes to the item path plus ".part".
        assertTrue(new File(path + ".part").exists());
        screen.onContextItemSelected(contextItem(screen, row(screen, 1), "Cancel download"));
        Host.settle();
        assertFalse(new File(path + ".part").exists());
        assertFalse(new File(path).exists());
        // A cancelled item keeps its entry with status CANCELLED.
        assertEquals(CacheItem.Status.CANCELLED, cacheService().getItem(stream).status);
    }

    @Test
    public void deleteDownloadRemovesTheFile() {
        Audio546855 screen = Host.launch(Audio546855.class).get();
        pickContext(screen, row(screen, 0), "Download");
        String path = cacheService().getItemPath(url);
        // Recorded after the download, so only the delete's broadcast is captured.
        List<Intent> deleted = record(CACHE + "DELETED");
        pickContext(screen, row(screen, 0), "Delete download");
        assertFalse(new File(path).exists());
        assertFalse(cacheService().getItem(url).downloaded);
        assertEquals(url, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        // After the delete, the menu offers Download again.
        assertTrue(contextMenu(screen, row(screen, 0)).contains("Download"));
    }

    /**
     * Explicit intent for AudioCacheService, so Host resolves it by component without the
     * manifest.
     */
    private Intent cacheIntent(String action) {
        return new Intent("com.cynelia.mauliddibamp3offline.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    @Test
    public void theCacheServiceTakesItsIntentsAndMergesTheOldCacheFile() throws Exception {
        // Writes an old-named cache file with one entry. The launch must merge that entry into the
        // service, delete the file and mark the name as not found.
        AudioCacheMap old = new AudioCacheMap(null);
        old.putPath("http://old.example/a.mp3", "/nowhere/a.mp3");
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio546855_cache.dat", 0))) {
            old.write(out);
        }
        List<Intent> saved = record(CACHE + "SAVED");
        List<Intent> loaded = record(CACHE + "LOADED");
        Host.launch(Audio546855.class);
        assertTrue(cacheService().isCached("http://old.example/a.mp3"));
        assertFalse(app.getFileStreamPath("Audio546855_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio546855_cache.dat"));

        // One plain save gives one SAVED; an ONLY_IF_CHANGED save with nothing changed adds none.
        app.startService(cacheIntent("SAVE_CACHE"));
        Host.settle();
        assertEquals(1, saved.size());
        app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.settle();
        assertEquals(1, saved.size());
        // A change made after the saver has written, before its reply, is saved the next time.
        cacheService().saveCache("audio_cache.dat");
        // Takes the saver's intent before Host can start it, so the test runs AudioCacheSaver
        // itself and the status change comes after the write.
        Intent saving = shadowOf((Application) app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(saving);
        // Moves the clock 10 ms past the write before the change.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        cacheService().setItemStatus("http://old.example/a.mp3", CacheItem.Status.ERROR);
        Host.settle();
        // Count 2 comes from the save that ran above. Count 3 below shows the ONLY_IF_CHANGED save
        // still writes, because the change came after that write.
        assertEquals(2, saved.size());
        app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.settle();
        assertEquals(3, saved.size());

        // A DOWNLOAD intent downloads and then saves, so SAVED reaches 4.
        app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        Host.settle();
        assertTrue(cacheService().isDownloaded(url));
        assertEquals(4, saved.size());

        loaded.clear();
        // LOAD_CACHE reads the file back; the downloaded flag surviving shows the download was
        // saved.
        app.startService(cacheIntent("LOAD_CACHE"));
        Host.settle();
        assertEquals(1, loaded.size());
        assertTrue(cacheService().getItem(url).downloaded);

        String path = cacheService().getItemPath(url);
        // A DELETE intent removes the file and clears the flag, as the menu entry does.
        app.startService(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url));
        Host.settle();
        assertFalse(new File(path).exists());
        assertFalse(cacheService().getItem(url).downloaded);
    }

    @Test
    public void downloadRules() throws Exception {
        List<Intent> already = record(CACHE + "ALREADY_IN_CACHE");
        List<Intent> errors = record("com.cynelia.mauliddibamp3offline.FileDownloader.broadcast.ERROR");
        Audio546855 screen = Host.launch(Audio546855.class).get();
        AudioCacheService cache = cacheService();
        // No old cache file: it is marked not found, so it is not looked for again.
        assertTrue(AudioCacheService.isNotFound(app, "Audio546855_cache.dat"));

        // The first pick downloads row 0. queueDownload on it again still returns true but only
        // broadcasts ALREADY_IN_CACHE and leaves the foreground.
        pickContext(screen, row(screen, 0), "Download");
        assertTrue(cache.queueDownload(url));
        Host.settle();
        assertEquals(url, already.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Row 2 serves HTML. The download fails with an error naming text/html, the item gets
        // status ERROR and no file is kept.
        String page = server.url("/Html147565/index.html");
        pickContext(screen, row(screen, 2), "Download");
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(new File(cache.getItemPath(page)).exists());

        // With no active network, queueDownload refuses, returns false, leaves the item at NONE
        // and still leaves the foreground.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String stream = server.url("/stream");
        assertFalse(cache.queueDownload(stream));
        assertEquals(CacheItem.Status.NONE, cache.getItem(stream).status);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A save of the same file while one runs is dropped.
        cache.saveCache("audio_cache.dat");
        cache.saveCache("audio_cache.dat");
        int savers = 0;
        Intent started;
        while ((started = shadowOf((Application) app).getNextStartedService()) != null) {
            savers += AudioCacheSaver.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, savers);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // Starts FileDownloader directly, naming a different cache file. The result must land in
        // other_cache.dat and not in the running service's cache.
        List<Intent> downloaded = record(CACHE + "DOWNLOADED");
        Host.launch(Audio546855.class);
        // A path made by a fresh map, independent of the service's cache.
        String path = new AudioCacheMap(null).createPath(url);
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TO_PATH", path)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat"));
        Host.settle();
        assertEquals(path, downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        AudioCacheMap other = AudioCacheMap.read(app.getFileStreamPath("other_cache.dat"));
        assertTrue(other.getItem(url).downloaded);
        assertEquals(path, other.getPath(url));
        assertFalse(cacheService().isCached(url));
    }
}
