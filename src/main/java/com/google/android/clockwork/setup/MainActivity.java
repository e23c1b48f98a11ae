/*
 * Runs the watch's first-run setup screen. It sizes the layout for round screens, chooses which
 * fragment to show, and reacts to pairing, gesture and auto-retail events until setup completes.
 * Bluetooth events arrive through the LocalBluetoothManager listener callbacks. User choices come
 * back from the fragments through confirmPairing, confirmRetail and onLocaleChosen, and gestures
 * come from the two detectors fed by onTouchEvent. Events can arrive while the activity is paused,
 * so flags and the pending pairing fields hold that work, a brief wake lock turns the screen on,
 * and onResume replays it. Every completing path ends in doComplete, whose body runs once per
 * instance.
 */
package com.google.android.clockwork.setup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.google.android.apps.wearable.setup.R;
import com.google.android.clockwork.settings.SettingsContract;
import com.google.android.clockwork.settings.SettingsIntents;

public class MainActivity extends Activity implements LocalBluetoothManager.Listener, PairConfirmer,
    PickLocaleFragment.Listener, RetailConfirmFragment.Confirmer,
    SetupGestureTracker.Listener {

  private static final String TAG = "MainActivity";

  /**
   * Default: 3 hours
   */
  private static final long AUTO_RETAIL_TIMEOUT_MS = 3 * 60 * 60 * 1000;

  /**
   * Default: 15 minutes
   */
  private static final long AUTO_RETAIL_TIMEOUT_NEXT_MS = 15 * 60 * 1000;

  /**
   * Serves both as the wake-lock timeout and as the delay before a pairing request that arrived
   * while paused is rejected.
   */
  private static final int HP_TIMEOUT_MS = 3000;
  /**
   * Timeout for the wake lock taken when a screen change is deferred to onResume; because the lock
   * carries ACQUIRE_CAUSES_WAKEUP and ON_AFTER_RELEASE, acquiring it turns the screen on even for
   * a short hold.
   */
  private static final int WAKELOCK_TIMEOUT_MS = 1;

  private static final int CANCEL_BONDING_WHAT = 1;

  protected LocalBluetoothManager mBluetoothManager;
  private GestureDetector mGestureDetector;
  private MultitouchRetailGestureDetector mMultitouchGestureDetector;

  private PowerManager.WakeLock mWakeLock;

  private BluetoothDevice mCurrentDevice;
  private Fragment mCurrentFragment;
  /**
   * Set only by onPairingRequested while paused and consumed by onResume or cleared by the cancel
   * message; only one request is held, so a later one overwrites an earlier one.
   */
  private BluetoothDevice mPendingPairingDevice;
  private String mPendingPairingCode;

  /**
   * Rejects the parked pairing request if the activity has not resumed when the delayed message
   * fires; onResume and onDestroy remove the message so it cannot reject a request that is already
   * shown or fire after teardown.
   */
  private final Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case CANCEL_BONDING_WHAT: {
          if (mPendingPairingDevice != null) {
            Log.w(TAG, "Cancel pairing request=" + mPendingPairingDevice
                + ";" + mPendingPairingCode);
            mBluetoothManager.setPairingConfirmation(mPendingPairingDevice, false);
            mPendingPairingDevice = null;
            mPendingPairingCode = null;
          }
          break;
        }
      }
    }
  };

  /**
   * Loaded from a resource in initMain and compared with the paired device's address in
   * onPairingComplete.
   */
  private String mMagicMac;

  /**
   * Fired by the alarm from scheduleAutoRetailAlarm; the flag it sets makes a later rejection in
   * confirmRetail re-arm the prompt.
   */
  private final BroadcastReceiver mAutoRetailReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "mAutoRetailReceiver.onReceived");
      }
      mAutoRetailTimedOut = true;
      showRetailConfirmation();
    }
  };

  /**
   * Insets can be applied many times, so this flag makes the layout and start fragment get set up
   * only on the first pass.
   */
  private boolean isFirstRun = true;
  /**
   * Bottom inset in pixels on round screens and 0 otherwise; it becomes the container's bottom
   * padding and is also stored as the display offset.
   */
  private int mRoundOffset = 0;

  private boolean mFinishing = false;
  private boolean mPaused = false;
  /**
   * Deferred-UI flags set while paused; onResume consumes at most one of them per resume.
   */
  private boolean mShowStartFragmentOnResume;
  private boolean mShowRetailConfirmFragmentOnResume;
  private boolean mShowWelcomeFragmentOnResume;
  boolean mAutoRetailTimedOut;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // One wake lock is reused for every deferred event, and it is only ever acquired with a
    // timeout, so nothing releases it explicitly.
    final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    mWakeLock = pm.newWakeLock(
        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
            | PowerManager.ON_AFTER_RELEASE, TAG);

    // On the emulator the round shape comes from a system property rather than window insets, and
    // the layout is set at once; on a square emulator mRoundOffset stays 0, so the padding is 0.
    if (isEmulator()) {
      boolean isCircle = SystemProperties.getBoolean("ro.emulator.circular", false);
      if (isCircle) {
        mRoundOffset = getResources().getDimensionPixelOffset(R.dimen.screen_overscan_bottom);
        updateShape(1, mRoundOffset);
      }
      setContentView(R.layout.main);
      View container = findViewById(R.id.container);
      container.setPadding(0, 0, 0, mRoundOffset);
      showStartFragment();
    } else {
      final Window window = getWindow();
      final View decor = window.getDecorView();
      // On a device the layout waits for the first insets, so the round-screen bottom inset is
      // known before the container is padded.
      decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
          if (isFirstRun) {
            // Keep the bottom offset and update the shape if the screen is round.
            if (insets.isRound()) {
              mRoundOffset = insets.getSystemWindowInsetBottom();
              updateShape(1, mRoundOffset);
            }

            isFirstRun = false;
            setContentView(R.layout.main);
            View container = findViewById(R.id.container);
            container.setPadding(0, 0, 0, mRoundOffset);
            container.setKeepScreenOn(Util.getKeepScreenOn());
            showStartFragment();
          }

          // Consuming the insets stops child views from applying the same system window insets
          // again on top of the manual padding.
          return insets.consumeSystemWindowInsets();
        }
      });
      // The decor must fit system windows to receive insets; requestApplyInsets then triggers the
      // listener above.
      decor.setFitsSystemWindows(true);
      decor.requestApplyInsets();
    }

    // Initialize the LocalBluetoothManager.
    mBluetoothManager = LocalBluetoothManager.getInstance(this, this);

    // Disable PairRequestReceiver while this activity is running.
    getPackageManager().setComponentEnabledSetting(new ComponentName(this,
                                                                     PairRequestReceiver.class),
                                                   PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                                   PackageManager.DONT_KILL_APP);


    // initMain may finish the activity at once on the emulator or in a test harness; the Bluetooth
    // manager and receiver setup above have already run by then.
    initMain();
  }

  protected void initMain() {
    // The receiver is registered before the alarm is scheduled, so the broadcast can be delivered
    // to this instance for as long as it lives.
    registerReceiver(mAutoRetailReceiver,
        new IntentFilter("com.google.android.clockwork.action.AUTO_RETAIL_MODE"));
    scheduleAutoRetailAlarm(SystemClock.elapsedRealtime() + AUTO_RETAIL_TIMEOUT_MS);

    mMagicMac = getString(R.string.config_skip_pair_magic_mac);
    // The multitouch retail detector exists only on multitouch hardware, and onTouchEvent checks
    // it for null.
    final boolean hasMultitouch =
        getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);

    mGestureDetector = new GestureDetector(this, new SetupGestureTracker(this, this));
    if (hasMultitouch) {
      mMultitouchGestureDetector = new MultitouchRetailGestureDetector(this);
    }

    // doComplete only calls finish(), which does not return early, so the update lock and settings
    // steps below still run in this call.
    if (isEmulator() || shouldBypassForTesting()) {
      // Skip pairing on the emulator or in a test harness.
      doComplete(false);
    }

    // Lock automatic updates
    startService(new Intent("com.google.android.clockwork.settings.LOCK_UPDATES")
        .setComponent(SettingsIntents.UPDATE_LOCK_SERVICE_COMPONENT));

    updateGmsSettings();
  }

  /**
   * Copies two setup resources into the settings provider in one update on ALL_SETTINGS_URI; a
   * count below 2 changed rows is only logged, not retried.
   */
  private void updateGmsSettings() {
    final ContentValues values = new ContentValues(2);
    final Resources res = getResources();
    final int gmsCheckinTimeoutMin = res.getInteger(R.integer.gms_checkin_timeout_min);
    final boolean canSkipGmsCheckin = res.getBoolean(R.bool.can_skip_gms_checkin);
    values.put("gms_checkin_timeout_min", gmsCheckinTimeoutMin);
    values.put("can_skip_gms_checkin", canSkipGmsCheckin);
    final int result = getContentResolver().update(
        SettingsContract.ALL_SETTINGS_URI, values, null, null);
    if (result < 2) {
      Log.w(TAG, "Fail to update gms settings:" + gmsCheckinTimeoutMin + ";" + canSkipGmsCheckin);
    }
  }

  @Override
  protected void onResume() {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "onResume");
    }
    super.onResume();
    mPaused = false;
    // Only one deferred action runs per resume, in this priority, and the other flags stay set for
    // a later resume; for example, if both the start and welcome flags are set, the start fragment
    // shows now and the welcome flag waits.
    if (mPendingPairingDevice != null) {
      // Removes the pending rejection before the request is shown, so the timer cannot cancel a
      // request the user is now looking at.
      mHandler.removeMessages(CANCEL_BONDING_WHAT);
      doPairingRequest(mPendingPairingDevice, mPendingPairingCode);
      mPendingPairingDevice = null;
      mPendingPairingCode = null;
    } else if (mShowStartFragmentOnResume) {
      showStartFragment();
      mShowStartFragmentOnResume = false;
    } else if (mShowRetailConfirmFragmentOnResume) {
      setRetailConfirmationFragment();
      mShowRetailConfirmFragmentOnResume = false;
    } else if (mShowWelcomeFragmentOnResume) {
      setWelcomeFragment();
      mShowWelcomeFragmentOnResume = false;
    }
  }

  private void setWelcomeFragment() {
    setFragment(new WelcomeFragment());
  }

  @Override
  protected void onPause() {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "onPause");
    }
    // Every handler that has to defer UI work until onResume checks this flag.
    mPaused = true;
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Undoes the setup from onCreate and initMain: no rejection message fires after teardown, the
    // alarm receiver is unregistered, the manager stops calling back, and PairRequestReceiver is
    // enabled again.
    mHandler.removeMessages(CANCEL_BONDING_WHAT);
    unregisterReceiver(mAutoRetailReceiver);
    mBluetoothManager.setListener(null);

    // Re-enable PairRequestReceiver.
    getPackageManager().setComponentEnabledSetting(new ComponentName(this,
                                                                     PairRequestReceiver.class),
                                                   PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                                   PackageManager.DONT_KILL_APP);

    super.onDestroy();
  }

  /**
   * Uses the same defer-and-wake pattern as showRetailConfirmation and onLocaleChosen.
   */
  private void showStartFragmentIfPossible() {
    if (!mPaused) {
      showStartFragment();
    } else {
      mShowStartFragmentOnResume = true;
      mWakeLock.acquire(WAKELOCK_TIMEOUT_MS);
    }
  }

  /**
   * Skips locale selection once a locale has been chosen, or when the activity was started with
   * the restart-pairing action; PairActivity replaces this method entirely.
   */
  void showStartFragment() {
    if (PickLocaleFragment.localeChosen(this)
        || "com.google.android.clockwork.action.RESTART_PAIRING".equals(getIntent().getAction())) {
      setWelcomeFragment();
    } else {
      setFragment(new PickLocaleFragment());
    }
  }

  /**
   * Set the fragment in the fragment container.
   */
  private void setFragment(Fragment frag) {
    // Only attempt to switch the fragment when different.
    if (mCurrentFragment == null || !mCurrentFragment.getClass().equals(frag.getClass())) {
      // Only the classes are compared, so a new fragment of the same class as the one showing is
      // dropped even if its arguments differ; a second PairConfirmFragment with another code
      // leaves the first on screen. mCurrentFragment is the only record of what is showing.
      mCurrentFragment = frag;
      FragmentTransaction tx = getFragmentManager().beginTransaction();
      tx.replace(R.id.container, frag);
      tx.commit();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK from the activity started in onBtTetheringPattern completes setup; any other
    // result logs and leaves the current screen in place.
    super.onActivityResult(requestCode, resultCode, data);

    // Listen to the LocalBluetoothManager again once the started activity returns.
    mBluetoothManager.setListener(this);

    // Check the result code.
    if (resultCode != RESULT_OK) {
      Log.w(TAG, "Invalid result code on MainActivity");
      return;
    }

    // This means pairing was completed.
    doComplete(false);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = false;
    // Each detector's onTouchEvent is called on every event, so the multitouch detector sees
    // events the tap detector already handled; the default handling runs only if neither detector
    // claimed the event.
    handled |= mGestureDetector.onTouchEvent(event);
    if (mMultitouchGestureDetector != null) {
      handled |= mMultitouchGestureDetector.onTouchEvent(event);
    }

    return handled || super.onTouchEvent(event);
  }

  @Override
  protected void onStart() {
    // Runs on every start, not just the first; the flag from shouldWaitForBoot is true here and
    // false in PairActivity.
    super.onStart();
    // Initiate pairing.
    mBluetoothManager.start(shouldWaitForBoot());
  }

  @Override
  public void confirmPairing(boolean confirmed) {
    // Needs a device recorded by doPairingRequest; a button press with no device recorded is
    // logged and ignored.
    if (mCurrentDevice == null) {
      Log.w(TAG, "mCurrentDevice is null when paring");
      return;
    }

    mBluetoothManager.setPairingConfirmation(mCurrentDevice, confirmed);

    // Accepting shows a spinner until onPairingComplete arrives; rejecting returns to the start
    // screen and forgets the device.
    if (confirmed) {
      setFragment(SpinnerFragment.forDevice(this, mCurrentDevice.getName()));
    } else {
      showStartFragment();
      mCurrentDevice = null;
      mPendingPairingDevice = null;
    }
  }

  /* Listener */

  @Override
  public void onReady(String localName) {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, String.format("onReady=%s,%s", localName, mCurrentDevice));
    }
    // The start screen is restarted only when a pairing attempt was in progress.
    if (mCurrentDevice != null) {
      showStartFragmentIfPossible();
    }
  }

  @Override
  public void onDeviceFound(BluetoothDevice bluetoothDevice) {
    // Do nothing.
  }

  @Override
  public void onDiscoveryFinished() {
    // Do nothing.
  }

  @Override
  public void onPairingRequested(BluetoothDevice device, String code) {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, String.format("onPairingRequested=%s,%s", device, mPaused));
    }
    // While paused, the request is parked and the screen is woken for HP_TIMEOUT_MS; onResume then
    // shows the request, or the handler rejects it when the delay expires.
    if (mPaused) {
      // If paused, turn on the screen to show the pairing requests.
      mWakeLock.acquire(HP_TIMEOUT_MS);
      mPendingPairingDevice = device;
      mPendingPairingCode = code;
      // Cancel the request three seconds later unless the activity resumes.
      mHandler.sendEmptyMessageDelayed(CANCEL_BONDING_WHAT, HP_TIMEOUT_MS);
    } else {
      doPairingRequest(device, code);
    }
  }

  private void doPairingRequest(BluetoothDevice device, String code) {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, String.format("doPairingRequest=%s,%s", device, code));
    }
    // Records the device so that confirmPairing and onPairingComplete act on the same one.
    mCurrentDevice = device;
    setFragment(PairConfirmFragment.forDevice(this, device.getName(), code));
  }

  @Override
  public void onPairingComplete(boolean success) {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, String.format("onPairingComplete=%s", success));
    }
    // The SKIP_SETUP broadcast depends only on the address match, not on success.
    if (mMagicMac != null && mCurrentDevice != null && mMagicMac.equals(
        mCurrentDevice.getAddress())) {
      sendBroadcast(new Intent("com.google.android.clockwork.action.SKIP_SETUP"));
    }
    // The companion address is sent only on success, and it must be read before mCurrentDevice is
    // cleared below.
    if (success && mCurrentDevice != null) {
      sendBroadcast(SettingsIntents.getSendCompanionMacAddressIntent(
          mCurrentDevice.getAddress()));
    }
    mCurrentDevice = null;
    mPendingPairingDevice = null;
    if (success) {
      doComplete(false);
    } else {
      showStartFragmentIfPossible();
    }
  }

  /* Gesture Recognizer */

  @Override
  public void onShortDismissPattern() {
    // This pattern completes setup only when the activity was launched with the restart-pairing
    // action.
    if ("com.google.android.clockwork.action.RESTART_PAIRING".equals(getIntent().getAction())) {
      doComplete(false);
    }
  }

  @Override
  public void onDismissPattern() {
    // Skipping setup by gesture is off on builds whose type is "user".
    if (!Build.TYPE.equals("user")) {
      sendBroadcast(new Intent("com.google.android.clockwork.action.SKIP_SETUP"));
      doComplete(false);
    }
  }

  @Override
  public void onRetailPattern() {
    setRetailConfirmationFragment();
  }

  /**
   * Called by the alarm receiver; while paused it wakes the screen and leaves the prompt for
   * onResume.
   */
  void showRetailConfirmation() {
    if (mPaused) {
      mWakeLock.acquire(WAKELOCK_TIMEOUT_MS);
      mShowRetailConfirmFragmentOnResume = true;
    } else {
      setRetailConfirmationFragment();
    }
  }

  private void setRetailConfirmationFragment() {
    setFragment(new RetailConfirmFragment());
  }

  /* RetailConfirmFragment Callback */

  @Override
  public void confirmRetail(boolean confirmed) {
    // Retail mode is entered only from here, through doComplete(true).
    if (confirmed) {
      setFragment(SpinnerFragment.forTitle(getString(R.string.please_wait)));
      doComplete(true /* enterRetail */);
    } else {
      showStartFragment();
      // A rejection before the first timeout does not re-arm; after the timeout every rejection
      // does, since this class never clears the flag. For example, a rejection at elapsed time
      // 20,000,000 ms sets the next alarm for 20,900,000 ms.
      if (mAutoRetailTimedOut) {
        // If the confirmation was shown automatically, show it again in 15 minutes.
        scheduleAutoRetailAlarm(SystemClock.elapsedRealtime() + AUTO_RETAIL_TIMEOUT_NEXT_MS);
      }
    }
  }

  /* Fragments Listeners */

  @Override
  public void onBtTetheringPattern() {
    // The result comes back to onActivityResult under request code 0, which that method does not
    // check.
    Intent intent = new Intent(this, ClassicPairingActivity.class);
    startActivityForResult(intent, 0);
  }

  @Override
  public void onLocaleChosen() {
    // A locale picked while paused wakes the screen, and the welcome fragment is shown on resume.
    if (!mPaused) {
      setWelcomeFragment();
    } else {
      mShowWelcomeFragmentOnResume = true;
      mWakeLock.acquire(WAKELOCK_TIMEOUT_MS);
    }
  }

  /* Helper Methods */

  /**
   * Completes the setup flow and finishes |MainActivity|.
   *
   * @param enterRetailMode If `true`, runs the wearable in retail mode.
   */
  protected void doComplete(boolean enterRetailMode) {
    // mFinishing makes the body run only once when several completion paths fire, such as the
    // emulator path in initMain followed by a pairing result.
    if (!mFinishing) {
      mFinishing = true;

      // Set the "provisioned" flag if it was not already set.
      int provisioned = Settings.Global.getInt(getContentResolver(),
          Settings.Global.DEVICE_PROVISIONED, 0);
      // Writes only when the value is still 0, so a device that is already provisioned is left
      // untouched.
      if (provisioned == 0) {
        Settings.Global.putInt(getContentResolver(),
            Settings.Global.DEVICE_PROVISIONED, 1);
      }

      // Retail mode is started through its settings service component before the activity
      // finishes.
      if (enterRetailMode) {
        startService(new Intent("com.google.android.clockwork.settings.ENTER_RETAIL")
            .setComponent(SettingsIntents.RETAIL_SERVICE_COMPONENT));
      }

      // Disable MainActivity.
      setupComplete(this);
      // finish() does not end the current call, so callers keep running after doComplete.
      finish();
    }
  }

  /**
   * Identifies the emulator by its hardware name.
   */
  private boolean isEmulator() {
    return Build.HARDWARE.contains("goldfish");
  }

  /**
   * The test bypass is off on "user" builds, even inside a test harness.
   */
  private boolean shouldBypassForTesting() {
    return ActivityManager.isRunningInTestHarness() && !Build.TYPE.equals("user");
  }

  /**
   * Hook for subclasses; its value is passed to the manager in onStart.
   */
  protected boolean shouldWaitForBoot() {
    return true;
  }

  /**
   * Writes the shape value and bottom offset to the display-shape settings URI; the returned row
   * count is not checked.
   */
  private void updateShape(int shape, int offset) {
    final ContentValues values = new ContentValues();

    values.put("display_shape", shape);
    values.put("bottom_offset", offset);

    getContentResolver().update(SettingsContract.DISPLAY_SHAPE_URI, values, null, null);
  }

  /**
   * Static, so it needs only a Context; once MainActivity's component is disabled it can no longer
   * be started, and DONT_KILL_APP keeps the running process alive.
   */
  private static void setupComplete(Context context) {
    // Stop the bluetooth server session.
    LocalBluetoothManager.stopIfRunning();

    // Disable MainActivity.
    final PackageManager pm = context.getPackageManager();
    pm.setComponentEnabledSetting(
        new ComponentName(context, MainActivity.class),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP);
  }

  /**
   * The PendingIntent always has the same request code and action, so FLAG_UPDATE_CURRENT returns
   * the same one and AlarmManager.set replaces any earlier alarm instead of adding another.
   * ELAPSED_REALTIME_WAKEUP uses the same clock as the callers' elapsedRealtime sums and wakes the
   * device.
   */
  private void scheduleAutoRetailAlarm(final long nextSetupFlowLaunch) {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, String.format("scheduleAutoRetailAlarm=%d,%d",
          nextSetupFlowLaunch,
          nextSetupFlowLaunch - SystemClock.elapsedRealtime()));
    }
    final PendingIntent autoRetailIntent = PendingIntent.getBroadcast(this,
        0 /* request code */, new Intent("com.google.android.clockwork.action.AUTO_RETAIL_MODE"),
        PendingIntent.FLAG_UPDATE_CURRENT);
    final AlarmManager alarmMgr =
        (AlarmManager) getSystemService(ALARM_SERVICE);
    alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextSetupFlowLaunch, autoRetailIntent);
  }
}
