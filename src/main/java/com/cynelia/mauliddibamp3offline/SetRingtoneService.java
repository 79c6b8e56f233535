/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * its folder and the sound type, then calls setSound. It broadcasts RINGTONE_SET carrying the new
 * media-store URI, or ERROR on failure, and both broadcasts carry the item and type back. setSound
 * copies the bytes from open into the public folder for that type, replaces any earlier
 * media-store row for the same path and sets the system default. Toasts are posted to the main
 * looper because this work runs off the main thread.
 */
package com.cynelia.mauliddibamp3offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone (1), notification sound (2) or alarm sound (4): copies it to
 * the matching public folder, adds it to the media store as that kind of sound and sets it as the
 * default, then tells the user and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.cynelia.mauliddibamp3offline.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    static final String SOUND_URI = PREFIX + "SOUND_URI";

    /**
     * Bound to the main looper because onHandleIntent runs on a worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // Without the extra the type is TYPE_RINGTONE (1).
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than 1 or 2, such as 4, is named as the alarm sound.
        String typeName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        Intent result;
        try {
            Uri soundUri = setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
            result = new Intent(RINGTONE_SET);
            result.putExtra(SOUND_URI, soundUri);
            showToast(getString(R.string.sound_set, item.title, typeName));
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR);
            showToast(getString(R.string.unable_to_set_sound, typeName));
        }
        // Every category on the intent must be in a receiver's filter, so listeners need
        // CATEGORY_DEFAULT in theirs.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AUDIO_ITEM, item);
        result.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Same mapping as the name: 1 goes to ringtones, 2 to notifications, anything else to
        // alarms.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // The file takes the last segment of the item's URI, so a URI ending in song.mp3 gives
        // song.mp3 and overwrites an earlier file of that name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name);
        // Both streams are closed before the file is registered, so the media store sees the
        // complete copy.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The type is chosen by extension alone: "Song.WAV" gives audio/x-wav, and anything else
        // is audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.toLowerCase(Locale.US).endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        // Exactly one of these three flags is true for types 1, 2 and 4.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The table is picked from the file's path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // A copy added before is replaced, not listed twice.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri soundUri = getContentResolver().insert(table, values);
        // A null insert means no row was made, and this becomes an ERROR.
        if (soundUri == null) {
            throw new IOException("The media store did not take " + file);
        }
        // If the system refuses here, the RuntimeException leads to ERROR, while the copied file
        // and its row stay in place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return soundUri;
    }

    /**
     * The track's bytes: its finished download, the bundled asset, or the network.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Sources are tried in order: a finished download, then the bundled asset, then the item's
        // URI read directly.
        String downloaded = AudioService.getDownloadedPath(item);
        if (downloaded != null) {
            return new FileInputStream(downloaded);
        }
        if (item.isAsset()) {
            return getAssets().open(AudioService.getAssetPath(folder, item));
        }
        return new URL(item.uri).openStream();
    }

    private void showToast(final String message) {
        // Application context is used because the service may stop once its queue is empty, before
        // this runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
