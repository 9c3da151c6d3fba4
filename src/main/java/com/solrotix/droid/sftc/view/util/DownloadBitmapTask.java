/*
 * Fetches one image over HTTP and decodes it into a bitmap, keeping the bitmap or the caught
 * exception on the task for the caller to read. Executing with a delegate stores it in
 * doInBackground, perform does the work on the background thread, and onPostExecute reports
 * success or failure to the delegate on the main thread.
 */
package com.solrotix.droid.sftc.view.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadBitmapTask extends AsyncTask<DownloadBitmapTask.Delegate, Void, Boolean> {
	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 8000;
	
	private String mURL;
	private Bitmap mBitmap;
	private Exception mException;
	private Delegate mDelegate;

	public DownloadBitmapTask(String url) {
		mURL = url;
	}

	public Exception getException() {
		return mException;
	}

	public Delegate getDelegate() {
		return mDelegate;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	@Override
	protected Boolean doInBackground(Delegate... params) {
		// Only the first argument is kept; executing with no arguments makes this index throw.
		mDelegate = params[0];
		return perform();
	}

	/**
	 * Downloads the image at the task's URL and decodes it into a bitmap.
	 * 
	 * @return true if a bitmap was decoded, false otherwise.
	 */
	public boolean perform() {
		InputStream s = null;
		boolean success = false;

		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpGet hg = new HttpGet();
			hg.setURI(new URI(mURL));

			HttpResponse r = httpClient.execute(hg);
			HttpEntity e = r.getEntity();

			s = e.getContent();
			mBitmap = BitmapFactory.decodeStream(s);

			httpClient.getConnectionManager().shutdown();
			// A response body that does not decode as an image gives null here, so the result is
			// false with no exception stored.
			success = mBitmap != null;
		} catch (Exception e) {
			// Any failure, such as a malformed URL or a timeout, is kept for getException and the
			// method returns false.
			mException = e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (Exception e) {
				}
			}
		}

		return success;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// notify the delegate of failure/success
		if (mDelegate != null) {
			// With a null delegate there is no callback, and the result can only be read from the
			// getters.
			if (result) {
				mDelegate.downloadBitmapSuccess(this);
			} else {
				mDelegate.downloadBitmapFailure(this);
			}
		}

		super.onPostExecute(result);
	}

	/**
	 * Interface for receiving the results of the DownloadBitmapTask
	 */
	public interface Delegate {
		public void downloadBitmapSuccess(DownloadBitmapTask task);

		public void downloadBitmapFailure(DownloadBitmapTask task);
	}
}
