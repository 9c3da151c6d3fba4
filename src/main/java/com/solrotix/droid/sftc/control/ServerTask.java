package com.solrotix.droid.sftc.control;

import android.os.AsyncTask;

import com.solrotix.droid.sftc.app.Program;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of every request to the game server. The first argument to execute is the delegate;
 * perform() runs off the UI thread and the subclass reports to the delegate in onPostExecute.
 */
public abstract class ServerTask<D> extends AsyncTask<D, Void, Boolean> {
	/**
	 * Milliseconds, applied to both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 8000;

	protected D mDelegate;
	protected Exception mException;

	public Exception getException() {
		return mException;
	}

	public D getDelegate() {
		return mDelegate;
	}

	public abstract boolean perform();

	@Override
	protected void onPreExecute() {
		mException = null;
	}

	@Override
	protected Boolean doInBackground(D... params) {
		mDelegate = params[0];
		return perform();
	}

	/**
	 * GETs the URL and returns the body as text; an HTTP error status is an IOException.
	 */
	protected String fetch(String url) throws Exception {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		try {
			HttpGet hg = new HttpGet();
			hg.setURI(new URI(url));
			if (Program.USER_AGENT_STRING != null)
				hg.setHeader("User-Agent", Program.USER_AGENT_STRING);
			HttpResponse r = httpClient.execute(hg);
			if (r.getStatusLine().getStatusCode() >= 400)
				throw new IOException("HTTP " + r.getStatusLine().getStatusCode() + " for " + url);
			return EntityUtils.toString(r.getEntity(), "UTF-8");
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * GETs the URL and parses the XML body into the handler. Transport and parse failures are
	 * kept as they are in mException; an error reported by the server in the body is kept as a
	 * ServerException.
	 *
	 * @return true if the body was parsed and no error was recorded.
	 */
	protected boolean download(String url, ServerHandler handler) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(fetch(url))), handler);
		} catch (Exception e) {
			mException = e;
		}
		return mException == null;
	}

	/**
	 * Collects the text of the element being closed. The server reports an error as
	 * {@code <Errors><Error>CODE</Error></Errors>}; the first code becomes mException.
	 */
	public class ServerHandler extends DefaultHandler {
		protected StringBuffer mCharBuffer = new StringBuffer();
		private boolean mInErrors;

		public ServerHandler() {
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (localName.equals("Errors"))
				mInErrors = true;
			mCharBuffer.setLength(0);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (localName.equals("Errors"))
				mInErrors = false;
			else if (mInErrors && localName.equals("Error") && mException == null)
				mException = new ServerException(currentValueString());
			mCharBuffer.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			mCharBuffer.append(ch, start, length);
		}

		protected boolean hasCurrentValue() {
			return currentValueString().length() > 0;
		}

		protected String currentValueString() {
			return mCharBuffer.toString().trim();
		}

		protected int currentValueInt() {
			return Integer.parseInt(currentValueString());
		}

		protected float currentValueFloat() {
			return Float.parseFloat(currentValueString());
		}

		protected boolean currentValueBoolean() {
			return Boolean.parseBoolean(currentValueString());
		}

		protected URI currentValueURI() throws SAXException {
			try {
				return new URI(currentValueString());
			} catch (Exception e) {
				throw new SAXException(e);
			}
		}
	}
}
