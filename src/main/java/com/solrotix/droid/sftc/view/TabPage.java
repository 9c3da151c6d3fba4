/*
 * Calls each tab page must answer: visibility, activation, deactivation, reactivation and refresh
 * checks.
 */
package com.solrotix.droid.sftc.view;

public interface TabPage {

	public void setVisibility(int visibility);

	public void activate();

	public void deactivate();

	public void reactivate();

	public void checkRefresh();

}
