// Stand-in for Crashlytics: it keeps the user id and sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static String sUserIdentifier;

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    public static String getUserIdentifier() {
        return sUserIdentifier;
    }

    public static void logException(Throwable throwable) {
    }
}
