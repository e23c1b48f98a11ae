/*
 * Starts PairActivity for pairing broadcasts of the confirmation and display variants, copying the
 * whole intent so the activity gets the same action and extras.
 */
package com.google.android.clockwork.setup;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards pairing requests of the passkey confirmation, display passkey and display PIN
 * variants to PairActivity.
 */
public class PairRequestReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing variant extra reads as ERROR, which matches none of the accepted variants, so that
    // broadcast is ignored.
    int pairVariant =
        intent.getIntExtra(
            BluetoothDevice.EXTRA_PAIRING_VARIANT,
            BluetoothDevice.ERROR);

    if (pairVariant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION
        || pairVariant == BluetoothDevice.PAIRING_VARIANT_DISPLAY_PASSKEY
        || pairVariant == BluetoothDevice.PAIRING_VARIANT_DISPLAY_PIN) {
      // Pass the pairing request on to the pairing activity, in a task of its own, as a start
      // from outside an activity needs.
      Intent passThrough = new Intent(intent).setClass(context, PairActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(passThrough);
    }
  }
}
