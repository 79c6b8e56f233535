package com.cynelia.mauliddibamp3offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * An intent for an sms or smsto link: smsto writes to the number, sms views it.
     */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equalsIgnoreCase(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the screen of this app that an app URI names; a path opens that page of the screen.
     * False when the app has no such screen.
     */
    static boolean openAppUri(Context context, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        ComponentName component = new ComponentName(context, context.getPackageName() + "." + screen);
        try {
            context.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Intent intent = new Intent().setComponent(component);
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra("com.cynelia.mauliddibamp3offline.NAVIGATION_PAGE", page);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Views the address in another app; throws ActivityNotFoundException when none takes it.
     */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
