/*
 * Holds the shared session state: sign-in id, username, entry, matchups, per-operation loading
 * states, and the alert subscription and token. Each change is published as a PropertyChangeEvent
 * through mPropertyChange. Setters fire only when the value differs; strings are compared with
 * equals, while entries, lists and dates are compared by reference. The alerts token is also
 * stored in the default SharedPreferences and read back lazily. Most setters are protected, so
 * state changes come from subclasses; setEntry is public.
 */
package com.solrotix.droid.sftc.control;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solrotix.droid.sftc.data.Matchup;
import com.solrotix.droid.sftc.data.UserEntry;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Calendar;
import java.util.List;

public class ControllerBase extends ContextWrapper {

	/**
	 * Listeners receive events named as in the setters below, such as "SWID", "matchupList" or
	 * "signInState".
	 */
	protected final PropertyChangeSupport mPropertyChange = new PropertyChangeSupport(this);
	
	public ControllerBase(Context context) {
		super(context);
	}
	
	/**
	 * An empty string counts as signed out, just like null.
	 */
	public boolean isSignedIn() { return mSwid != null && mSwid.length() > 0; }
	public String getSWID() { return mSwid; }
	public boolean getAlertsSubscription() { return mAlertsSubscription; }
	public String getAlertsToken() {
		// The token is read from preferences on the first call; if none is stored the field stays
		// null, so each later call reads preferences again.
		if (mAlertsToken != null)
			return mAlertsToken;
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			mAlertsToken = prefs.getString("alertsToken", null);
			return mAlertsToken;
		}
	}
	public void setAlertsToken(String value) {
		Log.d("ControllerBase", "setAlertsToken -> " + value);
		// A null current token always passes this check, so setting null again rewrites the
		// preference and fires an event with both values null.
		if (mAlertsToken == null || !mAlertsToken.equals(value)) {
			String pv = mAlertsToken;
			mAlertsToken = value;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("alertsToken", mAlertsToken);
			// commit writes synchronously; its boolean result is not checked.
			edit.commit();
			mPropertyChange.firePropertyChange("alertsToken", pv, value);
		}
	}
	
	public String getDeviceID() {
		// Falls back in order from ANDROID_ID to the telephony device id, then to the literal
		// "UNKNOWN".
		String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceID == null) {
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = telephonyManager.getDeviceId();
			if (deviceID == null)
				deviceID = "UNKNOWN";
		}
		return deviceID;
	}
	public String getUsername() { return mUsername; }
	public UserEntry getEntry() { return mEntry; }
	public List<Matchup> getMatchupList() { return mMatchupList; }
	public Calendar getMatchupDate() { return mMatchupDate; }
	public LoadingState getConfigLoadState() { return mConfigLoadState; }
	public LoadingState getMatchupsLoadState() { return mMatchupsLoadState; }
	public LoadingState getSavePickLoadState() { return mSavePickLoadState; }
	public LoadingState getGroupChangeLoadState() { return mGroupChangeLoadState; }
	public LoadingState getEntryChangeLoadState() { return mEntryChangeLoadState; }
	public LoadingState getAlertsLoadState() { return mAlertsLoadState; }
	public SignInState getSignInState() { return mSignInState; }
	
	protected void setSWID(String value) {
		// A null current value always passes, so repeated null assignments fire an event each
		// time.
		if (mSwid == null || !mSwid.equals(value)) {
			String pv = mSwid;
			mSwid = value;
			mPropertyChange.firePropertyChange("SWID", pv, value);
		}
	}
	protected void setUsername(String value) {
		if (mUsername == null || !mUsername.equals(value)) {
			String pv = mUsername; 
			mUsername = value;
			mPropertyChange.firePropertyChange("username", pv, value);
		}
	}
	protected void setAlertsSubscription(boolean value) {
		// The boolean values are boxed when the event is fired.
		if (mAlertsSubscription != value) {
			boolean pv = mAlertsSubscription;
			mAlertsSubscription = value;
			mPropertyChange.firePropertyChange("alertsSubscription", pv, value);
		}
	}
	public void setEntry(UserEntry value) {
		// This is a reference comparison: a different but equal entry still fires, while changes
		// made inside the same object fire nothing.
		if (mEntry != value) {
			UserEntry pv = mEntry;
			mEntry = value;
			mPropertyChange.firePropertyChange("entry", pv, value);
		}
	}
	protected void setMatchupList(List<Matchup> value) {
		// A new list with the same contents fires an event, but changes made in place to the
		// current list do not.
		if (mMatchupList != value) {
			List<Matchup> pv = mMatchupList;
			mMatchupList = value;
			mPropertyChange.firePropertyChange("matchupList", pv, value);
		}
	}
	protected void setMatchupDate(Calendar value) {
		if (mMatchupDate != value) {
			Calendar pv = mMatchupDate;
			mMatchupDate = value;
			mPropertyChange.firePropertyChange("matchupDate", pv, value);
		}
	}
	protected void setConfigLoadState(LoadingState value) { 
		if (mConfigLoadState != value) {
			LoadingState pv = mConfigLoadState; 
			mConfigLoadState = value;
			mPropertyChange.firePropertyChange("configLoadState", pv, value);
		}
	}
	protected void setMatchupsLoadState(LoadingState value) { 
		if (mMatchupsLoadState != value) {
			LoadingState pv = mMatchupsLoadState;
			mMatchupsLoadState = value;
			mPropertyChange.firePropertyChange("matchupsLoadState", pv, value);
		}
	}
	protected void setSavePickLoadState(LoadingState value) {
		if (mSavePickLoadState != value) {
			LoadingState pv = mSavePickLoadState;
			mSavePickLoadState = value;
			mPropertyChange.firePropertyChange("savePickLoadState", pv, value);
		}
	}
	protected void setGroupChangeLoadState(LoadingState value) {
		if (mGroupChangeLoadState != value) {
			LoadingState pv = mGroupChangeLoadState;
			mGroupChangeLoadState = value;
			mPropertyChange.firePropertyChange("groupChangeLoadState", pv, value);
		}
	}
	protected void setEntryChangeLoadState(LoadingState value) {
		if (mEntryChangeLoadState != value) {
			LoadingState pv = mEntryChangeLoadState;
			mEntryChangeLoadState = value;
			mPropertyChange.firePropertyChange("entryChangeLoadState", pv, value);
		}
	}
	protected void setAlertsLoadState(LoadingState value) { 
		if (mAlertsLoadState != value) {
			LoadingState pv = mAlertsLoadState;
			mAlertsLoadState = value;
			mPropertyChange.firePropertyChange("alertsLoadState", pv, value);
		}
	}
	protected void setSignInState(SignInState value) {
		if (mSignInState != value) {
			SignInState pv = mSignInState;
			mSignInState = value;
			mPropertyChange.firePropertyChange("signInState", pv, value);
		}
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		mPropertyChange.addPropertyChangeListener(listener);
	}
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		mPropertyChange.removePropertyChangeListener(listener);
	}
	/**
	 * Exposes the support object so callers can also register listeners for a single named
	 * property.
	 */
	public PropertyChangeSupport getPropertyChange() { return mPropertyChange; }
	
	private String mSwid;
	private String mUsername;
	private UserEntry mEntry;
	private List<Matchup> mMatchupList;
	private Calendar mMatchupDate;
	/**
	 * Every loading state starts as NotLoaded and the sign-in state as None, until the setters
	 * change them.
	 */
	private LoadingState mConfigLoadState = LoadingState.NotLoaded;
	private LoadingState mMatchupsLoadState = LoadingState.NotLoaded;
	private LoadingState mSavePickLoadState = LoadingState.NotLoaded;
	private LoadingState mGroupChangeLoadState = LoadingState.NotLoaded;
	private LoadingState mEntryChangeLoadState = LoadingState.NotLoaded;
	private LoadingState mAlertsLoadState = LoadingState.NotLoaded;
	private SignInState mSignInState = SignInState.None;
	private boolean mAlertsSubscription = false;
	private String mAlertsToken;
}
