package com.cynelia.mauliddibamp3offline;

import android.app.PendingIntent;

/**
 * Keeps which tracks are downloaded and downloads them.
 */
public interface AudioCache {

    interface ItemListener {
        void onItemStatus(String key, CacheItem.Status status);
    }

    /**
     * Downloads the track at key, unless it is on disk already and overwrite is off. With autoplay
     * the intent is sent once the file is there.
     */
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
