package com.cynelia.mauliddibamp3offline;

/**
 * What the audio cache knows of one track: the file it is downloaded to, whether that download
 * finished, and what is happening to it now.
 */
public class CacheItem {

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public volatile String fileName = "";
    public volatile boolean downloaded;
    public volatile Status status = Status.NONE;
    public volatile int progress;

    /**
     * The shared item returned for keys the cache does not hold; it is never changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.fileName = fileName;
        copy.downloaded = downloaded;
        copy.status = status;
        copy.progress = progress;
        return copy;
    }
}
