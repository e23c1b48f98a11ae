/*
 * Shows the setup fragments in a ViewPager so each screen can be reached by swiping, with fixed
 * device name and passkey strings as arguments. On round screens it takes a bottom offset once,
 * from the first window insets, and pads the pager by it. If the launch intent
 * names a supported locale that differs from the current one, it asks the locale service to switch
 * to it. The listener and confirmer methods exist so the fragments have a host, and their bodies
 * are empty.
 */
package com.google.android.clockwork.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.google.android.apps.wearable.setup.R;
import com.google.android.clockwork.settings.SettingsIntents;

import java.util.Locale;

/**
 * Activity for paging through all the real fragments.
 */
public class BrowseFragmentsActivity extends Activity
        implements PairConfirmer,
        PickLocaleFragment.Listener,
        RetailConfirmFragment.Confirmer {

    private Fragdapter mAdapter;

    /**
     * Bottom offset in pixels. It stays 0 on non-round screens, which makes the pager padding
     * below a no-op.
     */
    private int mRoundOffset = 0;
    /**
     * Guards the one-time offset setup, because the insets listener can be called many times.
     */
    private boolean mIsFirstRun = true;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_browse_fragments);

        mAdapter = new Fragdapter(getFragmentManager());
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(mAdapter);
        pager.setKeepScreenOn(Util.getKeepScreenOn());

        final Window window = getWindow();
        final View decor = window.getDecorView();
        decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Only the first dispatch decides the offset. Later dispatches reuse mRoundOffset,
                // so the padding stays the same across inset changes.
                if (mIsFirstRun) {
                    if (insets.isRound()) {
                        mRoundOffset = getResources().getDimensionPixelOffset(R.dimen.screen_overscan_bottom);
                    }
                    mIsFirstRun = false;
                }
                pager.setPadding(0, 0, 0, mRoundOffset);
                // Consuming the system window insets stops them from being applied again further
                // down the view tree.
                return insets.consumeSystemWindowInsets();
            }
        });
        // Fitting system windows and then requesting an inset dispatch makes the listener above
        // run for this window.
        decor.setFitsSystemWindows(true);
        decor.requestApplyInsets();

        // receives a locale from the launch intent to adjust language as needed
        final String locale = getIntent().getStringExtra("locale");
        if (locale != null) {
            // The extra must equal a supported locale's toString form exactly, such as "en_US". A
            // string that matches no supported locale is ignored.
            for (Locale l : SupportedLocales.LOCALES) {
                if (l.toString().equals(locale)) {
                    // The service call is skipped when the device already uses that locale. The
                    // loop breaks after the first match, because one string identifies one locale.
                    if (!l.equals(Locale.getDefault())) {
                        startService(SettingsIntents.getSetLocaleIntent(l));
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onLocaleChosen() {
    }

    @Override
    public void confirmPairing(boolean yes) {
    }

    @Override
    public void confirmRetail(boolean isRetailMode) {
    }

    public class Fragdapter extends FragmentPagerAdapter {
        public Fragdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must equal the number of cases in getItem; asking for position 5 or higher reaches
            // the default branch and throws.
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            // Page order is locale picker, welcome, pairing confirmation, spinner, then retail
            // confirmation.
            switch (position) {
                case 0:
                    return new PickLocaleFragment();
                case 1:
                    return new WelcomeFragment();
                case 2:
                    return PairConfirmFragment.forDevice(BrowseFragmentsActivity.this, "Nexus Fleventy Seven", "123456");
                case 3:
                    return SpinnerFragment.forDevice(BrowseFragmentsActivity.this, "Nexus Fleventy Seven");
                case 4:
                    return new RetailConfirmFragment();
                default:
                    throw new RuntimeException("should never get here");
            }
        }
    }
}
