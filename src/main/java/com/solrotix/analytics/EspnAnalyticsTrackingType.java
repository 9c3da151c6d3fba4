/*
 * Choices of back end for a tracking call; OMNITURE_LOCALYTICS covers both modules.
 */
package com.solrotix.analytics;

public enum EspnAnalyticsTrackingType {
    OMNITURE,
    LOCALYTICS,
    OMNITURE_LOCALYTICS
}
