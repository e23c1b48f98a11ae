/*
 * Classic pairing: discovery, the device list, bonding, PAN tethering, a request while stopped and
 * the round layout.
 */
package com.google.android.clockwork.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Bundle;
import android.view.WindowInsets;
import android.widget.ListView;

import com.google.android.apps.wearable.setup.R;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Covers ClassicPairingActivity from end to end: the list of discovered devices, picking one,
 * confirming the pairing request, bonding, giving up the PAN proxy, finishing with a result, and
 * padding its root on a round screen.
 */
public class ClassicPairingActivityTest extends SetupTestBase {
    private final BluetoothDevice mPhoneA = device("AA:BB:CC:DD:EE:01", "Phone A");
    private final BluetoothDevice mPhoneB = device("AA:BB:CC:DD:EE:02", "Phone B");

    private ActivityController<ClassicPairingActivity> mController;
    private ClassicPairingActivity mActivity;
    private ListView mList;

    /**
     * Delivers the broadcast the adapter sends when discovery finds a device, with the device as
     * its extra.
     */
    private void found(BluetoothDevice device) {
        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /**
     * Shared start for most tests: it launches, reports four finds and taps the second row. A
     * second "Phone A" under another address and a device with no name must add no row, so exactly
     * two rows remain, in the order they were found.
     */
    private void launchAndPick() {
        mController = Robolectric.buildActivity(ClassicPairingActivity.class).setup();
        mActivity = mController.get();
        idle();
        mList = mActivity.getListView();
        found(mPhoneA);
        found(device("AA:BB:CC:DD:EE:03", "Phone A"));
        found(device("AA:BB:CC:DD:EE:04", null));
        found(mPhoneB);
        assertEquals(2, mList.getCount());
        assertEquals("Phone A", mList.getItemAtPosition(0));
        assertEquals("Phone B", mList.getItemAtPosition(1));
        idle();

        // Row 1 is Phone B. After the click, the screen names it under the wait message and
        // discovery must already be stopped.
        mList.performItemClick(mList.getChildAt(1), 1, 1);
        idle();
        assertTrue(screen(mActivity).contains("Please wait…\nPhone B"));
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void pairsWithAFoundDeviceAndTethers() {
        // A device that is bonded before launch. The test expects that picking a new device
        // removes this bond, so afterwards it reads BOND_NONE.
        final BluetoothDevice old = device("AA:BB:CC:DD:EE:09", "Old");
        shadowOf(old).setCreatedBond(true);
        old.createBond();
        shadowOf(adapter).setBondedDevices(Set.of(old));
        // BluetoothPan has no public constructor, so reflection builds one. Registering it as the
        // adapter's PAN proxy lets the test check later that the proxy was closed.
        final BluetoothPan pan = ReflectionHelpers.callConstructor(BluetoothPan.class,
                ClassParameter.from(Context.class, app),
                ClassParameter.from(BluetoothAdapter.class, adapter));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.PAN, pan);

        launchAndPick();
        assertEquals(BluetoothDevice.BOND_NONE, old.getBondState());

        // With setCreatedBond(true), the shadow's createBond succeeds. So the discovery-finished
        // broadcast is where the activity is seen to start bonding with the picked device.
        shadowOf(mPhoneB).setCreatedBond(true);
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(BluetoothDevice.BOND_BONDED, mPhoneB.getBondState());

        // The passkey in a confirmation request is 5 here, but only the device name is checked on
        // the confirm screen.
        send(pairingRequest(mPhoneB, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION, 5));
        assertTrue(screen(mActivity).contains("Pair with Phone B?"));
        click(mActivity, R.id.pair);
        assertTrue(shadowOf(mPhoneB).getPairingConfirmation());
        assertTrue(screen(mActivity).contains("Pairing with\nPhone B"));

        // The device must be in the bonded set before the BONDED broadcast. On that broadcast the
        // PAN proxy must be released and the activity must finish with RESULT_OK.
        shadowOf(adapter).setBondedDevices(Set.of(mPhoneB));
        send(bondState(mPhoneB, BluetoothDevice.BOND_BONDED));
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.PAN));
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void aFailureListsTheDevicesAgain() {
        launchAndPick();
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        send(pairingRequest(mPhoneB, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION, 5));
        click(mActivity, R.id.pair);
        // A cancel after confirmation counts as a failure. The pairing container hides, the list
        // comes back, discovery restarts and the activity stays open so the user can pick again.
        send(new Intent(BluetoothDevice.ACTION_PAIRING_CANCEL));
        assertFalse(mActivity.findViewById(R.id.container).isShown());
        assertTrue(mList.isShown());
        assertTrue(adapter.isDiscovering());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void aPairingRequestWhileStoppedIsShownOnReturn() {
        launchAndPick();
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // State is saved and the activity stopped before the request arrives. The request must
        // therefore be kept and shown once start and resume run again.
        mController.pause().stop().saveInstanceState(new Bundle());
        send(pairingRequest(mPhoneB, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION, 5));
        mController.start().resume();
        idle();
        assertTrue(screen(mActivity).contains("Pair with Phone B?"));
    }

    @Test
    public void theExitButtonCancels() {
        // No discovered devices are needed: the exit button alone must cancel and finish.
        mActivity = Robolectric.setupActivity(ClassicPairingActivity.class);
        click(mActivity, R.id.exit_btn);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w227dp-h227dp-round")
    public void aRoundScreenPadsTheRootByTheOffsetThatSetupWrote() {
        // MainActivity receives round insets with a 30 px bottom. ClassicPairingActivity, started
        // afterwards and given no insets itself, must pad its root by the same 30, so the offset
        // passes from one activity to the other.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        main.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 0, 0, 30)).setRound(true).build());

        mActivity = Robolectric.setupActivity(ClassicPairingActivity.class);
        assertEquals(30, mActivity.findViewById(R.id.root).getPaddingBottom());
    }
}
