/*
 * Static helpers that read the calendar, locale, screen configuration, system properties and
 * telephony service, so the modules can attach them as context values. They are plain reads with
 * no state kept between calls.
 */
package com.solrotix.analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.Locale;

/**
 * Values read from the device for the analytics modules.
 */
class AnalyticsUtils {

    static String getCurrentDayOfWeek() {
        // Locale.US keeps the name in English whatever the device language, for example "Monday".
        return Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
    }

    static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    static String getCurrentOrientation(Context context) {
        // Only landscape is singled out, so any other orientation value is reported as "Portrait".
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "Landscape" : "Portrait";
    }

    static String getCurrentPlatform(Context context) {
        // The mask keeps only the size bits, and the >= test counts both LARGE and XLARGE screens
        // as tablets.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "Android Tablet" : "Android Handset");
    }

    static String getUserAgentString(Context context) {
        // The context is not used; the result is whatever the JVM's http.agent property holds,
        // possibly null.
        return System.getProperty("http.agent");
    }

    static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when the device has no telephony service.
        return manager == null ? null : manager.getNetworkOperatorName();
    }
}
