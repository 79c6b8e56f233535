/*
 * Stand-in for the ad service. No ad network can be reached here, so it loads no ad: it leaves the
 * screen's ad container empty and hidden.
 */
package com.cynelia.mauliddibamp3offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        hide(container);
    }

    public static void loadContentAd(Activity activity, LinearLayout container, AdConfig.Placement placement) {
        hide(container);
    }

    /**
     * The real service forgets its loaded ads here; the stand-in keeps none.
     */
    public static void reset() {
    }

    private static void hide(LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }
}
