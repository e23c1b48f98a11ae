/*
 * Pairs the watch with a handheld over classic Bluetooth, then tethers to it. onStart unpairs all
 * bonded devices and starts discovery. Found devices are listed by name, and tapping one records
 * it as mCurrentDevice and cancels discovery. When discovery then finishes, the activity creates a
 * bond, shows a confirmation fragment once the passkey arrives and, after successful pairing,
 * starts PAN tethering, finishing with RESULT_OK. A failed or rejected pairing calls reset, which
 * clears the choice and restarts discovery.
 */
package com.google.android.clockwork.setup;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListActivity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.apps.wearable.setup.R;
import com.google.android.clockwork.views.ViewUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Classic Bluetooth-pairing UI.
 */
public class ClassicPairingActivity extends ListActivity
        implements BluetoothPanUtil.Listener,
                LocalBluetoothManager.Listener,
                PairConfirmer {

    private static void debugLog(String msg) {
        Log.d("ClassicPairingActivity", msg);
    }

    private LocalBluetoothManager mBluetoothManager;
    /**
     * Maps each listed name to its device. Names are the keys, so a later device with an already
     * listed name is not added.
     */
    private Map<String, BluetoothDevice> mNameToDevice;
    /**
     * True from createBond until onPairingComplete. While it is set, the end of discovery starts
     * neither another bond nor another scan.
     */
    private boolean mInPairingMode;
    /**
     * The device the user tapped, or null when nothing is selected; reset relies on this to decide
     * whether anything needs undoing.
     */
    private BluetoothDevice mCurrentDevice;
    private ArrayAdapter<String> mArrayAdapter;

    private ImageView mExitButton;
    private int mBottomOffset = -1;

    /**
     * Fragment currently shown in the container, or null after it has been hidden.
     */
    private Fragment mCurrentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNameToDevice = Maps.newHashMap();

        if (ViewUtils.isCircular(this)) {
            setContentView(R.layout.activity_pairing_circular);
        } else {
            setContentView(R.layout.activity_pairing);
        }

        final View root = findViewById(R.id.root);
        root.setKeepScreenOn(Util.getKeepScreenOn());
        LayoutUtils layoutUtils = LayoutUtils.getInstance(this);
        int bottomOffset = layoutUtils.getOffsetBottom();
        // Pad the bottom only when the display reports a positive offset.
        if (bottomOffset > 0) {
            root.setPadding(0, 0, 0, bottomOffset);
        }

        mExitButton = (ImageView) findViewById(R.id.exit_btn);
        mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doComplete(RESULT_CANCELED);
            }
        });

        mArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, Lists.<String>newArrayList());
        setListAdapter(mArrayAdapter);

        mBluetoothManager = LocalBluetoothManager.getInstance(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mBluetoothManager.start(false);
        // Existing bonds are removed before discovery so that pairing starts from no bonded
        // devices. BluetoothPanUtil later needs exactly one bonded device.
        mBluetoothManager.unpairFromAllBondedDevices();
        mBluetoothManager.startDiscovery();
    }

    @Override
    protected void onStop() {
        setFragmentVisibility(false);
        super.onStop();
    }

    // BluetoothManager callback
    @Override
    public void onReady(String localName) {
        // Clears any leftover selection when the manager reports ready; with no selection this
        // does nothing.
        reset();
    }

    private void reset() {
        // Guarding on mCurrentDevice means a reset with no selection leaves discovery untouched.
        if (mCurrentDevice != null) {
            mInPairingMode = false;
            mCurrentDevice = null;
            setFragmentVisibility(false);
            mBluetoothManager.startDiscovery();
        }
    }

    // BluetoothManager callback
    @Override
    public void onPairingRequested(BluetoothDevice device, String passkey) {
        // setFragment ignores this call if a PairConfirmFragment is already showing, so repeated
        // requests keep the first passkey on screen.
        setFragment(PairConfirmFragment.forDevice(this, device.getName(), passkey));
    }

    // BluetoothManager callback
    @Override
    public void onPairingComplete(boolean pairComplete) {
        mInPairingMode = false;
        if (pairComplete) {
            debugLog("Pairing complete. Setting up tethering");
            final BluetoothPanUtil bluetoothPanUtil = new BluetoothPanUtil();
            // The tethering result comes back through onTetheringSetupComplete, because this
            // activity is passed as the listener.
            bluetoothPanUtil.connect(this, this);
        } else {
            reset();
        }
    }

    // BluetoothPanUtil callback
    @Override
    public void onTetheringSetupComplete(boolean success) {
        debugLog("Tethering set up process completed. Success: " + success);
        // RESULT_OK is set even when tethering fails, because only a successful pairing leads
        // here.
        doComplete(RESULT_OK);
    }

    // BluetoothManager callback
    @Override
    public void onDeviceFound(final BluetoothDevice device) {
        debugLog("Found: " + device.getName() + "-" + device.getAddress());
        // The adapter and map are updated on the UI thread, the same thread on which list clicks
        // read them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addDevice(device.getName(), device);
            }
        });
    }

    // BluetoothManager callback
    @Override
    public void onDiscoveryFinished() {
        // Once a device is selected, the end of discovery is the point where bonding starts, only
        // once, guarded by mInPairingMode. Without a selection, discovery simply restarts so the
        // list keeps filling.
        if (!mInPairingMode) {
            if (mCurrentDevice != null) {
                mInPairingMode = true;
                mCurrentDevice.createBond();
            } else {
                mBluetoothManager.startDiscovery();
            }
        }
    }

    // PairConfirmer callback
    @Override
    public void confirmPairing(boolean yes) {
        debugLog("confirm pairing: " + yes);
        // The answer goes to the manager before the UI changes. mCurrentDevice must be non-null
        // here, since its name is read when the answer is yes.
        mBluetoothManager.setPairingConfirmation(mCurrentDevice, yes);
        if (yes) {
            setFragment(SpinnerFragment.forDevice(this, mCurrentDevice.getName()));
            // Wait for onPairingComplete.
        } else {
            reset();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The item text is the device name, which is also the key into mNameToDevice.
        final String itemName = (String) l.getItemAtPosition(position);
        debugLog("Device name: " + itemName);
        // The spinner appears at once while discovery is cancelled; bonding waits for
        // onDiscoveryFinished.
        setFragment(SpinnerFragment.forDeviceAndTitle(this, itemName,
                getString(R.string.please_wait)));
        mCurrentDevice = mNameToDevice.get(itemName);
        mBluetoothManager.cancelDiscovery();
    }

    void addDevice(String name, BluetoothDevice device) {
        if (name != null) {
            // A position of -1 means the name is not yet listed, so duplicate names are skipped,
            // and the outer check skips null names.
            if (mArrayAdapter.getPosition(name) == -1) {
                mNameToDevice.put(name, device);
                mArrayAdapter.add(name);
            }
        }
    }

    private void setFragment(Fragment frag) {
        // Avoid re-creating the fragment.
        if (mCurrentFragment == null || !mCurrentFragment.getClass().equals(frag.getClass())) {
            mCurrentFragment = frag;
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.container, frag);
            ft.commitAllowingStateLoss();
            setFragmentVisibility(true);
        }
    }

    private void setFragmentVisibility(boolean vis) {
        final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.container);
        if (vis) {
            frameLayout.setVisibility(View.VISIBLE);
        } else {
            frameLayout.setVisibility(View.GONE);
            // hide the current fragment when it's not in use
            if (mCurrentFragment != null) {
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.hide(mCurrentFragment);
                ft.commitAllowingStateLoss();
                mCurrentFragment = null;
            }
        }
    }

    void doComplete(int resultCode) {
        final Intent intent = new Intent();
        // The result intent carries no extras, so only the result code tells the caller the
        // outcome.
        setResult(resultCode, intent);
        finish();
    }
}
