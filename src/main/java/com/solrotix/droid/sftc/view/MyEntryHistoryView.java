/*
 * Shows one entry's pick history as rows of date, sport, picked side and result, with an optional
 * "most recent pick" cell above them. update() rebuilds everything from a finished
 * LoadPickHistoryTask and keeps its SWID, entry id and past-row count. The "view more" row uses
 * those stored values to start a paging task, and LoadPickHistoryTaskDelegate appends that task's
 * rows to the same list. mLoadMoreTask is the handoff between these steps: update() cancels and
 * clears it, and callbacks from any task other than the current one do nothing. mLastRefreshTick
 * records when the list was last rebuilt, and is 0 after clear().
 */
package com.solrotix.droid.sftc.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrotix.droid.sftc.app.Program;
import com.solrotix.droid.sftc.app.WebViewActivity;
import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.LoadPickHistoryTask;
import com.solrotix.droid.sftc.data.Matchup;
import com.solrotix.streakforcash.R;

import java.text.SimpleDateFormat;

public class MyEntryHistoryView extends LinearLayout {
	/**
	 * Formats a start date as two-digit month and day, so a game on March 7 shows as "03/07".
	 */
	static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd");

	/**
	 * The paging request in flight, or null when none is running; while it is non-null, further
	 * "view more" taps are ignored.
	 */
	private LoadPickHistoryTask mLoadMoreTask = null;
	/**
	 * Number of past-selection rows currently in the list, used both as the start index of the
	 * next page and to decide whether the "view more" row is shown.
	 */
	private int mPastSelectionCount;
    /**
     * SystemClock.elapsedRealtime() value from the last update(), or 0 after clear().
     */
    private long mLastRefreshTick;
	/** The SWID and entry id of the task the list was last updated with. */
	private String mSwid;
	/**
	 * Together with mSwid, these are passed unchanged to each paging task, so "view more" always
	 * asks for more history of the entry last shown.
	 */
	private Integer mEntryId;
	
