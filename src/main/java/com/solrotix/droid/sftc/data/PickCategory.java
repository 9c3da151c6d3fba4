/*
 * Plain data holder for one sport's record. The fields are package-private, so code in the data
 * package can fill them without the setters.
 */
package com.solrotix.droid.sftc.data;

/**
 * An entry's record in one sport: wins, losses, pushes and winning percentage.
 */
public class PickCategory {

	String mAbbrev;
	int mWins;
	int mLosses;
	int mPushes;
	/**
	 * Stored as given; nothing here derives it from the wins and losses.
	 */
	float mPercentage;

	public String getAbbrev() {
		return mAbbrev;
	}
	public void setAbbrev(String abbrev) {
		this.mAbbrev = abbrev;
	}
	public int getWins() {
		return mWins;
	}
	public void setWins(int wins) {
		this.mWins = wins;
	}
	public int getLosses() {
		return mLosses;
	}
	public void setLosses(int losses) {
		this.mLosses = losses;
	}
	public int getPushes() {
		return mPushes;
	}
	public void setPushes(int pushes) {
		this.mPushes = pushes;
	}
	public float getPercentage() {
		return mPercentage;
	}
	public void setPercentage(float percentage) {
		this.mPercentage = percentage;
	}
}
