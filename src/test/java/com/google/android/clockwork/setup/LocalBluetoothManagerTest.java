/*
 * Bluetooth made ready for pairing: after boot or 10 s, or on the retry when no adapter was found,
 * named, discoverable with no timeout and kept discoverable; left alone once setup is done.
 */
package com.google.android.clockwork.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Checks when the adapter is enabled, renamed and made discoverable during setup. The triggers are
 * the boot broadcast, a 10 s timer, a retry, and scan-mode broadcasts.
 */
public class LocalBluetoothManagerTest extends SetupTestBase {

    /**
     * The adapter's scan-mode-changed broadcast. Tests set the real mode first, then send this,
     * because the code is expected to react to the broadcast.
     */
    private static Intent scanMode(int mode) {
        return new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, mode);
    }

    @Test
    public void bootCompletedMakesTheAdapterReady() {
        shadowOf(adapter).setEnabled(false);
        Robolectric.setupActivity(MainActivity.class);
        idle();
        assertFalse(adapter.isEnabled());

        // Until boot completes, and within 10 s, the adapter stays off. The boot broadcast must
        // enable it and name it the device model plus " ABCD". It must also set
        // connectable-discoverable with a zero timeout.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(adapter.isEnabled());
        assertEquals(Build.MODEL + " ABCD", adapter.getName());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        assertEquals(Duration.ZERO, adapter.getDiscoverableTimeout());
    }

    @Test
    public void tenSecondsWithoutBootMakeTheAdapterReady() {
        shadowOf(adapter).setEnabled(false);
        Robolectric.setupActivity(MainActivity.class);
        idle();
        assertFalse(adapter.isEnabled());
        // Without any boot broadcast, 10000 ms of elapsed time is enough to make the adapter
        // ready.
        idleFor(10000);
        assertTrue(adapter.isEnabled());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
    }

    @Test
    public void anAdapterMissingAtStartIsMadeReadyOnTheRetry() {
        shadowOf(adapter).setEnabled(false);
        // With no adapter, the 10 s attempt finds nothing. Once support returns, at most 1000 ms
        // more must bring the retry that enables it.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.setupActivity(MainActivity.class);
        idleFor(10000);
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        idleFor(1000);
        assertTrue(adapter.isEnabled());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
    }

    @Test
    public void setupDoneBeforeTheTenSecondsLeavesTheAdapterAlone() {
        shadowOf(adapter).setEnabled(false);
        // onDismissPattern completes setup before the timer fires. The adapter must then stay off
        // and remain connectable only.
        Robolectric.setupActivity(MainActivity.class).onDismissPattern();
        idleFor(10000);
        assertFalse(adapter.isEnabled());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, adapter.getScanMode());
    }

    @Test
    public void anyOtherScanModeIsPushedBackToDiscoverable() {
        Robolectric.setupActivity(TestMainActivity.class);
        idle();
        // Both non-discoverable modes are tried. Each broadcast must be answered by setting
        // connectable-discoverable again.
        for (int mode : new int[] {
                BluetoothAdapter.SCAN_MODE_CONNECTABLE, BluetoothAdapter.SCAN_MODE_NONE}) {
            adapter.setScanMode(mode);
            send(scanMode(mode));
            assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        }
    }

    @Test
    public void anAdapterWithoutAnAddressKeepsItsName() {
        // With a null address, the name the adapter already had is kept, yet discoverable is still
        // applied.
        shadowOf(adapter).setAddress(null);
        adapter.setName("watch");
        Robolectric.setupActivity(TestMainActivity.class);
        idle();
        assertEquals("watch", adapter.getName());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());

        // The name is set once an address is had, at the next push to discoverable.
        shadowOf(adapter).setAddress(ADDRESS);
        send(scanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE));
        assertNotEquals("watch", adapter.getName());
    }
}
