/*
 * Background server request that sends one pick as query parameters to the savePick endpoint and
 * reports the outcome to its delegate on the main thread. The ids are kept so the delegate can
 * tell which pick the result is for.
 */
package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;

/**
 * Saves the user's pick for a matchup. An opponent id of 0 clears the pick.
 */
public class SavePickTask extends ServerTask<SavePickTask.Delegate> {

	private final String mSwid;
	private final int mMatchupId;
	private final int mOpponentId;

	public SavePickTask(String swid, int matchupId, int opponentId) {
		mSwid = swid;
		mMatchupId = matchupId;
		mOpponentId = opponentId;
	}
	public int getMatchupId() { return mMatchupId; }
	public int getOpponentId() { return mOpponentId; }

	@Override
	public boolean perform() {
		StringBuffer url = new StringBuffer(Config.getInstance().getBaseURL());
		url.append("savePick?src=YOUR_APP_ID");
		// The SWID is wrapped in encoded braces, so swid "ABC" becomes swid=%7BABC%7D.
		url.append("&swid=%7B").append(mSwid).append("%7D");
		url.append("&matchupID=").append(mMatchupId);
		url.append("&opponentID=").append(mOpponentId);
		// False when the request, the XML parse, or an Error element in the reply set mException.
		return download(url.toString(), new ServerHandler());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The delegate comes from the execute argument, so execute must be given one.
		if (result)
			mDelegate.savePickSuccess(this);
		else
			mDelegate.savePickFailure(this);
		super.onPostExecute(result);
	}

	public interface Delegate {
		void savePickSuccess(SavePickTask task);
		void savePickFailure(SavePickTask task);
	}
}
