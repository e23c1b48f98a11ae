/*
 * Content URIs of the watch's settings app. Both hold rows of key (column 0) and value (column 1):
 * the display shape and its bottom offset under DISPLAY_SHAPE_URI, any other setting under
 * ALL_SETTINGS_URI. An update stores each of its values under its key.
 */
package com.google.android.clockwork.settings;

import android.net.Uri;

public class SettingsContract {

    private static final String AUTHORITY = "com.google.android.apps.wearable.settings";

    public static final Uri DISPLAY_SHAPE_URI =
            new Uri.Builder().scheme("content").authority(AUTHORITY).path("display_shape").build();

    public static final Uri ALL_SETTINGS_URI =
            new Uri.Builder().scheme("content").authority(AUTHORITY).path("all").build();
}
