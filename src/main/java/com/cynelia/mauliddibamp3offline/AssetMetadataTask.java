/*
 * Reads the tag strings of a bundled audio file off the main thread. doInBackground points a
 * MediaMetadataRetriever at the asset descriptor's byte range and returns what readTags gives
 * back, or null when the retriever throws. onPostExecute then hands that result to the listener
 * through deliver.
 */
package com.cynelia.mauliddibamp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file; a file that can't be read has none.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length pick this file's slice of the packed asset, since the
            // descriptor's file can span more than this one file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The finally closes the descriptor on success and on failure alike, so the task
                // owns the descriptor it is given.
                descriptor.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
