package com.solrotix.analytics;

import java.util.List;

/**
 * Supplies the user and app data that modules read in setData, both when a provider is set and
 * when a module is first created.
 */
public interface AnalyticsInitializationDataProvider {

    String getLocalyticsKey();
    String getVisitorId();
    String getSwid();
    String getLoginType();
    String getOmnitureChannel();
    String getOmnitureAppName();
    boolean isLoggedIn();
    boolean isLoggingEnabled();
    boolean isPremiumUser();
    boolean hasFavorites();
    boolean hasAlertPrefs();
    //If extra custom dimensions are necessary, implement this method as needed
    List<String> getExtraCustomDimensions();
}
