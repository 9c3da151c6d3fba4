/*
 * Shows an entry's statistics from a finished LoadEntryStatsTask: all-time totals, overall record,
 * monthly wins, winning and losing streak counts, and a per-category winning percentage list.
 * update() first calls clear(), then fills the fixed text views and rebuilds the category list. It
 * also sizes the current-streak and longest-streak bars against the leader's top streak.
 * mLastRefreshTick records when update() last ran and is 0 after clear().
 */
package com.solrotix.droid.sftc.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrotix.droid.sftc.control.LoadEntryStatsTask;
import com.solrotix.droid.sftc.data.PickCategory;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.streakforcash.R;

import java.text.DecimalFormat;
import java.util.Map;

public class MyEntryStatsView extends LinearLayout {
	/**
	 * Always three decimals, with no digit required before the point, so 0.625 shows as ".625" and
	 * 1.0 as "1.000".
	 */
	static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("#.000");
	
	/**
	 * Smallest streak bar width in density-independent pixels; it is converted to pixels in
	 * update().
	 */
	private static final float MIN_METER_WIDTH = 25;
	
	private long mLastRefreshTick;
	
	public MyEntryStatsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.my_entry_stats_view, this);		
	}
	
	public long getLastRefreshTick() {
		return mLastRefreshTick;
	}
	
	/**
	 * Empties only the category list and resets the tick; the fixed stat fields keep their text
	 * until the next update() sets them.
	 */
	public void clear() {
		LinearLayout table = (LinearLayout)this.findViewById(R.id.winning_pct_list);
		table.removeAllViews();
		mLastRefreshTick = 0;
	}
	
	/**
	 * Fills the view from the task's data when the task has an entry. With no entry, only clear()
	 * runs and the tick is set.
	 */
	public void update(LoadEntryStatsTask task) {
		clear();
		
		final UserEntry entry = task.getEntry();
		if (entry != null) {
			TextView tv_all_time_wins = (TextView)this.findViewById(R.id.all_time_wins);
			tv_all_time_wins.setText(Integer.toString(task.getAllTimeWins()));
			
			TextView tv_all_time_losses = (TextView)this.findViewById(R.id.all_time_losses);
			tv_all_time_losses.setText(Integer.toString(task.getAllTimeLosses()));
			
			TextView tv_all_time_longest_wins = (TextView)this.findViewById(R.id.all_time_longest_wins);
			tv_all_time_longest_wins.setText(Integer.toString(task.getAllTimeLongestWinningStreak()));
			
			TextView tv_all_time_longest_losses = (TextView)this.findViewById(R.id.all_time_longest_losses);
			tv_all_time_longest_losses.setText(Integer.toString(task.getAllTimeLongestLosingStreak()));
			
			TextView tv_all_time_percent = (TextView)this.findViewById(R.id.all_time_percent);
			tv_all_time_percent.setText(PERCENT_FORMAT.format(task.getAllTimeWinningPercentage()));
			
			// Overall performance
			TextView tv = (TextView)this.findViewById(R.id.overall_stat);
			// Shows wins - losses - pushes followed by the percentage, for example "12 - 8 - 1
			// (.600)".
			tv.setText(entry.getTotalWins() + " - " + entry.getTotalLosses() + " - " + entry.getTotalPushes() + " (" + 
					PERCENT_FORMAT.format(entry.getWinningPercentage()) + ")");
			
			// Wins this month
			tv = (TextView)this.findViewById(R.id.wins_stat);
			tv.setText(Integer.toString(entry.getWinsThisMonth()));

			// Monthly leader
			tv = (TextView)this.findViewById(R.id.leader_stat_monthly);
			tv.setText(Integer.toString(task.getLeaderMonthlyWins()));
			
			// Current Streak Value
			tv = (TextView)this.findViewById(R.id.current_stat);
			// A positive streak is drawn as a yellow bar; a zero streak shows "0" with no
			// background and keeps its previous width.
			if (entry.getCurrentStreak() > 0) {
				tv.setText(Integer.toString(entry.getCurrentStreak()));
				tv.setBackgroundResource(R.drawable.som_yellowbar);
				
				Rect containerSize = new Rect();
				// Only the container's right edge is used as its width, so the bar length is a
				// fraction of the container's drawn width.
				this.findViewById(R.id.current_stat_container).getDrawingRect(containerSize);
				
				// Bar width is the streak divided by the leader's top streak, times the container
				// width. For example, 5 / 20 * 400 px = 100 px.
				float width = (float)entry.getCurrentStreak()/(float)task.getLeaderLongestStreakTop() * (float)containerSize.right;
				
				float density = this.getResources().getDisplayMetrics().density;
				// The minimum is converted from dp to pixels, with 0.5 added so the later int cast
				// rounds. At density 2 this is 50.5, so a computed 20 px bar is widened to 50 px.
				float minMeterWidth = MIN_METER_WIDTH * density + 0.5f;
				if (width < minMeterWidth) {
					width = minMeterWidth;
				}
				
				ViewGroup.LayoutParams params = tv.getLayoutParams();
				params.width = (int)width;
				tv.setLayoutParams(params);
			} else {
				tv.setBackgroundDrawable(null);
				tv.setText("0");				
			}
			
			// Longest Streak Value
			tv = (TextView)this.findViewById(R.id.longest_stat);
			if (entry.getLongestStreak() > 0) {
				tv.setText(Integer.toString(entry.getLongestStreak()));
				tv.setBackgroundResource(R.drawable.som_yellowbar);
				
				Rect containerSize = new Rect();
				this.findViewById(R.id.longest_stat_container).getDrawingRect(containerSize);
				
				// Same scaling as the current-streak bar, using the longest streak and the
				// longest-streak container.
				float width = (float)entry.getLongestStreak()/(float)task.getLeaderLongestStreakTop() * (float)containerSize.right;
				
				float density = this.getResources().getDisplayMetrics().density;
				float minMeterWidth = MIN_METER_WIDTH * density + 0.5f;
				if (width < minMeterWidth) {
					width = minMeterWidth;
				}

				ViewGroup.LayoutParams params = tv.getLayoutParams();
				params.width = (int)width;				
				tv.setLayoutParams(params);
			} else {
				tv.setBackgroundDrawable(null);
				tv.setText("0");
			}
			
			tv = (TextView)this.findViewById(R.id.leader_stat_title);
			// With several streak finalists the title includes their count; with one or none it
			// reads "Leader".
			if (task.getNumStreakFinalists() <= 1)
				tv.setText("Leader");
			else
				tv.setText("Streak" + task.getNumStreakFinalists());
			
			// Leader longest streak (either # or range in case of multiple finalists)
			tv = (TextView)this.findViewById(R.id.leader_stat);
			// A single leader gets a blue bar with the top streak; with several finalists the
			// value is shown as a plain bottom-top range such as "18-22".
			if (task.getNumStreakFinalists() <= 1) {
				tv.setBackgroundResource(R.drawable.som_bluebar);
				tv.setText(Integer.toString(task.getLeaderLongestStreakTop()));
			} else {
				tv.setBackgroundDrawable(null);
				tv.setText(task.getLeaderLongestStreakBottom() + "-" + task.getLeaderLongestStreakTop());
			}
			
			// Each bucket key such as "1+" or "10+" fills its own view. A key that is missing
			// leaves that view with whatever text it already had.
			Map<String, Integer> map = task.getWinningStreaks();
			if (map != null) {
				TextView tv1;
				Integer value;
				value = map.get("1+");
				if (value != null) {
					tv1 = (TextView)this.findViewById(R.id.winning_streak_1);
					tv1.setText(value.toString());
				}
				
				value = map.get("3+");
				if (value != null) {
					tv1 = (TextView)this.findViewById(R.id.winning_streak_3);
					tv1.setText(value.toString());
				}
				
				value = map.get("5+");
				if (value != null) {
					tv1 = (TextView)this.findViewById(R.id.winning_streak_5);
					tv1.setText(value.toString());
				}
				
				value = map.get("10+");
				if (value != null) {
					tv1 = (TextView)this.findViewById(R.id.winning_streak_10);
					tv1.setText(value.toString());
				}
				
				value = map.get("15+");
				if (value != null) {
					tv1 = (TextView)this.findViewById(R.id.winning_streak_15);
					tv1.setText(value.toString());
				}
				
				value = map.get("20+");
				if (value != null) {
					tv1 = (TextView)this.findViewById(R.id.winning_streak_20);
					tv1.setText(value.toString());
				}
			}
			
			// Losing-streak buckets use the same keys and rules as the winning-streak buckets
			// above.
			map = task.getLosingStreaks();
			if (map != null) {
				TextView tv1;
				Integer value;
				value = map.get("1+");
				if (value != null) {
					tv1 = (TextView)this.findViewById(R.id.losing_streak_1);
					tv1.setText(value.toString());
				}
				
				value = map.get("3+");
				if (value != null) {
					tv1 = (TextView)this.findViewById(R.id.losing_streak_3);
					tv1.setText(value.toString());
				}
				
				value = map.get("5+");
				if (value != null) {
					tv1 = (TextView)this.findViewById(R.id.losing_streak_5);
					tv1.setText(value.toString());
				}
				
				value = map.get("10+");
				if (value != null) {
					tv1 = (TextView)this.findViewById(R.id.losing_streak_10);
					tv1.setText(value.toString());
				}
				
				value = map.get("15+");
				if (value != null) {
					tv1 = (TextView)this.findViewById(R.id.losing_streak_15);
					tv1.setText(value.toString());
				}
				
				value = map.get("20+");
				if (value != null) {
					tv1 = (TextView)this.findViewById(R.id.losing_streak_20);
					tv1.setText(value.toString());
				}
			}
	        
	        LinearLayout table = (LinearLayout)this.findViewById(R.id.winning_pct_list);
	        
	        LayoutInflater vi = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        TextView tv_pct_sport;
	        TextView tv_pct_record;
	        TextView tv_pct_winning;
	        
	        // The category list was emptied by clear() at the start of update(), so one row is
	        // added per category without duplicates.
	        for (PickCategory cat : task.getPickCategories()) {
	            View v = vi.inflate(R.layout.winning_pct_item, null);
	            
	            tv_pct_sport = (TextView)v.findViewById(R.id.pct_sport);
	            tv_pct_sport.setText(cat.getAbbrev());
	            
	            tv_pct_record = (TextView)v.findViewById(R.id.pct_record);
	            tv_pct_record.setText(cat.getWins() + "-" + cat.getLosses() + "-" + cat.getPushes());
	                        
	            tv_pct_winning = (TextView)v.findViewById(R.id.pct_winning);
	            tv_pct_winning.setText(PERCENT_FORMAT.format(cat.getPercentage()));
	            
	            table.addView(v);
	        }
	        
	        this.requestLayout();
		}
		
		// The tick is set even when there was no entry, so it marks when update() last ran, not
		// when data was last shown.
		mLastRefreshTick = SystemClock.elapsedRealtime();
	}
}
