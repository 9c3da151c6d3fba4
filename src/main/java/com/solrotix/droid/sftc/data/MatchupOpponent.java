/*
 * Holds one side of a Matchup: id, names, sport, final score, pick counts, a record string, and
 * the picked and winner flags that Matchup's pick and result checks read. The setters accept any
 * values, so nothing stops both opponents of a matchup from being flagged picked or winner. In
 * that case Matchup checks opponent1 first.
 */
package com.solrotix.droid.sftc.data;

public class MatchupOpponent {

	int mOpponentId;
	String mName;
	String mShortName;
	String mSport;
	float mFinalScore;
	/**
	 * The percentage and the count of users who picked are stored separately; neither is derived
	 * from the other.
	 */
	float mPercentageUsersPicked;
	int mNumberUsersPicked;
	String mRecord;
	boolean mPicked;
	boolean mWinner;
	
	public int getOpponentId() {
		return mOpponentId;
	}
	public void setOpponentId(int opponentId) {
		this.mOpponentId = opponentId;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public String getShortName() {
		return mShortName;
	}
	public void setShortName(String shortName) {
		this.mShortName = shortName;
	}
	public String getSport() {
		return mSport;
	}
	public void setSport(String sport) {
		this.mSport = sport;
	}
	public float getFinalScore() {
		return mFinalScore;
	}
	public void setFinalScore(float finalScore) {
		this.mFinalScore = finalScore;
	}
	public float getPercentageUsersPicked() {
		return mPercentageUsersPicked;
	}
	public void setPercentageUsersPicked(float percentageUsersPicked) {
		this.mPercentageUsersPicked = percentageUsersPicked;
	}
	public int getNumberUsersPicked() {
		return mNumberUsersPicked;
	}
	public void setNumberUsersPicked(int numberUsersPicked) {
		this.mNumberUsersPicked = numberUsersPicked;
	}
	public String getRecord() {
		return mRecord;
	}
	public void setRecord(String record) {
		this.mRecord = record;
	}
	public boolean isPicked() {
		return mPicked;
	}
	public void setPicked(boolean picked) {
		this.mPicked = picked;
	}
	public boolean isWinner() {
		return mWinner;
	}
	public void setWinner(boolean winner) {
		this.mWinner = winner;
	}
	
}
