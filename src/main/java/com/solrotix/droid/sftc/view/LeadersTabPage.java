/*
 * Runs the leaderboard tab. A category spinner picks which board is shown, a radio group of column
 * buttons picks the sort within it, and each choice starts a LoadLeadersTask whose delegate fills
 * the LeadersAdapter list. mBackgroundTask acts as the loading lock: refresh starts a task only
 * while it is null, and a delegate callback acts only if its task is still the current one, so a
 * cancelled or replaced load can't overwrite the list. After a successful load the matching column
 * button is checked, and the adapter reads that button and the spinner position to lay out each
 * LeaderCell. A detail view for one entry can be opened over the list; it is closed by its own
 * button or when the tab is deactivated.
 */
package com.solrotix.droid.sftc.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrotix.droid.sftc.control.LoadLeadersTask;
import com.solrotix.droid.sftc.control.LoadLeadersTask.LeadersType;
import com.solrotix.droid.sftc.data.Entry;
import com.solrotix.droid.sftc.data.LeaderEntry;
import com.solrotix.droid.sftc.view.util.ColumnButton;
import com.solrotix.droid.sftc.view.util.HorizontalScrollViewEx;
import com.solrotix.streakforcash.R;

import java.util.List;

public class LeadersTabPage extends TabPageBase {

