/*
 * Static entry point that routes analytics calls to the module chosen by tracking type.
 * Initialization runs on the calling thread. Updates, tracking, lifecycle and upload calls are
 * queued on one background thread, and each looks up its module through AnalyticsModuleManager
 * when it runs. The debug flag controls both this class's logging and the Adobe library's debug
 * logging.
 */
package com.solrotix.analytics;

import android.content.Context;
import android.util.Log;

import com.adobe.mobile.Config;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EspnAnalytics {

    private static final String LOG_TAG = EspnAnalytics.class.getSimpleName();
    /**
     * A single-thread executor runs the queued tasks one at a time in submission order, so a
     * trackPage queued after updateData sees the updated data.
     */
    private static ExecutorService sThreadPool = Executors.newSingleThreadExecutor();
    private static boolean sDebug;

    public static void initializeAnalytics(Context context, AnalyticsInitializationDataProvider provider) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null!");
        }
        // Applied on the caller's thread, unlike updateData, which queues the same call behind
        // earlier tasks.
        AnalyticsModuleManager.getInstance().setDataProvider(context, provider);
        // The Adobe library is given the application context rather than the context that was
        // passed in.
        Config.setContext(context.getApplicationContext());
    }

    public static void updateData(final Context context, final AnalyticsInitializationDataProvider provider) {
        sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                AnalyticsModuleManager.getInstance().setDataProvider(context, provider);
            }
        });
    }

    public static void trackPage(final Context context, final String page, final Map<String, String> data, final EspnAnalyticsTrackingType type) {
        sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The module is resolved when the task runs, so on first use it is created with
                // whatever provider is stored at that moment.
                AnalyticsModule module = AnalyticsModuleManager.getInstance().getModuleByType(context, type);
                module.trackPage(context, page, data);

                if (isDebug()) {
                    // Logging happens after the module call, so an exception thrown there skips
                    // the log line.
                    log("trackPage(): " + page + ", with context: " + data + ", and type: " + type);
                }
            }
        });
    }

    public static void trackEvent(final Context context, final String action, final Map<String, String> contextData, final int customerValueIncrease, final EspnAnalyticsTrackingType type) {
        sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                AnalyticsModule module = AnalyticsModuleManager.getInstance().getModuleByType(context, type);
                module.trackEvent(context, action, contextData, customerValueIncrease);

                if (isDebug()) {
                    log("trackEvent(): " + action + ", with context: " + contextData + ", customerValueIncreasesBy: " + customerValueIncrease + ", and type: " + type);
                }
            }
        });
    }

    public static void onResume(final Context context, final EspnAnalyticsTrackingType type) {
        sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                AnalyticsModule module = AnalyticsModuleManager.getInstance().getModuleByType(context, type);
                module.onResume(context);

                if (isDebug()) {
                    log("onResume(): " + type);
                }
            }
        });
    }

    public static void onPause(final Context context, final EspnAnalyticsTrackingType type) {
        sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // onResume and onPause get the same cached module for a type, so the session
                // opened in one is the session closed in the other.
                AnalyticsModule module = AnalyticsModuleManager.getInstance().getModuleByType(context, type);
                module.onPause(context);

                if (isDebug()) {
                    log("onPause(): " + type);
                }
            }
        });
    }

    public static void upload(final Context context) {
        sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                //Only gets called for localytics so hard-coded type here...
                AnalyticsModule module = AnalyticsModuleManager.getInstance().getModuleByType(context, EspnAnalyticsTrackingType.LOCALYTICS);
                // The Localytics module uploads its open session, or does nothing if no session
                // has been created yet.
                module.upload();

                if (isDebug()) {
                    log("upload()");
                }
            }
        });
    }

    public static void setDebug(boolean debug){
        sDebug = debug;
        // Also switches the Adobe library's debug logging on or off.
        Config.setDebugLogging(debug);
    }

    public static boolean isDebug() {
        return sDebug;
    }

    private static void log(String s){
        Log.d(LOG_TAG, s);
    }
}
