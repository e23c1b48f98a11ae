/*
 * Keeps one shared Bluetooth setup session that turns the adapter on, makes it discoverable under
 * a name built from the model and address, and passes discovery and pairing events to a single
 * Listener. getInstance builds the object once and calls init on every call, which replaces the
 * listener and, only the first time, creates the Handler. start registers this receiver and either
 * makes the adapter ready at once or waits for BOOT_COMPLETED. The Handler also re-checks the
 * bonded devices while a pairing is in progress. stop undoes registration and leaves the adapter
 * connectable but no longer discoverable.
 */
package com.google.android.clockwork.setup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.ArraySet;
import android.util.Log;

import com.google.android.collect.Sets;

import java.time.Duration;

public class LocalBluetoothManager extends BroadcastReceiver {
    private static final String TAG = "LocalBluetoothManager";

    /**
     * Handler message codes: a delayed retry of start, the periodic pairing check, and the
     * boot-completed fallback.
     */
    private static final int MSG_START = 10001;
    private static final int MSG_STILL_PAIRING = 10002;
    private static final int MSG_BLUETOOTH_READY_AFTER_WE_GET_A_BOOT_COMPLETED = 10003;
    /**
     * Delays in milliseconds: 1000 before a start retry, and 10000 both between pairing checks and
     * as the boot-completed fallback.
     */
    private static final int POLL_START_INTERVAL_MILLIS = 1000;
    private static final int POLL_PAIRING_INTERVAL_MILLIS = 10000;

    private final Context mContext;
    /**
     * mIsInitialized and mIsStarted are read and set under mLock, so init and start each pass
     * their guard only once until stop clears mIsStarted.
     */
    private boolean mIsInitialized = false;
    private boolean mIsStarted = false;
    private final Object mLock = new Object();

    private BluetoothAdapter mAdapter;
    /**
     * Becomes true only when setName reports success, so a failed rename is tried again on the
     * next setDiscoverable.
     */
    private boolean mNameSet;
    private boolean mRegistered;

    private Handler mHandler;

    /**
     * Set while the user has accepted a pairing and no bond result has come in; a non-null value
     * keeps the MSG_STILL_PAIRING poll going.
     */
    private BluetoothDevice mPairingDevice;

    private static LocalBluetoothManager sInstance;
    private static final Object sInstanceLock = new Object();

    private Listener mListener;

    public interface Listener {
        void onDiscoveryFinished();
        void onReady(String name);
        void onDeviceFound(BluetoothDevice device);
        void onPairingRequested(BluetoothDevice device, String passKey);
        void onPairingComplete(boolean paired);
    }

