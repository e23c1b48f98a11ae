/*
 * Shows a scrollable list of locales during setup, starting at US English. A tap records that a
 * choice was made and asks the settings service to switch locale, but only when the tapped locale
 * differs from the current default. It then tells the hosting activity, which must implement
 * Listener.
 */
package com.google.android.clockwork.setup;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.wearable.setup.R;
import com.google.android.clockwork.settings.SettingsIntents;
import com.google.android.clockwork.views.ViewUtils;

import java.util.Locale;

public class PickLocaleFragment extends Fragment {
    /**
     * Static, so the flag outlives this fragment and any new instance of it; a tap sets it and
     * nothing here ever clears it.
     */
    private static boolean sLocaleChosen = false;

    public interface Listener {
        void onLocaleChosen();
    }

    /**
     * The context argument is never read; the result is only the static flag that a tap in the
     * list sets.
     */
    public static boolean localeChosen(Context context) {
        return sLocaleChosen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isCircular = ViewUtils.isCircular(getActivity());
        final View v;
        if (isCircular) {
            v = inflater.inflate(R.layout.fragment_locale_circular, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_locale, container, false);
        }

        v.findViewById(R.id.root).setKeepScreenOn(Util.getKeepScreenOn());

        final LocaleAdapter adapter = new LocaleAdapter(getActivity(), isCircular);
        final WearableListView localeList = (WearableListView) v.findViewById(R.id.locales);
        localeList.setAdapter(adapter);
        // Recentres the list whenever its bounds actually change, such as on the first layout or a
        // resize; a layout pass with identical bounds does nothing.
        localeList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    View v,
                    int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (left != oldLeft || top != oldTop ||
                        right != oldRight || bottom != oldBottom) {
                    localeList.animateToCenter();
                }
            }
        });
        localeList.setClickListener(new WearableListView.ClickListener() {
            @Override
            public void onClick(WearableListView.ViewHolder holder) {
                sLocaleChosen = true;
                // holder.getPosition() indexes the same adapter the list was given, so the tapped
                // row maps to its locale.
                Locale locale = adapter.getLocaleAt(holder.getPosition()).locale;
                // Skips the service call when the user picks the locale already in use, but the
                // choice is still reported to the activity afterwards.
                if (!locale.equals(Locale.getDefault())) {
                    Intent intent = SettingsIntents.getSetLocaleIntent(locale);
                    getActivity().startService(intent);
                }
                ((PickLocaleFragment.Listener) getActivity()).onLocaleChosen();
            }

            @Override
            public void onTopEmptyRegionClick() {}
        });
        // Starts the list at the row for Locale.US whatever the current default locale is.
        localeList.scrollToPosition(adapter.getPositionForLocale(Locale.US));
        return v;
    }
}
