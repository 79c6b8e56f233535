package com.cynelia.mauliddibamp3offline;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in AUDIO_CACHE_FILENAME and saves it, then reports SAVED (with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT), CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends CacheWorkerService {
    static final String ACTION_SET_DOWNLOADED = "com.cynelia.mauliddibamp3offline.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        Intent result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                File file = getFileStreamPath(filename);
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            map.putPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (AudioCacheSaver.write(this, filename, map)) {
                result = newBroadcast("SAVED");
                result.putExtras(intent);
            } else {
                result = newBroadcast("CANCELLED");
            }
        } catch (IOException | RuntimeException e) {
            result = newBroadcast("ERROR");
        }
        result.putExtra(EXTRA_PREFIX + "KEY", key);
        result.putExtra(EXTRA_PREFIX + "PATH", path);
        send(result);
    }
}
