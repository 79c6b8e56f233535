/*
 * Loads one cache file as a worker service. The FILENAME extra names a file among the app's
 * private files, which is read with AudioCacheMap.read and stored in AudioCacheService under that
 * name unless the service was cancelled meanwhile. A non-null intent ends in a single broadcast
 * that carries back the FILENAME and MERGE_AND_DELETE extras it came with.
 */
package com.cynelia.mauliddibamp3offline;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file into memory (AudioCacheService.putCache) and reports LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR, each with the file name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends CacheWorkerService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        Intent result;
        if (filename == null || filename.length() == 0) {
            result = newBroadcast("ERROR");
        } else {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = newBroadcast("FILE_NOT_FOUND");
            } else {
                try {
                    AudioCacheMap map = AudioCacheMap.read(file);
                    // The check comes after the read, so a cancel that arrives during a long read
                    // still keeps the map out of AudioCacheService.
                    if (cancelled) {
                        result = newBroadcast("CANCELLED");
                    } else {
                        AudioCacheService.putCache(filename, map);
                        result = newBroadcast("LOADED");
                    }
                } catch (IOException e) {
                    result = newBroadcast("ERROR");
                }
            }
        }
        result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // MERGE_AND_DELETE is not acted on here. It is only echoed back, and is false when the
        // request lacked it.
        result.putExtra(EXTRA_PREFIX + "MERGE_AND_DELETE",
                intent.getBooleanExtra(EXTRA_PREFIX + "MERGE_AND_DELETE", false));
        send(result);
    }
}
