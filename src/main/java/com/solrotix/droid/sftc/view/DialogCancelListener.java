package com.solrotix.droid.sftc.view;

import android.content.DialogInterface;

/** 
 * An implementation of DialogInterface.OnClickListener that cancels the dialog when clicked.
 */
public class DialogCancelListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// cancel() also fires the dialog's OnCancelListener, unlike dismiss().
		dialog.cancel();    					
	}
}
