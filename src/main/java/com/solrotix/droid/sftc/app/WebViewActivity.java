/*
 * Shows remote content in a WebView, with a progress dialog up while a WebContentLoadTask fetches
 * it. onCreate starts the task only when a "url" extra is present. The inner delegate wraps either
 * the fetched content or an error line in the same styled page, then removes the dialog.
 */
package com.solrotix.droid.sftc.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;

import com.solrotix.droid.sftc.control.WebContentLoadTask;
import com.solrotix.streakforcash.R;

/**
 * Fetches an HTML fragment from the "url" extra and shows it inside a fixed dark page titled with
 * the "title" extra.
 */
public class WebViewActivity extends Activity {

	/**
	 * Id of the managed progress dialog; onCreateDialog and both delegate callbacks must use this
	 * same value.
	 */
	private static final int LOADING_PROGRESS_DIALOG_ID = 1000;

	private WebView mWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.webview);
		
		mWebView = (WebView)findViewById(R.id.webview);
		// The background is set before any content loads, so the empty view already shows the menu
		// background color.
		mWebView.setBackgroundColor(getResources().getColor(R.color.menu_background));
		
		String url = getIntent().getStringExtra("url");
		// Without a url, no dialog or task is started and the WebView stays empty.
		if (url != null) {
			// The first showDialog call for this id makes Activity call onCreateDialog, which
			// builds the ProgressDialog.
			showDialog(LOADING_PROGRESS_DIALOG_ID);
			
			WebContentLoadTask task = new WebContentLoadTask(url);
			task.execute(new WebContentLoadTaskDelegate());
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		int enter = getIntent().getIntExtra("enter_animation", android.R.anim.fade_in);
		int exit = getIntent().getIntExtra("exit_animation", android.R.anim.fade_out);
		overridePendingTransition(enter, exit);
	}
	
	@Override
	public void finish() {
		super.finish();
		int enter = getIntent().getIntExtra("enter_animation", android.R.anim.fade_in);
		int exit = getIntent().getIntExtra("exit_animation", android.R.anim.fade_out);
		overridePendingTransition(enter, exit);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case LOADING_PROGRESS_DIALOG_ID: {
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage("Loading...");
				break;
			}
			default:
				// For ids not handled here, Activity's default implementation returns null.
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * Task callbacks, which may run only after onCreate has set mWebView; both build the same page
	 * wrapper around different body text.
	 */
	class WebContentLoadTaskDelegate implements WebContentLoadTask.Delegate {
		
		public void loadWebContentSuccess(WebContentLoadTask task) {
			String title = getIntent().getStringExtra("title");
			
			StringBuffer html = new StringBuffer();
			html.append("<html><head><title>");
			// A null title leaves the title element empty.
			if (title != null)
				html.append(title);
			html.append("</title><style>body{background-color: #26292C;color: white;font-family: sans-serif;}</style></head><body>");
			// The fetched content is inserted as raw HTML, without escaping.
			html.append(task.getContent());
			html.append("</body></html>");

			// Loaded with a base URL, so the style's '#' and any '%' in the content are read as
			// text, not as URL syntax.
			mWebView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
			try {
				dismissDialog(LOADING_PROGRESS_DIALOG_ID);
			}
			catch (Exception exc) {
				// the dialog may already be gone
			}
			// removeDialog drops the cached dialog, so a later showDialog would build a fresh one.
			removeDialog(LOADING_PROGRESS_DIALOG_ID);
		}
		
		public void loadWebContentFailure(WebContentLoadTask task) {
			String title = getIntent().getStringExtra("title");

			StringBuffer html = new StringBuffer();
			html.append("<html><head><title>");
			if (title != null)
				html.append(title);
			html.append("</title><style>body{background-color: #26292C;color: white;font-family: sans-serif;}</style></head><body>");
			html.append("Error, Couldn't load content");
			html.append("</body></html>");

			mWebView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
			try {
				dismissDialog(LOADING_PROGRESS_DIALOG_ID);
			}
			catch (Exception exc) {
				// the dialog may already be gone
			}
			removeDialog(LOADING_PROGRESS_DIALOG_ID);
		}
	}
}
