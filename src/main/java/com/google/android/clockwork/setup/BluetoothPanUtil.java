/*
 * Sets up tethering to the single bonded handheld over the Bluetooth PAN profile. connect asks the
 * default adapter for a PAN profile proxy, and the platform later calls
 * PanServiceListener.onServiceConnected. That callback stores the proxy in mPanProfile, runs
 * connectToBondedDevice, and reports a single boolean outcome to the caller's Listener.
 * connectToBondedDevice drops any existing PAN connections before connecting, then closes the
 * proxy whatever the outcome.
 */
package com.google.android.clockwork.setup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Convenience methods for tethering to handheld devices over BT PAN profile
 */
public class BluetoothPanUtil {
    private static final String TAG = "BluetoothPanUtil";

    /**
     * Set only from the service callback and null until then, so connectToBondedDevice can only
     * succeed after onServiceConnected has run.
     */
    private BluetoothPan mPanProfile;

    public void connect(Context context, Listener listener) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns before the profile is ready; the result arrives later, asynchronously, through
        // the listener wrapped here.
        adapter.getProfileProxy(context, new PanServiceListener(listener), BluetoothProfile.PAN);
    }

    private boolean connectToBondedDevice() {
        boolean result = false;
        if (mPanProfile == null) {
            Log.w(TAG, "Bluetooth PAN profile is null");
        } else {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Requires exactly one bonded device. With zero or several it returns false rather
            // than choose among them.
            if (adapter.getBondedDevices().size() != 1) {
                Log.w(TAG, "The number of bonded devices is not 1");
            } else {
                final BluetoothDevice device = adapter.getBondedDevices().iterator().next();
                final List<BluetoothDevice> devices = mPanProfile.getConnectedDevices();
                if (devices != null) {
                    // Existing connections are dropped first so that the bonded device ends up as
                    // the only PAN peer.
                    for (BluetoothDevice connectedDevice : devices) {
                        mPanProfile.disconnect(connectedDevice);
                    }
                }
                // The boolean from connect becomes the method's result.
                result = mPanProfile.connect(device);
            }
            // The proxy is closed on every path past the null check, whatever the result.
            adapter.closeProfileProxy(BluetoothProfile.PAN, mPanProfile);
        }
        return result;
    }

    private void debugLog(String msg) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, msg);
        }
    }

    private final class PanServiceListener implements BluetoothProfile.ServiceListener {
        private final Listener listener;

        public PanServiceListener(Listener listener) {
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
            debugLog("Bluetooth service connected");
            mPanProfile = (BluetoothPan) bluetoothProfile;
            // False covers three cases: a null profile, a bonded-device count other than one, and
            // connect returning false. All three reach the listener as a plain false.
            final boolean success = connectToBondedDevice();
            if (success) {
                debugLog("Successfully connected over PAN");
                listener.onTetheringSetupComplete(true);
            } else {
                Log.w(TAG, "Unable to connect over PAN");
                listener.onTetheringSetupComplete(false);
            }
        }

        @Override
        public void onServiceDisconnected(int i) {
            debugLog("Bluetooth service disconnected");
        }
    }

    public interface Listener {
        void onTetheringSetupComplete(boolean success);
    }
}
