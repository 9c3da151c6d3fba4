/*
 * Models one game matchup between two MatchupOpponent objects, with dates, links, broadcast
 * details and the user's selection status. The status arrives as a string and is parsed into the
 * nested SelectionStatus enum. isPicked, isCorrect, isIncorrect and pickedOpponentId derive their
 * answers from the opponents' picked and winner flags. When an opponent is missing, they return a
 * default result by catching NullPointerException instead of testing for null.
 */
package com.solrotix.droid.sftc.data;

import java.net.URI;
import java.util.Date;

public class Matchup {

	public enum SelectionStatus {
		 NONE,PENDING, WON, LOSS, CONCEDE, PUSH;
		
		 /**
		  * Matching is exact and case-sensitive, so "win" or null both yield NONE. The text "Win"
		  * maps to WON.
		  */
		 public static SelectionStatus parse(String status) {
			 if ("Pending".equals(status)) return PENDING;
			 if ("Win".equals(status)) return WON;
			 if ("Loss".equals(status)) return LOSS;
			 if ("Concede".equals(status)) return CONCEDE;
			 if ("Push".equals(status)) return PUSH;
			 return NONE;
		 }
	};

	int mMatchupId;
	String createdBy;
	boolean mFeatured;
	boolean mSponsored;
	float mHeatIndexPercent;
	URI mMatchupURL;
	URI mMobileURL;
	Date mStartDate;
	boolean mLocked;
	boolean mFinal;
	int mGameId;
	String mTitle;
	String mShortTitle;
	String mBroadcastName;
	int mBroadcastResourceId;
	String mStatusAlert;
	/**
	 * Never null: it starts as NONE and is only assigned from parse, which returns NONE for
	 * unknown text.
	 */
	SelectionStatus selectionStatus = SelectionStatus.NONE;
	MatchupOpponent mOpponent1;
	MatchupOpponent mOpponent2;
	
	/**
	 * Accepts only the raw status text; there is no setter that takes a SelectionStatus value.
	 */
	public final void setSelectionStatus(String value) {
		selectionStatus = SelectionStatus.parse (value);
	}
	
	public SelectionStatus getSelectionStatus() {
		return selectionStatus;
	}

	public int getMatchupId() {
		return mMatchupId;
	}
	public void setMatchupId(int matchupId) {
		this.mMatchupId = matchupId;
	}

	public String getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	public boolean isFeatured() {
		return mFeatured;
	}
	public void setFeatured(boolean featured) {
		this.mFeatured = featured;
	}
	public boolean isSponsored() {
		return mSponsored;
	}
	public void setSponsored(boolean sponsored) {
		this.mSponsored = sponsored;
	}
	public float getHeatIndexPercent() {
		return mHeatIndexPercent;
	}
	public void setHeatIndexPercent(float heatIndexPercent) {
		this.mHeatIndexPercent = heatIndexPercent;
	}
	public URI getMatchupURL() {
		return mMatchupURL;
	}
	public void setMatchupURL(URI matchupURL) {
		this.mMatchupURL = matchupURL;
	}
	public URI getMobileURL() {
		return mMobileURL;
	}
	public void setMobileURL(URI mobileURL) {
		this.mMobileURL = mobileURL;
	}
	public Date getStartDate() {
		return mStartDate;
	}
	public void setStartDate(Date startDate) {
		this.mStartDate = startDate;
	}
	public boolean isLocked() {
		return mLocked;
	}
	public void setLocked(boolean locked) {
		this.mLocked = locked;
	}
	public boolean isFinal() {
		return mFinal;
	}
	public void setFinal(boolean finalStatus) {
		this.mFinal = finalStatus;
	}
	public int getGameId() {
		return mGameId;
	}
	public void setGameId(int gameId) {
		this.mGameId = gameId;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}
	
	public String getShortTitle() {
		return mShortTitle;
	}
	public void setShortTitle(String shortTitle) {
		this.mShortTitle = shortTitle;
	}
	
	public String getBroadcastName() {
		return mBroadcastName;
	}
	public void setBroadcastName(String broadcastName) {
		this.mBroadcastName = broadcastName;
	}
	
	public int getBroadcastResourceId() {
		return mBroadcastResourceId;
	}
	public void setBroadcastResourceId(int value) {
		this.mBroadcastResourceId = value;
	}

	public String getStatusAlert() {
		return mStatusAlert;
	}
	public void setStatusAlert(String statusAlert) {
		this.mStatusAlert = statusAlert;
	}

	public MatchupOpponent getOpponent1() {
		return mOpponent1;
	}
	public void setOpponent1(MatchupOpponent opponent1) {
		this.mOpponent1 = opponent1;
	}

	public MatchupOpponent getOpponent2() {
		return mOpponent2;
	}
	public void setOpponent2(MatchupOpponent opponent2) {
		this.mOpponent2 = opponent2;
	}
	
	/**
	 * Short-circuiting matters here. With opponent1 picked, opponent2 is never read, so a null
	 * opponent2 still yields true. If opponent1 is null, the caught exception gives false.
	 */
	public boolean isPicked() {
		boolean result = false;
		try {
			result = 
				mOpponent1.isPicked() || mOpponent2.isPicked();
		} catch (NullPointerException ex) {
			// NOOP, fall through default result.
		}
		return result;
	}

	/**
	 * A conceded selection is never correct. Otherwise one side must be both picked and winner.
	 * For example, opponent1 picked and opponent2 winner gives false here and true in isIncorrect.
	 * Before either side is flagged winner, both methods return false, and the WON and LOSS
	 * statuses are not consulted.
	 */
	public boolean isCorrect() {
		boolean result = false;
		try {
			result = 
				(SelectionStatus.CONCEDE != selectionStatus) && 
				((mOpponent1.isPicked() && mOpponent1.isWinner()) 
						|| (mOpponent2.isPicked() && mOpponent2.isWinner()));
		} catch (NullPointerException ex) {
			// NOOP, fall through default result.
		}
		return result;
	}
	
	/**
	 * CONCEDE is tested first, so it returns true even when both opponents are null.
	 */
	public boolean isIncorrect() {
		boolean result = false;
		try {
			result = 
				(SelectionStatus.CONCEDE == selectionStatus) || 
				(mOpponent1.isPicked() && mOpponent2.isWinner()) 
					|| (mOpponent2.isPicked() && mOpponent1.isWinner());
		} catch (NullPointerException ex) {
			// NOOP, fall through default result.
		}
		return result;
	}
	
	/**
	 * Returns opponent1's id when it is flagged picked, else opponent2's, else 0. It also returns
	 * 0 when an opponent it needs to read is null.
	 */
	public int pickedOpponentId() {
		int result = 0;
		try {
			if (mOpponent1.isPicked()) {
				result = mOpponent1.getOpponentId();
			} else if (mOpponent2.isPicked()) {
				result = mOpponent2.getOpponentId();
			}
		} catch (NullPointerException ex) {
			// NOOP, fall through default result.
		}
		return result;
	}
}
