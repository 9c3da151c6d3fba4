/*
 * One row of a group standings list. It shows a member's name with a star for the longest streak,
 * the current streak as W or L, the longest streak, this month's wins, the winning percentage and
 * the current selection. The caller sets the member with setGroupMember and then calls update to
 * fill the text views. setSortColumn shades one of five column cells, indexed 0 to 4, to mark the
 * sort column.
 */
package com.solrotix.droid.sftc.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrotix.droid.sftc.data.GroupEntry;
import com.solrotix.streakforcash.R;

import java.text.DecimalFormat;

public class GroupCell extends LinearLayout {
	/**
	 * Prints three decimals with no leading zero: 0.5 becomes ".500" and 1 becomes "1.000".
	 */
	static final DecimalFormat PERCENT_FORMAT = new DecimalFormat( ".000" );
	static final DecimalFormat STREAK_FORMAT = new DecimalFormat( "#" );
	
	private GroupEntry mMember;
	/**
	 * -1 means no column is shaded, so the first call has nothing to reset.
	 */
	private int mSortColumn = -1;
	private static int NORM_COLOR = 0xffffffff;
	private static int SORT_COLOR = 0xffd7d9d9;
	
	static {
		// The prefixes replace the sign: a streak of 3 prints "W3", -2 prints "L2" and 0 prints
		// "W0".
		STREAK_FORMAT.setNegativePrefix("L");
		STREAK_FORMAT.setPositivePrefix("W");		
	}

	public GroupCell(Context context) {
		super(context);
	}
	
	public GroupCell(Context context, AttributeSet attrs ) {
        super(context, attrs);
	}
	
	public void setSortColumn( int col ) {
		// Calling with the current column does nothing. Otherwise the old cell is set back to
		// NORM_COLOR before the new one is shaded. For example, calling 2 and then 4 turns the
		// longest-streak cell white and the percentage cell gray. A value outside 0 to 4 only
		// clears the old shading.
		if( mSortColumn!=col ) {
			switch( mSortColumn ) {
			case 0:  findViewById(R.id.group_item_entry).setBackgroundColor(NORM_COLOR); break;
    		case 1:  findViewById(R.id.group_item_curr).setBackgroundColor(NORM_COLOR); break;
    		case 2:  findViewById(R.id.group_item_long).setBackgroundColor(NORM_COLOR); break;
    		case 3:  findViewById(R.id.group_item_month).setBackgroundColor(NORM_COLOR); break;
    		case 4:  findViewById(R.id.group_item_pct).setBackgroundColor(NORM_COLOR); break;			
			}
			
			mSortColumn = col;
			
			switch( mSortColumn ) {
			case 0:  findViewById(R.id.group_item_entry).setBackgroundColor(SORT_COLOR); break;
    		case 1:  findViewById(R.id.group_item_curr).setBackgroundColor(SORT_COLOR); break;
    		case 2:  findViewById(R.id.group_item_long).setBackgroundColor(SORT_COLOR); break;
    		case 3:  findViewById(R.id.group_item_month).setBackgroundColor(SORT_COLOR); break;
    		case 4:  findViewById(R.id.group_item_pct).setBackgroundColor(SORT_COLOR); break;			
			}
		}
	}
	
	public void setGroupMember( GroupEntry member ) {
		mMember = member;
	}
	
	public void update( boolean bold ) {
		// With no member set, the row keeps whatever text it showed before.
		if( mMember != null ) {			
			TextView tv = (TextView)findViewById(R.id.group_item_entry);
			tv.setText( mMember.getName()  );
			if( bold )
				tv.setTypeface( Typeface.DEFAULT_BOLD );
			else
				tv.setTypeface( Typeface.DEFAULT );
			
			Drawable star = null;
			// The checks run from highest to lowest threshold: 20 or more gives gold, 15 to 19
			// silver, 10 to 14 blue and 5 to 9 red. Below 5 the drawable stays null, which clears
			// a star left from an earlier member.
			if( mMember.getLongestStreak() >= 20 ) {
				star = getContext().getResources().getDrawable(R.drawable.gold_star);
			}
			else if( mMember.getLongestStreak() >= 15 ) {
				star = getContext().getResources().getDrawable(R.drawable.silver_star);
			}
			else if( mMember.getLongestStreak() >= 10 ) {
				star = getContext().getResources().getDrawable(R.drawable.blue_star);
			}
			else if( mMember.getLongestStreak() >= 5 ) {
				star = getContext().getResources().getDrawable(R.drawable.red_star);
			}
			
			tv.setCompoundDrawablesWithIntrinsicBounds(star, null, null, null);
			
			tv = (TextView)findViewById(R.id.group_item_curr);
			tv.setText( STREAK_FORMAT.format(mMember.getCurrentStreak())  );
			
			tv = (TextView)findViewById(R.id.group_item_long);
			tv.setText( Integer.toString(mMember.getLongestStreak())  );
			
			tv = (TextView)findViewById(R.id.group_item_month);
			tv.setText( Integer.toString( mMember.getWinsThisMonth() )  );
			
			tv = (TextView)findViewById(R.id.group_item_pct);
			tv.setText( PERCENT_FORMAT.format(mMember.getWinningPercentage()) );
			
			tv = (TextView)findViewById(R.id.current_pick);
			tv.setText( mMember.getSelectionText() );			
		}
	}

}
