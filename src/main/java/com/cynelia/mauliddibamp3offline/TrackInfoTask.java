package com.cynelia.mauliddibamp3offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's details off the main thread and hands them to a listener on it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }

    /**
     * Title, artist, album and year tags, each null when absent. Releases the retriever.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    static void deliver(Listener listener, String[] tags) {
        if (tags == null) {
            tags = new String[4];
        }
        listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
