package com.cynelia.mauliddibamp3offline;

import android.net.Uri;

/**
 * App URIs name a screen of this app: the scheme is the one that the HTML screen replays for app
 * links after about:blank, and the host the screen, e.g. andromo://Audio546855.
 */
final class UriUtils {
    static final String APP_SCHEME = "andromo";
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    static boolean isAppUri(Uri uri) {
        return uri != null && APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    static boolean isWebUri(Uri uri) {
        String scheme = uri != null ? uri.getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * A tel: URI with only the characters a dialer takes: digits, +, *, # and comma pauses.
     */
    static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        return Uri.fromParts("tel", number != null ? number.replaceAll("[^0-9+*#,;]", "") : "", null);
    }

    /**
     * The URI as a person reads it, with escapes decoded.
     */
    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Long text is cut to its start and end around an ellipsis.
     */
    static String formatForDisplay(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        int half = (MAX_DISPLAY_LENGTH - 1) / 2;
        return text.substring(0, half) + "\u2026" + text.substring(text.length() - half);
    }
}
