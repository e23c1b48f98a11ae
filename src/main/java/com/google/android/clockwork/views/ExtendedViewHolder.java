/*
 * The list row holder that adapters build from a row's inflated view.
 */
package com.google.android.clockwork.views;

import android.support.wearable.view.WearableListView;
import android.view.View;

public class ExtendedViewHolder extends WearableListView.ViewHolder {

    public ExtendedViewHolder(View itemView) {
        super(itemView);
    }
}
