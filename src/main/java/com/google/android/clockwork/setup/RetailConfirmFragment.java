/*
 * Asks the user to confirm or cancel entering retail mode, using a round or square layout. The
 * answer goes to the hosting activity as true or false, and that activity must implement
 * Confirmer.
 */
package com.google.android.clockwork.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.wearable.setup.R;
import com.google.android.clockwork.views.ViewUtils;

public class RetailConfirmFragment extends Fragment {

    public interface Confirmer {
        void confirmRetail(boolean accepted);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v;
        if (ViewUtils.isCircular(container.getContext())) {
            v = inflater.inflate(R.layout.fragment_enter_retail_circular, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_enter_retail, container, false);
        }
        // The cast happens once when the view is created, so an activity that does not implement
        // Confirmer fails here with ClassCastException rather than on a button press.
        final Confirmer c = (Confirmer) getActivity();
        v.findViewById(R.id.enter_retail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c.confirmRetail(true);
            }
        });
        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c.confirmRetail(false);
            }
        });
        return v;
    }
}
