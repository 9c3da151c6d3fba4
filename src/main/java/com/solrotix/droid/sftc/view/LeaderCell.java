/*
 * Shows one leaderboard row. A LeaderCell holds one LeaderEntry given by setLeader, and one of the
 * updateBy methods then copies that entry's values into child TextViews found by id, choosing
 * which statistic goes in each field column. setSortColumn separately tints the column being
 * sorted on, and it remembers the tinted index so that only one column is highlighted at a time.
 * The children are looked up on every call, so the cell must already contain the views of the
 * inflated row layout before either kind of method runs.
 */
package com.solrotix.droid.sftc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrotix.droid.sftc.data.LeaderEntry;
import com.solrotix.streakforcash.R;

import java.text.DecimalFormat;

public class LeaderCell extends LinearLayout {

	/**
	 * Formats with no minimum integer digits and exactly three decimals, so 0.625 shows as ".625"
	 * and 1.0 shows as "1.000".
	 */
	static final DecimalFormat PERCENT_FORMAT = new DecimalFormat(".000");
	static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("0");
	static final DecimalFormat STREAK_FORMAT = new DecimalFormat("#");
	static {
		// Signed streaks print as a letter plus the magnitude, with the prefix replacing the minus
		// sign: 3 becomes "W3" and -2 becomes "L2".
		STREAK_FORMAT.setNegativePrefix("L");
		STREAK_FORMAT.setPositivePrefix("W");
	}

	
	/**
	 * Background colours as ARGB ints, one for unsorted columns and one for the column being
	 * sorted on.
	 */
	private static int NORM_COLOR = 0xFFFFFFFF;
	private static int SORT_COLOR = 0xFFD7D9D9;
	private LeaderEntry mLeader;
	/**
	 * Index of the tinted column: 0 is the name and 1 to 3 are the fields. The starting value of
	 * -1 means none, so the first setSortColumn call has no old tint to clear.
	 */
	private int mSortColumn = -1;
	
	public LeaderCell(Context context) {
		super(context);
	}

	public LeaderCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLeader(LeaderEntry leader) {
		mLeader = leader;
	}
	
	/**
	 * Clears the old column's tint before tinting the new one. Passing the current value does
	 * nothing. A value outside 0 to 3 clears the old tint and is stored, but tints nothing.
	 */
	public void setSortColumn(int value) {
		if (mSortColumn != value) {
			switch (mSortColumn) {
				case 0:
					findViewById(R.id.leader_entry).setBackgroundColor(NORM_COLOR);
					break;
				case 1:
					findViewById(R.id.leader_field_one).setBackgroundColor(NORM_COLOR);
					break;
				case 2:
					findViewById(R.id.leader_field_two).setBackgroundColor(NORM_COLOR);
					break;
				case 3:
					findViewById(R.id.leader_field_three).setBackgroundColor(NORM_COLOR);
					break;
			}
			mSortColumn = value;
			switch (mSortColumn) {
				case 0:
					findViewById(R.id.leader_entry).setBackgroundColor(SORT_COLOR);
					break;
				case 1:
					findViewById(R.id.leader_field_one).setBackgroundColor(SORT_COLOR);
					break;
				case 2:
					findViewById(R.id.leader_field_two).setBackgroundColor(SORT_COLOR);
					break;
				case 3:
					findViewById(R.id.leader_field_three).setBackgroundColor(SORT_COLOR);
					break;
			}
		}
	}


	
	/**
	 * Does nothing until setLeader has given a non-null entry. Otherwise it fills the name,
	 * current streak, longest streak and percentage, and hides the fourth field, which only
	 * updateByLifetime shows.
	 */
	public void updateByLongest() {
		if (mLeader != null) {
			TextView entry = (TextView)findViewById(R.id.leader_entry);
			entry.setText(mLeader.getName());
			TextView field = (TextView)findViewById(R.id.leader_field_one);
			field.setText(STREAK_FORMAT.format(mLeader.getCurrentStreak()));
			field = (TextView)findViewById(R.id.leader_field_two);
			StringBuffer longestStreak = new StringBuffer();
			longestStreak.append(mLeader.getLongestHistoricalStreak());
			// A star marks a longest streak that the current streak has reached. Current 5 and
			// longest 5 give "5*"; current 3 and longest 5 give "5".
			if (mLeader.getCurrentStreak() >= mLeader.getLongestHistoricalStreak()) {
				longestStreak.append('*');
			}
			field.setText(longestStreak.toString());
			field = (TextView)findViewById(R.id.leader_field_three);
			field.setText(PERCENT_FORMAT.format(mLeader.getWinningPercentage()));
			TextView currentPick = (TextView)findViewById(R.id.current_pick);
			currentPick.setText(mLeader.getSelectionText());
			findViewById(R.id.leader_field_four).setVisibility(View.GONE);
		}
	}
	
