// Stand-in for the comScore analytics library: it keeps the app's state and sends nothing.
package com.comscore.analytics;

import android.content.Context;

public final class comScore {
    private static Context sAppContext;
    private static boolean sForeground;

    private comScore() {
    }

    public static void setAppContext(Context context) {
        sAppContext = context;
    }

    public static void onEnterForeground() {
        sForeground = true;
    }

    public static void onExitForeground() {
        sForeground = false;
    }

    public static boolean isForeground() {
        return sForeground;
    }
}
