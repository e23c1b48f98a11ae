/*
 * Caches the display shape and, on circular screens, the bottom offset, which is read from the
 * settings display-shape provider as key and value rows. A single static instance is shared by all
 * callers, and the first getInstance call fixes the context and shape for all later ones.
 */
package com.google.android.clockwork.setup;

import android.content.Context;
import android.database.Cursor;

import com.google.android.clockwork.settings.SettingsContract;
import com.google.android.clockwork.views.ViewUtils;

/**
 * LayoutUtils - Provides access to shape-specific content based on the display shape.
 */
public class LayoutUtils {

    private final Context mContext;
    private static LayoutUtils sInstance;

    /**
     * -1 means not yet read or not found. It is also what getOffsetBottom returns on non-circular
     * screens.
     */
    private int mBottomOffset = -1;
    private boolean mCircular;

    private LayoutUtils(Context context) {
        mContext = context;
        mCircular = ViewUtils.isCircular(context);
    }

    /** Returns the shared {@code LayoutUtils} instance, creating it on first use. */
    public static LayoutUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LayoutUtils(context);
        }
        return sInstance;
    }

    /** Returns the display's bottom offset on circular screens, or -1 when it is unknown. */
    public int getOffsetBottom() {
        // A query that finds no "bottom_offset" row leaves -1, so the provider is queried again on
        // the next call.
        if (mCircular && mBottomOffset == -1) {
            Cursor cursor = mContext.getContentResolver()
                    .query(SettingsContract.DISPLAY_SHAPE_URI, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // Column 0 holds the key and column 1 the value; if several rows match,
                        // the last one wins.
                        if (cursor.getString(0).equals("bottom_offset")) {
                            mBottomOffset = cursor.getInt(1);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return mBottomOffset;
    }
}
