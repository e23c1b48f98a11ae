/*
 * Welcome screen showing the device's Bluetooth name and a battery indicator. onCreate reads the
 * low-battery threshold, and onCreateView finds the views and prepares two sized icons. onResume
 * registers a receiver that updates the name and battery on broadcasts, until onPause unregisters
 * it. The view and drawable fields are shared between these callbacks, so the receiver depends on
 * onCreateView having run first.
 */
package com.google.android.clockwork.setup;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.wearable.setup.R;
import com.google.android.clockwork.views.ViewUtils;

import java.text.NumberFormat;

public class WelcomeFragment extends Fragment {
    private TextView mNameView;
    private TextView mBatteryTextView;

    private Drawable mBatteryIconDrawable;
    private Drawable mChargingIconDrawable;

    private int mBatteryWarningLevel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment; a battery level at or below this value switches the text
        // background to the warning one.
        mBatteryWarningLevel = getResources().getInteger(R.integer.battery_warning_level);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v;
        if (ViewUtils.isCircular(getActivity())) {
            v = inflater.inflate(R.layout.fragment_welcome_circular, container, false);
        } else {
            v = inflater.inflate(R.layout.fragment_welcome, container, false);
        }

        mNameView = (TextView) v.findViewById(R.id.device_name);
        mBatteryTextView = (TextView) v.findViewById(R.id.battery_text);

        Resources res = getResources();
        // Both icons get the same square bounds, because setCompoundDrawables, unlike its
        // WithIntrinsicBounds variant, draws with whatever bounds are already set.
        final int batteryIconSize =  res.getDimensionPixelSize(R.dimen.battery_icon_size);
        mBatteryIconDrawable = res.getDrawable(R.drawable.battery_level_icon);
        mBatteryIconDrawable.setBounds(0, 0, batteryIconSize, batteryIconSize);
        mChargingIconDrawable = res.getDrawable(R.drawable.charging_level_icon);
        mChargingIconDrawable.setBounds(0, 0, batteryIconSize, batteryIconSize);
        // The plain battery icon shows until the first battery broadcast arrives.
        mBatteryTextView.setCompoundDrawables(mBatteryIconDrawable, null, null, null);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last battery
        // state at once and the text fills in without waiting for a change.
        getActivity().registerReceiver(mReceiver, intentFilter);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, and the name view then
        // keeps its inflated text.
        if (adapter != null) {
            mNameView.setText(adapter.getName());
        }
    }

    @Override
    public void onPause() {
        // Balances the register call in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay paired.
        getActivity().unregisterReceiver(mReceiver);
        super.onPause();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // A missing level extra counts as 0, and a missing status counts as unknown, which
                // selects the plain battery icon.
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                updateBatteryStatus(level, status);
            } else if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {
                mNameView.setText(intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME));
            }
        }
    };

    /**
     * Only the charging status selects the charging icon; every other status uses the battery
     * icon. With a warning level of 15, a level of 15 gets the warning background and a level of
     * 16 gets the normal one.
     */
    void updateBatteryStatus(int level, int batteryStatus) {
        final Drawable drawable =
                batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ?
                        mChargingIconDrawable : mBatteryIconDrawable;
        drawable.setLevel(level);
        mBatteryTextView.setCompoundDrawables(drawable, null, null, null);
        mBatteryTextView.setBackgroundResource(
                level <= mBatteryWarningLevel ?
                        R.drawable.battery_warning_bg : R.drawable.battery_bg);
        // Dividing by 100 gives the fraction the percent formatter expects, so 42 becomes 0.42 and
        // prints as 42 percent in the default locale's style.
        mBatteryTextView.setText(NumberFormat.getPercentInstance().format(level / 100f));
    }
}
