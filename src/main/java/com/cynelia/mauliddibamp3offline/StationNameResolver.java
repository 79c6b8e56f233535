package com.cynelia.mauliddibamp3offline;

import android.content.Context;
import android.content.res.Resources;

/**
 * Station ids are string resources that name the station. The default station is the app itself.
 */
final class StationNameResolver {
    private StationNameResolver() {
    }

    static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int stationId) {
        if (stationId > 0) {
            try {
                return context.getString(stationId);
            } catch (Resources.NotFoundException e) {
                // falls back to the app's label
            }
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
