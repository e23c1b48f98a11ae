/*
 * Pairing after setup: PairRequestReceiver forwards requests to PairActivity, which shows them.
 */
package com.google.android.clockwork.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.apps.wearable.setup.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test here gets the base class's per-test setup: cleared static app state, a fresh settings
 * provider and a default adapter with a known address.
 */
public class PairingAfterSetupTest extends SetupTestBase {
    /**
     * The one remote device used throughout; its name "Phone" is the text the pair dialog is
     * expected to show as "Pair with Phone?".
     */
    private final BluetoothDevice mPhone = device("AA:BB:CC:DD:EE:01", "Phone");

    @Test
    public void theReceiverForwardsDisplayAndConfirmationVariants() {
        // Each variant is sent in turn and checked against the next queued start;
        // getNextStartedActivity removes what it returns, so each pass sees only the start caused
        // by its own broadcast.
        for (int variant : new int[] {
                BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION,
                BluetoothDevice.PAIRING_VARIANT_DISPLAY_PASSKEY,
                BluetoothDevice.PAIRING_VARIANT_DISPLAY_PIN}) {
            send(pairingRequest(mPhone, variant, 42));
            // If the receiver starts nothing, started is null and the next line fails the test
            // with a NullPointerException.
            final Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(PairActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(BluetoothDevice.ACTION_PAIRING_REQUEST, started.getAction());
            // The default of -1 makes a missing extra fail instead of matching.
            assertEquals(variant, started.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1));
            assertEquals(42, started.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, -1));
        }
        // Neither a PIN-entry request nor a request with no variant extra may start anything; the
        // single assertNull covers both sends, because a start from either would still be waiting
        // in the queue.
        send(pairingRequest(mPhone, BluetoothDevice.PAIRING_VARIANT_PIN, 42));
        send(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mPhone));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Starts PairActivity directly from a passkey-confirmation request, not through the receiver,
     * and checks that the device name and the key 987654 are on screen before a test acts on it.
     */
    private PairActivity launchPairActivity() {
        final PairActivity activity = Robolectric.buildActivity(PairActivity.class, pairingRequest(
                mPhone, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION, 987654)).setup().get();
        // Work that the activity posted while starting runs only when the main looper idles, so
        // the screen is read after this.
        idle();
        assertTrue(screen(activity).contains("Pair with Phone?"));
        assertTrue(screen(activity).contains("987654"));
        return activity;
    }

    @Test
    public void pairActivityClosesOnReject() {
        final PairActivity activity = launchPairActivity();
        click(activity, R.id.cancel);
        // Rejecting must leave the device without a true pairing confirmation.
        assertFalse(shadowOf(mPhone).getPairingConfirmation());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pairActivityStopsTheSessionWithoutCompletingSetupAgain() {
        final PairActivity activity = launchPairActivity();
        // While the request is shown, the adapter is expected to be connectable and discoverable.
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        click(activity, R.id.pair);
        // The activity is expected to finish only once the platform-style bond-state broadcast
        // reports BOND_BONDED, and to drop the adapter back to connectable only.
        send(bondState(mPhone, BluetoothDevice.BOND_BONDED));
        assertTrue(activity.isFinishing());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, adapter.getScanMode());
        // Ending the pairing session must neither mark the device provisioned nor change
        // MainActivity's enabled state from its default.
        assertFalse(provisioned());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, MainActivity.class)));
    }

    @Test
    public void mainActivityReenablesTheReceiverWhenDestroyed() {
        // While MainActivity is alive, the receiver is expected to be disabled; destroying it must
        // set ENABLED explicitly, not leave it at the default.
        final ComponentName receiver = new ComponentName(app, PairRequestReceiver.class);
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
        // The controller steps through pause, stop and destroy in lifecycle order.
        controller.pause().stop().destroy();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
    }
}
