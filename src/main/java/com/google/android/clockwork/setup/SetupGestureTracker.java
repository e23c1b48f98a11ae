/*
 * Turns flings into four directions and watches the most recent ones for swipe sequences that
 * trigger setup actions. onFling classifies each fling and pushes it into a shared eight-slot
 * history. It then checks every pattern against the newest end of that history, and each match
 * calls the matching Listener method. Flings that are too slow or too diagonal never enter the
 * history.
 */
package com.google.android.clockwork.setup;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.apps.wearable.setup.R;

public class SetupGestureTracker extends GestureDetector.SimpleOnGestureListener {
    private static final String TAG = "SetupGestures";

    public interface Listener {
        void onRetailPattern();
        void onDismissPattern();
        void onShortDismissPattern();
        void onBtTetheringPattern();
    }

    private static final int DIRECTION_DOWN  = 0;
    private static final int DIRECTION_UP    = 1;
    private static final int DIRECTION_RIGHT = 2;
    private static final int DIRECTION_LEFT  = 3;

    /**
     * Patterns are listed oldest to newest, and checkPattern matches them from the end, so the
     * last entry must be the most recent fling. None may be longer than the eight-slot history, or
     * the backward index in checkPattern would go below zero.
     */
    private static final int PATTERN_RETAIL[] = new int[]{
            DIRECTION_UP, DIRECTION_UP,
            DIRECTION_DOWN, DIRECTION_DOWN,
            DIRECTION_LEFT, DIRECTION_RIGHT,
            DIRECTION_LEFT, DIRECTION_RIGHT
    };

    private static final int PATTERN_DISMISS[] = new int[]{
            DIRECTION_RIGHT, DIRECTION_RIGHT,
            DIRECTION_RIGHT, DIRECTION_RIGHT,
            DIRECTION_RIGHT
    };

    /**
     * A single right fling matches every right fling, so it fires together with the five-fling
     * dismiss pattern when that pattern completes.
     */
    private static final int PATTERN_SHORT_DISMISS[] = new int[]{
            DIRECTION_RIGHT
    };

    private static final int PATTERN_BT_TETHERING[] = new int[]{
            DIRECTION_LEFT, DIRECTION_UP,
            DIRECTION_RIGHT, DIRECTION_DOWN,
            DIRECTION_LEFT
    };

    private static class FlingEvent {
        public final int direction;
        public final long time;

        public FlingEvent(int dir, long t) {
            direction = dir;
            time = t;
        }
    }

    /**
     * Static, so every tracker instance shares this history and it survives a new tracker. Slot 7
     * holds the newest fling, and slots not yet filled are null.
     */
    private static final FlingEvent mLastFlings[] = new FlingEvent[8];

    private final Listener mListener;
    private final int mFlingVelocity;

    public SetupGestureTracker(Context ctx, Listener listener) {
        mListener = listener;

        // The speed that one axis must exceed to count as a fling, compared against the per-second
        // pixel velocities GestureDetector passes to onFling.
        mFlingVelocity = ctx.getResources().getInteger(R.integer.min_fling_velocity);
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "setting fling velocity to " + mFlingVelocity);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        final float xSpeed = Math.abs(velocityX);
        final float ySpeed = Math.abs(velocityY);
        final int direction;
        // An axis counts only if it is fast enough and more than twice the other axis. With a
        // threshold of 1000, velocities (3000, 1200) give a right fling, but (3000, 1600) set
        // neither flag and fall through.
        final boolean xFling = xSpeed > mFlingVelocity && xSpeed > 2f * ySpeed;
        final boolean yFling = ySpeed > mFlingVelocity && ySpeed > 2f * xSpeed;
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.d(TAG, String.format(
                    "fling %d vel %f,%f abs %f,%f fast %s,%s",
                    mFlingVelocity, velocityX, velocityY, xSpeed, ySpeed, xFling, yFling));
        }

        // Both flags true is impossible because each needs more than twice the other, so equal
        // flags mean too slow or too diagonal, and such flings are handed to the superclass
        // without touching the history.
        if (xFling == yFling) {
            // diagonal, or all slow
            return super.onFling(e1, e2, velocityX, velocityY);
        } else {
            if (xFling && velocityX > mFlingVelocity) {
                direction = DIRECTION_RIGHT;
            } else if (xFling && velocityX < -mFlingVelocity) {
                direction = DIRECTION_LEFT;
            } else if (yFling && velocityY > mFlingVelocity) {
                direction = DIRECTION_DOWN;
            } else if (yFling && velocityY < -mFlingVelocity) {
                direction = DIRECTION_UP;
            } else {
                direction = -1;
            }
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.d(TAG, "got fling direction " + direction);
            }

            //shift
            for (int i = 0, N = mLastFlings.length; i < N - 1; i++) {
                // Moves each entry one slot toward the front, dropping the oldest at index 0 and
                // freeing slot 7.
                mLastFlings[i] = mLastFlings[i + 1];
            }

            // elapsedRealtime is monotonic milliseconds since boot, so stored times are unaffected
            // by wall-clock changes.
            mLastFlings[7] = new FlingEvent(direction, SystemClock.elapsedRealtime());

            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                StringBuilder sb = new StringBuilder();
                for (FlingEvent ev : mLastFlings) {
                    sb.append((ev == null ? "X" : ev.direction) + " ");
                }
                Log.d(TAG, "recognized gestures: " + sb.toString());
            }

            // check for patterns
            if (checkPattern(mLastFlings, PATTERN_RETAIL)) mListener.onRetailPattern();
            // Each pattern is checked on its own, so one fling can fire several callbacks. A
            // pattern whose tail still matches after the next fling fires again; for example, a
            // sixth right fling repeats the dismiss callback.
            if (checkPattern(mLastFlings, PATTERN_DISMISS)) mListener.onDismissPattern();
            if (checkPattern(mLastFlings, PATTERN_SHORT_DISMISS)) mListener.onShortDismissPattern();
            if (checkPattern(mLastFlings, PATTERN_BT_TETHERING)) mListener.onBtTetheringPattern();

            // Any fling classified into a direction is reported as consumed, whether or not it
            // completed a pattern.
            return true;
        }
    }

    // returns true when the most recent N flings, where N is how many are in expected,
    // each match on each gesture, and the time between any subsequent gestures
    // is at most 1000ms
    private static boolean checkPattern(FlingEvent[] got, int[] expected) {
        // Zero marks that no fling has been read yet, so the newest fling skips the time
        // comparison.
        long lastTime = 0;
        for (int i = 0; i < expected.length; i++) {
            // i counts back from the newest slot, so expected is read from its last entry against
            // the newest fling; for the dismiss pattern this reads slots 7 down to 3.
            final FlingEvent ev = got[got.length - i - 1];
            // A pattern longer than the flings recorded so far fails on an empty slot.
            if (ev == null) return false;
            if (lastTime != 0 && lastTime - ev.time > 1000) return false;
            lastTime = ev.time;
            final int expectedDirection = expected[expected.length - i - 1];
            if (ev.direction != expectedDirection) {
                return false;
            }
        }
        return true;
    }
}
