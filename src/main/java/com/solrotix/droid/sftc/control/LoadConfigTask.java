/*
 * Downloads the app's configuration feed over HTTPS and copies each recognized XML element into
 * the shared Config singleton as the parser closes that element, then reports the outcome to the
 * delegate. perform builds the request from the host already held by Config and the app version.
 * The nested ResponseHandler does all writes into Config during parsing, and onPostExecute picks
 * the success or failure callback from the result flag.
 */
package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.app.Program;

import org.xml.sax.SAXException;

public class LoadConfigTask extends ServerTask<LoadConfigTask.Delegate> {

	/**
	 * A delegate class that wants to be notified of results from {@link LoadConfigTask#perform()}.
	 */
	public interface Delegate {
		/**
		 * Called if we successfully load the app's configuration details.
		 * @param task The completed task.
		 */
		public void loadConfigTaskSuccess(LoadConfigTask task);
		
		/**
		 * Called if we failed to load the app's configuration details.
		 * @param task The completed task.
		 */
		public void loadConfigTaskFailure(LoadConfigTask task);
	}

	@Override
	public boolean perform() {
		// Built from Config's host alone, because the base path is only set later, from this
		// response's Root element.
		String urlString = "https://" + Config.getInstance().getHost() + "/en/static/api/feeds?device=ANDROID&version=" + Program.APP_VERSION_NAME;
		return download(urlString, new ResponseHandler());
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// mDelegate is used without a null check, so a delegate must be set before the task
		// finishes.
		if (result) { 
			mDelegate.loadConfigTaskSuccess(this); 
		} else { 
			mDelegate.loadConfigTaskFailure(this); 
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Writes into Config happen as each element closes, so values parsed before a later download
	 * or parse failure stay in Config even when the failure callback runs.
	 */
	class ResponseHandler extends ServerHandler {

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			// Elements are matched by local name; any name not listed here leaves Config
			// untouched.
			if (localName.equals("Root")) {				
				Config.getInstance().setBasePath(currentValueString());
			} else if (localName.equals("goRegLoginURL")) {				
				Config.getInstance().setLoginURL(currentValueString());
			} else if (localName.equals("goRegRegistrationURL")) {				
				Config.getInstance().setRegisterURL(currentValueString());
			} else if (localName.equals("FacebookConnect")) {				
				Config.getInstance().setFacebookConnectURL(currentValueString() + "%@");
			} else if (localName.equals("AdUnitID")) {				
				Config.getInstance().setAdUnitId(currentValueString());
			} else if (localName.equals("MatchupSuggest")) {				
				Config.getInstance().setSuggestMatchupsURL(currentValueString());
			} else if (localName.equals("Feedback")) {				
				Config.getInstance().setFeedbackURL(currentValueString());
			} else if (localName.equals("InviteFriends")) {				
				Config.getInstance().setInviteFriendsURL(currentValueString());
			} else if (localName.equals("HowToPlay")) {				
				Config.getInstance().setHowToPlayURL(currentValueString());
			} else if (localName.equals("Rules")) {
				Config.getInstance().setRulesURL(currentValueString());
			} else if (localName.equals("PrivacyPolicy")) {		
				Config.getInstance().setPrivacyPolicyURL(currentValueString());
			} else if (localName.equals("InterestBasedAds")) {		
				Config.getInstance().setInterestBasedAdsURL(currentValueString());
			} else if (localName.equals("TermsOfUse")) {		
				Config.getInstance().setTermsOfUseURL(currentValueString());
			} else if (localName.equals("Patents")) {	
				Config.getInstance().setPatentsURL(currentValueString());
			} else if (localName.equals("Conversation")) {		
				Config.getInstance().setConversationURL(currentValueString());
			} else if (localName.equals("Crashlytics")) {	
				// Crash reporting defaults to on: only a value equal to "0" (case ignored) turns
				// it off, so a missing value or "1" keeps it enabled.
				boolean useCrashlytics = true;
				if (currentValueString() != null && currentValueString().equalsIgnoreCase("0")) {
					useCrashlytics = false;
				}
				Config.getInstance().setUseCrashlytics(useCrashlytics);		
			} else if (localName.equals("DIDOverrideCSSURL")) {		
    			Config.getInstance().setCssOverrideUrl(currentValueString());
			} else if (localName.equals("DIDAppID")) {		
    			Config.getInstance().setDisneyClientID(currentValueString());
			}
			
			
			// The base handler still runs for every element, after any Config write above.
			super.endElement(uri, localName, qName);
		}		
		
	}
}
