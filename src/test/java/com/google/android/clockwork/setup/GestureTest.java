/*
 * Swipe patterns and the multitouch retail gesture, through MainActivity's onTouchEvent.
 */
package com.google.android.clockwork.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;

import com.google.android.apps.wearable.setup.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

/**
 * Sends synthetic flings and multi-pointer touches to MainActivity. It checks which patterns skip
 * setup, open retail mode or start classic pairing, and what breaks a pattern.
 */
public class GestureTest extends SetupTestBase {
    /**
     * Used for both dx and dy, with a negative sign for left or up. By the slow case's figures,
     * where 16 gives 800 px/s, a component of 100 gives 5000 px/s, well above the 1000 threshold.
     */
    private static final float RIGHT = 100;

    /**
     * Runs the activity through resume with the given intent, then lets posted work run.
     */
    private MainActivity launch(Intent intent) {
        final MainActivity activity =
                Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Setup counts as skipped if a SKIP_SETUP broadcast appears among all broadcasts sent so far,
     * whatever its extras.
     */
    private boolean skipSent() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> "com.google.android.clockwork.action.SKIP_SETUP".equals(i.getAction()));
    }

    /**
     * Arguments are read as dx, dy pairs, one fling per pair. For example, (RIGHT, 0, 0, -RIGHT)
     * is a right fling followed by an up fling. Posted work runs only once, after all the flings,
     * so they arrive back to back.
     */
    private static void flings(Activity activity, float... dxdy) {
        for (int i = 0; i < dxdy.length; i += 2) {
            fling(activity, dxdy[i], dxdy[i + 1]);
        }
        idle();
    }

    private static boolean retailShown(Activity activity) {
        return screen(activity).contains("Enter retail mode?");
    }

    @Test
    public void fiveRightFlingsSkipSetup() {
        final MainActivity activity = launch();
        // Four right flings must not finish the activity. The fifth completes the pattern: skip
        // broadcast sent, device provisioned, activity finishing.
        flings(activity, RIGHT, 0, RIGHT, 0, RIGHT, 0, RIGHT, 0);
        assertFalse(activity.isFinishing());
        flings(activity, RIGHT, 0);
        assertTrue(skipSent());
        assertTrue(provisioned());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fiveRightFlingsDoNothingOnUserBuilds() {
        // With the build type set to "user", the same five flings must send nothing and leave the
        // activity open.
        ShadowBuild.setType("user");
        final MainActivity activity = launch();
        flings(activity, RIGHT, 0, RIGHT, 0, RIGHT, 0, RIGHT, 0, RIGHT, 0);
        assertFalse(skipSent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void oneRightFlingCompletesARestartedPairing() {
        // RESTART_PAIRING opens on the welcome screen. There a single right fling finishes the
        // activity without the skip broadcast.
        final MainActivity activity =
                launch(new Intent("com.google.android.clockwork.action.RESTART_PAIRING"));
        assertTrue(activity.findViewById(R.id.device_name).isShown());
        flings(activity, RIGHT, 0);
        assertTrue(activity.isFinishing());
        assertFalse(skipSent());
    }

    @Test
    public void slowAndDiagonalFlingsCountForNothing() {
        final MainActivity activity = launch();
        // Slow: 800 px/s against a threshold of 1000; diagonal: x not twice y.
        flings(activity, RIGHT, 0, RIGHT, 0, RIGHT, 0, RIGHT, 0, 16, 0, RIGHT, 60, 60, 40);
        // The slow and diagonal flings neither count nor reset the run. For example, (RIGHT, 60)
        // fails because 100 is less than 2 × 60 = 120, and (60, 40) fails because 60 is less than
        // 80. So the four earlier right flings plus one more make five.
        assertFalse(activity.isFinishing());
        flings(activity, RIGHT, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flingsMoreThanASecondApartBreakAPattern() {
        final MainActivity activity = launch();
        flings(activity, RIGHT, 0, RIGHT, 0, RIGHT, 0, RIGHT, 0);
        // A 1001 ms gap is over the limit, so the next fling starts a new count of one. A gap of
        // exactly 1000 ms keeps the run going, so four more flings give 1 + 4 = 5 and finish.
        idleFor(1001);
        flings(activity, RIGHT, 0);
        assertFalse(activity.isFinishing());
        idleFor(1000);
        flings(activity, RIGHT, 0, RIGHT, 0, RIGHT, 0, RIGHT, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upUpDownDownLeftRightLeftRightOpensRetail() {
        final MainActivity activity = launch();
        // These seven flings (up, up, down, down, left, right, left) are one short. The final
        // right fling makes eight and opens retail.
        flings(activity, 0, -RIGHT, 0, -RIGHT, 0, RIGHT, 0, RIGHT, -RIGHT, 0, RIGHT, 0, -RIGHT, 0);
        assertFalse(retailShown(activity));
        flings(activity, RIGHT, 0);
        assertTrue(retailShown(activity));
    }

    @Test
    public void leftUpRightDownLeftOpensClassicPairing() {
        final MainActivity activity = launch();
        // Left, up, right, down, left must start ClassicPairingActivity for a result. A cancelled
        // result leaves setup running; an OK result provisions the device and finishes.
        flings(activity, -RIGHT, 0, 0, -RIGHT, RIGHT, 0, 0, RIGHT, -RIGHT, 0);
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClassicPairingActivity.class.getName(), started.getComponent().getClassName());

        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, new Intent());
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertTrue(provisioned());
        assertTrue(activity.isFinishing());
    }

    /**
     * Pointer 0 sits at (50, 100) and pointer 1 at (100, 100). The index is shifted into the
     * action's pointer-index bits, so POINTER_DOWN and POINTER_UP say which finger moved.
     * ACTION_DOWN carries only the first pointer; every other action carries both.
     */
    private static void touch(Activity activity, int action, int index) {
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 50 + 50 * i;
            coords[i].y = 100;
        }
        final int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        activity.onTouchEvent(MotionEvent.obtain(0, 0,
                action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count, properties,
                coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * One tap is the second finger going down and up at index 1 while the first finger stays held.
     */
    private static void taps(Activity activity, int count) {
        for (int i = 0; i < count; i++) {
            touch(activity, MotionEvent.ACTION_POINTER_DOWN, 1);
            touch(activity, MotionEvent.ACTION_POINTER_UP, 1);
        }
        idle();
    }

    @Test
    public void fiveTapsWhileHoldingOpenRetailOnMultitouchHardware() {
        // The gesture applies only when the package manager reports multitouch, so the feature is
        // switched on here.
        shadowOf(app.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        final MainActivity activity = launch();
        touch(activity, MotionEvent.ACTION_DOWN, 0);
        taps(activity, 4);
        // Lifting the held finger starts over.
        touch(activity, MotionEvent.ACTION_POINTER_UP, 0);
        // Taps made before the held finger was lifted do not carry over. The four taps after a
        // fresh down are not enough, and the fifth opens retail.
        touch(activity, MotionEvent.ACTION_DOWN, 0);
        taps(activity, 4);
        assertFalse(retailShown(activity));
        taps(activity, 1);
        assertTrue(retailShown(activity));
    }

    @Test
    public void tapsDoNothingWithoutMultitouch() {
        // Without the multitouch feature, even five taps while holding must not open retail.
        shadowOf(app.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, false);
        final MainActivity activity = launch();
        touch(activity, MotionEvent.ACTION_DOWN, 0);
        taps(activity, 5);
        assertFalse(retailShown(activity));
    }
}
