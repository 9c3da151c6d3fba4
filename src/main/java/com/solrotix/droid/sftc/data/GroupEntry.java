/*
 * Entry extended with one extra selection text string alongside the inherited fields.
 */
package com.solrotix.droid.sftc.data;

public class GroupEntry extends Entry {
	
	private String mSelectionText;
	
	public void setSelectionText(String value) {
		mSelectionText = value;
	}
	public String getSelectionText() {
		return mSelectionText;
	}	

	

}
