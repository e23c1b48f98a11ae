/*
 * Browsing the setup screens in a pager.
 */
package com.google.android.clockwork.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.google.android.apps.wearable.setup.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Drives BrowseFragmentsActivity, which holds the setup screens in a pager. It checks that each
 * page can be brought into view, and which launch locales make it ask the settings service to
 * change the locale.
 */
public class BrowseFragmentsActivityTest extends SetupTestBase {

    /**
     * A null locale adds an extra with no value. setup() runs create, start and resume, and idle()
     * then lets posted work run, so the pager's pages and any started service exist before the
     * caller looks.
     */
    private BrowseFragmentsActivity launch(String locale) {
        final BrowseFragmentsActivity activity = Robolectric.buildActivity(
                BrowseFragmentsActivity.class,
                new Intent().putExtra("locale", locale)).setup().get();
        idle();
        return activity;
    }

    @Test
    public void pagesThroughTheScreens() {
        final BrowseFragmentsActivity activity = launch(null);
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        final Class<?>[] screens = {PickLocaleFragment.class, WelcomeFragment.class,
                PairConfirmFragment.class, SpinnerFragment.class, RetailConfirmFragment.class};
        // A page counts as shown when some fragment of the expected class has a view whose left
        // edge minus the pager's scroll offset is zero, meaning that page sits where the pager is
        // scrolled to.
        for (int page = 0; page < screens.length; page++) {
            pager.setCurrentItem(page, false);
            idle();
            boolean shown = false;
            for (Fragment fragment : activity.getFragmentManager().getFragments()) {
                shown |= screens[page].isInstance(fragment) && fragment.getView() != null
                        && fragment.getView().getLeft() - pager.getScrollX() == 0;
            }
            assertTrue(screens[page].getSimpleName(), shown);
        }
        // The loop leaves the pager on its last page, the retail confirmation, so that screen's
        // prompt must be visible.
        assertTrue(screen(activity).contains("Enter retail mode?"));
    }

    @Test
    public void aLaunchLocaleOtherThanTheCurrentOneIsSet() {
        // "en_US" is expected to match the current locale and "xx_YY" is not among the offered
        // locales, so neither starts a service. "fr_CA" is both offered and different, so it
        // yields SET_LOCALE with language and country as separate extras.
        launch("en_US");
        assertNull(shadowOf(app).getNextStartedService());
        launch("xx_YY");
        assertNull(shadowOf(app).getNextStartedService());
        launch("fr_CA");
        final Intent setLocale = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.clockwork.settings.SET_LOCALE", setLocale.getAction());
        assertEquals("fr", setLocale.getStringExtra("locale.language"));
        assertEquals("CA", setLocale.getStringExtra("locale.country"));
    }
}
