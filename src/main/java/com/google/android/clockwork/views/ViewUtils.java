/*
 * Shape helpers for the watch's screens.
 */
package com.google.android.clockwork.views;

import android.content.Context;

public class ViewUtils {

    /**
     * Whether the screen is round, as the context's configuration says.
     */
    public static boolean isCircular(Context context) {
        return context.getResources().getConfiguration().isScreenRound();
    }
}
