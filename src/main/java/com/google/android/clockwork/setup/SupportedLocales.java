/*
 * The locales offered at first setup, each a language with its country. The picker lists them,
 * sorted by name, and starts at Locale.US.
 */
package com.google.android.clockwork.setup;

import java.util.Locale;

public final class SupportedLocales {

    public static final Locale[] LOCALES = new Locale[] {
            Locale.US,
            Locale.UK,
            Locale.GERMANY,
            Locale.FRANCE,
            Locale.CANADA_FRENCH,
            Locale.ITALY,
            new Locale("es", "ES"),
            new Locale("es", "US"),
            new Locale("pt", "BR"),
            new Locale("ru", "RU"),
            Locale.JAPAN,
            Locale.KOREA,
            Locale.CHINA,
            Locale.TAIWAN,
    };

    public static final int COUNT = LOCALES.length;
}
