/*
 * Shows the companion's name and the pairing code with accept and cancel buttons, and passes the
 * choice to the host activity's confirmPairing. The code first goes on its own line. If that wraps
 * past three lines, it is switched once to sit on the same line as the title.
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
import android.widget.TextView;

import com.google.android.apps.wearable.setup.R;
import com.google.android.clockwork.views.ViewUtils;

/**
 * Fragment that prompts the user to confirm their intent to pair.
 *
 * Depends on:
 * [argument] string "name": the name of the companion to be shown.
 * [argument] string "code": the pairing confirmation code.
 *
 * Callback:
 * - PairConfirmer.confirmPairing
 */
public class PairConfirmFragment extends Fragment {
  boolean mUsingNewlineForCode = true;

  /**
   * A null name falls back to the unknown-device string; the code is stored exactly as given.
   */
  public static PairConfirmFragment forDevice(Context context, String name, String code) {
    // Get the device name.
    if (name == null) {
      // If unknown, use the generic unknown device text.
      name = context.getString(R.string.unknown_device);
    }
    Bundle args = new Bundle();
    args.putString("name", name);
    args.putString("code", code);

    PairConfirmFragment frag = new PairConfirmFragment();
    frag.setArguments(args);
    return frag;
  }

  /* Fragment */

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v;
    // Picks the circular layout on round screens.
    if (ViewUtils.isCircular(container.getContext())) {
      v = inflater.inflate(R.layout.fragment_pair_confirm_circular, container, false);
    } else {
      v = inflater.inflate(R.layout.fragment_pair_confirm, container, false);
    }

    // The secure pairing code may not fit on one line, so check if layout needs different
    // formatting.
    final TextView code = (TextView) v.findViewById(R.id.pair_code);
    code.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v,
                                 int left, int top, int right, int bottom,
                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The flag limits the switch to once; without it, every later layout pass that still
        // measured over three lines would reset the text again.
        if (mUsingNewlineForCode && code.getLineCount() > 3) {
          mUsingNewlineForCode = false;
          code.setText(getCodeString(false));
        }
      }
    });
    code.setText(getCodeString(true));

    // Show the device name in the pairing message.
    TextView pairWith = (TextView) v.findViewById(R.id.pair_with);
    pairWith.setText(getString(R.string.pair_with_device, getArguments().getString("name")));

    // Attach listeners.
    final PairConfirmer pairable = (PairConfirmer) getActivity();
    // The host activity must implement PairConfirmer, or the cast above throws ClassCastException.
    v.findViewById(R.id.pair).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pairable.confirmPairing(true);
      }
    });
    v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pairable.confirmPairing(false);
      }
    });
    return v;
  }

  /**
   * Builds the title, a separator, then the code, with the condensed typeface spanning only the
   * code; with a 12-character title, the span runs from index 13 to the end.
   */
  private SpannableStringBuilder getCodeString(boolean useNewline) {
    final SpannableStringBuilder pairStr = new SpannableStringBuilder(getString(R.string.pairing_code_title));
    if (useNewline) {
      pairStr.append("\n");
    } else {
      pairStr.append(" ");
    }
    int startSpan = pairStr.length();
    pairStr.append(getArguments().getString("code"));
    pairStr.setSpan(new TypefaceSpan("sans-serif-condensed"), startSpan, pairStr.length(), 0);
    return pairStr;
  }
}
