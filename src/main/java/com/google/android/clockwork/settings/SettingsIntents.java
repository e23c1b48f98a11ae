/*
 * Defines the component names of services and a receiver in the settings package, and builds the
 * two explicit intents that other code sends to them. getSetLocaleIntent splits a Locale into
 * three string extras for the locale service. getSendCompanionMacAddressIntent carries one address
 * string to the Bluetooth companion receiver.
 */
package com.google.android.clockwork.settings;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Locale;

/**
 * Fixed identifiers for our settings components.
 */
public class SettingsIntents {

    /**
     * Every component below shares the same package string and differs only in class name. Setting
     * one on an intent makes delivery explicit to exactly that class, with no intent resolution by
     * action.
     */
    private static final ComponentName TIME_SERVICE_COMPONENT =
            new ComponentName("com.google.android.apps.wearable.settings", "com.google.android.clockwork.settings.TimeService");

    public static final ComponentName AIRPLANE_MODE_SERVICE_COMPONENT =
            new ComponentName("com.google.android.apps.wearable.settings", "com.google.android.clockwork.settings.AirplaneModeService");

    public static final ComponentName SUNLIGHT_MODE_SERVICE_COMPONENT =
            new ComponentName("com.google.android.apps.wearable.settings", "com.google.android.clockwork.settings.SunlightModeService");

    private static final ComponentName LOCALE_SERVICE_COMPONENT =
            new ComponentName("com.google.android.apps.wearable.settings", "com.google.android.clockwork.settings.LocaleService");

    private static final ComponentName CONFIG_DOZE_SERVICE_COMPONENT =
            new ComponentName("com.google.android.apps.wearable.settings", "com.google.android.clockwork.settings.ConfigureDozeService");

    public static final ComponentName RETAIL_SERVICE_COMPONENT =
            new ComponentName("com.google.android.apps.wearable.settings", "com.google.android.clockwork.settings.RetailService");

    public static final ComponentName UPDATE_LOCK_SERVICE_COMPONENT =
            new ComponentName("com.google.android.apps.wearable.settings", "com.google.android.clockwork.settings.UpdateLockHolderService");

    public static final ComponentName CONFIG_CHOSEN_APPS_SERVICE =
            new ComponentName("com.google.android.apps.wearable.settings", "com.google.android.clockwork.settings.ConfigureChosenAppsService");

    public static final ComponentName COMPANION_MAC_ADDRESS_RECEIVER =
            new ComponentName("com.google.android.apps.wearable.settings", "com.google.android.clockwork.settings.BluetoothCompanionReceiver");

    /**
     * Precondition: locale must not be null, because its getters are called directly. Language,
     * country and variant travel as separate extras, so the receiver has to rebuild the locale
     * from three strings. For example, Locale.UK gives a language extra of "en" and a country
     * extra of "GB".
     */
    public static Intent getSetLocaleIntent(Locale locale) {
        return new Intent("com.google.android.clockwork.settings.SET_LOCALE")
                .setComponent(LOCALE_SERVICE_COMPONENT)
                .putExtra("locale.language", locale.getLanguage())
                .putExtra("locale.country", locale.getCountry())
                .putExtra("locale.variant", locale.getVariant());
    }

    /**
     * The address string goes into the extra unchanged, with no format or null check here. The
     * explicit component means only the companion receiver gets it.
     */
    public static Intent getSendCompanionMacAddressIntent(String companionMacAddress) {
        return new Intent("com.google.android.clockwork.settings.bluetooth.COMPANION_MAC")
                .setComponent(COMPANION_MAC_ADDRESS_RECEIVER)
                .putExtra("companionMacAddress", companionMacAddress);
    }
}
