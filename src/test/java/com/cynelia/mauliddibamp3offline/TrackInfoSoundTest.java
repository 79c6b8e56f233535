/*
 * Drives two kinds of action from the Audio546855 screen's context menu: track info, and setting a
 * track as ringtone, notification or alarm sound. For files, track info reads tags from
 * Robolectric's metadata retriever, which setUpDevice keys by a hash of the file's first 512 bytes
 * so a test can register tags for an asset. For live streams it reads the status page of a local
 * StreamServer. The sound tests grant or deny storage and write-settings through the shadows,
 * record the SetRingtoneService broadcasts, and check the copied file, the system default and the
 * toasts. Each test first sets the playlist or device state it needs, then launches the screen.
 */
package com.cynelia.mauliddibamp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cynelia.mauliddibamp3offline.stubs.StreamServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class TrackInfoSoundTest extends AppTestBase {
    private static final String TONE_A = "Audio546855/playlist_989130_856181_546855/tone_440.wav";

    @Before
    public void setUpDevice() {
        // Copying a sound needs mounted external storage; the toast test later switches to
        // MEDIA_REMOVED to get the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A GSM phone type lets the device make calls, so "Set as ringtone" is offered; the toast
        // test switches to PHONE_TYPE_NONE.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The media stack's tag reader tells files apart by their first bytes.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer head = ByteBuffer.allocate(512);
            try {
                new FileInputStream(fd).getChannel().read(head, offset);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return "file:" + Arrays.hashCode(head.array());
        });
    }

    /**
     * A hidden field gives null, while a visible empty one gives "", so assertNull here means the
     * field is hidden.
     */
    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * The lookups then search inside the info layout's scroll view rather than the whole window.
     */
    private static View infoDialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTagsOrElseItsOwnTitle() throws Exception {
        // Builds from the asset's own bytes the key the transform will produce. The tags apply
        // only if the app gives the retriever a descriptor whose bytes at the offset start the
        // same way.
        byte[] head = new byte[512];
        try (InputStream in = app.getAssets().open(TONE_A)) {
            new DataInputStream(in).readFully(head);
        }
        DataSource tone = DataSource.toDataSource("file:" + Arrays.hashCode(head));
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning Fork");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1939");
        Audio546855 screen = Host.launch(Audio546855.class).get();

        // Selecting without settling first shows a ProgressDialog; the tag dialog replaces it only
        // after Host.settle runs the pending work.
        screen.onContextItemSelected(contextItem(screen, row(screen, 0), "Track info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.settle();
        View info = infoDialogView();
        assertEquals("A440", text(info, R.id.title_text));
        assertEquals("Tuning Fork", text(info, R.id.artist_text));
        // With no album tag registered, both the album text and its heading are hidden.
        assertNull(text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("1939", text(info, R.id.year_text));
        assertEquals("A two-second tone at 440 Hz", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));

        ShadowDialog.getLatestDialog().dismiss();
        // Row 1 has no registered tags, because its bytes hash to a different key, so the title
        // falls back to the playlist title and the artist stays hidden.
        pickContext(screen, row(screen, 1), "Track info");
        info = infoDialogView();
        assertEquals("Tone C", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatus() throws Exception {
        // Max listeners 32 and 128 kbps reappear in the status text; closing the server ends any
        // open stream.
        try (StreamServer server = new StreamServer(new File("."), "Night Song", 128, 32)) {
            // The second stream points at loopback port 1, where the test expects no server, so
            // its status request fails.
            savePlaylist(app, item(server.url("/stream"), "Radio", AudioItem.Type.LIVE_STREAM),
                    item("http://127.0.0.1:1/stream", "Gone Radio", AudioItem.Type.LIVE_STREAM));
            Audio546855 screen = Host.launch(Audio546855.class).get();
            // openStream returns once the response headers arrive, and the server counts the
            // listener before sending them. The info is picked while this connection is open,
            // which is why listeners and peak read 1.
            try (InputStream listener = new URL(server.url("/stream")).openStream()) {
                listener.read(new byte[100]);
                pickContext(screen, row(screen, 0), "Track info");
            }
            View info = infoDialogView();
            String sep = System.getProperty("line.separator");
            // The title line joins the playlist title, two line separators and the song title from
            // the server's status.
            assertEquals("Radio" + sep + sep + "Night Song", text(info, R.id.title_text));
            String status = text(info, R.id.shoutcast_text);
            assertTrue(status, status.startsWith("Stream is online"));
            // The unique count is the number of distinct client addresses; this single loopback
            // listener gives 1.
            assertTrue(status, status.contains("Listeners: 1 (1 unique)"));
            assertTrue(status, status.contains("Peak listeners: 1"));
            assertTrue(status, status.contains("Maximum listeners: 32"));
            assertTrue(status, status.contains("Bitrate: 128 kbps"));
            ShadowDialog.getLatestDialog().dismiss();

            pickContext(screen, row(screen, 1), "Track info");
            info = infoDialogView();
            assertEquals("Gone Radio", text(info, R.id.title_text));
            assertEquals("About Gone Radio", text(info, R.id.description_text));
            assertNull(text(info, R.id.shoutcast_text));
            ShadowDialog.getLatestDialog().dismiss();

            // The next request for the stream that told nothing asks no server.
            screen.onContextItemSelected(contextItem(screen, row(screen, 1), "Track info"));
            // A null task right after selection shows that no request was started; the dialog
            // still appears once settled, from the earlier failed result.
            assertNull(screen.trackInfoTask);
            Host.settle();
            assertEquals("Gone Radio", text(infoDialogView(), R.id.title_text));
        }
    }

    /**
     * Storage granted, and write-settings as given.
     */
    private void grantSoundRights(boolean writeSettings) {
        allowWriteSettings(writeSettings);
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void allowWriteSettings(boolean allowed) {
        // The write-settings app op is set for this app's uid and package: MODE_ALLOWED when
        // allowed, MODE_ERRORED otherwise.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void eachSoundTypeIsCopiedAndMadeTheDefault() {
        grantSoundRights(true);
        List<Intent> set = record(SetRingtoneService.RINGTONE_SET);
        Audio546855 screen = Host.launch(Audio546855.class).get();
        List<Intent> errs = record(SetRingtoneService.ERROR);
        String[][] entries = {
                {"Set as ringtone", Environment.DIRECTORY_RINGTONES},
                {"Set as notification sound", Environment.DIRECTORY_NOTIFICATIONS},
                {"Set as alarm sound", Environment.DIRECTORY_ALARMS}};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Each pass picks one entry, copies tone_440.wav into the matching public folder and makes
        // it the default. For index 2, "Set as alarm sound" writes to the Alarms folder, and the
        // third broadcast's SOUND_URI must equal the TYPE_ALARM default.
        for (int index = 0; index < 3; index++) {
            pickContext(screen, row(screen, 0), entries[index][0]);
            assertEquals(index + 1, set.size());
            File copy = new File(Environment.getExternalStoragePublicDirectory(entries[index][1]), "tone_440.wav");
            assertEquals(16044, copy.length());
            assertEquals(set.get(index).getParcelableExtra(SetRingtoneService.SOUND_URI), RingtoneManager.getActualDefaultRingtoneUri(app, types[index]));
        }
    }

    @Test
    public void withoutWriteSettingsTheUserIsSentToTheSystemScreenAndTheRequestResumes() {
        grantSoundRights(false);
        List<Intent> set = record(SetRingtoneService.RINGTONE_SET);
        Audio546855 screen = Host.launch(Audio546855.class).get();
        pickContext(screen, row(screen, 1), "Set as alarm sound");
        // Without write-settings, the screen first shows a dialog; its positive button starts the
        // system write-settings screen for a result.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertTrue(set.isEmpty());

        allowWriteSettings(true);
        // The result code 0 is RESULT_CANCELED, yet the request resumes, so the screen checks the
        // setting again rather than trusting the result.
        shadowOf(screen).receiveResult(settings, 0, null);
        Host.settle();
        assertEquals(1, set.size());
        assertEquals(RingtoneManager.TYPE_ALARM, set.get(0).getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        allowWriteSettings(true);
        shadowOf((Application) app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Intent> set = record(SetRingtoneService.RINGTONE_SET);
        Audio546855 screen = Host.launch(Audio546855.class).get();
        pickContext(screen, row(screen, 0), "Set as notification sound");
        // Storage requests use request code 2. Robolectric does not answer them, so the denial is
        // delivered by hand next.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.settle();
        assertTrue(set.isEmpty());
    }

    @Test
    public void soundsThatCantBeSetAreRefusedWithATellingToast() throws Exception {
        grantSoundRights(true);
        savePlaylist(app, item("http://127.0.0.1:1/live", "Radio", AudioItem.Type.LIVE_STREAM),
                item(TONE_A, "Tone A", AudioItem.Type.ASSET));
        // Success and error broadcasts go into one list, so any of them fails the final isEmpty
        // check.
        List<Intent> set = record(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
        Audio546855 screen = Host.launch(Audio546855.class).get();

        pickContext(screen, row(screen, 0), "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // The menu was opened while the device could still make calls.
        MenuItem ringtone = contextItem(screen, row(screen, 1), "Set as ringtone");
        // The item was taken from a menu built while calls were possible. The rebuilt menu drops
        // the entry, but selecting the old item must still be refused, so the check also runs at
        // selection time.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(screen, row(screen, 1)).contains("Set as ringtone"));
        screen.onContextItemSelected(ringtone);
        Host.settle();
        assertEquals("This device cannot make calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pickContext(screen, row(screen, 1), "Set as notification sound");
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(set.isEmpty());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // Port 1 is expected to answer nothing, so the task is still pending when the dialog is
        // cancelled.
        savePlaylist(app, item("http://127.0.0.1:1/track.wav", "Far Track", AudioItem.Type.URL));
        Audio546855 screen = Host.launch(Audio546855.class).get();
        screen.onContextItemSelected(contextItem(screen, row(screen, 0), "Track info"));
        // Kept here because cancelling clears the screen's field.
        TrackInfoTask<?, ?> task = screen.trackInfoTask;
        // Back on the dialog: Robolectric's dialogs keep the cancel listener in their shadow.
        Dialog progress = ShadowDialog.getLatestDialog();
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        Host.settle();
        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingTrackInfoItem);
        // After cancelling, no info dialog appears once settled.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
