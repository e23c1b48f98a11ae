/*
 * Shows an endlessly spinning indicator under a title, optionally followed by a device name on a
 * second line in a condensed typeface. The static factories store the title and device name in the
 * fragment's arguments, and onCreateView reads them back. Whether the device key is present
 * decides whether the second line appears.
 */
package com.google.android.clockwork.setup;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.google.android.apps.wearable.setup.R;
import com.google.android.clockwork.views.ViewUtils;

public class SpinnerFragment extends Fragment {
    public static SpinnerFragment forDevice(Context ctx, String device) {
        // Uses the pairing_with string resource as the title above the device name.
        return forDeviceAndTitle(ctx, device, ctx.getString(R.string.pairing_with));
    }

    public static SpinnerFragment forDeviceAndTitle(Context ctx, String device, String title) {
        final Bundle args = new Bundle();
        args.putString("title", title);
        // A null device name is replaced with the unknown_device string, so this factory always
        // stores a device key and the second line always appears.
        args.putString("device", device != null ? device : ctx.getString(R.string.unknown_device));
        final SpinnerFragment sf = new SpinnerFragment();
        sf.setArguments(args);
        return sf;
    }

    /**
     * Stores no device key, so only the title line is shown.
     */
    public static SpinnerFragment forTitle(String title) {
        final Bundle args = new Bundle();
        args.putString("title", title);
        final SpinnerFragment sf = new SpinnerFragment();
        sf.setArguments(args);
        return sf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v;
        if (ViewUtils.isCircular(getActivity())) {
            v = inflater.inflate(R.layout.fragment_pairing_circular, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_pairing, container, false);
        }

        final SpannableStringBuilder spinnerStr =
                new SpannableStringBuilder(getArguments().getString("title"));
        if (getArguments().containsKey("device")) {
            spinnerStr.append("\n");
            // The span starts after the newline, so only the device name gets the condensed
            // typeface. A title of length 10 becomes length 11 with the newline, so the span runs
            // from 11 to the end.
            final int startSpan = spinnerStr.length();
            spinnerStr.append(getArguments().getString("device"));
            final TypefaceSpan span = new TypefaceSpan("sans-serif-condensed");
            spinnerStr.setSpan(span, startSpan, spinnerStr.length(), 0);
        }
        final TextView pairWithTextView = (TextView) v.findViewById(R.id.pair_with);
        pairWithTextView.setText(spinnerStr);

        // Rotates from 0 to 360 degrees about the view's own centre, once per second at a constant
        // rate, repeating with no end.
        final RotateAnimation spinAnim = new RotateAnimation(
                0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnim.setDuration(1000);
        spinAnim.setRepeatCount(Animation.INFINITE);
        spinAnim.setInterpolator(new LinearInterpolator());
        v.findViewById(R.id.spinner).startAnimation(spinAnim);
        return v;
    }
}
