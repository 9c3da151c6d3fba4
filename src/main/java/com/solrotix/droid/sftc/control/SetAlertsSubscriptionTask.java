/*
 * Background request that builds a setAlertSubscription URL from the device's alerts token, device
 * id, SWID and a subscribe flag, then reports success or failure to its delegate. The getters let
 * the delegate see what was requested.
 */
package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;

/**
 * Subscribes this device to the alerts of the given SWID, or unsubscribes it.
 */
public class SetAlertsSubscriptionTask extends ServerTask<SetAlertsSubscriptionTask.Delegate> {

	public interface Delegate {
		public void setAlertsSubscriptionSuccess(SetAlertsSubscriptionTask task);
		public void setAlertsSubscriptionFailure(SetAlertsSubscriptionTask task);
	}

	private String mSwid;
	/**
	 * Sent as the deliveryAddress parameter, with deliveryProvider fixed to android.
	 */
	private String mAlertsToken;
	private String mDeviceId;
	private boolean mSubscribe;

	public SetAlertsSubscriptionTask(String swid, String alertsToken, String deviceId, boolean subscribe) {
		mSwid = swid;
		mAlertsToken = alertsToken;
		mDeviceId = deviceId;
		mSubscribe = subscribe;
	}

	public String getSWID() { return mSwid; }
	public String getAlertsToken() { return mAlertsToken; }
	public boolean getSubscribe() { return mSubscribe; }

	@Override
	public boolean perform() {
		StringBuffer urlString = new StringBuffer(Config.getInstance().getBaseURL());
		urlString.append("setAlertSubscription");
		// The token and device id are appended as they are, with no URL encoding.
		urlString.append("?deliveryProvider=android").append("&deliveryAddress=").append(mAlertsToken);
		urlString.append("&deviceId=").append(mDeviceId);
		// The SWID is wrapped in encoded braces, as %7B...%7D.
		urlString.append("&swid=").append("%7B").append(mSwid).append("%7D");
		// The boolean is written as "true" or "false".
		urlString.append("&subscribe=").append(mSubscribe);
		return download(urlString.toString(), new ServerHandler());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Calls the delegate without a null check, so execute must receive a delegate.
		if (result) {
			mDelegate.setAlertsSubscriptionSuccess(this);
		} else {
			mDelegate.setAlertsSubscriptionFailure(this);
		}
		super.onPostExecute(result);
	}
}
