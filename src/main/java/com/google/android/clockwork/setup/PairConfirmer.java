/*
 * Callback the pair confirmation fragment uses to report accept or reject.
 */
package com.google.android.clockwork.setup;

interface PairConfirmer {
  void confirmPairing(boolean confirmed);
}
