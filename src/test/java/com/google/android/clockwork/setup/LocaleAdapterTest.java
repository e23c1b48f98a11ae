/*
 * The locale picker's rows: named in their own language, capitalised and sorted.
 */
package com.google.android.clockwork.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.Collator;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks every row of the locale picker: lookup by locale, label and order.
 */
public class LocaleAdapterTest extends SetupTestBase {

    @Test
    public void rowsAreSortedOwnLanguageNames() {
        final LocaleAdapter adapter = new LocaleAdapter(RuntimeEnvironment.getApplication(), false);
        assertEquals(SupportedLocales.COUNT, adapter.getItemCount());
        // For each row, position lookup must round-trip. The label must be the locale's
        // own-language name with its first character upper-cased in that locale. Labels must not
        // decrease under the default Collator.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final LocaleAdapter.LocaleInfo info = adapter.getLocaleAt(i);
            assertEquals(i, adapter.getPositionForLocale(info.locale));
            final String own = info.locale.getDisplayName(info.locale);
            assertEquals(own.substring(0, 1).toUpperCase(info.locale) + own.substring(1),
                    info.displayName);
            if (i > 0) {
                assertTrue(Collator.getInstance().compare(
                        adapter.getLocaleAt(i - 1).displayName, info.displayName) <= 0);
            }
        }
        // For example, France's name in French starts with a lower-case "f", which becomes
        // "Français (France)".
        assertEquals("Français (France)",
                adapter.getLocaleAt(adapter.getPositionForLocale(Locale.FRANCE)).displayName);
        // Locale.ENGLISH has no country, so it matches no row and the lookup gives -1.
        assertEquals(-1, adapter.getPositionForLocale(Locale.ENGLISH));
    }
}
