/*
 * An AsyncTask: doInBackground removes each given path on a worker thread, and onPostExecute
 * passes the combined result to the callback on the main thread.
 */
package com.cynelia.mauliddibamp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all of them are gone.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted; only a failed delete of an existing
            // file makes the result false, and the remaining paths are still tried.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback the result is dropped.
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