	/**
	 * Turns a column tap into a sorted load for the current category. It disables the button for
	 * the sort now in effect so it can't be chosen again, and it is ignored while a load is
	 * running.
	 */
	class ColumnCheckChangeListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (mBackgroundTask == null) {
				int categoryId = mCategorySegment.getSelectedItemPosition();
				LeadersType leaderType = null;
				ColumnButton b1 = (ColumnButton)findViewById(R.id.column_one_button);
				ColumnButton b2 = (ColumnButton)findViewById(R.id.column_two_button);
				ColumnButton b3 = (ColumnButton)findViewById(R.id.column_three_button);
				// Positions 1 and 2 each offer a single order, so the checked id is not consulted
				// there. In the other cases an unmatched id, such as -1 when nothing is checked,
				// leaves leaderType null and no load starts.
				switch (categoryId) {
					case 1:
						leaderType = LeadersType.MonthWinsLeaders;
						b1.setEnabled(false);
						b2.setEnabled(false);
						b3.setEnabled(false);
						break;
					case 2:
						leaderType = LeadersType.StuntLeaders;
						b1.setEnabled(false);
						b2.setEnabled(false);
						b3.setEnabled(false);
						break;
					case 3:
						switch (checkedId) {
							case R.id.column_one_button:
								leaderType = LeadersType.LifetimeStreakLeaders;
								b1.setEnabled(false);
								b2.setEnabled(true);
								b3.setEnabled(true);
								break;
							case R.id.column_two_button:
								leaderType = LeadersType.LifetimeWinLeaders;
								b1.setEnabled(true);
								b2.setEnabled(false);
								b3.setEnabled(true);
								break;
							case R.id.column_three_button:
								leaderType = LeadersType.LifetimeLossesLeaders;
								b1.setEnabled(true);
								b2.setEnabled(true);
								b3.setEnabled(false);
								break;
						}
						break;
					default:
						// Column three never sorts in this category, so it stays disabled in both
						// branches.
						switch (checkedId) {
							case R.id.column_one_button:
								leaderType = LeadersType.CurrentLeaders;
								b1.setEnabled(false);
								b2.setEnabled(true);
								b3.setEnabled(false);
								break;
							case R.id.column_two_button:
								leaderType = LeadersType.LongestLeaders;
								b1.setEnabled(true);
								b2.setEnabled(false);
								b3.setEnabled(false);
								break;
						}
						break;
				}
				if (leaderType != null) {
					findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
					refresh(leaderType);
				}
			}
		}
	}

	private RadioGroup mColumnSegment;
	private Spinner mCategorySegment;
	private ImageView mScrollFadeImage;
	
	private ColumnCheckChangeListener mColumnListener = new ColumnCheckChangeListener();
	
	private LeadersAdapter mListAdapter;
	private View mFooterView;
	/**
	 * Time of the last successful load on the elapsedRealtime clock, in milliseconds. It is set to
	 * 0 after a failure so that checkRefresh reloads.
	 */
	private long mLastRefreshTick = 0;
	/**
	 * The load in progress, or null when no load is running.
	 */
	private AsyncTask<?, ?, ?> mBackgroundTask;
	/**
	 * The open detail view, or null; at most one is shown at a time.
	 */
	private EntryDetailView mDetailView = null;

	class LoadLeadersTaskDelegate implements LoadLeadersTask.Delegate {

		/**
		 * Ignores results from a task that is no longer current, such as one cancelled when the
		 * category changed.
		 */
		public void loadLeadersSuccess(LoadLeadersTask task) {
			if (mBackgroundTask == task) {
				
				// The listener is detached while the button matching the loaded order is checked,
				// so this programmatic check is not taken as a user tap that starts another load.
				mColumnSegment.setOnCheckedChangeListener(null);
				switch (mCategorySegment.getSelectedItemPosition()) {
					case 0:
						// For category 0, a LongestLeaders result checks column two and any other
						// result checks column one.
						if (LeadersType.LongestLeaders.equals(task.getLeadersType())) {
							mColumnSegment.check(R.id.column_two_button);
						}
						else {
							mColumnSegment.check(R.id.column_one_button);
						}
						break;
					case 3:
						if (LeadersType.LifetimeStreakLeaders.equals(task.getLeadersType())) {
							mColumnSegment.check(R.id.column_one_button);
						}
						else if (LeadersType.LifetimeWinLeaders.equals(task.getLeadersType())) {
							mColumnSegment.check(R.id.column_two_button);
						}
						else {
							mColumnSegment.check(R.id.column_three_button);
						}
						break;
					default:
						mColumnSegment.check(R.id.column_one_button);
				}
				mColumnSegment.setOnCheckedChangeListener(mColumnListener);
				
				// The list is updated only after the check, so rows redrawn by
				// notifyDataSetChanged tint the column that was just checked.
				mListAdapter.setLeaders(task.getLeaders());
				
				findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
				
				// reset task
				mBackgroundTask = null;
				// Stamps the success time from which checkRefresh measures the 60 second age.
				mLastRefreshTick = SystemClock.elapsedRealtime();
			}
		}

		public void loadLeadersFailure(LoadLeadersTask task) {
			if (mBackgroundTask == task) {
				findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
				// A failure leaves the previous rows in place and shows the error view; the next
				// refresh hides the error view again.
				findViewById(R.id.error_view).setVisibility(View.VISIBLE);
				// reset task
				mBackgroundTask = null;
				mLastRefreshTick = 0;
			}
		}

	}

	public LeadersTabPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.leaders_tab, this);
		
		mScrollFadeImage = (ImageView)findViewById(R.id.scroll_fade_image);
		HorizontalScrollViewEx scrollView = (HorizontalScrollViewEx)findViewById(R.id.scroll_view);
		if (scrollView != null) {
			scrollView.setScrollChangeListener(new HorizontalScrollViewEx.ScrollChangeListener() {
				
				@Override
				public void onScrollChanged(HorizontalScrollViewEx scrollView, int x, int y, int oldx, int oldy) {
					View view = scrollView.getChildAt(0);
					int lx = view.getWidth();
					int rx = scrollView.getWidth();
					// Hides the fade hint once the rest of the content fits in the viewport. With
					// content 800 wide, viewport 480 and x at 320, the remaining 480 is not wider
					// than the viewport, so the image goes invisible.
					mScrollFadeImage.setVisibility((lx - x) <= rx ? View.INVISIBLE : View.VISIBLE);
				}
			});
		}
		
		mCategorySegment = (Spinner)findViewById(R.id.category_segment);
		ArrayAdapter<CharSequence> catAdapter = ArrayAdapter.createFromResource(getContext(), R.array.leader_options_array,
				android.R.layout.simple_spinner_item);
		catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCategorySegment.setAdapter(catAdapter);
		mCategorySegment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Relabels the column headers for the chosen category and sets which buttons can
				// be tapped. A fourth button, if the layout has one, is shown only for the
				// lifetime category.
				final ColumnButton b1 = (ColumnButton)findViewById(R.id.column_one_button);
				final ColumnButton b2 = (ColumnButton)findViewById(R.id.column_two_button);
				final ColumnButton b3 = (ColumnButton)findViewById(R.id.column_three_button);
				ColumnButton b4 = (ColumnButton)findViewById(R.id.column_four_button);
				if (b4 != null) {
					b4.setVisibility(View.GONE);
					b4.setEnabled(false);
				}
				switch (position) {
					case 1:
						b1.setTextBase(R.string.table_header_month);
						b2.setTextBase(R.string.table_header_current);
						b3.setTextBase(R.string.table_header_percent);
						b1.setEnabled(false);
						b2.setEnabled(false);
						b3.setEnabled(false);
						break;
					case 2:
						b1.setTextBase(R.string.table_header_event);
						b2.setTextBase(R.string.table_header_tie1);
						b3.setTextBase(R.string.table_header_tie2);
						b1.setEnabled(false);
						b2.setEnabled(false);
						b3.setEnabled(false);
						break;
					case 3:
						b1.setTextBase(R.string.table_header_best);
						b2.setTextBase(R.string.table_header_wins);
						b3.setTextBase(R.string.table_header_losses);
						b1.setEnabled(true);
						b2.setEnabled(true);
						b3.setEnabled(true);
						if (b4 != null) {
							b4.setVisibility(View.VISIBLE);
						}
						break;
					default:
						b1.setTextBase("Curr");
						b2.setTextBase("Long");
						b3.setTextBase("Pct");
						b1.setEnabled(true);
						b2.setEnabled(true);
						b3.setEnabled(false);
						break;
				}
				// A load of the category chosen before is dropped, so this one's load starts.
				if (mBackgroundTask != null) {
					mBackgroundTask.cancel(true);
					mBackgroundTask = null;
				}
				refresh();
			}
		});

		mColumnSegment = (RadioGroup)findViewById(R.id.column_segment);
		mColumnSegment.setOnCheckedChangeListener(mColumnListener);
		
		findViewById(R.id.reload_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The reload button does nothing while a load is already running, because refresh
				// checks mBackgroundTask.
				refresh();
			}
		});
		
		ListView listView = (ListView)findViewById(R.id.leaders_list);
		// Inflated once, and the same view is returned for the last list row.
		mFooterView = inflater.inflate(R.layout.leaders_footer, null);
		mListAdapter = new LeadersAdapter();
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns null for the footer row, so tapping the footer opens nothing.
				Entry leader = (Entry)mListAdapter.getItem(position);
				if (leader != null) {
					// A tap while a detail view is open is ignored. The spinner stays disabled
					// until the view is closed, so the category can't change underneath it.
					if (mDetailView == null) {
						mDetailView = new EntryDetailView(LeadersTabPage.this.getContext(), null);
						mDetailView.show(LeadersTabPage.this, leader);
						mCategorySegment.setEnabled(false);
						ImageView close = (ImageView)mDetailView.findViewById(R.id.close_button);
						close.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (mDetailView != null) {
									LeadersTabPage.this.removeView(mDetailView);
									mDetailView = null;
									mCategorySegment.setEnabled(true);
								}
							}
						});
					}
				}
			}
		});
		((TextView)findViewById(R.id.loading_label)).setText("Loading Leaderboard");
	}

	@Override
	protected String getAdPageName() {
		return "leaders";
	}

	@Override
	protected String getOmniturePageName() {
		return "leaders";
	}
	
	@Override
	public void activate() {
		super.activate();
		trackSection(null);
	}

	@Override
	public void deactivate() {
		// Leaving the tab closes any open detail view and re-enables the spinner, just as the
		// close button does.
		if (mDetailView != null) {
			removeView(mDetailView);
			mDetailView = null;
			mCategorySegment.setEnabled(true);
		}
	}

	@Override
	public void reactivate() {
		refresh();
	}
	
	@Override
	public void checkRefresh() {
		// Reloads once the last success is more than 60000 ms old. For example, a tick of 10000
		// with the clock at 75000 reloads, because 10000 < 15000. A tick of 0 qualifies as soon as
		// the clock passes one minute.
		if (mLastRefreshTick < (SystemClock.elapsedRealtime() - 60000)) {
			refresh();
		}
	}

	class LeadersAdapter extends BaseAdapter {

		private List<LeaderEntry> mLeaders = null;

		public LeadersAdapter() {
		}
		
		public void setLeaders(List<LeaderEntry> leaders) {
			mLeaders = leaders;
			notifyDataSetChanged();
		}

		public List<LeaderEntry> getLeaders() {
			return mLeaders;
		}
		
		public int getCount() {
			// One extra row holds the footer after the leaders. With no list yet the count is 0,
			// while an empty list still gives one row, which getView draws as the empty cell.
			return (mLeaders != null ? mLeaders.size() + 1 : 0);
		}

		public Object getItem(int position) {
			return (position >= mLeaders.size() ? null : mLeaders.get(position));
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (mLeaders != null && mLeaders.size() != 0) {
				if (position >= mLeaders.size()) {
					view = mFooterView;
				}
				else {
					LeaderEntry leader = mLeaders.get(position);
					LeaderCell cell = null;
					// Only a previous LeaderCell is reused. The footer and empty-cell views fail
					// this check, so a new cell is inflated instead.
					if (convertView instanceof LeaderCell) {
						cell = (LeaderCell)convertView;
					}
					if (cell == null) {
						LayoutInflater inflater = (LayoutInflater)LeadersTabPage.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						cell = (LeaderCell)inflater.inflate(R.layout.leaders_cell, null);
					}
					cell.setLeader(leader);
					// No case matches when nothing is checked, as during a load after clearCheck,
					// so the cell keeps whatever tint it already had.
					switch (mColumnSegment.getCheckedRadioButtonId()) {
						case R.id.column_one_button:
							cell.setSortColumn(1);
							break;
						case R.id.column_two_button:
							cell.setSortColumn(2);
							break;
						case R.id.column_three_button:
							cell.setSortColumn(3);
							break;
					}
					// The spinner position picks which columns the cell shows; its updateBy method
					// reads the entry set just above.
					switch (mCategorySegment.getSelectedItemPosition()) {
						case 0:
							cell.updateByCurrent();
							break;
						case 1:
							cell.updateByMonth();
							break;
						case 2:
							cell.updateByStunt();
							break;
						case 3:
							cell.updateByLifetime();
							break;
					}
					view = cell;
				}
			}
			else {
				LayoutInflater inflater = (LayoutInflater)LeadersTabPage.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.leaders_empty_cell, null);
			}
			return view;
		}

	}

	/**
	 * Loads the order that LeadersType.mapPosition gives for the selected spinner position.
	 */
	public void refresh() {
		refresh(LoadLeadersTask.LeadersType.mapPosition(mCategorySegment.getSelectedItemPosition()));
	}
	
	/**
	 * Does nothing while another load runs. Callers that need a new load, like the category
	 * listener, cancel the running task and clear mBackgroundTask first.
	 */
	public void refresh(LeadersType leadersType) {
		if (mBackgroundTask == null) {
			findViewById(R.id.error_view).setVisibility(View.INVISIBLE);
			findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
			LoadLeadersTask task = new LoadLeadersTask(leadersType);
			task.execute(new LoadLeadersTask.Delegate[] { new LoadLeadersTaskDelegate() });
			// mBackgroundTask is set before clearCheck because clearing fires
			// ColumnCheckChangeListener. Its guard then sees a running load and starts no second
			// one.
			mBackgroundTask = task;
			mColumnSegment.clearCheck();
		}
	}
}
