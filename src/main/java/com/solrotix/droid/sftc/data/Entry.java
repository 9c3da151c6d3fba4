/*
 * Holds one contest entry's identity and its win, loss and streak record, plus its current and
 * last picks as Matchup objects. All access goes through plain getters and setters that check
 * nothing. The fields are package-private, so the subclasses GroupEntry, LeaderEntry and
 * UserEntry, and other classes in this package, can also read and write them directly.
 */
package com.solrotix.droid.sftc.data;

public class Entry {
	int mEntryId;
	String mName;
	String mUsername;
	String mOwnerName;
	int mCurrentStreak;
	int mLongestStreak;
	int mWinsThisMonth;
	int mTotalWins;
	int mTotalLosses;
	int mTotalPushes;
	/**
	 * Stored exactly as given. Nothing recomputes it from the win, loss and push totals, so
	 * whatever fills the entry must keep them consistent.
	 */
	float mWinningPercentage;
	
	/**
	 * Both selections stay null until a setter assigns them. Code that reads them must handle null
	 * before calling Matchup methods.
	 */
	Matchup mCurrentSelection;
	Matchup mLastSelection;
	
	public int getEntryId() {
		return mEntryId;
	}
	public void setEntryId(int entryId) {
		this.mEntryId = entryId;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public String getUsername() {
		return mUsername;
	}
	public void setUsername(String username) {
		this.mUsername = username;
	}
	public String getOwnerName() {
		return mOwnerName;
	}
	public void setOwnerName(String ownerName) {
		this.mOwnerName = ownerName;
	}
	public int getCurrentStreak() {
		return mCurrentStreak;
	}
	public void setCurrentStreak(int currentStreak) {
		this.mCurrentStreak = currentStreak;
	}
	public int getLongestStreak() {
		return mLongestStreak;
	}
	public void setLongestStreak(int longestStreak) {
		this.mLongestStreak = longestStreak;
	}
	public int getWinsThisMonth() {
		return mWinsThisMonth;
	}
	public void setWinsThisMonth(int winsThisMonth) {
		this.mWinsThisMonth = winsThisMonth;
	}
	public int getTotalWins() {
		return mTotalWins;
	}
	public void setTotalWins(int totalWins) {
		this.mTotalWins = totalWins;
	}
	public int getTotalLosses() {
		return mTotalLosses;
	}
	public void setTotalLosses(int totalLosses) {
		this.mTotalLosses = totalLosses;
	}
	public int getTotalPushes() {
		return mTotalPushes;
	}
	public void setTotalPushes(int totalPushes) {
		this.mTotalPushes = totalPushes;
	}
	public float getWinningPercentage() {
		return mWinningPercentage;
	}
	public void setWinningPercentage(float winningPercentage) {
		this.mWinningPercentage = winningPercentage;
	}
	public Matchup getCurrentSelection() {
		return mCurrentSelection;
	}
	public void setCurrentSelection(Matchup currentSelection) {
		this.mCurrentSelection = currentSelection;
	}
	public Matchup getLastSelection() {
		return mLastSelection;
	}
	public void setLastSelection(Matchup lastSelection) {
		this.mLastSelection = lastSelection;
	}
	
	
}
