/*
 * Composite module that forwards each lifecycle, tracking and upload call to two modules in turn,
 * Omniture first and Localytics second. It keeps no state of its own beyond the two references.
 */
package com.solrotix.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Hands every call to both the Omniture and the Localytics module.
 */
class OmnitureLocalyticsAnalyticsModule implements AnalyticsModule {

    /**
     * Held through the interface, so only AnalyticsModule methods are used after construction.
     */
    private final AnalyticsModule mOmniture;
    private final AnalyticsModule mLocalytics;

    /**
     * The parameter types are the concrete module classes, so other modules cannot be combined
     * here.
     */
    public OmnitureLocalyticsAnalyticsModule(OmnitureAnalyticsModule omniture, LocalyticsAnalyticsModule localytics) {
        mOmniture = omniture;
        mLocalytics = localytics;
    }

    @Override
    public void onResume(Context context) {
        mOmniture.onResume(context);
        mLocalytics.onResume(context);
    }

    @Override
    public void onPause(Context context) {
        mOmniture.onPause(context);
        mLocalytics.onPause(context);
    }

    @Override
    public void trackPage(Context context, String page, Map<String, String> contextData) {
        // Both modules receive the same map instance, so any change the first makes to it is
        // visible to the second.
        mOmniture.trackPage(context, page, contextData);
        mLocalytics.trackPage(context, page, contextData);
    }

    @Override
    public void trackEvent(Context context, String action, Map<String, String> contextData, int customerValueIncrease) {
        // If the Omniture call throws, the Localytics call is never reached, since there is no
        // catch between them.
        mOmniture.trackEvent(context, action, contextData, customerValueIncrease);
        mLocalytics.trackEvent(context, action, contextData, customerValueIncrease);
    }

    @Override
    public void upload() {
        mOmniture.upload();
        mLocalytics.upload();
    }
}
