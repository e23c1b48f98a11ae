/*
 * Reads a system property that defaults to false when unset, to decide whether setup screens stay
 * on.
 */
package com.google.android.clockwork.setup;

import android.os.SystemProperties;

public final class Util {
    // Devices that force a screen timeout must not keep the screen on.
    public static boolean getKeepScreenOn() {
        return !SystemProperties.getBoolean("ro.force_screen_timeout", false);
    }

}
