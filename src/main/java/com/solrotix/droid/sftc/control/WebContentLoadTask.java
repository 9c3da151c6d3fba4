/*
 * Background task that downloads a page's body as plain text, with no XML parsing, and hands it to
 * its delegate; the web view screen wraps that text in its own page.
 */
package com.solrotix.droid.sftc.control;

/**
 * Fetches a web page's content as text for the web screen.
 */
public class WebContentLoadTask extends ServerTask<WebContentLoadTask.Delegate> {

	public interface Delegate {
		public void loadWebContentSuccess(WebContentLoadTask task);
		public void loadWebContentFailure(WebContentLoadTask task);
	}

	private String mURL;
	private String mContent;

	public WebContentLoadTask(String url) {
		mURL = url;
	}

	public String getContent() {
		return mContent;
	}

	@Override
	public boolean perform() {
		try {
			// fetch throws for any HTTP status of 400 or above, and mContent then stays null.
			mContent = fetch(mURL);
		} catch (Exception e) {
			mException = e;
		}
		// mException was cleared in onPreExecute, so only this run's failure counts.
		return mException == null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result)
			mDelegate.loadWebContentSuccess(this);
		else
			mDelegate.loadWebContentFailure(this);
		super.onPostExecute(result);
	}
}
