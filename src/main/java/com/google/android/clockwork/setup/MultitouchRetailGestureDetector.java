/*
 * Counts taps by extra fingers while a first finger stays down, and calls onRetailPattern once per
 * hold on the fifth such tap. Any event that ends or reuses the first finger clears the count
 * through reset.
 */
package com.google.android.clockwork.setup;

import android.view.MotionEvent;

/**
 * Detects 5 taps with other fingers while one finger is held down, to go into retail mode.
 *
 * Lifting or reusing the held-down finger starts the count over.
 */
public class MultitouchRetailGestureDetector {
  private static final int MIN_TAP_COUNT = 5;

  private SetupGestureTracker.Listener mListener;
  private boolean mRecognized;
  private int mMainPointer;
  private int mTapsDetected;

  public MultitouchRetailGestureDetector(SetupGestureTracker.Listener listener) {
    mListener = listener;
    reset();
  }

  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN: {
        reset();
        // The first finger's id anchors the gesture, and taps are counted against it.
        mMainPointer = event.getPointerId(0);
        return false;
      }
      case MotionEvent.ACTION_POINTER_UP: {
        int index = event.getActionIndex();
        int pointer = event.getPointerId(index);
        // For example, hold finger 0 and tap finger 1 five times: the count reaches 5 on the fifth
        // lift and the listener fires; a sixth tap returns false because mRecognized is set.
        if (pointer == mMainPointer) {
          reset();
        } else {
          mTapsDetected++;
          if (mTapsDetected >= MIN_TAP_COUNT && !mRecognized) {
            mRecognized = true;
            mListener.onRetailPattern();
            return true;
          }
        }
        return false;
      }
      case MotionEvent.ACTION_POINTER_DOWN: {
        int index = event.getActionIndex();
        int pointer = event.getPointerId(index);
        // A new finger carrying the main id means the main finger was lifted and its id reused.
        if (pointer == mMainPointer) {
          reset();
        }
        return false;
      }
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP: {
        reset();
        return false;
      }
    }

    return false;
  }

  private void reset() {
    mMainPointer = -1;
    mTapsDetected = 0;
    mRecognized = false;
  }
}
