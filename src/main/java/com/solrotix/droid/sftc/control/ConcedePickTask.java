/*
 * Asks the server to concede a matchup for a user and reports the result through a Delegate.
 * perform builds the request URL, downloads the XML reply and parses it with ResponseHandler,
 * which records the PickConceded value. A missing or false value becomes a ServerException.
 * onPostExecute then calls the delegate's success or failure method. onPreExecute clears the flag,
 * so each run starts from "unknown".
 */
package com.solrotix.droid.sftc.control;

import com.solrotix.droid.sftc.app.Config;

import org.xml.sax.SAXException;

public class ConcedePickTask extends ServerTask<ConcedePickTask.Delegate> {
	
	private final String mSwid;
	private final int mMatchupId;
	
	private Boolean mSuccessFlag;
	
	public ConcedePickTask(String swid, int matchupId) {
		mSwid = swid;
		mMatchupId = matchupId;
	}
	public int getMatchupId() { return mMatchupId; }
	
	@Override
	public boolean perform() {
		StringBuffer url = new StringBuffer(Config.getInstance().getBaseURL());
		url.append("concedeMatchup?src=YOUR_APP_ID");
		// The swid is placed between %7B and %7D, the URL-encoded braces, and is appended without
		// further encoding.
		url.append("&swid=%7B").append(mSwid).append("%7D");
		// A matchup id of zero or less leaves out the matchupID parameter entirely.
		if (mMatchupId > 0)
			url.append("&matchupID=").append(mMatchupId);
		
		boolean success = download(url.toString(), new ResponseHandler());
		// The flag is judged only after a download with no pending exception: null means the
		// element never arrived, and false means the server refused.
		if (success && mException == null) {
			if (mSuccessFlag == null)
				mException = new ServerException("The server failed to indicate if the forfiet was successfully saved");
			else if (mSuccessFlag == Boolean.FALSE)
				mException = new ServerException("The server failed to specify why it didn't save the forfiet.");
		}
		return success && mException == null;
	}

	@Override
	protected void onPreExecute() {
		mSuccessFlag = null;
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
		if (result)
			mDelegate.concedePickSuccess(this);
		else
			mDelegate.concedePickFailure(this);
		// The delegate is notified before the superclass's post-execute handling runs.
		super.onPostExecute(result);
	}
	
	class ResponseHandler extends ServerHandler {
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			// Only the PickConceded end tag sets the flag; if it appears more than once, the last
			// value wins.
			if (localName.equals("PickConceded"))
				mSuccessFlag = currentValueBoolean(); 
			super.endElement(uri, localName, name);
		}
	}
	
	public interface Delegate {
		void concedePickSuccess(ConcedePickTask task);
		void concedePickFailure(ConcedePickTask task);
	}
}
