/*
 * Extends Entry with leaderboard figures: losing streaks, points, percentile, rank, historical and
 * all-time counts, two tie-breaker values and a selection text. Each is a private field with an
 * unchecked getter and setter. Unlike Entry's package-private fields, these are reachable only
 * through the accessors.
 */
package com.solrotix.droid.sftc.data;

public class LeaderEntry extends Entry {
	private int mLongestLosingStreak;
	private int mOverallPoints;
	/**
	 * Percentile and rank are not checked against any range, and rank stays 0 until set.
	 */
	private float mPercentile;
	private int mRank;
	private int mHistoricalWins;
	private float mHistoricalWinningPercentage;
	private int mLongestHistoricalStreak;
	private int mLongestHistoricalLosingStreak;
	private int mLongestAllTimeStreak;
	/**
	 * All-time wins and losses are kept apart from Entry's total wins and losses. Nothing links
	 * the two sets of counts.
	 */
	private int mWinsAllTime;
	private int mLossesAllTime;
	/**
	 * Both tie-breakers are plain stored floats, and this class has no ordering logic that uses
	 * them.
	 */
	private float tieBreaker1;
	private float tieBreaker2;
	/**
	 * Separate from GroupEntry's field of the same name. Both classes extend Entry independently,
	 * so code handling either one must call that class's own getSelectionText.
	 */
	private String selectionText;
	
	/**
	 * The explicit super() does the same as the implicit call. All fields start at 0, 0.0 or null.
	 */
	public LeaderEntry() {
		super();
	}
	
	public int getLongestLosingStreak() {
		return mLongestLosingStreak;
	}
	public void setLongestLosingStreak(int longestLosingStreak) {
		this.mLongestLosingStreak = longestLosingStreak;
	}
	public int getOverallPoints() {
		return mOverallPoints;
	}
	public void setOverallPoints(int overallPoints) {
		this.mOverallPoints = overallPoints;
	}

	public float getPercentile() {
		return mPercentile;
	}
	public void setPercentile(float percentile) {
		this.mPercentile = percentile;
	}
	public int getRank() {
		return mRank;
	}
	public void setRank(int rank) {
		this.mRank = rank;
	}
	public int getHistoricalWins() {
		return mHistoricalWins;
	}
	public void setHistoricalWins(int historicalWins) {
		this.mHistoricalWins = historicalWins;
	}
	public float getHistoricalWinningPercentage() {
		return mHistoricalWinningPercentage;
	}
	public void setHistoricalWinningPercentage(float historicalWinningPercentage) {
		this.mHistoricalWinningPercentage = historicalWinningPercentage;
	}

	public int getLongestHistoricalStreak() {
		return mLongestHistoricalStreak;
	}

	public void setLongestHistoricalStreak(int longestHistoricalStreak) {
		this.mLongestHistoricalStreak = longestHistoricalStreak;
	}

	public int getLongestHistoricalLosingStreak() {
		return mLongestHistoricalLosingStreak;
	}

	public void setLongestHistoricalLosingStreak(
			int longestHistoricalLosingStreak) {
		this.mLongestHistoricalLosingStreak = longestHistoricalLosingStreak;
	}

	public int getLongestAllTimeStreak() {
		return mLongestAllTimeStreak;
	}

	public void setLongestAllTimeStreak(int longestAllTimeStreak) {
		this.mLongestAllTimeStreak = longestAllTimeStreak;
	}

	public int getWinsAllTime() {
		return mWinsAllTime;
	}

	public void setWinsAllTime(int winsAllTime) {
		this.mWinsAllTime = winsAllTime;
	}

	public int getLossesAllTime() {
		return mLossesAllTime;
	}

	public void setLossesAllTime(int lossesAllTime) {
		this.mLossesAllTime = lossesAllTime;
	}

	public float getTieBreaker1() {
		return tieBreaker1;
	}

	public void setTieBreaker1(float tieBreaker1) {
		this.tieBreaker1 = tieBreaker1;
	}

	public float getTieBreaker2() {
		return tieBreaker2;
	}

	public void setTieBreaker2(float tieBreaker2) {
		this.tieBreaker2 = tieBreaker2;
	}

	public String getSelectionText() {
		return selectionText;
	}

	public void setSelectionText(String selectionText) {
		this.selectionText = selectionText;
	}
}
