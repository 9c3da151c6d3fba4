/*
 * Adobe Analytics adapter that keeps a map of user and device values built from the provider and
 * attaches it to every tracked page and action. Lifecycle calls only start and pause Adobe's
 * lifecycle collection, and upload is empty.
 */
package com.solrotix.analytics;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;

import java.util.HashMap;
import java.util.Map;

class OmnitureAnalyticsModule implements AnalyticsModule, AnalyticsInitializationDataConsumer {

    /**
     * Never cleared; each setData rewrites every key, so a change of login state replaces all the
     * old values.
     */
    private HashMap<String,Object> mPersistentContextData = new HashMap<>();

    public OmnitureAnalyticsModule(Context context) {

    }

    @Override
    public void setData(Context context, AnalyticsInitializationDataProvider dataProvider) {
        mPersistentContextData.put("Registration Status", dataProvider.isLoggedIn()?"Logged In":"Logged Out");

        if(dataProvider.isLoggedIn()){
            // String.valueOf stores a null provider value as the text "null" rather than leaving
            // the key out.
            mPersistentContextData.put("Registration Type", String.valueOf(dataProvider.getLoginType()));
            // Gives "insider:yes" or "insider:no" for logged-in users; logged-out users get
            // "insider:unknown".
            mPersistentContextData.put("Insider Status", String.format("insider:%s",dataProvider.isPremiumUser()?"yes":"no"));
            mPersistentContextData.put("SWID", String.valueOf(dataProvider.getSwid()));
        } else {
            mPersistentContextData.put("Registration Type", "Trial");
            mPersistentContextData.put("Insider Status", "insider:unknown");
            // Logged-out users send the visitor id under SWID, so SWID and vid then carry the same
            // value.
            mPersistentContextData.put("SWID", String.valueOf(dataProvider.getVisitorId()));
        }

        mPersistentContextData.put("Has Favorites", dataProvider.hasFavorites()?"Yes":"No");
        mPersistentContextData.put("vid",String.valueOf(dataProvider.getVisitorId()));
        mPersistentContextData.put("Language Code",String.valueOf(AnalyticsUtils.getCurrentLanguage()));
        mPersistentContextData.put("Orientation",String.valueOf(AnalyticsUtils.getCurrentOrientation(context)));
        mPersistentContextData.put("AppNamePlatform",String.valueOf(AnalyticsUtils.getCurrentPlatform(context)));
        mPersistentContextData.put("AppName",String.valueOf(dataProvider.getOmnitureChannel()));
        mPersistentContextData.put("User Agent",String.valueOf(AnalyticsUtils.getUserAgentString(context)));
        mPersistentContextData.put("Feed Variable",String.valueOf(dataProvider.getOmnitureAppName()));
        mPersistentContextData.put("Carrier Name",String.valueOf(AnalyticsUtils.getCarrierName(context)));
    }

    @Override
    public void onResume(Context context) {
        // Lifecycle collection starts on resume and pauses on pause; the provider data is not sent
        // here.
        Config.collectLifecycleData();
    }

    @Override
    public void onPause(Context context) {
        Config.pauseCollectingLifecycleData();
    }

    @Override
    public void trackPage(Context context, String page, Map<String, String> contextData) {
        if(contextData != null && !contextData.isEmpty()) {
            HashMap<String, Object> hashMapContextData = new HashMap<>();

            for(Map.Entry<String, String> entry : contextData.entrySet()) {
                hashMapContextData.put(entry.getKey(), entry.getValue());
            }

            // Persistent values are copied after the caller's values, so a shared key keeps the
            // persistent value. For example, a caller's "vid"="x" is replaced by the provider's
            // visitor id.
            for(Map.Entry<String, Object> entry : mPersistentContextData.entrySet()) {
                hashMapContextData.put(entry.getKey(), entry.getValue());
            }

            Analytics.trackState(String.valueOf(page), hashMapContextData);
        } else {
            // With no caller data, the stored map is passed directly.
            Analytics.trackState(page, mPersistentContextData);
        }
    }

    @Override
    public void trackEvent(Context context, String action, Map<String, String> contextData, int customerValueIncrease) {
        if(contextData != null && !contextData.isEmpty()) {
            HashMap<String, Object> hashMapContextData = new HashMap<>();

            for(Map.Entry<String, String> entry : contextData.entrySet()) {
                hashMapContextData.put(entry.getKey(), entry.getValue());
            }

            for(Map.Entry<String, Object> entry : mPersistentContextData.entrySet()) {
                hashMapContextData.put(entry.getKey(), entry.getValue());
            }

            // Set last, so the action name overrides any "event" key from the caller or from the
            // persistent map. The empty-data branch sends no "event" key at all.
            hashMapContextData.put("event", action);
            Analytics.trackAction(String.valueOf(action), hashMapContextData);
        } else {
            Analytics.trackAction(action, mPersistentContextData);
        }
    }

    @Override
    public void upload() {
        //No-op for Omniture module.
    }
}