	/**
	 * The current and longest boards show the same columns, so this delegates to updateByLongest.
	 */
	public void updateByCurrent() {
		updateByLongest();
	}
	
	/**
	 * Month board columns: wins this month, current streak, then percentage.
	 */
	public void updateByMonth() {
		if (mLeader != null) {
			TextView entry = (TextView)findViewById(R.id.leader_entry);
			entry.setText(mLeader.getName());
			TextView field = (TextView)findViewById(R.id.leader_field_one);
			field.setText(Integer.toString(mLeader.getWinsThisMonth()));
			field = (TextView)findViewById(R.id.leader_field_two);
			field.setText(STREAK_FORMAT.format(mLeader.getCurrentStreak()));
			field = (TextView)findViewById(R.id.leader_field_three);
			field.setText(PERCENT_FORMAT.format(mLeader.getWinningPercentage()));
			TextView currentPick = (TextView)findViewById(R.id.current_pick);
			currentPick.setText(mLeader.getSelectionText());
			findViewById(R.id.leader_field_four).setVisibility(View.GONE);
		}		
	}
	
	/**
	 * This is the only view that uses four fields, so it makes the fourth visible again on a
	 * reused cell that another view had hidden.
	 */
	public void updateByLifetime() {
		if (mLeader != null) {
			TextView entry = (TextView)findViewById(R.id.leader_entry);
			entry.setText(mLeader.getName());
			TextView field = (TextView)findViewById(R.id.leader_field_one);
			field.setText(Integer.toString(mLeader.getLongestAllTimeStreak()));
			field = (TextView)findViewById(R.id.leader_field_two);
			field.setText(Integer.toString(mLeader.getWinsAllTime()));
			field = (TextView)findViewById(R.id.leader_field_three);
			field.setText(Integer.toString(mLeader.getLossesAllTime()));
			findViewById(R.id.leader_field_four).setVisibility(View.VISIBLE);
			field = (TextView)findViewById(R.id.leader_field_four);
			field.setText(PERCENT_FORMAT.format(mLeader.getWinningPercentage()));
			TextView currentPick = (TextView)findViewById(R.id.current_pick);
			currentPick.setText(mLeader.getSelectionText());
		}		
	}
	
	
	/**
	 * Shows the historical longest streak rather than the current one, plus two tie-breakers. The
	 * first prints as a three-decimal fraction and the second with no decimals.
	 */
	public void updateByStunt() {
		if (mLeader != null) {
			TextView entry = (TextView)findViewById(R.id.leader_entry);
			entry.setText(mLeader.getName());
			TextView field = (TextView)findViewById(R.id.leader_field_one);
			field.setText(Integer.toString(mLeader.getLongestHistoricalStreak()));
			field = (TextView)findViewById(R.id.leader_field_two);
			field.setText(PERCENT_FORMAT.format(mLeader.getTieBreaker1()));
			field = (TextView)findViewById(R.id.leader_field_three);
			field.setText(NUMBER_FORMAT.format(mLeader.getTieBreaker2()));
			TextView currentPick = (TextView)findViewById(R.id.current_pick);
			currentPick.setText(mLeader.getSelectionText());
			findViewById(R.id.leader_field_four).setVisibility(View.GONE);
		}
	}

}
