package com.cynelia.mauliddibamp3offline;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The URI that the intent for a link opens, with its scheme in the lower case that intent
     * filters match. The code names the caller's kind of link and is passed through unread.
     */
    static Uri transform(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /**
     * A URI that another app can open for a link that is not a web address. intent: links give
     * the data of their intent; links to this app's own files, and links without a scheme, can't
     * be opened elsewhere and throw IllegalArgumentException.
     */
    static Uri toExternal(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "javascript".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("No other app opens " + uri);
        }
        if ("intent".equalsIgnoreCase(scheme)) {
            try {
                Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
                if (data == null) {
                    throw new IllegalArgumentException("The intent link has no address: " + uri);
                }
                return data;
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return uri.normalizeScheme();
    }
}
