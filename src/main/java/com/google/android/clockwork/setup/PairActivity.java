/*
 * Shows the pairing screen for one forwarded request: it hands its launch intent to the Bluetooth
 * manager once, and closes on rejection or completion without finishing setup.
 */
package com.google.android.clockwork.setup;

public class PairActivity extends MainActivity {
  private boolean mSentIntent;

  @Override
  void showStartFragment() {
    if (!mSentIntent) {
      mBluetoothManager.onReceive(this, getIntent());
      mSentIntent = true;
    }
  }

  @Override
  public void confirmPairing(boolean confirmed) {
    super.confirmPairing(confirmed);
    if (!confirmed) {
      finish();
    }
  }

  @Override
  protected boolean shouldWaitForBoot() {
    return false;
  }

  @Override
  protected void doComplete(boolean enterRetailMode) {
    LocalBluetoothManager.stopIfRunning();
    finish();
  }
}
