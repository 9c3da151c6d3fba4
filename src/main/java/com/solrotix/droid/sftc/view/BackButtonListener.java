package com.solrotix.droid.sftc.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The BackButtonListener is an implementation of an OnClickListener designed for listening for
 * a back button press on a view.  It causes an Activity to set a result
 * (Activity.RESULT_CANCELED) and finish itself.
 * Additionally, this also hides the soft keyboard.
 */
public class BackButtonListener implements View.OnClickListener {
	/**
	 * Stores the Activity that this back button will finish on click.
	 */
	private Activity mActivity;
	
	/** 
	 * Constructor taking in the Activity to use back button with.
	 * @param activity The activity the back button will finish on click.
	 */
	public BackButtonListener(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(View v) {
		// The result is set before finish() so that the caller's onActivityResult sees a
		// cancellation.
		mActivity.setResult(Activity.RESULT_CANCELED);
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// This uses the clicked view's window token. A flag of 0 means the keyboard is hidden
		// unconditionally.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);							
		mActivity.finish();
	}
}