	public MyEntryHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.my_entry_history_view, this);
		
		// Starts loading the next page of past selections and shows the spinner until the delegate
		// gets a success or failure callback.
		findViewById(R.id.view_more_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLoadMoreTask == null) {
					findViewById(R.id.view_more_progress).setVisibility(View.VISIBLE);
					
					// Request the next page of 40 past selections of the entry the list was
					// loaded for
					mLoadMoreTask = new LoadPickHistoryTask(mSwid, mEntryId,
							mPastSelectionCount, mPastSelectionCount + 39);
					// The range is inclusive of both ends, so with 40 rows shown this asks for
					// indices 40 through 79.
					mLoadMoreTask.execute(new LoadPickHistoryTaskDelegate());
				}
			}
		});
	}
	
	public void clear() {
        LinearLayout table = (LinearLayout)this.findViewById(R.id.previous_list);
		table.removeAllViews();
		// Resetting the tick to 0 lets callers that compare it with the current time see that the
		// view holds no data.
		mLastRefreshTick = 0;
	}
    
	public long getLastRefreshTick() {
		return mLastRefreshTick;
	}
	
	/**
	 * Rebuilds the view from the task's data. The most recent cell changes only when
	 * showMostRecent is true; the list is always cleared and then refilled with current-streak
	 * rows followed by past rows.
	 */
	public void update(LoadPickHistoryTask task, boolean showMostRecent) {
		// Any paging task started for the previous data is cancelled and forgotten, so its late
		// callback fails the identity check in the delegate and cannot append rows from an older
		// list.
		if (mLoadMoreTask != null) {
			mLoadMoreTask.cancel(true);
			mLoadMoreTask = null;
			findViewById(R.id.view_more_progress).setVisibility(View.INVISIBLE);
		}
		mSwid = task.getSWID();
		mEntryId = task.getEntryId();
		
		// Update the Most Recent Pick
		if (showMostRecent) 
		{
			// An active (pending) selection takes priority; without one, the first current-streak
			// selection is treated as the most recent pick.
			Matchup current = task.getActiveSelection();
			if (current == null && task.getCurrentStreakSelections() != null && task.getCurrentStreakSelections().size() > 0) {
				// Grab the first one (most recent pick)
				current = task.getCurrentStreakSelections().get(0);
			}
			
			// The label and cell are hidden together when there is no pick to show.
			TextView tv = (TextView)findViewById(R.id.most_recent_label);
			tv.setVisibility((current == null) ? View.GONE : View.VISIBLE);
			
			MatchupCell m = (MatchupCell)findViewById(R.id.most_recent_cell);
			m.setVisibility((current == null) ? View.GONE : View.VISIBLE);			
			if (current != null)
			{
				// Each button gets a new listener bound to this matchup, replacing any listener
				// set by an earlier update.
				m.findViewById(R.id.matchup_alert).setOnClickListener(new MatchupAlertClickListener(current));
				m.findViewById(R.id.matchup_discuss).setOnClickListener(new MatchupDiscussClickListener(current));
				m.findViewById(R.id.matchup_progress).setOnClickListener(new MatchupProgressClickListener(current));
				
				m.update(current, null, false);
			}
		}
		
        // Clear the current data
        LinearLayout table = (LinearLayout)this.findViewById(R.id.previous_list);
		table.removeAllViews();
		
		TextView tv;
        TextView tv_sport;
        TextView tv_pick;
        TextView tv_result;
		
        LayoutInflater vi = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Display Active Selections
        if (task.getCurrentStreakSelections() != null) {
        	// Current-streak rows have their result chosen from the explicit selection status
        	// first, and from isCorrect()/isIncorrect() only when the status is none of WON, LOSS,
        	// CONCEDE or PUSH.
        	for (int i = 0; i < task.getCurrentStreakSelections().size(); i ++) {
        		Matchup matchup = task.getCurrentStreakSelections().get(i);

	            View v = vi.inflate(R.layout.pick_history_cell, null);
	            
	            tv = (TextView)v.findViewById(R.id.previous_date);
	            // When the start date is null, the date cell keeps the text from the inflated
	            // layout; if an exception is thrown, it is set to empty.
	            try {
	            	if( matchup.getStartDate() != null) {
	            		tv.setText(DATE_FORMAT.format(matchup.getStartDate()));
	            	}
	            } catch(NullPointerException e) {
	            	tv.setText("");
	            }
	            
	            tv_sport = (TextView)v.findViewById(R.id.previous_sport);
	            tv_sport.setText(matchup.getOpponent1().getSport());
	            
	            tv_pick = (TextView)v.findViewById(R.id.previous_pick);
	            // The picked team is opponent 1 if it is flagged as picked, and otherwise opponent
	            // 2.
	            if (matchup.getOpponent1().isPicked()) {
	            	tv_pick.setText(matchup.getOpponent1().getShortName());
	            } else {
	            	tv_pick.setText(matchup.getOpponent2().getShortName());
	            }
	
	            tv_result = (TextView)v.findViewById(R.id.previous_result);
	            if (matchup.getSelectionStatus() == Matchup.SelectionStatus.WON) {
	            	tv_result.setText("Win");
	            	// Colours are opaque ARGB values: dark green for a win, red for a loss or
	            	// forfeit, and black for a push.
	            	tv_result.setTextColor(0xff00430d);
	            } else if (matchup.getSelectionStatus() == Matchup.SelectionStatus.LOSS) {
	            	tv_result.setText("Loss");
	            	tv_result.setTextColor(0xffff0000);
	            } else if (matchup.getSelectionStatus() == Matchup.SelectionStatus.CONCEDE) {
	            	tv_result.setText("Forfeit");
	            	tv_result.setTextColor(0xffff0000);
	            } else if (matchup.getSelectionStatus() == Matchup.SelectionStatus.PUSH) {
	            	tv_result.setText("Push");
	            	tv_result.setTextColor(0xff000000);
	            } else if (matchup.isCorrect()) {
	            	tv_result.setText("Win");
	            	tv_result.setTextColor(0xff00430d);
	            } else if (matchup.isIncorrect()) {
	            	tv_result.setText("Loss");
	            	tv_result.setTextColor(0xffff0000);
	            } else {
	            	tv_result.setText("Push");
	            	tv_result.setTextColor(0xff000000);
	            }
	            
        		table.addView(v);
        	}
        }
        
        // Display History
        if (task.getPastStreakSelections() != null) {
	        // Past rows are labelled from isCorrect()/isIncorrect(); the status matters only to
	        // tell a forfeit from a loss. Anything that is neither correct nor incorrect shows as
	        // "Push".
	        for (int i = 0; i < task.getPastStreakSelections().size(); i ++) {
	            View v = vi.inflate(R.layout.pick_history_cell, null);
	
	            Matchup matchup = task.getPastStreakSelections().get(i);	            
	            
	            tv = (TextView)v.findViewById(R.id.previous_date);
	            tv.setText(DATE_FORMAT.format(matchup.getStartDate()));
	            
	            tv_sport = (TextView)v.findViewById(R.id.previous_sport);
	            tv_sport.setText(matchup.getOpponent1().getSport());
	            
	            tv_pick = (TextView)v.findViewById(R.id.previous_pick);
	            if (matchup.getOpponent1().isPicked()) {
	            	tv_pick.setText(matchup.getOpponent1().getShortName());
	            } else {
	            	tv_pick.setText(matchup.getOpponent2().getShortName());
	            }
	            
	            tv_result = (TextView)v.findViewById(R.id.previous_result);
	            if (matchup.isCorrect()) {
	            	tv_result.setText("Win");
	            	tv_result.setTextColor(0xff00430d);
	            } else if (matchup.isIncorrect()) {
	            	if (Matchup.SelectionStatus.CONCEDE.equals(matchup.getSelectionStatus())) {
	            		tv_result.setText("Forfeit");
	            	} else {
	            		tv_result.setText("Loss");
	            	}
	            	tv_result.setTextColor(0xffff0000);
	            } else {
	            	tv_result.setText("Push");
	            	tv_result.setTextColor(0xff000000);
	            }
	            
	            table.addView(v);
	        }
	        
	        // This count is reset only when past selections are present; if they are null, the
	        // count and the "view more" row keep their previous state.
	        mPastSelectionCount = task.getPastStreakSelections().size();
	        // A full page means more selections may be available
	        findViewById(R.id.view_more_row).setVisibility((mPastSelectionCount > 0 && (mPastSelectionCount % 40 == 0)) ? View.VISIBLE : View.GONE);
        }
        
        this.requestLayout();
        
        // The tick is set only after the rebuild has finished, so it reflects when the data was
        // last shown.
        mLastRefreshTick = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Opens the matchup's mobile page in WebViewActivity; the tap does nothing when the matchup
	 * has no mobile URL.
	 */
	class MatchupProgressClickListener implements View.OnClickListener {
		private Matchup mMatchup;
		
		public MatchupProgressClickListener(Matchup m) {
			mMatchup = m;
		}
		
		@Override
		public void onClick(View v) {
			if (mMatchup.getMobileURL() != null) {
				Intent intent = new Intent();
				intent.setClass(getContext(), WebViewActivity.class);
				intent.putExtra("url", mMatchup.getMobileURL().toString());
                intent.putExtra("title", "Example Mobile Web");
                getContext().startActivity(intent);
			}
		}
	}
	
	/**
	 * Opens the matchup's discussion page in WebViewActivity, keyed by matchup id.
	 */
	class MatchupDiscussClickListener implements View.OnClickListener {
		private Matchup mMatchup;
		
		public MatchupDiscussClickListener(Matchup m) {
			mMatchup = m;
		}
		
		@Override
		public void onClick(View v) {
			Controller c = Program.getInstance().getController();
			
			Intent intent = new Intent();
			intent.setClass(getContext(), WebViewActivity.class);
			// Posting is allowed in the page only when the controller currently has a SWID.
			intent.putExtra("url",
					"http://sports.example/en/conversationModule?width=300&uniqueID=streak_matchup" + mMatchup.getMatchupId()
					+ "&canPost=" + ((c.getSWID() != null) ? "true" : "false"));
			intent.putExtra("title", "Example Mobile Web");
			
            getContext().startActivity(intent);
		}
	}

	/**
	 * Shows the matchup's status alert text in a dialog whose single OK button dismisses it.
	 */
	class MatchupAlertClickListener implements View.OnClickListener {
		private Matchup mMatchup;
		
		public MatchupAlertClickListener(Matchup m) {
			mMatchup = m;
		}
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle("Status Update");
			builder.setMessage(mMatchup.getStatusAlert());
			builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		}
	}
	
	/**
	 * Receives results of "view more" paging tasks and appends them below the rows already in the
	 * list.
	 */
	class LoadPickHistoryTaskDelegate implements LoadPickHistoryTask.Delegate {
		@Override
		public void loadPickHistorySuccess(LoadPickHistoryTask task) {
			// A task that was cancelled or replaced by update() no longer matches, so its result
			// is dropped.
			if (mLoadMoreTask == task) {
				mLoadMoreTask = null;
		        TextView tv;
		        TextView tv_sport;
		        TextView tv_pick;
		        TextView tv_result;

		        LinearLayout table = (LinearLayout)MyEntryHistoryView.this.findViewById(R.id.previous_list);
		        LayoutInflater vi = (LayoutInflater)MyEntryHistoryView.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        
		        // Rows are built the same way as the past rows in update(), so appended pages look
		        // the same as the first page.
		        for (Matchup matchup : task.getPastStreakSelections()) {
		            View v = vi.inflate(R.layout.pick_history_cell, null);
		            
		            tv = (TextView)v.findViewById(R.id.previous_date);
		            tv.setText(DATE_FORMAT.format(matchup.getStartDate()));
		            
		            tv_sport = (TextView)v.findViewById(R.id.previous_sport);
		            tv_sport.setText(matchup.getOpponent1().getSport());
		            
		            tv_pick = (TextView)v.findViewById(R.id.previous_pick);
		            if (matchup.getOpponent1().isPicked()) {
		            	tv_pick.setText(matchup.getOpponent1().getShortName());
		            } else {
		            	tv_pick.setText(matchup.getOpponent2().getShortName());
		            }
		            
		            tv_result = (TextView)v.findViewById(R.id.previous_result);
		            if (matchup.isCorrect()) {
		            	tv_result.setText("Win");
		            	tv_result.setTextColor(0xff00430d);
		            } else if (matchup.isIncorrect()) {
		            	if (Matchup.SelectionStatus.CONCEDE.equals(matchup.getSelectionStatus())) {
		            		tv_result.setText("Forfeit");
		            	} else {
		            		tv_result.setText("Loss");
		            	}
		            	tv_result.setTextColor(0xffff0000);
		            } else {
		            	tv_result.setText("Push");
		            	tv_result.setTextColor(0xff000000);
		            }
		            
		            table.addView(v);
		        }
		        
		        // The count grows by the page size. For example, 40 + 40 = 80 keeps "view more"
		        // visible, and 40 + 12 = 52 hides it.
		        mPastSelectionCount += task.getPastStreakSelections().size();
		        
				MyEntryHistoryView.this.findViewById(R.id.view_more_progress).setVisibility(View.INVISIBLE);
				MyEntryHistoryView.this.findViewById(R.id.view_more_row).setVisibility((mPastSelectionCount > 0 && (mPastSelectionCount % 40 == 0)) ? View.VISIBLE : View.GONE);
		        
		        MyEntryHistoryView.this.requestLayout();
			}
		}

		@Override
		public void loadPickHistoryFailure(LoadPickHistoryTask task) {
			// On failure only the spinner is hidden; the "view more" row stays, so the user can
			// tap it again to retry.
			if (mLoadMoreTask == task) {
				mLoadMoreTask = null;
				MyEntryHistoryView.this.findViewById(R.id.view_more_progress).setVisibility(View.INVISIBLE);
			}
		}
	}
}