    /**
     * Only the first call constructs the instance; every call still runs init, so the latest
     * caller's listener replaces the previous one.
     */
    public static LocalBluetoothManager getInstance(Context context, Listener lis) {
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                sInstance = new LocalBluetoothManager(context);
            }
        }
        sInstance.init(lis);
        return sInstance;
    }

    /**
     * Does nothing when no instance has been created, and stop itself does nothing unless start
     * ran.
     */
    public static void stopIfRunning() {
        if (sInstance != null) {
            sInstance.stop();
        }
    }

    private LocalBluetoothManager(Context context) {
        // Holds the application context, so the receiver registration does not depend on the
        // lifetime of the caller's context.
        mContext = context.getApplicationContext();
    }

    /**
     * The listener is stored before the mIsInitialized check, so repeat calls still swap it; the
     * adapter lookup and Handler creation happen only on the first call.
     */
    private void init(Listener lis) {
        synchronized (mLock) {
            mListener = lis;
            if (mIsInitialized) {
                return;
            }
            mIsInitialized = true;
        }

        ensureBluetoothAdapter();

        // Handles start retries, pairing polls and the boot-completed timeout.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START:
                        ensureBluetoothAdapter();
                        onBluetoothReady();
                        break;

                    case MSG_STILL_PAIRING:
                        // If we haven't heard from the device, look at the bonded devices.
                        if (mPairingDevice != null) {
                            ensureBluetoothAdapter();
                            if (mAdapter.getBondedDevices().contains(mPairingDevice)) {
                                // Uh-oh, we never heard that it was successful, but it's
                                // in the list!
                                Log.w(TAG, "never got broadcast, but polling found paired device");
                                if (mListener != null) {
                                    mListener.onPairingComplete(true);
                                }
                                // Clearing the device makes the next poll find mPairingDevice
                                // null, and that poll then posts no further message, which ends
                                // the loop.
                                mPairingDevice = null;
                            }
                            // Re-poll.
                            sendEmptyMessageDelayed(MSG_STILL_PAIRING, POLL_PAIRING_INTERVAL_MILLIS);
                        }
                        break;

                    case MSG_BLUETOOTH_READY_AFTER_WE_GET_A_BOOT_COMPLETED:
                        LocalBluetoothManager.this.onBluetoothReady();
                        break;
                }
            }
        };
    }

    public void setListener(Listener lis) {
        mListener = lis;
    }

    /**
     * Returns at once if already started. Registration is guarded by mRegistered, so
     * BOOT_COMPLETED joins the filter only when true is passed on the call that first registers.
     */
    public void start(boolean listenForBootCompleted) {
        synchronized (mLock) {
            if (mIsStarted) {
                return;
            }
            mIsStarted = true;
        }

        // Register a receiver to listen for Bluetooth events.
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Starting");

        ensureBluetoothAdapter();

        if (!mRegistered) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Registering");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_CANCEL);
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            if (listenForBootCompleted) {
                intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
            }
            mContext.registerReceiver(this, intentFilter);
            mRegistered = true;
        }

        if (listenForBootCompleted) {
            // Waits up to 10000 ms for BOOT_COMPLETED; whichever of the broadcast or this message
            // arrives first calls onBluetoothReady.
            mHandler.sendEmptyMessageDelayed(
                    MSG_BLUETOOTH_READY_AFTER_WE_GET_A_BOOT_COMPLETED,
                    POLL_PAIRING_INTERVAL_MILLIS);
        } else {
            onBluetoothReady();
        }
    }

    private void onBluetoothReady() {
        // Post a message to check whether the BluetoothAdapter is ready for us to use.
        mHandler.removeMessages(MSG_BLUETOOTH_READY_AFTER_WE_GET_A_BOOT_COMPLETED);
        // The adapter is null when getDefaultAdapter found none, in which case a MSG_START is
        // posted after 1000 ms instead of enabling.
        if (mAdapter != null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Enabling adapter and setting discoverable");
            }
            mAdapter.enable();
            setDiscoverable();
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Adapter not found, trying again in 1s");
            }
            mHandler.sendEmptyMessageDelayed(
                    MSG_START, POLL_START_INTERVAL_MILLIS);
        }
    }

    /**
     * Pending start retries, pairing polls and the boot-completed timeout are removed first, so no
     * handler message touches the adapter after the session ends.
     */
    public void stop() {
        if (mIsStarted) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Stopping");
            mHandler.removeMessages(MSG_START);
            mHandler.removeMessages(MSG_STILL_PAIRING);
            mHandler.removeMessages(MSG_BLUETOOTH_READY_AFTER_WE_GET_A_BOOT_COMPLETED);

            ensureBluetoothAdapter();

            // Unregister our receiver.
            if (mRegistered) {
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Unregistering");
                mContext.unregisterReceiver(this);
                mRegistered = false;
            }

            // Reset the adapter so it's not visible to other devices.
            if (mAdapter != null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Reset adapter to connectable");
                }
                mAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
                mAdapter.cancelDiscovery();
            }

            mIsStarted = false;
        }
    }

    /**
     * Accepting cancels discovery, records the device and starts the bonded-device poll at once;
     * declining cancels the bond process. Both paths then report the choice to the device.
     */
    public void setPairingConfirmation(BluetoothDevice device, boolean pair) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "set pairing confirmation with " +
                    device + " to " + pair);
        }
        if (pair) {
            mAdapter.cancelDiscovery();
            mPairingDevice = device;
            mHandler.sendEmptyMessage(MSG_STILL_PAIRING);
        } else {
            device.cancelBondProcess();
        }

        // Always call through to setPairingConfirmation, even when declining.
        device.setPairingConfirmation(pair);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Handling action " + action);
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // Nothing yet, we poll waiting for the state to change via START.
        } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
            int scanMode = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE);
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Scan mode: " + scanMode);
            // Any mode other than connectable-discoverable calls setDiscoverable again, so while
            // registered the adapter keeps being pushed back to discoverable.
            if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                // If we are now discoverable, then we are ready to pair.
                if (mListener != null) {
                    mListener.onReady(mAdapter.getName());
                }
            } else {
                // Set the adapter to be discoverable.
                setDiscoverable();
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            if (mListener != null) {
                mListener.onDiscoveryFinished();
            }
        } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int passKey =
                    intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, Integer.MIN_VALUE);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Incoming pairing request "
                        + device.getName() + " " + passKey);
            }
            // Pads the key to six digits, for example 1234 becomes "001234".
            String passKeyString = String.format("%06d", passKey);
            if (mListener != null) {
                mListener.onPairingRequested(device, passKeyString);
            }
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // Only BOND_BONDED and BOND_NONE are acted on; other states, including bonding in
            // progress, leave the poll running.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Bond state changed " + state);
            }
            if (state == BluetoothDevice.BOND_BONDED) {
                if (mListener != null) {
                    mListener.onPairingComplete(true);
                }
                mPairingDevice = null;
                mHandler.removeMessages(MSG_STILL_PAIRING);
            } else if (state == BluetoothDevice.BOND_NONE) {
                // Not bonded; report ready again.
                if (mListener != null) {
                    mListener.onReady(mAdapter.getName());
                }
                mPairingDevice = null;
                mHandler.removeMessages(MSG_STILL_PAIRING);
            }
        } else if (BluetoothDevice.ACTION_PAIRING_CANCEL.equals(action)) {
            if (mListener != null) {
                mListener.onPairingComplete(false);
            }
            mPairingDevice = null;
            mHandler.removeMessages(MSG_STILL_PAIRING);
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            if (mListener != null) {
                mListener.onDeviceFound(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            onBluetoothReady();
        }
    }

    /**
     * Looks the adapter up only while it is null, so once found it is reused by every later call.
     */
    private void ensureBluetoothAdapter() {
        if (mAdapter == null) {
            mAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    private void setDiscoverable() {
        setNameIfNeeded();
        // A discoverable timeout of 0 keeps the adapter discoverable with no expiry.
        mAdapter.setDiscoverableTimeout(Duration.ZERO);
        mAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
    }

    /**
     * Calls cancelDiscovery on the adapter only while a discovery is running; startDiscovery uses
     * it so each new discovery begins from a stopped state.
     */
    void cancelDiscovery() {
        if (mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }
    }

    void startDiscovery() {
        cancelDiscovery();
        mAdapter.startDiscovery();
    }

    /**
     * Does nothing once a rename has succeeded, and skips the rename when there is no adapter or
     * the address is null or shorter than four characters once colons are removed.
     */
    private void setNameIfNeeded() {
        if (!mNameSet) {
            ensureBluetoothAdapter();

            if (mAdapter != null) {
                // Name is the device model plus the last four hex digits of the address.
                String address = mAdapter.getAddress();
                if (address != null) {
                    // Removing the colons leaves only hex digits, so an address ending in ":12:AB"
                    // yields the suffix "12AB" and a name such as "<model> 12AB".
                    address = address.replace(":", "");
                    if (address.length() >= 4) {
                        String modelAndAddress = String.format(
                            "%1$s %2$s",
                            Build.MODEL,
                            address.substring(address.length() - 4));
                        mNameSet = mAdapter.setName(modelAndAddress);
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "setting name to " + modelAndAddress + " returned " + mNameSet);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the bond of every device currently bonded to the adapter, looping over a local copy
     * so that removing bonds does not change the set being iterated.
     */
    public void unpairFromAllBondedDevices() {
        ArraySet<BluetoothDevice> bondedBluetoothDevices = Sets.newArraySet();
        bondedBluetoothDevices.addAll(mAdapter.getBondedDevices());
        for(BluetoothDevice bondedDevice : bondedBluetoothDevices) {
            bondedDevice.removeBond();
        }
    }
}
