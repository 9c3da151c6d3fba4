/*
 * Shows one day's matchups in a list, lets the user switch days with a row of date buttons around
 * today, and sends picks and concessions through the shared controller. The constructor wires the
 * date buttons and builds a one-column or two-column adapter from the controller's current list.
 * refresh asks the controller to load mSelectedDate, and ControllerAdapter feeds the results back
 * into the adapter and the loading and error overlays. Each date button carries its Calendar as a
 * view tag: updateSegmentDates sets the tags and checkSelectedDate reads them to check the
 * matching radio button. CheckTodayChangeHandler runs between attach and detach and rebuilds the
 * dates at America/Los_Angeles midnight and on clock or time zone changes.
 */
package com.solrotix.droid.sftc.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.app.MainProgramActivity;
import com.solrotix.droid.sftc.app.Program;
import com.solrotix.droid.sftc.app.WebViewActivity;
import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.ControllerListenerAdapter;
import com.solrotix.droid.sftc.control.LoadingState;
import com.solrotix.droid.sftc.data.Matchup;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.streakforcash.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class MakePickTabPage extends TabPageBase {
	/**
	 * One object serves two roles: it is a controller listener, registered from attach to detach,
	 * and a property change listener, registered from activate to deactivate.
	 */
	private ControllerAdapter mControllerListener = new ControllerAdapter();
	private CheckTodayChangeHandler mCheckTodayChangeHandler = new CheckTodayChangeHandler();
	/**
	 * SystemClock.elapsedRealtime milliseconds of the last accepted matchup load. Zero means the
	 * next checkRefresh reloads and the next accepted load scrolls the list. It starts from the
	 * launching intent's "matchupsLoadTick" extra, which defaults to 0.
	 */
	private long mLastRefreshTick;
	private MatchupAdapter mAdapter;
	/**
	 * The day whose matchups are wanted. When it is null, the next loaded result is accepted
	 * whatever its date, and that date is then adopted as the selection.
	 */
	private Calendar mSelectedDate = null;

	/**
	 * Compares only the year, month and day-of-month fields, each as its own Calendar reports
	 * them. A null on either side gives false, so a button with no tag yet never matches.
	 */
	static private boolean isSameDay(Calendar date1, Calendar date2) {
		if (date1 != null && date2 != null) {
			return (date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR))
			&& (date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH))
			&& (date1.get(Calendar.DATE) == date2.get(Calendar.DATE));
		} else {
			return false;
		}
	}
	
	public MakePickTabPage(Context con, AttributeSet attrs)  {
		super(con, attrs);
		
		// The context must be an Activity; any other context makes this cast throw.
		Intent intent = ((Activity)con).getIntent();
		mLastRefreshTick = intent.getLongExtra("matchupsLoadTick", 0);

		LayoutInflater inflater = (LayoutInflater)con.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.make_pick_tab, this);

		// One handler serves every date button. Zeroing the tick makes the coming load scroll to
		// the logical matchup, and the tapped button's Calendar tag becomes the selected day.
		OnClickListener segmentListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLastRefreshTick = 0;
				mSelectedDate = (Calendar)v.getTag();
				refresh();
			}
		};

		// date_button_0 is required by this code; the other four buttons may be absent from a
		// layout, which is why each of them is null-checked.
		View button = findViewById(R.id.date_button_0);
		button.setOnClickListener(segmentListener);
		button = findViewById(R.id.date_button_minus_3);
		if (button != null)
			button.setOnClickListener(segmentListener);
		button = findViewById(R.id.date_button_minus_2);
		if (button != null)
			button.setOnClickListener(segmentListener);
		button = findViewById(R.id.date_button_minus_1);
		if (button != null)
			button.setOnClickListener(segmentListener);
		button = findViewById(R.id.date_button_plus_1);
		if (button != null)
			button.setOnClickListener(segmentListener);

		// Unlike a date tap, reload leaves mLastRefreshTick alone, so a successful reload keeps
		// the current scroll position.
		findViewById(R.id.reload_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		// The order matters here. updateSegmentDates must tag the buttons before checkSelectedDate
		// compares against them, and the controller's last matchup date, when there is one,
		// replaces the null default.
		Controller controller = Program.getInstance().getController();
		updateSegmentDates();
		if (controller.getMatchupDate() != null) {
			mSelectedDate = controller.getMatchupDate();
		}
		checkSelectedDate();

		ListView list = (ListView)findViewById(R.id.matchup_list);

		View view = inflater.inflate(R.layout.ad_spacer_view, null);
		list.addFooterView(view);
		
		// Screens flagged as xlarge get two matchups per row.
		boolean isLargeScreen = getContext().getResources().getBoolean(R.bool.screen_xlarge);

		if (isLargeScreen) {
			mAdapter = new DoubleMatchupAdapter(controller.getMatchupList(), controller.getEntry());
		} else {
			mAdapter = new MatchupAdapter(controller.getMatchupList(), controller.getEntry());
		}

		list.setAdapter(mAdapter);
		// Scrolls to the last picked matchup, or else to the first unlocked one. The two-column
		// adapter converts that item index to a row index.
		list.setSelectionFromTop(mAdapter.findIndexOfLogicalMatchup(), 0);
	}

	@Override
	protected String getAdPageName() {
		return "pick";
	}

	@Override
	protected String getOmniturePageName() {
		return "makepick";
	}

	@Override
	protected void onAttachedToWindow() {
		// Controller callbacks and the date receiver are active only while the page is attached;
		// onDetachedFromWindow undoes both, so a detached page gets neither.
		super.onAttachedToWindow();
		Controller controller = Program.getInstance().getController();
		controller.addControllerListener(mControllerListener);
		mCheckTodayChangeHandler.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Controller controller = Program.getInstance().getController();
		controller.removeControllerListener(mControllerListener);
		mCheckTodayChangeHandler.stop();
	}

	@Override
	public void activate() {
		// The overlays are synced from the current load states because property changes made while
		// the page was inactive were never delivered to it.
		super.activate();
		Controller controller = Program.getInstance().getController();
		controller.addPropertyChangeListener(mControllerListener);

		boolean show = (controller.getMatchupsLoadState() == LoadingState.InProgress ||
				controller.getSavePickLoadState() == LoadingState.InProgress);
		this.findViewById(R.id.loading_view).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

		show = (controller.getMatchupsLoadState() == LoadingState.CannotLoad);
		this.findViewById(R.id.error_view).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

		// Passing null appears to report the page with no subsection.
		trackSection(null);
	}

	@Override
	public void deactivate() {
		Controller controller = Program.getInstance().getController();
		controller.removePropertyChangeListener(mControllerListener);
	}

	@Override
	public void reactivate() {
		refresh();
	}

	@Override
	public void checkRefresh() {
		// Load every 60 seconds or so:
		if (mLastRefreshTick < (SystemClock.elapsedRealtime() - 60 * 1000))
			refresh();
	}

	/**
	 * The results do not come back from this call; they arrive later through
	 * ControllerAdapter.loadMatchupsSuccess or loadMatchupsFailure.
	 */
	public void refresh() {
		Controller controller = Program.getInstance().getController();
		
		// When the day has rolled over and the selected day no longer matches any button, the
		// selection is cleared, so the request goes out with null and the next result's date is
		// adopted.
		if (updateSegmentDates()) { // If dates actually changed
			if (!checkSelectedDate()) { // if selected date was changed off the list
				mSelectedDate = null;
			}
		}

		controller.beginLoadMatchups(mSelectedDate);
	}

	/**
	 * Returns false without touching any view when date_button_0 already carries today's date, so
	 * its tag works as a cache key. Otherwise it relabels and retags every present button with
	 * today minus 3, 2 and 1, today, and today plus 1, then returns true.
	 */
	boolean updateSegmentDates() {
		boolean datesChanged = true;

		Calendar today = new GregorianCalendar(TimeZone.getTimeZone("America/Los_Angeles"));
		// AM_PM, HOUR_OF_DAY and HOUR are all zeroed so the result is midnight whichever hour
		// field the calendar resolves last.
		today.set(Calendar.AM_PM, Calendar.AM);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.HOUR, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		// On the first call the tag is still null, so isSameDay returns false and every button
		// gets filled.
		Calendar existing = (Calendar)findViewById(R.id.date_button_0).getTag();
		if (!isSameDay(today, existing)) {
			DateFormatSymbols format = new DateFormatSymbols();
			// These names replace the locale's short month names. With the pattern below, a date
			// in March prints as, for example, "Tue Mar. 5" in an English locale.
			format.setShortMonths(new String[] {
					"Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.",
					"July", "Aug.", "Sep.", "Oct.", "Nov.", "Dec."
			});
			SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d", format);
			// The formatter uses the same zone as today. Otherwise, on a device west of it, such
			// as Hawaii, the midnight instant would print as 10 pm on the previous day.
			sdf.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));

			TextView button = (TextView)findViewById(R.id.date_button_0);
			button.setText(sdf.format(today.getTime()));
			button.setTag(today);

			button = (TextView)findViewById(R.id.date_button_minus_3);
			if (button != null) {
				// Each button gets its own clone. Adding days to the shared today object would
				// shift every tag, including button 0's.
				Calendar cal = (Calendar)today.clone();
				cal.add(Calendar.DAY_OF_MONTH, -3);
				button.setText(sdf.format(cal.getTime()));
				button.setTag(cal);
			}

			button = (TextView)findViewById(R.id.date_button_minus_2);
			if (button != null) {
				Calendar cal = (Calendar)today.clone();
				cal.add(Calendar.DAY_OF_MONTH, -2);
				button.setText(sdf.format(cal.getTime()));
				button.setTag(cal);
			}

			button = (TextView)findViewById(R.id.date_button_minus_1);
			if (button != null) {
				Calendar cal = (Calendar)today.clone();
				cal.add(Calendar.DAY_OF_MONTH, -1);
				button.setText(sdf.format(cal.getTime()));
				button.setTag(cal);
			}

			button = (TextView)findViewById(R.id.date_button_plus_1);
			if (button != null) {
				Calendar cal = (Calendar)today.clone();
				cal.add(Calendar.DAY_OF_MONTH, 1);
				button.setText(sdf.format(cal.getTime()));
				button.setTag(cal);
			}
		} else {
			datesChanged = false;
		}

		return datesChanged;
	}

	/**
	 * Checks the button whose tag matches mSelectedDate. With no match, or with no selection, it
	 * passes -1, and RadioGroup.check(-1) clears the checked state. Returns true only when a
	 * button matched.
	 */
	boolean checkSelectedDate() {
		RadioGroup group = (RadioGroup)findViewById(R.id.make_pick_date_bar);
		int selectedButtonId = -1;
		
		if (mSelectedDate != null) {
			RadioButton button = (RadioButton)findViewById(R.id.date_button_minus_3);
			if (button != null && isSameDay(mSelectedDate, (Calendar)button.getTag())) {
				selectedButtonId = button.getId();
			}
			button = (RadioButton)findViewById(R.id.date_button_minus_2);
			if (button != null && isSameDay(mSelectedDate, (Calendar)button.getTag())) {
				selectedButtonId = button.getId();
			}
			button = (RadioButton)findViewById(R.id.date_button_minus_1);
			if (button != null && isSameDay(mSelectedDate, (Calendar)button.getTag())) {
				selectedButtonId = button.getId();
			}
			button = (RadioButton)findViewById(R.id.date_button_plus_1);
			if (button != null && isSameDay(mSelectedDate, (Calendar)button.getTag())) {
				selectedButtonId = button.getId();
			}
			button = (RadioButton)findViewById(R.id.date_button_0);
			if (button != null && isSameDay(mSelectedDate, (Calendar)button.getTag())) {
				selectedButtonId = button.getId();
			}
		}
		
		group.check(selectedButtonId);
		return (selectedButtonId != -1);
	}

	/**
	 * One matchup per row. The adapter holds the list and entry references it is given; update
	 * swaps both and redraws.
	 */
	class MatchupAdapter extends BaseAdapter {
		protected List<Matchup> mMatchups;
		protected UserEntry mEntry;

		public MatchupAdapter(List<Matchup> matchups, UserEntry entry) {
			mMatchups = matchups;
			mEntry = entry;
		}

		public List<Matchup> getMatchups() {
			return mMatchups;
		}

		public UserEntry getUserEntry() {
			return mEntry;
		}

		public void update(List<Matchup> matchups, UserEntry entry) {
			mMatchups = matchups;
			mEntry = entry;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list shows zero rows. getItem and getView assume a non-null list because the
			// list view only asks for positions below getCount.
			return (mMatchups != null ? mMatchups.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			return mMatchups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Matchup matchup = mMatchups.get(position);
			MatchupCell matchupCell;
			View returnView;

			// A recycled view is reused only when its kind matches the matchup's sponsored flag. A
			// sponsored row wraps an inner MatchupCell, so matchupCell and returnView differ in
			// that case.
			if (matchup.isSponsored() && convertView instanceof SponsoredMatchupCell) {
				SponsoredMatchupCell sponsoredCell = (SponsoredMatchupCell)convertView;
				matchupCell = sponsoredCell.getMatchupCell();
				returnView = sponsoredCell;
			} else if (!matchup.isSponsored() && (convertView instanceof MatchupCell)){
				matchupCell = (MatchupCell)convertView;
				returnView = matchupCell;
			} else {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				if (matchup.isSponsored()) {
					SponsoredMatchupCell sponsoredCell = (SponsoredMatchupCell)vi.inflate(R.layout.sponsored_matchup_cell, parent, false);
					matchupCell = sponsoredCell.getMatchupCell();
					returnView = sponsoredCell;
				} else {
					matchupCell = (MatchupCell)vi.inflate(R.layout.matchup_cell, parent, false);
					returnView = matchupCell;
				}

				// Listeners are attached only to newly inflated cells. Each one asks its cell for
				// the matchup at click time instead of capturing it, so they stay correct when the
				// cell is recycled for another row.
				matchupCell.findViewById(R.id.user_submitted_view).setOnClickListener(new MatchupCreatedByClickListener());
				matchupCell.findViewById(R.id.matchup_alert).setOnClickListener(new MatchupAlertClickListener(matchupCell));
				matchupCell.findViewById(R.id.matchup_discuss).setOnClickListener(new MatchupDiscussClickListener(matchupCell));
				matchupCell.findViewById(R.id.matchup_checkbox1).setOnClickListener(new MatchupTeam1ClickListener(matchupCell));
				matchupCell.findViewById(R.id.matchup_checkbox2).setOnClickListener(new MatchupTeam2ClickListener(matchupCell));
				matchupCell.findViewById(R.id.concede_button).setOnClickListener(new ConcedeMatchupListener(matchupCell));
				matchupCell.findViewById(R.id.matchup_progress).setOnClickListener(new MatchupProgressClickListener(matchupCell));
			}

			matchupCell.update(matchup, mEntry, true);
			return returnView;
		}

		/**
		 * For example, picked flags [no, yes, no, yes, no] give 3, the last picked row. With
		 * nothing picked and locked flags [yes, yes, no], it gives 2. With everything locked, or
		 * with a null list, it gives 0.
		 */
		public int findIndexOfLogicalMatchup() {
			int lastPicked = -1;

			if (mMatchups != null) {
				// The logical first matchup is the last one that was picked.
				// Go through the list in reverse order looking for a matchup that
				// was picked.
				for (int i = mMatchups.size(); --i >= 0; ) {
					Matchup matchup = mMatchups.get(i);
					if (matchup.isPicked()) {
						lastPicked = i;
						break;
					}
				}
				
				if (lastPicked >= 0) {
					return lastPicked;
				} else {
					// Didn't pick any matchups, use the earliest one that isn't locked:
					for (int i = 0; i < mMatchups.size(); i++) {
						Matchup matchup = mMatchups.get(i);
						if (!matchup.isLocked()) {
							return i;
						}
					}
					
					return 0;
				}
			} else {
				return 0;
			}
		}
	}

	/**
	 * Lays out two matchups side by side in one horizontal LinearLayout per row, each taking half
	 * the weight.
	 */
	class DoubleMatchupAdapter extends MatchupAdapter {
		private LinearLayout.LayoutParams mLayout1;
		private LinearLayout.LayoutParams mLayout2;
		private LinearLayout.LayoutParams mSponsorLayout1;
		private LinearLayout.LayoutParams mSponsorLayout2;

		public DoubleMatchupAdapter(List<Matchup> matchups, UserEntry entry) {
			super(matchups, entry);

			// Converts 4 dp of side margin and 20 dp of top margin to pixels for the current
			// display.
			int padding = (int)TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

			int topPadding = (int)TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

			mLayout1 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, .5f);
			mLayout1.rightMargin = padding;
			mLayout2 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, .5f);
			mLayout2.leftMargin = padding;

			// The sponsor variants add the 20 dp top margin. They are applied to a plain cell
			// whose row partner is sponsored, which pushes that plain cell down.
			mSponsorLayout1 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, .5f);
			mSponsorLayout1.rightMargin = padding;
			mSponsorLayout1.topMargin = topPadding;
			mSponsorLayout2 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, .5f);
			mSponsorLayout2.leftMargin = padding;
			mSponsorLayout2.topMargin = topPadding;
		}

		@Override
		public int getCount() {
			// Rounds half the item count up. For example, 5 matchups give 2 + 1 = 3 rows, and an
			// empty or null list gives 0.
			return super.getCount() / 2 + super.getCount() % 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout returnView;
			View child1 = null;
			View child2 = null;

			// A recycled row gives its old children back as the convertViews for the two cells.
			// They are removed first because a view can have only one parent before it is
			// re-added.
			if (convertView instanceof LinearLayout) {
				returnView = (LinearLayout)convertView;
				if (returnView.getChildCount() > 0) {
					child1 = returnView.getChildAt(0);
				}
				if (returnView.getChildCount() > 1) {
					child2 = returnView.getChildAt(1);
				}
				returnView.removeAllViews();
			} else {
				returnView = new LinearLayout(getContext());
				returnView.setOrientation(LinearLayout.HORIZONTAL);
				returnView.setLayoutParams(new ListView.LayoutParams(
						ListView.LayoutParams.FILL_PARENT, ListView.LayoutParams.WRAP_CONTENT));
			}

			// Row p shows items 2p and 2p+1. With 5 matchups, row 2 shows item 4 next to a blank
			// View. When that blank is later recycled it is neither cell type, so the superclass
			// inflates a fresh cell.
			if (position*2 < mMatchups.size()) {
				child1 = super.getView(position*2, child1, returnView);
			} else {
				child1 = new View(getContext());
			}

			if (position*2+1 < mMatchups.size()) {
				child2 = super.getView(position*2+1, child2, returnView);
			} else {
				child2 = new View(getContext());
			}

			// Each cell's margins are picked by looking at its partner in the row: only a plain
			// cell next to a sponsored one gets the top margin.
			if (child2 instanceof SponsoredMatchupCell && !(child1 instanceof SponsoredMatchupCell)) {
				child1.setLayoutParams(mSponsorLayout1);
			} else {
				child1.setLayoutParams(mLayout1);
			}
			returnView.addView(child1);
			
			if (child1 instanceof SponsoredMatchupCell && !(child2 instanceof SponsoredMatchupCell)) {
				child2.setLayoutParams(mSponsorLayout2);
			} else {
				child2.setLayoutParams(mLayout2);
			}
			returnView.addView(child2);

			return returnView;
		}

		/**
		 * Maps the item index to its row, for example item 3 to row 1.
		 */
		public int findIndexOfLogicalMatchup() {
			int i = super.findIndexOfLogicalMatchup();
			return i / 2;
		}
	}

	class ControllerAdapter extends ControllerListenerAdapter implements PropertyChangeListener {
		@Override
		public void signInSuccess(Controller controller) {
			// Any change to the sign-in state zeroes the tick, so the next checkRefresh reloads
			// and the coming load rescrolls the list.
			mLastRefreshTick = 0;
		}

		@Override
		public void signInFailure(Controller controller, Exception error) {
			mLastRefreshTick = 0;
		}

		@Override
		public void signOut(Controller controller) {
			mLastRefreshTick = 0;
		}

		public void loadMatchupsSuccess(Controller controller, Calendar date, List<Matchup> matchups, UserEntry entry) {
			// Results for a day other than the selected one are dropped. A null selection accepts
			// any day.
			if (mSelectedDate == null || isSameDay(date, mSelectedDate)) {
				mAdapter.update(matchups, entry);
				// Only scrolls when the tick is zero, so periodic 60 s reloads keep the user's
				// scroll position.
				if (mLastRefreshTick == 0) {
					ListView list = (ListView)findViewById(R.id.matchup_list);
					int index = mAdapter.findIndexOfLogicalMatchup();
					list.setSelectionFromTop(index, 0);
				}
				mLastRefreshTick = SystemClock.elapsedRealtime();
				
				// Adopts the loaded day as the selection and checks its button, if a button
				// matches it.
				if (mSelectedDate == null) {
					mSelectedDate = date;
					checkSelectedDate();
				}
			}
		}

		public void loadMatchupsFailure(Controller controller, Exception error) {
			// Zeroing the tick makes checkRefresh retry on its next call.
			mLastRefreshTick = 0;
		}

		@Override
		public void savePickSuccess(Controller controller, int matchupId, int opponentId) {
			refresh();
		}

		public void concedePickSuccess(Controller controller, int matchupId) {
			refresh();
		}

		public void concedePickFailure(Controller controller, int matchupId, Exception error) {
			String message = error.getMessage();

			// Only these four error messages trigger a reload; any other failure, including a null
			// message, leaves the list as it is.
			if ("MATCHUP_FINAL".equals(message) ||
					"INVALID_MATCHUP_ID".equals(message) ||
					"NO_PICK_TO_CONCEDE".equals(message) ||
					"MATCHUP_ALREADY_CONCEDED".equals(message)) {
				refresh();
			}
		}

		/**
		 * Reacts only to the two load-state properties. The label text checks the combined case
		 * first, then each single case, and the overlay visibility repeats the rule used in
		 * activate.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			Controller controller = (Controller)evt.getSource();
			if (evt.getPropertyName().equals("matchupsLoadState") ||
					evt.getPropertyName().equals("savePickLoadState")) {
				String text;

				if (controller.getMatchupsLoadState() == LoadingState.InProgress &&
						controller.getSavePickLoadState() == LoadingState.InProgress) {
					text = "Loading matchups and saving pick";
				} else if (controller.getMatchupsLoadState() == LoadingState.InProgress) {
					text = "Loading matchups";
				} else if (controller.getSavePickLoadState() == LoadingState.InProgress) {
					text = "Saving pick";
				} else {
					text = "Nothing loading";
				}
				TextView textview = (TextView)findViewById(R.id.loading_label);
				textview.setText(text);

				boolean show = (controller.getMatchupsLoadState() == LoadingState.InProgress ||
						controller.getSavePickLoadState() == LoadingState.InProgress);
				findViewById(R.id.loading_view).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

				show = (controller.getMatchupsLoadState() == LoadingState.CannotLoad);
				findViewById(R.id.error_view).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	/**
	 * Acts both as a broadcast receiver for clock, time zone and screen-off events and as a
	 * Runnable posted for midnight. mStarted keeps registration and scheduling from happening
	 * twice, and keeps unregister from running without a prior register.
	 */
	class CheckTodayChangeHandler extends BroadcastReceiver implements Runnable {
		/**
		 * This Handler is bound to the looper of the thread that constructs the page, so run
		 * executes on that thread.
		 */
		Handler mHandler = new Handler();
		boolean mStarted = false;

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_TIME_CHANGED.equals(action) ||
					Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
				// The system date changed - update the segment date buttons:
				if (updateSegmentDates()) {
					checkSelectedDate();
				}
				// The pending midnight run is removed before rescheduling, so only one run is ever
				// queued.
				mHandler.removeCallbacks(this);
				scheduleRunAtMidnight();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// Force a refresh the next time the page is checked:
				mLastRefreshTick = 0;
			}
		}

		/**
		 * Called from onAttachedToWindow; registering the receiver and scheduling the first
		 * midnight run happen together.
		 */
		public void start() {
			if (!mStarted) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_TIME_CHANGED);
				filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				getContext().registerReceiver(this, filter);
				scheduleRunAtMidnight();
				mStarted = true;
			}
		}

		public void stop() {
			if (mStarted) {
				getContext().unregisterReceiver(this);
				mHandler.removeCallbacks(this);
				mStarted = false;
			}
		}

		/**
		 * Delays until the next midnight in America/Los_Angeles. For example, at 23:30 there, the
		 * delay is 30 minutes, or 1,800,000 ms.
		 */
		private void scheduleRunAtMidnight() {
			Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("America/Los_Angeles"));
			// The current time is read before the fields are zeroed, which turns the same calendar
			// into today's midnight.
			long nowMillis = calendar.getTimeInMillis();
			calendar.set(Calendar.AM_PM, Calendar.AM);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.HOUR, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			long midnightMillis = calendar.getTimeInMillis();
			long delay = midnightMillis - nowMillis;
			mHandler.postDelayed(this, delay);
		}

		/**
		 * Updates only the buttons and their checked state; it does not start a matchup load, then
		 * schedules the next day's run.
		 */
		public void run() {
			if (updateSegmentDates()) {
				checkSelectedDate();
			}
			scheduleRunAtMidnight();
		}
	}

	class MatchupProgressClickListener implements View.OnClickListener {
		private MatchupCell mMatchupCell;

		public MatchupProgressClickListener(MatchupCell matchupCell) {
			mMatchupCell = matchupCell;
		}

		public void onClick(View v) {
			Matchup matchup = mMatchupCell.getMatchup();
			// Does nothing when the matchup has no mobile URL.
			if (matchup.getMobileURL() != null) {
				Intent intent = new Intent();
				intent.setClass(getContext(), WebViewActivity.class);
				StringBuffer url = new StringBuffer(matchup.getMobileURL().toString());
				intent.putExtra("url", url.toString());
				intent.putExtra("title", "Sample Sports Web");
				getContext().startActivity(intent);
			}
		}
	}

	class MatchupAlertClickListener implements View.OnClickListener {
		private MatchupCell mMatchupCell;

		public MatchupAlertClickListener(MatchupCell matchupCell) {
			mMatchupCell = matchupCell;
		}

		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle("Status Update");
			// Shows the matchup's status alert text in a dismissible dialog.
			builder.setMessage(mMatchupCell.getMatchup().getStatusAlert());
			builder.setNegativeButton("OK", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					dialog.cancel();
				}
			});
			builder.show();
		}
	}

	class MatchupDiscussClickListener implements View.OnClickListener {
		private MatchupCell mMatchupCell;

		public MatchupDiscussClickListener(MatchupCell matchupCell) {
			mMatchupCell = matchupCell;
		}

		public void onClick(View v) {
			Controller controller = Program.getInstance().getController();
			Intent intent = new Intent();
			intent.setClass(getContext(), WebViewActivity.class);
			// Appends the matchup id to "streak_matchup" and sets canPost from whether an SWID
			// exists. For id 42 with an SWID, the query becomes
			// "?uniqueID=streak_matchup42&canPost=true".
			StringBuffer url = new StringBuffer(Config.getInstance().getConversationURL());
			url.append("?uniqueID=streak_matchup").append(mMatchupCell.getMatchup().getMatchupId());
			url.append("&canPost=").append(Boolean.toString(controller.getSWID() != null));
			intent.putExtra("url", url.toString());
			intent.putExtra("title", "Sample Sports Web");
			getContext().startActivity(intent);
		}
	}

	class MatchupCreatedByClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(getContext(), WebViewActivity.class);
			StringBuffer url = new StringBuffer(Config.getInstance().getSuggestMatchupsURL());
			intent.putExtra("url", url.toString());
			intent.putExtra("title", "Sample Sports Web");
			getContext().startActivity(intent);
		}
	}

	class MatchupTeam1ClickListener implements View.OnClickListener {
		private MatchupCell mMatchupCell;

		public MatchupTeam1ClickListener(MatchupCell matchupCell) {
			mMatchupCell = matchupCell;
		}

		public void onClick(View v) {
			Matchup matchup = mMatchupCell.getMatchup();

			int matchupId = matchup.getMatchupId();
			// When team 1 is already picked, 0 is sent in place of its opponent id.
			int opponentId = (matchup.getOpponent1().isPicked()) ? 0 : matchup.getOpponent1().getOpponentId(); 

			Controller controller = Program.getInstance().getController();
			// Signed-out users get the sign-in dialog with the same ids. When signed in, the
			// loading overlay is shown at once, before the controller's property change arrives.
			if (!controller.isSignedIn()) {
				MainProgramActivity mainActivity = (MainProgramActivity)getContext();
				mainActivity.showSignInDialogForPick(matchupId, opponentId);
			} else {
				findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
				controller.beginSavePick(matchupId, opponentId);
			}
		}
	}

	class MatchupTeam2ClickListener implements View.OnClickListener {
		private MatchupCell mMatchupCell;

		public MatchupTeam2ClickListener(MatchupCell matchupCell) {
			mMatchupCell = matchupCell;
		}

		public void onClick(View v) {
			Matchup matchup = mMatchupCell.getMatchup();

			int matchupId = matchup.getMatchupId();
			// Mirrors the team 1 handler for opponent 2: when team 2 is already picked, 0 is sent.
			int opponentId = (matchup.getOpponent2().isPicked()) ? 0 : matchup.getOpponent2().getOpponentId(); 

			Controller controller = Program.getInstance().getController();
			if (!controller.isSignedIn()) {
				MainProgramActivity mainActivity = (MainProgramActivity)getContext();
				mainActivity.showSignInDialogForPick(matchupId, opponentId);
			} else {
				findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
				controller.beginSavePick(matchupId, opponentId);
			}
		}
	}

	class ConcedeMatchupListener implements View.OnClickListener,
	DialogInterface.OnClickListener {
		private MatchupCell mMatchupCell;

		public ConcedeMatchupListener(MatchupCell matchupCell) {
			mMatchupCell = matchupCell;
		}

		/**
		 * With no user entry it only reloads. An unpicked matchup does nothing. A final matchup
		 * gets a dialog with only a Close button; any other picked matchup gets a Yes/No
		 * confirmation.
		 */
		public void onClick(View v) {
			Controller controller = Program.getInstance().getController();
			UserEntry entry = controller.getEntry();
			if (entry == null) {
				refresh();
			} else {
				Matchup matchup = mMatchupCell.getMatchup();
				if (matchup.isPicked()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle("Forfeit Matchup");

					if (matchup.isFinal()) {
						builder.setMessage("Sorry, the Matchup is already final.");
						builder.setNeutralButton("Close", this);
					} else {
						String loseStreak = "1";
						// Shows the streak after a forfeit. A current streak of -2 gives L3, while
						// any streak of 0 or above gives L1.
						if (controller.getEntry().getCurrentStreak() < 0)
							loseStreak = String.valueOf(controller.getEntry().getCurrentStreak() * -1 + 1);

						builder.setMessage("This will unlock your selection but it will change your current streak to L"+loseStreak+". Are you sure?");
						builder.setPositiveButton("Yes", this);
						builder.setNegativeButton("No", this);
					}
					builder.show();
				}
			}
		}

		/**
		 * Only the positive button starts the concession, and every button closes the dialog. The
		 * outcome comes back through concedePickSuccess or concedePickFailure.
		 */
		public void onClick(DialogInterface dialog, int which) {
			Matchup matchup = mMatchupCell.getMatchup();
			if(which == DialogInterface.BUTTON_POSITIVE) {
				Controller controller = Program.getInstance().getController();
				controller.beginConcedePick(matchup.getMatchupId());
			}
			dialog.cancel();
		}
	}
}
