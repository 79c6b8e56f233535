package com.cynelia.mauliddibamp3offline;

import android.os.AsyncTask;

/**
 * A background task over the audio cache, such as loading it for a screen.
 */
abstract class AudioCacheTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
