// Stand-in for Omniture's AppMeasurement: it keeps the variables of each tracked hit and sends
// nothing.
package com.omniture;

import android.app.Application;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AppMeasurement {
    public String account, channel, pageName, trackingServer, trackingServerSecure, dc, currencyCode, events;
    public String prop1, prop2, prop5, prop9, prop12, prop16, prop17, prop28, prop29, prop36, prop37, prop38, prop39,
            prop47, prop48;
    public String eVar6, eVar9, eVar11, eVar12, eVar13, eVar37;
    public String userAgent;
    public boolean debugTracking;

    private final List<String> mTrackedPages = new ArrayList<String>();

    public AppMeasurement(Application application) {
        userAgent = System.getProperty("http.agent");
    }

    public void clearVars() {
        channel = pageName = events = null;
        prop1 = prop2 = prop5 = prop9 = prop12 = prop16 = prop17 = prop28 = prop29 = null;
        prop36 = prop37 = prop38 = prop39 = prop47 = prop48 = null;
        eVar6 = eVar9 = eVar11 = eVar12 = eVar13 = eVar37 = null;
    }

    public String track() {
        mTrackedPages.add(pageName);
        return pageName;
    }

    /**
     * The url, link type and variables are ignored and only the name is recorded, while the
     * library sends a link hit built from them.
     */
    public String trackLink(String url, String type, String name, Hashtable vars) {
        mTrackedPages.add(name);
        return name;
    }

    public List<String> getTrackedPages() {
        return mTrackedPages;
    }
}
