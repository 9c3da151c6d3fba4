// Stand-in for the Localytics session: it keeps what it is told and sends nothing; upload()
// drops what the closed session held.
package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {
    private final String mAppKey;
    private String mCustomerId;
    private boolean mOpen;
    private final List<String> mScreens = new ArrayList<String>();
    private final List<String> mEvents = new ArrayList<String>();
    private final List<List<String>> mEventDimensions = new ArrayList<List<String>>();

    public LocalyticsSession(Context context, String appKey) {
        mAppKey = appKey;
    }

    public void setCustomerId(String customerId) {
        mCustomerId = customerId;
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    public void open(List<String> customDimensions) {
        mOpen = true;
    }

    public void close(List<String> customDimensions) {
        mOpen = false;
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void upload() {
        if (!mOpen) {
            mScreens.clear();
            mEvents.clear();
            mEventDimensions.clear();
        }
    }

    public void tagScreen(String screen) {
        mScreens.add(screen);
    }

    /**
     * The attributes and customer value increase are dropped and only the event name and a copy of
     * the dimensions are kept, while Localytics records them all with the event.
     */
    public void tagEvent(String event, Map<String, String> attributes, List<String> customDimensions, long customerValueIncrease) {
        mEvents.add(event);
        mEventDimensions.add(new ArrayList<String>(customDimensions));
    }

    public List<String> getScreens() {
        return mScreens;
    }

    public List<String> getEvents() {
        return mEvents;
    }

    public List<List<String>> getEventDimensions() {
        return mEventDimensions;
    }
}
