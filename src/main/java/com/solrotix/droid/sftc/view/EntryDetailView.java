/*
 * A dimmed overlay that shows one entry's details on two tabs, stats and pick history, each filled
 * by its own background task. show attaches the view full-screen to a parent, fills the name
 * labels and starts the load for the checked tab. A LoadingState per tab lets refresh start only
 * one load at a time and lets a finished tab be shown again without reloading. The two delegate
 * classes hide the shared loading view and show either the tab or the shared error view. If the
 * user switched tabs during a load, the delegate starts the other tab's load.
 */
package com.solrotix.droid.sftc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrotix.droid.sftc.app.Program;
import com.solrotix.droid.sftc.control.LoadEntryStatsTask;
import com.solrotix.droid.sftc.control.LoadPickHistoryTask;
import com.solrotix.droid.sftc.control.LoadingState;
import com.solrotix.droid.sftc.data.Entry;
import com.solrotix.streakforcash.R;

public class EntryDetailView extends RelativeLayout {
	/**
	 * This field is null until the tab's first load; refresh treats null like any state other than
	 * InProgress.
	 */
	private LoadingState mHistoryLoadingState;
	private LoadingState mStatsLoadingState;
	private MyEntryHistoryView mHistoryView;
	private MyEntryStatsView mStatsView;
	private RadioGroup mCategorySegment;
	private Entry mEntry;
	private ViewGroup mViewParent;	

	public EntryDetailView( Context con, AttributeSet attrs ) {
		super( con, attrs );
		
		LayoutInflater inflater = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.entry_detail_view, this);
		
		// The alpha byte 0xD9 is 217 of 255, so the black is about 85% opaque.
		setBackgroundColor( 0xD9000000 );
		
		mCategorySegment = (RadioGroup)findViewById(R.id.category_segment);
		mCategorySegment.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( RadioGroup group, int checked ) {
				// Switching tabs hides the other list and the other tab's error. A tab that already
				// loaded is shown from the earlier result; otherwise a load starts.
				findViewById(R.id.error_view).setVisibility(INVISIBLE);
				if( checked == R.id.stats_button ) {
					mHistoryView.setVisibility(INVISIBLE);
					if( mStatsLoadingState == LoadingState.Complete ) {
						mStatsView.setVisibility(VISIBLE);
					}
					else {
						refresh();
					}
				}
				else {
					mStatsView.setVisibility(INVISIBLE);
					if( mHistoryLoadingState == LoadingState.Complete ) {
						mHistoryView.setVisibility(VISIBLE);
					}
					else {
						refresh();
					}
				}				
			}
		});
		
		findViewById(R.id.reload_button).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v ) {
				refresh();
			}
		});
		
		mStatsView = (MyEntryStatsView)findViewById(R.id.my_entry_stats_view);
		mStatsView.findViewById(R.id.ad_spacer_view).setVisibility(View.GONE);
		
		mHistoryView = (MyEntryHistoryView)findViewById(R.id.my_entry_history_view);
		mHistoryView.findViewById(R.id.ad_spacer_view).setVisibility(View.GONE);
	}
	
	/**
	 * Must run before refresh, because refresh reads mEntry. addView throws if this view already
	 * has a parent, so each display needs the view to be detached first.
	 */
	public void show(ViewGroup viewParent, Entry en) {
		mViewParent = viewParent;
		mEntry = en;
		
		TextView tv = (TextView)findViewById(R.id.team_name_label);
		tv.setText(mEntry.getName());
		
		tv= (TextView)findViewById(R.id.team_owner_label);
		tv.setText(mEntry.getUsername());
		
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mViewParent.addView(this, p);
		
		refresh();
		
		Program.getInstance().trackPage("detail");
	}
	
	public void refresh() {
		// Nothing happens while either tab is loading, so a tab switch made during a load is
		// dropped here and picked up by the finishing delegate.
		if( mStatsLoadingState != LoadingState.InProgress && mHistoryLoadingState != LoadingState.InProgress ) {
			this.findViewById(R.id.error_view).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
			
			if( mCategorySegment.getCheckedRadioButtonId() == R.id.stats_button ) {
				mStatsLoadingState = LoadingState.InProgress;
		
				// The task loads data for the entry ID taken from the entry passed to show.
				LoadEntryStatsTask task = new LoadEntryStatsTask(null, mEntry.getEntryId());
				task.execute(new LoadEntryStatsTask.Delegate[] { new LoadEntryStatsTaskDelegate() } );
			}
			else if( mCategorySegment.getCheckedRadioButtonId() == R.id.history_button ) {
				mHistoryLoadingState = LoadingState.InProgress;
				
				LoadPickHistoryTask task = new LoadPickHistoryTask( null, mEntry.getEntryId(), null, null );
				task.execute( new LoadPickHistoryTask.Delegate[] { new LoadPickHistoryTaskDelegate() } );
			}
		}
	}

	class LoadEntryStatsTaskDelegate implements LoadEntryStatsTask.Delegate {
		@Override
		public void loadEntryStatsSuccess( LoadEntryStatsTask task ) {
			mStatsLoadingState = LoadingState.Complete;
			
			findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);

			TextView tv = (TextView)findViewById(R.id.team_owner_label);
			Entry entry = task.getEntry();
			StringBuffer nameOwnerStr = new StringBuffer();
			if( entry.getUsername() != null ) nameOwnerStr.append(entry.getUsername());
			// A username "u1" and an owner "o1" give "u1 - o1". When only one of them is non-null,
			// it appears alone without the dash.
			if( entry.getUsername() != null && entry.getOwnerName() != null ) nameOwnerStr.append(" - ");
			if( entry.getOwnerName() != null ) nameOwnerStr.append(entry.getOwnerName());
			tv.setText(nameOwnerStr.toString());
			
			// The history tab may have been chosen while this loaded: its dropped refresh runs now.
			if( mCategorySegment.getCheckedRadioButtonId() == R.id.stats_button ) mStatsView.setVisibility(View.VISIBLE);
			else if( mHistoryLoadingState != LoadingState.Complete ) refresh();
			// The stats view is updated even when its tab is hidden, so switching back to it later
			// shows this data.
			mStatsView.update(task);
		}
		
		@Override
		public void loadEntryStatsFailure( LoadEntryStatsTask task ) {
			// CannotLoad is not Complete, so choosing the tab again or pressing reload retries the
			// load.
			mStatsLoadingState = LoadingState.CannotLoad;
			
			findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
			findViewById(R.id.error_view).setVisibility(View.VISIBLE);
		}
	}
	
	class LoadPickHistoryTaskDelegate implements LoadPickHistoryTask.Delegate {		
		@Override
		public void loadPickHistorySuccess( LoadPickHistoryTask task ) {
			mHistoryLoadingState = LoadingState.Complete;
			
			findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
			// The stats tab may have been chosen while this loaded: its dropped refresh runs now.
			if( mCategorySegment.getCheckedRadioButtonId() == R.id.history_button ) mHistoryView.setVisibility(View.VISIBLE);
			else if( mStatsLoadingState != LoadingState.Complete ) refresh();
			mHistoryView.update(task, false);
		}
		
		@Override
		public void loadPickHistoryFailure( LoadPickHistoryTask task ) {
			// As with stats, this state lets the tab selection or the reload button start a new
			// attempt.
			mHistoryLoadingState = LoadingState.CannotLoad;
			
			findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
			findViewById(R.id.error_view).setVisibility(View.VISIBLE);
		}
	}
}
