/*
 * Localytics adapter that turns the provider's data into a customer id and an ordered list of
 * custom dimensions. It passes them to a lazily created session on resume, on pause and with each
 * event. setData may run before or after the session exists; when getSession creates the session,
 * it applies the stored key and id.
 */
package com.solrotix.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.localytics.android.LocalyticsSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class LocalyticsAnalyticsModule implements AnalyticsModule, AnalyticsInitializationDataConsumer {

    private String mLocalyticsKey, mSwid;
    private LocalyticsSession mSession;
    private final List<String> mCustomDimensions = new ArrayList<>();

    public LocalyticsAnalyticsModule(Context context) {

    }

    @Override
    public void setData(Context context, AnalyticsInitializationDataProvider dataProvider) {
        mLocalyticsKey = dataProvider.getLocalyticsKey();

        // Logged-in users are identified by SWID, and all other users by visitor id.
        if(dataProvider.isLoggedIn()){
            mSwid = dataProvider.getSwid();
        } else {
            mSwid = dataProvider.getVisitorId();
        }

        // Only the customer id reaches an existing session; the key is read once, in getSession.
        if(mSession != null){
            mSession.setCustomerId(mSwid);
        }

        // The dimension order is fixed: day of week, login type (or "Logged Out"), favorites,
        // alert prefs, subscriber type and login status, followed by any extra dimensions.
        mCustomDimensions.clear();
        mCustomDimensions.add(String.valueOf(AnalyticsUtils.getCurrentDayOfWeek()));
        String loginType = dataProvider.getLoginType();

        if(TextUtils.isEmpty(loginType)){
            loginType = "Logged Out";
        }

        mCustomDimensions.add(loginType);
        mCustomDimensions.add(dataProvider.hasFavorites()?"Yes":"No");
        mCustomDimensions.add(dataProvider.hasAlertPrefs()?"Yes":"No");

        String subscriberType;

        // For example, a logged-in non-premium user gets "Free", and any logged-out user gets
        // "Trial" whatever their premium status.
        if(dataProvider.isLoggedIn()){
            if(dataProvider.isPremiumUser()){
                subscriberType = "Insider";
            } else {
                subscriberType = "Free";
            }
        } else {
            subscriberType = "Trial";
        }

        mCustomDimensions.add(subscriberType);
        mCustomDimensions.add(dataProvider.isLoggedIn()?"Logged In":"Logged Out");

        List<String> dimensions = dataProvider.getExtraCustomDimensions();

        if(dimensions != null) {
            mCustomDimensions.addAll(dimensions);
        }

    }

    @Override
    public void onResume(Context context) {
        LocalyticsSession session = getSession(context);
        session.open(mCustomDimensions);
    }

    private LocalyticsSession getSession(Context context){
        if(mSession == null){
            mSession = new LocalyticsSession(context, mLocalyticsKey);
            mSession.setCustomerId(mSwid);
        }
        return mSession;
    }

    @Override
    public void onPause(Context context) {
        LocalyticsSession session = getSession(context);
        // Closes the session with the current dimensions and then uploads, so each pause sends the
        // session's data.
        session.close(mCustomDimensions);
        session.upload();
    }

    @Override
    public void trackPage(Context context, String page, Map<String, String> contextData) {
        LocalyticsSession session = getSession(context);
        session.tagScreen(page);
    }

    @Override
    public void trackEvent(Context context, String action, Map<String, String> contextData, int customerValueIncrease) {
        LocalyticsSession session = getSession(context);
        session.tagEvent(action, contextData, mCustomDimensions, customerValueIncrease);
    }

    @Override
    public void upload() {
        // Before the first resume, page or event, no session exists, so nothing is uploaded.
        if(mSession != null) {
            mSession.upload();
        }
    }
}
