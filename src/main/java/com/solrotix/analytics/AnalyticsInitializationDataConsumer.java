package com.solrotix.analytics;

import android.content.Context;

/**
 * A module that takes the user's data from the app's provider.
 */
interface AnalyticsInitializationDataConsumer {
    void setData(Context context, AnalyticsInitializationDataProvider dataProvider);
}
