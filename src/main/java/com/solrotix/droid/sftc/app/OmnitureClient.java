/*
 * Wraps one AppMeasurement tracker for the app. The constructor builds it and calls reset, which
 * clears the tracker and fills account, server, app, device, login and locale values from
 * resources and the current configuration. trackValues copies each map entry onto the tracker
 * field with the same name by reflection, reports the previous call's page name in prop12,
 * refreshes the login value and sends. setSWID keeps the id in a field as well as on the tracker,
 * so that reset can write it back after clearing.
 */
package com.solrotix.droid.sftc.app;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.solrotix.onboarding.espnonboarding.EspnUserManager;
import com.solrotix.streakforcash.R;
import com.omniture.AppMeasurement;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

public class OmnitureClient {

	Context mContext;
	AppMeasurement mOmniture;
	/**
	 * Kept apart from prop2 because reset clears the tracker's values and then restores prop2 from
	 * this field.
	 */
	String mSwid;
	/**
	 * The pageName sent by the latest trackValues call, or null if that call had none; it becomes
	 * prop12 on the next call.
	 */
	String mLastPageName;

	public OmnitureClient(Application application) {
		mOmniture = new AppMeasurement(application);
		mContext = application.getApplicationContext();
		reset();
	}

	public AppMeasurement getAppMeasurement() {
		return mOmniture;
	}

	public String getSWID() {
		return mSwid;
	}

	public void setSWID(String swid) {
		mSwid = swid;
		mOmniture.prop2 = swid;
	}

	/**
	 * Sends the given values and remembers the page name, so the next call
	 * reports it as the previous page.
	 */
	public void trackValues(Hashtable<String, String> params) {
		// When the previous call had no pageName, prop12 is not touched and keeps whatever it held
		// before.
		if (mLastPageName != null) {
			mOmniture.prop12 = mLastPageName;
		}
		mLastPageName = null;
		// Each key sets a different field, so the unspecified Hashtable order does not matter; for
		// example {"pageName": "home"} sets the tracker's pageName and records "home" for the next
		// call.
		Enumeration<String> keys = params.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String value = params.get(key);
			setOmnitureValue(key, value);
			if ("pageName".equals(key)) {
				mLastPageName = value;
			}
		}
		// Recomputed on every send because the user can sign in or out after reset ran.
		mOmniture.prop29 = "ma:espn:sftc:android:"
				+ (EspnUserManager.getInstance(mContext).isLoggedIn() ? "loggedin" : "notloggedin");
		// Assigned after the map is applied, so an "events" key in params is always replaced.
		mOmniture.events = "event3";
		mOmniture.track();
	}

	/**
	 * Unlike trackValues, leaves prop12 and mLastPageName alone and hands params to the tracker's
	 * own trackLink instead of setting fields.
	 */
	void trackLink(String linkName, Hashtable<String, String> params) {
		mOmniture.trackLink(null, "o", linkName, params);
	}

	/**
	 * Only public fields of AppMeasurement are found; an unknown name, a field that cannot take a
	 * String, or any other exception is swallowed, so that key is silently dropped.
	 */
	private void setOmnitureValue(String fieldName, String value) {
		try {
			Field field = AppMeasurement.class.getField(fieldName);
			field.set(mOmniture, value);
		} catch (Exception ex) {
		}
	}

	public void reset() {
		// Must come first, since clearing afterwards would erase the values set below.
		mOmniture.clearVars();
		mOmniture.account = mContext.getString(R.string.omniture_account);
		
		mOmniture.prop1 = mContext.getString(R.string.omniture_app_identifier);
		mOmniture.channel = mContext.getString(R.string.omniture_channel);
		mOmniture.trackingServer = mContext.getString(R.string.omniture_tracking_server);
		mOmniture.trackingServerSecure = mContext.getString(R.string.omniture_tracking_server_secure);
		mOmniture.dc = mContext.getString(R.string.omniture_dc);
		mOmniture.prop28 = mContext.getString(R.string.omniture_prop28);
		mOmniture.prop36 = mContext.getString(R.string.omniture_prop36);
		mOmniture.prop38 = mContext.getString(R.string.omniture_prop38);
		mOmniture.prop39 = mContext.getString(R.string.omniture_prop39);
		mOmniture.currencyCode = mContext.getString(R.string.omniture_currency_code);
		mOmniture.debugTracking = false;

		// During the constructor mSwid is still null, so prop2 stays null until setSWID is called.
		mOmniture.prop2 = mSwid;
		mOmniture.prop29 = "ma:espn:sftc:android:"
				+ (EspnUserManager.getInstance(mContext).isLoggedIn() ? "loggedin" : "notloggedin");
		// Reads the version name that Program.onCreate sets, so Program must have filled it before
		// this client is built.
		mOmniture.prop47 = "ma:espn:sftc:android:" + Program.APP_VERSION_NAME;
		mOmniture.prop48 = "ma:espn:sftc:android:" + Build.PRODUCT;
		// Copies the tracker's userAgent as it is at reset time.
		mOmniture.prop37 = mOmniture.userAgent;
		mOmniture.eVar37 = mOmniture.userAgent;

		String country = null;
		String locale = mContext.getResources().getConfiguration().locale.toString();
		// For a locale "en_US" the parts are "en" and "US", so the country is "US"; a locale with
		// no country such as "en" leaves it null.
		String parts[] = locale.split("_");
		if (parts != null && parts.length > 1) {
			country = parts[1];
		}
		mOmniture.prop16 = country;
		mOmniture.eVar12 = country;
		
		mOmniture.prop17 = "espn:" + mContext.getResources().getConfiguration().locale.getLanguage();
		mOmniture.eVar9 = "espn:" + mContext.getResources().getConfiguration().locale.getLanguage();
	}

}
