package com.cynelia.mauliddibamp3offline;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    static final String KEY_STREAM_MODE = "stream_mode";

    private PodcastPreferences() {
    }

    /**
     * The stream mode kept in the default preferences; STREAM when none is stored or the stored
     * name is not a StreamMode.
     */
    static StreamMode getStreamMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_MODE, StreamMode.STREAM.name());
        try {
            return StreamMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return StreamMode.STREAM;
        }
    }
}
