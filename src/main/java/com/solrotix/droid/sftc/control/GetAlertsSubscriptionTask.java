package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;

import org.xml.sax.SAXException;

/**
 * Asks the server whether this device is subscribed to alerts for the given SWID.
 */
public class GetAlertsSubscriptionTask extends ServerTask<GetAlertsSubscriptionTask.Delegate> {

	/**
	 * A delegate class that wants to be notified of results from {@link GetAlertsSubscriptionTask#perform()}.
	 */
	public interface Delegate {
		/**
		 * Called if we successfully verified if the user is subscribed for alerts.
		 * 
		 * @param task The task that has been completed.
		 */
		public void getAlertsSubscriptionSuccess(GetAlertsSubscriptionTask task);
		
		/**
		 * Called if we failed to load the user's subscribed status for the alerts.
		 * 
		 * @param task The task that has been completed.
		 */
		public void getAlertsSubscriptionFailure(GetAlertsSubscriptionTask task);
	}
	
	private String mSwid;
	private String mDeviceToken;
	/**
	 * Stays false if the response has no status element.
	 */
	private boolean mSubscribed;
	
	/**
	 * Constructs a new {@code GetAlertsSubscriptionTask} object.
	 * 
	 * @param swid The user's SWID.
	 * @param deviceToken The device's token.
	 */
	public GetAlertsSubscriptionTask(String swid, String deviceToken) {
		mSwid = swid;
		mDeviceToken = deviceToken;
	}
	
	/**
	 * The SWID the task was constructed with.
	 * 
	 * @return The SWID the task was constructed with.
	 */
	public String getSWID() {
		return mSwid;
	}
	
	/**
	 * The device token the task was constructed with.
	 * 
	 * @return The device token the task was constructed with.
	 */
	public String getDeviceToken() {
		return mDeviceToken;
	}
	
	/**
	 * Valid during {@link Delegate#getAlertsSubscriptionSuccess} calls and indicates whether
	 * the user is currently subscribed to the alerts.
	 * 
	 * @return Valid during {@link Delegate#getAlertsSubscriptionSuccess} calls and indicates whether
	 * the user is currently subscribed to the alerts.
	 */
	public boolean getSubscribed() {
		return mSubscribed;
	}
	
	@Override
	public boolean perform() {
		// Build the URL
		StringBuffer urlString = new StringBuffer(Config.getInstance().getBaseURL());
		urlString.append("getAlertStatus");
		urlString.append("?deliveryProvider=android").append("&deliveryAddress=").append(mDeviceToken);
		urlString.append("&swid=").append("%7B").append(mSwid).append("%7D");
		
		return super.download(urlString.toString(), new ResponseHandler());
	}
	
	/**
	 * Overridden without calling super, so the superclass's pre-execute step is skipped for this
	 * task.
	 */
	@Override
	protected void onPreExecute() {
		// Intentionally empty.
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The delegate is used without a null check, so it must be set before the task runs.
		if(result) {
			mDelegate.getAlertsSubscriptionSuccess(this);
		} else {
			mDelegate.getAlertsSubscriptionFailure(this);
		}
		
		super.onPostExecute(result);
	}
	
	class ResponseHandler extends ServerHandler {

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if(localName.equals("status")) {
				// Only the exact value "enabled" counts as subscribed; any other or missing value
				// means unsubscribed.
				mSubscribed = "enabled".equals(currentValueString());
			} 
			
			super.endElement(uri, localName, qName);
		}
	}
}
