/*
 * Extends Entry with the user's group list, a prize-eligibility flag, and stash and prize figures.
 */
package com.solrotix.droid.sftc.data;

import java.util.List;

public class UserEntry extends Entry {

	/**
	 * The list is stored by reference, as passed.
	 */
	List<Group> mGroups;
	boolean mPrizeEligible;
	/**
	 * These three fields are boxed types that default to null, unlike Entry's primitives. Unboxing
	 * an unset mTopStashStreak throws NullPointerException.
	 */
	Integer mTopStashStreak;
	Number mStashTotal;
	Number mPrizeTotal;
	
	public List<Group> getGroups() {
		return mGroups;
	}
	public void setGroups(List<Group> groups) {
		this.mGroups = groups;
	}
	public boolean isPrizeEligible() {
		return mPrizeEligible;
	}
	public void setPrizeEligible(boolean prizeEligible) {
		this.mPrizeEligible = prizeEligible;
	}
	public Integer getTopStashStreak() {
		return mTopStashStreak;
	}
	public void setTopStashStreak(Integer topStashStreak) {
		this.mTopStashStreak = topStashStreak;
	}
	public Number getStashTotal() {
		return mStashTotal;
	}
	public void setStashTotal(Number stashTotal) {
		this.mStashTotal = stashTotal;
	}
	public Number getPrizeTotal() {
		return mPrizeTotal;
	}
	public void setPrizeTotal(Number prizeTotal) {
		this.mPrizeTotal = prizeTotal;
	}
	
	
}
