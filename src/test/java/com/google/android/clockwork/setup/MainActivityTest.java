/*
 * Setup as MainActivity runs it: opening, the locale, pairing with the handheld, requests while
 * paused, the magic address, retail mode, the emulator, and TestMainActivity.
 */
package com.google.android.clockwork.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.SystemClock;
import android.view.WindowInsets;
import android.widget.ListView;

import com.google.android.apps.wearable.setup.R;
import com.google.android.clockwork.settings.SettingsContract;
import com.google.android.clockwork.settings.SettingsIntents;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Runs setup through MainActivity. It covers the first screen and the settings it writes, locale
 * choice, handheld pairing and its failures, requests while paused, the magic address, retail mode
 * and its alarm, the emulator, and TestMainActivity.
 */
public class MainActivityTest extends SetupTestBase {
    private final BluetoothDevice PHONE = device("AA:BB:CC:DD:EE:01", "Phone");

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    /**
     * Runs through resume with the given intent, then lets posted work run. It keeps the
     * controller so tests can pause and resume later.
     */
    private void launch(Intent intent) {
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mActivity = mController.get();
        idle();
    }

    private void launch() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private int enabledState(Class<?> component) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
    }

    /**
     * A passkey of 1234 must appear zero-padded to six digits, as "001234".
     */
    private void request(BluetoothDevice device) {
        send(pairingRequest(device, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION, 1234));
    }

    @Test
    @Config(qualifiers = "w227dp-h227dp-round")
    public void opensOnTheLocalePicker() {
        // The activity is only created at first, so the round 30 px bottom inset is applied before
        // start. The test expects the container padding and the display-shape rows ("1", "30") to
        // come from these insets.
        mController = Robolectric.buildActivity(MainActivity.class).create();
        mActivity = mController.get();
        mActivity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 0, 0, 30)).setRound(true).build());
        mController.start().resume().visible();
        idle();

        // Launch must take a wake lock, write the check-in settings and start the LOCK_UPDATES
        // service. PairRequestReceiver must be disabled while setup runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock() != null);
        assertEquals(30, mActivity.findViewById(R.id.container).getPaddingBottom());
        assertEquals("1", setting(SettingsContract.DISPLAY_SHAPE_URI, "display_shape"));
        assertEquals("30", setting(SettingsContract.DISPLAY_SHAPE_URI, "bottom_offset"));
        assertEquals("5", setting(SettingsContract.ALL_SETTINGS_URI, "gms_checkin_timeout_min"));
        assertEquals("true", setting(SettingsContract.ALL_SETTINGS_URI, "can_skip_gms_checkin"));
        final Intent lock = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.clockwork.settings.LOCK_UPDATES", lock.getAction());
        assertEquals(SettingsIntents.UPDATE_LOCK_SERVICE_COMPONENT, lock.getComponent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                enabledState(PairRequestReceiver.class));

        final ListView locales = (ListView) mActivity.findViewById(R.id.locales);
        assertEquals(SupportedLocales.COUNT, locales.getCount());
        // The list must be scrolled away from the top (first visible position > 0) so that the
        // Locale.US row is visible.
        final int us = new LocaleAdapter(app, true).getPositionForLocale(Locale.US);
        assertTrue(locales.getFirstVisiblePosition() > 0);
        assertTrue(locales.getFirstVisiblePosition() <= us && us <= locales.getLastVisiblePosition());
        assertTrue(screen(mActivity).contains("English (United States)"));
    }

    private void tapLocale(Locale locale) {
        final ListView locales = (ListView) mActivity.findViewById(R.id.locales);
        // setSelection scrolls the row into view. ListView children cover only the visible rows,
        // so the child index is the position minus the first visible position.
        final int position = new LocaleAdapter(app, false).getPositionForLocale(locale);
        locales.setSelection(position);
        idle();
        locales.performItemClick(
                locales.getChildAt(position - locales.getFirstVisiblePosition()), position, position);
        idle();
    }

    @Test
    public void pickingALocaleShowsTheWelcomeScreen() {
        launch();
        shadowOf(app).clearStartedServices();
        tapLocale(Locale.GERMANY);

        // SET_LOCALE carries language, country and an empty variant.
        final Intent setLocale = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.clockwork.settings.SET_LOCALE", setLocale.getAction());
        assertEquals("de", setLocale.getStringExtra("locale.language"));
        assertEquals("DE", setLocale.getStringExtra("locale.country"));
        assertEquals("", setLocale.getStringExtra("locale.variant"));
        assertTrue(mActivity.findViewById(R.id.device_name).isShown());

        // Once chosen, setup starts again on the welcome screen.
        launch();
        assertTrue(mActivity.findViewById(R.id.device_name).isShown());
    }

    @Test
    public void pickingTheCurrentLocaleSendsNothing() {
        launch();
        shadowOf(app).clearStartedServices();
        // Choosing Locale.US, expected to be the current locale, starts no service but still moves
        // on to the welcome screen.
        tapLocale(Locale.US);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(mActivity.findViewById(R.id.device_name).isShown());
    }

    /**
     * Completion means the device is provisioned, MainActivity is disabled, the adapter is back to
     * connectable only, and the activity is finishing.
     */
    private void assertCompleted() {
        assertTrue(provisioned());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(MainActivity.class));
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, adapter.getScanMode());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void pairsWithTheHandheld() {
        launch();
        request(PHONE);
        assertTrue(screen(mActivity).contains("Pair with Phone?"));
        assertTrue(screen(mActivity).contains("Pairing code:\n001234"));

        click(mActivity, R.id.pair);
        assertTrue(shadowOf(PHONE).getPairingConfirmation());
        assertTrue(screen(mActivity).contains("Pairing with\nPhone"));

        // BONDING alone must not finish. BONDED must broadcast the phone's address to the
        // companion component and then complete.
        send(bondState(PHONE, BluetoothDevice.BOND_BONDING));
        assertFalse(mActivity.isFinishing());
        send(bondState(PHONE, BluetoothDevice.BOND_BONDED));
        final Intent companion = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> SettingsIntents.COMPANION_MAC_ADDRESS_RECEIVER.equals(i.getComponent()))
                .findFirst().get();
        assertEquals(PHONE.getAddress(), companion.getStringExtra("companionMacAddress"));
        assertCompleted();
    }

    @Test
    public void aBondFoundByThePollCompletesSetup() {
        launch();
        request(PHONE);
        click(mActivity, R.id.pair);
        // No bond broadcast is sent here. The first 10 s poll finds no bond; once the phone is in
        // the bonded set, the next 10 s poll completes setup.
        idleFor(10000);
        assertFalse(mActivity.isFinishing());

        shadowOf(adapter).setBondedDevices(java.util.Set.of(PHONE));
        idleFor(10000);
        assertCompleted();
    }

    @Test
    public void rejectingOrFailingReturnsToTheStartScreen() {
        launch();
        final BluetoothDevice nameless = device("AA:BB:CC:DD:EE:02", null);
        // A device with no name is shown as "Unknown device". Cancelling must refuse the
        // confirmation and move the device from BONDING to BOND_NONE.
        shadowOf(nameless).setBondState(BluetoothDevice.BOND_BONDING);
        request(nameless);
        assertTrue(screen(mActivity).contains("Pair with Unknown device?"));
        click(mActivity, R.id.cancel);
        assertFalse(shadowOf(nameless).getPairingConfirmation());
        assertEquals(BluetoothDevice.BOND_NONE, nameless.getBondState());
        assertTrue(mActivity.findViewById(R.id.locales).isShown());

        request(PHONE);
        click(mActivity, R.id.pair);
        // BOND_NONE after confirming counts as failure, and so does PAIRING_CANCEL. Both return to
        // the locale picker without finishing.
        send(bondState(PHONE, BluetoothDevice.BOND_NONE));
        assertTrue(mActivity.findViewById(R.id.locales).isShown());

        request(PHONE);
        click(mActivity, R.id.pair);
        send(new Intent(BluetoothDevice.ACTION_PAIRING_CANCEL));
        assertTrue(mActivity.findViewById(R.id.locales).isShown());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void aRequestWhilePausedShowsOnResume() {
        launch();
        mController.pause();
        request(PHONE);
        // While paused, the pending request keeps a wake lock held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        mController.resume();
        idle();
        assertTrue(screen(mActivity).contains("Pair with Phone?"));
        // Once the request is shown, it is not rejected automatically: after 3 s the confirmation
        // is still unset.
        idleFor(3000);
        assertNull(shadowOf(PHONE).getPairingConfirmation());
    }

    @Test
    public void aRequestWhilePausedIsRejectedAfterThreeSeconds() {
        launch();
        mController.pause();
        request(PHONE);
        // A request left waiting while paused is rejected at 3000 ms. At 2900 ms it is still
        // unset; 100 ms later it is false, and nothing is shown on resume.
        idleFor(2900);
        assertNull(shadowOf(PHONE).getPairingConfirmation());
        idleFor(100);
        assertFalse(shadowOf(PHONE).getPairingConfirmation());
        mController.resume();
        idle();
        assertFalse(screen(mActivity).contains("Pair with Phone?"));
    }

    @Test
    public void pairingWithTheMagicAddressSkipsSetup() {
        launch();
        // The magic address comes from a string resource. Bonding with it must send the skip-setup
        // broadcast.
        final BluetoothDevice magic = device(mActivity.getString(R.string.config_skip_pair_magic_mac),
                "Magic");
        request(magic);
        click(mActivity, R.id.pair);
        send(bondState(magic, BluetoothDevice.BOND_BONDED));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> "com.google.android.clockwork.action.SKIP_SETUP".equals(i.getAction())));
    }

    @Test
    public void theAutoRetailAlarmOpensRetailMode() {
        // The time is read before launch, so the alarm must be due at now + 3 × 60 × 60 × 1000 =
        // now + 10 800 000 ms, as an elapsed-realtime wakeup.
        final long now = SystemClock.elapsedRealtime();
        launch();
        final ShadowAlarmManager alarms =
                shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(now + 3 * 60 * 60 * 1000, alarm.triggerAtTime);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);

        // If the alarm fires while paused, the retail screen must not appear until resume.
        mController.pause();
        alarms.fireAlarm(alarm);
        idle();
        assertFalse(mActivity.findViewById(R.id.enter_retail) != null
                && mActivity.findViewById(R.id.enter_retail).isShown());
        mController.resume();
        idle();
        assertTrue(screen(mActivity).contains("Enter retail mode?"));

        // Cancelling re-arms the alarm 15 × 60 × 1000 = 900 000 ms after the cancel.
        final long cancelled = SystemClock.elapsedRealtime();
        click(mActivity, R.id.cancel);
        assertTrue(mActivity.findViewById(R.id.locales).isShown());
        assertEquals(cancelled + 15 * 60 * 1000, alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void confirmingRetailModeCompletesSetup() {
        launch();
        mActivity.onRetailPattern();
        idle();
        // Started services are cleared first, so the next one must be the ENTER_RETAIL service
        // started by the click.
        shadowOf(app).clearStartedServices();
        click(mActivity, R.id.enter_retail);
        assertTrue(screen(mActivity).contains("Please wait…"));
        final Intent retail = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.clockwork.settings.ENTER_RETAIL", retail.getAction());
        assertEquals(SettingsIntents.RETAIL_SERVICE_COMPONENT, retail.getComponent());
        assertCompleted();
    }

    @Test
    public void cancellingRetailBeforeTheAlarmDoesNotRearmIt() {
        launch();
        final ShadowAlarmManager alarms =
                shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // getNextScheduledAlarm takes the launch alarm off the shadow's list. The later peek can
        // therefore see only an alarm that cancelling re-armed, and it must find none.
        alarms.getNextScheduledAlarm();
        mActivity.onRetailPattern();
        idle();
        click(mActivity, R.id.cancel);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void completesAtOnceOnTheEmulator() {
        // With this hardware string set, launch alone must provision the device and finish.
        ShadowBuild.setHardware("goldfish");
        launch();
        assertTrue(provisioned());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void testMainActivityStartsWithoutBootAndOnlyCloses() {
        // TestMainActivity makes the adapter discoverable without any boot broadcast. On bonding
        // it only finishes: nothing is provisioned and MainActivity keeps its default enabled
        // state.
        final TestMainActivity activity = Robolectric.setupActivity(TestMainActivity.class);
        idle();
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        request(PHONE);
        click(activity, R.id.pair);
        send(bondState(PHONE, BluetoothDevice.BOND_BONDED));
        assertTrue(activity.isFinishing());
        assertFalse(provisioned());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, enabledState(MainActivity.class));
    }
}
