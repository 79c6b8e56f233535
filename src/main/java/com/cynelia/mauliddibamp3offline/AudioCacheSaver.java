package com.cynelia.mauliddibamp3offline;

import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache holds for a file name to that file, and reports
 * SAVED, CANCELLED or ERROR with the file name. The file is replaced only by a complete write.
 */
public class AudioCacheSaver extends CacheWorkerService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        Intent result;
        if (map == null) {
            result = newBroadcast("ERROR");
        } else {
            try {
                result = newBroadcast(write(this, filename, map) ? "SAVED" : "CANCELLED");
            } catch (IOException e) {
                result = newBroadcast("ERROR");
            }
        }
        result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        send(result);
    }

    /**
     * Writes beside the file, then puts the new file in its place; false, with nothing changed,
     * once the service is cancelled.
     */
    static boolean write(CacheWorkerService service, String filename, AudioCacheMap map) throws IOException {
        String partName = filename + ".part";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                service.openFileOutput(partName, MODE_PRIVATE)))) {
            map.write(out);
        }
        File part = service.getFileStreamPath(partName);
        if (service.cancelled) {
            part.delete();
            return false;
        }
        if (!part.renameTo(service.getFileStreamPath(filename))) {
            part.delete();
            throw new IOException("Unable to replace " + filename);
        }
        return true;
    }
}
