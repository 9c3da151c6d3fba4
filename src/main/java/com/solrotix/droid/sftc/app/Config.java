/*
 * Holds the app's server endpoints and feature settings as one shared instance that other code
 * reaches through getInstance. load copies values from the "config" shared preferences into fields
 * and save writes them back under the same keys, so the two round-trip. The CSS override URL and
 * client ID are not among those keys and live only in memory. getBaseURL joins the host chosen by
 * the static IS_PRODUCTION flag with the loaded base path. logDate formats calendars as day stamps
 * in a fixed time zone.
 */
package com.solrotix.droid.sftc.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Config implements Serializable {
    
    
	private static final long serialVersionUID = 1L;
	/**
	 * Static and not final, defaulting to false, so getHost uses the QA host until something sets
	 * it to true.
	 */
	public static boolean IS_PRODUCTION;
	public static final String LOG_TAG = "StreakForTheCash";

    public static final int MATCHUP_LOAD_FAILURE = 1;
    public static final int SAVE_PICK_FAILURE = 2;

	/**
	 * Created eagerly when the class loads; the public constructor still allows other, separate
	 * instances.
	 */
	private static Config sInstance = new Config();
	public static Config getInstance() {
		return sInstance;
	}

    private SimpleDateFormat mLogDateFormat = new SimpleDateFormat("yyyyMMdd");
	
	private String mCSSOverrideUrl;
	private String mConversationURL;
	private String mInterestBasedAdsURL;
	private String mPrivacyPolicyURL;
	private String mPatentsURL;
	private String mHowToPlayURL;
	private String mRulesURL;
	private String mInviteFriendsURL;
	private String mFeedbackURL;
	private String mSuggestMatchupsURL;
	private String mFacebookConnectURL;
	private String mRegisterURL;
	private String mLoginURL;
	private String mBasePath;
    private String mTermsOfUseURL;
	private String mDIDAppID;
    private boolean mUseCrashlytics;
    private String mAdUnitId;
	
	public Config() {
        // A fixed zone makes log dates independent of the device zone, e.g. an instant at 03:00
        // UTC formats as the previous day's yyyyMMdd, since Los Angeles is 7 or 8 hours behind
        // UTC.
        mLogDateFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
    }

    public void load(Context context) {
        try {
            SharedPreferences settings = context.getSharedPreferences("config", Program.MODE_PRIVATE);
            // Missing keys leave string fields null, so getBaseURL throws until a base path has
            // been saved and loaded.
            mBasePath = settings.getString("basePath", null);
            mLoginURL = settings.getString("loginURL", null);
            mRegisterURL = settings.getString("registerURL", null);
            mFacebookConnectURL = settings.getString("facebookConnectURL", null);
            mSuggestMatchupsURL = settings.getString("suggestMatchupsURL", null);
            mFeedbackURL = settings.getString("feedbackURL", null);
            mInviteFriendsURL = settings.getString("inviteFriendsURL", null);
            mHowToPlayURL = settings.getString("howToPlayURL", null);
            mRulesURL = settings.getString("rulesURL", null);
            mPrivacyPolicyURL = settings.getString("privacyPolicyURL", null);
            mInterestBasedAdsURL = settings.getString("interestBasedAdsURL", null);
            mTermsOfUseURL = settings.getString("termsOfUseURL", null);
            mPatentsURL = settings.getString("patentsURL", null);
            mConversationURL = settings.getString("conversationURL", null);
            // Crashlytics use defaults to true when the key was never saved.
            mUseCrashlytics = settings.getBoolean("useCrashlytics", true);
            mAdUnitId = settings.getString("adUnitId", null);
        }
        catch ( Exception e ) {

        }

	}
	public void save(Context context) {
		// write the current config
		SharedPreferences settings = context.getSharedPreferences("config", Program.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Putting a null string removes the key, so a null field saved here reads back as null
		// from load.
		editor.putString("basePath", mBasePath);
		editor.putString("loginURL", mLoginURL);
		editor.putString("registerURL", mRegisterURL);
		editor.putString("facebookConnectURL", mFacebookConnectURL);
		editor.putString("suggestMatchupsURL", mSuggestMatchupsURL);
		editor.putString("feedbackURL", mFeedbackURL);
		editor.putString("inviteFriendsURL", mInviteFriendsURL);
		editor.putString("howToPlayURL", mHowToPlayURL);
		editor.putString("rulesURL", mRulesURL);
		editor.putString("privacyPolicyURL", mPrivacyPolicyURL);
		editor.putString("interestBasedAdsURL", mInterestBasedAdsURL);
		editor.putString("termsOfUseURL", mTermsOfUseURL);
		editor.putString("patentsURL", mPatentsURL);
		editor.putString("conversationURL", mConversationURL);
		editor.putBoolean("useCrashlytics", mUseCrashlytics);
		editor.putString("adUnitId", mAdUnitId);
        // commit writes synchronously, so a load right after save sees these values.
        editor.commit();
	}
	
	
	public String getHost() { 
		// Example: with IS_PRODUCTION false this returns "streakqa.example".
		return (IS_PRODUCTION ? "streak.example" : "streakqa.example");
	}
		
	public String getBaseURL() {
		if ( mBasePath == null ) {
			// Thrown both before load runs and when load found no saved base path.
			throw new NullPointerException("Config not loaded");
		}
		return "https://" + getHost() + mBasePath;
	}

	public String getBasePath() {
		return mBasePath;
	}
	public void setBasePath(String basePath) {
		this.mBasePath = basePath;
	}
	
	public String getLoginURL() {
		return mLoginURL;
	}
	public void setLoginURL(String loginURL) {
		this.mLoginURL = loginURL;
	}
	
	public String getRegisterURL() {
		return mRegisterURL;
	}
	public void setRegisterURL(String registerURL) {
		this.mRegisterURL = registerURL;
	}
	
	public String getFacebookConnectURL() {
		return mFacebookConnectURL;
	}
	public void setFacebookConnectURL(String facebookConnectURL) {
		this.mFacebookConnectURL = facebookConnectURL;
	}
	
	public String getSuggestMatchupsURL() {
		return mSuggestMatchupsURL;
	}
	public void setSuggestMatchupsURL(String suggestMatchupsURL) {
		this.mSuggestMatchupsURL = suggestMatchupsURL;
	}
	
	public String getFeedbackURL() {
		return mFeedbackURL;
	}
	public void setFeedbackURL(String feedbackURL) {
		this.mFeedbackURL = feedbackURL;
	}
	
	public String getInviteFriendsURL() {
		return mInviteFriendsURL;
	}
	public void setInviteFriendsURL(String inviteFriendsURL) {
		this.mInviteFriendsURL = inviteFriendsURL;
	}
	
	public String getHowToPlayURL() {
		return mHowToPlayURL;
	}
	public void setHowToPlayURL(String howToPlayURL) {
		this.mHowToPlayURL = howToPlayURL;
	}
	
	public String getRulesURL() {
		return mRulesURL;
	}
	public void setRulesURL(String rulesURL) {
		this.mRulesURL = rulesURL;
	}
	
	public String getPrivacyPolicyURL() {
		return mPrivacyPolicyURL;
	}
	public void setPrivacyPolicyURL(String privacyPolicyURL) {
		this.mPrivacyPolicyURL = privacyPolicyURL;
	}
	
	public String getInterestBasedAdsURL() {
		return mInterestBasedAdsURL;
	}
	public void setInterestBasedAdsURL(String interestBasedAdsURL) {
		this.mInterestBasedAdsURL = interestBasedAdsURL;
	}
	
	public String getTermsOfUseURL() {
		return mTermsOfUseURL;
	}
	public void setTermsOfUseURL(String termsOfUseURL) {
		this.mTermsOfUseURL = termsOfUseURL;
	}

	public String getPatentsURL() {
		return mPatentsURL;
	}
	public void setPatentsURL(String patentsURL) {
		this.mPatentsURL = patentsURL;
	}
	
	public String getConversationURL() {
		return mConversationURL;
	}
	public void setConversationURL(String conversationURL) {
		this.mConversationURL = conversationURL;
	}

    public boolean useCrashlytics() { return mUseCrashlytics; }

    public void setUseCrashlytics(boolean useCrashlytics) {
        mUseCrashlytics = useCrashlytics;
    }

	public void setCssOverrideUrl(String cssOverrideUrl){
		mCSSOverrideUrl = cssOverrideUrl;
	}
	
	public String getCssOverrideUrl(){
		return mCSSOverrideUrl;
	}

	public void setDisneyClientID(String clientID){
		mDIDAppID = clientID;
	}

	public String getDisneyClientID(){
		return mDIDAppID;
	}

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

	public String logDate(Calendar calendar) {
        // A null calendar yields the literal "null" so log lines can still be built.
        return calendar == null ? "null" : mLogDateFormat.format(calendar.getTime());
    }
}
