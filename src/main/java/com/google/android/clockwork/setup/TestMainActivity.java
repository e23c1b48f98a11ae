/*
 * Runs MainActivity without waiting for boot; completing just finishes, ignoring startRetail.
 */
package com.google.android.clockwork.setup;

public class TestMainActivity extends MainActivity {
    @Override
    protected void doComplete(boolean startRetail) {
        finish();
    }

    @Override
    protected boolean shouldWaitForBoot() {
        return false;
    }
}
