/*
 * The welcome screen: the Bluetooth name and the battery.
 */
package com.google.android.clockwork.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import com.google.android.apps.wearable.setup.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeFragmentTest extends SetupTestBase {

    /**
     * Carries only the level and status extras, the two values that this test varies.
     */
    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    @Test
    public void showsTheNameAndTheBattery() {
        // The name is set before launch, so the first text shown must be this value.
        adapter.setName("Watch 1234");
        // Starts MainActivity with the restart-pairing action, and expects device_name and
        // battery_text in the layout that this action leads to.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent("com.google.android.clockwork.action.RESTART_PAIRING")).setup().get();
        idle();
        final TextView name = (TextView) activity.findViewById(R.id.device_name);
        final TextView battery = (TextView) activity.findViewById(R.id.battery_text);
        assertEquals("Watch 1234", name.getText().toString());

        // A local-name broadcast must update the shown name while the activity stays up.
        send(new Intent(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_LOCAL_NAME, "Watch 5678"));
        assertEquals("Watch 5678", name.getText().toString());

        // At 16% and discharging, the test expects the plain level icon and the normal background.
        send(battery(16, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals("16%", battery.getText().toString());
        assertEquals(R.drawable.battery_level_icon,
                shadowOf(battery.getCompoundDrawables()[0]).getCreatedFromResId());
        // The icon's drawable level is expected to equal the percentage itself, 16.
        assertEquals(16, battery.getCompoundDrawables()[0].getLevel());
        assertEquals(R.drawable.battery_bg, shadowOf(battery.getBackground()).getCreatedFromResId());

        // At 15% and charging, the test expects the charging icon and the warning background.
        send(battery(15, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals("15%", battery.getText().toString());
        assertEquals(R.drawable.charging_level_icon,
                shadowOf(battery.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(R.drawable.battery_warning_bg,
                shadowOf(battery.getBackground()).getCreatedFromResId());
    }
}
