/*
 * Stand-in for the ad service's settings: only the placement that the screens name.
 */
package com.cynelia.mauliddibamp3offline;

public final class AdConfig {
    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
