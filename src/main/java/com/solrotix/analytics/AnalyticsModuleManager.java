/*
 * Enum singleton that lazily creates and caches the analytics modules and keeps the current data
 * provider. A provider set before a module exists is applied when that module is created. A
 * provider set afterwards is pushed to the modules already built.
 */
package com.solrotix.analytics;

import android.content.Context;

enum AnalyticsModuleManager {

    INSTANCE;

    private AnalyticsInitializationDataProvider mProvider;

    private OmnitureAnalyticsModule mOmniture;
    private LocalyticsAnalyticsModule mLocalytics;
    private AnalyticsModule mBoth;

    public static AnalyticsModuleManager getInstance(){
        return INSTANCE;
    }

    public void setDataProvider(Context context, AnalyticsInitializationDataProvider provider) {
        if(provider != null) {
            mProvider = provider;

            if(mOmniture != null) {
                mOmniture.setData(context, mProvider);
            }

            if(mLocalytics != null) {
                mLocalytics.setData(context, mProvider);
            }
        } else {
            // Clearing the provider only affects modules created later; existing modules keep the
            // data they were last given.
            mProvider = null;
        }
    }

    public AnalyticsModule getModuleByType(Context context, EspnAnalyticsTrackingType type) {
        AnalyticsModule module = null;

        // Each type maps to one cached module, so repeated calls return the same instance.
        switch (type){
            case OMNITURE:
                module = getOmnitureModule(context);
                break;
            case LOCALYTICS:
                module = getLocalyticsModule(context);
                break;
            case OMNITURE_LOCALYTICS:
                module = getBothModules(context);
                break;
        }

        return module;
    }

    private OmnitureAnalyticsModule getOmnitureModule(Context context){
        if(mOmniture == null) {
            mOmniture = new OmnitureAnalyticsModule(context);

            if (mProvider != null) {
                mOmniture.setData(context, mProvider);
            }
        }

        return mOmniture;
    }

    private LocalyticsAnalyticsModule getLocalyticsModule(Context context) {
        if(mLocalytics == null) {
            mLocalytics = new LocalyticsAnalyticsModule(context);

            if (mProvider != null) {
                mLocalytics.setData(context, mProvider);
            }
        }

        return mLocalytics;
    }

    private AnalyticsModule getBothModules(Context context) {
        if(mBoth == null){
            // The combined module wraps the same cached single-service instances, so data pushed
            // by setDataProvider reaches it too.
            mBoth = new OmnitureLocalyticsAnalyticsModule(getOmnitureModule(context), getLocalyticsModule(context));
        }

        return mBoth;
    }
}
