package com.cynelia.mauliddibamp3offline;

/**
 * How tracks from the network are played: streamed as they arrive, or downloaded first.
 */
public enum StreamMode {
    STREAM,
    DOWNLOAD
}
