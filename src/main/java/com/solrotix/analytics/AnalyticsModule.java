/*
 * Contract for one analytics back end: lifecycle hooks on resume and pause, page and event
 * tracking with string context data, and an explicit upload.
 */
package com.solrotix.analytics;

import android.content.Context;

import java.util.Map;

/**
 * One analytics back end, as EspnAnalytics drives it.
 */
interface AnalyticsModule {
    void onResume(Context context);

    void onPause(Context context);

    void trackPage(Context context, String page, Map<String, String> contextData);

    void trackEvent(Context context, String action, Map<String, String> contextData, int customerValueIncrease);

    void upload();
}
