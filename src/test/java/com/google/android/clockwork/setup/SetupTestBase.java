/*
 * What the setup tests share: the host's part (the settings provider stand-in registered, the
 * app's static state and the animation clock cleared between tests), a Bluetooth adapter with an
 * address, and helpers that send events as the platform sends them.
 */
package com.google.android.clockwork.setup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.clockwork.settings.SettingsContract;
import com.google.android.clockwork.settings.SettingsProvider;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * JUnit builds a new instance for each test, so app and adapter are per test, while static fields
 * are cleared explicitly in setUpHost.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SetupTestBase {
    /**
     * The local adapter's address, set before each test.
     */
    static final String ADDRESS = "00:11:22:33:AB:CD";

    final Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter adapter;

    @Before
    public void setUpHost() {
        // These static fields outlive a test; resetting them makes the next use build its state
        // anew against the current test's application and adapter.
        ReflectionHelpers.setStaticField(LocalBluetoothManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LayoutUtils.class, "sInstance", null);
        // Each test starts as if no locale had been picked yet.
        ReflectionHelpers.setStaticField(PickLocaleFragment.class, "sLocaleChosen", false);
        // The host's animation clock outlives a test, and a later test's scrolls would run until it.
        ((ThreadLocal<?>) ReflectionHelpers.getStaticField(AnimationUtils.class, "sAnimationState"))
                .remove();
        // The static array keeps its identity, so it is emptied in place with nulls rather than
        // replaced.
        Arrays.fill((Object[]) ReflectionHelpers.getStaticField(SetupGestureTracker.class,
                "mLastFlings"), null);
        // A new provider is built on each call, so the in-memory rows start empty for every test;
        // it is registered under the authority of DISPLAY_SHAPE_URI.
        Robolectric.setupContentProvider(SettingsProvider.class,
                SettingsContract.DISPLAY_SHAPE_URI.getAuthority());
        // The address is set here, before any activity is built, so code that reads it sees
        // ADDRESS.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setAddress(ADDRESS);
    }

    static void idle() {
        // Runs the main-looper tasks due at the current time, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Advances the main-looper clock by millis, running the tasks that fall due; for example,
        // idleFor(300) runs a task posted with a 250 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void send(Intent intent) {
        // Broadcast delivery runs on the main looper, so the idle that follows is what lets
        // receivers act before the caller asserts.
        app.sendBroadcast(intent);
        idle();
    }

    static BluetoothDevice device(String address, String name) {
        final BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Builds the extras that the platform's pairing request carries: the device, the variant and
     * the key.
     */
    static Intent pairingRequest(BluetoothDevice device, int variant, int key) {
        return new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, variant)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, key);
    }

    /**
     * Builds a bond-state change for one device, carrying only the new state.
     */
    static Intent bondState(BluetoothDevice device, int state) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
    }

    /** The text of each shown TextView of the activity, a line each. */
    static String screen(Activity activity) {
        final StringBuilder text = new StringBuilder();
        // Walks the view tree depth-first from the decor view, a parent before its children, so
        // the lines follow the tree's order.
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // isShown is false when the view or any ancestor is not visible, so text on hidden screens
        // is left out.
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append('\n');
        }
        // Children are visited even when their group is hidden; they are filtered by their own
        // isShown check.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    static void click(Activity activity, int id) {
        // performClick runs the click listener at once; the idle then runs anything the listener
        // posted.
        activity.findViewById(id).performClick();
        idle();
    }

    /** A one-finger fling through the activity's onTouchEvent, over 20 ms. */
    static void fling(Activity activity, float dx, float dy) {
        // All three events share the down time t and start at (100, 100); for dx = -200, x goes
        // 100, 0, -100 at t, t+10 and t+20. The events go straight to onTouchEvent, not through
        // the view hierarchy.
        final long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE,
                100 + dx / 2, 100 + dy / 2, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP,
                100 + dx, 100 + dy, 0));
    }

    /** The settings provider's value for a key under a URI, or null. */
    String setting(Uri uri, String key) {
        // The provider's rows hold the key in column 0 and the value in column 1, so the rows are
        // scanned in order and the first row whose key matches wins.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0).equals(key)) {
                    return cursor.getString(1);
                }
            }
        }
        // Reached when no row has the key, including when the URI has never been updated.
        return null;
    }

    boolean provisioned() {
        // An unset value reads as the default 0, so only a stored 1 counts as provisioned.
        return Settings.Global.getInt(app.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) == 1;
    }
}
